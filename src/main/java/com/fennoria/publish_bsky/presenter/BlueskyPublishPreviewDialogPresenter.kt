/*
 * Builds and shows a confirmation preview before a Bluesky post is sent. showPreviewDialog
 * launches a coroutine on the activity's lifecycle scope. When no files are attached, it extracts
 * facets from the draft and fetches link card data for the first link behind a progress dialog. It
 * then passes the rewritten text and facets to showPreviewDialogAsync. That method loads the
 * current account and user, builds the list of posts to render and a bullet summary of the post
 * settings, and shows a PreviewUniversalPostDialogFragment that calls proceed or cancel.
 */
package com.fennoria.publish_bsky.presenter

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.core.repository.LinkFacetRepository
import com.fennoria.core.repository.TPLinkFacet
import com.fennoria.core_bsky.toUniversalPost
import com.fennoria.core_bsky.repository.BsGetPostRepository
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ServiceType
import com.fennoria.public_resource.R
import com.fennoria.publish_bsky.BlueskyPublishActivity
import com.fennoria.publish_bsky.model.ThreadgateType
import com.fennoria.publish_common.ui.PreviewUniversalPostContentUIState
import com.fennoria.publish_common.ui.PreviewUniversalPostDialogFragment
import com.fennoria.shared_api.RenderMediaEntity
import com.fennoria.shared_core.universal_post.IconResOrUrl
import com.fennoria.shared_core.universal_post.UniversalPost
import com.fennoria.shared_core.universal_post.UniversalUser
import com.fennoria.shared_core.util.AccountLoader
import jp.quasatro.util.ProgressDialogSupport
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import java.util.Locale
import work.socialhub.kbsky.util.facet.FacetList
import work.socialhub.kbsky.util.facet.FacetType
import work.socialhub.kbsky.util.facet.FacetUtil

/**
 * Keeps no draft state of its own; every value shown in the preview is read from the activity's
 * fields at the moment the dialog is built.
 */
class BlueskyPublishPreviewDialogPresenter(private val activity: BlueskyPublishActivity): KoinComponent {
    private val logger = activity.logger

