package com.belrano.windowswallpaper;

import android.app.Application;

import belrano.windowswallpaper.api.ApiRequests;

import com.android.objects.WallpaperData;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

/** Sets up the server address and the image loader once, and holds the open wallpaper list. */
public class MyApplication extends Application {

    private final ArrayList<WallpaperData> wallpaperDataList = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        ApiRequests.init(this);
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .build());
    }

    /** Keeps a copy, so the caller may clear its own list afterwards. */
    public synchronized void setWallpaperDataList(ArrayList<WallpaperData> wallpapers) {
        wallpaperDataList.clear();
        wallpaperDataList.addAll(wallpapers);
    }

    public synchronized ArrayList<WallpaperData> getWallpaperDataList() {
        return new ArrayList<>(wallpaperDataList);
    }
}
