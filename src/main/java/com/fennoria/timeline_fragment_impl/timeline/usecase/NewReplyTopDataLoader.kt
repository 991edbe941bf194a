/*
 * Checks whether the newest mention of the tab's account is newer than the stored reply top id,
 * and drives the new-reply indicator and notification from that. start() waits, checks the
 * network, fetches one mention through getNewReplyStatus on a background thread, then hands it to
 * checkReplyTopStatusId on the UI thread. That method compares against
 * NotificationStaticData.sReplyTopStatusId, which it reads but never writes. It then either emits
 * a true state and may notify, or emits false and marks the reply pane's last loaded time. The
 * unread count update fires in the result callback, whatever the list holds.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.core.NotificationConfig
import com.fennoria.core.NotificationStaticData
import com.fennoria.shared_core.usecase.NotificationDelegate
import com.fennoria.core.util.TPCoroutineUtil
import com.fennoria.domain.PaneType
import com.fennoria.shared_core.EventBus
import com.fennoria.shared_core.util.NetworkUtil
import com.fennoria.timeline_fragment_impl.PagerFragmentViewModelImpl
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import twitter4j.Paging
import twitter4j.ResponseList
import twitter4j.Status
import twitter4j.Twitter
import twitter4j.TwitterException

/**
 * 新着リプライのトップデータをロードするユースケース実装
 */
class NewReplyTopDataLoader(
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl,
    private val mainActivityViewModel: MainActivityViewModelImpl,
    private val context: Context,
) : KoinComponent {
    private val logger = pagerFragmentViewModel.logger
    private val eventBus: EventBus by inject()
    /**
     * The test is strictly greater. With a stored id of 100, a mention with id 120 counts as new,
     * while one with id 100 does not.
     */
    suspend fun checkReplyTopStatusId(context: Context, status: Status) {
        logger.dd("newReplyStatus[" + status.id + "][" + status.text + "], lastStatus[" + NotificationStaticData.sReplyTopStatusId + "]")
        if (status.id > NotificationStaticData.sReplyTopStatusId) {
            logger.dd("新着なのでアイコン表示")
            eventBus.emitNewReplyState(true)
            showNewReplyNotificationIfPrefEnabled(context, status)
        } else {
            logger.dd("新着じゃないのでアイコン非表示")
            eventBus.emitNewReplyState(false)
            mainActivityViewModel.setLastLoadedTimeTo.value = PaneType.REPLY
        }
    }

    private suspend fun showNewReplyNotificationIfPrefEnabled(context: Context, status: Status): Boolean {
        // The flag is set before the preference is read, so it is raised for every new mention
        // even when reply notifications are off. The result is false when they are off, and
        // otherwise whatever the delegate returns.
        NotificationStaticData.sForceReloadReplyAfterNextDBLoad = true
        val notificationConfig = NotificationConfig()
        return if (notificationConfig.showReplyNotification) {
            val notificationDelegate = NotificationDelegate(logger, context)
            notificationDelegate.showNewReplyNotification(status, false)
        } else {
            false
        }
    }

    @Throws(TwitterException::class)
    fun getNewReplyStatus(twitter: Twitter): ResponseList<Status>? {
        logger.dd("start")
        val paging = Paging()
        // Only the newest mention is needed for the id comparison.
        paging.count = 1
        return pagerFragmentViewModel.lastTwitterRequestDelegate
            .withProfile(null, "getMentionsTimeline", false) {
                twitter.getMentionsTimeline(paging)
            }
            ?.also {
                logger.dd("result[${it.size}]")
            }
            ?: run {
                // A null result from the profiling wrapper is logged and passed on as null.
                logger.ii("result is null")
                null
            }
    }


    fun start() {
        // 新着ステータスの取得
        mainActivityViewModel.viewModelScope.launch {
            delay(500)

            // ネットワークに接続されていなければ何もしない
            if (!NetworkUtil.isNetworkAvailable(context)) {
                logger.ww("network unavailable")
                return@launch
            }

            // APIで最新ステータスを取得する
            TPCoroutineUtil.runWithTwitterInstance(
                context,
                logger,
                pagerFragmentViewModel.tabAccountId,
                null,
                false,
                { twitter ->
                    // バックグランドスレッド
                    getNewReplyStatus(twitter)
                }, { responseList, _ ->
                    // UIスレッド
                    logger.dd("size[" + (responseList?.size ?: "-") + "]")
                    // A null or empty list skips the comparison, but the unread count update below
                    // still runs.
                    if (responseList != null && responseList.size >= 1) {
                        val status = responseList[0]
                        checkReplyTopStatusId(context, status)
                    }
                    // 未読件数更新
                    mainActivityViewModel.unreadCountUpdated.call()
                })
        }
    }
}
