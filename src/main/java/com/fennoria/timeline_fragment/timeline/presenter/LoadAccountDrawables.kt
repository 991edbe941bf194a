/*
 * Fills a LongSparseArray of account icons by passing the work to AccountLoadTaskUtil. That call
 * gets a runnable that can show a loading dialog through the receiving coroutine scope. Afterwards
 * the function closes that dialog and returns the filled array.
 */
package com.fennoria.timeline_fragment.timeline.presenter

import android.app.ProgressDialog
import android.graphics.drawable.Drawable
import androidx.collection.LongSparseArray
import androidx.fragment.app.FragmentActivity

import com.fennoria.core.util.AccountLoadTaskUtil
import com.fennoria.domain.IconSize
import com.fennoria.domain.TPAccount

import jp.quasatro.util.DialogUtil

import kotlinx.coroutines.CoroutineScope

import kotlin.jvm.internal.Ref

suspend fun CoroutineScope.loadAccountDrawables(
    activity: FragmentActivity,
    accountList: MutableList<TPAccount>,
    dialog: Ref.ObjectRef<ProgressDialog?>
): LongSparseArray<Drawable> {
    val drawables = LongSparseArray<Drawable>()
    // The array is filled in place by this call, and this scope becomes the one the dialog
    // runnable launches on.
    AccountLoadTaskUtil.loadTwitterAccountIconDrawables(
        activity,
        accountList,
        IconSize.DEFAULT_DIP,
        drawables,
        ShowLoadingDialogRunnable(activity, dialog, this)
    )
    // Closes whatever dialog the runnable stored in the holder while the icons were loading.
    DialogUtil.safeCloseDialog(dialog.element)
    return drawables
}
