/*
 * Stand-in for the Google Mobile Ads AdView (play-services-ads, not served by any registry): a
 * plain view that keeps the request it was given and shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdRequest adRequest;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        // Only stored; the real AdView fetches and shows an ad.
        this.adRequest = adRequest;
    }
}
