package com.belrano.windowswallpaper;

import static com.belrano.windowswallpaper.TestSupport.count;
import static com.belrano.windowswallpaper.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import belrano.windowswallpaper.R;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchShowsCategoriesAndMoreApps() throws Exception {
        TestSupport.startServer();
        WallpaperActivity activity = Robolectric.setupActivity(WallpaperActivity.class);
        View root = activity.getWindow().getDecorView();
        waitFor(() -> count(root, R.id.list_wallpaper_main_category) == 4);
        assertEquals(4, count(root, R.id.list_more_apps));
    }
}
