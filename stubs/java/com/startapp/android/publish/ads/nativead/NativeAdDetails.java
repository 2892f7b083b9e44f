package com.startapp.android.publish.ads.nativead;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

/**
 * STAND-IN for one native ad of the ad network's SDK, which is not served: no network, no real
 * ad. Its image is a plain placeholder of one colour, and a registered view answers a tap with a
 * toast naming the ad.
 */
public class NativeAdDetails {

    private final String title;
    private final int color;

    NativeAdDetails(String title, int color) {
        this.title = title;
        this.color = color;
    }

    public Bitmap getImageBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    public void registerViewForInteraction(View view) {
        view.setOnClickListener(v -> {
            Log.i("NativeAd", "clicked " + title);
            Toast.makeText(v.getContext(), title, Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    public String toString() {
        return title;
    }
}
