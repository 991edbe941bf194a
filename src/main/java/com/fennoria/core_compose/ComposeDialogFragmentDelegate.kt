package com.fennoria.core_compose

import android.view.KeyEvent
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.fennoria.common.R as CommonResourceR
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.public_resource.R as PublicResourceR

/**
 * The dialog plumbing the Compose dialog fragments share: size, outside touches, the back key and
 * the "discard input?" confirmation.
 */
class ComposeDialogFragmentDelegate(private val fragment: DialogFragment) {

    /**
     * Full width and only as tall as the content. Call from onStart, once the dialog's window is
     * in place.
     */
    fun fixDialogSize() {
        fragment.dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * May be called before the dialog exists (from onCreateDialog); the setting is applied when
     * the fragment starts.
     */
    fun disableCancelOnTouchOutside() {
        fragment.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                fragment.dialog?.setCanceledOnTouchOutside(false)
            }
        })
    }

    /**
     * The back key runs onBack instead of closing the dialog. Pair with clearBackKeyEvent.
     */
    fun setBackKeyEvent(onBack: () -> Unit) {
        fragment.dialog?.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // The dialog closes on key up, so both halves are taken and onBack runs once.
                if (event.action == KeyEvent.ACTION_UP) {
                    onBack()
                }
                true
            } else {
                false
            }
        }
    }

    fun clearBackKeyEvent() {
        fragment.dialog?.setOnKeyListener(null)
    }

    /**
     * Asks whether to throw the input away; yes closes the dialog, no leaves it open.
     */
    fun confirmThenDismiss() {
        val builder = createIconAlertDialogBuilderFromIconProvider(fragment.requireContext())
        builder.setTitle(PublicResourceR.string.write_view_finish_confirm_title)
        builder.setMessage(PublicResourceR.string.write_view_finish_confirm_message)
        builder.setPositiveButton(CommonResourceR.string.common_yes) {
            fragment.dismiss()
        }
        builder.setNeutralButton(CommonResourceR.string.common_no, null)
        builder.show()
    }
}
