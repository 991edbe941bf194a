/*
 * Inline-ad version of the shared web view. It sizes itself from the ad response bundle and
 * reports load success and show together once the page finishes. When the HTML is built,
 * onHtmlCreated first restarts a rotation timer from the response and then resizes the layout. The
 * timer posts message 1 to the base class handler, and destroy cancels it.
 */
package jp.quatevan.compass.smartphone.sdk.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import d.i.i.a;

/**
 * COMPASS インライン広告専用WebView
 *
 */
@SuppressLint({"SetJavaScriptEnabled", "CreateJavascriptInterface", "ViewConstructor"})
public final class CompassInlineView extends CompassWebView<CompassInternalInlineViewCallBack> {

    // Stays null until initializeDefault runs. Its only action is sending empty message 1 to the
    // shared handler, and how that message is handled is left to the base class.
    public Runnable runnableRotation;

    public CompassInlineView(Context context) {
        super(context);
    }

    public CompassInlineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CompassInlineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CompassInlineView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Deprecated
    public CompassInlineView(Context context, AttributeSet attrs, int defStyleAttr,
                         boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
    }

    @Override
    public String getDisplayType() {
        return CompassUtil.COMPASS_RESPONSE_DISPLAY_INLINE;
    }

    @Override
    public void initializeDefault() {
        setBackgroundColor(a.a(getContext(), android.R.color.white));
        // Built once here so that kickRotation and destroy remove and repost the same instance; a
        // fresh runnable on each call would leave older posts uncancellable.
        runnableRotation = new Runnable() {
            @Override
            public void run() {
                getCompassWebViewHandler().sendEmptyMessage(1);
            }
        };
    }

    @Override
    public boolean onCheckViewSize(Bundle bundle, float densityDpi) {
        Point adSize = CompassUtil.calcCompassAdSize(getActivity(), bundle, densityDpi);
        Point viewSize = new Point();
        // A dimension of exactly 1 is what calcCompassAdSize returns for a missing value, and it
        // stays 1 pixel instead of being scaled. Otherwise the value is multiplied by densityDpi
        // and truncated, e.g. width 320 at 2.0 gives 640 px.
        viewSize.x = adSize.x == 1 ? 1 : (int) (adSize.x * densityDpi);
        viewSize.y = adSize.y == 1 ? 1 : (int) (adSize.y * densityDpi);

        // A nonzero scaling factor changes only the height and the initial scale, e.g. height 100
        // px with factor 1.5 becomes 150 px, and at density 2.0 the initial scale is (int)(1.5 *
        // 100 * 2.0) = 300.
        if (getScalingFactor() != 0) {
            viewSize.y *= getScalingFactor();
            setInitialScale((int) (getScalingFactor() * 100 * densityDpi));
        }

        getLayoutParams().width = viewSize.x;
        getLayoutParams().height = viewSize.y;
        requestLayout();

        return true;
    }

    @Override
    public void onHtmlCreated(Bundle bundle) {
        // The rotation timer is rescheduled on every new HTML response, before the layout size is
        // recomputed.
        kickRotation(bundle);
        onCheckViewSize(bundle, getDensity());
    }

    @Override
    public void onPageFinish(String url) {
        // Unlike the interstitial view, this view sends LOAD_SUCCESS and SHOW back to back,
        // because nothing else is responsible for showing an inline ad.
        callback(CallbackMethod.LOAD_SUCCESS);
        setVisibility(View.VISIBLE);
        callback(CallbackMethod.SHOW);
    }

    private void kickRotation(Bundle bundle) {
        // The rotation value is read as whole seconds. A missing or empty value returns without
        // touching any pending timer, "30" posts after 30000 ms, "0" leaves the current timer as
        // it is, and a non-numeric string is ignored.
        String rotationTime = bundle.getString(CompassUtil.COMPASS_RESPONSE_KEY_ROTATION);
        if (TextUtils.isEmpty(rotationTime)) {
            return;
        }

        try {
            Long rotationTimeMillis = Long.valueOf(rotationTime);
            if (rotationTimeMillis != 0) {
                // Removing before posting keeps at most one pending rotation post for this
                // runnable.
                getCompassWebViewHandler().removeCallbacks(runnableRotation);
                getCompassWebViewHandler().postDelayed(runnableRotation, rotationTimeMillis * 1000);
            }
        } catch (NumberFormatException ex) {
            /* ignore */
        }
    }

    @Override
    public void destroy() {
        // The pending rotation post is cancelled before the base teardown, so the handler isn't
        // left holding this view's runnable.
        getCompassWebViewHandler().removeCallbacks(runnableRotation);
        super.destroy();
    }
}
