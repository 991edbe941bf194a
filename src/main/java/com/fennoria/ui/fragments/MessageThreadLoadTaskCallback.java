/*
 * Callback through which a MessageThreadLoadTask hands its Result and the hosting FennoRia
 * activity back to a fragment.
 */
package com.fennoria.ui.fragments;

import com.fennoria.FennoRia;
import com.fennoria.ui.fragments.task.MessageThreadLoadTask;

public interface MessageThreadLoadTaskCallback {
    void onPostExecuteThreadLoadTask(MessageThreadLoadTask.Result result, FennoRia activity);
}
