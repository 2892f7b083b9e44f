package com.android.objects;

import java.util.ArrayList;

/** The meta data the start fetches: the top-level categories and the more apps. */
public class MetaDataCategory {
    public ArrayList<WallpaperCategoryData> wallpaperCategoryDataArrayList;
    public ArrayList<MoreAppData> moreAppDataArrayList;
}
