/*
 * Shows a confirmation dialog that previews a tweet before it is posted. showPreviewDialog starts
 * a coroutine on the activity and calls prepareStatusList. That method builds a fake status from
 * the compose text and the activity's state: the quoted status, attached files, reply target and
 * mentions. The resulting rows go to a timeline adapter inside an alert dialog, and
 * adjustDialogSize then sizes the window. Only the yes button runs the caller's proceedLogic, so
 * the neutral button just dismisses the preview.
 */
package com.fennoria.compose.presenter

import android.content.Context
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import androidx.core.graphics.component1
import androidx.core.graphics.component2
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.compose.R
import com.fennoria.compose.MentionUser
import com.fennoria.compose.TweetComposeActivity
import com.fennoria.compose.model.AttachedMedia
import com.fennoria.compose.model.FakeMediaEntityImpl
import com.fennoria.compose.repository.ComposeAccountRepository
import com.fennoria.compose.usecase.ReplyParametersConverterForV1Compat
import com.fennoria.compose.usecase.UserMentionCollector
import com.fennoria.core.ui.EmojiImageGetterForRowAdapter
import com.fennoria.core.ui.RecyclerViewUtil
import com.fennoria.db_api.DBCache
import com.fennoria.db_api.listdata.ListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.db_api.listdata.UserListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.FakeStatusImpl
import com.fennoria.domain.Theme
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.TwitterUrlUtil
import com.fennoria.timeline_renderer_api.TimelineAdapter
import com.fennoria.timeline_renderer_api.TimelineAdapterConfig
import jp.quasatro.util.DisplayUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import jp.quasatro.util.TkUtil
import kotlinx.coroutines.launch
import twitter4j.MediaEntity
import twitter4j.UserMentionEntity
import java.util.LinkedList

/**
 * Keeps no state of its own. It reads mScreenName, mReplyData and mFileAttachDelegate from the
 * activity each time a preview is built, so the dialog reflects whatever those hold at that
 * moment.
 */
class PreviewTweetDialogPresenter(val activity: TweetComposeActivity) {

