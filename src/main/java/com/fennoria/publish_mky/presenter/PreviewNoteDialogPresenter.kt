/*
 * Builds and shows a confirmation dialog that previews a Misskey note before it is posted.
 * showPreviewDialog starts a coroutine on the activity's lifecycleScope and calls
 * showPreviewDialogAsync. That method builds one SpannableStringBuilder from the activity's reply
 * data, the MFM-rendered body, the visibility icon and notice lines, then loads the instance's
 * emojis on the IO dispatcher and turns matching shortcodes into image spans. The dialog is tinted
 * for the current account; onProceed runs on "yes", and dismiss listeners, a missing account or a
 * thrown exception lead to onCancel. When emojis were replaced, a loop keeps redrawing the message
 * view while the dialog stays open.
 */
package com.fennoria.publish_mky.presenter

import android.annotation.SuppressLint
import android.text.SpannableStringBuilder
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.core.ui.EmojiImageGetterForTextView
import com.fennoria.core.util.CoreEmojiUtil
import com.fennoria.core_fediverse.MstUtil
import com.fennoria.mst_core.toTPEmoji
import com.fennoria.core_fediverse.repository.MkyEmojisRepository
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.domain.IconSize
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.ServiceType
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.emoji_api.EmojiSizeType
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.icon_api.toDrawableWithBounds
import com.fennoria.public_resource.R
import com.fennoria.publish_mky.NoteComposeActivity
import com.fennoria.shared_core.util.AlertDialogBuilderWrapper
import com.fennoria.shared_core.util.SSUtil
import com.fennoria.shared_core.util.TPDialogUtil
import com.fennoria.shared_core.util.appendWith
import com.fennoria.timeline_renderer_api.MfmToSpannedConverter
import com.fennoria.common.R as CommonResources
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

