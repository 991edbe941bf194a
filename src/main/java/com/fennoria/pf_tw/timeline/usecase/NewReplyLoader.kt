/*
 * Runs one background check for new replies. After a short wait and a network check, it asks the
 * reply-tab updater to refresh replies on the IO dispatcher. It then hands each account's newest
 * reply to checkReplyTopStatusId, which may post a notification and, for the main account,
 * switches the new-reply icon through the event bus. The work runs in the main activity view
 * model's scope and ends by signalling an unread-count update.
 */
package com.fennoria.pf_tw.timeline.usecase

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.fennoria.auth_api.AccountProvider
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.core.NotificationConfig
import com.fennoria.core.usecase.TwitterNotificationDelegate
import com.fennoria.domain.AccountId
import com.fennoria.domain.PaneType
import com.fennoria.domain.Stats
import com.fennoria.periodic_job_api.ReplyTabUpdaterInterface
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.shared_core.EventBus
import com.fennoria.shared_core.util.AccountChangeDetector
import com.fennoria.shared_core.util.NetworkUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import twitter4j.Status

class NewReplyLoader(
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl,
    private val mainActivityViewModel: MainActivityViewModelImpl,
    private val context: Context
) : KoinComponent {
    private val logger: MyLogger = pagerFragmentViewModel.logger

    private val accountProvider: AccountProvider by inject()
    private val eventBus: EventBus by inject()

    private val replyTabUpdater: ReplyTabUpdaterInterface by inject(parameters = { parametersOf(context, logger) })
    /**
     * Read once when the loader is built, so a later change of main account is not seen by this
     * instance.
     */
    private val mainAccountId = accountProvider.mainAccountId

    fun start() {
        mainActivityViewModel.viewModelScope.launch {
            // If the network is down after the wait, nothing else runs, not even the unread-count
            // signal.
            delay(500)
            if (!NetworkUtil.isNetworkAvailable()) {
                logger.ww("network unavailable")
                return@launch
            }

            logger.dd { "start" }
            try {
                // The detector is made before the network call, so an account switch during the
                // update is caught and the per-account checks and unread-count signal are skipped.
                val accountChangeDetector = AccountChangeDetector(accountProvider)
                // リプライを更新する
                val replyUpdateResult = Stats.useNetworkConnection {
                    withContext(Dispatchers.IO) {
                        replyTabUpdater.startUpdateRepliesAsync()
                    }
                }
                logger.dd { "done, start after logic: [${replyUpdateResult?.elapsed}ms]" }

                // AccountId 変更されている場合はスキップする
                if (accountChangeDetector.isAccountIdChanged()) return@launch

                yield()

                // new reply の Status ID を確認する
                replyUpdateResult?.accountIdToLatestTweetMap?.forEach { (accountIdWIN, latestTweet) ->
                    if (latestTweet != null && latestTweet !is Status) {
                        logger.ww("latestTweet is not Status")
                        return@forEach
                    }
                    logger.dd { "accountId[$accountIdWIN] -> ${latestTweet?.text}" }
                    checkReplyTopStatusId(context, accountIdWIN.accountId, latestTweet)
                }
                // 未読件数の更新を通知する
                mainActivityViewModel.unreadCountUpdated.call()
            } catch (e: Throwable) {
                // Any throwable from the update or from a single account's check ends the whole
                // run, so any remaining accounts and the unread-count signal are skipped.
                pagerFragmentViewModel.handleException(e)
            }
        }
    }

    // 必要なら通知し、アイコン状態を変える
    private suspend fun checkReplyTopStatusId(
        context: Context,
        accountId: AccountId,
        newReplyStatus: Status?
    ) {
        logger.dd { "newReplyStatus[${newReplyStatus?.id}][${newReplyStatus?.text}]" }

        // The notification is shown only for a non-null reply when the reply-notification setting
        // is on, and it is never forced.
        if (newReplyStatus != null) {
            if (NotificationConfig().showReplyNotification) {
                val notificationDelegate = TwitterNotificationDelegate(logger, context)
                notificationDelegate.showTwitterNewReplyNotification(
                    accountId,
                    newReplyStatus,
                    force = false,
                )
            }
        }

        // アイコン状態を変える
        if (accountId == mainAccountId) {
            // Only the main account drives the icon and the reply tab's last-loaded time. Other
            // accounts can get a notification only.
            if (newReplyStatus != null) {
                logger.dd { "新着なのでアイコン表示" }
                eventBus.emitNewReplyState(true)
            } else {
                logger.dd { "新着じゃないのでアイコン非表示" }
                eventBus.emitNewReplyState(false)
            }

            // リプライタブの最終読み込み時刻を設定する
            mainActivityViewModel.setLastLoadedTimeTo.value = PaneType.TW_REPLY
        }
    }
}
