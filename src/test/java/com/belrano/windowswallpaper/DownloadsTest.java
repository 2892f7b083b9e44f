/*
 * Checks the downloads screen. A file saved through NetworkUtils appears as one row, opening that
 * row leads to details where deleting empties the list, and with no files the empty text shows.
 */
package com.belrano.windowswallpaper;

import static com.belrano.windowswallpaper.TestSupport.count;
import static com.belrano.windowswallpaper.TestSupport.root;
import static com.belrano.windowswallpaper.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import belrano.windowswallpaper.R;
import belrano.windowswallpaper.util.NetworkUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    @Test
    public void downloadsListOpensDetailsWhereDeleteRemovesTheFile() throws Exception {
        Bitmap picture = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
        // The bitmap is saved directly as jpg at quality 100, so the list has one file without any
        // download.
        String path = NetworkUtils.saveBitmap(RuntimeEnvironment.getApplication(), picture, "Windows Wallpaper_7_Saved", 100, "jpg");

        WallpaperActivity main = TestSupport.launch();
        shadowOf(main).clickMenuItem(R.id.action_downloads);
        // The menu item starts DownloadsActivity through an intent. That intent is taken from the
        // shadow and used to build the screen.
        Intent opened = shadowOf(main).getNextStartedActivity();
        DownloadsActivity activity = Robolectric.buildActivity(DownloadsActivity.class, opened).setup().get();
        View root = root(activity);
        waitFor(() -> count(root, R.id.list_downloads) == 1);
        assertFalse(root.findViewById(R.id.txt_no_downloads).isShown());

        ((RecyclerView) root.findViewById(R.id.list_downloads)).getChildAt(0).performClick();
        waitFor(() -> root.findViewById(R.id.img_download) != null);
        // The file already exists, so the button asks to delete it. Confirming removes the file,
        // after which the list has no rows and the empty text is visible.
        root.findViewById(R.id.img_download).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> root.findViewById(R.id.txt_no_downloads) != null && root.findViewById(R.id.txt_no_downloads).isShown());
        assertFalse(NetworkUtils.fileExists(path));
        assertEquals(0, count(root, R.id.list_downloads));
    }

    @Test
    public void emptyDownloadsShowEmptyText() throws Exception {
        // No file is saved first, so the list is empty from the start.
        DownloadsActivity activity = Robolectric.setupActivity(DownloadsActivity.class);
        waitFor(() -> root(activity).findViewById(R.id.txt_no_downloads).isShown());
        assertTrue(NetworkUtils.getDownloadedFiles(activity).isEmpty());
    }
}
