/*
 * Builds and shows a confirmation dialog that previews a tweet before it is posted.
 * showPreviewDialog launches a coroutine on the activity's lifecycle scope. That coroutine runs
 * showPreviewDialogAsync, which asks prepareStatusList for a list of rows and renders them with a
 * timeline adapter in a RecyclerView inside the dialog. The list holds a fake status built from
 * the draft text and, when found in the cache, the replied-to user or status. Screen name, reply
 * data, attached files and account id are all read from the activity, and the dismiss listener
 * calls onCancel unless the positive button already ran onProceed.
 */
package com.fennoria.publish_tw.presenter

import android.content.Context
import android.content.res.Configuration
import android.view.LayoutInflater
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.common.R as CommonResourceR
import com.fennoria.core.ui.EmojiImageGetterForRowAdapter
import com.fennoria.core.ui.RecyclerViewUtil
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.core_tw.listdata.UserListData
import com.fennoria.shared_core.util.TwitterUrlUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.Theme
import com.fennoria.domain_tw.FakeStatusImpl
import com.fennoria.domain_tw.TwitterDBCache
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.public_resource.R as PublicResourceR
import com.fennoria.publish_common.MentionUser
import com.fennoria.publish_tw.R
import com.fennoria.publish_tw.TwitterPublishActivity
import com.fennoria.publish_tw.toMentionUser
import com.fennoria.publish_tw.model.FakeMediaEntityImpl
import com.fennoria.publish_tw.repository.ComposeAccountRepository
import com.fennoria.publish_tw.usecase.ReplyParametersConverterForV1Compat
import com.fennoria.publish_tw.usecase.UserMentionCollector
import com.fennoria.shared_core.TPConfig
import com.fennoria.timeline_renderer_api.TimelineAdapter
import com.fennoria.timeline_renderer_api.TimelineAdapterConfig
import jp.quasatro.util.DisplayUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import jp.quasatro.util.TkUtil
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import twitter4j.MediaEntity
import twitter4j.UserMentionEntity
import java.util.LinkedList

class TwitterPublishPreviewDialogPresenter(private val activity: TwitterPublishActivity) {
    private val logger = MyLogger("[PreviewArea]: ")

    /**
     * Makes the dialog square, with each edge equal to the shorter side of the application area.
     * For example, portrait 1080x2200 gives 1080x1080. Landscape 2200x1080 gives 1080 minus 32dp,
     * which is 984px at a density of 3. It is called only after show() in showPreviewDialogAsync.
     */
    private fun adjustDialogSize(dialog: IconAlertDialog) {
        val size = DisplayUtil.getApplicationAreaSize(activity)
        val w = size.x
        val h = size.y
        val dialogEdgeSize = if (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // landscape は画面が狭いのでちょっと余白をとる
            w.coerceAtMost(h) - TkUtil.dipToPixel(activity, 32)
        } else {
            w.coerceAtMost(h)
        }
        dialog.window?.setLayout(dialogEdgeSize, dialogEdgeSize)
    }