    /**
     * Runs on the coroutine's main-thread context because it shows Toasts and a fragment; only the
     * user load is moved to Dispatchers.IO.
     */
    private suspend fun showPreviewDialogAsync(
        commentForApi: String,
        linkFacet: TPLinkFacet?,
        facets: FacetList?,
        proceed: () -> Unit,
        cancel: () -> Unit,
    ) {
        val accountId = activity.myAccountIdWIN
        // If the account is missing, the elvis branch logs, shows a Toast and calls cancel through
        // also and returns Unit.
        val tpAccount = activity.accountRepository.getAccountByAccountId(accountId)
            ?: return logger.ee("account not found. myAccountIdWIN=$accountId")
                .also {
                    Toast.makeText(activity, "account not found. myAccountIdWIN=$accountId", Toast.LENGTH_SHORT).show()
                    cancel()
                }

        // A missing user ends the call the same way as a missing account: a log, a Toast and a
        // cancel.
        val userWrap = withContext(Dispatchers.IO) {
            AccountLoader(logger, null).loadUserWrap(accountId, tpAccount.screenNameWIN, ServiceType.Bluesky)
        } ?: return logger.ee("user not found. myAccountIdWIN=$accountId")
            .also {
                Toast.makeText(activity, "user not found. myAccountIdWIN=$accountId", Toast.LENGTH_SHORT).show()
                cancel()
            }

        // プレビュー表示
        // 自分のアイコンを使う
        val list: MutableList<UniversalPost> = mutableListOf()
        // The draft is rendered as the account's own post, with its avatar and color label, the id
        // "preview" and the current attachments as media entities. Its body is the facet-rewritten
        // text whenever facets were extracted.
        val universalPostForPreview = UniversalPost(
            "preview",
            UniversalUser(
                userWrap.name,
                userWrap.screenName,
                userWrap.avatarUrl?.let { IconResOrUrl.IconUrl(it) },
                ColorLabel.getUserColor(InstanceName.bsky_social, accountId.accountId.rawValue)
            ),
            createdAt = java.util.Date(),
            body = commentForApi,
            attachedMediaEntities = activity.mFileAttachDelegate.mAttachedFiles.let { files ->
                if (files.isEmpty()) emptyList() else files.map { RenderMediaEntity(it.fullPathUri()) }
            },
            mine = true,
        )

        // The draft always occupies index 0; the quote step below overwrites that slot, so it must
        // be appended before the reply target.
        list += universalPostForPreview

        // プレビュー表示
        val previewTextBuilder = StringBuilder()

        // 返信先
        val inReplyToPostUri = activity.mReplyData.inReplyToPostUri
        if (inReplyToPostUri != null) {
            // A failed lookup is logged and treated as no target, so the preview still opens, just
            // without the reply post or its summary line.
            val target = try {
                // TODO: キャッシュからではなくネットワークから取得した方がいいのだろうが...
                BsGetPostRepository(activity.myAccountIdWIN, logger)
                    .loadFromCacheOrAPI(inReplyToPostUri)
            } catch (e: Exception) {
                logger.ee(e)
                null
            }
            if (target != null) {
                // UniversalPostに変換
                val universalPost = target.toUniversalPost(accountId = accountId.accountId)
                // The reply target follows the draft, so with both a reply and a quote the list is
                // [draft with nested quote, reply target].
                list += universalPost
                previewTextBuilder.append("* Reply to @${target.author?.handle}").append("\n")
            }
        }

        // Quote添付
        val quoteUri = activity.mReplyData.quoteUri
        if (quoteUri != null) {
            // Quote lookup failures are handled like reply failures: logged, then skipped.
            val target = try {
                // TODO: キャッシュからではなくネットワークから取得した方がいいのだろうが...
                BsGetPostRepository(activity.myAccountIdWIN, logger)
                    .loadFromCacheOrAPI(quoteUri)
            } catch (e: Exception) {
                logger.ee(e)
                null
            }
            if (target != null) {
                // UniversalPostに変換
                val quotedUniversalPost = target.toUniversalPost(accountId = accountId.accountId)
                // The quoted post is nested into a copy of the draft rather than appended as a
                // separate list item.
                list[0] = universalPostForPreview.copy(quotedPost = quotedUniversalPost)
                previewTextBuilder.append("* Quote post from @${target.author?.handle}").append("\n")
            }
        }

        // 添付
        if (activity.mFileAttachDelegate.mAttachedFiles.isNotEmpty()) {
            previewTextBuilder.append("* ")
                .append(activity.getString(R.string.publish_attached_files))
                .append(": ")
                .append(activity.mFileAttachDelegate.mAttachedFiles.size).append("\n")
        }

        // センシティブ設定
        if (activity.mReplyData.sensitiveType != null) {
            // The sensitive line appears only when files are attached; a sensitiveType set on a
            // text-only post adds nothing.
            if (activity.mFileAttachDelegate.mAttachedFiles.isNotEmpty()) {
                val sensitiveTypeItemText = activity.getString(activity.mReplyData.sensitiveType!!.titleStringId)
                previewTextBuilder.append("* ").append(activity.getString(R.string.sensitive_label)).append(": ").append(sensitiveTypeItemText).append("\n")
            }
        }

        // メンション
        facets?.records?.filter { it.type == FacetType.Mention }
            ?.takeIf { it.isNotEmpty() }
            ?.let { mentionFacets ->
                val word = activity.getString(
                    if (mentionFacets.size == 1)
                        R.string.publish_mention
                    else
                        R.string.publish_mentions)
                // Mentions are joined by displayText; two mention facets select the plural string,
                // followed by both display texts separated by ", ".
                previewTextBuilder.append("* ").append("$word: ").append(mentionFacets.joinToString(", ") { it.displayText })
                    .append("\n")
            }
        // リンク
        linkFacet?.let { facet ->
            previewTextBuilder.append("* ").append("Link: ").append(facet.title)
                .append("\n").append(facet.description).append("\n")
        }
        // タグ
        facets?.records?.filter { it.type == FacetType.Tag }
            ?.takeIf { it.isNotEmpty() }
            ?.let { tagFacets ->
                previewTextBuilder.append("* ").append(if (tagFacets.size == 1) "Tag" else "Tags").append(": ")
                    .append(tagFacets.joinToString(", ") { it.displayText })
                    .append("\n")
            }
        // 言語
        activity.mReplyData.langsAsStringList.takeIf { it.isNotEmpty() }?.let { langs ->
            previewTextBuilder.append("* ").append(activity.getString(R.string.language)).append(": ")
                .append(langs.joinToString(", ") { Locale.forLanguageTag(it).displayLanguage }).append("\n")
        }

        // Threadgate
        if (activity.mReplyData.inReplyToPostUri == null) {
            // The threadgate line is built only for top-level posts; replies skip it entirely.
            val threadgateValue = activity.mReplyData.threadgateValue
            previewTextBuilder.append("* ").append(
                when (threadgateValue.type) {
                    ThreadgateType.Nobody
                    -> activity.getString(threadgateValue.type.itemTextStringId)

                    ThreadgateType.Everybody,
                    ThreadgateType.Mention,
                    ThreadgateType.Following
                    -> activity.getString(R.string.threadgate_who_can_reply) + " : " + activity.getString(threadgateValue.type.itemTextStringId)

                    // For List, the item string is formatted with listName as its argument, so the
                    // chosen list's name appears in the text.
                    ThreadgateType.List -> activity.getString(R.string.threadgate_who_can_reply) + " : " +
                            activity.getString(
                                threadgateValue.type.itemTextStringId,threadgateValue.listName)
                }
            ).append("\n")
        }

        // The quote-disabled notice is added independently of every other setting.
        if (activity.mReplyData.disableQuote) {
            previewTextBuilder.append("* ").append(activity.getString(R.string.menu_quote_disabled)).append("\n")
        }

        // The ad notice is passed only when the banner ad delegate reports prepared; otherwise the
        // dialog receives null.
        val afterPublishAdMessage = if (activity.publishDelegate.afterComposeBannerAdDelegate.prepared) {
            activity.getString(R.string.after_publish_ad_notice_message)
        } else null

        // 送信可否ダイアログ
        val publishUniversalPostContentUIState = PreviewUniversalPostContentUIState(
            title = activity.getString(R.string.publish_post_confirm_bluesky),
            list = list,
            attachedFileNoticeText = previewTextBuilder.toString().trim(),
            afterPublishAdMessage = afterPublishAdMessage,
            null,
        )
        // The summary is trimmed, so the trailing newline of the last bullet is not shown.
        val dialogFragment = PreviewUniversalPostDialogFragment.newInstance(
            targetAccount = tpAccount,
            publishUniversalPostContentUIState = publishUniversalPostContentUIState,
            proceed = proceed,
            cancel = cancel,
        )
        // The class's simple name is used as the fragment tag.
        dialogFragment.show(activity.supportFragmentManager, BlueskyPublishPreviewDialogPresenter::class.java.simpleName)
    }

