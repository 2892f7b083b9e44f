package belrano.windowswallpaper.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Reads what the intent that opened an activity asks for. */
public class AppLinks {

    /**
     * The "category_id" of the opening intent: its link's query parameter, else its extra. Null
     * when the context is no activity or the intent names none.
     */
    public static String getCategoryId(Context context) {
        if (!(context instanceof Activity) || ((Activity) context).getIntent() == null) {
            return null;
        }
        Intent intent = ((Activity) context).getIntent();
        Uri link = intent.getData();
        if (link != null && link.getQueryParameter("category_id") != null) {
            return link.getQueryParameter("category_id");
        }
        return intent.getStringExtra("category_id");
    }
}
