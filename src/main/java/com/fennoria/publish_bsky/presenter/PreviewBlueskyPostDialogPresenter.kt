/*
 * Builds and shows a confirmation dialog that summarizes a Bluesky post before it is sent.
 * showPreviewDialog runs in the activity's lifecycle coroutine scope. When no files are attached,
 * it extracts facets from the text and fetches link-card data for the first link behind a progress
 * dialog. It then passes the display text, the facet list and the card to showPreviewDialogAsync.
 * That method builds a styled message from the activity's reply state and shows it in a dialog
 * tinted with the account's color and icon. Any exception reaching the launch block is logged and
 * shown as a toast, and no dialog appears.
 */
package com.fennoria.publish_bsky.presenter

import android.text.SpannableStringBuilder
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.publish_bsky.BlueskyPostComposeActivity
import com.fennoria.publish_bsky.model.ThreadgateType
import com.fennoria.core.repository.LinkFacetRepository
import com.fennoria.core.repository.TPLinkFacet
import com.fennoria.core_bsky.repository.BsGetPostRepository
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.AlertDialogBuilderWrapper
import com.fennoria.shared_core.util.appendWith
import com.fennoria.shared_core.util.TPDialogUtil
import jp.quasatro.util.ProgressDialogSupport
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import work.socialhub.kbsky.util.facet.FacetList
import work.socialhub.kbsky.util.facet.FacetType
import work.socialhub.kbsky.util.facet.FacetUtil
import java.util.Locale

/**
 * 投稿前のプレビューダイアログを表示するクラス
 */
