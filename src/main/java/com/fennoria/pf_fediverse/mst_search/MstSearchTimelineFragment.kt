/*
 * Search timeline pane built on the timeline fragment: it sets up the search bar through a shared
 * delegate, runs a search when the list is refreshed, and keeps a saved search tab's stored name
 * in step with the typed query. onCreateView builds the binding, hands it to the delegate and then
 * wires the edit field and buttons. onRefresh calls doLoadSearch, which either clears the list,
 * forces a pager reload for a renamed pinned tab, or adds results to the list. The fetch runs in a
 * coroutine through MstSearchFetcher, with the page size taken from TPConfig.
 */
package com.fennoria.pf_fediverse.mst_search

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addItemByAction
import com.fennoria.core.presenter.ShowHashtagListMenuPresenter
import com.fennoria.core.repository.RecentHashtagsRepository
import com.fennoria.core.presenter.LaunchMstMainActivityPresenter
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.DeckType
import com.fennoria.domain.IconSize
import com.fennoria.domain.PaneType
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.toDrawable
import com.fennoria.pf_api.SearchTimelineFragmentInterface
import com.fennoria.pf_fediverse.mst_search.usecase.MstSearchFetcher
import com.fennoria.pf_fediverse.mst_timeline.MstTimelineFragment
import com.fennoria.pf_legacy_timeline.presenter.SearchFragmentDelegate
import com.fennoria.core.C
import com.fennoria.shared_core.TPConfig
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import mastodon4j.api.Range
import quickaction.QuickAction

class MstSearchTimelineFragment: MstTimelineFragment(), SearchTimelineFragmentInterface {
    /**
     * Created lazily on first use, so every caller gets the same instance, including the
     * saved-search fields that doStartSearch resets.
     */
    private val searchFragmentDelegate by lazy { SearchFragmentDelegate(this) }

    private fun doLoadSearch(context: Context) {
        logger.dd { "start" }
        val queryString = binding.searchEdit.text.toString()
        // An empty query ends the refresh without fetching; the spinner is switched off from a
        // coroutine after a 10 ms delay rather than at once.
        if (queryString.isEmpty()) {
            viewLifecycleOwner.lifecycleScope.launch {
                delay(10)
                setSwipeRefreshLayoutRefreshing(false)
            }
            return
        }
        // While a job is still running, the view model shows a toast and no second search starts.
        if (pagerFragmentViewModel.showToastIfCurrentJobRunning()) {
            return
        }

        val searchName = paneInfo.param.searchName
        // Three cases: an unpinned tab empties the list so each search starts fresh; a pinned tab
        // whose query differs from its saved name (saved "cats", typed "dogs") is renamed and a
        // forced reload is requested, with no fetch here; the same query fetches more results into
        // the existing list.
        if (!isPinnedSearchTab()) {
            logger.dd { "タブ化していないので検索するたびにクリアする" }
            viewModel.statusListOperator.clear()
            viewModel.notifyListDataChanged()
        } else if (queryString != searchName) {
            logger.dd { "クエリー変更のため、旧クエリー分のDBを削除するためにforce発行" }
            updateSearchTabTextIfTabbedSearch(queryString)
            pagerFragmentViewModel.doForceReloadEvent.call()
            return
        } else {
            logger.dd { "前回と同じ検索クエリーなので追加検索する" }
        }
        // Only the third argument, the page size from TPConfig, is set; the other bounds stay
        // null.
        val range = Range(null, null, TPConfig(logger).tweetGetCount, null)

        // 検索実行
        launch(coroutineContext) {
            logger.dd { "query: [$queryString]" }
            MstSearchFetcher(this@MstSearchTimelineFragment, TPConfig.scrollPosTypeForNewFetch.toScrollPosType)
                .fetchAsync(queryString, range)
        }
    }

    // 新しく空のタブで検索ボタンを押した場合
    private fun onClickToolbarSearchButton(): Boolean {
        // search tab で searchName が null のタブはクリア＆フォーカスして return しなくていいの？
        val homeTabIndex = 0
        // Scans tabs 0..tabCount-1 for the first MST_SEARCH pane with no saved name. With tabs
        // [home, saved "x", unsaved] and current tab 0, the current tab becomes 2 and the result
        // is true; if none is found, false is returned.
        run {
            val currentTab = mainActivityViewModel.currentTab
            val lastTab = mainActivityViewModel.tabCount - 1
            for (i in homeTabIndex..lastTab) {
                val paneInfo = mainActivityViewModel.paneInfo(i)
                if (paneInfo.type == PaneType.MST_SEARCH && paneInfo.param.searchName == null) {
                    if (currentTab != i) {
                        mainActivityViewModel.currentTab = i
                    }
                    return true
                }
            }
        }
        return false
    }