class PreviewNoteDialogPresenter(
    private val activity: NoteComposeActivity
) : KoinComponent {
    /**
     * Shares the activity's logger, which is also handed to the MFM converter through Koin
     * parameters.
     */
    private val logger: MyLogger = activity.logger
    private val emojiHelper: EmojiHelper by inject()
    private val mfmToSpannedConverter: MfmToSpannedConverter by inject { parametersOf(logger) }

    /**
     * General.リポスト/いいね → Misskey用に置き換え
     */
    private fun replaceNotesRenoteFavorites(text: Int): String {
        return SSUtil.replaceToMisskeyStyle(activity, text)
    }

    @SuppressLint("SetTextI18n")
    private suspend fun showPreviewDialogAsync(
        commentText: String,
        spoilerText: String,
        onProceed: () -> Unit,
        onCancel: () -> Unit
    ) {
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        val ssb = SpannableStringBuilder()
        ssb.append(
            replaceNotesRenoteFavorites(
                R.string.write_view_tweet_confirm
            )
        )
        val getter = EmojiImageGetterForTextView(activity)

        // channel name
        if (activity.mReplyData.channelId != null) {
            ssb.append("\n")
            ssb.appendWith("(" + activity.getString(R.string.pane_name_channel)).relativeSize(0.9f)
            ssb.appendWith(" : " + activity.mReplyData.channelName + ")").relativeSize(0.9f)
        }

        if (activity.mReplyData.spoilerEnabled) {
            // CW
            ssb.append("\n\n")
            ssb.append("CW: $spoilerText")
        }

        var isReplacedEmojis = false
        // The blank line, body and emoji lookup are added only when CW is on or the text is
        // non-empty; otherwise isReplacedEmojis stays false, so no warning line and no animation
        // loop follow.
        if (activity.mReplyData.spoilerEnabled || commentText.isNotEmpty()) {
            ssb.append("\n\n")
            val spanned = mfmToSpannedConverter.convertMfmToSpanned(commentText, activity.resources.displayMetrics.density)
            ssb.append(spanned)
            // Shortcodes are taken from the whole text built so far, so those in the header or CW
            // text are matched too, not only the body.
            val spannedString = ssb.toString()

            val shortCodeList = MstUtil.extractEmojiShortCodeList(spannedString, ServiceType.Misskey)
            val instanceName = activity.mScreenNameWIN.instanceName
            // A failed load is logged and becomes an empty map, so the preview still opens, with
            // shortcodes left as plain text.
            val allEmojis = withContext(Dispatchers.IO) {
                // load all emojis
                try {
                    MkyEmojisRepository(logger, instanceName).loadEmojisAsMap()
                } catch (e: Exception) {
                    logger.ee(e)
                    null
                } ?: mapOf()
            }
            // Shortcodes with no entry in the map are dropped; for example, a list of "a" and "b"
            // where only "a" is known gives one emoji.
            val emojis = shortCodeList.mapNotNull { name -> allEmojis[name]?.toTPEmoji }
            logger.dd { "allEmojis=${allEmojis.size}" }
            logger.dd { "shortCodeList(${shortCodeList.size})=${shortCodeList.joinToString(",")}" }
            logger.dd { "emojis=${emojis.size}" }

            CoreEmojiUtil.replaceTPEmojiToImageSpan(ssb, emojiHelper, getter, emojis, EmojiSizeType.Body)
            // This flag controls both the emoji warning line and the redraw loop below.
            isReplacedEmojis = emojis.isNotEmpty()
        }

        ssb.append("\n")
        ssb.append("\n")

        val visibilityType = activity.mReplyData.visibility
        // A space carries the 24-size visibility icon as a drawable span, shifted by -0.15f,
        // before the visibility label.
        ssb.appendWith(" ")
            .drawable(
                IconWithColor(Misskey4jUtil.getVisibilityIcon(visibilityType)).toDrawableWithBounds(activity, IconSize(24)),
                -0.15f
            )
        ssb.appendWith(activity.getString(Misskey4jUtil.getVisibilityStringRes(visibilityType))).relativeSize(0.9f)
        if (activity.mFileAttachDelegate.mAttachedFiles.isNotEmpty()) {
            ssb.append("\n")
            ssb.appendWith("* " + activity.getString(R.string.write_view_attached_files) + ": " + activity.mFileAttachDelegate.mAttachedFiles.size).relativeSize(0.9f)
        }
        if (isReplacedEmojis) {
            ssb.append("\n")
            ssb.appendWith("* " + activity.getString(R.string.write_view_emoji_warning)).relativeSize(0.9f)
        }
        if (activity.mReplyData.quoteId != null) {
            ssb.append("\n")
            ssb.appendWith("* " + activity.getString(R.string.write_view_has_quote)).relativeSize(0.9f)
        }
        // 広告の通知メッセージ
        if (activity.publishDelegate.afterComposeBannerAdDelegate.prepared) {
            ssb.append("\n")
            ssb.append("--------------------\n")
            ssb.appendWith(activity.getString(R.string.after_compose_ad_notice_message)).relativeSize(0.9f)
        }
        builder.setMessage(ssb)

        // Set after onProceed so the dismiss listener that runs when the dialog closes skips
        // onCancel.
        var ok = false
        builder.setPositiveButton(CommonResources.string.common_yes) {
            onProceed()
            ok = true
        }
        // "No" has no handler and only dismisses the dialog, so cancelling is left to the dismiss
        // listener.
        builder.setNeutralButton(CommonResources.string.common_no, null)
        builder.setOnDismissListener {
            if (!ok) {
                onCancel()
            }
        }

        // The account is looked up only after the whole message is built, and is needed for the
        // dialog's color and icon.
        val myAccount = activity.accountRepository.getAccountByAccountId(activity.myAccountIdWIN)
        // Without an account no dialog is shown, and onCancel runs.
        if (myAccount == null) {
            val message = "account not found. myAccountIdWIN=${activity.myAccountIdWIN}"
            logger.ee(message)
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
            onCancel()
            return
        }
        val alertDialog = TPDialogUtil.createDialogWithAccountColorAndIcon(
            activity, activity.lifecycleScope, logger, AlertDialogBuilderWrapper(builder),
            myAccount,
            myAccount.screenNameWIN,
            null
        )

        alertDialog.show()
        // The message view can be found only once the dialog is shown; if it is missing, !! throws
        // and showPreviewDialog's catch calls onCancel.
        val textView = alertDialog.findViewById<TextView>(android.R.id.message)!!
        // Points the image getter at the shown view so emoji images draw into it.
        getter.setTargetTextView(textView)

        // アニメーション再生用ループ開始
        if (isReplacedEmojis) {
            // Captured by both the new dismiss listener and the coroutine below; it is the loop's
            // only stop signal besides the lifecycleScope being cancelled.
            var isDialogShowing = true
            // This listener is set on the dialog after it is shown and replaces the builder's one, so
            // it stops the animation loop and also calls onCancel; it is set only when at least one
            // emoji was replaced.
            alertDialog.alertDialog.setOnDismissListener {
                isDialogShowing = false
                if (!ok) {
                    onCancel()
                }
            }
            activity.lifecycleScope.launch {
                // After a 300 ms start delay the view is invalidated every 100 ms, about ten
                // redraws a second, so animated emoji frames advance.
                delay(300)
                while (isDialogShowing) {
                    textView.invalidate()
                    delay(100)
                }
                logger.dd { "dialog dismissed. stop emoji animation." }
            }
        }
    }

    fun showPreviewDialog(
        commentText: String,
        spoilerText: String,
        onProceed: () -> Unit,
        onCancel: () -> Unit
    ) {
        // Runs on lifecycleScope, so the work stops when the activity's lifecycle ends.
        activity.lifecycleScope.launch {
            try {
                showPreviewDialogAsync(commentText, spoilerText, onProceed, onCancel)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a cancelled scope neither shows the error toast
                // nor calls onCancel.
                throw e
            } catch (e: Exception) {
                logger.ee(e)
                Toast.makeText(activity, "Failed to show preview. ${e.message}", Toast.LENGTH_SHORT).show()
                // Any other failure, including the account-less path's missing view, ends the flow
                // as a cancel so the caller is not left waiting.
                onCancel()
            }
        }
    }
}
