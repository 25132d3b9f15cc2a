// Stand-in for Google Mobile Ads (AdMob) LoadAdError, for this app's build and tests.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
