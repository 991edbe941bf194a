/*
 * Builds and shows a confirmation dialog that previews a Misskey note before it is posted.
 * showPreviewDialog launches a coroutine on the activity's lifecycle scope and calls the suspend
 * builder, turning any non-cancellation failure into a log entry and a toast. The builder reads
 * compose state from the activity (reply data, attached files, ad delegate, account), converts the
 * MFM text to spans, loads the instance's emoji map on the IO dispatcher and swaps resolved
 * shortcodes for image spans. When at least one emoji was resolved, a coroutine keeps invalidating
 * the dialog's message view until dismissal so animated emojis keep redrawing.
 */
package com.fennoria.compose_mky.presenter

import android.annotation.SuppressLint
import android.text.SpannableStringBuilder
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.common.R as C
import com.fennoria.compose_mky.NoteComposeActivity
import com.fennoria.core.ui.EmojiImageGetterForTextView
import com.fennoria.core.util.CoreEmojiUtil
import com.fennoria.core_fediverse.MstUtil
import com.fennoria.core_fediverse.repository.MkyEmojisRepository
import com.fennoria.core_fediverse.toTPEmoji
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.domain.IconSize
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.ServiceType
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.emoji_api.EmojiSizeType
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.icon_api.toDrawableWithBounds
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.AlertDialogBuilderWrapper
import com.fennoria.shared_core.util.SSUtil
import com.fennoria.shared_core.util.TPDialogUtil
import com.fennoria.shared_core.util.appendWith
import com.fennoria.timeline_renderer_api.MfmToSpannedConverter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

class PreviewNoteDialogPresenter(private val activity: NoteComposeActivity) : KoinComponent {
    val logger = activity.logger
    private val emojiHelper by inject<EmojiHelper>()
    /**
     * Injected lazily with the activity's logger passed as the Koin parameter.
     */
    private val mfmToSpannedConverter by inject<MfmToSpannedConverter> { parametersOf(logger) }

