/*
 * Base for helpers that report to a single callback. callback drops the call with a warning when
 * no callback is held. Otherwise it passes the method and parameters to onCallback, which
 * subclasses override and which here only logs them.
 */
package jp.quatevan.compass.smartphone.sdk.android.toolbox;

import android.util.Log;

import java.util.Arrays;

import jp.quatevan.compass.smartphone.sdk.android.toolbox.callbacks.CallbackMethodEnum;
import jp.quatevan.compass.smartphone.sdk.android.toolbox.callbacks.HelperCallbacks;

/**
 * コールバックがメインのヘルパー基底クラス
 * @param <T> コールバックの型
 */
public class CallbackHelper<T extends HelperCallbacks.Callback> {

    public static String TAG = "CallbackHelper";

    public T callback;

    public CallbackHelper(T callback) {
        this.callback = callback;
    }

    public final void callback(CallbackMethodEnum method, Object... params) {
        if (callback == null) {
            Log.w(TAG, "Callback is null. (method=" + method + ")");
            return;
        }
        onCallback(callback, method, params);
    }

    /**
     * Example: a method X with params "a" and 1 logs "X = [a, 1]".
     */
    public void onCallback(T callback, CallbackMethodEnum method, Object... params) {
        //SubClassで処理しない場合はログ出力のみ
        Log.d(TAG, method + " = " + Arrays.toString(params));
    }
}
