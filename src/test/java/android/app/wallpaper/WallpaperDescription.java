/*
 * Stand-in for the tests only: Robolectric 4.18.1's ShadowWallpaperManager names this class of
 * Android 16 in its methods, and android-all 15 lacks it, so WallpaperManager cannot load on SDK 35
 * without it. Nothing calls it.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
