// Stand-in for the Google Mobile Ads SDK, which the registries here do not serve. No ad server is
// asked: a load answers through the main looper, with a network error (2) while the device has no
// connected network, else with an empty ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

/**
 * A plain View in this stub; the SDK's AdView is a ViewGroup.
 */
public class AdRequest {

    private static final int ERROR_CODE_NETWORK_ERROR = 2;

    public static class Builder {

        /**
         * The device id is ignored in this stub, unlike the SDK, whose request then serves test
         * ads to that device.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }

    void load(final Context context, final AdListener listener, final Runnable onLoaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                if (network != null && network.isConnected()) {
                    onLoaded.run();
                    listener.onAdLoaded();
                } else {
                    listener.onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR);
                }
            }
        });
    }
}
