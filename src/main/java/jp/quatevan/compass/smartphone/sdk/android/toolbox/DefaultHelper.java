/*
 * Adds a context source to the callback helper. The Activity or Context given to a constructor
 * goes into a UseContextHelper. getContext and getActivity return whatever that helper returns, so
 * subclasses get both callbacks and a context from one base.
 */
package jp.quatevan.compass.smartphone.sdk.android.toolbox;

import android.app.Activity;
import android.content.Context;

import jp.quatevan.compass.smartphone.sdk.android.toolbox.callbacks.HelperCallbacks;

/**
 * デフォルトのヘルパー基底クラス
 * @param <T> コールバックの型
 */
public abstract class DefaultHelper<T extends HelperCallbacks.Callback> extends CallbackHelper<T> {

    public UseContextHelper useContextHelper;

    public DefaultHelper(Activity activity, T callback) {
        super(callback);
        this.useContextHelper = new UseContextHelper(activity);
    }

    public DefaultHelper(Context context, T callback) {
        super(callback);
        this.useContextHelper = new UseContextHelper(context);
    }

    public Context getContext() {
        return useContextHelper.getContext();
    }

    public Activity getActivity() {
        return this.useContextHelper.getActivity();
    }
}
