/*
 * Shows a "Loading..." progress dialog and stores it in the shared holder, so the icon loader can
 * close it once loading ends.
 */
package com.fennoria.timeline_fragment.timeline.presenter

import android.app.ProgressDialog
import androidx.fragment.app.FragmentActivity

import jp.quasatro.util.DialogUtil

import kotlin.jvm.internal.Ref

fun showLoadingProgressDialog(
    activity: FragmentActivity,
    dialog: Ref.ObjectRef<ProgressDialog?>
) {
    // This creates UI, so callers run it on Dispatchers.Main.
    dialog.element = DialogUtil.showProgressDialog(
        activity, "Loading...", true
    )
}