    /**
     * Public entry point. Any exception thrown in the launched block, including from
     * showPreviewDialogAsync and the link fetch, is logged, shown in a Toast and turned into
     * onCancel. CancellationException is rethrown, so coroutine cancellation does not take that
     * path.
     */
    fun showPreviewDialog(
        commentText: String,
        onProceed: () -> Unit,
        onCancel: () -> Unit,
    ) {
        activity.lifecycleScope.launch {
            // 例外時はログとトーストを出してキャンセル扱いにする
            try {
                var newCommentForApi = commentText

                // facets
                var facets: FacetList? = null

                // 画像添付が無い場合のみ対応
                var linkFacet: TPLinkFacet? = null
                // With attachments, facet extraction and the link card are skipped: facets and
                // linkFacet stay null and the raw comment text is passed on unchanged.
                if (activity.mFileAttachDelegate.mAttachedFiles.isEmpty()) {
                    // facets処理
                    val tempFacets = FacetUtil.extractFacets(commentText)
                    facets = tempFacets
                    // The body passed on is the FacetList's displayText rather than the raw draft,
                    // which keeps the body consistent with the facet records handed to the dialog.
                    newCommentForApi = tempFacets.displayText()

                    // リンク
                    val linkUrlList = tempFacets.records.filter { it.type == FacetType.Link }
                        .map { it.contentText }
                    logger.dd { "urls=${linkUrlList.joinToString(",")}" }
                    // Only the first Link facet becomes a card; any further URLs stay plain
                    // facets.
                    if (linkUrlList.isNotEmpty()) {
                        // Link
                        val linkUrl = linkUrlList.first()

                        val progress = ProgressDialogSupport()
                        // The finally block closes the progress dialog even when the fetch throws;
                        // the exception then reaches the outer catch, which cancels.
                        try {
                            // プログレス開始
                            progress.show(activity, "Loading...")

                            // リンク情報取得
                            linkFacet = LinkFacetRepository(logger).getFacetByURL(linkUrl)
                        } finally {
                            // プログレス終了
                            progress.close()
                        }
                    }
                }

                // プレビューダイアログ表示
                showPreviewDialogAsync(newCommentForApi, linkFacet, facets, onProceed, onCancel)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The error path reports e.message in a short Toast and calls onCancel, so the
                // caller always gets a cancel on failure.
                logger.ee(e)
                Toast.makeText(activity, "Failed to show preview. ${e.message}", Toast.LENGTH_SHORT).show()
                onCancel()
            }
        }
    }
}
