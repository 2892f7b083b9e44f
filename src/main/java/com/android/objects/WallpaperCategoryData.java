package com.android.objects;

/** One category as the server sends it; Gson fills the fields by name. */
public class WallpaperCategoryData {
    public String category_id;
    public String category_slug;
    public String category_name;
    public String category_image_url;
    /** True when the category holds wallpapers itself rather than sub-categories. */
    public boolean is_parent_id;
}
