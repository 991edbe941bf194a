/*
 * Builds and shows a confirmation dialog before a post is sent or an edit is saved, and runs the
 * caller's action only when the user taps Yes. The message is assembled as styled text: a header,
 * the spoiler and body with the server's custom emoji turned into image spans, the visibility icon
 * and label, and short notes for attachments, emoji, quotes and a prepared ad. The work runs as a
 * coroutine in the activity's lifecycle scope. When emoji are present, a second coroutine keeps
 * redrawing the message view until the dialog is dismissed.
 */
package com.fennoria.compose_mst.presenter

import android.text.SpannableStringBuilder
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.common.R as CommonR
import com.fennoria.compose_mst.TootComposeActivity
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
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.icon_api.toDrawableWithBounds
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.AlertDialogBuilderWrapper
import com.fennoria.shared_core.util.appendWith
import com.fennoria.shared_core.util.TPDialogUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class PreviewTootDialogPresenter(private val activity: TootComposeActivity) : KoinComponent {
    val logger = activity.logger
    /**
     * Resolved lazily through Koin on first access, which happens only when the body contains
     * matching emoji shortcodes.
     */
    private val emojiHelper: EmojiHelper by inject()

    /**
     * Returns at once; the dialog appears later from a coroutine tied to the activity lifecycle,
     * and any failure other than cancellation is logged and shown as a short toast.
     */
    fun showPreviewDialog(commentText: String, spoilerText: String, proceedLogic: () -> Unit) {
        activity.lifecycleScope.launch {
            try {
                showPreviewDialogAsync(commentText, spoilerText, proceedLogic)
            } catch (e: CancellationException) {
                // Rethrown so that cancellation, for example when the activity is destroyed, is
                // not reported as a failed preview.
                throw e
            } catch (e: Exception) {
                logger.ee(e)
                Toast.makeText(activity, "Failed to show preview. " + e.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private suspend fun showPreviewDialogAsync(commentText: String, spoilerText: String, proceedLogic: () -> Unit) {

        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle(R.string.write_view_tweet_confirm)

        var hasEmoji = false
        val spannable = SpannableStringBuilder()
        // A non-null edit id selects the wording for confirming an edit rather than a new post.
        if (activity.mReplyData.editStatusId != null) {
            spannable.append(activity.getString(R.string.write_view_toot_edit_confirm))
        } else {
            spannable.append(activity.getString(R.string.write_view_toot_confirm))
        }


        val emojiImageGetter = EmojiImageGetterForTextView(activity)

        // With an empty body nothing below runs, so a spoiler alone is not shown, no emoji are
        // loaded and hasEmoji stays false.
        if (commentText.isNotEmpty()) {
            spannable.append("\n\n")

            val contentAll = SpannableStringBuilder()

            // The spoiler is placed above the body with a blank line between them, so shortcodes
            // in the spoiler are matched and replaced as well.
            if (activity.mReplyData.spoilerEnabled && spoilerText.isNotEmpty()) {
                contentAll.append(spoilerText)
                contentAll.append("\n\n")
            }

            contentAll.append(commentText)

            // コンテンツからショートコードのリストを取り出す
            val shortCodeList = MstUtil.extractEmojiShortCodeList(contentAll.toString(), ServiceType.Mastodon)


            // ショートコードから絵文字に変換する
            val instanceName = activity.mScreenNameWIN.instanceName
            // The list is fetched on the IO dispatcher without the cache on every preview; a
            // failure becomes an empty list, so the dialog still appears with plain shortcodes.
            val allEmojis = withContext(Dispatchers.IO) {
                try {
                    MstEmojisRepository(logger, instanceName).loadAsyncAsTPEmoji(useCache = false)
                } catch (e: Exception) {
                    // 例外が発生した場合は空リストを返す(絵文字は表示しない)
                    logger.ee(e)
                    emptyList()
                }
            }
            // Keeps only the server emoji whose shortcode appears in the text. For example, a text
            // with a and b and a server list of a and c gives a single emoji, a.
            val emojis = ArrayList<TPEmoji>()
            for (emoji in allEmojis) {
                if (shortCodeList.contains(emoji.shortcode)) {
                    emojis.add(emoji)
                }
            }
            logger.dd("allEmojis=${allEmojis.size}")
            logger.dd("shortCodeList(${shortCodeList.size})=${shortCodeList.joinToString(",")}")
            logger.dd("emojis=${emojis.size}")

            // Edits contentAll in place. The image getter has no target view yet; that view is set
            // only after the dialog exists.
            CoreEmojiUtil.replaceTPEmojiToImageSpan(
                contentAll,
                emojiHelper,
                emojiImageGetter,
                emojis,
                EmojiSizeType.Body,
                true
            )
            // Set from the matched emoji, not from how many spans were actually drawn.
            hasEmoji = emojis.isNotEmpty()

            spannable.append(contentAll)
        }

        spannable.append("\n")

        // 可視性
        spannable.append("\n")
        // The icon and the label both come from this one value, so they always agree.
        val visibilityType = activity.mReplyData.visibility
        spannable.appendWith(" ").drawable(
            IconWithColor(
                iconResId = Mastodon4jUtil.getVisibilityIcon(visibilityType)
            ).toDrawableWithBounds(activity, IconSize(24)), -0.15f
        )
        val visibilityStringRes = Mastodon4jUtil.getVisibilityStringRes(visibilityType)
        spannable.appendWith(activity.getString(visibilityStringRes)).relativeSize(0.9f)

        // Each note below starts on its own line at 0.9 relative size, in a fixed order:
        // attachments, emoji, quote, ad.
        if (activity.mFileAttachDelegate.mAttachedFiles.isNotEmpty()) {
            spannable.append("\n")
            spannable.appendWith(
                "* ${activity.getString(R.string.write_view_attached_files)}" +
                        ": ${activity.mFileAttachDelegate.mAttachedFiles.size}"
            ).relativeSize(0.9f)
        }
        if (hasEmoji) {
            spannable.append("\n")
            spannable.appendWith(
                "* " + activity.getString(R.string.write_view_emoji_warning)
            ).relativeSize(0.9f)
        }
        if (activity.mReplyData.quoteId != null) {
            spannable.append("\n")
            spannable.appendWith(
                "* " + activity.getString(R.string.write_view_has_quote)
            ).relativeSize(0.9f)
        }
        // The ad notice appears only when the ad delegate reports it is prepared, and it is set
        // off by a dashed rule.
        if (activity.composeDelegate.afterComposeBannerAdDelegate.prepared) {
            spannable.append("\n")
            spannable.append("--------------------\n")
            val message = activity.getString(R.string.after_compose_ad_notice_message)
            spannable.appendWith(message).relativeSize(0.9f)
        }

        builder.setMessage(spannable)
        // Only the Yes button runs the caller's action; No has no listener and just closes the
        // dialog.
        builder.setPositiveButton(CommonR.string.common_yes) {
            proceedLogic.invoke()
        }
        builder.setNeutralButton(CommonR.string.common_no, null)

        // ダイアログ用のアカウントアイコンを取得するために表示ユーザ(自分)の情報を取得
        val account = activity.accountRepository.getAccountByAccountId(activity.myAccountIdWIN)
        // Returning here means the dialog is never shown and proceedLogic never runs, so the post
        // is not sent from this path.
        if (account == null) {
            logger.ee("account not found. myAccountIdWIN=${activity.myAccountIdWIN}")
            Toast.makeText(activity, "account not found. myAccountIdWIN=${activity.myAccountIdWIN}", Toast.LENGTH_SHORT).show()
            return
        }

        // ダイアログのアイコン、タイトルの色を投稿元アカウント色にする
        val dialog = TPDialogUtil.createDialogWithAccountColorAndIcon(
            context = activity,
            scope = activity.lifecycleScope,
            logger = logger,
            builder = AlertDialogBuilderWrapper(builder),
            account = account,
            screenName = account.screenNameWIN,
            iconImageProvider = null
        )

        // 同期的にダイアログを表示(絵文字表示以外)
        dialog.show()

        // 絵文字表示用(更新対象のTextViewを設定)
        val messageTextView = dialog.findViewById(android.R.id.message) as TextView
        // The message view can be looked up only after show(); the getter needs it so that emoji
        // images can refresh it once they load.
        emojiImageGetter.targetTextView = messageTextView

        if (hasEmoji) {
            // ダイアログが存在する間呼び続ける
            val dialogShowing = Ref.BooleanRef()
            dialogShowing.element = true
            dialog.dialog.setOnDismissListener { dialogShowing.element = false }
            activity.lifecycleScope.launch {
                // After a 300 ms start delay, the loop redraws the view every 100 ms until the
                // dialog is dismissed or the lifecycle scope is cancelled.
                delay(300L)
                while (dialogShowing.element) {
                    messageTextView.invalidate()
                    delay(100L)
                }
                logger.dd("dialog dismissed. stop emoji animation.")
            }
        }
    }
}
