package com.android.objects;

import java.util.ArrayList;

/** The sub-categories answer: statuscode 1 with the list, 0 when there are none. */
public class WallpaperCategoryDataList {
    public int statuscode;
    public ArrayList<WallpaperCategoryData> wallpaperCategoryData;
}
