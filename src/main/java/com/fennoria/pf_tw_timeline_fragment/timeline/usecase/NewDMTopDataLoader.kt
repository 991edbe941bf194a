/*
 * Checks whether a direct message newer than the last known one has reached the tab's account.
 * start waits 500 ms on the main activity view model's scope, stops if the network is down, and
 * fetches the single latest DM. checkDMTopDataId then compares that DM's ID with the dmTopDataId
 * stored in NotificationData. It either flags a forced DM reload plus an optional notification, or
 * posts the DM thread list pane to setLastLoadedTimeTo. Unless the network check ends the
 * coroutine early, unreadCountUpdated is called last.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline.usecase

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.core.NotificationConfig
import com.fennoria.core.NotificationData
import com.fennoria.core.usecase.TwitterNotificationDelegate
import com.fennoria.shared_core.util.TPCoroutineRunner
import com.fennoria.db_api.RawDataRepository
import com.fennoria.domain.PaneType
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentViewModelImpl
import com.fennoria.shared_core.util.NetworkUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import twitter4j.DirectMessage
import twitter4j.ResponseList
import twitter4j.Twitter

/**
 * 新着DMの有無をチェックする
 */
class NewDMTopDataLoader(
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl,
    private val mainActivityViewModel: MainActivityViewModelImpl,
    private val context: Context
) : KoinComponent {

    /**
     * Koin's inject is lazy, so parametersOf(logger) runs on first use, after the logger below has
     * been set.
     */
    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }

    private val logger: MyLogger = pagerFragmentViewModel.logger

    private suspend fun checkDMTopDataId(context: Context, twitterNewDMTopDataId: Long, topMessage: DirectMessage) {
        val notificationData = NotificationData.of(pagerFragmentViewModel.tabAccountIdWIN, logger)
        logger.dd("[$twitterNewDMTopDataId][${notificationData.dmTopDataId}]")
        // A DM counts as new only when its ID is strictly greater than the stored one and this
        // account did not send it. With a stored 100, a received DM 105 is new, while 100 again,
        // or a 105 sent by the account itself, takes the else branch.
        if (twitterNewDMTopDataId > notificationData.dmTopDataId && !Twitter4JUtil.isSentFromMe(context, pagerFragmentViewModel.tabAccountIdWIN.accountId, topMessage)) {
            logger.ii("found new DM[$twitterNewDMTopDataId][${notificationData.dmTopDataId}]")

            // 次回のDBロード後にDMを強制リロードする
            notificationData.forceReloadDMAfterNextDBLoad = true

            // 新着DMの通知出力(設定有効時のみ)
            showNewDMNotificationIfPrefEnabled(context, topMessage)
        } else {
            mainActivityViewModel.setLastLoadedTimeTo.value = PaneType.TW_DM_EVENT_THREAD_LIST
        }
    }

    private suspend fun showNewDMNotificationIfPrefEnabled(context: Context, topMessage: DirectMessage) {
        if (NotificationConfig().showDmNotification) {
            TwitterNotificationDelegate(logger, context)
                .showTwitterNewDMNotification(topMessage, rawDataRepository)
        }
    }

    fun getNewDirectMessage(twitter: Twitter): ResponseList<DirectMessage>? {
        logger.dd("start")

        // 最新のDMを1件取得(最新判定用)
        return pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile(
            null,
            "getDirectMessages",
            false
        ) {
            // Asks for a count of one, since only the newest DM is needed for the ID comparison.
            twitter.getDirectMessages(1)
        } ?: run {
            logger.i("result is null")
            // A null result from withProfile is logged and returned to the caller as null.
            return null
        }
    }

    fun start() {
        // 新着DMのチェック
        // run on UI thread
        mainActivityViewModel.viewModelScope.launch {
            // wait
            delay(500)

            if (!NetworkUtil.isNetworkAvailable(context)) {
                logger.ww("network unavailable")
                return@launch
            }

            // 最新のDMを1件取得(最新判定用)
            val directMessageList =
                TPCoroutineRunner(context, logger).runWithTwitterInstance(
                    pagerFragmentViewModel.tabAccountIdWIN.accountId, null, false
                ) { twitter ->
                    getNewDirectMessage(twitter)
                }
            logger.dd("size[${directMessageList?.size ?: "-"}]")
            if (directMessageList != null) {
                // An empty list, like a null one, skips the comparison but still reaches the
                // unread update.
                if (directMessageList.size >= 1) {
                    val topMessage = directMessageList[0]
                    val twitterNewDMTopDataId = topMessage.id
                    checkDMTopDataId(context, twitterNewDMTopDataId, topMessage)
                }
            }

            // 未読インジケータを更新する
            mainActivityViewModel.unreadCountUpdated.call()
        }
    }

}
