/*
 * Runs a user search pane: onRefresh reads the query from the search field, clears the list and
 * launches TwSearchUserUseCase for page 1. Result pages are appended by reflectNewUserDataToList,
 * which adds a PageListData pager row whenever more results may follow. Tapping that pager reaches
 * firePager and startNextPage, which requests the pager's page and shows it as loading. A new
 * search (onRefresh) and a next page (startNextPage) both stop with a toast while
 * pagerFragmentViewModel reports a running job, so only one request is in flight at a time.
 */
package com.fennoria.pf_tw_timeline_fragment.search_user

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.fennoria.core.C
import com.fennoria.db_api.listdata.ListData
import com.fennoria.core_tw.listdata.PageListData
import com.fennoria.domain.PaneType
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.presenter.SearchFragmentDelegate
import com.fennoria.pf_tw_timeline_fragment.friend.TwUserTimelineFragment
import com.fennoria.pf_tw_timeline_fragment.search_user.usecase.TwSearchUserUseCase
import jp.quasatro.util.SoftKeyboardUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import twitter4j.ResponseList
import twitter4j.User

class TwSearchUserTimelineFragment : TwUserTimelineFragment() {
    private val searchFragmentDelegate: SearchFragmentDelegate by lazy {
        SearchFragmentDelegate(this)
    }

    /**
     * The cast assumes only PageListData pagers reach this pane; any other ListData type would
     * throw ClassCastException here.
     */
    override fun firePager(data: ListData, key: Int) {
        startNextPage(data as PageListData, key)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        logger.dd("")

        val layout = prepareBindingAndRecyclerView(inflater, container)

        // 初期状態設定
        searchFragmentDelegate.onCreateView(binding)

        // 検索ツールバーを準備する
        prepareSearchArea(layout)

        // 初期読み込み完了
        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)

