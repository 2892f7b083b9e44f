package android.app.wallpaper;

/**
 * Test-host fix: Robolectric 4.18.1's WallpaperManager shadow names this Android 16 class, which
 * the Android 15 jar lacks, so WallpaperManager fails to load. An empty class lets it load; the
 * Android 15 paths never use it.
 */
public final class WallpaperDescription {
}
