/*
 * Drives the launcher activity under Robolectric and checks where each button leads. The
 * set-wallpaper button opens the live-wallpaper preview for IvyLeaf, either at once or after an
 * interstitial. The other buttons start settings, a share chooser and two store links. Network
 * state is switched through the shadow connectivity manager before launch, and the tests show that
 * going offline skips the interstitial and hides the banner.
 */
package com.lanravo.livewallpaper.ivyleaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppLauncherTest {

    /**
     * Clearing the active network makes the device report no connection. SettingsTest also uses
     * this, so it is package-visible.
     */
    static void goOffline() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * setup takes the activity through create, start and resume and makes it visible, so its views
     * and listeners are ready for clicks.
     */
    private AppLauncher launch() {
        return Robolectric.buildActivity(AppLauncher.class).setup().get();
    }

    /**
     * Clicks the view and runs the main looper's pending work so that any posted start happens. It
     * then returns the next started intent, or null if there is none.
     */
    private Intent click(AppLauncher launcher, int id) {
        launcher.findViewById(id).performClick();
        shadowOf(launcher.getMainLooper()).idle();
        return shadowOf(launcher).getNextStartedActivity();
    }

    /**
     * The preview intent must name the IvyLeaf service as the wallpaper component.
     */
    private static void assertPreview(Intent intent) {
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
        ComponentName wallpaper = intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
        assertEquals(IvyLeaf.class.getName(), wallpaper.getClassName());
    }

    @Test
    public void setWallpaperShowsTheLoadedInterstitialAndItsCloseOpensThePreview() {
        AppLauncher launcher = launch();
        launcher.findViewById(R.id.set_wallpaper).performClick();
        // The ad is shown; its close reaches the main looper later.
        assertNull(shadowOf(launcher).getNextStartedActivity());
        shadowOf(launcher.getMainLooper()).idle();
        assertPreview(shadowOf(launcher).getNextStartedActivity());
        // Once shown, the next tap opens the preview at once.
        launcher.findViewById(R.id.set_wallpaper).performClick();
        assertPreview(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void setWallpaperOfflineOpensThePreviewAtOnce() {
        // Offline is set before launch so the activity starts with no network.
        goOffline();
        AppLauncher launcher = launch();
        launcher.findViewById(R.id.set_wallpaper).performClick();
        assertPreview(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void setWallpaperWaitsThreeSecondsForAnInterstitialThatHasNotLoaded() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The online network info is kept so the connection can be restored after launch.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        goOffline();
        // Loaded offline, the interstitial fails with a network error, which is not given up on.
        AppLauncher launcher = launch();
        // Back online when the button is clicked, the launcher waits for the interstitial and
        // shows a progress dialog.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        launcher.findViewById(R.id.set_wallpaper).performClick();
        assertTrue(launcher.progressDialog.isShowing());
        // Nothing has started after two seconds. The third second ends the wait, closes the dialog
        // and opens the preview.
        shadowOf(launcher.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(launcher).getNextStartedActivity());
        shadowOf(launcher.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(launcher.progressDialog.isShowing());
        assertPreview(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void settingsButtonOpensSettings() {
        AppLauncher launcher = launch();
        Intent intent = click(launcher, R.id.wallpaper_setting);
        assertEquals(Settings.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void shareOpensAChooserOverTheStoreLink() {
        AppLauncher launcher = launch();
        Intent chooser = click(launcher, R.id.share_app);
        assertShareChooser(launcher, chooser);
    }

    /**
     * Shared with SettingsTest. The chooser must carry the share title and wrap a plain-text send
     * whose subject is the app name and whose text is the store link.
     */
    static void assertShareChooser(Context context, Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(context.getString(R.string.share_app_title_label), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(context.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://play.google.com/store/apps/details?id=com.lanravo.livewallpaper.ivyleaf", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void moreAppsAndUpgradeViewTheirLinks() {
        AppLauncher launcher = launch();
        Intent more = click(launcher, R.id.app_lanravo);
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertEquals("https://play.google.com/store/apps/developer?id=ExampleDeveloper", more.getDataString());
        Intent upgrade = click(launcher, R.id.upgrade);
        assertEquals(Intent.ACTION_VIEW, upgrade.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.lanravo.livewallpaper.ivyleafpro", upgrade.getDataString());
    }

    @Test
    public void bannerIsShownWhenLoadedAndGoneOffline() {
        // Each launch builds a new activity, so the second one sees the offline state and hides
        // the banner.
        assertEquals(View.VISIBLE, launch().findViewById(R.id.adView).getVisibility());
        goOffline();
        assertEquals(View.GONE, launch().findViewById(R.id.adView).getVisibility());
    }
}
