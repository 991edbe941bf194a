/*
 * Stand-in for com.google.android.gms.ads.AdRequest of the Google Mobile Ads SDK (ad services can't
 * be had here). The load error codes the app turns into messages, and the request a banner
 * loads (it carries nothing: no ad service is asked).
 */
package com.google.android.gms.ads;

public final class AdRequest {

    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
