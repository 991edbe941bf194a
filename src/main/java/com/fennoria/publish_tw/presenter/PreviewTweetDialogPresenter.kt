/*
 * Shows a square confirmation dialog that previews a tweet before it is sent. showPreviewDialog
 * launches showPreviewDialogAsync in the activity's lifecycle scope. That method gets rows from
 * prepareStatusList, puts them in a RecyclerView through a timeline adapter, then shows and sizes
 * the dialog. prepareStatusList builds a fake status from the composed text, attached files, a
 * cached quoted tweet, a cached reply target and mention entities computed from the text. The
 * caller's onProceed runs on the positive button, and onCancel runs when the dialog closes without
 * proceeding or when building the preview throws.
 */
package com.fennoria.publish_tw.presenter

import android.content.Context
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.graphics.component1
import androidx.core.graphics.component2
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.common.R as CommonResources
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
import com.fennoria.public_resource.R as PublicResourceIds
import com.fennoria.publish_tw.R as AppResources
import com.fennoria.publish_tw.TweetComposeActivity
import com.fennoria.publish_tw.model.FakeMediaEntityImpl
import com.fennoria.publish_tw.repository.ComposeAccountRepository
import com.fennoria.publish_tw.toMentionUser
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

/**
 * Reads the activity's compose state (screen name, reply data, attachments, account id) each time
 * a preview is built, and keeps no state of its own besides the logger.
 */
class PreviewTweetDialogPresenter(private val activity: TweetComposeActivity) {
    private val logger = MyLogger("[PreviewArea]: ")

    /**
     * Called right after show(). For example, a 1080x1920 portrait area gives a 1080x1080 window.
     */
    private fun adjustDialogSize(dialog: IconAlertDialog) {
        val (w, h) = DisplayUtil.getApplicationAreaSize(activity)
        val isLandscape = activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // The square's side is the shorter screen dimension, with 32dp taken off in landscape.
        val side = if (isLandscape) {
            w.coerceAtMost(h) - TkUtil.dipToPixel(activity, 32)
        } else {
            w.coerceAtMost(h)
        }
        dialog.window?.setLayout(side, side)
    }

