// Stand-in for Google Mobile Ads (AdMob) AdView, for this app's build and tests: a banner view that never gets an ad and stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** There is never an ad to show: the view stays empty. */
    public void loadAd(AdRequest adRequest) {
    }
}
