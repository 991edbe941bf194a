/*
 * Shows who retweeted one tweet: it finds the tweet, puts that tweet, a loading row and a spacer
 * in the list, then fetches the retweets in a coroutine through RetweetedUsersLoadUseCase. On
 * success the trailing spacer and pager are removed, one RetweetUserListData per unseen user is
 * appended, the spacer comes back, and one single-tweet pane per retweet is added to the deck. The
 * seed rows are shown right away, and the fetched rows appear after the coroutine resumes.
 * mLoadedIdSet is shared: load() adds the tweet id, and the insert step checks it against user
 * ids.
 */
package com.fennoria.pf_tw.timeline.usecase

import android.widget.Toast
import androidx.lifecycle.ViewModel
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.core.PaneInfoImpl
import com.fennoria.core_tw.listdata.RetweetUserListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.core_tw.listdata.loadStatus
import com.fennoria.db_api.listdata.ListData
import com.fennoria.core_tw.listdata.OneStatusLoaderListData
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenName
import com.fennoria.domain_tw.TwitterDBCache
import com.fennoria.pf_core.StatusListOperationDelegate
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.public_resource.R as PublicResourceIds
import jp.quasatro.util.MyLog
import kotlinx.coroutines.delay
import twitter4j.ResponseList
import twitter4j.Status

/**
 * リツイートユーザー一覧の初期ロード
 */
class LoadInitialRetweetedUsersUseCase(private val f: LegacyTimelineFragment) {
    private val logger = f.logger

    fun load() {
        val statusId = f.paneInfo.param.statusId!!.toLong()
        logger.dd { "[$statusId]" }
        // -1 means there is no status id, so the method returns before anything is added to the
        // list.
        if (statusId == -1L) {
            logger.ee("no status id(null)")
            return
        }

        // The cache is tried first and a repository load second. If both yield null, the activity
        // is finished and the method returns, so no rows are ever seeded.
        val status: Status = TwitterDBCache.sStatusCache.get(statusId)
            ?: f.rawDataRepository.loadStatus(logger, statusId) // ステータスをロード
            ?: run {
                logger.ee("status is null")
                Toast.makeText(f.activity, PublicResourceIds.string.common_failed_message, Toast.LENGTH_SHORT).show()
                f.activity?.finish()
                return
            }

        val listDataList = f.viewModel.mStatusList

        // status id を持つ status list data を最初に追加する
        listDataList.add(StatusListData(status.id, status))
        f.viewModel.mLoadedIdSet.add(status.id.toString())

        // The loader row is flagged as loading. The failure path clears the flag through
        // setAllPagerObjectsNotLoading(ONE_STATUS_LOADER).
        val d: ListData = OneStatusLoaderListData(status.id)
        d.pagerLoading = true
        listDataList.add(d)
        f.viewModel.statusListOperator.addDummySpacer(f.mainActivityViewModel.dummySpacerRatio)

        f.coroutineTarget.launch {
            delay(100)
            val ruluc = RetweetedUsersLoadUseCase(f, statusId)
            val result = ruluc.loadAsync()
            logger.dd { "result[${result?.size}]" }

            // The last-loaded time moves only when a result arrives, but the refresh indicator is
            // stopped on both paths.
            if (result != null) {
                f.pagerFragmentViewModel.setLastLoadedTime()
            }

            f.setSwipeRefreshLayoutRefreshing(false)

            if (result == null) {
                f.pagerFragmentViewModel.handleException(null)
                f.viewModel.setAllPagerObjectsNotLoading(ListData.Type.ONE_STATUS_LOADER)
                return@launch
            }

            // ListData変換
            reflectRetweetedUsersToList(result, f.mainActivityViewModel)

            // リロード指示
            f.viewModel.notifyListDataChanged()

            // ページ追加
            addPagesForRetweetedUsers(f.mainActivityViewModel, result)

            // 未読カウントを更新
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
        // This runs before the launched block resumes, so the seeded status and loader rows are
        // drawn first.
        f.viewModel.notifyListDataChanged()
    }

    /**
     * 取得したリツイートユーザー一覧をリストに反映する
     */
    private fun reflectRetweetedUsersToList(
        result: ResponseList<Status>,
        mainActivityViewModel: MainActivityViewModelImpl
    ) {
        val operator = f.viewModel.statusListOperator

        val start = System.currentTimeMillis()

        // dummy-pager を削除
        operator.removeLastDummySpacerAndPager()

        logger.ddWithElapsedTime("remove last pager: elapsed[{elapsed}ms]", start)

        // sizeBase is the size after the spacer and pager are removed. It is kept only for the log
        // line below.
        val sizeBase = operator.size

        // insert
        val skipCount = insertRetweetUserListData(result, operator.size).component2()

        logger.ddWithElapsedTime(
            "loaded: new[${result.size}] old size[$sizeBase] size[${operator.size}] skip[$skipCount] elapsed[{elapsed}ms]",
            start
        )

        // dummy-space を再度追加
        val ratio = mainActivityViewModel.dummySpacerRatio
        operator.addDummySpacer(ratio)
    }

    private fun insertRetweetUserListData(
        result: ResponseList<Status>,
        startPosition: Int
    ): StatusListOperationDelegate.InsertResult {
        val operator = f.viewModel.statusListOperator
        var insertedCount = 0
        var skipCount = 0
        // Each user whose id is already in mLoadedIdSet is skipped. For example, with
        // startPosition 2 and users X (new), Y (in set) and Z (new), X goes to 2 and Z to 3, and
        // InsertResult(2, 1) is returned.
        for (status in result) {
            val user = status.user

            val userId = user.id.toString() // userIdベースの重複チェック
            val duplicates = f.viewModel.mLoadedIdSet.contains(userId)

            if (duplicates) {
                logger.dd { "重複:" + user.name }
                skipCount++
            } else {
                // Offsetting by insertedCount keeps the inserted rows in the same order as result.
                operator.add(startPosition + insertedCount, RetweetUserListData(user, status))
                insertedCount++
            }
        }
        return StatusListOperationDelegate.InsertResult(insertedCount, skipCount)
    }

    /**
     * リツイートユーザー一覧画面のユーザーを選択されたら1つのツイートだけを表示するページを追加する
     */
    private fun addPagesForRetweetedUsers(
        mainActivityViewModel: ViewModel,
        result: ResponseList<Status>
    ) {
        // The cast throws if the caller passes any other ViewModel; load() passes
        // f.mainActivityViewModel.
        val mainActivityVM = mainActivityViewModel as MainActivityViewModelImpl
        MyLog.dd("result[${result.size}]")
        result.forEach { status ->
            // ページ追加
            val information = PaneInfoImpl(PaneType.TW_USER_TWEET).apply {
                param.screenName = status.user?.screenName?.let {
                    ScreenName(it)
                }
                param.searchTargetStatusIdLong = status.id
                param.searchAroundTweetsMode = true
            }

            // cache
            TwitterDBCache.sStatusCache.put(status.id, status)

            // duplicate check
            val exists = mainActivityVM.deckValue.any { deck ->
                deck.param.searchTargetStatusIdLong == status.id // ユニーク
            }
            if (!exists) {
                mainActivityVM.deck.add(information)
            }
        }

        // The pager and side menu are refreshed once, after every pane has been added.
        mainActivityVM.notifyPagerDataSetChanged.call()
        mainActivityVM.setupSideMenuEvent.call()
    }
}
