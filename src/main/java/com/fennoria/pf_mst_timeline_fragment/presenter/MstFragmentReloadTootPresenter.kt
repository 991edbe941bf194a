/*
 * Refetches one Mastodon status from the server and swaps it into the timeline list held by the
 * view model. The launching method waits one second and then calls the suspend method. The suspend
 * method fetches through TPCoroutineRunner and saves the raw JSON through the view model. It then
 * replaces the first matching MST_STATUS row, notifies only that index and stamps the view model's
 * timing fields. The secondary constructor takes the context, logger, scope and view model from a
 * TimelineFragment.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import android.content.Context
import androidx.lifecycle.lifecycleScope
import com.fennoria.shared_core.util.TPCoroutineRunner
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.RowType
import com.fennoria.domain_fediverse.getBoostedStatusOrStatus
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragmentViewModelImpl
import com.fennoria.pf_timeline_fragment_impl.util.FragmentUtil
import com.fennoria.shared_core.util.collectJsonToByString
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import mastodon4j.MastodonClient
import mastodon4j.api.entity.Status

class MstFragmentReloadTootPresenter(
    private val context: Context,
    private val logger: MyLogger,
    private val lifecycleScope: CoroutineScope,
    val viewModel: TimelineFragmentViewModelImpl
) {

    constructor(f: TimelineFragment)
            : this(
        f.requireContext(),
        f.logger,
        f.lifecycleScope,
        f.viewModel
    )

    // 1000ms 後に1件リロード呼び出し用
    fun startReloadStatusAfterDelaying(
        statusId: String,
        tabAccountIdWIN: AccountIdWIN
    ) {
        // This runs in the supplied scope, so if that scope is cancelled during the one-second
        // wait, the reload never happens.
        lifecycleScope.launch {
            logger.dd("start")
            delay(1000)
            logger.dd("waken")
            reloadStatusAsync(statusId, tabAccountIdWIN)
        }
    }

    // 1件リロード
    suspend fun reloadStatusAsync(
        statusId: String,
        tabAccountIdWIN: AccountIdWIN
    ): Boolean {
        val runner = TPCoroutineRunner(context, logger)
        // The lambda's value becomes result, and the code below treats a null result as a failed
        // fetch.
        val result = runner.runWithMastodonInstance(tabAccountIdWIN, null, false) { mastodonClient: MastodonClient ->
            val advResult = HashMap<String, String>()
            val result = collectJsonToByString(
                mastodonClient.statuses.getStatus(statusId),
                advResult
            ).execute().apply {
                // apply runs the save but still yields the fetched Status, so the lambda returns
                // the status rather than the save's outcome.
                viewModel.saveToDatabaseForReplaceActionWithRowType(
                    advResult,
                    RowType.MST_STATUS
                )
            }
            result
        }
        if (result != null) {
            logger.dd("result : $statusId fav[${result.getBoostedStatusOrStatus().favouritesCount}]")

            // indexOfFirst gives -1 when no row matches, and when the same id appears twice, only
            // the first row is replaced.
            val replaceTargetIndex = viewModel.mStatusList.indexOfFirst {
                it.type == ListData.Type.MST_STATUS && it.id == statusId
            }
            if (replaceTargetIndex != -1) {
                logger.dd("found replace target: $replaceTargetIndex")

                // データ更新
                FragmentUtil.replaceMstStatusAt(viewModel.mStatusList, replaceTargetIndex, result)

                // 時刻記録
                viewModel.mLastTimelineNotifiedToStopAnimationAt = System.currentTimeMillis()

                // 1件だけリストに反映
                viewModel.notifyListDataChangedWithComplementaryRendering(listOf(replaceTargetIndex))

                // 最終操作・表示時刻記録
                viewModel.mLastScrolledOrTabActivatedTime = System.currentTimeMillis()

                // This returns true only when a fetched status replaced a visible row.
                return true
            }
        }
        // This returns false when the fetch gave null or the id is not in the list; in the latter
        // case the database save has already happened.
        return false
    }
}
