package com.android.objects;

/** A download waiting to finish, and what to do with the file then (see share_type). */
public class MyQueue {
    public WallpaperData photo;
    public int share_type;
}
