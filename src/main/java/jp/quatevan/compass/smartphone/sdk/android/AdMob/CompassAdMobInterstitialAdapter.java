/*
 * Serves a Compass interstitial through AdMob custom-event mediation. A request only stores the
 * spot id, context and listener, and reports the ad as loaded straight away. The Compass fragment
 * is created only when showInterstitial runs, with a forwarder that relays its events to the
 * stored listener. Resume, pause and destroy go to that fragment and do nothing before it exists.
 */
package jp.quatevan.compass.smartphone.sdk.android.AdMob;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;

import f.g.b.a.a.v.a0.d_2;
import f.g.b.a.a.v.e_2;

import jp.quatevan.compass.smartphone.sdk.android.CompassInterstitialFragment;

/**
 * AdMob mediation
 *
 *
 * AdMob管理画面で設定したAdMobMediationアダプタのクラス名を設定
 *   例: 「jp.quatevan.compass.smartphone.sdk.android.AdMob.CompassAdMobInlineAdapter」
 *
 */
public class CompassAdMobInterstitialAdapter implements CustomEventInterstitial {
    public d_2 interstitialListener;
    public CompassInterstitialFragment compassInterstitialFragment;
    public Context context;
    public String spotId;

    @Override
    public void requestInterstitialAd(Context context, d_2 interstitialListener,
                                      String paramString, e_2 mediationAdRequest,
                                      Bundle bundle) {
        // showInterstitial reads all three of these fields, so it relies on a request having run
        // first.
        this.spotId = paramString;
        this.context = context;
        this.interstitialListener = interstitialListener;


        // Successful load event: called after ad view is successfully loaded.
        this.interstitialListener.onAdLoaded();
    }

    @Override
    public void showInterstitial() {
        CompassAdMobInterstitialForwarder forwarder = new CompassAdMobInterstitialForwarder(interstitialListener);
        // The spot id is set statically on the fragment class before showAd is called.
        CompassInterstitialFragment.setSpotId(spotId);
        // context must be an Activity here, otherwise the cast throws ClassCastException.
        compassInterstitialFragment = CompassAdMobInterstitialFragment.showAd((Activity) context, forwarder);

    }

    @Override
    public void onResume() {
        if(compassInterstitialFragment != null){
            compassInterstitialFragment.onResume();
        }
    }

    @Override
    public void onPause() {
        if(compassInterstitialFragment != null){
            compassInterstitialFragment.onPause();
        }
    }

    @Override
    public void onDestroy() {
        if(compassInterstitialFragment != null){
            compassInterstitialFragment.onDestroy();
        }
    }
}
