package com.startapp.android.publish.ads.nativead;

import android.content.Context;

import java.util.ArrayList;

/**
 * STAND-IN for the ad network's native-ad loader, which is not served: loadAd makes the asked
 * number of placeholder ads at once, with no network.
 */
public class StartAppNativeAd {

    private static final int[] COLORS = {0xFFF9A825, 0xFF00838F, 0xFFAD1457};

    private final ArrayList<NativeAdDetails> nativeAds = new ArrayList<>();

    public StartAppNativeAd(Context context) {
    }

    public void loadAd(int adsNumber) {
        nativeAds.clear();
        for (int i = 0; i < adsNumber; i++) {
            nativeAds.add(new NativeAdDetails("Sample ad " + (i + 1), COLORS[i % COLORS.length]));
        }
    }

    public ArrayList<NativeAdDetails> getNativeAds() {
        return new ArrayList<>(nativeAds);
    }
}
