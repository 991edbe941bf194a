/*
 * Builds and shows a confirmation preview of a Mastodon post before it is published, using the
 * compose screen's current account, reply, quote, visibility and attachment state. The public
 * entry point launches a coroutine on the activity's lifecycle scope. That coroutine loads the
 * user profile and the instance's custom emojis off the main thread, then assembles a list of
 * UniversalPost items and a bullet-point message. Both go into a
 * PreviewUniversalPostDialogFragment, which fires the caller's proceed or cancel callback.
 */
package com.fennoria.publish_mst.presenter

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.core_fediverse.MstEmojisRepository
import com.fennoria.core_fediverse.MstUtil
import com.fennoria.core_fediverse.repository.MstStatusRepository
import com.fennoria.core_fediverse.toUniversalPost
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.ServiceType
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.public_resource.R as PublicResourceR
import com.fennoria.publish_common.ui.PreviewUniversalPostContentUIState
import com.fennoria.publish_common.ui.PreviewUniversalPostDialogFragment
import com.fennoria.publish_mst.MastodonPublishActivity
import com.fennoria.shared_api.RenderMediaEntity
import com.fennoria.shared_core.universal_post.IconResOrUrl
import com.fennoria.shared_core.universal_post.UniversalPost
import com.fennoria.shared_core.universal_post.UniversalUser
import com.fennoria.shared_core.util.AccountLoader
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mastodon4j.api.entity.Status
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.Date

/**
 * Holds no state of its own apart from the logger and the injected emoji helper. Every preview
 * reads the activity's fields afresh at the moment it is built.
 */
class MastodonPublishPreviewDialogPresenter(private val activity: MastodonPublishActivity) : KoinComponent {
    private val logger = activity.logger
    private val emojiHelper by inject<EmojiHelper>()

    /**
     * Any failure while fetching is logged and turned into null. A reply or quote that cannot be
     * fetched is therefore simply left out of the preview rather than aborting it.
     */
    private suspend fun getStatus(statusId: String, myAccountIdWIN: AccountIdWIN): Status? {
        return try {
            MstStatusRepository(logger).getAsync(statusId, myAccountIdWIN)
        } catch (e: Exception) {
            logger.ee(e)
            null
        }
    }

    private suspend fun showPreviewDialogAsync(
        tootText: String,
        spoilerText: String,
        onPostRequested: () -> Unit,
        onCancel: () -> Unit
    ) {
        val myAccountIdWIN = activity.myAccountIdWIN
        val account = activity.accountRepository.getAccountByAccountId(myAccountIdWIN)
        // With no stored account the dialog is never shown. The method returns after the toast,
        // and onCancel is invoked.
        if (account == null) {
            logger.ee("account not found. myAccountIdWIN=$myAccountIdWIN")
            Toast.makeText(activity, "account not found. myAccountIdWIN=$myAccountIdWIN", Toast.LENGTH_SHORT).show()
            onCancel()
            return
        }

        // ユーザ情報のロード (絵文字付き)
        val userWrap = withContext(Dispatchers.IO) {
            // The user wrap may be null. Every later use falls back to a placeholder name or to
            // the account's stored screen name.
            AccountLoader(logger, null).loadUserWrap(
                accountId = myAccountIdWIN,
                screenName = account.screenNameWIN,
                serviceType = ServiceType.Mastodon
            )
        }

        // UniversalPost へ変換
        val posts = mutableListOf<UniversalPost>()

        // # コメント文の中に含まれる絵文字ショートコードのリストを取得
        val statusText = "${userWrap?.name ?: "your user name"} ${
            if (activity.mReplyData.spoilerEnabled) {
                "$spoilerText "
            } else {
                ""
            }
        }$tootText"
        // The scanned text joins the display name, the spoiler (only when CW is enabled) and the
        // body. Shortcodes used in the user's display name therefore also count toward the emoji
        // list below.
        val shortCodeList = MstUtil.extractEmojiShortCodeList(statusText, ServiceType.Mastodon)

        // # インスタンスの絵文字一覧を取得
        val shortCodeToEmojiUrlListBeforeFiltering = withContext(Dispatchers.IO) {
            try {
                // A failed emoji fetch yields an empty list. No instance emoji then matches, so
                // the custom-emoji warning is not shown.
                MstEmojisRepository(logger, activity.mScreenNameWIN.instanceName).loadAsyncAsTPEmoji(false) // 絵文字リストは新規に取得する
            } catch (e: Exception) {
                logger.ee(e)
                listOf()
            }
        }
        logger.dd { "allEmojis=${shortCodeToEmojiUrlListBeforeFiltering.size}, shortCodeList(${shortCodeList.size})=${shortCodeList.joinToString(",")}, user[${userWrap?.name}]" }

        // # インスタンスの絵文字一覧から、コメント文の中に含まれる絵文字ショートコードのみを抜き出す
        val userEmojiList = shortCodeToEmojiUrlListBeforeFiltering.filter { shortCodeList.contains(it.shortcode) }

        val hasUserCustomEmoji = userEmojiList.isNotEmpty()

        val user = UniversalUser(
            name = userWrap?.name ?: "your user name",
            screenName = userWrap?.screenName ?: account.screenName.rawValue,
            userIconResOrUrl = userWrap?.avatarUrl?.let { IconResOrUrl.IconUrl(it) },
            userColor = ColorLabel.getUserColor(
                activity.mScreenNameWIN.instanceName,
                myAccountIdWIN.accountId.rawValue
            ),
            userCustomEmojiList = userEmojiList,
        )

