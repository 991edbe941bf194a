/*
 * Relays Compass ad events to the listener given at construction: shows, clicks, closes and load
 * failures each become one call on it, and a successful load triggers nothing here.
 */
package jp.quatevan.compass.smartphone.sdk.android.AdMob;

import f.g.b.a.a.v.a0.b;

import jp.quatevan.compass.smartphone.sdk.android.CompassAdListenerForwarder;
import jp.quatevan.compass.smartphone.sdk.android.CompassError;

/**
 *
 *
 * AdMobCompassイベント通知用
 *   banner用
 */
public class CompassAdMobInLineForwarder implements CompassAdListenerForwarder {
    public b mBannerListener;

    public CompassAdMobInLineForwarder(b bannerListener) {
        mBannerListener = bannerListener;
    }

    @Override
    public void onLoadSuccess() {
    }

    @Override
    public void onLoadFailure(CompassError.Code code, Throwable throwable) {
        // Every failure code and throwable is dropped, so the listener's a always receives 0
        // whatever went wrong.
        mBannerListener.a(0);
    }

    @Override
    public void onShow() {
        mBannerListener.onAdOpened();
    }

    @Override
    public void onAdClick() {
        mBannerListener.onAdClicked();
    }

    @Override
    public void onAdClosed() {
        mBannerListener.onAdClosed();

    }
}
