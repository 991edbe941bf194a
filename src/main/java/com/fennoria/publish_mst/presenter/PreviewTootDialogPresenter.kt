/*
 * Shows a confirmation dialog that previews a post before it is sent from the compose activity.
 * showPreviewDialog starts a coroutine that builds a styled message from the activity's reply data
 * and the given texts. That message holds a confirm line, the optional spoiler and body with
 * matching custom emoji turned into image spans, a visibility icon and label, and notes for
 * attachments, emoji, quotes and a prepared ad. The Yes button runs the proceed callback, while
 * closing the dialog another way, a missing account or a failure runs the cancel callback. When
 * emoji are shown, a loop keeps redrawing the message so they can animate until the dialog closes.
 */
package com.fennoria.publish_mst.presenter

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import android.text.SpannableStringBuilder
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.fennoria.core.ui.EmojiImageGetterForTextView
import com.fennoria.core.util.CoreEmojiUtil
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.core_fediverse.MstEmojisRepository
import com.fennoria.core_fediverse.MstUtil
import com.fennoria.domain.IconSize
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPEmoji
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.emoji_api.EmojiSizeType
import com.fennoria.icon_api.toDrawableWithBounds
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.public_resource.R
import com.fennoria.publish_mst.TootComposeActivity
import com.fennoria.shared_core.util.AlertDialogBuilderWrapper
import com.fennoria.shared_core.util.appendWith
import com.fennoria.shared_core.util.TPDialogUtil

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads the activity's reply data, account, attachments and ad state at the moment the preview is
 * built, not when the dialog is answered.
 */
class PreviewTootDialogPresenter(private val activity: TootComposeActivity) : KoinComponent {
    private val logger = activity.logger

    /**
     * Resolved lazily through Koin on first use, which happens only when the body text is not
     * empty.
     */
    private val emojiHelper: EmojiHelper by inject()

    fun showPreviewDialog(
        commentText: String,
        spoilerText: String,
        onProceed: () -> Unit,
        onCancel: () -> Unit
    ) {
        // Returns at once, so the callbacks run later; lifecycleScope cancels this work if the
        // activity is destroyed.
        activity.lifecycleScope.launch {
            showPreviewDialogAsync(commentText, spoilerText, onProceed, onCancel)
        }
    }

