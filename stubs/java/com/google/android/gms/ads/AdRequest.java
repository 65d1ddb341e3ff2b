// Stand-in for the AdMob SDK's AdRequest: carries nothing; no ad ever loads here.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
