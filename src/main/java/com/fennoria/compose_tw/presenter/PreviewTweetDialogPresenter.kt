/*
 * Builds and shows a confirmation dialog that previews a tweet before it is sent.
 * showPreviewDialog starts a coroutine on the activity's lifecycle scope, and that coroutine runs
 * showPreviewDialogAsync. That method first awaits prepareStatusList, which assembles a fake
 * status from the comment text together with its quote, media, reply target and mention entities.
 * It then renders that list through a timeline adapter inside an IconAlertDialog and sizes the
 * dialog after showing it. All compose state is read from the TweetComposeActivity passed in, and
 * every failure except cancellation ends up as a log entry and a toast.
 */
package com.fennoria.compose_tw.presenter

import android.content.Context
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.fennoria.compose_tw.TweetComposeActivity
import com.fennoria.compose_tw.model.FakeMediaEntityImpl
import com.fennoria.compose_tw.repository.ComposeAccountRepository
import com.fennoria.compose_tw.toMentionUser
import com.fennoria.compose_tw.usecase.ReplyParametersConverterForV1Compat
import com.fennoria.compose_tw.usecase.UserMentionCollector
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
import com.fennoria.public_resource.R
import com.fennoria.shared_core.TPConfig
import com.fennoria.timeline_renderer_api.TimelineAdapter
import com.fennoria.timeline_renderer_api.TimelineAdapterConfig

import java.util.ArrayList
import java.util.LinkedList

import jp.quasatro.util.DisplayUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import jp.quasatro.util.TkUtil

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

import twitter4j.MediaEntity
import twitter4j.Status
import twitter4j.User
import twitter4j.UserMentionEntity

/**
 * Holds no preview state of its own; each call reads the activity's current screen name, reply
 * data, attached files and account id afresh.
 */
class PreviewTweetDialogPresenter(private val activity: TweetComposeActivity) {
    private val logger = MyLogger("[PreviewArea]: ")

    /**
     * Makes the dialog window square, using the smaller side of the application area. For example,
     * 1080x2400 in portrait gives 1080x1080, while 2400x1080 in landscape gives 1080 minus 32 dp
     * worth of pixels on each side.
     */
    private fun adjustDialogSize(dialog: IconAlertDialog) {
        val screenSize = DisplayUtil.getApplicationAreaSize(activity)
        val screenWidth = screenSize.x
        val screenHeight = screenSize.y
        val smallerSide = screenWidth.coerceAtMost(screenHeight)

        // 横画面の場合はやや狭くする
        val resizedSmallerSide =
            if (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                smallerSide - TkUtil.dipToPixel(activity, 32)
            } else {
                smallerSide
            }
        // When the dialog has no window yet, the safe call skips resizing altogether.
        dialog.window?.setLayout(resizedSmallerSide, resizedSmallerSide)
    }

