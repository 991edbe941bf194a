/*
 * Host notifications for ad load success, failure with its cause, and display, keyed by view id.
 */
package jp.quatevan.compass.smartphone.sdk.android;

public interface CompassCallback {

    public void onLoadSuccess(int viewId);

    public void onLoadFailure(int viewId, CompassError.Code code, Throwable t);

    void onShow(int viewId);
}
