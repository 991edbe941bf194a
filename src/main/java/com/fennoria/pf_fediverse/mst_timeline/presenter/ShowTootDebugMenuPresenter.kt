/*
 * Builds a debug dialog for one Mastodon status shown in a pager fragment. The dialog offers two
 * JSON dumps, one loaded from the DB and one refetched through the API, plus a physical record
 * delete. A per-application statistics view is offered only when the fragment is an
 * MstTimelineFragment. The delete acts only in a LegacyTimelineFragment. It drops the item from
 * the in-memory list and the loaded-id set, deletes its tab DB record, refreshes the list and
 * evicts the OkHttp cache. The statistics count posts and distinct account ids per application
 * name over the loaded list, each shown sorted by count, highest first.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import android.text.SpannableStringBuilder
import com.fennoria.common.R
import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_fediverse.mst_timeline.MstTimelineFragment
import com.fennoria.pf_fediverse.mst_timeline.usecase.TootJsonDumpForDebugUseCase
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.shared_core.asMainOkHttpClientProvider
import jp.quasatro.util.MyLog
import jp.quasatro.util.toCommaSeparatedString
import mastodon4j.api.entity.Status

class ShowTootDebugMenuPresenter(private val f: PagerFragmentImpl) {

    private fun deleteDataRecordForDebug(status: Status) {
        // Without the activity there is no tab data store, so the method returns before changing
        // the list.
        val fennoRiaActivity = f.fennoRiaActivity ?: return
        val fragment = f
        when (fragment) {
            is LegacyTimelineFragment -> {
                // Only the first item with a matching id is removed; any later duplicates stay in
                // the list.
                val listDataToRemove = fragment.viewModel.mStatusList.firstOrNull { it.id == status.id }
                listDataToRemove?.let {
                    fragment.viewModel.mStatusList.remove(it)
                    // Removing the id here as well keeps mLoadedIdSet in step with mStatusList.
                    fragment.viewModel.mLoadedIdSet.remove(status.id)

                    //DB - レコード削除
                    val tabRecordId = it.recordId
                    // A recordId of -1 marks an item with no tab DB record, so only real records
                    // are deleted.
                    if (tabRecordId != -1L) {
                        fennoRiaActivity.tabDataStore.deleteTabRecord(tabRecordId)
                    }
                    MyLog.d("deleteDataRecordForDebug: deleted")
                }

                // The list is refreshed even when no matching item was found.
                fragment.viewModel.notifyListDataChanged()

                // evictAll clears the whole shared OkHttp cache, not just this status's responses,
                // so later fetches are not answered from cached data.
                f.requireContext().asMainOkHttpClientProvider().provideOkHttpClient.cache?.evictAll()
            }
            else -> {
            }
        }
    }

    private fun showApplicationStatistics() {
        // Besides repeating the check made in showDebugMenu, this smart-casts f, so f.viewModel
        // below is the MstTimelineFragment's view model.
        if (f !is MstTimelineFragment) return
        // アプリ名ごとの投稿数カウント
        val counterMap: HashMap<CharSequence, Int> = hashMapOf()
        val application2AccountIdSetMap: HashMap<CharSequence, HashSet<String>> = hashMapOf()
        f.viewModel.mStatusList.forEach {
            if (it is MstStatusListData) {
                val appName = it.status?.application?.name
                // Statuses with a null or empty application name are left out of both maps.
                if (appName.isNullOrEmpty()) {
                    // アプリ名なし
                } else {
                    // アプリ名投稿数カウント
                    val count = (counterMap[appName] ?: 0) + 1
                    // Example: three statuses from app A by accounts x, x and y give counterMap
                    // A=3 and an account set {x, y}, so two users.
                    counterMap[appName] = count
                    // アプリ名-投稿者セット構築
                    val accountId = it.status?.account?.id
                    // A status without an account id still counts as a post but adds no user, so
                    // the two lists can differ in entries.
                    if (accountId != null) {
                        val accountIdSet = application2AccountIdSetMap[appName] ?: hashSetOf()
                        accountIdSet.add(accountId)
                        application2AccountIdSetMap[appName] = accountIdSet
                    }
                }
            }
        }
        // 件数順にソート
        val sortedAppEntryList = counterMap.toList().sortedByDescending { (_, value) -> value }
        // Ties keep the HashMap's iteration order, which has no defined ordering.
        val sortedAccountIdCountEntryList = application2AccountIdSetMap.toList()
            .sortedByDescending { (_, value) -> value.size }

        // 表示
        val activity = f.activity ?: return
        val dlgBuilder = createIconAlertDialogBuilderFromIconProvider(activity)
        dlgBuilder.setTitle("アプリ毎のユーザー数と投稿数")

        // Heading items get handlers that do nothing when tapped.
        dlgBuilder.addMenu("★アプリ毎のユーザー数") {}
        val userCountInfo = SpannableStringBuilder()
        sortedAccountIdCountEntryList.forEach {
            val info = "${it.first} : ${it.second.size.toCommaSeparatedString}"
            // A newline is added only between entries, so the text has no leading blank line; an
            // empty map leaves the item empty.
            if (userCountInfo.isNotEmpty()) userCountInfo.append("\n")
            userCountInfo.append(info)
        }
        dlgBuilder.addMenu(userCountInfo) {}

        dlgBuilder.addMenu("★アプリ毎の投稿数") {}
        val appCountInfo = SpannableStringBuilder()
        sortedAppEntryList.forEach {
            val info = "${it.first} : ${it.second.toCommaSeparatedString}"
            if (appCountInfo.isNotEmpty()) appCountInfo.append("\n")
            appCountInfo.append(info)
        }
        dlgBuilder.addMenu(appCountInfo) {}

        dlgBuilder.setPositiveButton(R.string.common_ok)
        dlgBuilder.show()
    }

    fun showDebugMenu(data: Status) {
        val activity = f.activity ?: return
        val dlgBuilder = createIconAlertDialogBuilderFromIconProvider(activity)
        dlgBuilder.setTitle("Debug")

        // JSONダンプ（DBロード）
        dlgBuilder.addMenu("JSONダンプ(DBロード)") {
            // Each tap builds a fresh use case for the tab's account; the boolean chooses a DB
            // load (false) or an API refetch (true).
            val tootJsonDumpUseCase =
                TootJsonDumpForDebugUseCase(f, f.tabAccountIdWIN)
            tootJsonDumpUseCase.dump(data.id, false)
        }
        // JSONダンプ（APIで再取得）
        dlgBuilder.addMenu("JSONダンプ(APIで再取得)") {
            val tootJsonDumpUseCase = TootJsonDumpForDebugUseCase(f, f.tabAccountIdWIN)
            tootJsonDumpUseCase.dump(data.id, true)
        }

        // 物理レコード削除
        dlgBuilder.addMenu("物理レコード削除") {
            // This item is offered for every fragment type, but deleteDataRecordForDebug acts only
            // on a LegacyTimelineFragment.
            deleteDataRecordForDebug(data)
        }

        // アプリ毎のユーザー数と投稿数
        if (f is MstTimelineFragment) {
            dlgBuilder.addMenu("アプリ毎のユーザー数と投稿数") {
                showApplicationStatistics()
            }
        }

        dlgBuilder.setPositiveButton(R.string.common_ok)
        dlgBuilder.create().show()
    }
}
