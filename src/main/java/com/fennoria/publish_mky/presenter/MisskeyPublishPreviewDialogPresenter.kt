/*
 * Builds and shows a confirmation preview of a Misskey post before it is published.
 * showPreviewDialog starts a coroutine on the activity's lifecycle scope and hands off to
 * showPreviewDialogAsync. That method resolves the account and user, loads the instance's custom
 * emoji and builds a small timeline of the draft plus any reply target. It also collects warning
 * lines and passes everything to PreviewUniversalPostDialogFragment. All draft state is read
 * directly from MisskeyPublishActivity: reply data, attached files, screen name and the publish
 * delegate.
 */
package com.fennoria.publish_mky.presenter

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.core_fediverse.MstUtil
import com.fennoria.core_fediverse.repository.MkyEmojisRepository
import com.fennoria.core_fediverse.repository.MkyNoteRepository
import com.fennoria.core_fediverse.toTPEmoji
import com.fennoria.core_fediverse.toUniversalPost
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.ServiceType
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.public_resource.R as PublicResourceR
import com.fennoria.publish_common.ui.PreviewUniversalPostContentUIState
import com.fennoria.publish_common.ui.PreviewUniversalPostDialogFragment
import com.fennoria.publish_mky.MisskeyPublishActivity
import com.fennoria.shared_api.RenderMediaEntity
import com.fennoria.shared_core.universal_post.IconResOrUrl
import com.fennoria.shared_core.universal_post.UniversalPost
import com.fennoria.shared_core.universal_post.UniversalUser
import com.fennoria.shared_core.util.AccountLoader
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import misskey4j.entity.Emoji
import misskey4j.entity.Note
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.Date

class MisskeyPublishPreviewDialogPresenter(private val activity: MisskeyPublishActivity) : KoinComponent {
    internal val logger = activity.logger
    /**
     * Injected through Koin and only forwarded to the dialog's UI state for emoji rendering.
     */
    private val emojiHelper: EmojiHelper by inject()

    private suspend fun getNote(
        noteId: String,
        accountIdWIN: AccountIdWIN
    ): Note? {
        // Any fetch error is logged and turned into null, so an unreachable reply or quote target
        // is left out of the preview instead of aborting it.
        return try {
            MkyNoteRepository(logger).getAsync(noteId, accountIdWIN)
        } catch (e: Exception) {
            logger.ee(e)
            null
        }
    }

    fun showPreviewDialog(
        commentText: String,
        spoilerText: String,
        onProceed: () -> Unit,
        onCancel: () -> Unit,
    ) {
        // The coroutine is bound to the activity's lifecycle, so it is cancelled if the activity
        // is destroyed before the dialog appears.
        activity.lifecycleScope.launch {
            try {
                showPreviewDialogAsync(commentText, spoilerText, onProceed, onCancel)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.ee(e)
                Toast.makeText(activity, "Failed to show preview. ${e.message}", Toast.LENGTH_SHORT).show()
                // On an exception the caller gets onCancel, so a pending publish flow is always
                // resolved one way or the other when this path fails.
                onCancel()
            }
        }
    }

