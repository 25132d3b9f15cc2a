// Stand-in for Google Mobile Ads (AdMob) OnInitializationCompleteListener, for this app's build and tests.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
