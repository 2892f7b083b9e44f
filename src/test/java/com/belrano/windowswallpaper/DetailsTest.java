/*
 * Checks the wallpaper details screen: downloading and deleting the file, setting the system
 * wallpaper, both share buttons, and the analytics event on the first details view. Each test
 * opens details straight from a WallpaperData turned into JSON, and reads the download button's
 * state from the drawable resource it was built from. Failures are caused by stopping the shared
 * server or by putting a file where the storage folder belongs, with a screen recreate in between.
 */
package com.belrano.windowswallpaper;

import static com.belrano.windowswallpaper.TestSupport.root;
import static com.belrano.windowswallpaper.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import belrano.windowswallpaper.R;
import belrano.windowswallpaper.util.NetworkUtils;

import com.android.objects.WallpaperData;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest {

    /**
     * Each test passes its own id, so each one saves to its own local path; the other fields are
     * fixed.
     */
    private static WallpaperData forest(String id) {
        WallpaperData photo = new WallpaperData();
        photo.id = id;
        photo.name = "Forest " + id;
        photo.hash = "bd19836d";
        photo.width = "1080";
        photo.height = "1920";
        return photo;
    }

    private static View open(WallpaperActivity activity, WallpaperData photo) throws Exception {
        activity.openWallpaperDetail(new Gson().toJson(photo));
        waitFor(() -> root(activity).findViewById(R.id.img_download) != null);
        return root(activity);
    }

    /**
     * Gives img_download while the file is absent and img_delete once it is saved.
     */
    private static int icon(View root) {
        return shadowOf(((ImageView) root.findViewById(R.id.img_download)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void downloadSavesAndDeleteRemoves() throws Exception {
        WallpaperActivity activity = TestSupport.launch();
        WallpaperData photo = forest("101");
        View root = open(activity, photo);
        assertEquals(R.drawable.img_download, icon(root));

        // The first tap downloads. Success is signalled by the toast, after which the file must
        // exist at its local path and have been passed to the media scanner.
        root.findViewById(R.id.img_download).performClick();
        waitFor(() -> activity.getString(R.string.msg_downloaded_successfully).equals(ShadowToast.getTextOfLatestToast()));
        String path = NetworkUtils.getLocalPath(activity, photo);
        assertTrue(NetworkUtils.fileExists(path));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
        assertEquals(R.drawable.img_delete, icon(root));

        // A second tap on a saved file asks for confirmation. The positive button deletes the file
        // and restores the download icon.
        root.findViewById(R.id.img_download).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !NetworkUtils.fileExists(path));
        assertEquals(R.drawable.img_download, icon(root));
    }

    @Test
    public void downloadFailingAfterTheScreenIsTurnedIsQuiet() throws Exception {
        // The first round fails the fetch by stopping the server. The progress dialog taken right
        // after the tap belongs to the old activity, and it must be gone once the failure reaches
        // the recreated screen.
        ActivityController<WallpaperActivity> screen = TestSupport.launchScreen();
        TestSupport.stopServer();
        try {
            open(screen.get(), forest("105")).findViewById(R.id.img_download).performClick();
            Dialog fetching = ShadowDialog.getLatestDialog();
            screen.recreate();
            waitFor(() -> !fetching.isShowing());
        } finally {
            TestSupport.startServer();
        }

        // The second round lets the fetch succeed but makes saving fail: the storage folder is
        // replaced by a plain file, and delete only succeeds while the folder is empty.
        open(screen.get(), forest("105")).findViewById(R.id.img_download).performClick();
        Dialog saving = ShadowDialog.getLatestDialog();
        File folder = new File(NetworkUtils.getStoragePath(screen.get(), false));
        assertTrue(folder.delete() && folder.createNewFile());
        screen.recreate();
        waitFor(() -> !saving.isShowing());
    }

    @Test
    public void setAsWallpaperAndShare() throws Exception {
        WallpaperActivity activity = TestSupport.launch();
        View root = open(activity, forest("102"));

        // Success is confirmed through the system bitmap in the WallpaperManager shadow and
        // through the toast.
        root.findViewById(R.id.img_set_pics).performClick();
        waitFor(() -> shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
        assertEquals(activity.getString(R.string.msg_wallpaper_set), ShadowToast.getTextOfLatestToast());

        root.findViewById(R.id.img_share_default).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM));

        // Without the target package installed, the second share button only shows a toast. After
        // installPackage it sends the same stream Uri straight to that package.
        root.findViewById(R.id.img_share_whats_app).performClick();
        assertEquals(activity.getString(R.string.msg_install_application_first), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(activity.getPackageManager()).installPackage(whatsApp);
        root.findViewById(R.id.img_share_whats_app).performClick();
        Intent toWhatsApp = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", toWhatsApp.getPackage());
        assertEquals(send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM), toWhatsApp.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * The analytics client logs the level event under "Measurement". The preference
     * mobile_level_achieved keeps a second details view from sending it again.
     */
    @Test
    public void levelEventIsLoggedOnceOnFirstDetails() throws Exception {
        WallpaperActivity activity = TestSupport.launch();
        open(activity, forest("103"));
        assertEquals(1, levelEvents());
        assertTrue(NetworkUtils.getBooleanPref(activity, "mobile_level_achieved", false));

        activity.onBackPressed();
        open(activity, forest("104"));
        assertEquals(1, levelEvents());
    }

    private static long levelEvents() {
        return ShadowLog.getLogsForTag("Measurement").stream().filter(log -> log.msg.contains("level_up")).count();
    }
}
