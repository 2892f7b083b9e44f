/*
 * Caches wallpaper categories and wallpaper images in a local SQLite database with two tables,
 * Wallpaper_Category and Wallpaper_Images, both created in onCreate. The save methods first run a
 * private existence query and then either insert a new row or update the matching one. The get
 * methods read rows back into WallpaperCategoryData or WallpaperData objects. Each public method
 * obtains its own database handle and closes it before returning, and most catch exceptions and
 * log them instead of throwing. A category's total_count is written only by
 * updateCategoryTotalCount, so that call works only after saveWallpaperCategory has stored the row
 * under the same parent_id.
 */
package belrano.windowswallpaper.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import belrano.windowswallpaper.util.Logger;

import com.android.objects.WallpaperCategoryData;
import com.android.objects.WallpaperData;
import com.google.gson.Gson;

import java.util.ArrayList;

public class WallpaperDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes onUpgrade run on the next open, and onUpgrade drops both tables,
     * so every cached category, count and image is lost.
     */
    private static final int DATABASE_VERSION = 5;
    private static final String DATABASE_NAME = "BelraNo";

    /**
     * Tag passed to every Logger call in this class; Logger.logWarning is used for routine tracing
     * as well as for failures.
     */
    private String logTag = WallpaperDatabaseHelper.class.getSimpleName();

    public WallpaperDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Sets total_count on a category row only when both category_id and parent_id match, and never
     * inserts. A category saved under parent "A" and then updated here with parent "B" changes
     * nothing and logs the failure message.
     */
    public void updateCategoryTotalCount(String category_id, String parent_id, String total_count)
    {
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("total_count", total_count); //These Fields should be your String values of actual column names

            // updating row
            int rowsUpdated = db.update("Wallpaper_Category", values, "category_id = ? AND parent_id = ?",
                    new String[] { category_id, parent_id });

            // update returns the number of matched rows, so zero means no saved category has this
            // id under this parent.
            if (rowsUpdated != 0) {
                Logger.logWarning(logTag, "updateWallpaperCategoryDataTotalCount updated");
            } else {
                Logger.logWarning(logTag, "updateWallpaperCategoryDataTotalCount failed to update");
            }
            db.close();

        }catch (Exception ex)
        {
            Logger.logException(ex);
        }
    }

    /**
     * Returns the cached total_count as an int, or 0 when there is no matching row, the stored
     * value is null or empty, or parsing throws. Because the exception is caught before count is
     * assigned, a stored "abc" also yields 0.
     */
    public int getCategoryTotalCount(String category_id, String parent_id)
    {
        int count = 0;
        try
        {
            String selectQuery = "SELECT total_count " +
                    " FROM Wallpaper_Category where category_id=" + DatabaseUtils.sqlEscapeString(category_id) + " AND parent_id = " + DatabaseUtils.sqlEscapeString(parent_id);

            Logger.logWarning(logTag,"selectQuery:" + selectQuery);
            SQLiteDatabase sqLiteDatabase_r = getWritableDatabase();
            Cursor c_category = sqLiteDatabase_r.rawQuery(selectQuery, new String[]{});
            Logger.logWarning(logTag,"cursor:" + c_category.getCount());
            // Starting from an empty string makes the no-rows case fall through to the length
            // check below and return 0.
            String total_count ="";
            if (c_category.moveToFirst()) {
                // If several rows matched, the value from the last row read wins. In practice this
                // matches at most one row, because category_id is the primary key.
                do {
                    total_count  = c_category.getString(c_category.getColumnIndex("total_count"));
                    Logger.logWarning(logTag,"total_count:" + total_count);
                } while (c_category.moveToNext());
            }
            c_category.close();

            // getString returns null for a row inserted by saveWallpaperCategory whose count was
            // never set, and this check turns that into 0.
            if(total_count  != null && total_count .length() != 0)
            {
                count = Integer.parseInt(total_count );
            }

            sqLiteDatabase_r.close();
        }catch (Exception ex)
        {
            Logger.logException(ex);
        }
        Logger.logWarning(logTag,"count:" + count);
        return count;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // category_id is an INTEGER primary key, so a category exists only once regardless of
        // parent_id, while total_count is kept as TEXT and parsed on read.
        String CREATE_BS_CATEGORY_TABLE = "CREATE TABLE Wallpaper_Category(" +
                "category_id INTEGER PRIMARY KEY," +
                "category_slug TEXT," +
                "category_name TEXT," +
                "category_image_url TEXT," +
                "total_count TEXT," +
                "parent_id TEXT" + ")";
        db.execSQL(CREATE_BS_CATEGORY_TABLE);

        // The key spans id, category_id and parent_id, so the same image id can be stored once for
        // each category and parent pair it belongs to.
        String CREATE_BS_IMAGE_TABLE = "CREATE TABLE Wallpaper_Images(" +
                "id INTEGER," +
                "name TEXT," +
                "hash TEXT," +
                "category_id TEXT," +
                "parent_id TEXT," +
                "width TEXT," +
                "height TEXT," +
                "PRIMARY KEY (id, category_id, parent_id)" + ")";
        db.execSQL(CREATE_BS_IMAGE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
                          int newVersion) {
        // onUpgrade migrates nothing: it logs both versions, drops the tables and rebuilds them
        // empty through onCreate.
        Logger.logWarning(logTag,"onUpgrade:oldVersion:" + oldVersion);
        Logger.logWarning(logTag,"onUpgrade:newVersion:" + newVersion);
        db.execSQL("DROP TABLE IF EXISTS Wallpaper_Category");
        db.execSQL("DROP TABLE IF EXISTS Wallpaper_Images");
        onCreate(db);
    }



    /**
     * Looks a category up by category_id alone and ignores parent_id. sqlEscapeString quotes the
     * id, and SQLite applies numeric affinity when comparing it with the INTEGER column, so '12'
     * matches 12.
     */
    private boolean isWallpaperCategoryExists(WallpaperCategoryData wallpaperCategoryData) {
        SQLiteDatabase db = this.getWritableDatabase();
        boolean isExists = false;
        try
        {
            String selectQuery = "SELECT category_id " +
                    " FROM Wallpaper_Category where category_id=" + DatabaseUtils.sqlEscapeString(wallpaperCategoryData.category_id);
            Logger.logWarning(logTag,"isWallpaperCategoryDataExists:" + selectQuery);
            Cursor c_category = db.rawQuery(selectQuery, null);
            // The cursor is closed on both branches. Only the row count matters, so no column is
            // read.
            if (c_category != null && c_category.getCount() > 0)
            {
                Logger.logWarning(logTag,"isWallpaperCategoryDataExists Count:" + c_category.getCount());
                isExists = true;
                c_category.close();
            }
            else if (c_category != null)
            {
                c_category.close();
            }
        }catch (Exception ex)
        {
            Logger.logException(ex);
        }
        // The handle is closed here, so the save method that called this check opens a fresh one
        // for its insert or update.
        db.close();
        return isExists;
    }

    /**
     * Checks the full composite key of Wallpaper_Images, matching the primary key, so the result
     * decides exactly whether an insert would collide.
     */
    private boolean isWallpaperExists(WallpaperData wallpaperData, String category_id, String parent_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        boolean isExists = false;
        try
        {
            String selectQuery = "SELECT id " +
                    " FROM Wallpaper_Images where id = " + DatabaseUtils.sqlEscapeString(wallpaperData.id) + " AND category_id = " + DatabaseUtils.sqlEscapeString(category_id)  +  " AND parent_id = " + DatabaseUtils.sqlEscapeString(parent_id);
            Logger.logWarning(logTag,"isWallpaperDataExists:" + selectQuery);
            Cursor c_category = db.rawQuery(selectQuery, new String[]{});
            if (c_category != null && c_category.getCount() > 0)
            {
                Logger.logWarning(logTag,"isWallpaperDataExists Count:" + c_category.getCount());
                isExists = true;
                c_category.close();
            }
            else if (c_category != null)
            {
                c_category.close();
            }
        }catch (Exception ex)
        {
            Logger.logException(ex);
        }
        db.close();
        return isExists;
    }

    /*
    Save Methods
     */

    public void saveWallpaperCategory(WallpaperCategoryData wallpaperCategoryData, String parent_id) {

        // Serialises the whole object to JSON purely for the log line before saving.
        Logger.logWarning(logTag,"saveWallpaperCategoryData::" + new Gson().toJson(wallpaperCategoryData, WallpaperCategoryData.class));

        // Insert when the category id is new, otherwise update the existing row. total_count is
        // left out of both branches, so a count stored earlier survives a re-save, and a newly
        // inserted row starts with a null count.
        if(!isWallpaperCategoryExists(wallpaperCategoryData))
        {
            try{
                SQLiteDatabase db = this.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("category_id", wallpaperCategoryData.category_id);
                values.put("category_slug", wallpaperCategoryData.category_slug);
                values.put("category_name", wallpaperCategoryData.category_name);
                values.put("category_image_url", wallpaperCategoryData.category_image_url);
                // The new row is filed under the given parent_id, which getWallpaperCategories
                // later filters on.
                values.put("parent_id", parent_id);

                // insert returns -1 on error, including a primary key conflict, and this code only
                // logs that.
                long id = db.insert("Wallpaper_Category", null, values);
                if (id != -1)
                {
                    Logger.logWarning(logTag,"saveWallpaperCategoryData inserted");
                } else {
                    Logger.logWarning(logTag,"saveWallpaperCategoryData failed to insert");
                }
                db.close();
            }
            catch (Exception ex)
            {
                Logger.logException(ex);
            }
        }else{
            // The update branch rewrites parent_id as well. A category saved under parent "A" and
            // then under "B" ends up only under "B", and getWallpaperCategories("A") no longer
            // returns it.
            try{
                SQLiteDatabase db = this.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("category_slug", wallpaperCategoryData.category_slug);
                values.put("category_name", wallpaperCategoryData.category_name);
                values.put("category_image_url", wallpaperCategoryData.category_image_url);
                values.put("parent_id", parent_id);

                // updating row
                int rowsUpdated = db.update("Wallpaper_Category", values, "category_id = ?",
                        new String[] { String.valueOf(wallpaperCategoryData.category_id) });

                if (rowsUpdated != 0) {
                    Logger.logWarning(logTag,"saveWallpaperCategoryData updated");
                } else {
                    Logger.logWarning(logTag,"saveWallpaperCategoryData failed to update");
                }
                db.close();
            }
            catch (Exception ex)
            {
                Logger.logException(ex);
            }
        }
    }

    /**
     * Returns every category with the given parent_id, sorted by name. Only id, slug, name and
     * image URL are copied into each object, and total_count and parent_id stay unset. An empty
     * list is returned when nothing matches or when the query throws.
     */
    public ArrayList<WallpaperCategoryData> getWallpaperCategories(String parent_Id) {

        ArrayList<WallpaperCategoryData> wallpaperCategoryArrayList = new ArrayList<>();
        try {
            // sqlEscapeString wraps the value in single quotes and doubles any quote inside it, so
            // it is spliced into the SQL as a string literal.
            String selectQuery = "SELECT  * FROM Wallpaper_Category where parent_id=" + DatabaseUtils.sqlEscapeString(parent_Id) + " ORDER BY category_name ASC";
            SQLiteDatabase sqLiteDatabase_r = getWritableDatabase();
            Cursor c_category = sqLiteDatabase_r.rawQuery(selectQuery, new String[]{});

            if (c_category.moveToFirst()) {
                do {
                    WallpaperCategoryData wallpaperCategoryData = new WallpaperCategoryData();

                    wallpaperCategoryData.category_id = c_category.getString(c_category.getColumnIndex("category_id"));
                    wallpaperCategoryData.category_slug = c_category.getString(c_category.getColumnIndex("category_slug"));
                    wallpaperCategoryData.category_name = c_category.getString(c_category.getColumnIndex("category_name"));
                    wallpaperCategoryData.category_image_url = c_category.getString(c_category.getColumnIndex("category_image_url"));

                    wallpaperCategoryArrayList.add(wallpaperCategoryData);

                } while (c_category.moveToNext());
            }

            c_category.close();
            sqLiteDatabase_r.close();
        }catch (Exception e)
        {
            Logger.logException(e);
        }
        return wallpaperCategoryArrayList;
    }

    /**
     * Inserts the wallpaper for this category and parent pair, or updates its name, hash and size
     * when the same id already exists under that pair. Key columns are never changed, so an image
     * listed under two categories keeps two separate rows.
     */
    public void saveWallpaper(WallpaperData wallpaperData, String category_id, String parent_id) {

        if(!isWallpaperExists(wallpaperData, category_id, parent_id))
        {
            try{
                SQLiteDatabase db = this.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("id", wallpaperData.id);
                values.put("name", wallpaperData.name);
                values.put("hash", wallpaperData.hash);
                values.put("width", wallpaperData.width);
                values.put("height", wallpaperData.height);
                values.put("category_id", category_id);
                values.put("parent_id", parent_id);
                // width and height are stored as given into TEXT columns and come back as strings
                // from getWallpapers.
                long id = db.insert("Wallpaper_Images", null, values);
                if (id != -1)
                {
                    Logger.logWarning(logTag,"saveWallpaperData inserted");
                } else {
                    Logger.logWarning(logTag,"saveWallpaperData failed to insert");
                }
                db.close();
            }
            catch (Exception ex)
            {
                Logger.logException(ex);
            }
        }else{
            try{
                SQLiteDatabase db = this.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("name", wallpaperData.name);
                values.put("hash", wallpaperData.hash);
                values.put("width", wallpaperData.width);
                values.put("height", wallpaperData.height);

                // updating row
                int rowsUpdated = db.update("Wallpaper_Images", values, "id = ? AND " +
                                " category_id = ? AND parent_id = ?",
                        new String[] { String.valueOf(wallpaperData.id) , category_id, parent_id });

                // With the existence check just done, zero here means the row disappeared between
                // the check and the update, because each step opens its own handle.
                if (rowsUpdated != 0) {
                    Logger.logWarning(logTag,"saveWallpaperData updated");
                } else {
                    Logger.logWarning(logTag,"saveWallpaperData failed to update");
                }
                db.close();
            }
            catch (Exception ex)
            {
                Logger.logException(ex);
            }
        }
    }

    /**
     * Returns the wallpapers stored for one category and parent pair, ordered by name. Each object
     * gets id, name, hash, width and height, and the list is empty when nothing matches or an
     * exception is caught.
     */
    public ArrayList<WallpaperData> getWallpapers(String category_id , String parent_id) {

        ArrayList<WallpaperData> wallpaperArrayList = new ArrayList<>();
        try {
            String selectQuery = "SELECT  * FROM Wallpaper_Images where " +
                    "parent_id=" + DatabaseUtils.sqlEscapeString(parent_id) + " AND " +
                    "category_id = " + DatabaseUtils.sqlEscapeString(category_id) + " ORDER BY name ASC";
            Logger.logWarning(logTag,"selectQuery:" + selectQuery);
            SQLiteDatabase sqLiteDatabase_r = getWritableDatabase();
            Cursor c_category = sqLiteDatabase_r.rawQuery(selectQuery, new String[]{});

            if (c_category.moveToFirst()) {
                do {
                    WallpaperData wallpaperData = new WallpaperData();
                    wallpaperData.id = c_category.getString(c_category.getColumnIndex("id"));
                    wallpaperData.name = c_category.getString(c_category.getColumnIndex("name"));
                    wallpaperData.hash = c_category.getString(c_category.getColumnIndex("hash"));
                    wallpaperData.width = c_category.getString(c_category.getColumnIndex("width"));
                    wallpaperData.height = c_category.getString(c_category.getColumnIndex("height"));

                    wallpaperArrayList.add(wallpaperData);

                } while (c_category.moveToNext());
            }

            c_category.close();
            sqLiteDatabase_r.close();
        }catch (Exception e)
        {
            Logger.logException(e);
        }
        return wallpaperArrayList;
    }


    /*
                                Clear Methods
    */

    public void clearAll()
    {
        // Removes every row from both tables but keeps the schema and version, so no onCreate or
        // onUpgrade runs afterwards. Unlike the other methods, nothing here catches exceptions.
        SQLiteDatabase db = this.getReadableDatabase();
        db.delete("Wallpaper_Category", null, null);
        db.delete("Wallpaper_Images", null, null);
        db.close();
    }

}
