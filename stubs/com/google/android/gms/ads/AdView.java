// Stand-in for the Google Mobile Ads SDK's banner, which the registries here do not serve: an
// empty view that layouts inflate. See AdRequest for how a load answers.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdListener listener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        request.load(getContext(), listener, new Runnable() {
            public void run() {
            }
        });
    }
}
