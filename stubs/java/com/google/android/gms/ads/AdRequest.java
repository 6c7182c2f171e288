/*
 * Stand-in for Google Mobile Ads' AdRequest (an ad service that is not rebuilt): holds nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

    /** What the stand-in reports to every load: no ad to show. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
