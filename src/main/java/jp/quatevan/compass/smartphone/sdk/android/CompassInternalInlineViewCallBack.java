package jp.quatevan.compass.smartphone.sdk.android;

/**
 * コールバックを共通にして、API を統一する
 *
 */
public interface CompassInternalInlineViewCallBack extends CompassInternalCallback, CompassInlineViewCallback {
}
