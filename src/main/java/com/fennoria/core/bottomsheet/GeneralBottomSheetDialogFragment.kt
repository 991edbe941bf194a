/*
 * show() copies its arguments into the private fields of a new sheet and adds it to the fragment's
 * child fragment manager; onCreateView then builds the views in code from those fields, with no
 * layout resource. The fields are kept neither in arguments nor in saved state, so a sheet the
 * system recreates comes back with their defaults: empty texts, no icon, no button and no
 * callbacks.
 */
package com.fennoria.core.bottomsheet

import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * A bottom sheet with an icon, a title, a message and a button that opens a config screen
 * (onConfigClick). onDismissListener runs when the sheet closes, whichever way.
 * The message is Markdown when markwon is set; no Markdown renderer is in the build, so it is
 * shown as its plain text.
 */
class GeneralBottomSheetDialogFragment : BottomSheetDialogFragment() {

    private var iconResId: Int = 0
    private var title: String = ""
    private var message: String = ""
    private var configLabel: String? = null
    private var configNeedsUnlock: Boolean = false
    private var onDismissListener: (() -> Unit)? = null
    private var onConfigClick: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // 16 dp in pixels, used around the sheet and above and below the message; at density 2.0
        // this is 32 px.
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)

            // 0 is the no-icon value, since no resource id is 0.
            if (iconResId != 0) {
                addView(ImageView(context).apply { setImageResource(iconResId) },
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        .apply { gravity = Gravity.CENTER_HORIZONTAL })
            }
            addView(TextView(context).apply {
                text = title
                textSize = 18f
                gravity = Gravity.CENTER_HORIZONTAL
            })
            addView(TextView(context).apply {
                text = message
                setPadding(0, padding, 0, padding)
            })
            // Copied to a local so the var can be smart-cast; with no label the sheet has no
            // button at all.
            val label = configLabel
            if (label != null) {
                addView(Button(context).apply {
                    text = label
                    // The lock drawable goes to the left of the label; it only marks the button,
                    // and a click still runs onConfigClick.
                    if (configNeedsUnlock) {
                        setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_lock_lock, 0, 0, 0)
                    }
                    // onConfigClick runs before dismiss, so onDismissListener fires after it.
                    setOnClickListener {
                        onConfigClick?.invoke()
                        dismiss()
                    }
                })
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Cleared before it is called, so the listener runs at most once even if onDismiss comes
        // again.
        val listener = onDismissListener
        onDismissListener = null
        listener?.invoke()
    }

    companion object {
        fun show(
            fragment: Fragment,
            @DrawableRes iconResId: Int,
            title: String,
            message: String,
            markwon: Boolean,
            configLabel: String?,
            configNeedsUnlock: Boolean,
            onDismissListener: (() -> Unit)?,
            onConfigClick: (() -> Unit)?,
        ) {
            val sheet = GeneralBottomSheetDialogFragment()
            sheet.iconResId = iconResId
            sheet.title = title
            sheet.message = message
            sheet.configLabel = configLabel
            sheet.configNeedsUnlock = configNeedsUnlock
            sheet.onDismissListener = onDismissListener
            sheet.onConfigClick = onConfigClick
            sheet.show(fragment.childFragmentManager, "GeneralBottomSheetDialogFragment")
        }
    }
}