class PreviewBlueskyPostDialogPresenter(
    private val activity: BlueskyPostComposeActivity,
) : KoinComponent {
    private val logger = activity.logger

    /**
     * Returns at once, and the dialog appears later from the coroutine. The callbacks run only
     * from the dialog buttons, so when loading fails or the account is missing, neither callback
     * is invoked.
     */
    fun showPreviewDialog(
        commentText: String,
        onDialogConfirmed: () -> Unit,
        onDialogCanceled: () -> Unit,
    ) {
        // Bluesky has no content warning
        val spoilerText = ""
        activity.lifecycleScope.launch {
            try {
                // URLがあればリンクカード表示する (画像添付してたら無効)
                var text = commentText
                // Both branches below assign this value. It stays null when files are attached,
                // which also suppresses the mention and tag lines in the preview.
                val facetList: FacetList?
                val facet: TPLinkFacet? = if (activity.mFileAttachDelegate.mAttachedFiles.isEmpty()) {
                    // リンクカード表示可能
                    facetList = FacetUtil.extractFacets(commentText)
                    // Keeps only Link records, in the order they appear. For example, text with
                    // two URLs gives two entries, and only the first is fetched for the card.
                    val urls = facetList.records.filter {
                        it.type == FacetType.Link
                    }.map {
                        it.contentText
                    }
                    // The preview shows the facet display text only when nothing is attached. With
                    // attachments, the raw commentText is shown unchanged.
                    text = facetList.displayText()
                    logger.dd("urls=${urls.joinToString(",")}")
                    if (urls.isNotEmpty()) {
                        // 1個目を使う
                        val progress = ProgressDialogSupport()
                        // The finally block closes the progress dialog even if the fetch throws.
                        // That exception then reaches the outer catch, so a toast is shown instead
                        // of the preview.
                        try {
                            progress.show(activity, "Loading...")
                            val facetRepository = LinkFacetRepository(logger)
                            // The result of this call becomes the value of the try expression and
                            // so becomes the link card.
                            facetRepository.getFacetByURL(urls.first())
                        } finally {
                            progress.close()
                        }
                    } else {
                        null
                    }
                } else {
                    // 添付ファイルあるのでリンクカード表示しない
                    facetList = null
                    null
                }
                // This is a suspend call in the same coroutine, so exceptions thrown while
                // building or showing the dialog are also caught below.
                showPreviewDialogAsync(text, spoilerText, facet, facetList, onDialogConfirmed, onDialogCanceled)
            } catch (e: Exception) {
                logger.ee(e)
                Toast.makeText(activity, "Failed to show preview. ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Builds the message from top to bottom: confirmation text, post body, then one smaller "* "
     * line per piece of post metadata, and an ad notice last. res supplies the link card, and
     * facetList supplies the mentions and tags. Each metadata line is added only when its data is
     * present.
     */
    private suspend fun showPreviewDialogAsync(
        commentText: String,
        spoilerText: String,
        res: TPLinkFacet?,
        facetList: FacetList?,
        proceedLogic: () -> Unit,
        cancelLogic: () -> Unit,
    ) {
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle(R.string.write_view_tweet_confirm)

        // ダイアログの message 部分を構築する
        val message = SpannableStringBuilder()
        message.append(activity.getString(R.string.write_view_toot_confirm))

        // 投稿メッセージを追加する
        if (commentText.isNotEmpty()) {
            message.append("\n\n")

            val sb = SpannableStringBuilder()
            // showPreviewDialog always passes an empty spoilerText, so on that path this block
            // adds nothing.
            if (activity.mReplyData.spoilerEnabled && spoilerText.isNotEmpty()) {
                sb.append(spoilerText)
                sb.append("\n\n")
            }
            sb.append(commentText)
            message.append(sb)
        }

        // This newline is appended even when commentText is empty, so the metadata lines still
        // start below the confirmation text.
        message.append("\n")
        val inReplyToPostUri = activity.mReplyData.inReplyToPostUri
        if (inReplyToPostUri != null) {
            // When the lookup fails, the error is logged and only the reply line is left out. The
            // preview is still shown.
            val post = try {
                val taskRepos = BsGetPostRepository(activity.myAccountIdWIN, logger)
                taskRepos.loadFromCacheOrAPI(inReplyToPostUri)
            } catch (ignored: Exception) {
                logger.ee(ignored)
                null
            }
            if (post != null) {
                message.append("\n")
                message
                    .appendWith("* Reply to @${post.author?.handle}")
                    .relativeSize(0.9f)
            }
        }
        val quoteUri = activity.mReplyData.quoteUri
        if (quoteUri != null) {
            // Same handling as the reply lookup: on failure the quote line is dropped and the
            // dialog continues.
            val post = try {
                val taskRepos = BsGetPostRepository(activity.myAccountIdWIN, logger)
                taskRepos.loadFromCacheOrAPI(quoteUri)
            } catch (ignored: Exception) {
                logger.ee(ignored)
                null
            }
            if (post != null) {
                message.append("\n")
                message
                    .appendWith("* Quote post from @${post.author?.handle}")
                    .relativeSize(0.9f)
            }
        }
        if (activity.mFileAttachDelegate.mAttachedFiles.isNotEmpty()) {
            message.append("\n")
            message
                .appendWith(
                    "* " +
                        activity.getString(R.string.write_view_attached_files) +
                        ": " + activity.mFileAttachDelegate.mAttachedFiles.size
                )
                .relativeSize(0.9f)
        }

        val sensitiveType = activity.mReplyData.sensitiveType
        // The sensitivity label is shown only when files are attached, even if a sensitive type is
        // set.
        if ((sensitiveType != null) && activity.mFileAttachDelegate.mAttachedFiles.isNotEmpty()) {
            message
                .append("\n")
            val name = activity.getString(sensitiveType.titleStringId)
            message
                .appendWith("* ${activity.getString(R.string.sensitive_label)}: $name")
                .relativeSize(0.9f)
        }
        if (facetList != null) {
            // Mentions can only appear when no files are attached, because facetList is null
            // otherwise.
            val mentions = facetList.records.filter {
                it.type == FacetType.Mention
            }
            if (mentions.isNotEmpty()) {
                message
                    .append("\n")
                // Picks the singular label for exactly one mention and the plural label for two or
                // more.
                val label = activity.getString(
                    if (mentions.size == 1) R.string.write_view_mention else R.string.write_view_mentions,
                )
                message
                    .appendWith("* ${label}: ${mentions.joinToString(", ") { it.displayText }}")
                    .relativeSize(0.9f)
            }
        }

        // リンクカード
        if (res != null) {
            message.append("\n") // 改行
            message
                .appendWith("* Link: ${res.title}")
                .relativeSize(0.9f)
            // The newline sits inside the appended span, so the description starts on its own line
            // and takes the smaller, italic style.
            message
                .appendWith("\n${res.description}")
                .relativeSize(0.9f)
                .italic()
        }

        if (facetList != null) {
            val tags = facetList.records.filter {
                it.type == FacetType.Tag
            }
            if (tags.isNotEmpty()) {
                message
                    .append("\n")
                // Uses the same singular and plural rule as mentions, but with fixed English
                // words.
                val label = if (tags.size == 1) "Tag" else "Tags"
                message
                    .appendWith("* ${label}: ${tags.joinToString(", ") { it.displayText }}")
                    .relativeSize(0.9f)
            }
        }

        val langs = activity.mReplyData.langsAsStringList
        if (langs.isNotEmpty()) {
            message
                .append("\n")
            // Each tag is turned into a language name in the device's default locale. For example,
            // "ja" shows as "Japanese" on an English device.
            val langsString = langs.joinToString(", ") {
                val locale = Locale.forLanguageTag(it)
                locale.displayLanguage
            }
            message
                .appendWith("* ${activity.getString(R.string.language)}: $langsString")
                .relativeSize(0.9f)
        }
        // The threadgate line is added to every non-reply post, with no emptiness check, because
        // every ThreadgateType produces a label.
        if (activity.mReplyData.inReplyToPostUri == null) {
            // 返信の場合はThreadgateは無視
            val threadgateValue = activity.mReplyData.threadgateValue
            message
                .append("\n")
            val label = when (threadgateValue.type) {
                // Nobody shows only the type's own text, without the "who can reply" prefix.
                ThreadgateType.Nobody -> {
                    activity.getString(threadgateValue.type.itemTextStringId)
                }

                ThreadgateType.Everybody,
                ThreadgateType.Mention,
                ThreadgateType.Following,
                -> {
                    activity.getString(R.string.threadgate_who_can_reply) +
                        " : " +
                        activity.getString(threadgateValue.type.itemTextStringId)
                }

                // The list name is passed as a format argument into the type's string resource.
                ThreadgateType.List -> {
                    activity.getString(R.string.threadgate_who_can_reply) +
                        " : " +
                        activity.getString(threadgateValue.type.itemTextStringId, threadgateValue.listName)
                }
            }
            message
                .appendWith("* $label")
                .relativeSize(0.9f)
        }
        if (activity.mReplyData.disableQuote) {
            message.append("\n")
            message
                .appendWith("* " + activity.getString(R.string.menu_quote_disabled))
                .relativeSize(0.9f)
        }
        // The ad notice comes after a dashed separator, so it reads apart from the post details.
        if (activity.publishDelegate.afterComposeBannerAdDelegate.prepared) {
            message
                .append("\n")
            message.append("--------------------\n")
            val notice = activity.getString(R.string.after_compose_ad_notice_message)
            message
                .appendWith(notice)
                .relativeSize(0.9f)
        }

        // ダイアログ表示
        builder.setMessage(message)
        // The positive button runs proceedLogic, the neutral one cancelLogic.
        builder.setPositiveButton(com.fennoria.common.R.string.common_yes) { proceedLogic() }
        builder.setNeutralButton(com.fennoria.common.R.string.common_no) { cancelLogic() }
        // The dialog is shown only when the current account is found. Otherwise a toast appears,
        // and neither button callback can ever run.
        val account = activity.accountRepository.getAccountByAccountId(activity.myAccountIdWIN)
        if (account == null) {
            val msg = "account not found. myAccountIdWIN=${activity.myAccountIdWIN}"
            logger.ee(msg)
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
        } else {
            // The builder is wrapped so this helper can apply the account's color, icon and screen
            // name before the dialog is created and shown.
            TPDialogUtil.createDialogWithAccountColorAndIcon(
                activity,
                activity.lifecycleScope,
                logger,
                AlertDialogBuilderWrapper(builder),
                account,
                account.screenNameWIN,
                null,
            ).show()
        }
    }
}
