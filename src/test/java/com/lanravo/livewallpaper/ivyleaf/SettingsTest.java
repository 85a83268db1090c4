/*
 * Opens the Settings preference activity under Robolectric and checks the stored defaults, saved
 * changes, the parallax-position dependency, the launcher-icon switch, sharing, and the counting
 * of openings for ads. choose applies changes the way a preference's own dialog would: it stores
 * the value only when the change listener accepts it. Results are read back from the preferences
 * file that the wallpaper uses, and the open count from a separate file.
 */
package com.lanravo.livewallpaper.ivyleaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("sakurasettings", 0);

    private Settings open() {
        return Robolectric.buildActivity(Settings.class).setup().get();
    }

    // What a preference's own dialog or click does with a new value.
    private static void choose(Preference preference, Object value) {
        // Every preference passed in must have a listener. A false result vetoes the change, and
        // the preference type decides whether the value must be a String or a Boolean.
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
            if (preference instanceof ListPreference) ((ListPreference) preference).setValue((String) value);
            else ((CheckBoxPreference) preference).setChecked((Boolean) value);
        }
    }

    @Test
    public void preferencesStartAtTheWallpapersDefaultsAndKeepChanges() {
        Settings settings = open();
        String[][] lists = {{"theme", "Blue"}, {"petal_color", "Blue"}, {"total", "18"}, {"speed", "1"}, {"fps", "60"}, {"parallax_pos", "0"}};
        // Opening alone writes these defaults. The key serves as the failure message.
        for (String[] list : lists) assertEquals(list[0], list[1], prefs.getString(list[0], null));
        // The acceleration is stored as a string and parsed before comparing with 0.01.
        assertEquals(0.01f, Float.valueOf(prefs.getString("acceleration", null)), 0f);
        String[][] checks = {{"seed", "true"}, {"accelerate", "true"}, {"smooth", "false"}, {"parallax", "true"}, {"remove_app_icon", "false"}};
        // The fallback is the opposite of the expected value, so a missing key fails instead of
        // passing.
        for (String[] check : checks) assertEquals(check[0], Boolean.valueOf(check[1]), prefs.getBoolean(check[0], !Boolean.valueOf(check[1])));

        choose(settings.findPreference("petal_color"), "Purple");
        choose(settings.findPreference("seed"), false);
        assertEquals("Purple", prefs.getString("petal_color", null));
        assertFalse(prefs.getBoolean("seed", true));
    }

    @Test
    public void parallaxPositionIsEnabledOnlyWhileParallaxIsOff() {
        Settings settings = open();
        Preference position = settings.findPreference("parallax_pos");
        assertFalse(position.isEnabled());
        choose(settings.findPreference("parallax"), false);
        assertTrue(position.isEnabled());
        choose(settings.findPreference("parallax"), true);
        assertFalse(position.isEnabled());

        // The enabled state also follows the stored value when the screen opens, not only after a
        // change.
        prefs.edit().putBoolean("parallax", false).commit();
        assertTrue(open().findPreference("parallax_pos").isEnabled());
    }

    @Test
    public void removeAppIconDisablesTheLauncherAndClearingItEnablesIt() {
        Settings settings = open();
        ComponentName launcher = new ComponentName(context, AppLauncher.class);
        // Ticking disables the launcher activity component. Clearing sets it to explicitly
        // enabled, not back to the default state.
        choose(settings.findPreference("remove_app_icon"), true);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, context.getPackageManager().getComponentEnabledSetting(launcher));
        choose(settings.findPreference("remove_app_icon"), false);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.getPackageManager().getComponentEnabledSetting(launcher));
    }

    @Test
    public void shareAppOpensTheShareChooser() {
        Settings settings = open();
        ListView list = settings.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Finds the share row by key rather than by position and clicks it through the list's
            // item-click path.
            if ("share_app".equals(((Preference) list.getItemAtPosition(i)).getKey())) list.performItemClick(null, i, i);
        }
        AppLauncherTest.assertShareChooser(settings, shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void openingsAreCountedAndOddOnesShowAnInterstitialOnceOnAChange() {
        // A separate file holds the open count under ad_show2.
        SharedPreferences counter = context.getSharedPreferences("settings", 0);
        Settings first = open();
        // At count 1 no interstitial is made, but the banner still shows.
        assertEquals(1, counter.getInt("ad_show2", 0));
        assertNull(first.interstitialAd);
        assertEquals(View.VISIBLE, first.findViewById(R.id.adView).getVisibility());

        Settings second = open();
        assertEquals(2, counter.getInt("ad_show2", 0));
        assertTrue(second.interstitialAd.isLoaded());
        // At count 2 an interstitial is loaded. The first change shows it and still stores the new
        // value.
        choose(second.findPreference("total"), "6");
        assertTrue(second.adShown);
        assertFalse(second.interstitialAd.isLoaded());
        assertEquals("6", prefs.getString("total", null));

        // At count 3 none is made again.
        assertNull(open().interstitialAd);

        AppLauncherTest.goOffline();
        // A fresh opening while offline hides the banner.
        assertEquals(View.GONE, open().findViewById(R.id.adView).getVisibility());
    }
}
