/*
 * Builds the chain of earlier replies for a conversation view by following each tweet's
 * in-reply-to id. Cached tweets are placed at the top of the list when the conversation is shown
 * from the bottom, or at the end otherwise. The first id missing from the cache gets a one-tweet
 * loader row instead. loadPreviousReplyStatusOrFetchPagers repeats a cache walk and then a network
 * fetch for that loader, and reflectStatusToList swaps the loader for the fetched tweet. Each list
 * change in these methods is followed by notifyListDataChanged.
 */
package com.fennoria.pf_tw_timeline_fragment.conversation.presenter

import android.widget.Toast
import com.fennoria.core.ui.RecyclerViewScrollInfoHelper
import com.fennoria.db_api.DBCache
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.OneStatusLoaderListData
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragmentViewModelImpl
import com.fennoria.pf_timeline_fragment_impl.util.ConversationUtil
import com.fennoria.pf_tw_timeline_fragment.conversation.TwConversationTimelineFragment
import com.fennoria.pf_tw_timeline_fragment.conversation.repository.OneStatusTwitterDataStore
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.TPDateTimeUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.delay
import twitter4j.Status
import twitter4j.TwitterException

class PreviousReplyPresenter(private val f: TwConversationTimelineFragment) {
    private val logger: MyLogger = f.logger
    private val viewModel: TimelineFragmentViewModelImpl = f.getViewModel()

    /**
     * Polls every 10 ms for up to 500 ms until the fragment's adapter exists; on timeout it
     * returns anyway, so the loading still proceeds.
     */
    private suspend fun delayUntilAdapterReady() {
        val readyTimeout = 500L
        val startTime = System.currentTimeMillis()
        while (System.currentTimeMillis() < startTime + readyTimeout) {
            if (f.mAdapter != null) break
            logger.dd("adapter が準備できるまで待機中...")
            delay(10)
        }
    }

    /**
     * Walks the reply chain through the cache for at most 100 tweets and returns the id it stopped
     * at plus whether a loader was inserted. Example: with chain 10 -> 7 -> 3 and 3 not cached, it
     * adds 10 and 7, inserts a loader for 3 and returns (3, true); if the chain ends, it returns
     * that id with false.
     */
    private fun loadPreviousReplyStatusFromCacheOrAddPager(targetStatusId: Long): Pair<Long, Boolean> {
        var id = targetStatusId
        var missingCacheFound = false

        // The trailing spacer is taken off before inserting and re-added afterwards, so it stays
        // the last row even when items are appended at the end.
        viewModel.statusListOperator.removeLastDummySpacer()
        for (i in 0..99) {
            if (id <= 0) break

            val status = DBCache.sStatusCache[id]

            // ツイートまたはページャの挿入位置
            val position = if (f.showConversationFromBottom) {
                0
            } else {
                viewModel.statusListSize
            }

            if (status == null) {
                logger.dd("未ロードなので専用ページャ生成")
                viewModel.mStatusList.add(position, OneStatusLoaderListData(id))
                missingCacheFound = true
                // Stops at the first gap, because the rest of the chain is only known once this
                // tweet has been fetched.
                break
            } else {
                val debugText = TPDateTimeUtil.formatDateTextOrElapsedTime(
                        f.context,
                        status.createdAt
                )
                logger.dd("[$i] -> @${status.user?.screenName} $debugText")

                viewModel.statusListOperator.appendTwStatus(position, status)
                // Moves to the parent tweet; twitter4j gives -1 for a tweet that is not a reply,
                // which ends the loop at the next check.
                id = status.inReplyToStatusId
            }
        }
        viewModel.statusListOperator.addDummySpacer(f.mainActivityViewModel.dummySpacerRatio)

        viewModel.notifyListDataChanged()
        return Pair(id, missingCacheFound)
    }

