/*
 * Builds a debug dialog for one status shown in a pager fragment and runs the action picked from
 * it. Two entries dump the status as JSON through TootJsonDumpForDebugUseCase, and the boolean
 * flag chooses between the stored copy and a fresh API fetch. A third entry removes the status
 * from the timeline view model's list and loaded-id set, deletes its tab record when it has one,
 * then clears the shared OkHttp cache. On MstTimelineFragment a fourth entry tallies the loaded
 * list by client application and opens a second dialog with the rankings.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import android.text.SpannableStringBuilder
import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_mst_timeline_fragment.MstTimelineFragment
import com.fennoria.pf_mst_timeline_fragment.usecase.TootJsonDumpForDebugUseCase
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.shared_core.asMainOkHttpClientProvider
import jp.quasatro.util.MyLog
import jp.quasatro.util.toCommaSeparatedString
import mastodon4j.api.entity.Status

/**
 * The fragment supplies the activity, account id and view model that the dialog actions work on.
 */
internal class ShowTootDebugMenuPresenter(
    private val f: PagerFragmentImpl,
) {
    fun showDebugMenu(data: Status) {
        val activity = f.activity ?: return
        val builder = createIconAlertDialogBuilderFromIconProvider(activity)
        builder.setTitle("Debug")
        builder.addMenu("JSONダンプ(DBロード)") {
            // JSONダンプ
            TootJsonDumpForDebugUseCase(f, f.tabAccountIdWIN)
                .dump(data.id, false)
        }
        builder.addMenu("JSONダンプ(APIで再取得)") {
            // JSONダンプ
            TootJsonDumpForDebugUseCase(f, f.tabAccountIdWIN)
                .dump(data.id, true)
        }
        builder.addMenu("物理レコード削除") {
            // ステータス削除系デバッグ
            deleteDataRecordForDebug(data)
        }

        // The statistics entry reads MstStatusListData items, so it is offered only on
        // MstTimelineFragment, and showApplicationStatistics checks the type again.
        if (f is MstTimelineFragment) {
            builder.addMenu("アプリ毎のユーザー数と投稿数") {
                // アプリ毎のユーザー数と投稿数の表示
                showApplicationStatistics()
            }
        }

        builder.setPositiveButton(R.string.common_ok)
        builder.create().show()
    }

    private fun deleteDataRecordForDebug(status: Status) {
        // Without a FennoRia activity nothing is removed, not even from the list, and pagers that
        // are not a TimelineFragment are ignored.
        val fennoRiaActivity = f.fennoRiaActivity ?: return
        (f as? TimelineFragment)?.also { fragment ->
            // 1) 現在のリストデータからの削除(ステータスの id で比較)
            val data = fragment.viewModel.mStatusList.firstOrNull { it.id == status.id }
            // The list item and its id in mLoadedIdSet are dropped together so both collections
            // agree on which statuses are loaded.
            data?.also {
                fragment.viewModel.mStatusList.remove(data)
                fragment.viewModel.mLoadedIdSet.remove(status.id)

                // 物理DB削除
                val recordId = data.recordId
                // When recordId is -1 no tab record is deleted and only the in-memory entries go.
                if (recordId != -1L) {
                    fennoRiaActivity.tabDataStore.deleteTabRecord(recordId)
                }

                // debug
                MyLog.d("deleteDataRecordForDebug: deleted")
            }

            // The list is refreshed even when no item matched the status id.
            fragment.viewModel.notifyListDataChanged()

            // okhttp3 の Cache のクリア
            val cache = f.requireContext().asMainOkHttpClientProvider().provideOkHttpClient.cache
            cache?.evictAll()
        }
    }

    private fun showApplicationStatistics() {
        val mstFragment = f as? MstTimelineFragment
            ?: return

        // Posts are counted per application name, and account ids are kept in sets so one account
        // counts once; for example, three posts from two accounts via one app give 3 posts and 2
        // users.
        val appStatusCountMap = HashMap<String, Int>()
        val appUserIdMap = HashMap<String, HashSet<String>>()
        for (listData in mstFragment.viewModel.mStatusList) {
            if (listData is MstStatusListData) {
                val status = listData.status
                val application = status?.application
                val appName = application?.name
                // Statuses with no application name are skipped; a post whose account id is null
                // still counts as a post but adds no user.
                if (status != null && !appName.isNullOrEmpty()) {
                    // アプリ毎の投稿数カウント
                    appStatusCountMap[appName] = (appStatusCountMap[appName] ?: 0) + 1

                    // アプリ毎のユーザーID一覧
                    val account = status.account
                    val accountId = account?.id
                    if (accountId != null) {
                        appUserIdMap.getOrPut(appName) { HashSet() }.add(accountId)
                    }
                }
            }
        }

        // ユーザー数の多い順で並び替え
        val userCountList = appUserIdMap.toList().sortedByDescending { it.second.size }
        // 投稿数の多い順で並び替え
        val statusCountList = appStatusCountMap.toList().sortedByDescending { it.second }

        // The tally is computed before this check, so a detached fragment simply discards it.
        val activity = mstFragment.activity ?: return
        val builder = createIconAlertDialogBuilderFromIconProvider(activity)
        builder.setTitle("アプリ毎のユーザー数と投稿数")

        // ユーザー数
        builder.addMenu("★アプリ毎のユーザー数") {}
        run {
            // ユーザー数順に表示
            val sb = SpannableStringBuilder()
            for ((appName, userCount) in userCountList) {
                val text = "$appName : ${userCount.size.toCommaSeparatedString}"
                // A newline goes only between entries, so the text has no trailing blank line;
                // equal counts keep the HashMap's order because the sort is stable.
                if (sb.isNotEmpty()) {
                    sb.append("\n")
                }
                sb.append(text)
            }
            builder.addMenu(sb) {}
        }

        // 投稿数
        builder.addMenu("★アプリ毎の投稿数") {}
        run {
            // 投稿数順に表示
            val sb = SpannableStringBuilder()
            for ((appName, statusCount) in statusCountList) {
                val text = "$appName : ${statusCount.toCommaSeparatedString}"
                if (sb.isNotEmpty()) {
                    sb.append("\n")
                }
                sb.append(text)
            }
            builder.addMenu(sb) {}
        }

        builder.setPositiveButton(R.string.common_ok)
        builder.show()
    }
}