    private suspend fun showPreviewDialogAsync(
        newText: String,
        spoilerText: String,
        onPositiveButtonClicked: () -> Unit,
        onNegativeButtonClicked: () -> Unit,
    ) {
        val accountIdWIN = activity.myAccountIdWIN
        // If no stored account matches, a toast is shown and the method returns without opening a
        // dialog, calling onNegativeButtonClicked.
        val tpAccount = activity.accountRepository.getAccountByAccountId(accountIdWIN)
        if (tpAccount == null) {
            val errorMessage = "account not found. myAccountIdWIN=$accountIdWIN"
            logger.ee(errorMessage)
            Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show()
            onNegativeButtonClicked()
            return
        }
        // User loading runs on Dispatchers.Default to keep it off the main thread; a null result
        // ends the preview the same way a missing account does.
        val userWrap = withContext(Dispatchers.Default) {
            AccountLoader(logger, null).loadUserWrap(accountIdWIN, tpAccount.screenNameWIN, ServiceType.Misskey)
        }
        if (userWrap == null) {
            logger.ee("user not found. myAccountIdWIN=$accountIdWIN")
            Toast.makeText(activity, "account not found. myAccountIdWIN=$accountIdWIN", Toast.LENGTH_SHORT).show()
            onNegativeButtonClicked()
            return
        }

        val universalPosts: MutableList<UniversalPost> = ArrayList()

        // This text is only used to find emoji shortcodes, so the display name, the spoiler (when
        // enabled) and the body all count. For example, name ":cat: Ann" with body "hi :wave:"
        // yields codes from both parts.
        val text = buildString {
            append(userWrap.name)
            append(" ")

            if (activity.mReplyData.spoilerEnabled) {
                append(spoilerText)
                append(" ")
            }
            append(newText)
        }
        // Shortcodes are taken from the combined text, so a code appearing in both the name and
        // the body may be listed twice.
        val shortCodeList: Array<String> = MstUtil.extractEmojiShortCodeList(text, ServiceType.Misskey)

        //---------------------------------------------------
        // emoji
        //---------------------------------------------------
        val instanceName = activity.mScreenNameWIN.instanceName
        // A null result or any exception falls back to an empty map, so the preview still opens,
        // only without custom emoji.
        val emojis: Map<String, Emoji> = withContext(Dispatchers.Default) {
            try {
                MkyEmojisRepository(
                    logger,
                    instanceName
                ).loadEmojisAsMap() ?: emptyMap()
            } catch (e: Exception) {
                logger.ee(e)
                emptyMap()
            }
        }
        // Codes the instance does not define are dropped by mapNotNull. The same resolved list is
        // given to both the user and the post.
        val usedEmojiTPEmojiList =
            shortCodeList.mapNotNull { emojis[it]?.toTPEmoji }
        logger.dd { "allEmojis=${emojis.size}, shortCodeList(${shortCodeList.size})=${shortCodeList.joinToString(",")}, user[${userWrap.name}]" }
        // post preview
        val attachedFiles = activity.mFileAttachDelegate.mAttachedFiles
        // The draft always goes in first at index 0. The quote step below replaces that slot, and
        // a reply target is appended after it.
        universalPosts.add(
            UniversalPost(
                "preview",
                UniversalUser(
                    name = userWrap.name,
                    screenName = userWrap.screenName,
                    avatarUrl = userWrap.avatarUrl?.let { avatarUrl -> IconResOrUrl.IconUrl(avatarUrl) },
                    color = ColorLabel.getUserColor(instanceName, accountIdWIN.accountId.rawValue),
                    emojis = usedEmojiTPEmojiList,
                ),
                if (activity.mReplyData.spoilerEnabled) {
                    // The spoiler is passed only when the reply data has it enabled; otherwise the
                    // post carries no spoiler at all.
                    spoilerText
                } else {
                    null
                },
                newText,
                Date(),
                if (attachedFiles.isEmpty()) {
                    emptyList()
                } else {
                    // Each attachment is shown by its full-path URI, so local files appear before
                    // they are uploaded.
                    attachedFiles.map { attachedMedia ->
                        RenderMediaEntity(
                            mediaUrl = attachedMedia.fullPathUri()
                        )
                    }
                },
                null,
                null,
                true,
                false,
                false,
                null,
                null,
                0,
                usedEmojiTPEmojiList,
                true,
            )
        )

        // warning
        val warnings = buildString {
            // reply to
            if (activity.mReplyData.inReplyToStatusId != null && activity.mReplyData.quoteId == null) {
                // A reply target is shown only when there is no quote, so if both ids are set the
                // quote takes precedence.
                val inReplyTo = getNote(activity.mReplyData.inReplyToStatusId!!, accountIdWIN)
                if (inReplyTo != null) {
                    val universalPost = inReplyTo.toUniversalPost(accountIdWIN)
                    universalPosts.add(universalPost)
                    appendLine("* Reply to @" + universalPost.user.screenName)
                }
            }
            // quote
            if (activity.mReplyData.quoteId != null) {
                val quoted = getNote(activity.mReplyData.quoteId!!, accountIdWIN)
                if (quoted != null) {
                    // The draft at index 0 is replaced by a copy carrying the quoted note; the
                    // quote warning below is added even when the fetch returns null.
                    universalPosts[0] = universalPosts[0].copy(quotedPost = quoted.toUniversalPost(accountIdWIN))
                }
                appendLine("* " + activity.getString(PublicResourceR.string.publish_has_quote))
            }

            // channel
            if (activity.mReplyData.channelId != null) {
                // The channel line uses channelName as stored, even though only channelId is
                // checked for null.
                appendLine("* " + activity.getString(PublicResourceR.string.pane_name_channel) + ": " + activity.mReplyData.channelName)
            }

            // visibility
            val visibility = activity.mReplyData.visibility
            // Visibility is always listed, so the trimmed warnings are never empty.
            appendLine("* " + activity.getString(Misskey4jUtil.getVisibilityStringRes(visibility)))

            // attached files
            if (activity.mFileAttachDelegate.mAttachedFiles.isNotEmpty()) {
                appendLine("* " + activity.getString(PublicResourceR.string.publish_attached_files) + ": " + activity.mFileAttachDelegate.mAttachedFiles.size)
            }

            // emojis
            if (usedEmojiTPEmojiList.isNotEmpty()) {
                // This warning appears only when at least one shortcode resolved to an instance
                // emoji.
                appendLine("* " + activity.getString(PublicResourceR.string.publish_emoji_warning))
            }
        }

        // 作成中のメッセージ
        val creatingMessage = activity.getString(PublicResourceR.string.publish_post_confirm_misskey)

        // サードパーティ投稿完了時広告
        val afterPublishAdMessage = if (activity.publishDelegate.afterComposeBannerAdDelegate.prepared) {
            // The footer notice is set only when the post-compose banner ad is already prepared;
            // otherwise the dialog gets no footer text.
            activity.getString(PublicResourceR.string.after_publish_ad_notice_message)
        } else {
            null
        }

        // ui state
        val uiState = PreviewUniversalPostContentUIState(
            creatingMessage = creatingMessage,
            timelineData = universalPosts,
            warnings = warnings.trim(),
            footerText = afterPublishAdMessage,
            emojiHelper = emojiHelper,
        )

        // show dialog
        PreviewUniversalPostDialogFragment.newInstance(tpAccount, uiState, onPositiveButtonClicked, onNegativeButtonClicked)
            .show(activity.supportFragmentManager, "MisskeyPublishPreviewDialogPresenter")
    }
}
