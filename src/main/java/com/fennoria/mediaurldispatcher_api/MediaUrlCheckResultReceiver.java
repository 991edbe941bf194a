package com.fennoria.core.mediaurldispacher;

/**
 * Called from onPostExecute, always with a non-null movieUrlWithType.
 */
public interface MediaUrlCheckResultReceiver {
    void onResult(MediaUrlCheckResult result);
}
