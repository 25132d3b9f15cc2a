// Stand-in for Google Mobile Ads (AdMob) InitializationStatus, for this app's build and tests: the app only receives it.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
