/*
 * Stand-in for the Google Mobile Ads service (not served here): an ad request, as the app builds
 * it. Nothing is fetched.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
