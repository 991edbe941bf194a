/*
 * Serves a Compass banner through AdMob custom-event mediation. Each request builds a fresh
 * WebView, wraps the supplied listener in a forwarder, and asks the Compass creator to load the
 * spot into that view. The view then goes to the listener through a. Resume, pause and destroy are
 * passed on to that same WebView, and do nothing if no request has run yet.
 */
package jp.quatevan.compass.smartphone.sdk.android.AdMob;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;

import f.g.b.a.a.e_2;
import f.g.b.a.a.v.a0.b;

/**
 * AdMob mediation
 *
 *
 * AdMob管理画面で設定したAdMobMediationアダプタのクラス名を設定
 *   例: 「jp.quatevan.compass.smartphone.sdk.android.AdMob.CompassAdMobInlineAdapter」
 *
 */
public class CompassAdMobInlineAdapter implements CustomEventBanner {
    // 広告イベントに関するコールバックを受け取るリスナー
    public b bannerListener;
    public CompassAdMobInLineForwarder compassAdMobInLineForwarder;
    public WebView webView;

    @Override
    public void requestBannerAd(Context context, b bannerListener, String paramString,
                                e_2 adSize,
                                f.g.b.a.a.v.e_2 mediationAdRequest,
                                Bundle bundle) {
        this.bannerListener = bannerListener;
        compassAdMobInLineForwarder = new CompassAdMobInLineForwarder(this.bannerListener);
        webView = new WebView(context);
        CompassAdMobWebViewCreator creator = new CompassAdMobWebViewCreator();
        creator.displayAds(webView, 0, context, paramString, compassAdMobInLineForwarder, null);
        // The view is handed over as soon as loading has been started, without waiting for any
        // Compass result.
        this.bannerListener.a(webView);
    }

    @Override
    public void onResume() {
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
    }
}
