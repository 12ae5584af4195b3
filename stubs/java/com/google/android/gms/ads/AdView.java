/*
 * Stand-in for the Google Mobile Ads AdView: an ad service is not rebuilt here. It inflates from
 * the layout as an empty view and loads no ads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
    }
}
