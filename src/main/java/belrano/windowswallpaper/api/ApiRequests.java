package belrano.windowswallpaper.api;

import android.content.Context;

import belrano.windowswallpaper.R;

import com.android.objects.WallpaperData;
import com.loopj.android.http.RequestParams;

/**
 * The wallpaper server's addresses and request parameters. Every URL is built from one setting,
 * the string resource server_address, which init reads when the application starts.
 */
public class ApiRequests {

    private static String serverAddress = "";

    public static void init(Context context) {
        serverAddress = context.getString(R.string.server_address);
    }

    /** The top-level categories and the more apps, fetched by the start. */
    public static String getMetaDataUrl() {
        return serverAddress + "meta_data";
    }

    /** One page of a category's wallpapers; see buildWallpaperParams. */
    public static String getBaseUrl() {
        return serverAddress + "wallpapers";
    }

    public static String getSubCategoryUrl() {
        return serverAddress + "sub_categories";
    }

    public static RequestParams buildSubCategoryParams(String parentId) {
        RequestParams params = new RequestParams();
        params.put("parent_id", parentId);
        return params;
    }

    /** offset is the number of wallpapers the list already holds. */
    public static RequestParams buildWallpaperParams(Context context, String categoryId, String offset) {
        RequestParams params = new RequestParams();
        params.put("category_id", categoryId);
        params.put("offset", offset);
        return params;
    }

    /** The picture shown in the list and on the details screen. */
    public static String getImageUrl(WallpaperData photo) {
        return serverAddress + "images/" + photo.hash + "/" + photo.width + "x" + photo.height + ".png";
    }

    /** The full picture that a download saves. */
    public static String getDownloadUrl(WallpaperData photo) {
        return serverAddress + "download/" + photo.id + ".png";
    }
}