    override fun changeSearchKeyword(queryString: String?) {
        searchFragmentDelegate.changeSearchKeyword(queryString)
    }

    /**
     * Left empty: this pane does nothing from this hook.
     */
    override fun showSearchSelectMenuOrStartSearchLoadTask() {
        // 何もしない
    }

    private fun prepareSearchArea() {
        logger.dd { "start" }
        // Without an attached activity nothing is set up, since the icons below need it as their
        // context.
        val activity = activity
        if (activity == null) {
            return
        }

        binding.searchAreaOpened.visibility = View.VISIBLE // 開いた状態のレイアウト

        // The edit-field action and the search button both reload and then rename a saved tab to
        // the entered text.
        searchFragmentDelegate.setupSearchEditListeners { searchText ->
            doReload()
            updateSearchTabTextIfTabbedSearch(searchText)
        }
        searchFragmentDelegate.setupSearchEditKeysAndInitialText()

        searchFragmentDelegate.setupSearchButton { searchText ->
            doReload()
            updateSearchTabTextIfTabbedSearch(searchText)
        }

        // The save, delete and config buttons are hidden in this pane.
        binding.searchSaveDeleteButton.visibility = View.GONE
        binding.searchSaveToTabButton.visibility = View.GONE
        binding.searchSaveToTabButtonOnClosed.visibility = View.GONE
        binding.searchConfigButton.visibility = View.GONE
        searchFragmentDelegate.prepareDoubleQuoteButton()

        binding.hashtagButton.run {
            visibility = View.GONE

            // Only an unsaved search tab gets the hashtag shortcut, drawn with a 20-size icon.
            if (paneInfo.param.searchName == null) {
                // すでに検索タブの場合は表示しない
                visibility = View.VISIBLE
                val size = 20
                setImageDrawable(TPIcons.hashtag.toDrawable(activity, IconSize(size)))
                setOnClickListener { showHashtagsMenu() }
            } else {
                visibility = View.GONE
            }
        }

        binding.userMenuButton.run {
            // Opens a user search for the current text, again only in an unsaved search tab.
            if (paneInfo.param.searchName == null) {
                // すでに検索タブの場合は表示しない
                visibility = View.VISIBLE
                val size = 20
                setImageDrawable(TPIcons.user.toDrawable(activity, IconSize(size)))
                setOnClickListener {
                    val act = fennoRiaActivity!!
                    LaunchMstMainActivityPresenter(act, tabAccountIdWIN).showSearchUser(searchText)
                }
            } else {
                visibility = View.GONE
            }
        }

        searchFragmentDelegate.setupOpenCloseSearchAreaButton()

        // 一括解除ボタン
        searchFragmentDelegate.clearUndoButtonPresenter.setup(binding)

        val act = fennoRiaActivity!!
        // When the deck is the search activity, the delegate either shows the keyboard or starts
        // the search.
        if (act.viewModel.intentData.deckType == DeckType.MST_SEARCH) {
            logger.dd { "検索アクティビティ用設定" }
            searchFragmentDelegate.showKeyboardOrStartSearchForSearchActivity()
        }
    }

