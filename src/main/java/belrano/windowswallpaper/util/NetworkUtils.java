/*
 * Static helpers that the screens share: the connectivity check, reads and writes of default
 * preferences, display and package queries, HTTP client timeouts, and the downloads folder. The
 * folder is Pictures/Windows Wallpaper on external storage. getStoragePath resolves it, saveBitmap
 * writes into it and creates it if needed, and getLocalPath, isDownloaded and getDownloadedFiles
 * read it back. getLocalPath must build the same name that a download passes to saveBitmap with a
 * jpg extension, or isDownloaded and the listing never find the file. addToGallery and
 * removeFromGallery keep the media store in step with the folder.
 */
package belrano.windowswallpaper.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.android.objects.WallpaperData;
import com.loopj.android.http.AsyncHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/** Network state, preferences, and the downloads folder and its gallery entries. */
public class NetworkUtils {

    /**
     * The subfolder of the shared Pictures folder that every saved image goes to.
     */
    private static final String DOWNLOADS_FOLDER = "Windows Wallpaper";

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as offline, the same as having no active network.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getStringPreference(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public static void setStringPreference(Context context, String key, String value) {
        // apply writes to disk in the background, but the next read already sees the new value.
        preferences(context).edit().putString(key, value).apply();
    }

    public static boolean getBooleanPref(Context context, String key, boolean defaultValue) {
        return preferences(context).getBoolean(key, defaultValue);
    }

    public static void setBooleanPref(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    public static int dpToPx(int dp) {
        // Uses the system display density, so 16 dp at density 2.0 gives 32 px, and 3 dp at
        // density 1.5 gives 4.5, which rounds to 5.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static Typeface getTypeface(Context context) {
        return Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Flag 0 asks for no extra package details; only whether the lookup succeeds matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Timeouts for the server calls, so a dead server ends in onFailure instead of a hang. */
    public static void attachClient(Context context, AsyncHttpClient client) {
        // 20000 ms is the connect and response timeout, and the next line allows one retry after a
        // 1000 ms pause.
        client.setTimeout(20000);
        client.setMaxRetriesAndTimeout(1, 1000);
    }

    /**
     * The folder downloads go to, in the shared Pictures folder; with create it is made when
     * missing. Null when it is not there and can't be made.
     */
    public static String getStoragePath(Context context, boolean create) {
        File pictures = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        File folder = new File(pictures, DOWNLOADS_FOLDER);
        if (create && !folder.isDirectory()) {
            // mkdirs also creates a missing Pictures parent. Its result is ignored because the
            // isDirectory test below decides the return value.
            folder.mkdirs();
        }
        return folder.isDirectory() ? folder.getAbsolutePath() : null;
    }

    /** Writes the bitmap as name.ext (JPEG for jpg, else PNG) in the downloads folder. */
    public static String saveBitmap(Context context, Bitmap bitmap, String name, int quality, String ext) throws Exception {
        String folder = getStoragePath(context, true);
        if (folder == null) {
            return null;
        }
        File file = new File(folder, name + "." + ext);
        // The comparison ignores case, so "JPG" also writes JPEG. PNG is lossless, so quality only
        // matters for JPEG.
        Bitmap.CompressFormat format = ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")
                ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
        // try-with-resources closes the stream even when compress throws; the exception then
        // reaches the caller.
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, quality, out);
        }
        return file.getAbsolutePath();
    }

    /** The file that a download of this photo writes; see WallpaperDetailsFragment.DownloadTask. */
    public static String getLocalPath(Context context, WallpaperData photo) {
        String folder = getStoragePath(context, false);
        if (folder == null || photo == null) {
            return null;
        }
        // For id 42 and name sunset this gives <folder>/Windows Wallpaper_42_sunset.jpg. create is
        // false, so a mere check never makes the folder.
        return new File(folder, "Windows Wallpaper_" + photo.id + "_" + photo.name + ".jpg").getAbsolutePath();
    }

    public static boolean isDownloaded(Context context, WallpaperData photo) {
        return fileExists(getLocalPath(context, photo));
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).isFile();
    }

    /** Paths of the saved images, newest first. */
    public static ArrayList<String> getDownloadedFiles(Context context) {
        ArrayList<String> paths = new ArrayList<>();
        String folder = getStoragePath(context, false);
        // Only names ending in .jpg, in any case, are listed, which matches what getLocalPath
        // builds. A missing folder or a failed listing leaves the list empty.
        File[] files = folder == null ? null : new File(folder).listFiles((dir, name) -> name.toLowerCase().endsWith(".jpg"));
        if (files != null) {
            // Comparing b before a sorts by modification time in descending order.
            Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (File file : files) {
                paths.add(file.getAbsolutePath());
            }
        }
        return paths;
    }

    /** Has the media scanner add the file, so that it shows in the gallery. */
    public static void addToGallery(Context context, File file) {
        // Null MIME types let the scanner infer the type from the extension, and the null callback
        // means completion is not observed.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    /** Deletes the file and its gallery entry. */
    public static void removeFromGallery(Context context, File file) {
        // The file is deleted first. The media store row is then removed by its DATA path whether
        // or not the delete succeeded, and a resolver failure is only logged.
        file.delete();
        try {
            context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Images.Media.DATA + "=?", new String[]{file.getAbsolutePath()});
        } catch (Exception e) {
            Logger.logException(e);
        }
    }
}
