/*
 * Receives the result of a DM thread load task; the result may be null, while tp is marked
 * non-null.
 */
package com.fennoria.timeline_fragment.message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fennoria.core.FennoRiaInterface;
import com.fennoria.timeline_fragment.message.usecase.MessageEventThreadLoadTask;

// スレッドロード完了時のコールバック
public interface MessageEventThreadLoadTaskCallback {
    void onPostExecuteThreadLoadTask(@Nullable MessageEventThreadLoadTask.Result result, @NonNull FennoRiaInterface tp);
}
