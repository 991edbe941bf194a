/*
 * Shows an alert dialog for editing the alt text of one attached media item, with the item's
 * bitmap as a tappable preview above a length-limited text field. show() builds the dialog and
 * prefills any existing description. On OK it writes the cut-down text back into attachedMedia and
 * calls onUpdated; Cancel leaves the description unchanged. After the dialog appears, it blocks
 * closing by an outside touch and raises the soft keyboard once the field gains focus.
 */
package com.fennoria.publish_common.presenter

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.fennoria.common.R as CommonResources
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.icon_api.toDrawable
import com.fennoria.public_resource.R as PublicResourceIds
import com.fennoria.publish_common.ComposeActivityBase
import com.fennoria.publish_common.R
import com.fennoria.publish_common.model.AttachedMedia
import com.fennoria.publish_common.usecase.FileAttachDelegate
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.EditTextUtil
import com.fennoria.timeline_renderer_api.ui.RoundAltImageView

/**
 * index is used only to tell the delegate which item to preview.
 */
class ShowMediaAltDescriptionEditDialogPresenter(
    private val activity: ComposeActivityBase,
    private val attachedMedia: AttachedMedia,
    private val index: Int,
    private val mDescriptionMaxLength: Int,
    private val delegate: FileAttachDelegate
) {
    private val logger = activity.logger

    fun show(bitmap: Bitmap, onUpdated: () -> Unit) {
        // アラートダイアログ生成
        val activity = activity
        val alertDialogBuilder = createIconAlertDialogBuilderFromIconProvider(activity)
        // アラートダイアログにタイトルを設定
        alertDialogBuilder.setTitle(PublicResourceIds.string.alt_text)
        // アラートダイアログのタイトルにアイコンを設定
        alertDialogBuilder.setIcon(TPIcons.mediaAltText.toDrawable(activity))

        // レイアウトファイルから読み込む
        @Suppress("InflateParams")
        val layout = (activity.getSystemService(AppCompatActivity.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.dialog_media_alt_description_edit, null)
        val imageView = layout.findViewById<RoundAltImageView>(R.id.image_view)!!
        imageView.setImageBitmap(bitmap)
        // Corner rounding follows the thumbnail layout setting in TPConfig.
        imageView.setRoundImage(TPConfig.isThumbnailLayoutTypeRounded)
        imageView.setOnClickListener {
            // ダイアログの画像クリックで画像を表示する
            delegate.showPreview(attachedMedia, index)
        }
        // 画像サイズ調整
        delegate.fixImageViewSize(imageView, bitmap)

        val editText = layout.findViewById<EditText>(R.id.edit_text)!!
        val maxLength = mDescriptionMaxLength
        // The input limit is set before any text is prefilled, and it is applied again as
        // truncation on OK.
        EditTextUtil.setEditMaxLength(editText, maxLength)
        val altDescription = attachedMedia.description
        // A null description leaves the field empty.
        if (altDescription != null) {
            editText.setText(altDescription)
        }
        alertDialogBuilder.setView(layout)

        // アラートダイアログのPositiveボタンを設定
        alertDialogBuilder.setPositiveButton(CommonResources.string.common_ok) {
            // EditTextのテキストを説明文として設定
            val text = editText.text.toString()
            // Logs the raw input before it is cut to the limit.
            logger.dd { "text[$text]" }
            // take() cuts the text to maxLength, so with a limit of 5 the input "abcdefg" is
            // stored as "abcde". An empty field stores an empty string, not null.
            attachedMedia.description = text.take(maxLength)
            // onUpdated runs only on OK, after the description is written, so callers see the new
            // value.
            onUpdated()
        }
        // アラートダイアログのNegativeボタンを設定
        alertDialogBuilder.setNegativeButton(CommonResources.string.common_cancel, null)

        // アラートダイアログを表示
        val alertDialog = alertDialogBuilder.show()
        // EditTextのフォーカス時にIMEを表示
        if (alertDialog != null) {
            // A tap outside the dialog no longer closes it, so typed text is not lost that way;
            // the Cancel button still closes it.
            alertDialog.alertDialog.alertDialog.setCanceledOnTouchOutside(false)
            // The listener is set before requestFocus below, so the first focus change already
            // switches the window's soft input mode to keep the keyboard visible.
            editText.onFocusChangeListener = View.OnFocusChangeListener { _: View?, focused: Boolean ->
                if (focused) {
                    val win = alertDialog.window
                    win?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                }
            }
            editText.requestFocus()
        }
    }
}
