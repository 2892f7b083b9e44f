package com.android.objects;

import java.util.ArrayList;

/** One page of wallpapers: statuscode 1 with the page and the category's total, 0 past the end. */
public class WallpaperDataList {
    public int statuscode;
    public String total_count;
    public ArrayList<WallpaperData> wallpaperData;
}
