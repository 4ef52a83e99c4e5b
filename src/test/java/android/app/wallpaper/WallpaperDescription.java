/*
 * Stand-in for Android 16's android.app.wallpaper.WallpaperDescription, which Android 15 lacks:
 * Robolectric 4.18.1's ShadowWallpaperManager names it in its methods, so without it the shadow
 * cannot be loaded on SDK 35 and every WallpaperManager call fails. Nothing calls into it.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