    /**
     * Returns the preview status alone, or with one reply-target row placed before or after it. A
     * null mScreenName throws here, and showPreviewDialog catches that as a failed preview.
     */
    private suspend fun prepareStatusList(accountId: AccountId, commentText: String): LinkedList<ListData> {
        val composeAccountRepository = ComposeAccountRepository()
        val myUser = composeAccountRepository.getUserAsync(accountId, activity.mScreenName!!)
        val statusImpl = FakeStatusImpl(System.currentTimeMillis(), commentText, myUser)
        val replyData = activity.mReplyData

        // Preview: 引用ツイートからStatusを取得できる場合にはデータを追加
        replyData.attachmentUrl?.let { attachmentUrl ->
            logger.dd { "attachmentUrl: $attachmentUrl" }
            // Only a URL from which a status id can be extracted leads to a cache lookup; any
            // other attachment URL adds nothing.
            TwitterUrlUtil.extractStatusIdFromStatusUrl(attachmentUrl)?.let { quoteTweetId ->
                statusImpl.setQuotedStatus(TwitterDBCache.sStatusCache[quoteTweetId.toLong()])
                logger.dd { "quotedStatus: ${statusImpl.quotedStatusId} ${statusImpl.quotedStatus?.text}" }
            }
        }

        // Preview: 添付ファイル
        val attachedFiles = activity.mFileAttachDelegate.mAttachedFiles
        // Media entities are set only when there are attachments, one fake entity per attached
        // file.
        if (attachedFiles.isNotEmpty()) {
            statusImpl.setMediaEntities(attachedFiles.map { FakeMediaEntityImpl(it) }.toTypedArray<MediaEntity>())
        }
        val statusListData = StatusListData(statusImpl)
        val previewTweetList = LinkedList<ListData>(listOf(statusListData))
        // With bottom-up conversations the reply target goes at index 0, above the preview.
        // Otherwise it goes at index 1 (the current size), below it.
        var insertIndex = if (TPConfig.showConversationFromBottom.value) 0 else previewTweetList.size
        // A user reply wins over a status reply, so at most one extra row is added. An id that is
        // not in the cache only logs and adds nothing.
        if (replyData.inReplyToUserId > 0) {
            val user = TwitterDBCache.sUserCacheByUserId[replyData.inReplyToUserId]
            if (user != null) {
                logger.d("inReplyToUserId[${replyData.inReplyToUserId}]")
                previewTweetList.add(insertIndex, UserListData(user))
                statusImpl.setInReplyToUserId(user.id)
                statusImpl.setInReplyToScreenName(user.screenName)
            } else {
                logger.d("inReplyToUserId[${replyData.inReplyToUserId}], but not found.")
            }
        } else if (replyData.inReplyToStatusId > 0) {
            val status = TwitterDBCache.sStatusCache[replyData.inReplyToStatusId]
            if (status != null) {
                logger.d("inReplyToStatusId[${replyData.inReplyToStatusId}]")
                previewTweetList.add(insertIndex, StatusListData(status))
                statusImpl.setInReplyToStatusId(status.id)
                // -1 stands in when the cached status has no user.
                statusImpl.setInReplyToUserId(status.user?.id ?: -1L)
                statusImpl.setInReplyToScreenName(status.user?.screenName)
            } else {
                logger.d("inReplyToStatusId[${replyData.inReplyToStatusId}], but not found.")
            }
        }

        // preview entities collecting
        val collector = UserMentionCollector()
        val screenNames = collector.collectMentionUserScreenNamesFromTweetText(commentText)
        val entities = mutableListOf<UserMentionEntity>()
        var offset = 0
        // offset sums the token lengths, so starts match character positions only if the tokens
        // cover the text exactly. For example, tokens "hi " and "@bob" give an entity from 3 to 7.
        collector.tokenizeByMention(commentText).forEach { text ->
            if (text.startsWith("@")) {
                // A token yields an entity only when it equals "@" plus a collected screen name.
                // One entity is added for each matching entry.
                screenNames.forEach { screenName ->
                    val mentionText = "@$screenName"
                    if (text == mentionText) {
                        logger.dd { "add at $offset to ${offset + mentionText.length} ($text)" }
                        // エンティティ生成時点の位置を保持する
                        val start = offset
                        entities.add(
                            object : UserMentionEntity {
                                override fun getScreenName(): String {
                                    return screenName
                                }

                                override fun getName(): String? {
                                    return screenName
                                }

                                // No user data exists here, so the id is -1 and the display name
                                // repeats the screen name.
                                override fun getId(): Long {
                                    return -1
                                }

                                override fun getText(): String {
                                    return mentionText
                                }

                                override fun getStart(): Int {
                                    return start
                                }

                                override fun getEnd(): Int {
                                    return start + mentionText.length
                                }
                            })
                    }
                }
            }
            offset += text.length
        }
        statusImpl.setUserMentionEntities(entities.toTypedArray())
        statusImpl.userMentionEntities.forEach {
            logger.dd { "userMentionEntities: ${it.start}, ${it.end}, ${it.text}" }
        }

        // Runs only when both the v2 posting setting and debug mode are on. It writes reply
        // diagnostics into the status source, which shows in the preview row.
        if (TPConfig.useV2TweetPost.value && TkConfig.debugMode) {
            // デバッグ用: 返信先、返信対象、除外対象を source に表示する
            val inReplyToStatus = if (replyData.inReplyToStatusId > 0) {
                TwitterDBCache.sStatusCache[replyData.inReplyToStatusId]
            } else {
                null
            }
            // Falls back to an empty array when there is no cached reply status, so the joins
            // below print nothing.
            val inReplyToAllMentionTargets = inReplyToStatus?.let {
                collector.collectMentionTargetUsersFromTweet(inReplyToStatus)
            } ?: emptyArray()

            val replyToUser = (inReplyToStatus?.user)?.toMentionUser()
            val v2ReplyParameters = ReplyParametersConverterForV1Compat(logger).convertParameters(
                accountId,
                replyData.inReplyToStatusId,
                commentText
            )
            // Keeps only the excluded ids that match a mention target of the replied status. Ids
            // with no match are dropped.
            val excludedTargets = v2ReplyParameters.excludeReplyUserIds.mapNotNull { id ->
                inReplyToAllMentionTargets.find { it.id == id }
            }
            val source = """
                [debug info]
                - 返信先id=${v2ReplyParameters.inReplyToTweetId}
                
                """.trimIndent()
            // The reply lines are appended only when the converter produced a reply tweet id.
            val replyDetails = when (v2ReplyParameters.inReplyToTweetId) {
                null -> ""
                else -> """
                - 返信先=${replyToUser?.let { "@${it.screenName}" } ?: ""}
                - 自動返信対象(auto populate)=${inReplyToAllMentionTargets.joinToString(",") { "@${it.screenName}" }}
                - ツイートの返信対象=${screenNames.joinToString(",") { "@$it" }}
                - 除外対象=${excludedTargets.joinToString(",") { "@${it.screenName}" }}
                FennoRia for Android
                """.trimIndent()
            }
            logger.dd { source + replyDetails }
            statusImpl.setSource(source + replyDetails)
        }

        return previewTweetList
    }