    private suspend fun showPreviewDialogAsync(
        text: String,
        spoilerText: String,
        onPostSelected: () -> Unit,
        onCancelSelected: () -> Unit
    ) {
        try {
            val alertBuilder = activity.createIconAlertDialogBuilderFromIconProvider()
            alertBuilder.setTitle(R.string.write_view_tweet_confirm)

            val spannable = SpannableStringBuilder()
            // A non-null edit id switches the header to the edit wording.
            if (activity.mReplyData.editStatusId != null) {
                spannable.append(activity.getString(R.string.write_view_toot_edit_confirm))
            } else {
                spannable.append(activity.getString(R.string.write_view_post_confirm))
            }
            // Stays false when the body is empty, so no emoji warning and no redraw loop follow.
            var hasEmoji = false
            // The same getter creates the emoji spans and is later bound to the dialog's TextView,
            // so the spans can redraw that view.
            val imageGetterForTextView = EmojiImageGetterForTextView(activity)
            // With an empty body the spoiler is skipped too, even when spoilers are enabled.
            if (text.isNotEmpty()) {
                spannable.append("\n\n")

                // 本文を追加
                val emojiSpannable = SpannableStringBuilder()

                // CW
                if (activity.mReplyData.spoilerEnabled && spoilerText.isNotEmpty()) {
                    emojiSpannable.append(spoilerText)
                    emojiSpannable.append("\n\n")
                }
                emojiSpannable.append(text)

                // 最新の絵文字にして追加
                val shortCodeList = MstUtil.extractEmojiShortCodeList(emojiSpannable.toString(), ServiceType.Mastodon)
                val mstInstanceName = activity.mScreenNameWIN.instanceName
                // A failed load is logged and yields an empty list, so the preview still opens,
                // just without emoji images.
                val async = withContext(Dispatchers.IO) {
                    try {
                        val emojisRepository = MstEmojisRepository(logger, mstInstanceName)
                        emojisRepository.loadAsyncAsTPEmoji(false)
                    } catch (e: Exception) {
                        logger.ee(e)
                        emptyList<TPEmoji>()
                    }
                }
                logger.dd { "allEmojis=${async.size}" }
                logger.dd { "shortCodeList(${shortCodeList.size})=${shortCodeList.joinToString(",")}" }
                // Keeps only emoji used in the text, e.g. text ":a: :b:" with instance emoji a and
                // c leaves only a to replace.
                val emojis = async.filter {
                    shortCodeList.contains(it.shortcode)
                }
                logger.dd { "emojis=${emojis.size}" }

                CoreEmojiUtil.replaceTPEmojiToImageSpan(
                    emojiSpannable,
                    emojiHelper,
                    imageGetterForTextView,
                    emojis,
                    EmojiSizeType.Body,
                )
                // Based on matched emoji, not on whether any span was actually drawn.
                hasEmoji = emojis.isNotEmpty()
                spannable.append(emojiSpannable)
            }

            spannable.append("\n")      // break line

            // 公開範囲アイコン
            spannable.append("\n")
            val visibility = activity.mReplyData.visibility
            val visibilityIcon = Mastodon4jUtil.getVisibilityIcon(visibility)
            spannable
                .appendWith(" ")
                .drawable(IconWithColor(visibilityIcon).toDrawableWithBounds(activity, IconSize(24)), -0.15f)
            val visibilityStringRes = Mastodon4jUtil.getVisibilityStringRes(visibility)
            // The label follows the icon at 0.9 relative size, like the notes below.
            spannable.appendWith(activity.getString(visibilityStringRes)).relativeSize(0.9f)

            // 添付ファイル
            if (activity.mFileAttachDelegate.mAttachedFiles.isNotEmpty()) {
                spannable.append("\n")
                // For three attached files this appends "* <label>: 3".
                spannable.appendWith("* " + activity.getString(R.string.write_view_attached_files) + ": " + activity.mFileAttachDelegate.mAttachedFiles.size).relativeSize(0.9f)
            }

            // 絵文字アニメーション警告
            if (hasEmoji) {
                spannable.append("\n")
                spannable.appendWith("* " + activity.getString(R.string.write_view_emoji_warning)).relativeSize(0.9f)
            }

            // 引用あり
            if (activity.mReplyData.quoteId != null) {
                spannable.append("\n")
                spannable.appendWith("* " + activity.getString(R.string.write_view_has_quote)).relativeSize(0.9f)
            }

            // 広告
            if (activity.publishDelegate.afterComposeBannerAdDelegate.prepared) {
                spannable.append("\n")
                spannable.append("--------------------\n")
                val adNoticeMessage = activity.getString(R.string.after_compose_ad_notice_message)
                spannable.appendWith(adNoticeMessage).relativeSize(0.9f)
            }

            alertBuilder.setMessage(spannable)
            // Set in the Yes handler, which runs before the dialog dismisses, so the dismiss
            // listener then skips the cancel callback.
            var postSelected = false
            alertBuilder.setPositiveButton(com.fennoria.common.R.string.common_yes) {
                onPostSelected()
                postSelected = true
            }
            // No has no handler of its own, so its cancel comes through the dismiss listener.
            alertBuilder.setNeutralButton(com.fennoria.common.R.string.common_no, null)

            // When emoji are shown, this listener is replaced on the built dialog by one that also
            // stops the redraw loop.
            alertBuilder.setOnDismissListener {
                if (!postSelected) {
                    // 「書き込もうとして」ポストしないままダイアログを閉じた場合（戻るボタンなどで閉じた場合）
                    onCancelSelected()
                }
            }
            val account = activity.accountRepository.getAccountByAccountId(activity.myAccountIdWIN)
            // On a missing account, this returns without showing the dialog, and
            // onCancelSelected is called.
            if (account == null) {
                logger.ee("account not found. myAccountIdWIN=${activity.myAccountIdWIN}")
                Toast.makeText(activity, "account not found. myAccountIdWIN=${activity.myAccountIdWIN}", Toast.LENGTH_SHORT).show()
                onCancelSelected()
                return
            }
            val dialog = TPDialogUtil.createDialogWithAccountColorAndIcon(
                activity, activity.lifecycleScope, logger, AlertDialogBuilderWrapper(alertBuilder), account, account.screenNameWIN, null
            )
            dialog.show()

            // 絵文字アニメーション
            val tvMessage = dialog.findViewById<TextView>(android.R.id.message)!!
            // Done after show(), since the message view is looked up from the shown dialog.
            imageGetterForTextView.setTargetTextView(tvMessage)
            if (hasEmoji) {
                var dialogShowing = true
                // Repeats the cancel check of the builder's listener and also clears the flag that
                // ends the redraw loop.
                dialog.alertDialog.setOnDismissListener {
                    dialogShowing = false
                    if (!postSelected) {
                        // 「書き込もうとして」ポストしないままダイアログを閉じた場合（戻るボタンなどで閉じた場合）
                        onCancelSelected()
                    }
                }
                // Waits 300 ms, then invalidates every 100 ms (about ten redraws a second) until
                // dismissal; cancelling the scope ends it too.
                activity.lifecycleScope.launch {
                    delay(300)
                    while (dialogShowing) {
                        tvMessage.invalidate()
                        delay(100)
                    }
                    logger.dd { "dialog dismissed. stop emoji animation." }
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the coroutine is not shown as a failure and does not
            // trigger the cancel callback.
            throw e
        } catch (e: Exception) {
            // Any other error shows a toast with its message and reports cancel, so the caller is
            // not left waiting for an answer.
            logger.ee(e)
            Toast.makeText(activity, "Failed to show preview. " + e.message, Toast.LENGTH_SHORT).show()
            onCancelSelected()
        }
    }
}
