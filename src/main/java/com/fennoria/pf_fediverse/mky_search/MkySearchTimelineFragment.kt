/*
 * Runs a search timeline pane on top of MkyTimelineFragment, and hands the search box, its buttons
 * and the soft keyboard to SearchFragmentDelegate. A refresh reads the text in searchEdit and
 * starts MkySearchFetcher with a fresh MkyPager. A tap on a pager row in the list goes through
 * startMkyPager, which may ask for a scroll position by dialog, then to doLoadSearchWithPager,
 * which reuses that row's pager. Pinned search tabs (paneInfo.param.searchName set) keep their
 * rows; changing their query renames the tab in the deck, saves it and forces a reload. Each load
 * path returns early while pagerFragmentViewModel reports a running job.
 */
package com.fennoria.pf_fediverse.mky_search

import com.fennoria.core.C
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addItemByAction
import com.fennoria.core.presenter.ShowHashtagListMenuPresenter
import com.fennoria.core.repository.RecentHashtagsRepository
import com.fennoria.db_api.listdata.MkyPagerListData
import com.fennoria.core.presenter.LaunchMkyMainActivityPresenter
import com.fennoria.core_fediverse.util.getGuessPagerType
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.DeckType
import com.fennoria.domain.IconSize
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScrollPosType
import com.fennoria.domain.TPIcons
import com.fennoria.domain_fediverse.MkyPager
import com.fennoria.icon_api.toDrawable
import com.fennoria.pf_api.SearchTimelineFragmentInterface
import com.fennoria.pf_fediverse.mky_search.usecase.MkySearchFetcher
import com.fennoria.pf_fediverse.mky_timeline.MkyTimelineFragment
import com.fennoria.pf_legacy_timeline.presenter.SearchFragmentDelegate
import com.fennoria.core.presenter.ScrollPosChooser
import com.fennoria.shared_core.AppStartupInfo
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.PagerType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import quickaction.QuickAction

/**
 * Adds search behaviour to the timeline fragment, and implements SearchTimelineFragmentInterface
 * so callers outside can change the keyword or start a search.
 */
class MkySearchTimelineFragment : MkyTimelineFragment(), SearchTimelineFragmentInterface {

    /**
     * Created on first use, which is in onCreateView; it holds this fragment, so it can reach its
     * binding and view models.
     */
    private val searchFragmentDelegate: SearchFragmentDelegate
        by lazy { SearchFragmentDelegate(this) }

    /**
     * The binding must exist before the delegate and prepareSearchArea touch its views, so
     * prepareBindingAndRecyclerView runs first.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        logger.dd("■", "start")
        val v: View = prepareBindingAndRecyclerView(inflater, container)

        searchFragmentDelegate.onCreateView(binding)
        prepareSearchArea()

        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
        return v
    }

    override fun onResume() {
        logger.ddWithElapsedTime("[{elapsed}ms]", C.sStartedAt)
        super.onResume()
        // Runs after super.onResume so the keyboard is hidden once the pane is back on screen, but
        // only when a keyword is already present.
        searchFragmentDelegate.hideSoftKeyboardIfKeywordPresents()
    }

    /**
     * Adds "add search tab to home" only in HOME or MKY_SEARCH decks, only for MKY_SEARCH panes,
     * and only when the current search text is non-empty.
     */
    override fun addMainOptionMenuItems(qa: QuickAction, deckType: DeckType) {
        if (deckType == DeckType.HOME || deckType == DeckType.MKY_SEARCH) {
            if (paneInfo.type == PaneType.MKY_SEARCH) { // 検索カラムのみ
                // A local copy lets the nullable property be smart-cast, and fixes the text that
                // the click lambda will add when the menu is built.
                val searchText = searchText
                if (!searchText.isNullOrEmpty()) {
                    qa.addItemByAction(requireContext(), MenuActionType.AddSearchTabToHome) {
                        mainUseCaseProvider
                            .getAddHomeTabUseCase(requireActivity())
                            .addMkySearchTabToHome(searchText)
                    }
                }
            }
        }
    }

