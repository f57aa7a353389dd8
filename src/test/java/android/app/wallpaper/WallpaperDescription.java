package android.app.wallpaper;

/**
 * Host part, not app code: Robolectric 4.18.1's WallpaperManager shadow names this SDK 36 class,
 * which android-all 35 lacks, so WallpaperManager can't load without it (robolectric#11520).
 */
public final class WallpaperDescription {
}
