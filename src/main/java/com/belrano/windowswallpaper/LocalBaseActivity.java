/*
 * Base activity for both screens, holding two helpers: shareImage acts on an image file given by
 * path, and logLevelAchieved sends an analytics event. shareImage either decodes the file into the
 * system wallpaper, or wraps it in a FileProvider content URI and sends it with ACTION_SEND. Every
 * failure on either path is caught and only logged.
 */
package com.belrano.windowswallpaper;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import belrano.windowswallpaper.R;
import belrano.windowswallpaper.analytics.EventTracker;
import belrano.windowswallpaper.dialog.DialogHelper;
import belrano.windowswallpaper.util.Logger;

import java.io.File;

/** What both screens do with a saved image, and the analytics event. */
public class LocalBaseActivity extends AppCompatActivity {

    /**
     * target "set_wallpaper" sets the image as wallpaper; "" opens the share chooser; any other
     * target is the package of the app that gets the image.
     */
    public void shareImage(Activity activity, String path, String target) {
        try {
            // Setting the wallpaper needs no share intent, so this branch returns before one is
            // built.
            if ("set_wallpaper".equals(target)) {
                WallpaperManager.getInstance(activity).setBitmap(BitmapFactory.decodeFile(path));
                new DialogHelper().showToast(activity, activity.getString(R.string.msg_wallpaper_set));
                return;
            }
            // The authority must match a provider declared as <package>.fileprovider; a path
            // outside its configured folders makes getUriForFile throw, and the catch logs it.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(path));
            // The read grant lets the receiving app open the content URI without holding storage
            // permission itself.
            Intent intent = new Intent(Intent.ACTION_SEND)
                    .setType("image/*")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (target.isEmpty()) {
                activity.startActivity(Intent.createChooser(intent, null));
            } else {
                // setPackage limits delivery to that one app. If no activity of it accepts the
                // intent, startActivity throws and the exception is only logged.
                activity.startActivity(intent.setPackage(target));
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public void logLevelAchieved(String level) {
        Bundle params = new Bundle();
        params.putString("level_name", level);
        // The event goes under category "app" and name "level_up", with the level as "level_name".
        EventTracker.getInstance(this).logEvent("app", "level_up", params);
    }
}