    /**
     * Starts a new search from the text in searchEdit, or returns early on empty text, a running
     * job, or a query change on a pinned tab.
     */
    private fun doLoadSearch() {
        logger.dd { "start" }
        val text = binding.searchEdit.text.toString()
        if (text.isEmpty()) { // 空文字なら読み込まない
            // リフレッシュ中のくるくるを非表示にする
            viewLifecycleOwner.lifecycleScope.launch {
                delay(10)
                setSwipeRefreshLayoutRefreshing(false)
            }
            return
        }

        // 既にジョブ走行中でないかをチェック
        if (pagerFragmentViewModel.showToastIfCurrentJobRunning()) {
            return
        }

        val searchName = paneInfo.param.searchName

        // For a non-pinned tab the old results are cleared and the adapter notified before each
        // new fetch.
        if (!isPinnedSearchTab()) { // 保存された検索タブでない場合のみ、検索するたびにクリアする
            logger.dd { "タブ化していないので検索するたびにクリアする" }
            viewModel.statusListOperator.clear()
            viewModel.notifyListDataChanged()
        } else {
            // Same query on a pinned tab: nothing is cleared, and the code falls through to fetch
            // again with the old rows kept.
            if (text == searchName) {
                logger.dd { "前回と同じ検索クエリーなので追加検索する" }
            } else {
                // New query on a pinned tab: the tab is renamed first, then a force reload event
                // is raised and nothing is fetched here.
                logger.dd { "クエリー変更のため、旧クエリー分のDBを削除するためにforce発行" }
                updateSearchTabTextIfTabbedSearch(text)
                pagerFragmentViewModel.doForceReloadEvent.call()
                return
            }
        }

        // 別スレッドで読み込み（読み込み中はくるくるが回る）
        val pager = MkyPager(TPConfig(logger).tweetGetCount.toLong())
        launch(coroutineContext) {
            logger.dd { "query: [$text]" }
            // New fetches use the configured scroll position type; pager-row loads use the one
            // chosen in startMkyPager.
            val scrollPosType = TPConfig.scrollPosTypeForNewFetch.toScrollPosType
            val fetcher = MkySearchFetcher(this@MkySearchTimelineFragment, scrollPosType)
            fetcher.fetchAsync(text, pager)
        }
    }

    /**
     * Loads more results for one pager row; it is called from startMkyPager after the scroll
     * position has been chosen.
     */
    internal fun doLoadSearchWithPager(
        pager: MkyPager,
        scrollPosType: ScrollPosType,
        position: Int,
        data: MkyPagerListData
    ) {
        // 既にジョブ走行中でないかをチェック
        if (pagerFragmentViewModel.showToastIfCurrentJobRunning()) {
            return
        }
        // The guessed pager type is used only in the debug log here.
        val pagerType = pager.getGuessPagerType()
        logger.dd {
            val until = pager.untilId
            val since = pager.sinceId
            val limit = pager.limit
            val totalSize = viewModel.statusListSize
            "untilId[$until], since[$since], limit[$limit], pagerType[$pagerType], position[$position/$totalSize]"
        }
        lifecycleScope.launch(Dispatchers.Main) {

            // すぐにくるくる表示とする
            data.pagerLoading = true
            notifyPagerItemChanged(position)

            // 読み込み（読み込み中はくるくるが回る）
            val searchText = binding.searchEdit.text.toString()
            val fetcher = MkySearchFetcher(this@MkySearchTimelineFragment, scrollPosType)
            fetcher.fetchAsync(searchText, pager)
        }
    }

