/*
 * Hosts a launcher screen whose buttons open settings, share the app's store address, open store
 * pages, or lead to the live-wallpaper picker, with an interstitial ad placed before the picker.
 * onCreate wires the buttons and starts banner and interstitial loading. A tap on the wallpaper
 * button goes through handleAction, which shows a loaded ad, waits for one with a spinner and
 * adWaitTask, or skips straight to launchWallpaperPreview. The fields action, adDisplayed,
 * adFailed, timedOut, checkCount and maxChecks carry this state between the click, the ad
 * callbacks, the polling task and onResume. launchWallpaperPreview reads action when it runs, so
 * handleAction must set it before any path reaches the picker.
 */
package com.lanravo.livewallpaper.ivyleaf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class AppLauncher extends Activity implements OnClickListener
{
    InterstitialAd interstitialAd;
    ProgressDialog progressDialog;
    Handler handler;
    /**
     * Read by launchWallpaperPreview; only Preview opens the picker, and Stay leads to nothing
     * there.
     */
    LaunchAction action = LaunchAction.Stay;
    int checkCount = 0;
    /**
     * Number of one-second polls before giving up. With 3, the polls at 1 s and 2 s repost, and
     * the one at 3 s makes checkCount 3 and opens the picker. onResume lowers it to 2 after a
     * timeout.
     */
    int maxChecks = 3;
    /**
     * Once true, later calls to handleAction go straight to the picker, so taps skip the ad once
     * it has been shown or given up on.
     */
    boolean adDisplayed = false;
    /**
     * Set from the interstitial's load-failure callback; handleAction checks it so a failed ad
     * doesn't start a pointless wait.
     */
    boolean adFailed = false;
    /**
     * True when polling gave up; while it stays true, each onResume retries the ad.
     */
    boolean timedOut = false;

    enum LaunchAction
    {
        Stay,
        Preview
    }

    // Polls once a second for the interstitial to finish loading, giving up after maxChecks tries.
    private Runnable adWaitTask = new Runnable()
    {
        public void run()
        {
            // On success the task stops rescheduling itself and hands over to the ad; the picker
            // opens later from the ad's close callback.
            if (interstitialAd.isLoaded())
            {
                handler.removeCallbacks(adWaitTask);

                try
                {
                    // Errors from dismissing are swallowed so the ad is still shown.
                    progressDialog.dismiss();
                }
                catch (Exception ex)
                {
                }

                interstitialAd.show();
                adDisplayed = true;
                timedOut = false;
            }
            else
            {
                checkCount++;

                if (checkCount >= maxChecks)
                {
                    handler.removeCallbacks(adWaitTask);

                    try
                    {
                        progressDialog.dismiss();
                    }
                    catch (Exception ex)
                    {
                    }

                    // Out of tries, so the flow goes on without the ad; timedOut is set after the
                    // launch and matters only to onResume.
                    launchWallpaperPreview();
                    timedOut = true;
                }
                else handler.postDelayed(adWaitTask, 1000);
            }
        }
    };

    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        // Must come before setContentView, since window features can't be requested once content
        // is set.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.applauncher);

        View v;

        v = findViewById(R.id.set_wallpaper);
        v.setOnClickListener(this);

        v = findViewById(R.id.wallpaper_setting);
        v.setOnClickListener(this);

        v = findViewById(R.id.share_app);
        v.setOnClickListener(this);

        v = findViewById(R.id.app_lanravo);
        v.setOnClickListener(this);

        v = findViewById(R.id.upgrade);
        v.setOnClickListener(this);

        // Ad loading starts here so the interstitial may already be ready by the first tap.
        loadAds();
    }

    @Override
    protected void onDestroy()
    {
        // A wait still pending would dismiss its dialog and open the ad or preview from here.
        if (handler != null) handler.removeCallbacks(adWaitTask);
        if (progressDialog != null) progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The user has come back after a timed-out wait. The ad is retried with Stay, so closing
        // it opens nothing, and with a shorter wait of two polls.
        if (timedOut)
        {
            maxChecks = 2;
            handleAction(LaunchAction.Stay);
        }
    }

    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.set_wallpaper:
                // Goes through the ad flow; the picker opens after the ad, or right away when
                // offline or when no ad is available.
                handleAction(LaunchAction.Preview);
                break;

            case R.id.wallpaper_setting:
                // Each launch is wrapped so that a missing handler for the intent is ignored
                // rather than crashing the screen.
                try
                {
                    startActivity(new Intent(this, Settings.class));
                }
                catch (ActivityNotFoundException ex)
                {
                }

                break;

            case R.id.share_app:
                try
                {
                    // Plain-text share of the app's store address, sent through a chooser whose
                    // title comes from resources.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.lanravo.livewallpaper.ivyleaf");
                    startActivity(Intent.createChooser(intent, getString(R.string.share_app_title_label)));
                }
                catch (ActivityNotFoundException ex)
                {
                }

                break;

            case R.id.app_lanravo:
                try
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper"));
                    startActivity(intent);
                }
                catch (ActivityNotFoundException ex)
                {
                }

                break;

            case R.id.upgrade:
                try
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.lanravo.livewallpaper.ivyleafpro"));
                    startActivity(intent);
                }
                catch (ActivityNotFoundException ex)
                {
                }

                break;
        }
    }

    private void loadAds()
    {
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        try
        {
            final AdView adView = findViewById(R.id.adView);

            // When offline the banner is hidden up front; its listener shows it again only if a
            // load later succeeds.
            if (isOffline())
            {
                if (adView != null) adView.setVisibility(View.GONE);
            }

            adView.setAdListener(new AdListener()
            {
                @Override
                public void onAdFailedToLoad(int errorCode)
                {
                    if (adView != null) adView.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded()
                {
                    if (adView != null) adView.setVisibility(View.VISIBLE);
                }
            });

            // One request is built and reused for both the banner and the interstitial; the listed
            // devices are registered as test devices.
            AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").addTestDevice("9A2235E695C5E12AEC07F56333CA8134").addTestDevice("CF8C33CFC8F1EB56D621DF2FB538CDBE").addTestDevice("90BFEDAC344AA9043F1B39CBAB2D10C1").addTestDevice("7C8CDD5AFB29DDD33B2CA73F6E34A8A2").addTestDevice("63E948C30696BCC30780A98491702FB2").addTestDevice("35CB4607E20E3365CB680AC098E4D370").build();
            adView.loadAd(adRequest);

            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            interstitialAd.setAdListener(new AdListener()
            {
                @Override
                public void onAdClosed()
                {
                    // Closing the interstitial is what opens the picker after an ad was shown,
                    // whichever path showed it.
                    launchWallpaperPreview();
                }

                @Override
                public void onAdFailedToLoad(int errorCode)
                {
                    // Internal error, invalid request or no fill: stop waiting for the ad
                    if (errorCode == 0 || errorCode == 1 || errorCode == 3) adFailed = true;
                }
            });

            // Any exception in this setup is swallowed, which can leave interstitialAd null;
            // handleAction then skips the ad.
            interstitialAd.loadAd(adRequest);
        }
        catch (Exception ex)
        {
        }
    }

    private boolean isOffline()
    {
        // Defaults to offline, so a failed lookup counts as no connection.
        boolean offline = true;

        try
        {
            NetworkInfo activeNetwork = ((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // Only an active network in the CONNECTED state counts as online; a null network or
            // any other state gives true.
            offline = (activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED) ? false : true;
        }
        catch (Exception ex)
        {
        }

        return offline;
    }

    private void handleAction(LaunchAction act)
    {
        // Stored first because every exit below ends in launchWallpaperPreview or the ad's close
        // callback, and both read action.
        action = act;

        try
        {
            NetworkInfo activeNetwork = ((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

            // Same connectivity test as isOffline: with no connection the ad is skipped entirely.
            if (activeNetwork == null || activeNetwork.getState() != NetworkInfo.State.CONNECTED)
            {
                launchWallpaperPreview();
                return;
            }
        }
        catch (Exception ex)
        {
            launchWallpaperPreview();
            return;
        }

        if (adDisplayed)
        {
            launchWallpaperPreview();
            return;
        }

        if (interstitialAd != null)
        {
            if (interstitialAd.isLoaded())
            {
                interstitialAd.show();
                adDisplayed = true;
            }
            else
            {
                // A reported failure means waiting is pointless; setting adDisplayed makes later
                // taps skip the ad too.
                if (adFailed)
                {
                    adDisplayed = true;
                    launchWallpaperPreview();
                    return;
                }

                try
                {
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage("Loading...");
                    progressDialog.setIndeterminate(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    // Not cancelable, so the spinner stays until adWaitTask or onDestroy dismisses
                    // it.
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    progressDialog.setOnCancelListener(new OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                        }
                    });
                }
                catch (Exception ex)
                {
                }

                // The counter is reset for each wait so that a later wait gets its full maxChecks
                // tries.
                checkCount = 0;
                handler = new Handler();
                // The first check runs one second later; adWaitTask reposts itself until the ad
                // loads or the tries run out.
                handler.postDelayed(adWaitTask, 1000);
            }
        }
        else launchWallpaperPreview();
    }

    private void launchWallpaperPreview()
    {
        try
        {
            // Only Preview opens anything; with Stay no case matches and the call does nothing.
            switch (action)
            {
                case Preview:
                    // From API 16 the picker can open with this app's wallpaper component
                    // preselected; older versions get the generic chooser plus a toast.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    {
                        Intent intent = new Intent();
                        ComponentName cn = new ComponentName(this, IvyLeaf.class);
                        intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, cn);
                        startActivity(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.choose_app, Toast.LENGTH_LONG).show();
                        Intent intent = new Intent();
                        intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
                        startActivity(intent);
                    }
            }
        }
        catch (ActivityNotFoundException ex)
        {
        }
    }
}
