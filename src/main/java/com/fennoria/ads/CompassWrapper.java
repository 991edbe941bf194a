/*
 * Adapts an inline ad fragment to the AdWrapper lifecycle. createAdView loads the fragment and
 * sizes the ad area, onActivityResult forwards results to it, and the load-failure, load-success
 * and show callbacks pass their arguments to MyLog.dd. The other lifecycle hooks are empty, so the
 * fragment gets no start, resume, pause, stop or destroy calls from here.
 */
package com.fennoria.ads;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.fennoria.main.R;

import jp.quatevan.compass.smartphone.sdk.android.CompassError;
import jp.quatevan.compass.smartphone.sdk.android.CompassInlineFragment;
import jp.quasatro.util.MyLog;
import jp.quasatro.util.TkUtil;

import k.v.d.Intrinsics;

public final class CompassWrapper implements AdWrapper {

    /**
     * Null until createAdView runs, and onActivityResult checks for that before forwarding.
     */
    public CompassInlineFragment mCompassInlineFragment;

    @Override
    public void createAdView(Activity activity, RelativeLayout adArea) {
        Intrinsics.b(activity, "activity");
        Intrinsics.b(adArea, "adArea");
        // Use compass advertise
        // compass広告の生成
        mCompassInlineFragment = CompassInlineFragment.load(activity, R.id.adAreaDummyFrameLayout);

        // 表示領域を広げる
        ViewGroup.LayoutParams layoutParams = adArea.getLayoutParams();
        // The height is set in pixels converted from 50 dp. adArea must already have layout
        // params, or this line throws.
        layoutParams.height = TkUtil.INSTANCE.dipToPixel(activity, 50);
        adArea.setLayoutParams(layoutParams);

        // The fragment is checked for null, so a load that returned null still reaches this call,
        // with null in place of the rotation seconds.
        MyLog.dd("compass created[" + (mCompassInlineFragment != null ? Integer.valueOf(mCompassInlineFragment.getRotationSecond()) : null) + "]");
    }

    @Override
    public void onStart(Activity activity, RelativeLayout adArea) {
        Intrinsics.b(activity, "activity");
        Intrinsics.b(adArea, "adArea");
    }

    @Override
    public void startAd(Activity activity) {
        Intrinsics.b(activity, "activity");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Read into a local so that the null check and the call use the same reference.
        CompassInlineFragment compassInlineFragment = mCompassInlineFragment;
        if (compassInlineFragment != null) {
            compassInlineFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onLoadFailureCompass(int rotationSecond, CompassError.Code code, Throwable throwable) {
        MyLog.dd("[" + rotationSecond + "], [" + code + "], [" + throwable + "]");
    }

    @Override
    public void onLoadSuccessCompass(int rotationSecond) {
        MyLog.dd("[" + rotationSecond + "]");
    }

    @Override
    public void onShowCompass(int rotationSecond) {
        MyLog.dd("[" + rotationSecond + "]");
    }
}
