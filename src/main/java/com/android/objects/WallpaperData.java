package com.android.objects;

/** One wallpaper as the server sends it; width and height are strings of pixels. */
public class WallpaperData {
    public String id;
    public String name;
    public String hash;
    public String width;
    public String height;
}