    /**
     * Returns the preview status row plus, if the reply target is cached, one reply row before or
     * after it. In bottom-up mode the result is [reply, preview]; otherwise it is [preview,
     * reply].
     */
    private suspend fun prepareStatusList(id: AccountId, text: String): LinkedList<ListData> {
        // プレビュー用のステータスを作成
        val composeAccountRepository = ComposeAccountRepository()
        // mScreenName must be set before this runs, because the non-null assertion throws
        // otherwise. The author is loaded through a suspend call, which is why this method
        // suspends.
        val status = FakeStatusImpl(
            System.currentTimeMillis(),
            text,
            composeAccountRepository.getUserAsync(id, activity.mScreenName!!)
        )
        val replyData = activity.mReplyData

        // まずは引用RTを試す
        val attachmentUrl = replyData.attachmentUrl
        // A quoted status is attached only when the URL yields a status id. Even then,
        // quotedStatus can stay null if that id is not in the status cache.
        if (attachmentUrl != null) {
            logger.dd("attachmentUrl: " + attachmentUrl)
            // URLからstatusIdを抽出
            val statusId = TwitterUrlUtil.extractStatusIdFromStatusUrl(attachmentUrl)
            if (statusId != null) {
                // 引用ツイートを読み込む
                status.quotedStatus = DBCache.sStatusCache.d(statusId.toLong())
                logger.dd("quotedStatus: ${status.quotedStatusId} ${status.quotedStatus?.text}")
            }
        }
        // ファイル
        if (activity.mFileAttachDelegate.mAttachedFiles.isNotEmpty()) {
            // Each attached file becomes a fake media entity. With no attachments, mediaEntities
            // is left at the status's default.
            status.mediaEntities = activity.mFileAttachDelegate.mAttachedFiles.map<AttachedMedia, MediaEntity> {
                FakeMediaEntityImpl(it)
            }.toTypedArray()
        }
        val listData = LinkedList<ListData>(listOf(StatusListData(status)))
        // Computed while the list holds only the preview row, so the value is always 0 (reply
        // shown above) or 1 (reply shown below).
        var replyInsertPosition = if (TPConfig.showConversationFromBottom.value) 0 else listData.size
        // 返信先(ユーザ指定)
        if (replyData.inReplyToUserId > 0) {
            val replyToUser = DBCache.sUserCacheByUserId.d(replyData.inReplyToUserId)
            if (replyToUser == null) {
                logger.d("inReplyToUserId[${replyData.inReplyToUserId}], but not found.")
            } else {
                logger.d("inReplyToUserId[${replyData.inReplyToUserId}]")
                listData.add(replyInsertPosition, UserListData(replyToUser))
                status.inReplyToUserId = replyToUser.id
                status.inReplyToScreenName = replyToUser.screenName
            }
        }
        // 返信先(ツイート)
        else if (replyData.inReplyToStatusId > 0) {
            val replyToStatus = DBCache.sStatusCache.d(replyData.inReplyToStatusId)
            if (replyToStatus == null) {
                logger.d("inReplyToStatusId[${replyData.inReplyToStatusId}], but not found.")
            } else {
                logger.d("inReplyToStatusId[${replyData.inReplyToStatusId}]")
                listData.add(replyInsertPosition, StatusListData(replyToStatus))
                status.inReplyToStatusId = replyToStatus.id
                // A cached status without a user gives -1 as the reply user id and a null screen
                // name.
                status.inReplyToUserId = replyToStatus.user?.id ?: -1L
                status.inReplyToScreenName = replyToStatus.user?.screenName
            }
        }
        // 本文中のメンションテキスト(@xxx)
        val userMentionCollector = UserMentionCollector()

        // ユーザ名取得
        val mentionScreenNames = userMentionCollector.collectMentionUserScreenNamesFromTweetText(text)
        // マッチング
        val userMentionEntities = mutableListOf<UserMentionEntity>()
        // いったんトークナイズしてからマッチング
        val tokens = userMentionCollector.tokenizeByMention(text)
        // pos is the character offset of the current token in text, so it relies on the tokens
        // joining back into the original text. With tokens "hi ", "@abc", " x", the mention gets
        // start 3 and end 7.
        var pos = 0
        for (token in tokens) {
            // マッチング
            if (token.startsWith("@")) {
                // Only an exact token match counts, so "@abcd" does not match the name "abc". If
                // the same name appears twice in mentionScreenNames, one token yields two
                // identical entities.
                for (mentionScreenName in mentionScreenNames) {
                    // tokenとの完全一致のみ
                    val compareText = "@$mentionScreenName"
                    if (token == compareText) {
                        // 発見
                        logger.dd("add at $pos to ${pos + compareText.length} ($token)")
                        val start = pos
                        userMentionEntities.add(
                            object : UserMentionEntity {
                                override fun getText(): String = mentionScreenName
                                override fun getName(): String = mentionScreenName
                                override fun getScreenName(): String = mentionScreenName
                                // No user lookup happens here, so every preview mention carries id
                                // -1 and uses the screen name as its text and name.
                                override fun getId(): Long = -1L
                                override fun getStart(): Int = start
                                override fun getEnd(): Int = start + compareText.length
                            }
                        )
                    }
                }
            }
            pos += token.length
        }
        status.userMentionEntities = userMentionEntities.toTypedArray()
        status.userMentionEntities.forEach {
            logger.dd("userMentionEntities: ${it.start}, ${it.end}, ${it.text}")
        }

        // メンション自動付加のデバッグ情報
        val useV2TweetPost = TPConfig.useV2TweetPost.value
        val enableDebugMode = TkConfig.debugMode.value
        // The diagnostic block runs only when both v2 posting and debug mode are on. Its text
        // replaces status.source, so it travels with the preview row.
        if (useV2TweetPost && enableDebugMode) {
            val replyEntityToTweet =
                if (replyData.inReplyToStatusId > 0) // tweetへ返信の場合はその情報を取得
                    DBCache.sStatusCache.d(replyData.inReplyToStatusId)
                else
                    null

            // リプライ先ツイートから自動追加候補のメンションを取得
            val replyToTweetMentionTargetUsers =
                replyEntityToTweet?.let { userMentionCollector.collectMentionTargetUsersFromTweet(it) } ?: emptyArray()
            // リプライ先ユーザの情報を取得
            val replyEntityToUser = MentionUser.fromUser(replyEntityToTweet?.user)

            // 返信パラメータ(除外対象ユーザIDを含む)を用意
            val replyParametersDto =
                ReplyParametersConverterForV1Compat(logger).convertParameters(id, replyData.inReplyToStatusId, text)

            // 除外対象ユーザIDから、自動追加候補のユーザにMapした結果
            val excludeReplyUsers = replyParametersDto.excludeReplyUserIds
                .mapNotNull { excludeReplyUserId -> replyToTweetMentionTargetUsers.firstOrNull { it.id == excludeReplyUserId } }

            // デバッグ用文字列
            // 返信先id,返信先ユーザのスクリーンネーム,自動追加対象,ツイート自身からの抽出,除外対象
            val debugReplyParametersStringBuilder = StringBuilder().also { debugReplyParametersString ->
                debugReplyParametersString.append(
                    """
                [debug info]
                - 返信先id=${replyParametersDto.inReplyToTweetId}
                
                """.trimIndent()
                )

                // 返信先ユーザのスクリーンネーム, ツイートの返信対象, 除外対象
                val replying = replyParametersDto.inReplyToTweetId != null
                // Without a reply tweet id, the debug text contains only the header and the id
                // line.
                if (replying) {
                    var toScreenName = ""
                    if (replyEntityToUser != null) {
                        toScreenName = "@" + replyEntityToUser.screenName
                    }
                    debugReplyParametersString.append(
                        """
                        - 返信先=$toScreenName
                        - 自動返信対象(auto populate)=${replyToTweetMentionTargetUsers.joinToString(",") { "@" + it.screenName }}
                        - ツイートの返信対象=${mentionScreenNames.joinToString(",") { "@$it" }}
                        - 除外対象=${(excludeReplyUsers).joinToString(",") { "@" + it.screenName }}
                        FennoRia for Android
                        """.trimIndent()
                    )
                }
            }

            logger.dd(debugReplyParametersStringBuilder.toString())
            status.source = debugReplyParametersStringBuilder.toString()
        }

        return listData
    }