    private fun showHashtagsMenu() {
        val activity = activity ?: return
        // A picked hashtag such as "kotlin" opens a search for "#kotlin" and is recorded in the
        // recent hashtags.
        ShowHashtagListMenuPresenter(activity).show { hashtag ->
            LaunchMstMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN).showSearch("#$hashtag", null)
            // 履歴に追加
            RecentHashtagsRepository(logger).add(hashtag)
        }
    }

    private fun updateSearchTabTextIfTabbedSearch(searchText: String) {
        // Renames only a saved search tab on the home deck, and only when the text changed. The
        // pane param is updated before recreatePaneInfoJson so the regenerated JSON holds the new
        // name. The deck entry with the same tabKey is updated too, then the deck is saved and all
        // tabs refreshed.
        if (!mainActivityViewModel.isHome()) {
            logger.d("updateSearchTabText: ホームではないので更新しない")
            return
        }
        val searchName = paneInfo.param.searchName
        if (searchName == null) {
            logger.d("updateSearchTabText: 保存された検索タブではないので更新しない")
            return
        }
        if (searchText == searchName) {
            logger.d("updateSearchTabText: 検索文字列が同一なので更新しない")
            return
        }

        logger.d("updateSearchTabText: 更新[$searchText]")

        // 保存された検索タブの場合は更新する
        val tabKeyOfSavedTab = pagerFragmentViewModel.paneInfo.tabKey
        paneInfo.param.searchName = searchText
        pagerFragmentViewModel.recreatePaneInfoJson()
        // If no deck entry matches the tabKey, the ?. chain skips the update, but saveDeckIfHome
        // still runs.
        val paneInfoInHomeTabSetting = mainActivityViewModel.deck.value.firstOrNull { it.tabKey == tabKeyOfSavedTab }
        paneInfoInHomeTabSetting?.param?.searchName = paneInfo.param.searchName // ホームのデッキ情報も更新
        mainActivityViewModel.saveDeckIfHome()
        pagerFragmentViewModel.updateAllTabs()
    }

    override fun addMainOptionMenuItems(qa: QuickAction, deckType: DeckType) {
        // 検索アクティビティ または ホームの場合のみ
        val showForDeckType = deckType == DeckType.HOME || deckType == DeckType.MST_SEARCH
        val isSearchTab = paneInfo.type == PaneType.MST_SEARCH
        // Menu items are added only for a search pane shown in the home deck or the search deck.
        if (!showForDeckType || !isSearchTab){
            return
        }

        // 検索文字列が設定されていれば「ホームに検索タブを追加」メニュー追加
        searchText?.let { text ->
            qa.addItemByAction(requireContext(), MenuActionType.AddSearchTabToHome) {
                mainUseCaseProvider.getAddHomeTabUseCase(requireActivity())
                    .addMstSearchTabToHome(text)
            }
        }

        // 「外部ブラウザで開く」を追加
        mainActivityViewModel.intentData.browseUrl?.let { browseUrl ->
            qa.addItemByAction(requireContext(), MenuActionType.OpenBrowser) {
                fennoRiaActivity?.openExternalBrowser(browseUrl)
            }
        }
    }

    override fun doStartSearch(queryString: String?) {
        logger.dd { "[$queryString]" }
        // Ignored outside a search pane or while a job is running. It does not queue a later run.
        if (paneType != PaneType.MST_SEARCH) {
            logger.ww("検索タブではないので終了")
            return
        }
        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            logger.ww("通信中なのでキャンセルする")
            return
        }

        launch {
            // After a 100 ms delay, a given query replaces the edit text. A null query keeps the
            // current text but stops if that text is empty.
            delay(100)
            if (queryString != null) {
                binding.searchEdit.setText(queryString)
            } else if (binding.searchEdit.text.toString().isEmpty()) {
                logger.ii("キーワード未入力なのでロードしない")
                return@launch
            }

            // 検索保存関連のクリア
            searchFragmentDelegate.mLastSelectedSavedSearchName = null
            searchFragmentDelegate.mLastSelectedSavedSearchId = null

            // 読み込み
            doReload()
        }
    }

    override fun firePager(data: ListData, beforeOrAfter: Int) {
        when (data.type) {
            // Next-query pager rows are skipped; every other row type goes to the parent pager.
            ListData.Type.TW_SEARCH_NEXT_QUERY -> {
                // いらない
            }
            else -> super.firePager(data, beforeOrAfter)
        }
    }

    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return when(buttonFunction) {
            // 新しく空のタブで検索ボタンを押した場合
            BottomToolbarFunction.SEARCH -> onClickToolbarSearchButton()

            else -> super.onClickBottomToolbarButton(buttonFunction)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        logger.dd("■", "start")
        val rootLayout = prepareBindingAndRecyclerView(inflater, container)

        // The delegate gets the binding before prepareSearchArea wires its listeners and buttons.
        searchFragmentDelegate.onCreateView(binding)
        prepareSearchArea()

        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
        return rootLayout
    }

    override fun onRefresh() {
        logger.dd { "" }
        val activity = activity ?: return
        // A refresh searches only in a search pane; with no attached activity it returns at once.
        if (paneType == PaneType.MST_SEARCH) {
            doLoadSearch(activity)
        }
    }

    override fun onResume() {
        logger.ddWithElapsedTime("[{elapsed}ms]", C.sStartedAt)
        super.onResume()
        // After resuming, the soft keyboard is hidden if a keyword is already entered.
        searchFragmentDelegate.hideSoftKeyboardIfKeywordPresents()
    }


}
