/*
 * Runs the search tab of the timeline. It reads the query from the search box, then clears the
 * list, forces a reload or appends results, and hands the query with a pager to MkySearchFetcher.
 * onCreateView wires the search bar through SearchFragmentDelegate, and its callbacks call
 * doReload and then rewrite a saved tab's title. Paging rows go through startMkyPager, which asks
 * ScrollPosChooser for a scroll option before doLoadSearchWithPager fetches with that row's pager.
 * A saved (pinned) search tab keeps its query in paneInfo.param.searchName, which is rewritten and
 * persisted when the query changes.
 */
package com.fennoria.pf_mky_timeline_fragment.search

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.core.C
import com.fennoria.core.presenter.LaunchMkyMainActivityPresenter
import com.fennoria.core.presenter.ShowHashtagListMenuPresenter
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.MkyPagerListData
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.DeckType
import com.fennoria.domain.IconSize
import com.fennoria.domain_fediverse.MkyPager
import com.fennoria.domain.PaneType
import com.fennoria.domain.RecentHashtags
import com.fennoria.domain.ScrollPosAfterFetch
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.toDrawable
import com.fennoria.pf_mky_timeline_fragment.MkyTimelineFragment
import com.fennoria.pf_mky_timeline_fragment.search.usecase.MkySearchFetcher
import com.fennoria.pf_api.SearchTimelineFragmentInterface
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.presenter.ScrollPosChooser
import com.fennoria.pf_timeline_fragment_impl.presenter.SearchFragmentDelegate
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.PagerType
import com.fennoria.shared_core.util.getGuessPagerType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 検索タブ
 */
