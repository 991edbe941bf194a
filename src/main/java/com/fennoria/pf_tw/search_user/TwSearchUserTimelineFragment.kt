/*
 * Fragment for user search that reuses the user timeline and drives everything from its search
 * box. The search listeners, the search button and an initial keyword call doReload. Swipe refresh
 * clears the list and starts page 1, and a tapped pager row starts the page it holds. Each search
 * launches a TwSearchUserUseCase on coroutineTarget. reflectNewUserDataToList appends one page of
 * users to the list. It puts a pager row for the next page after them only while full pages keep
 * arriving, up to page 50. It also keeps the dummy spacer at the end and restores the scroll
 * position.
 */
package com.fennoria.pf_tw.search_user

import com.fennoria.core.C
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fennoria.core_tw.listdata.PageListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.PaneType
import com.fennoria.pf_legacy_timeline.presenter.SearchFragmentDelegate
import com.fennoria.pf_tw.friend.TwUserTimelineFragment
import com.fennoria.pf_tw.search_user.usecase.TwSearchUserUseCase
import com.fennoria.shared_core.AppStartupInfo
import jp.quasatro.util.SoftKeyboardUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import twitter4j.ResponseList
import twitter4j.User

/**
 * ユーザーリストページ用Fragment (検索のみ対応実装)
 */
class TwSearchUserTimelineFragment : TwUserTimelineFragment(), SwipeRefreshLayout.OnRefreshListener {

    // 検索ボックス扱いデリゲート
    private val searchFragmentDelegate by lazy {
        // Lazy, so the delegate is first built when onCreateView or prepareSearchArea uses it,
        // after the fragment exists.
        SearchFragmentDelegate(this)
    }

    ///////////////////////////////////////////////////////////////

    /**
     * 検索エディットボックス等のセットアップ
     */
    private fun prepareSearchArea(rootView: View) {

        searchFragmentDelegate.setupSearchEditListeners {
            doReload() // 検索を実行する
        }
        val edittext = binding.searchEdit

        // 初期検索キーワードの取得
        val initialSearchText = paneInfo.param.initialSearchText

        // With an initial keyword the box is filled and a search runs after a 200 ms delay, so the
        // keyboard is not shown below.
        if (initialSearchText != null && initialSearchText.isNotEmpty()) {
            // 初期キーワードが設定されている場合
            edittext.setText(initialSearchText)

            launch {
                delay(200)
                doReload() // 初期キーワードで検索実行する
            }
        }

        // 検索ボタンのセットアップ
        val searchButton = binding.searchButton
        searchButton.visibility = View.VISIBLE
        searchButton.setOnClickListener {
            // An empty box does nothing; otherwise the keyboard is hidden before the search runs.
            if (edittext.text.toString().isNotEmpty()) {
                SoftKeyboardUtil.hideSoftKeyboard(activity, rootView)
                doReload()
            }
        }

        // 不要ボタンを非表示にする
        binding.searchSaveDeleteButton.visibility = View.GONE
        binding.searchConfigButton.visibility = View.GONE
        binding.minimizeSearchAreaButton.visibility = View.GONE
        binding.hashtagButton.visibility = View.GONE
        binding.doubleQuoteButton.visibility = View.GONE
        binding.userMenuButton.visibility = View.GONE
        binding.maximizeSearchAreaButton.visibility = View.GONE

        binding.searchSaveToTabButton.visibility = View.GONE
        binding.searchSaveToTabButtonOnClosed.visibility = View.GONE
        searchFragmentDelegate.clearUndoButtonPresenter.setup(binding)

        // Only without an initial keyword: the box gets focus and the keyboard is shown after 200
        // ms.
        if (initialSearchText.isNullOrEmpty()) {
            logger.d("ユーザー検索アクティビティ用設定")

            logger.d("IME自動表示")
            edittext.requestFocus()
            launch {
                delay(200)
                SoftKeyboardUtil.showSoftKeyboard(activity, edittext)
            }
        }
    }

    /**
     * 指定クエリで指定ページへの巡回(追加読み込み)を行う
     */
    private fun startNextPage(pagerListData: PageListData, runtimeId: Int) {
        // If a job is already running, a toast is shown and the pager row is left as it was, not
        // marked as loading.
        if (pagerFragmentViewModel.showToastIfCurrentJobRunning()) return

        // 指定ページ巡回(追加読み込み)を開始する
        startSearch(pagerListData.query, pagerListData.page)

        /// PagerListData のLoading状態をONに変更する
        pagerListData.pagerLoading = true
        // UI反映
        notifyPagerItemChanged(runtimeId)
    }


    /////////////////////////////////////////////////////

