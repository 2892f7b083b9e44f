/*
 * Robolectric tests of WallpaperDatabaseHelper's upsert rules, each run on a helper bound to the
 * test application. Categories are keyed by id alone, so saving an id again overwrites both its
 * name and its parent. Wallpapers are keyed by id, category and parent together. The total count
 * is stored on an existing category row and read back as an int, with 0 when the row is missing or
 * the text is not a number. The two builders fill only the fields these keys and checks need.
 */
package belrano.windowswallpaper.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.objects.WallpaperCategoryData;
import com.android.objects.WallpaperData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WallpaperDatabaseHelperTest {

    private final WallpaperDatabaseHelper cache = new WallpaperDatabaseHelper(RuntimeEnvironment.getApplication());

    private static WallpaperCategoryData category(String id, String name) {
        WallpaperCategoryData category = new WallpaperCategoryData();
        category.category_id = id;
        category.category_name = name;
        return category;
    }

    private static WallpaperData wallpaper(String id, String name) {
        WallpaperData wallpaper = new WallpaperData();
        wallpaper.id = id;
        wallpaper.name = name;
        return wallpaper;
    }

    @Test
    public void categoryIsUpsertedByIdAndMovesToTheNewParent() {
        cache.saveWallpaperCategory(category("11", "forests"), "1");
        cache.saveWallpaperCategory(category("12", "Beaches"), "1");
        // Saving id 11 again under parent 2 moves the row out of parent 1, leaving only 12 there,
        // and gives it the new name.
        cache.saveWallpaperCategory(category("11", "Forests"), "2");

        assertEquals(1, cache.getWallpaperCategories("1").size());
        assertEquals("Forests", cache.getWallpaperCategories("2").get(0).category_name);
        // With two rows under parent 2, this pins which one the helper returns first.
        cache.saveWallpaperCategory(category("13", "abstract"), "2");
        assertEquals("Forests", cache.getWallpaperCategories("2").get(0).category_name);
    }

    @Test
    public void wallpaperIsUpsertedByIdCategoryAndParent() {
        cache.saveWallpaper(wallpaper("101", "Old"), "11", "1");
        cache.saveWallpaper(wallpaper("101", "New"), "11", "1");
        assertEquals(1, cache.getWallpapers("11", "1").size());
        assertEquals("New", cache.getWallpapers("11", "1").get(0).name);
        // The same wallpaper was never saved under parent 2, which shows that the parent is part
        // of the key.
        assertTrue(cache.getWallpapers("11", "2").isEmpty());

        // The same id under category 12 becomes a separate row and leaves category 11's row
        // untouched.
        cache.saveWallpaper(wallpaper("101", "New"), "12", "1");
        assertEquals(1, cache.getWallpapers("12", "1").size());
        assertEquals(1, cache.getWallpapers("11", "1").size());
    }

    @Test
    public void totalCountNeedsTheCategoryRowAndParsesAsInt() {
        // An update before any category row exists changes nothing, so the count reads 0.
        cache.updateCategoryTotalCount("11", "1", "23");
        assertEquals(0, cache.getCategoryTotalCount("11", "1"));

        cache.saveWallpaperCategory(category("11", "Forests"), "1");
        cache.updateCategoryTotalCount("11", "1", "23");
        assertEquals(23, cache.getCategoryTotalCount("11", "1"));
        // The count lives only on the (11, 1) row; under parent 2 there is none.
        assertEquals(0, cache.getCategoryTotalCount("11", "2"));

        // A non-numeric count is stored but reads back as 0.
        cache.updateCategoryTotalCount("11", "1", "many");
        assertEquals(0, cache.getCategoryTotalCount("11", "1"));
    }
}