class MkySearchTimelineFragment :
    MkyTimelineFragment(),
    SearchTimelineFragmentInterface {

    /**
     * Created on first access and then reused by every search-bar callback, so state such as
     * mLastSelectedSavedSearch lives in this one instance.
     */
    private val searchFragmentDelegate: SearchFragmentDelegate by lazy {
        SearchFragmentDelegate(this)
    }

    override fun changeSearchKeyword(keyword: String) {
        searchFragmentDelegate.changeSearchKeyword(keyword)
    }

    override fun showSearchSelectMenuOrStartSearchLoadTask() {
    }

    /**
     * Entry for a plain refresh: an empty query only stops the spinner, a running job blocks it,
     * and otherwise the list is cleared or kept before a new fetch starts from a fresh pager.
     */
    private fun doLoadSearch(context: Context) {
        logger.dd("start")
        val binding = binding
        val text = binding.searchEdit.text.toString()
        // No fetch runs, but the swipe spinner that started the refresh is switched off. This
        // happens in a coroutine tied to the view lifecycle, after a short delay.
        if (text.isEmpty()) {
            viewLifecycleOwner.lifecycleScope.launch {
                delay(10)
                setSwipeRefreshLayoutRefreshing(false)
            }
            return
        }
        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            logger.dd("current job is running")
            Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        // 検索クエリ変更をチェック
        val paramSearchName = paneInfo.param.searchName
        // Search bar not saved as a tab: old results are dropped on every search. Saved tab with a
        // new query: the tab title is rewritten and a forced reload is fired instead of a fetch.
        // Saved tab with the same query: the code falls through and appends.
        if (!isPinnedSearchTab()) {
            // 検索バーでの検索(タブ化してない場合)なので、TL情報はタブ毎にクリア
            logger.dd("タブ化していないので検索するたびにクリアする")
            viewModel.statusListOperator.clear()
            viewModel.notifyListDataChanged()
        } else {
            if (text != paramSearchName) {
                logger.dd("クエリー変更のため、旧クエリー分のDBを削除するためにforce発行")
                // クエリー変更時に強制読込する
                updateSearchTabTextIfTabbedSearch(text)
                pagerFragmentViewModel.doForceReloadEvent.call()
                return
            } else {
                logger.dd("前回と同じ検索クエリーなので追加検索する")
            }
        }
        // The page size comes from TPConfig.tweetGetCount, and the fetcher scrolls by the globally
        // configured post-fetch position.
        val pager = MkyPager(TPConfig(logger).tweetGetCount)
        launch(coroutineContext) {
            logger.dd("query: [$text]")
            MkySearchFetcher(this@MkySearchTimelineFragment, TPConfig.scrollPosAfterAcquiredNewTweets).fetchAsync(text, pager)
        }
    }

    /**
     * Called from startMkyPager once a scroll option is chosen, so it reuses that row's pager
     * rather than building a new one.
     */
    internal fun doLoadSearchWithPager(context: Context, pager: MkyPager, scrollPosAfterFetch: ScrollPosAfterFetch, position: Int, data: MkyPagerListData) {
        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }
        val pagerType = getGuessPagerType(pager)
        logger.dd("untilId[${pager.untilId}], since[${pager.sinceId}], limit[${pager.limit}]" +
                ", pagerType[$pagerType], position[$position/${viewModel.statusListSize}]")
        lifecycleScope.launch(Dispatchers.Main) {
            // The flag is set before the row is redrawn so the item at position shows as loading.
            // The query is read from the edit box at launch time, not from the tab parameter.
            data.pagerLoading = true
            notifyPagerItemChanged(position)
            val query = binding.searchEdit.text.toString()
            MkySearchFetcher(this@MkySearchTimelineFragment, scrollPosAfterFetch).fetchAsync(query, pager)
        }
    }

    /**
     * Only the SEARCH button is handled here; every other function goes to the superclass.
     */
    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return when (buttonFunction) {
            BottomToolbarFunction.SEARCH -> onClickToolbarSearchButton()
            else -> super.onClickBottomToolbarButton(buttonFunction)
        }
    }

    /**
     * Looks for the first MKY_SEARCH tab whose searchName is null, meaning an unsaved search tab.
     * Example: tabs [home, saved "cat", unsaved search] with current 0 switch to tab 2 and return
     * true. If that tab is already current, it still returns true. It returns false only when no
     * such tab exists.
     */
    private fun onClickToolbarSearchButton(): Boolean {
        val current = mainActivityViewModel.currentTab
        val count = mainActivityViewModel.tabCount
        (0 until count).forEach { index ->
            val paneInfo = mainActivityViewModel.paneInfo(index)
            if (paneInfo.type == PaneType.MKY_SEARCH) {
                if (paneInfo.param.searchName == null) {
                    // 保存された検索タブでなければそのまま遷移
                    if (current != index) {
                        mainActivityViewModel.currentTab = index
                    }
                    return true
                }
            }
        }
        return false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        logger.dd("■", "start")
        // The binding must exist before the delegate and prepareSearchArea read it.
        val layout = prepareBindingAndRecyclerView(inflater, container)
        searchFragmentDelegate.onCreateView(binding)
        prepareSearchArea()
        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
        return layout
    }

    private fun prepareSearchArea() {
        logger.dd("start")
        // Does nothing if the fragment is no longer attached to an activity.
        val activity = activity ?: return
        val binding = binding

        // 検索バー(開いた状態)編集系
        binding.searchAreaOpened.visibility = View.VISIBLE
        // The edit listener and the search button share the same callback: reload, then sync a
        // saved tab's title to the new text.
        searchFragmentDelegate.setupSearchEditListeners { searchText ->
            doReload()
            updateSearchTabTextIfTabbedSearch(searchText)
        }
        searchFragmentDelegate.setupSearchEditKeysAndInitialText()
        searchFragmentDelegate.setupSearchButton { searchText ->
            doReload()
            updateSearchTabTextIfTabbedSearch(searchText)
        }
        // Save, delete and config buttons are always hidden on this tab.
        binding.searchSaveDeleteButton.visibility = View.GONE
        binding.searchSaveToTabButton.visibility = View.GONE
        binding.searchSaveToTabButtonOnClosed.visibility = View.GONE
        binding.searchConfigButton.visibility = View.GONE
        searchFragmentDelegate.prepareDoubleQuoteButton()
        val hashtagButton = binding.hashtagButton
        hashtagButton.visibility = View.GONE
        // The hashtag and user-search buttons appear only on an unsaved search tab (searchName
        // null).
        if (paneInfo.param.searchName == null) {
            hashtagButton.visibility = View.VISIBLE
            hashtagButton.setImageDrawable(TPIcons.hashtag.toDrawable(activity, IconSize(20)))
            hashtagButton.setOnClickListener { showHashtagsMenu() }
        } else {
            hashtagButton.visibility = View.GONE
        }
        val userMenuButton = binding.userMenuButton
        if (paneInfo.param.searchName == null) {
            userMenuButton.visibility = View.VISIBLE
            userMenuButton.setImageDrawable(TPIcons.user.toDrawable(activity, IconSize(20)))
            // searchText is read when the button is clicked, so the user search uses whatever is
            // typed at that moment.
            userMenuButton.setOnClickListener {
                LaunchMkyMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN)
                    .showSearchUser(searchText)
            }
        } else {
            userMenuButton.visibility = View.GONE
        }
        searchFragmentDelegate.setupOpenCloseSearchAreaButton()
        val clearUndoButtonPresenter = searchFragmentDelegate.clearUndoButtonPresenter
        clearUndoButtonPresenter.setup(binding)

        // 検索アクティビティ用設定
        val paneType = fennoRiaActivity!!.viewModel.intentData.deckType
        // When the activity was opened as a search deck, the delegate either shows the keyboard or
        // starts the search right away.
        if (paneType == DeckType.MKY_SEARCH) {
            logger.dd("検索アクティビティ用設定")
            searchFragmentDelegate.showKeyboardOrStartSearchForSearchActivity()
        }
    }

    private fun showHashtagsMenu() {
        val activity = activity ?: return
        // A chosen hashtag opens a new search for "#tag" rather than filling this tab's box, and
        // is recorded in RecentHashtags.
        ShowHashtagListMenuPresenter(activity).show { hashtag ->
            LaunchMkyMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN)
                .showSearch("#$hashtag", null)
            RecentHashtags.add(hashtag)
        }
    }

    /**
     * Accepts a keyword passed from another screen. It ignores the call on non-search panes and
     * while a job is running.
     */
    override fun doStartSearch(keyword: String?) {
        logger.dd("[$keyword]")
        if (paneType != PaneType.MKY_SEARCH) {
            logger.ww("検索タブではないので終了")
            return
        }
        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            logger.ww("通信中なのでキャンセルする")
            return
        }
        launch {
            delay(100) // ちょっと待ってから処理
            val binding = binding
            val searchEdit = binding.searchEdit
            // A passed keyword replaces the box text. In both branches that load, the selected
            // saved search is cleared first so the reload uses the typed text.
            if (keyword != null) {
                // 別画面から渡された検索文字列を優先
                searchEdit.setText(keyword)
                searchFragmentDelegate.mLastSelectedSavedSearch = null
                doReload()
            } else {
                // 別画面から渡された検索文字列なし
                if (searchEdit.text.toString().isEmpty()) {
                    // 入力文字なし
                    logger.ii("キーワード未入力なのでロードしない")
                } else {
                    // 検索文字列で検索
                    searchFragmentDelegate.mLastSelectedSavedSearch = null
                    doReload()
                }
            }
        }
    }

    /**
     * Renames a saved search tab only when on home, the tab is saved, and the text differs.
     * Example: saved tab "cat" with typed "dog" sets searchName to "dog" and persists the deck.
     */
    private fun updateSearchTabTextIfTabbedSearch(searchText: String) {
        if (!mainActivityViewModel.isHome()) {
            logger.d("updateSearchTabText: ホームではないので更新しない")
            return
        }
        val searchTabText = paneInfo.param.searchName
        if (searchTabText == null) {
            logger.d("updateSearchTabText: 保存された検索タブではないので更新しない")
            // 未保存の検索タブなので更新しない
            return
        }
        if (searchText == searchTabText) {
            logger.d("updateSearchTabText: 検索文字列が同一なので更新しない")
            // 検索文字列が同一なので更新しない
            return
        }
        logger.d("updateSearchTabText: 更新[$searchText]")
        // The tab key is captured first and used to find the matching deck entry, whose searchName
        // is then set to the new text as well.
        val currentTabKey = pagerFragmentViewModel.paneInfo.tabKey
        paneInfo.param.searchName = searchText
        pagerFragmentViewModel.recreatePaneInfoJson()
        val deckItem = mainActivityViewModel.deck
        val targetItem = deckItem.value.firstOrNull { it.tabKey == currentTabKey }
        targetItem?.param?.searchName = paneInfo.param.searchName
        // The deck is saved and every tab is redrawn so the new title appears.
        mainActivityViewModel.saveDeckIfHome()
        fennoRiaActivity?.updateAllTabs()
    }

    override fun onRefresh() {
        logger.dd("")
        val activity = activity ?: return
        // Swipe-to-refresh loads only on a search pane.
        if (paneType == PaneType.MKY_SEARCH) {
            doLoadSearch(activity)
        }
    }

    override fun onResume() {
        logger.ddWithElapsedTime("[{elapsed}ms]", C.sStartedAt)
        // The superclass resume runs first. The keyboard is then hidden if the box already holds a
        // keyword, so results are visible.
        super.onResume()
        searchFragmentDelegate.hideSoftKeyboardIfKeywordPresents()
    }

    /**
     * Handles a tap on a paging row. The scroll option comes from ScrollPosChooser, which may show
     * a dialog, before loading.
     */
    override fun startMkyPager(data: MkyPagerListData, position: Int, forceShowGapPositionDialog: Boolean) {
        val context: Context = requireContext()
        val pagerType = getGuessPagerType(data.pager)
        logger.dd("untilId[${data.pager.untilId}], since[${data.pager.sinceId}], limit[${data.pager.limit}]" +
                ", pagerType[$pagerType], position[$position/${viewModel.statusListSize}]")
        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }
        // A gap request needs a PreviousOrGap pager whose next position is a note. Example: a
        // pager row between two notes gives true; a pager row at the list end gives false.
        val gapRequest = pagerType == PagerType.PreviousOrGap && viewModel.isNextPositionStatus(position, ListData.Type.MKY_NOTE)
        lifecycleScope.launch(Dispatchers.Main) {
            val chooser = ScrollPosChooser(context)
            val option = chooser.getOrSelectByDialog(gapRequest, pagerType, forceShowGapPositionDialog)
            // A null option means the dialog was cancelled, so nothing loads.
            if (option == null) {
                logger.dd("cancel")
                return@launch
            }

            // 選択後の処理
            when (paneType) {
                // Only search panes load here; any other pane type is logged as unsupported.
                PaneType.MKY_SEARCH -> {
                    doLoadSearchWithPager(context, data.pager, option, position, data)
                }
                else -> {
                    logger.ee("未サポートです")
                }
            }
        }
    }
}