    /**
     * 指定クエリーで検索を実行する
     */
    private fun startSearch(query: String, page: Int) {
        // Each call builds a new use case for the given query and page and runs searchAsync in a
        // coroutine on coroutineTarget.
        coroutineTarget.launch {
            // ユーザー検索を実行する
                val tsuuc = TwSearchUserUseCase(
                    this@TwSearchUserTimelineFragment,
                    query,
                    page)
                tsuuc.searchAsync()
        }
    }

    ///////////////////////////////////////////////////////////////

    /**
     * ページング時に呼び出される。
     */
    override fun firePager(data: ListData, runtimeId: Int) {
        // ページャー追加読み込み
        startNextPage(data as PageListData, runtimeId)
    }

    ///////////////////////////////////////////////////////////////////////////
    //region Fragment
    ///////////////////////////////////////////////////////////////////////////

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        logger.dd { "" }

        val rootView : RelativeLayout
        run {
            // The binding must exist first, because the delegate and prepareSearchArea both read
            // it.
            rootView = prepareBindingAndRecyclerView(inflater, container)

            searchFragmentDelegate.onCreateView(binding)
            prepareSearchArea(rootView)
        }

        // Logs the time elapsed since C.sStartedAt when the view is ready.
        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)

        return rootView
    }

    ///////////////////////////////////////////////////////////////////////////
    //region SwipeRefreshLayout.OnRefreshListener
    ///////////////////////////////////////////////////////////////////////////

    override fun onRefresh() {
        logger.dd { "" }

        if (null == activity) {
            logger.e("no activity")
            return
        }

        // A running job blocks the refresh; the list is not cleared.
        if (pagerFragmentViewModel.showToastIfCurrentJobRunning()) return

        val edittext = binding.searchEdit

        val query = edittext.text.toString()
        // An empty query only stops the refresh indicator; the current list stays.
        if (query.isEmpty()) {
            logger.d("no search text")
            setSwipeRefreshLayoutRefreshing(false)
            return
        }

        // The list is cleared and redrawn before page 1 starts. For any pane type other than
        // TW_SEARCH_USER it is cleared but no search starts.
        viewModel.statusListOperator.clear()
        viewModel.notifyListDataChanged()
        when (paneType) {
            PaneType.TW_SEARCH_USER -> startSearch(query, 1)
            else -> {}
        }
    }

    //endregion

    ///////////////////////////////////////////////////////////////////////////
    //region ユーザー検索(1ページ分)
    ///////////////////////////////////////////////////////////////////////////

    /**
     * reflect new(1ページ分) data to list
     * 現時点でデータがない場合やエラーの場合、実際のデータはnull
     */
    @Synchronized
    fun reflectNewUserDataToList(searchResult: ResponseList<User>?, query: String, page: Int) {

        // Synchronized so two results cannot change the list at once. A null result only sets
        // every TW_PAGE pager row to not loading and leaves the list as it is.
        if (searchResult == null) {
            // ページャーを追加読み込みが必要ではないOFF状態にする
            viewModel.setAllPagerObjectsNotLoading(ListData.Type.TW_PAGE)

            return
        }

        // Initialize (save scroll info)
        val scrollInfo = mRecyclerViewPresenter.getScrollInfo()
        // Start time for the elapsed-time logs in this method.
        val t0 = System.currentTimeMillis()

        // remove Pager
        viewModel.statusListOperator.removeLastDummySpacerAndPager()
        logger.dWithElapsedTime("reflectNewUserDataToList remove last pager: elapsed[{elapsed}ms]", t0)

        // step2. データ本体の追加
        val (_, loadedCount) = viewModel.statusListOperator.insertUsers(searchResult, viewModel.statusListSize)
        // loadedCount is the count returned by insertUsers. It is logged next to the page size and
        // the new list size.
        logger.dWithElapsedTime(
                "reflectNewUserDataToList loaded: new[" + searchResult.size + "] size["
                        + viewModel.statusListSize + "][" + loadedCount + "] elapsed[{elapsed}ms]", t0)

        // step3. ページャーの追加
        if (searchResult.size == 20 && page < 50) {
                // A next-page pager is added only when the page held exactly 20 users and page is
                // below 50. For example, page 3 with 20 users adds PageListData(query, 4). Page
                // 50, or any page with 19 users, adds none, which ends paging.
                viewModel.mStatusList.add(PageListData(query, page + 1))
        }
        logger.dWithElapsedTime("reflectNewUserDataToList paging updated: elapsed[{elapsed}ms]", t0)

        // The spacer removed at the start is put back after the users and any new pager.
        viewModel.statusListOperator.addDummySpacer(mainActivityViewModel.dummySpacerRatio)
        viewModel.notifyListDataChanged()
        // Restores the scroll position saved before the list changed.
        mRecyclerViewPresenter.restoreScrollPos(activity, scrollInfo)
        logger.dWithElapsedTime("reflectNewUserDataToList, restored scroll pos elapsed[{elapsed}ms]", t0)
    }

    //endregion
}
