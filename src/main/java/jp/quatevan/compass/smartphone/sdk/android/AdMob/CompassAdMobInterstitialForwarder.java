/*
 * Relays Compass interstitial events to the listener given at construction. Shows, closes and load
 * failures map to one call each, a click maps to two calls, and a successful load maps to none.
 */
package jp.quatevan.compass.smartphone.sdk.android.AdMob;

import f.g.b.a.a.v.a0.e_2;

import jp.quatevan.compass.smartphone.sdk.android.CompassAdListenerForwarder;
import jp.quatevan.compass.smartphone.sdk.android.CompassError;

/**
 *
 *
 * AdMobCompassイベント通知用
 *   インタースティシャル用
 */
public class CompassAdMobInterstitialForwarder implements CompassAdListenerForwarder {
    public e_2 customEventListener;

    public CompassAdMobInterstitialForwarder(e_2 bannerListener) {
        customEventListener = bannerListener;
    }

    @Override
    public void onLoadSuccess() {
    }

    @Override
    public void onLoadFailure(CompassError.Code code, Throwable throwable) {
        // Failure code and throwable are dropped; the listener's a always receives 0.
        customEventListener.a(0);
    }

    @Override
    public void onShow() {
        customEventListener.onAdOpened();
    }

    @Override
    public void onAdClick() {
        customEventListener.onAdClicked();
        customEventListener.n();
    }

    @Override
    public void onAdClosed() {
        customEventListener.onAdClosed();

    }
}