    /**
     * Returns the rows for the preview: the fake status, plus the reply target row when one is
     * found in the cache. mScreenName must be non-null, or the !! throws, and showPreviewDialog
     * turns that into a toast.
     */
    private suspend fun prepareStatusList(accountId: AccountId, commentText: String): LinkedList<ListData> {
        val repository = ComposeAccountRepository()
        val tpUser =  repository.getUserAsync(accountId, activity.mScreenName!!)
        val status = FakeStatusImpl(System.currentTimeMillis(), commentText, tpUser)
        val replyData = activity.mReplyData

        // 引用
        val attachmentUrl: String? = replyData.attachmentUrl
        if (attachmentUrl != null) {
            logger.dd("attachmentUrl: $attachmentUrl")
            // A quote is attached only when the URL yields a status id; if that id is missing from
            // the cache, quotedStatus is set to null.
            val quotedStatusId = TwitterUrlUtil.extractStatusIdFromStatusUrl(attachmentUrl)
            if (quotedStatusId != null) {
                status.quotedStatus = TwitterDBCache.sStatusCache[quotedStatusId.toLong()] as Status?
                logger.dd("quotedStatus: ${status.quotedStatusId} ${status.quotedStatus?.text}")
            }
        }

        // 画像添付
        val attachedFiles = activity.mFileAttachDelegate.mAttachedFiles
        // With no attachments, mediaEntities is left as FakeStatusImpl created it.
        if (!attachedFiles.isEmpty()) {
            // 1つ以上添付されている
            status.mediaEntities = attachedFiles
                .map { FakeMediaEntityImpl(it) }
                .toTypedArray<MediaEntity>()
        }
        val dataList = LinkedList<ListData>()
        dataList.add(StatusListData(status))
        // Chooses where the reply target row goes: 0 puts it above the new status, so the draft
        // appears last, and 1 puts it below.
        var position = if (TPConfig.showConversationFromBottom.value) 0 else dataList.size
        // Only one reply target is added: a user id above zero takes precedence, and the status id
        // is checked only when the user id is not positive.
        if (replyData.inReplyToUserId > 0) {
            // 返信先ユーザを追加
            val inReplyToUser = TwitterDBCache.sUserCacheByUserId[replyData.inReplyToUserId] as User?
            if (inReplyToUser == null) {
                logger.d("inReplyToUserId[" + replyData.inReplyToUserId + "], but not found.")
            } else {
                logger.d("inReplyToUserId[" + replyData.inReplyToUserId + "]")
                dataList.add(position, UserListData(inReplyToUser))
                status.inReplyToUserId = inReplyToUser.id
                status.inReplyToScreenName = inReplyToUser.screenName
            }
        } else if (replyData.inReplyToStatusId > 0) {
            // 返信先ツイートを追加
            val replyTargetTweet = TwitterDBCache.sStatusCache[replyData.inReplyToStatusId] as Status?
            if (replyTargetTweet == null) {
                logger.d("inReplyToStatusId[" + replyData.inReplyToStatusId + "], but not found.")
            } else {
                logger.d("inReplyToStatusId[" + replyData.inReplyToStatusId + "]")
                dataList.add(position, StatusListData(replyTargetTweet))
                status.inReplyToStatusId = replyTargetTweet.id
                // A target status without a user leaves inReplyToUserId at -1 and the screen name
                // at null.
                status.inReplyToUserId = replyTargetTweet.user?.id ?: -1
                status.inReplyToScreenName = replyTargetTweet.user?.screenName
            }
        }

        // - userMentionEntities
        //   - commentText に含まれている mention を元に、userMentionEntities を生成する
        val util = UserMentionCollector()
        val names: Array<String> = util.collectMentionUserScreenNamesFromTweetText(commentText)

        val mentionEntities = ArrayList<UserMentionEntity>()
        // pos is the running sum of the lengths of earlier tokens. It therefore matches offsets in
        // commentText only if the tokens join back into that text. For example, "hi @a x" split as
        // "hi ", "@a", " x" gives @a start 3 and end 5.
        var pos = 0
        util.tokenizeByMention(commentText).forEach { token ->
            if (token.startsWith("@")) {
                // A token counts as a mention only when it equals "@" plus a collected name
                // exactly, so "@a," does not match the name a.
                names.forEach { name ->
                    val atName = "@$name"
                    if (token == atName) {
                        val start = pos
                        logger.dd("add at $start to ${start + atName.length} ($token)")
                        mentionEntities.add(
                            object : UserMentionEntity {
                                override fun getName(): String = name

                                override fun getScreenName(): String = name

                                // No user lookup happens here, so each entity carries id -1, with
                                // the name doubling as the screen name.
                                override fun getId(): Long = -1

                                override fun getStart(): Int = start

                                override fun getEnd(): Int = start + atName.length

                                override fun getText(): String = "@$name"
                            }
                        )
                    }
                }
            }
            pos += token.length
        }
        status.userMentionEntities = mentionEntities.toTypedArray()
        status.userMentionEntities.forEach {
            logger.dd("userMentionEntities: ${it.start}, ${it.end}, ${it.text}")
        }

        // - 送信元表示
        if (TPConfig.useV2TweetPost.value && TkConfig.debugMode) {
            val replyTargetTweet = if (replyData.inReplyToStatusId > 0) {
                TwitterDBCache.sStatusCache[replyData.inReplyToStatusId] as Status?
            } else {
                null
            }
            val autoPopulateUsers =
                replyTargetTweet?.let { util.collectMentionTargetUsersFromTweet(it) } ?: emptyArray()
            val replyToUser = replyTargetTweet?.user?.toMentionUser()
            val params =
                ReplyParametersConverterForV1Compat(logger).convertParameters(
                    accountId,
                    replyData.inReplyToStatusId,
                    commentText
                )
            // Maps each excluded id to the auto-populated user that has it; ids with no matching
            // user are dropped.
            val v2params = params.excludeReplyUserIds.mapNotNull {
                autoPopulateUsers.find { user -> user.id == it }
            }
            val debugHeader = """
                [debug info]
                - 返信先id=${params.inReplyToTweetId}
                
                """.trimIndent()
            // The detail lines appear only when the converted parameters contain a reply target
            // id; otherwise only the header is shown.
            val debugDetail = if (params.inReplyToTweetId != null) {
                """
                - 返信先=${replyToUser?.let { "@${it.screenName}" } ?: ""}
                - 自動返信対象(auto populate)=${autoPopulateUsers.joinToString(",") { "@${it.screenName}" }}
                - ツイートの返信対象=${names.joinToString(",") { "@$it" }}
                - 除外対象=${v2params.joinToString(",") { "@${it.screenName}" }}
                FennoRia for Android
                """.trimIndent()
            } else {
                ""
            }
            logger.dd(debugHeader + debugDetail)
            status.source = debugHeader + debugDetail
        }
        return dataList
    }

