/*
 * Lets the user edit the alt text of one attached media item in a dialog. The bitmap is shown as a
 * preview that opens the delegate's full preview when tapped. The text field is limited to
 * mDescriptionMaxLength and starts with any existing description. OK writes the text back into
 * attachedMedia and calls onUpdated, while Cancel leaves it unchanged. After the dialog is shown,
 * tapping outside no longer cancels it, and the soft keyboard is forced open when the field gains
 * focus.
 */
package com.fennoria.compose.presenter

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import com.fennoria.compose.ComposeActivityBase
import com.fennoria.compose.model.AttachedMedia
import com.fennoria.compose.usecase.FileAttachDelegate
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.toDrawable
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.public_resource.R
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.EditTextUtil
import com.fennoria.timeline_renderer_api.ui.RoundAltImageView
import jp.quasatro.util.MyLogger

class ShowMediaAltDescriptionEditDialogPresenter(
    private val activity: ComposeActivityBase,
    private val attachedMedia: AttachedMedia,
    private val index: Int,
    private val mDescriptionMaxLength: Int,
    private val delegate: FileAttachDelegate,
) {
    private val logger: MyLogger = activity.logger

    /**
     * The same bitmap fills the preview and sets the view's size through fixImageViewSize.
     */
    fun show(bitmap: Bitmap, onUpdated: () -> Unit) {
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle(R.string.alt_text)
        builder.setIcon(TPIcons.mediaAltText.toDrawable(activity))
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val customView = inflater.inflate(com.fennoria.compose.R.layout.dialog_media_alt_description_edit, null)

        val imageView = customView.findViewById<RoundAltImageView>(com.fennoria.compose.R.id.image_view)
        imageView.setImageBitmap(bitmap)
        imageView.setRoundImage(TPConfig.isThumbnailLayoutTypeRounded())
        imageView.setOnClickListener {
            // Both the media and its index go to the preview, so the preview can find the item
            // within the attachment list.
            delegate.showPreview(attachedMedia, index)
        }

        delegate.fixImageViewSize(imageView, bitmap)

        val editText = customView.findViewById<EditText>(com.fennoria.compose.R.id.edit_text)
        EditTextUtil.setEditMaxLength(editText, mDescriptionMaxLength)

        // 既存の説明文を表示
        val description = attachedMedia.description
        if (description != null) {
            editText.setText(description)
        }

        builder.setView(customView)
        builder.setPositiveButton(com.fennoria.common.R.string.common_ok) {
            val text = editText.text.toString()
            logger.dd("text[$text]")
            // The text is cut again even though the field is limited. For example, with a limit of
            // 1500, a 1600-character text keeps its first 1500 characters. An empty field stores
            // an empty string, not null.
            attachedMedia.description = text.take(mDescriptionMaxLength)
            onUpdated()
        }
        // A null listener means Cancel just closes the dialog, and attachedMedia.description keeps
        // its old value.
        builder.setNegativeButton(com.fennoria.common.R.string.common_cancel, null)

        val iconAlertDialog = builder.show()
        // builder.show() can return null. In that case the outside-touch guard is not set and the
        // field does not request focus.
        if (iconAlertDialog != null) {
            // This stops a stray tap outside the dialog from throwing away typed text.
            iconAlertDialog.alertDialog.dialog.setCanceledOnTouchOutside(false)
            // The listener is attached before requestFocus, so the focus gain at that call fires
            // it and the keyboard opens right away.
            editText.onFocusChangeListener = View.OnFocusChangeListener { _: View, b: Boolean ->
                if (b) {
                    iconAlertDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                }
            }
            editText.requestFocus()
        }
    }
}
