/*
 * Receives the task's result on the UI thread from onPostExecute.
 */
package com.fennoria.mediaurldispatcher_api;

public interface MediaUrlCheckResultReceiver {
    void onResult(MediaUrlCheckResult result);
}
