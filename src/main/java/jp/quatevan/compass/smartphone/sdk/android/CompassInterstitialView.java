/*
 * Interstitial version of the shared web view. It sizes itself from the response bundle, reports
 * load success without showing itself, and routes a DISMISS callback to the listener's onDismiss.
 * Unlike the inline view, it stores its computed size with setViewSize for the interstitial
 * fragment's popup, and it runs no rotation timer.
 */
package jp.quatevan.compass.smartphone.sdk.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import d.i.i.a;

/**
 * COMPASS インステーシャル広告専用WebView
 *
 */
@SuppressLint({"SetJavaScriptEnabled", "CreateJavascriptInterface", "ViewConstructor"})
public final class CompassInterstitialView extends CompassWebView<CompassInternalInterstitialViewCallBack> {

    public CompassInterstitialView(Context context) {
        super(context);
    }

    public CompassInterstitialView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CompassInterstitialView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CompassInterstitialView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Deprecated
    public CompassInterstitialView(Context context, AttributeSet attrs, int defStyleAttr,
                         boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
    }

    @Override
    public String getDisplayType() {
        return CompassUtil.COMPASS_RESPONSE_DISPLAY_INTERSTITIAL;
    }

    @Override
    public void initializeDefault() {
        setBackgroundColor(a.a(getContext(), android.R.color.white));
    }

    @Override
    public boolean onCheckViewSize(Bundle bundle, float densityDpi) {
        Point adSize = CompassUtil.calcCompassAdSize(getActivity(), bundle, densityDpi);
        Point viewSize = new Point();
        // This uses the same conversion as the inline view: 1 stays 1 pixel, and any other value
        // is multiplied by densityDpi, e.g. 300 at 3.0 gives 900 px.
        viewSize.x = adSize.x == 1 ? 1 : (int) (adSize.x * densityDpi);
        viewSize.y = adSize.y == 1 ? 1 : (int) (adSize.y * densityDpi);

        if (getScalingFactor() != 0) {
            viewSize.y *= getScalingFactor();
            // The size is stored only when a scaling factor is nonzero, and only after the height
            // has been scaled. With a zero factor, setViewSize is not called here.
            setViewSize(viewSize);
            setInitialScale((int) (getScalingFactor() * 100 * densityDpi));
        }

        getLayoutParams().width = viewSize.x;
        getLayoutParams().height = viewSize.y;
        requestLayout();

        return true;
    }

    @Override
    public void onHtmlCreated(Bundle bundle) {
        onCheckViewSize(bundle, getDensity());
    }

    @Override
    public void onPageFinish(String url) {
        // Only LOAD_SUCCESS is sent. The fragment shows the popup from its onLoadSuccess, so no
        // SHOW is sent here.
        callback(CallbackMethod.LOAD_SUCCESS);
        setVisibility(View.VISIBLE);
    }

    @Override
    public void onCallbackDefault(CompassInternalInterstitialViewCallBack callback, CallbackMethod method, CompassError... error) {
        // Only DISMISS is handled; every other method falls through with no action.
        switch (method) {
            case DISMISS:
                callback.onDismiss(getId());
                break;
            default:
                break;
        }
    }
}
