/*
 * Runs the inherited cache-delete task, then closes the activity that started it once the parent
 * has finished handling the result message.
 */
package com.fennoria;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.fennoria.config.task.CacheDeleteTask;

class CacheDeleteTaskForDataManagement extends CacheDeleteTask {

    @SuppressLint("StaticFieldLeak")
    private final Activity mActivity;

    public CacheDeleteTaskForDataManagement(Activity activity) {
        super(activity);
        this.mActivity = activity;
    }

    @Override
    protected void onPostExecute(String message) {
        super.onPostExecute(message);

        mActivity.finish();
    }
}