    /**
     * Returns at once, and the dialog appears after the coroutine finishes. proceedLogic runs only
     * if the user presses the positive button.
     */
    fun showPreviewDialog(commentText: String, proceedLogic: () -> Unit) {
        activity.lifecycleScope.launch {
            try {
                showPreviewDialogAsync(this@PreviewTweetDialogPresenter, commentText, proceedLogic)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine ends quietly when the lifecycle scope
                // is cancelled, instead of falling into the toast branch below.
                throw e
            } catch (e: Exception) {
                logger.ee(e)
                Toast.makeText(activity, "Failed to show preview. ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The presenter is passed in explicitly and its members are reached through it. The status
     * list is awaited before any view is inflated, so a failed lookup throws before a dialog
     * exists.
     */
    private suspend fun showPreviewDialogAsync(
        presenter: PreviewTweetDialogPresenter,
        commentText: String,
        proceedLogic: () -> Unit,
    ) {
        // IconAlertDialogを生成
        val builder = createIconAlertDialogBuilderFromIconProvider(presenter.activity)
        builder.setTitle(R.string.write_view_tweet_confirm)

        val accountId = presenter.activity.myAccountId
        val statusList = presenter.prepareStatusList(accountId, commentText)
        val inflater = presenter.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout: View =
            inflater.inflate(
                com.fennoria.compose_tw.R.layout.dialog_tweet_preview,
                null,
            )
        val listView: RecyclerView = layout.findViewById(com.fennoria.compose_tw.R.id.list)
        RecyclerViewUtil.setupRecyclerView(listView, presenter.activity)
        val adapterConfig = TimelineAdapterConfig()
        // Only picture taps are wired: they open the tapped media of that row through the
        // activity's media presenter.
        adapterConfig.onRowClickListeners =
            TimelineAdapter.OnRowClickListeners(
                onClickPictureListener = { _, listData, rowIndex, pictureIndex ->
                    presenter.logger.i("onClickRowListener.onClickPicture, [" + rowIndex + "][" + listData.type + "]")
                    presenter.activity.mediaUrlPresenter.openMediaOfListData(presenter.activity, listData, pictureIndex)
                },
            )
        adapterConfig.myUserId = accountId
        adapterConfig.enableMute = false
        val adapter =
            presenter.activity.timelineAdapterProvider.createTimelineAdapter(
                presenter.activity,
                null,
                accountId.withTwitterInstance,
                statusList,
                adapterConfig,
                presenter.logger,
                Theme.currentTheme
            )
        // The emoji image getter needs the adapter instance, so it can only be assigned after
        // createTimelineAdapter has returned.
        adapterConfig.mImageGetter = EmojiImageGetterForRowAdapter(presenter.activity, adapter)
        listView.adapter = adapter

        // 設定に応じて最下部までスクロールさせる
        if (TPConfig.showConversationFromBottom.value) {
            // The list always holds the draft status, so itemCount - 1 is never negative; in this
            // mode it is the draft row.
            listView.scrollToPosition(adapter.itemCount - 1)
        }

        builder.setView(layout)

        // 確認ダイアログ
        builder.setPositiveButton(com.fennoria.common.R.string.common_yes) {
            // Runs the caller's send logic only on the positive choice; the neutral button is
            // given no action here.
            proceedLogic()
        }
        builder.setNeutralButton(com.fennoria.common.R.string.common_no)
        val alertDialog = builder.create()
        alertDialog.show()

        // ダイアログサイズを調整する
        presenter.adjustDialogSize(alertDialog)
    }
}
