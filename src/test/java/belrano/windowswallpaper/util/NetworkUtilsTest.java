/*
 * Round-trips one download through NetworkUtils on Robolectric. It saves a 4×4 bitmap under the
 * name a download uses, then checks that getLocalPath, isDownloaded and getDownloadedFiles all
 * find it, and that removeFromGallery makes it vanish from each of them.
 */
package belrano.windowswallpaper.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.objects.WallpaperData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {

    @Test
    public void localPathNamesTheFileThatADownloadSaves() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WallpaperData photo = new WallpaperData();
        photo.id = "42";
        photo.name = "sunset";
        // Starts with no file, so the later true result can only come from the save.
        assertFalse(NetworkUtils.isDownloaded(context, photo));

        // The name that WallpaperDetailsFragment's DownloadTask hands to saveBitmap.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        String saved = NetworkUtils.saveBitmap(context, bitmap, "Windows Wallpaper_42_sunset", 100, "jpg");

        // Equal paths show that saveBitmap's name plus ".jpg" matches the pattern getLocalPath
        // builds from id 42 and name sunset.
        assertEquals(saved, NetworkUtils.getLocalPath(context, photo));
        assertTrue(NetworkUtils.isDownloaded(context, photo));
        // The folder holds exactly this one .jpg, so the listing has one entry.
        assertEquals(List.of(saved), NetworkUtils.getDownloadedFiles(context));

        NetworkUtils.removeFromGallery(context, new File(saved));
        assertFalse(NetworkUtils.isDownloaded(context, photo));
        assertTrue(NetworkUtils.getDownloadedFiles(context).isEmpty());
    }
}