    override fun onRefresh() {
        logger.dd { "" }
        // Refresh in any other pane type does nothing.
        if (paneType == PaneType.MKY_SEARCH) {
            doLoadSearch()
        }
    }

    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        when (buttonFunction) {
            // Only the SEARCH button is handled here; every other function goes to the base class.
            BottomToolbarFunction.SEARCH -> return onClickToolbarSearchButton()
            else -> return super.onClickBottomToolbarButton(buttonFunction)
        }
    }

    /**
     * Finds the first MKY_SEARCH tab with no searchName (not pinned) and switches to it. For
     * example, with tabs [home, pinned "cat", search] it selects index 2 and returns true; with no
     * such tab it returns false and leaves the current tab as it is.
     */
    private fun onClickToolbarSearchButton(): Boolean {
        val currentTab = mainActivityViewModel.currentTab
        val tabCount = mainActivityViewModel.tabCount
        for (i in 0 until tabCount) {
            val paneInfo = mainActivityViewModel.paneInfo(i)
            if (paneInfo.type == PaneType.MKY_SEARCH) {
                if (paneInfo.param.searchName == null) {
                    if (currentTab != i) {
                        mainActivityViewModel.currentTab = i
                    }
                    return true
                }
            }
        }
        return false
    }

    private fun prepareSearchArea() {
        logger.dd { "start" }

        // With no activity attached, the whole search area is left unset.
        val fennoRia = activity ?: return

        // 検索エリアを表示
        binding.searchAreaOpened.visibility = View.VISIBLE

        // 検索EditText
        searchFragmentDelegate.setupSearchEditListeners { keyword ->
            doReload()
            updateSearchTabTextIfTabbedSearch(keyword)
        }
        searchFragmentDelegate.setupSearchEditKeysAndInitialText()

        // 検索ボタン
        searchFragmentDelegate.setupSearchButton { keyword ->
            doReload()
            updateSearchTabTextIfTabbedSearch(keyword)
        }

        // 保存し更新するボタン/戻すボタン/...
        binding.searchSaveDeleteButton.visibility = View.GONE
        binding.searchSaveToTabButton.visibility = View.GONE
        binding.searchSaveToTabButtonOnClosed.visibility = View.GONE
        binding.searchConfigButton.visibility = View.GONE

        // ダブルクオートボタン
        searchFragmentDelegate.prepareDoubleQuoteButton()

        binding.hashtagButton.run {
            visibility = View.GONE
            // A null searchName marks a tab that is not pinned, so the hashtag and user buttons
            // show only there.
            if (paneInfo.param.searchName == null) {
                // 保存された検索タブ以外
                visibility = View.VISIBLE
                setImageDrawable(TPIcons.hashtag.toDrawable(fennoRia, IconSize(20)))
                setOnClickListener { showHashtagsMenu() }
            } else {
                // 保存された検索タブはハッシュタグボタンを非表示にする
                visibility = View.GONE
            }
        }

        binding.userMenuButton.run {
            if (paneInfo.param.searchName == null) {
                // 保存された検索タブ以外
                visibility = View.VISIBLE
                setImageDrawable(TPIcons.user.toDrawable(fennoRia, IconSize(20)))
                setOnClickListener {
                    // Opens a user search for the text currently in the search box.
                    LaunchMkyMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN).showSearchUser(searchText)
                }
            } else {
                // 保存された検索タブはユーザーメニューボタンを非表示にする
                visibility = View.GONE
            }
        }

        // 検索エリア開閉ボタン
        searchFragmentDelegate.setupOpenCloseSearchAreaButton()

        // クリアUNDOボタン
        searchFragmentDelegate.clearUndoButtonPresenter.setup(binding)

        // Only in the dedicated search activity does the delegate open the keyboard or start the
        // search on its own.
        if (fennoRiaActivity!!.viewModel.intentData.deckType == DeckType.MKY_SEARCH) {
            // 検索画面用のアクティビティの場合
            logger.dd { "検索アクティビティ用設定" }
            searchFragmentDelegate.showKeyboardOrStartSearchForSearchActivity()
        }

    }

    private fun showHashtagsMenu() {
        val context = activity ?: return
        // A picked tag such as "kotlin" opens a search for "#kotlin" and is also recorded in the
        // recent hashtags, without the "#".
        ShowHashtagListMenuPresenter(context).show { hashtag ->
            val query = "#$hashtag"
            LaunchMkyMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN).showSearch(query, null)
            RecentHashtagsRepository(logger).add(hashtag)
        }
    }

    override fun changeSearchKeyword(keyword: String?) {
        searchFragmentDelegate.changeSearchKeyword(keyword)
    }

    /**
     * Renames a pinned tab to the new query only on the home deck, only for pinned tabs, and only
     * when the text differs from the current name.
     */
    private fun updateSearchTabTextIfTabbedSearch(searchText: String) {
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

        // タブ文字列を更新してDBにも設定する
        val orgTabKey = pagerFragmentViewModel.paneInfo.tabKey
        paneInfo.param.searchName = searchText
        pagerFragmentViewModel.recreatePaneInfoJson()
        mainActivityViewModel.deck.value.find { it.tabKey == orgTabKey }?.let {
            it.param?.searchName= paneInfo.param.searchName
        }
        mainActivityViewModel.saveDeckIfHome()

        pagerFragmentViewModel.updateAllTabs()
    }

    /**
     * Starts a search from outside the fragment; it is ignored unless this is an MKY_SEARCH pane
     * with no running job.
     */
    override fun doStartSearch(keyword: String?) {
        logger.dd { "[$keyword]" }

        // 検索タブでない場合は終了
        if (paneType != PaneType.MKY_SEARCH) {
            logger.ww("検索タブではないので終了")
            return
        }

        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            logger.ww("通信中なのでキャンセルする")
            return
        }

        launch {
            // After a 100 ms delay, a given keyword replaces the box text. With a null keyword and
            // an empty box nothing loads; with a null keyword and text present, that text is
            // searched.
            delay(100)

            // 検索キーワードが指定されていたらセットする
            val editText = binding.searchEdit
            if (keyword != null) {
                editText.setText(keyword)
            } else if (editText.text.toString().isEmpty()) {
                logger.ii("キーワード未入力なのでロードしない")
                return@launch
            }

            // Clearing the last saved-search selection means the reload uses the typed text.
            searchFragmentDelegate.mLastSelectedSavedSearchName = null
            searchFragmentDelegate.mLastSelectedSavedSearchId = null
            doReload()
        }
    }

    /**
     * 以下のAPIが呼ばれないように空実装
     */
    override fun showSearchSelectMenuOrStartSearchLoadTask() {
    }

    /**
     * Handles a tap on a pager row; the check for a running job comes before any dialog, so no
     * dialog opens while a job runs.
     */
    override fun startMkyPager(
        data: MkyPagerListData,
        position: Int,
        forceShowGapPositionDialog: Boolean
    ) {
        val context = requireContext()
        val pagerType = data.pager.getGuessPagerType()
        logger.dd {
            val until = data.pager.untilId
            val since = data.pager.sinceId
            val limit = data.pager.limit
            val totalSize = viewModel.statusListSize
            "untilId[$until], since[$since], limit[$limit], pagerType[$pagerType], position[$position/$totalSize]"
        }

        if (pagerFragmentViewModel.showToastIfCurrentJobRunning()) return

        // A gap request is made only for a PreviousOrGap pager whose next position passes
        // isNextPositionStatus for an MKY_NOTE. ScrollPosChooser gets this flag and may show a
        // dialog.
        val gapRequest = pagerType == PagerType.PreviousOrGap && viewModel.isNextPositionStatus(position, ListData.Type.MKY_NOTE)

        lifecycleScope.launch(Dispatchers.Main) {
            // 読み込み開始位置の選択（ギャップ直後の場合に選択ダイアログを表示する）
            val selectedScrollPosType =
                ScrollPosChooser(context)
                    .getOrSelectByDialog(
                        gapRequest,
                        pagerType,
                        forceShowGapPositionDialog
                    )
            // A null result means the dialog was cancelled, so nothing loads.
            if (selectedScrollPosType == null) {
                // ダイアログキャンセルの場合
                logger.dd { "cancel" }
                return@launch
            }
            val onlyOnePager = data.pager

            when (paneType) {
                // Only search panes can load from a pager row here; any other pane type just logs
                // an error.
                PaneType.MKY_SEARCH -> doLoadSearchWithPager(onlyOnePager, selectedScrollPosType, position, data)
                else -> logger.ee("未サポートです")
            }
        }
    }
}