        // Post本文
        val attachedFiles = activity.mFileAttachDelegate.mAttachedFiles
        // The compose preview is added first, so it is always posts[0]. The quote step below
        // relies on that index.
        posts.add(
            UniversalPost(
                postKey = "preview",
                user = user,
                summary = if (activity.mReplyData.spoilerEnabled) spoilerText else null,
                text = tootText,
                createdAt = Date(),
                mediaList = if (attachedFiles.isEmpty()) {
                    emptyList()
                } else {
                    attachedFiles.map {
                        // Each attached file is rendered from its full path URI, so the preview
                        // shows local files rather than uploaded media.
                        RenderMediaEntity(it.fullPathUri())
                    }
                },
                null,
                quotedPost = null,
                isCW = true,
                false,
                false,
                emojiList = userEmojiList,
            )
        )

        // メッセージ
        val msgBuilder = StringBuilder()

        // 返信先
        if (activity.mReplyData.inReplyToStatusId != null && activity.mReplyData.quoteId == null) {
            // The reply target is shown only when there is no quote. When both ids are set, the
            // quote takes precedence.
            val statusId = activity.mReplyData.inReplyToStatusId!!
            // The fetched reply becomes a second post after the preview, and its author's screen
            // name goes into the message.
            getStatus(statusId, myAccountIdWIN)?.let {
                val replyingToPost = it.toUniversalPost(myAccountIdWIN)
                posts.add(replyingToPost)
                msgBuilder.append("* ${"Reply to @"}${replyingToPost.user.screenName}")
                msgBuilder.append("\n")
            }
        }

        // 引用
        activity.mReplyData.quoteId?.let {
            // The quoted status is nested inside the preview post by copying posts[0] with
            // quotedPost replaced, rather than being added as a separate list item.
            getStatus(it, myAccountIdWIN)?.let { quotedStatus ->
                posts[0] = posts[0].copy(quotedPost = quotedStatus.toUniversalPost(myAccountIdWIN))
            }
            // This line is appended even when fetching the quoted status failed. The user still
            // sees that a quote is attached.
            msgBuilder.append("* ${activity.getString(PublicResourceR.string.publish_has_quote)}")
            msgBuilder.append("\n")
        }

        // 公開範囲
        val visibility = activity.mReplyData.visibility
        // The visibility line is always present, so the message is never empty.
        msgBuilder.append("* ${activity.getString(Mastodon4jUtil.getVisibilityStringRes(visibility))}")
        msgBuilder.append("\n")

        // 添付ファイルがある場合
        if (activity.mFileAttachDelegate.mAttachedFiles.isNotEmpty()) {
            msgBuilder.append("* ${activity.getString(PublicResourceR.string.publish_attached_files)}: ${activity.mFileAttachDelegate.mAttachedFiles.size}")
            msgBuilder.append("\n")
        }

        // コメント文にインスタンスのカスタム絵文字が含まれる場合
        if (hasUserCustomEmoji) {
            // Shown only when at least one instance emoji matched the text, to flag that custom
            // emoji is in use.
            msgBuilder.append("* ${activity.getString(PublicResourceR.string.publish_emoji_warning)}")
            msgBuilder.append("\n")
        }

        // A non-null edit id switches the confirm button to the edit label instead of the post
        // label.
        val positiveLabel = if (activity.mReplyData.editStatusId != null) {
            activity.getString(PublicResourceR.string.publish_toot_edit_confirm)
        } else {
            activity.getString(PublicResourceR.string.publish_post_confirm_mastodon)
        }

        // ContentUI状態を生成して渡す
        val contentUIState = PreviewUniversalPostContentUIState(
            positiveButtonLabel = positiveLabel,
            posts = posts,
            message = msgBuilder.toString().trim(),
            adLabel = if (activity.publishDelegate.afterComposeBannerAdDelegate.prepared)
                activity.getString(PublicResourceR.string.after_publish_ad_notice_message)
            else null,
            emojiHelper = emojiHelper,
        )

        // The callbacks are passed straight through, so the dialog decides whether onPostRequested
        // or onCancel runs.
        val postDialog = PreviewUniversalPostDialogFragment.newInstance(
            account = account,
            contentUIState = contentUIState,
            onPostRequested = onPostRequested,
            onCancel = onCancel,
        )
        // This runs inside the coroutine after the suspending loads. It uses the activity's
        // support fragment manager with a fixed tag.
        postDialog.show(activity.supportFragmentManager, "MastodonPublishPreviewDialogPresenter")
    }

    fun showPreviewDialog(
        commentText: String,
        spoilerText: String,
        onProceed: () -> Unit,
        onCancel: () -> Unit
    ) {
        // The launch is bound to the activity lifecycle, so the work is tied to that activity's
        // lifecycle.
        activity.lifecycleScope.launch {
            try {
                showPreviewDialogAsync(
                    tootText = commentText,
                    spoilerText = spoilerText,
                    onPostRequested = onProceed,
                    onCancel = onCancel
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any exception escaping the preview build is logged and shown as a toast.
                // onCancel is then called so the caller leaves its waiting state.
                logger.ee(e)
                Toast.makeText(activity, "Failed to show preview. ${e.message}", Toast.LENGTH_SHORT).show()
                onCancel.invoke()
            }
        }
    }
}