    /**
     * Suspends only for the emoji load, which switches to the IO dispatcher and then resumes; the
     * caller launches it on the lifecycle scope, so view work continues on the main dispatcher.
     */
    @SuppressLint("SetTextI18n")
    private suspend fun showPreviewDialogAsync(
        text: String,
        spoilerText: String,
        proceedLogic: () -> Unit,
    ) {
        // ビルダを用意
        val builder = createIconAlertDialogBuilderFromIconProvider(activity)

        //　文字列をセット
        val messageBuilder = SpannableStringBuilder()
        // The confirmation prompt comes first, with its wording adjusted by
        // SSUtil.replaceToMisskeyStyle.
        messageBuilder.append(replaceNotesRenoteFavorites(R.string.write_view_tweet_confirm))

        // 投稿しますか？
        val spannableTOrC = EmojiImageGetterForTextView(activity)

        // 投稿先チャンネル
        activity.mReplyData.channelId?.let {
            messageBuilder.append("\n")
            // The channel label and name go in two appends, each at 90% size, and together form
            // one parenthesised line.
            messageBuilder.appendWith("(${activity.getString(R.string.pane_name_channel)}")
                .relativeSize(0.9f)
            messageBuilder.appendWith(" : ${activity.mReplyData.channelName})").relativeSize(0.9f)
        }

        // CW: CWテキスト
        var hasEmoji = false
        if (activity.mReplyData.spoilerEnabled) {
            messageBuilder.append("\n\n")
            messageBuilder.append("CW: $spoilerText")
        }

        // With CW enabled the body section is added even when the text is empty.
        if (activity.mReplyData.spoilerEnabled || text.isNotEmpty()) {
            // 本文
            messageBuilder.append("\n\n")

            messageBuilder.append(
                mfmToSpannedConverter.convertMfmToSpanned(
                    text,
                    activity.resources.displayMetrics.density
                )
            )

            // EmojiList
            run {
                // 表示する文字列からEmojiのショートコードを抽出
                val shortCodeList =
                    MstUtil.extractEmojiShortCodeList(messageBuilder.toString(), ServiceType.Misskey)

                val instanceName = activity.mScreenNameWIN.instanceName
                // A null map or any exception yields an empty map, so the preview still appears,
                // only without emoji images.
                val allEmojis = withContext(Dispatchers.IO) {
                    try {
                        val emojisRepository = MkyEmojisRepository(
                            logger, instanceName
                        )
                        emojisRepository.loadEmojisAsMap() ?: emptyMap()
                    } catch (e: Exception) {
                        logger.ee(e)
                        mapOf()
                    }
                }

                // Unknown shortcodes are dropped, so with three shortcodes of which two exist on
                // the instance, emojis has size 2.
                val emojis = shortCodeList.mapNotNull { shortCode ->
                    val mkyEmoji = allEmojis[shortCode]
                    val emoji = mkyEmoji?.toTPEmoji
                    emoji
                }

                logger.dd("allEmojis=${allEmojis.size}")
                logger.dd("shortCodeList(${shortCodeList.size})=${shortCodeList.joinToString(",")}")
                logger.dd("emojis=${emojis.size}")

                CoreEmojiUtil.replaceTPEmojiToImageSpan(
                    messageBuilder,
                    emojiHelper,
                    spannableTOrC,
                    emojis,
                    EmojiSizeType.Body
                )
                if (emojis.isNotEmpty()) {
                    hasEmoji = true
                }
            }
        }

        // 公開範囲
        messageBuilder.append("\n\n")
        // 公開範囲 アイコン
        val visibility = activity.mReplyData.visibility
        val iconDrawable =
            IconWithColor(Misskey4jUtil.getVisibilityIcon(visibility)).toDrawableWithBounds(
                activity,
                IconSize(24)
            )
        // The visibility icon is attached as a drawable span on a single space, followed by its
        // label.
        messageBuilder.appendWith(" ").drawable(iconDrawable, -0.15f)
        // 公開範囲 テキスト
        val visibilityText = activity.getString(Misskey4jUtil.getVisibilityStringRes(visibility))
        messageBuilder.appendWith(visibilityText).relativeSize(0.9f)

        // 添付ファイル数
        if (activity.mFileAttachDelegate.mAttachedFiles.isNotEmpty()) {
            messageBuilder.append("\n")
            // 添付ファイルが1枚以上ある場合は、件数を表示
            messageBuilder.appendWith("* ${activity.getString(R.string.write_view_attached_files)}: ${activity.mFileAttachDelegate.mAttachedFiles.size}")
                .relativeSize(0.9f)
        }

        // 絵文字パーサの注意
        if (hasEmoji) {
            messageBuilder.append("\n")
            messageBuilder.appendWith("* ${activity.getString(R.string.write_view_emoji_warning)}")
                .relativeSize(0.9f)
        }

        // 引用リノート
        if (activity.mReplyData.quoteId != null) {
            messageBuilder.append("\n")
            messageBuilder.appendWith("* ${activity.getString(R.string.write_view_has_quote)}")
                .relativeSize(0.9f)
        }

        // ad
        if (activity.composeDelegate.afterComposeBannerAdDelegate.prepared) {
            messageBuilder.append("\n")
            messageBuilder.append("--------------------\n")
            messageBuilder.appendWith(activity.getString(R.string.after_compose_ad_notice_message))
                .relativeSize(0.9f)
        }

        // メッセージ＆ボタン
        builder.setMessage(messageBuilder)
        // Yes runs proceedLogic; No has no listener and only closes the dialog.
        builder.setPositiveButton(C.string.common_yes) {
            proceedLogic.invoke()
        }
        builder.setNeutralButton(C.string.common_no, null)

        val account =
            activity.accountRepository.getAccountByAccountId(activity.myAccountIdWIN)
        // Without a matching account nothing is shown and proceedLogic is never reached.
        if (account == null) {
            logger.ee("account not found. myAccountIdWIN=${activity.myAccountIdWIN}")
            Toast.makeText(
                activity,
                "account not found. myAccountIdWIN=${activity.myAccountIdWIN}",
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        val dialog = TPDialogUtil.createDialogWithAccountColorAndIcon(
            activity,
            activity.lifecycleScope,
            logger,
            AlertDialogBuilderWrapper(builder),
            account,
            account.screenNameWIN,
            null
        )
        dialog.show()

        // 絵文字がある場合は、アニメーション絵文字を更新
        val textView = dialog.findViewById(android.R.id.message) as TextView
        spannableTOrC.setTargetTextView(textView)

        if (hasEmoji) {
            // Written by the dismiss listener and polled by the loop below.
            var dialogShowing = true
            dialog.dialog.setOnDismissListener {
                // ダイアログが閉じられた場合
                dialogShowing = false
            }
            activity.lifecycleScope.launch {
                // After a 300 ms wait the view is invalidated every 100 ms, about ten redraws a
                // second, until dismissal; the loop runs on the lifecycle scope, so it also ends
                // when that scope is cancelled.
                delay(300L)
                while (dialogShowing) {
                    textView.invalidate()
                    delay(100L)
                }
                logger.dd("dialog dismissed. stop emoji animation.")
            }
        }
    }

    fun showPreviewDialog(
        commentText: String,
        spoilerText: String,
        proceedLogic: () -> Unit,
    ) {
        // The lifecycle scope ties the dialog work to the activity's lifetime.
        activity.lifecycleScope.launch {
            try {
                showPreviewDialogAsync(commentText, spoilerText, proceedLogic)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.ee(e)
                Toast.makeText(activity, "Failed to show preview. ${e.message}", Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    /**
     * The string resource id is passed through to SSUtil.replaceToMisskeyStyle together with the
     * activity.
     */
    private fun replaceNotesRenoteFavorites(id: Int): String {
        return SSUtil.replaceToMisskeyStyle(activity, id)
    }

}
