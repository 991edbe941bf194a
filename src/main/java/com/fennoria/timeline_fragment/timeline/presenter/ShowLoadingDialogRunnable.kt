/*
 * A Runnable handed to icon loading that, when run, shows a loading dialog on the main thread. It
 * does nothing if the shared holder already has a dialog.
 */
package com.fennoria.timeline_fragment.timeline.presenter

import android.app.ProgressDialog
import androidx.fragment.app.FragmentActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import kotlin.jvm.internal.Ref

/**
 * アイコンロードを待つダイアログ表示用Runnable
 */
class ShowLoadingDialogRunnable(
    private val activity: FragmentActivity,
    private val dialog: Ref.ObjectRef<ProgressDialog?>,
    private val scope: CoroutineScope
) : Runnable {
    // アイコンロードを待つダイアログ表示
    override fun run() {
        // The check runs on the calling thread, but the holder is filled only later, when the
        // launched coroutine runs on Main.
        if (dialog.element == null) {
            scope.launch(Dispatchers.Main) {
                showLoadingProgressDialog(activity, dialog)
            }
        }
    }
}
