/*
 * Shows the app's preference screen from an XML resource, enables the parallax position item only
 * while parallax is off, shows or hides the launcher icon, and offers a share action. It also
 * loads a banner ad and, on every second opening counted in a separate preferences file, an
 * interstitial ad. Every preference change goes through requestExit, which shows the interstitial
 * if it is loaded, or shows a spinner while pollRunnable checks once a second. Each path ends in
 * exitIfRequested, which finishes only when Exit was requested. exitBehavior, adShown, adFailed,
 * retryCount, handler and progressDialog are the state these paths share.
 */
package com.lanravo.livewallpaper.ivyleaf;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.Window;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;

public class Settings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    InterstitialAd interstitialAd;
    Handler handler;
    ProgressDialog progressDialog;
    /**
     * Read by exitIfRequested when the interstitial closes, when polling gives up, or when no ad
     * can be shown.
     */
    ExitBehavior exitBehavior = ExitBehavior.Stay;
    int retryCount = 0;
    /**
     * With polls one second apart, this caps the wait for the interstitial at about three seconds.
     */
    int maxRetries = 3;
    /**
     * Once true, later requestExit calls skip the ad and go straight to exitIfRequested.
     */
    boolean adShown = false;
    /**
     * Set by the interstitial's failure listener, so requestExit stops trying instead of polling.
     */
    boolean adFailed = false;

    enum ExitBehavior {
        Stay,
        Exit
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this call precedes
        // setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        // This is the same file name that updateParallaxPref and updateAppIconVisibility open, so
        // they read the values this screen writes.
        getPreferenceManager().setSharedPreferencesName("sakurasettings");
        addPreferencesFromResource(R.xml.settings);
        // The layout must contain the adView that setupAds looks up.
        setContentView(R.layout.preference);

        // The matching unregister call is in onDestroy.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        final PreferenceScreen prefShare = (PreferenceScreen) findPreference("share_app");
        prefShare.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.lanravo.livewallpaper.ivyleaf");
                try {
                    // If no activity can handle the chooser, the exception is swallowed and the
                    // click still counts as handled.
                    startActivity(Intent.createChooser(share, getString(R.string.share_app_title_label)));
                } catch (ActivityNotFoundException ex) {
                }
                return true;
            }
        });

        // Sets the initial enabled state. Later changes arrive through onSharedPreferenceChanged.
        updateParallaxPref();

        PreferenceScreen root = (PreferenceScreen) findPreference("settings");
        // Attaches changeListener to every leaf preference found by the walk, so any edit triggers
        // requestExit.
        for (Preference preference : collectPreferences(root, new ArrayList<Preference>())) {
            preference.setOnPreferenceChangeListener(changeListener);
        }

        setupAds();
    }

    @Override
    protected void onDestroy() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        // A poll still pending would dismiss its dialog and show the ad or finish from here.
        if (handler != null) handler.removeCallbacks(pollRunnable);
        // Closes a spinner left open by requestExit so it does not outlive the activity window.
        if (progressDialog != null) progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Walks the tree depth-first, descending only into categories and screens and adding every
     * other preference to the same container, which is returned for convenience.
     */
    private ArrayList<Preference> collectPreferences(Preference preference, ArrayList<Preference> container) {
        if (preference instanceof PreferenceCategory || preference instanceof PreferenceScreen) {
            PreferenceGroup group = (PreferenceGroup) preference;
            for (int i = 0, count = group.getPreferenceCount(); i < count; i++) {
                collectPreferences(group.getPreference(i), container);
            }
        } else {
            container.add(preference);
        }
        return container;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only these two keys react. Any other key is ignored.
        if (key.equals("parallax")) {
            updateParallaxPref();
        } else if (key.equals("remove_app_icon")) {
            updateAppIconVisibility();
        }
    }

    /**
     * Toggles the AppLauncher component. DONT_KILL_APP keeps the app's process, and this screen,
     * running through the change.
     */
    private void updateAppIconVisibility() {
        SharedPreferences prefs = getSharedPreferences("sakurasettings", Context.MODE_PRIVATE);
        boolean removeAppIcon = prefs.getBoolean("remove_app_icon", false);
        if (removeAppIcon) {
            getPackageManager().setComponentEnabledSetting(new ComponentName(this, AppLauncher.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        } else {
            getPackageManager().setComponentEnabledSetting(new ComponentName(this, AppLauncher.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
    }

    private void updateParallaxPref() {
        SharedPreferences prefs = getSharedPreferences("sakurasettings", Context.MODE_PRIVATE);
        // Parallax defaults to on, so the position list starts disabled.
        boolean parallax = prefs.getBoolean("parallax", true);
        ListPreference pref = (ListPreference) findPreference("parallax_pos");
        if (parallax) {
            pref.setEnabled(false);
        } else {
            pref.setEnabled(true);
        }
    }

    private void setupAds() {
        int showCount = 0;
        // The counter lives in a different preferences file from the settings this screen edits.
        final SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        showCount = prefs.getInt("ad_show2", 0);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        try {
            final AdView adView = findViewById(R.id.adView);
            // Offline, the banner starts hidden, but a load is still attempted, and onAdLoaded
            // shows it again if that succeeds.
            if (isNetworkUnavailable()) {
                if (adView != null) {
                    adView.setVisibility(View.GONE);
                }
            }
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    if (adView != null) {
                        adView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAdLoaded() {
                    if (adView != null) {
                        adView.setVisibility(View.VISIBLE);
                    }
                }
            });
            // One request is built and reused for both the banner and the interstitial.
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("9A4CB350421C263E9324FD70E2F3D79B")
                    .addTestDevice("CF3A5D255E7F27F57B91A2972D16FAFD")
                    .addTestDevice("90279CB35F25F1FCD85A1BD0B0940A35")
                    .addTestDevice("7CB2BA47733A0E8F1DF11E39CDB4BBB1")
                    .addTestDevice("634CEB72CDCCA8F42965749427CBA541")
                    .addTestDevice("359DC4FBD006F548AA3C6D91D8379FCA")
                    .build();
            adView.loadAd(adRequest);

            // Counts alternate, so 0 skips the interstitial, 1 loads it, 2 skips it, and so on.
            // When it is skipped, interstitialAd stays null and requestExit exits directly.
            if (showCount % 2 == 1) {
                interstitialAd = new InterstitialAd(this);
                interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        exitIfRequested();
                    }
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // Only these three codes mark the ad as failed. Any other code leaves
                        // adFailed false, so requestExit will still poll.
                        if (errorCode == 0 || errorCode == 1 || errorCode == 3) {
                            adFailed = true;
                        }
                    }
                });
                interstitialAd.loadAd(adRequest);
            }
        } catch (Exception ex) {

        }

        // Reached even when ad setup throws, because the exception is caught above, so the count
        // advances on every opening.
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("ad_show2", showCount + 1);
        ed.commit();
    }

    private boolean isNetworkUnavailable() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activenet = cm.getActiveNetworkInfo();
            // Treats no active network, a network that is not connected, or any lookup failure as
            // unavailable.
            return activenet == null || activenet.getState() != NetworkInfo.State.CONNECTED;
        } catch (Exception ex) {
            return true;
        }
    }

    private void requestExit(ExitBehavior behavior) {
        // Stored first so that every later exit path, including ad close and poll timeout, uses
        // this request's behavior.
        exitBehavior = behavior;
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activenet = cm.getActiveNetworkInfo();
            if (activenet == null || activenet.getState() != NetworkInfo.State.CONNECTED) {
                exitIfRequested();
                return;
            }
        } catch (Exception ex) {
            exitIfRequested();
            return;
        }

        if (adShown) {
            exitIfRequested();
            return;
        }

        if (interstitialAd != null) {
            if (interstitialAd.isLoaded()) {
                // Exiting is deferred to onAdClosed.
                interstitialAd.show();
                adShown = true;
            } else {
                // A failed ad marks itself shown and returns without calling exitIfRequested. The
                // next request then exits directly.
                if (adFailed) {
                    adShown = true;
                    return;
                }
                try {
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage("Loading...");
                    progressDialog.setIndeterminate(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    // Not cancelable, so only pollRunnable or onDestroy dismisses it.
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    });
                } catch (Exception ex) {
                }
                // Each request gets a fresh budget of maxRetries polls.
                retryCount = 0;
                // Created on the thread running this callback, so polls run on that same thread.
                handler = new Handler();
                handler.postDelayed(pollRunnable, 1000);
            }
        } else {
            exitIfRequested();
        }
    }

    /**
     * Checks the ad once per run. Example: not loaded at 1 s and 2 s raises retryCount to 1 and 2,
     * and not loaded at 3 s reaches 3, so it dismisses the spinner and exits. A load at any check
     * shows the ad instead.
     */
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (interstitialAd.isLoaded()) {
                // Removes any pending duplicate post before showing the ad.
                handler.removeCallbacks(pollRunnable);
                try {
                    progressDialog.dismiss();
                } catch (Exception ex) {

                }
                interstitialAd.show();
                adShown = true;
            } else {
                retryCount++;
                if (retryCount >= maxRetries) {
                    handler.removeCallbacks(pollRunnable);
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ex) {

                    }
                    exitIfRequested();
                } else {
                    handler.postDelayed(pollRunnable, 1000);
                }
            }
        }
    };

    private void exitIfRequested() {
        // Stay leaves the activity open. Only Exit calls finish.
        switch (exitBehavior) {
            case Stay:
                break;
            case Exit:
                finish();
                break;
        }
    }

    private Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Always requests Stay, so a change may show the interstitial but keeps the screen
            // open. Returning true lets the new value be saved.
            requestExit(ExitBehavior.Stay);
            return true;
        }
    };
}
