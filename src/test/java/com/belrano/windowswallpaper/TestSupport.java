package com.belrano.windowswallpaper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import apiserver.WallpaperServer;
import belrano.windowswallpaper.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.BindException;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/** Starts the stand-in server where the app's setting points, and waits on the main looper. */
final class TestSupport {

    private static WallpaperServer server;

    static synchronized void startServer() throws Exception {
        if (server == null) {
            int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_address)).getPort();
            try {
                server = new WallpaperServer(port, Paths.get(WallpaperServer.CATALOGUE)).start();
            } catch (BindException alreadyRunning) {
                // another sandbox of this JVM started it
            }
        }
    }

    /** Stops the server, as an outage would; startServer starts it again. */
    static synchronized void stopServer() {
        server.stop();
        server = null;
    }

    /** Starts the app as its launcher does and waits for the category grid. */
    static WallpaperActivity launch() throws Exception {
        return launchScreen().get();
    }

    /** As launch, keeping the controller that can turn the screen. */
    static ActivityController<WallpaperActivity> launchScreen() throws Exception {
        startServer();
        ActivityController<WallpaperActivity> screen = Robolectric.buildActivity(WallpaperActivity.class).setup();
        waitFor(() -> count(root(screen.get()), R.id.list_wallpaper_main_category) > 0);
        return screen;
    }

    static View root(android.app.Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Runs the main looper, where network, image and AsyncTask results land, until done. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    static int count(View root, int listId) {
        RecyclerView list = root.findViewById(listId);
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /** Taps the category row whose title is name. */
    static void tapCategory(View root, int listId, String name) {
        RecyclerView list = root.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.txt_wallpaper_category)).getText().toString().equals(name)) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no category " + name);
    }
}