    /**
     * Order matters: the rows are prepared (suspending) before inflation, and the dialog is sized
     * only after show().
     */
    private suspend fun showPreviewDialogAsync(commentText: String, onProceed: () -> Unit, onCancel: () -> Unit) {
        // アラートダイアログの構築処理
        val alertDialogBuilder = activity.createIconAlertDialogBuilderFromIconProvider()
        alertDialogBuilder.setTitle(PublicResourceIds.string.write_view_tweet_confirm)

        val myAccountId = activity.myAccountId
        val statusList = prepareStatusList(myAccountId, commentText)

        // プレビュー表示の準備
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(AppResources.layout.dialog_tweet_preview, null as ViewGroup?)
        // The non-null assertion throws if the layout has no view with this id, and the caller
        // turns that into a failed preview.
        val recyclerView = layout.findViewById<RecyclerView>(AppResources.id.list)!!
        // RecyclerView の設定
        RecyclerViewUtil.setupRecyclerView(recyclerView, activity)

        val adapterConfig = TimelineAdapterConfig()
        adapterConfig.onRowClickListeners = TimelineAdapter.OnRowClickListeners(
            onClickPicture = { _, rowData, position, mediaIndex ->
                logger.i("onClickRowListener.onClickPicture, [$position][${rowData.type}]")
                activity.mediaUrlPresenter.openMediaOfListData(activity, rowData, mediaIndex)
            })
        adapterConfig.myUserId = myAccountId
        // Muting is turned off so the user's own preview and its reply target are never hidden.
        adapterConfig.enableMute = false
        val twitterAdapter = activity.timelineAdapterProvider.createTimelineAdapter(
            activity, null,
            myAccountId.withTwitterInstance,
            statusList, adapterConfig, logger, Theme.currentTheme
        )
        // The image getter needs the adapter, so it is assigned to the config after the adapter is
        // created.
        adapterConfig.mImageGetter = EmojiImageGetterForRowAdapter(activity, twitterAdapter)
        recyclerView.adapter = twitterAdapter
        // In bottom-up mode the preview is the last row, for example position 1 of 2, so scrolling
        // there shows it.
        if (TPConfig.showConversationFromBottom.value) { // 末尾へスクロールさせる
            val lastPosition = twitterAdapter.itemCount - 1
            recyclerView.scrollToPosition(lastPosition)
        }

        alertDialogBuilder.setView(layout)
        // The positive button sets this flag, so the dismiss listener does not also report a
        // cancel. Any other way of closing leaves it false and calls onCancel.
        var sent = false
        alertDialogBuilder.setPositiveButton(CommonResources.string.common_yes) {
            onProceed()
            sent = true
        }
        // No click listener is given, so "no" just closes the dialog and goes through the dismiss
        // listener.
        alertDialogBuilder.setNeutralButton(CommonResources.string.common_no)
        alertDialogBuilder.setOnDismissListener {
            if (!sent) {
                onCancel()
            }
        }
        val dialog = alertDialogBuilder.create()
        dialog.show()

        // ダイアログのサイズを調整する
        adjustDialogSize(dialog)
    }

    /**
     * Returns at once. The dialog is built in the activity's lifecycle scope, so that work stops
     * if the activity is destroyed.
     */
    fun showPreviewDialog(commentText: String, onProceed: () -> Unit, onCancel: () -> Unit) {
        activity.lifecycleScope.launch {
            try {
                showPreviewDialogAsync(commentText, onProceed, onCancel)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.ee(e)
                Toast.makeText(activity, "Failed to show preview. " + e.message, Toast.LENGTH_SHORT).show()
                onCancel()
            }
        }
    }
}
