/*
 * Checks the start screen. The meta data fetched at launch fills four category tiles and is stored
 * as the "meta_data" preference, and the more-apps row mixes apps with ads. Without a network the
 * screen falls back to the stored meta data or to a connection dialog. Going offline means
 * clearing the active network info in the ConnectivityManager shadow.
 */
package com.belrano.windowswallpaper;

import static com.belrano.windowswallpaper.TestSupport.count;
import static com.belrano.windowswallpaper.TestSupport.root;
import static com.belrano.windowswallpaper.TestSupport.tapCategory;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import belrano.windowswallpaper.R;
import belrano.windowswallpaper.adapter.MoreAppsAdapter;
import belrano.windowswallpaper.util.NetworkUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchStoresMetaDataAndShowsCategoriesAppsAndAds() throws Exception {
        WallpaperActivity activity = TestSupport.launch();
        View root = root(activity);
        assertEquals(4, count(root, R.id.list_wallpaper_main_category));
        assertTrue(NetworkUtils.getStringPreference(activity, "meta_data", "").contains("\"Abstract\""));

        RecyclerView moreApps = root.findViewById(R.id.list_more_apps);
        int apps = 0;
        int ads = 0;
        View appIcon = null;
        // Only laid-out children are walked. A row with img_more_app counts as an app and one with
        // ivIcon as an ad, and two of each are expected.
        for (int i = 0; i < moreApps.getChildCount(); i++) {
            View row = moreApps.getChildAt(i);
            if (row.findViewById(R.id.img_more_app) != null) {
                apps++;
                appIcon = row.findViewById(R.id.img_more_app);
            } else if (row.findViewById(R.id.ivIcon) != null) {
                ads++;
            }
        }
        assertEquals(2, apps);
        assertEquals(2, ads);

        appIcon.performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Tapping an app opens its store page. The link is built from the app's package, which in
        // the served data starts with com.example.
        assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/details?id=com.example."));

        // a tap before the list is laid out again has no position and opens nothing
        ((MoreAppsAdapter) moreApps.getAdapter()).clear();
        appIcon.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void offlineCategoryTapShowsConnectionDialog() throws Exception {
        WallpaperActivity activity = TestSupport.launch();
        goOffline();
        // Offline, a category tap shows the connection dialog and adds no sub-category fragment.
        tapCategory(root(activity), R.id.list_wallpaper_main_category, "Nature");
        shadowOf(Looper.getMainLooper()).idle();
        assertConnectionDialog();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("WallpaperSubCategoryFragment"));
    }

    @Test
    public void offlineLaunchShowsStoredMetaDataElseConnectionDialog() throws Exception {
        goOffline();
        // With no stored meta data and no network, the list has no adapter, so count gives -1.
        WallpaperActivity empty = Robolectric.setupActivity(WallpaperActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertConnectionDialog();
        assertEquals(-1, count(root(empty), R.id.list_wallpaper_main_category));

        // A stored meta data string with a single category is enough for the next offline launch
        // to show one tile.
        NetworkUtils.setStringPreference(empty, "meta_data",
                "{\"wallpaperCategoryDataArrayList\":[{\"category_id\":\"9\",\"category_name\":\"Stored\"}]}");
        WallpaperActivity stored = Robolectric.setupActivity(WallpaperActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count(root(stored), R.id.list_wallpaper_main_category));
    }

    private static void goOffline() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    /**
     * Package-private so other tests in this package can reuse it. It checks that the latest
     * dialog is showing and carries the connection message.
     */
    static void assertConnectionDialog() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_connection_not_available),
                message.getText().toString());
    }
}
