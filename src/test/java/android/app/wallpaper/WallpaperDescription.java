// Empty on purpose: Robolectric 4.18.1's wallpaper-manager shadow names this class, which
// android-all 15 lacks, so attaching a wallpaper engine fails with NoClassDefFoundError without it.
package android.app.wallpaper;

/**
 * Declares no members, because only its presence on the classpath matters.
 */
public class WallpaperDescription {
}
