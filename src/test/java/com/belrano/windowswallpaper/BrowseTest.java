/*
 * Checks browsing through the category screens: sub-categories fetched and then cached,
 * sub-categories surviving a screen turn, and the wallpaper list paging by offset until the total
 * count or a status of zero. Each test launches through TestSupport, taps rows by their title and
 * polls the main looper with waitFor until the expected row count appears. Requests and finished
 * loads are read back from the list's own log lines under the tag WallpaperListFragment, so the
 * assertions rely on its "params:" and "result:" prefixes.
 */
package com.belrano.windowswallpaper;

import static com.belrano.windowswallpaper.TestSupport.count;
import static com.belrano.windowswallpaper.TestSupport.root;
import static com.belrano.windowswallpaper.TestSupport.tapCategory;
import static com.belrano.windowswallpaper.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import belrano.windowswallpaper.R;
import belrano.windowswallpaper.cache.WallpaperDatabaseHelper;

import com.android.objects.WallpaperCategoryData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * Nature's sub-categories are stored under parent id "1" after the first fetch. Renaming the
     * second cached row proves the second visit reads the cache, since tapCategory throws when no
     * row is titled "Cached forests".
     */
    @Test
    public void subCategoriesComeFromServerAndThenFromCache() throws Exception {
        WallpaperActivity activity = TestSupport.launch();
        View root = root(activity);
        tapCategory(root, R.id.list_wallpaper_main_category, "Nature");
        waitFor(() -> count(root, R.id.list_wallpaper_sub_category) == 2);
        WallpaperDatabaseHelper cache = new WallpaperDatabaseHelper(activity);
        assertEquals(2, cache.getWallpaperCategories("1").size());

        WallpaperCategoryData forests = cache.getWallpaperCategories("1").get(1);
        forests.category_name = "Cached forests";
        cache.saveWallpaperCategory(forests, "1");
        activity.onBackPressed();
        waitFor(() -> count(root, R.id.list_wallpaper_main_category) == 4);
        tapCategory(root, R.id.list_wallpaper_main_category, "Nature");
        waitFor(() -> count(root, R.id.list_wallpaper_sub_category) == 2);
        tapCategory(root, R.id.list_wallpaper_sub_category, "Cached forests");
    }

    /**
     * AsyncTask work goes to a paused executor, so the sub-category load is still pending when the
     * screen is recreated.
     */
    @Test
    public void subCategoriesShowAfterTurningWhileTheyLoad() throws Exception {
        ActivityController<WallpaperActivity> screen = TestSupport.launchScreen();
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        tapCategory(root(screen.get()), R.id.list_wallpaper_main_category, "Nature");
        shadowOf(Looper.getMainLooper()).idle();
        screen.recreate();
        // runAll drains the held tasks on each poll and returns a count, so the >= 0 check always
        // holds and only the row count on the new activity decides.
        waitFor(() -> background.runAll() >= 0 && count(root(screen.get()), R.id.list_wallpaper_sub_category) == 2);
    }

    /**
     * Pages step by ten: offsets 0, 10 and 20 bring the list to 10, 20 and then 23 rows. The exact
     * list of three requests is asserted after a third scroll, so reaching the total must stop
     * paging.
     */
    @Test
    public void listPagesOnScrollAndStopsAtTotalCount() throws Exception {
        View root = openForests();
        scrollToEnd(root);
        waitFor(() -> count(root, R.id.list_wallpaper) == 20);
        scrollToEnd(root);
        waitFor(() -> count(root, R.id.list_wallpaper) == 23);
        scrollToEnd(root);
        waitFor(() -> requests().size() == 3);
        assertEquals(List.of("category_id=11&offset=0", "category_id=11&offset=10", "category_id=11&offset=20"), requests());
    }

    /**
     * A new "result:" line marks that the failed page has finished, and the list must still hold
     * its first ten rows. The server is restarted in finally because TestSupport keeps it in a
     * static field for later tests.
     */
    @Test
    public void failedPageAddsNothing() throws Exception {
        View root = openForests();
        long parsed = results();
        TestSupport.stopServer();
        try {
            scrollToEnd(root);
            waitFor(() -> results() > parsed);
            assertEquals(10, count(root, R.id.list_wallpaper));
        } finally {
            TestSupport.startServer();
        }
    }

    /**
     * Abstract gives ten rows and then two more, so the next request uses offset 12. Its status 0
     * ends paging: one more scroll leaves three requests and twelve rows, and the empty text stays
     * hidden.
     */
    @Test
    public void listOfCategoryWithoutStoredTotalStopsAtStatusZero() throws Exception {
        View root = root(TestSupport.launch());
        tapCategory(root, R.id.list_wallpaper_main_category, "Abstract");
        waitFor(() -> count(root, R.id.list_wallpaper) == 10);
        scrollToEnd(root);
        waitFor(() -> count(root, R.id.list_wallpaper) == 12);
        scrollToEnd(root);
        waitFor(() -> requests().contains("category_id=2&offset=12"));
        scrollToEnd(root);
        waitFor(() -> true);
        assertEquals(3, requests().size());
        assertEquals(12, count(root, R.id.list_wallpaper));
        assertFalse(root.findViewById(R.id.txt_no_wallpaper).isShown());
    }

    /**
     * count gives -1 when the list has no adapter and 0 when it is empty, so either passes.
     */
    @Test
    public void emptyCategoryShowsEmptyText() throws Exception {
        View root = root(TestSupport.launch());
        tapCategory(root, R.id.list_wallpaper_main_category, "Space");
        waitFor(() -> requests().size() == 1);
        waitFor(() -> root.findViewById(R.id.txt_no_wallpaper).isShown());
        assertTrue(count(root, R.id.list_wallpaper) <= 0);
    }

    /** Launches the app and opens Nature, then Forests, showing its first page. */
    private static View openForests() throws Exception {
        View root = root(TestSupport.launch());
        tapCategory(root, R.id.list_wallpaper_main_category, "Nature");
        waitFor(() -> count(root, R.id.list_wallpaper_sub_category) == 2);
        tapCategory(root, R.id.list_wallpaper_sub_category, "Forests");
        waitFor(() -> count(root, R.id.list_wallpaper) == 10);
        return root;
    }

    /**
     * The target is the last index, for example 9 for ten rows. The trailing waitFor only idles
     * the main looper once, so the scroll can ask for the next page.
     */
    private static void scrollToEnd(View root) throws InterruptedException {
        RecyclerView list = root.findViewById(R.id.list_wallpaper);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        waitFor(() -> true);
    }

    /** How many loads or pages the list has finished, from its own log line. */
    private static long results() {
        return ShadowLog.getLogsForTag("WallpaperListFragment").stream().filter(log -> log.msg.startsWith("result:")).count();
    }

    /** The page requests the list made, from its own log line. */
    private static List<String> requests() {
        // Only WARN lines count, and the prefix is cut off, so "params:category_id=11&offset=0"
        // becomes "category_id=11&offset=0".
        return ShadowLog.getLogsForTag("WallpaperListFragment").stream()
                .filter(log -> log.type == Log.WARN && log.msg.startsWith("params:"))
                .map(log -> log.msg.substring("params:".length()))
                .collect(Collectors.toList());
    }
}
