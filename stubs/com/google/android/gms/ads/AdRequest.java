// Stand-in for Google Mobile Ads (AdMob) AdRequest, for this app's build and tests: an empty request.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {}

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