    /**
     * Returns the rows to preview: the fake draft status, plus at most one reply target taken from
     * the cache. It also fills the draft's quote, media, reply and mention fields so that the row
     * renders like a real tweet.
     */
    private suspend fun prepareStatusList(
        forUser: AccountId,
        commentText: String
    ): LinkedList<ListData> {
        // create fake status
        val account = ComposeAccountRepository().getUserAsync(forUser, activity.mScreenName!!)
        // The fake status is stamped with the current time, the draft text and the composing
        // account.
        val previewStatus = FakeStatusImpl(System.currentTimeMillis(), commentText, account)
        val replyData = activity.mReplyData
        val attachmentUrl = replyData.attachmentUrl
        if (attachmentUrl != null) {
            logger.dd { "attachmentUrl: $attachmentUrl" }
            // 添付ツイートのステータスIDを取得する
            val tweetId = TwitterUrlUtil.extractStatusIdFromStatusUrl(attachmentUrl)
            if (tweetId != null) {
                // The quoted tweet comes only from the in-memory cache, so a tweet that was never
                // loaded yields no quote data here.
                val quoteStatus = TwitterDBCache.sStatusCache[tweetId.toLong()]
                previewStatus.setQuotedStatus(quoteStatus)
                logger.dd { "quotedStatus: ${previewStatus.quotedStatusId} ${previewStatus.quotedStatus?.text}" }
            }
        }
        val attachedFiles = activity.mFileAttachDelegate.mAttachedFiles
        if (attachedFiles.isNotEmpty()) {
            // Each attached file is wrapped as a media entity, and the array is left untouched
            // when nothing is attached.
            previewStatus.mediaEntities =
                attachedFiles.map { FakeMediaEntityImpl(it) }.toTypedArray<MediaEntity>()
        }
        val list = LinkedList<ListData>(listOf(StatusListData(previewStatus)))
        // The insert position decides row order. With bottom-first conversations, pos 0 gives
        // [target, draft]. Otherwise pos 1 gives [draft, target].
        var pos = if (TPConfig.showConversationFromBottom.value) 0 else list.size
        // A reply to a user takes precedence: the status id is examined only when inReplyToUserId
        // is not positive.
        if (replyData.inReplyToUserId > 0L) {
            val inReplyToUser = TwitterDBCache.sUserCacheByUserId[replyData.inReplyToUserId]
            if (inReplyToUser != null) {
                logger.d { "inReplyToUserId[${replyData.inReplyToUserId}]" }
                list.add(pos, UserListData(inReplyToUser))
                previewStatus.inReplyToUserId = inReplyToUser.id
                previewStatus.inReplyToScreenName = inReplyToUser.screenName
            } else {
                logger.d { "inReplyToUserId[${replyData.inReplyToUserId}], but not found." }
            }
        } else if (replyData.inReplyToStatusId > 0L) {
            val inReplyToStatus = TwitterDBCache.sStatusCache[replyData.inReplyToStatusId]
            if (inReplyToStatus != null) {
                logger.d { "inReplyToStatusId[${replyData.inReplyToStatusId}]" }
                list.add(pos, StatusListData(inReplyToStatus))
                previewStatus.inReplyToStatusId = inReplyToStatus.id
                // When the cached status has no user, the reply user id falls back to -1 and the
                // screen name to null.
                previewStatus.inReplyToUserId = inReplyToStatus.user?.id ?: -1L
                previewStatus.inReplyToScreenName = inReplyToStatus.user?.screenName
            } else {
                logger.d { "inReplyToStatusId[${replyData.inReplyToStatusId}], but not found." }
            }
        }

        // ユーザーメンションを収集して埋め込み
        val mentionCollector = UserMentionCollector()
        val targetScreenNames = mentionCollector.collectMentionUserScreenNamesFromTweetText(commentText)
        val mentionEntities = mutableListOf<UserMentionEntity>()
        val tweet = commentText
        // cur is the running character offset of the current token. It is valid only because the
        // tokens, laid end to end, reproduce the text. For example, with tokens "hi ", "@a", a
        // mention of a gets start 3 and end 5.
        var cur = 0 // 次のトークンの始まり位置
        for (token in mentionCollector.tokenizeByMention(tweet)) {
            if (token.startsWith("@")) {
                // One entity is added per matching name, so a screen name listed twice in
                // targetScreenNames yields two entities for the same token.
                for (screenName in targetScreenNames) {
                    val target = "@$screenName"
                    if (token == target) {
                        logger.dd { "add at $cur to ${cur + target.length} ($token)" }
                        // The offset is copied into a val because cur keeps changing, while the
                        // anonymous entity's getters must keep returning this token's start.
                        val start = cur
                        mentionEntities.add(object : UserMentionEntity {
                            override fun getStart(): Int = start
                            override fun getEnd(): Int = start + target.length
                            override fun getScreenName(): String = screenName
                            override fun getName(): String = screenName
                            // No user lookup is done for the preview, so the id is -1 and the
                            // display name repeats the screen name.
                            override fun getId(): Long = -1L
                            override fun getText(): String = "@$screenName"
                        })
                    }
                }
            }
            cur += token.length
        }
        previewStatus.userMentionEntities = mentionEntities.toTypedArray()
        for (e in previewStatus.userMentionEntities) {
            logger.dd { "userMentionEntities: ${e.start}, ${e.end}, ${e.text}" }
        }

        // This diagnostic block runs only when both v2 posting and debug mode are on. It
        // overwrites the draft's source with a summary of the reply parameters.
        if (TPConfig.useV2TweetPost.value && TkConfig.debugMode) {
            val inReplyToStatus = if (replyData.inReplyToStatusId > 0L) {
                TwitterDBCache.sStatusCache[replyData.inReplyToStatusId]
            } else null

            val autoPopulateTargetUsers = inReplyToStatus?.let { mentionCollector.collectMentionTargetUsersFromTweet(it) } ?: emptyArray()
            val inReplyToUser = inReplyToStatus?.user?.toMentionUser()

            val params = ReplyParametersConverterForV1Compat(logger)
                .convertParameters(forUser, replyData.inReplyToStatusId, commentText)
            val exUserIdSet = params.excludeReplyUserIds

            val exUser = mutableListOf<MentionUser>()
            // Each excluded id is kept only if it matches one of the auto-populated users of the
            // replied-to status. Ids without a match are dropped from the summary.
            for (exUserId in exUserIdSet) {
                autoPopulateTargetUsers
                    .firstOrNull { u -> u.id == exUserId }
                    ?.let { exUser.add(it) }
            }
            val msgHead = """
                [debug info]
                - 返信先id=${params.inReplyToTweetId}

                """.trimIndent()
            // The reply details are appended only when the converted parameters carry a reply
            // tweet id. Otherwise only the header is used.
            val msgReplyTo = params.inReplyToTweetId?.let { _ ->
                """
                - 返信先=${inReplyToUser?.let { "@" + it.screenName } ?: ""}
                - 自動返信対象(auto populate)=${autoPopulateTargetUsers.joinToString(",") { "@" + it.screenName }}
                - ツイートの返信対象=${targetScreenNames.joinToString(",") { "@$it" }}
                - 除外対象=${exUser.joinToString(",") { "@" + it.screenName }}
                FennoRia for Android
                """.trimIndent()
            } ?: ""
            logger.dd { msgHead + msgReplyTo }
            previewStatus.source = msgHead + msgReplyTo
        }

        return list
    }

