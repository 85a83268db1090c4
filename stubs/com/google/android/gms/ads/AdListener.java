// Stand-in for the Google Mobile Ads SDK, which the registries here do not serve: the callbacks
// that an ad reports to the app. See AdRequest for how a stand-in ad answers.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
