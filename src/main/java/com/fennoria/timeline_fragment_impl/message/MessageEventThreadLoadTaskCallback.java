/*
 * Receives a finished thread load's result with the host interface; MessageEventThreadListFragment
 * implements it to refresh its list.
 */
package com.fennoria.timeline_fragment_impl.message;

import com.fennoria.core.FennoRiaInterface;
import com.fennoria.timeline_fragment_impl.message.usecase.MessageEventThreadLoadTask;

public interface MessageEventThreadLoadTaskCallback {
    void onPostExecuteThreadLoadTask(MessageEventThreadLoadTask.Result result,
                                        FennoRiaInterface tp);
}