        return layout
    }

    private fun prepareSearchArea(layout: View) {
        // 検索文字列入力欄
        searchFragmentDelegate.setupSearchEditListeners { doReload() }
        val searchEdit = binding.searchEdit
        // 検索文字列復元
        val initialSearchText = paneInfo.param.initialSearchText
        // A null initialSearchText makes the safe call yield null, and null == true is false, so
        // both null and empty skip the automatic search.
        if (initialSearchText?.isNotEmpty() == true) {
            // 初期文字列で検索
            searchEdit.setText(initialSearchText)

            // The reload is delayed 200 ms in a coroutine, so it runs after onCreateView has
            // returned instead of during view creation.
            launch {
                delay(200)
                doReload() // テキストをセットしたので再表示
            }
        }

        // 検索ボタン
        val searchButton = binding.searchButton
        searchButton.visibility = View.VISIBLE
        searchButton.setOnClickListener {
            // An empty query is ignored here; onRefresh also rejects empty text for reloads from
            // other sources.
            if (searchEdit.text.toString().isNotEmpty()) {
                SoftKeyboardUtil.hideSoftKeyboard(activity, layout)
                doReload()
            }
        }

        // 検索保存ボタン（使わない）
        binding.searchSaveDeleteButton.visibility = View.GONE
        // 検索条件設定ボタン
        binding.searchConfigButton.visibility = View.GONE
        // 検索エリア最小化ボタン
        binding.minimizeSearchAreaButton.visibility = View.GONE
        // #挿入
        binding.hashtagButton.visibility = View.GONE
        // "挿入
        binding.doubleQuoteButton.visibility = View.GONE
        // ユーザーメニュー
        binding.userMenuButton.visibility = View.GONE
        // 検索エリア最大化ボタン
        binding.maximizeSearchAreaButton.visibility = View.GONE
        // 検索をタブで保存ボタン
        binding.searchSaveToTabButton.visibility = View.GONE
        // タブを閉じたときの検索をタブで保存ボタン
        binding.searchSaveToTabButtonOnClosed.visibility = View.GONE
        // 検索文字列クリアボタンを設定
        searchFragmentDelegate.clearUndoButtonPresenter.setup(binding)

        // Only when no initial query exists does the field get focus and, 200 ms later, the soft
        // keyboard, so a pane opened with a query does not pop up the IME.
        if (initialSearchText.isNullOrEmpty()) {
            logger.d("ユーザー検索アクティビティ用設定")

            // IME 自動表示
            logger.d("IME自動表示")
            searchEdit.requestFocus()
            launch {
                delay(200)
                SoftKeyboardUtil.showSoftKeyboard(activity, searchEdit)
            }
        }
    }

    override fun onRefresh() {
        logger.dd("")

        val activity = activity
        if (activity == null) {
            logger.e("no activity")
            return
        }

        if (pagerFragmentViewModel.isCurrentJobRunning) {
            Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }
        // 検索文字列を入力欄から取得する
        val et = binding.searchEdit
        val query = et.text.toString()

        // 空文字で検索してもなにも検索されないので無視
        if (query.isEmpty()) {
            logger.d("no search text")
            setSwipeRefreshLayoutRefreshing(false)
            return
        }

        // The list is cleared before the search starts, so a new query always begins from page 1
        // on an empty list.
        viewModel.statusListOperator.clear()
        viewModel.notifyListDataChanged()

        // Only the TW_SEARCH_USER pane type starts a search; any other type is left with the
        // cleared, empty list.
        when (paneType) {
            PaneType.TW_SEARCH_USER -> startSearch(query, 1)
            else -> {}
        }
    }

    @Synchronized
    fun reflectNewUserDataToList(
        users: ResponseList<User>?,
        query: String,
        page: Int
    ) {
        // null の場合はPagerのローディング状態を解除するのみ
        if (users == null) {
            // A null result means no data arrived; resetting every pager's loading flag stops the
            // spinner so the user can tap it again.
            viewModel.setAllPagerObjectsNotLoading(ListData.Type.PAGE)
            return
        }
        // 現在の表示位置を退避
        val scrollInfo = mRecyclerViewPresenter.getScrollInfo()

        val start = System.currentTimeMillis()

        // pageing前pagerを削除
        viewModel.statusListOperator.removeLastDummySpacerAndPager()
        logger.dWithElapsedTime("reflectNewUserDataToList remove last pager: elapsed[{elapsed}ms]", start)

        // 対象ユーザー読み込み
        val (_, insertedSize) = viewModel.statusListOperator.insertUsers(users, viewModel.statusListSize)
        logger.dWithElapsedTime(
            "reflectNewUserDataToList loaded: new[${users.size}] size[${viewModel.statusListSize}][${insertedSize}] elapsed[{elapsed}ms]",
            start
        )

        // 20件ロードできた場合は続きがあるかもしれないので次ページのPagingオブジェクトを追加する
        if (users.size == 20 && page < 50) {
            viewModel.mStatusList.add(PageListData(query, page + 1))
        }
        logger.dWithElapsedTime("reflectNewUserDataToList paging updated: elapsed[{elapsed}ms]", start)

        // The spacer is re-added after the users and any pager, restoring the layout removed
        // above.
        viewModel.statusListOperator.addDummySpacer(mainActivityViewModel.dummySpacerRatio)

        // UI反映
        viewModel.notifyListDataChanged()

        // 新しくデータを読み込んでも表示位置が維持されるようにする
        mRecyclerViewPresenter.restoreScrollPos(activity, scrollInfo)
        logger.dWithElapsedTime("reflectNewUserDataToList, restored scroll pos elapsed[{elapsed}ms]", start)
    }

    private fun startNextPage(lastPage: PageListData, key: Int) {
        if (pagerFragmentViewModel.isCurrentJobRunning) {
            Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }
        val tag = lastPage.query
        // The pager already stores page + 1 from reflectNewUserDataToList, so its page value is
        // used unchanged.
        val nextPageNumber = lastPage.page

        // 次ページ読み込み開始
        startSearch(tag, nextPageNumber)

        // Pagerのステータスをローディングに変える
        lastPage.isPagerLoading = true

        // Pagerのステータスをローディングに変えたので画面も更新する
        notifyPagerItemChanged(key)
    }

    private fun startSearch(query: String, page: Int) {
        coroutineTarget.launch {
            val tsuuc = TwSearchUserUseCase(this@TwSearchUserTimelineFragment, query, page)
            tsuuc.searchAsync()
        }
    }
}
