/*
 * Runs the app's main screen under Robolectric and prints it rather than asserting anything. start
 * launches WallpaperActivity through TestSupport, then uses waitFor until both the category grid
 * and the more-apps row have rows whose spinners are gone. It then prints the title, each
 * category's label and picture, and each more-apps row as either an ad or an app. loaded decides
 * when a list is ready, and describe reduces an image to its size and top-left colour.
 */
package com.belrano.windowswallpaper;

import static com.belrano.windowswallpaper.TestSupport.waitFor;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import belrano.windowswallpaper.R;

/**
 * The app's start, with Robolectric as its host: starts the stand-in server, launches
 * WallpaperActivity, prints what the main screen shows and stops. Not a test (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        WallpaperActivity activity = TestSupport.launch();
        View root = TestSupport.root(activity);
        RecyclerView grid = root.findViewById(R.id.list_wallpaper_main_category);
        RecyclerView moreApps = root.findViewById(R.id.list_more_apps);
        // Printing waits for both lists, so pictures are not reported while they are still
        // loading.
        waitFor(() -> loaded(grid, R.id.pg_bar_wallpaper_category) && loaded(moreApps, R.id.pg_bar_sponsored_app));
        System.out.println("== " + activity.getTitle() + " ==");
        System.out.println("Categories:");
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            System.out.println("  " + ((TextView) item.findViewById(R.id.txt_wallpaper_category)).getText()
                    + "  " + describe(item.findViewById(R.id.img_wallpaper_category)));
        }
        System.out.println("More apps:");
        for (int i = 0; i < moreApps.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) moreApps.getChildAt(i);
            // Ad rows are told apart by the id of their root view; every other row is an app.
            boolean ad = row.getId() == R.id.container;
            System.out.println("  " + (ad ? "ad   " : "app  ") + describe((ImageView) row.getChildAt(0)));
        }
        // Finishing the activity ends the run.
        activity.finish();
    }

    /** Whether every row of the list has stopped its spinner. */
    private static boolean loaded(RecyclerView list, int spinnerId) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View spinner = list.getChildAt(i).findViewById(spinnerId);
            if (spinner != null && spinner.getVisibility() == View.VISIBLE) {
                return false;
            }
        }
        // A row without a spinner counts as loaded, but an empty list does not, so polling
        // continues until rows appear.
        return list.getChildCount() > 0;
    }

    private static String describe(ImageView image) {
        // Any drawable that is not a bitmap, including none at all, counts as not yet loaded.
        if (!(image.getDrawable() instanceof BitmapDrawable)) {
            return "(no picture yet)";
        }
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The mask drops alpha, so an opaque pixel 0xFFFF0000 prints as #FF0000 after its size,
        // for example "picture 4x4".
        return String.format("picture %dx%d #%06X", bitmap.getWidth(), bitmap.getHeight(), bitmap.getPixel(0, 0) & 0xFFFFFF);
    }
}
