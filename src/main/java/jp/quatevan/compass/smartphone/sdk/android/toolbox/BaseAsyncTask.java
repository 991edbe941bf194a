/*
 * Wraps AsyncTask so subclasses write one background step and receive the outcome through a
 * callback. Any throwable from preExecute or from the background step is stored in throwable
 * instead of escaping. On the main thread, onPostExecute then calls the callback's onPostExecute
 * or onException, followed by onFinally. Context and callback are held only weakly; once the
 * callback is collected, these calls are logged and skipped.
 */
package jp.quatevan.compass.smartphone.sdk.android.toolbox;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * ベースとなるAsyncTask
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    public static String TAG = "BaseAsyncTask";
    public WeakReference<Context> contextReference;
    public WeakReference<Callback<Result>> callbackReference;

    public Result result;
    public Throwable throwable;

    public BaseAsyncTask(Context context, Callback<Result> callback) {
        this.contextReference = new WeakReference<>(context);
        // A null callback leaves callbackReference null, which getCallback reports as never set
        // rather than as collected.
        this.callbackReference = (callback != null) ? new WeakReference<>(callback) : null;
    }

    @Override
    public final void onPreExecute() {
        try {
            //SubClass用
            this.preExecute();
        } catch (Throwable throwable) {
            // A failure here does not stop the task; it makes doInBackground skip the work and
            // return null.
            this.readyThrowable(throwable);
        }
    }

    /**
     * SubClass用
     */
    public void preExecute() throws Throwable {
    }

    @SafeVarargs
    @Override
    public final Result doInBackground(Params... params) {
        try {
            if (this.isNotThrowable()) {
                // Only the first argument is used. execute() with no arguments throws
                // ArrayIndexOutOfBoundsException, which is caught below and ends in onException.
                return this.doInBackground(params[0]);
            } else {
                return null;
            }
        } catch (Throwable throwable) {
            this.readyThrowable(throwable);
            return null;
        }
    }

    public abstract Result doInBackground(Params param) throws Throwable;

    @Override
    public final void onPostExecute(Result result) {
        if (this.isNotThrowable()) {
            this.postExecute(result);
        } else {
            this.throwableExecute();
        }
        // FINALLY follows either branch. AsyncTask does not call onPostExecute for a cancelled
        // task, so in that case no callback runs at all.
        this.finallyExecute();
    }

    private boolean isNotThrowable(){
        return this.throwable == null;
    }

    private void readyThrowable(Throwable throwable) {
        // A null throwable is ignored, so it can never clear a failure that was already stored.
        if (throwable == null) {
            return;
        }
        this.throwable = throwable;
    }

    private void postExecute(Result result) {
        // result is stored before dispatch because onCallback reads the field, not this argument.
        this.result = result;
        this.callback(CallbackMethod.POST_EXECUTE);
    }

    private void throwableExecute() {
        this.callback(CallbackMethod.EXCEPTION);
    }

    private void finallyExecute() {
        this.callback(CallbackMethod.FINALLY);
    }

    public final void callback(CallbackMethod method) {
        Callback<Result> callback = this.getCallback();
        if (callback == null) {
            Log.w("BaseAsyncTask", "Callback can't call. (method = " + method + ")");
            return;
        }
        this.onCallback(callback, method);
    }

    public final Context getContext() {
        Context context = this.contextReference.get();
        // A collected context is logged and returned as null, so callers must check the result.
        if (context == null) {
            Log.w(TAG, "Context is null.");
        }
        return context;
    }


    private void onCallback(Callback<Result> callback, CallbackMethod method) {
        switch (method) {
            case POST_EXECUTE:
                callback.onPostExecute(this.result);
                break;
            case EXCEPTION:
                callback.onException(this.throwable);
                break;
            case FINALLY:
                callback.onFinally();
                break;
        }
    }

    public final Callback<Result> getCallback() {
        if (this.callbackReference == null) {
            Log.w(TAG, "Callback is not set at initialization.");
            return null;
        }

        Callback<Result> callback = this.callbackReference.get();
        if (callback == null) {
            Log.w(TAG, "Callback is null.");
        }
        return callback;
    }

    public interface Callback<Result> {

        void onPostExecute(Result result);

        void onException(Throwable throwable);

        void onFinally();
    }

    public enum CallbackMethod {
        EXCEPTION,
        POST_EXECUTE,
        FINALLY
    }
}