    /**
     * Runs up to five rounds. It stops early when the cache walk inserts no loader, when that
     * loader cannot be found, or when the fetch returns no tweet.
     */
    suspend fun loadPreviousReplyStatusOrFetchPagers(startId: Long, targetStatus: Long) {
        delayUntilAdapterReady()

        val validCounter = 5
        var id = startId
        for (autoLoadCount in 1..validCounter) {
            val (idAfterLoadingCache, missingCacheFound) = loadPreviousReplyStatusFromCacheOrAddPager(id)

            logger.dd("当初の対象ツイートにスクロール: " + viewModel.statusListSize)
            val scrollInfo = RecyclerViewScrollInfoHelper.ScrollInfo(0, 0, targetStatus.toString())
            // Re-scrolls to the original target every round, since rows inserted at position 0
            // would otherwise shift the view.
            f.mRecyclerViewPresenter.restoreScrollPos(f.activity, scrollInfo)

            if (missingCacheFound.not()) {
                logger.dd("ページャがないので終了")
                return
            }

            logger.dd("会話自動ロードカウント[$autoLoadCount]")

            delay(100)

            // 対象の未取得ページャを検索
            val pager = viewModel.mStatusList.firstOrNull {
                it.type == ListData.Type.ONE_STATUS_LOADER &&
                        it.castAs(OneStatusLoaderListData::class.java).inReplyToStatusId == idAfterLoadingCache
            }
            if (pager == null) {
                logger.ww("遅延ロード開始[$autoLoadCount] [${idAfterLoadingCache}] => NotFound")
                return
            }
            logger.dd("遅延ロード開始[$autoLoadCount] [${idAfterLoadingCache}]")
            // If the fetch returns no tweet, reflectStatusToList clears this loading flag on every
            // loader.
            pager.setPagerLoading(true)
            viewModel.notifyListDataChanged()

            // 取得
            val onStatusLoaderType = pager as OneStatusLoaderListData
            val targetId = onStatusLoaderType.inReplyToStatusId
            // The fetch runs inside the top progress bar and yields the tweet (or null), a
            // private-account flag and the exception.
            val (status, isPrivate, e) = with(f.mainActivityViewModel) {
                topProgressBarLoading {
                    OneStatusTwitterDataStore(f, targetId).fetchAsync()
                }
            }
            logger.dd("result[${status?.id}]")

            reflectStatusToList(status)

            ConversationUtil.dumpStatusList("取得データ配置、ダミースペーサー、ページャ追加後", f)

            if (status == null) {
                logger.ee("status is null")
                showErrorMessage(isPrivate, e)
                return
            }
            // The next round starts from the fetched tweet's parent, so the cache walk continues
            // the chain from there.
            id = status.inReplyToStatusId
        }
    }

    /**
     * On null, resets all loading loaders. Otherwise, removes the loader for this tweet's id, adds
     * the tweet at the same end as the cache walk and restores the spacer. Unread counts are
     * signalled in both cases.
     */
    fun reflectStatusToList(status: Status?) {
        if (status == null) {
            logger.dd("ローディング状態の Paging オブジェクトを元に戻す")
            viewModel.setAllPagerObjectsNotLoading(ListData.Type.ONE_STATUS_LOADER)
        } else {
            f.pagerFragmentViewModel.setLastLoadedTime()

            viewModel.statusListOperator.run {
                removeLastDummySpacerAndPager()
                removeListData {
                    it.type == ListData.Type.ONE_STATUS_LOADER &&
                            it.castAs(OneStatusLoaderListData::class.java).inReplyToStatusId == status.id
                }

                // ツイートをリストに追加する位置（一番上もしくは一番下）
                val position = if (f.showConversationFromBottom) {
                    0
                } else {
                    viewModel.statusListSize
                }
                appendTwStatus(position, status)
                addDummySpacer(f.mainActivityViewModel.dummySpacerRatio)
            }
        }
        viewModel.notifyListDataChanged()
        f.mainActivityViewModel.unreadCountUpdated.call()
    }

    /**
     * The non-private path requires a non-null exception; the !! throws if the fetch failed
     * without one.
     */
    fun showErrorMessage(isPrivate: Boolean, e: TwitterException?) {
        if (isPrivate) {
            logger.ii("private のツイートっぽいのでメッセージを表示する")
            Toast.makeText(f.context, R.string.cannot_view_private_account_tweet, Toast.LENGTH_LONG).show()
        } else {
            CoroutineUtil.showCommonErrorMessageToastOrDialog(f.context, e!!)
        }
    }
}