    /**
     * Suspends while the status list is prepared, then builds, shows and resizes the dialog on the
     * calling coroutine.
     */
    private suspend fun showPreviewDialogAsync(commentText: String, onProceed: () -> Unit, onCancel: () -> Unit) {
        val dialogBuilder = activity.createIconAlertDialogBuilderFromIconProvider()
        dialogBuilder.setTitle(PublicResourceR.string.publish_post_confirm_tw)

        val forUser = activity.myAccountId
        val list = prepareStatusList(forUser, commentText)

        // inflate result layout
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(R.layout.dialog_tweet_preview, null)

        // setup recycler view
        val recyclerView = layout.findViewById<RecyclerView>(R.id.list)
        RecyclerViewUtil.setupRecyclerView(recyclerView, activity)

        // forRow 関係
        val adapterConfig = TimelineAdapterConfig()
        // Tapping media is the only row interaction wired here. It opens the media of the tapped
        // row at the tapped index.
        adapterConfig.onRowClickListeners = TimelineAdapter.OnRowClickListeners(
            onClickMediaListener = { _, listData, position, positionInMedia ->
                logger.i("onClickRowListener.onClickPicture, [$position][${listData.type}]")
                activity.mediaUrlPresenter.openMediaOfListData(activity, listData, positionInMedia)
            }
        )
        adapterConfig.myUserId = forUser
        adapterConfig.enableMute = false
        val adapter = activity.timelineAdapterProvider.createTimelineAdapter(
            activity,
            null,
            forUser.withTwitterInstance,
            list,
            adapterConfig,
            logger,
            Theme.currentTheme
        )
        // The image getter needs the adapter instance, so it can only be built after
        // createTimelineAdapter returns.
        adapterConfig.mImageGetter = EmojiImageGetterForRowAdapter(activity, adapter)
        recyclerView.adapter = adapter
        if (TPConfig.showConversationFromBottom.value) {
            // In bottom-first mode the draft is the last row, because any reply target was
            // inserted at index 0, so the list starts scrolled to it.
            recyclerView.scrollToPosition(adapter.itemCount - 1)
        }

        dialogBuilder.setView(layout)
        // This flag is shared by the positive button and the dismiss listener so that a confirmed
        // dialog does not also report cancellation when it closes.
        var proceeded = false
        dialogBuilder.setPositiveButton(CommonResourceR.string.common_yes) {
            // 続行
            onProceed()
            proceeded = true
        }
        // The "no" button has no handler of its own. Closing the dialog through it reaches
        // onCancel via the dismiss listener.
        dialogBuilder.setNeutralButton(CommonResourceR.string.common_no)
        dialogBuilder.setOnDismissListener {
            if (proceeded) {
                // すでにコールバックを実行しているので何もしない
            } else {
                onCancel()
            }
        }
        val dialog = dialogBuilder.create()
        dialog.show()
        // The dialog is resized only after show() has been called on it.
        adjustDialogSize(dialog)
    }

    /**
     * Public entry point. It returns immediately, and the dialog and callbacks follow later on the
     * lifecycle scope, which is tied to the activity's lifecycle.
     */
    fun showPreviewDialog(commentText: String, onProceed: () -> Unit, onCancel: () -> Unit) {
        activity.lifecycleScope.launch {
            try {
                showPreviewDialogAsync(commentText, onProceed, onCancel)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.ee(e)
                Toast.makeText(
                    activity,
                    "Failed to show preview. ${e.message}", Toast.LENGTH_SHORT
                ).show()
                // After a failure the caller is still told the post was cancelled, so it never
                // waits for a decision that cannot come.
                onCancel()
            }
        }
    }
}
