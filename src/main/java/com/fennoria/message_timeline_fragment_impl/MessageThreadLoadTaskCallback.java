/*
 * Callback that receives a message thread load result together with the FennoRia interface
 * instance.
 */
package com.fennoria.message_timeline_fragment_impl;

import com.fennoria.core.FennoRiaInterface;
import com.fennoria.message_timeline_fragment_impl.usecase.MessageThreadLoadTask;

public interface MessageThreadLoadTaskCallback {
    void onPostExecuteThreadLoadTask(MessageThreadLoadTask.Result result, FennoRiaInterface fennoRia);
}