    /**
     * Prefix shared by every log line from this presenter. It is also passed to the timeline
     * adapter.
     */
    private val logger = MyLogger("[PreviewArea]: ")

    /**
     * The builder and title are set up synchronously. Everything after them runs in the coroutine,
     * because prepareStatusList suspends. The dialog therefore appears only once the status list
     * is ready.
     */
    fun showPreviewDialog(commentText: String, proceedLogic: () -> Unit) {
        val alertDialogBuilder = createIconAlertDialogBuilderFromIconProvider(activity)
        alertDialogBuilder.setTitle(R.string.write_view_tweet_confirm)

        // The account id is captured before launching, so both the list and the adapter config use
        // the same account.
        val accountId = activity.myAccountId
        activity.launch {
            val listData = prepareStatusList(id = accountId, text = commentText)

            val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(R.layout.dialog_tweet_preview, null)

            val recyclerView = view.findViewById<View>(R.id.list) as RecyclerView
            RecyclerViewUtil.setupRecyclerView(recyclerView, activity)

            val config = TimelineAdapterConfig()
            config.setOnRowClickListeners(
                TimelineAdapter.OnRowClickListeners(
                    onClickPictureListener = { _, rowData, positionByAdapter, viewTag1 ->
                        logger.i("onClickRowListener.onClickPicture, [$positionByAdapter][${rowData.type}]")
                        activity.mediaUrlPresenter.openMediaOfListData(
                            activity,
                            rowData,
                            viewTag1
                        )
                    }
                )
            )
            // The adapter config gets the current account as its own user id, and mute handling is
            // turned off for this preview adapter.
            config.myUserId = accountId
            config.enableMute = false
            val timelineAdapter = activity.timelineAdapterProvider.createTimelineAdapter(
                context = activity,
                displayTimelineType = null,
                accountAndServerId = accountId.withTwitterInstance,
                listData = listData,
                config = config,
                logger = logger,
                theme = Theme.getCurrentTheme()
            )
            // The emoji image getter needs the adapter, so it can only be created after
            // createTimelineAdapter returns.
            config.mImageGetter = EmojiImageGetterForRowAdapter(
                context = activity,
                adapter = timelineAdapter
            )
            recyclerView.adapter = timelineAdapter

            // In bottom-up mode the preview row is last (any reply was inserted at index 0).
            // Scrolling to itemCount - 1 brings it into view.
            if (TPConfig.showConversationFromBottom.value) {
                recyclerView.scrollToPosition(timelineAdapter.itemCount - 1)
            }

            alertDialogBuilder.setView(view)
            // The positive button runs proceedLogic. Cancelling via the neutral button or back
            // does nothing else.
            alertDialogBuilder.setPositiveButton(R.string.common_yes) {
                proceedLogic()
            }
            alertDialogBuilder.setNeutralButton(R.string.common_no)
            val alertDialog = alertDialogBuilder.create()
            alertDialog.show()

            // The size is applied after show(), once the dialog has its window. window is
            // nullable, so sizing is simply skipped if it is absent.
            adjustDialogSize(alertDialog)
        }
    }

    /**
     * Makes the dialog a square whose side is the shorter edge of the app area. In landscape the
     * side shrinks by 32dp. A 1080x1920 portrait screen gives 1080x1080. The same screen in
     * landscape at density 3 gives 1080 - 96 = 984 per side.
     */
    private fun adjustDialogSize(alertDialog: IconAlertDialog) {
        val (sx, sy) = DisplayUtil.getApplicationAreaSize(activity)
        val orientation = activity.resources.configuration.orientation
        var length = sx.coerceAtMost(sy)
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            length -= TkUtil.dipToPixel(activity, 32)
        }
        alertDialog.window?.setLayout(length, length)
    }
}
