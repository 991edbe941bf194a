/*
 * Runs a Twitter search timeline pane: it builds the search area, loads results for the typed
 * query, pages through further results, and manages saved searches and home-screen search tabs.
 * onCreateView builds the binding, hands it to searchFragmentDelegate and then wires every button
 * in prepareSearchArea, so the binding must exist before any of that runs. A pull-to-refresh goes
 * through onRefresh into doLoadSearch, and "next query" pager rows go through firePager into
 * startSearchNextQuery; both end in SearchFetcher. The save/delete button, the saved-search menu
 * and the delete path share two pieces of state: the delegate's mLastSelectedSavedSearch and the
 * cached mLastLoadedSavedSearchList.
 */
package com.fennoria.pf_tw_search_timeline_fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope

import com.fennoria.core.C
import com.fennoria.core.presenter.LaunchTwMainActivityPresenter
import com.fennoria.core.presenter.ShowHashtagListMenuPresenter
import com.fennoria.db_api.listdata.ListData
import com.fennoria.core_tw.listdata.QueryListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.DeckType
import com.fennoria.domain.IconSize
import com.fennoria.domain.PaneType
import com.fennoria.domain.RecentHashtags
import com.fennoria.domain.ScreenName
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.toDrawable
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_api.SearchTimelineFragmentInterface
import com.fennoria.pf_timeline_fragment_impl.presenter.ScrollPosChooser
import com.fennoria.pf_timeline_fragment_impl.presenter.SearchFragmentDelegate
import com.fennoria.pf_tw_search_timeline_fragment.usecase.CreateSavedSearchUseCase
import com.fennoria.pf_tw_search_timeline_fragment.usecase.DeleteSavedSearchUseCase
import com.fennoria.pf_tw_search_timeline_fragment.usecase.LoadSavedSearchUseCase
import com.fennoria.pf_tw_search_timeline_fragment.usecase.SearchFetcher
import com.fennoria.pf_tw_timeline_fragment.TwTimelineFragment
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.PagerType
import com.fennoria.shared_core.util.SearchUtil
import com.fennoria.shared_core.util.getGuessPagerType

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import jp.quasatro.ui.MyAlertDialog

import twitter4j.Query
import twitter4j.ResponseList
import twitter4j.SavedSearch

class TwSearchTimelineFragment : TwTimelineFragment(), SearchTimelineFragmentInterface {

    /**
     * Created lazily on first use; onCreateView passes it the binding before prepareSearchArea
     * calls its setup methods.
     */
    internal val searchFragmentDelegate by lazy { SearchFragmentDelegate(this) }

    /**
     * Registered as a field initializer so the launcher exists before the fragment is created.
     * When the config screen returns, the config is reloaded and all tabs are redrawn, whatever
     * the result code.
     */
    private val configLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            TPConfig(logger).load()
            fennoRiaActivity?.updateAllTabs()
        }

    /**
     * Uses the inherited searchText rather than the edit box, and does nothing for null or empty
     * text. Every step is a safe call, so a missing activity or use-case provider silently skips
     * adding the tab.
     */
    private fun addTabToHome() {
        val text = searchText
        if (!text.isNullOrEmpty()) {
            fennoRiaActivity?.let { tp ->
                tp.mainUseCaseProvider?.getAddHomeTabUseCase(tp)?.addSearchTabToHome(text)
            }
        }
    }

    /**
     * Asks for confirmation only when the edit box has text; "yes" goes through addTabToHome,
     * which does its own empty check.
     */
    private fun addToTabWithConfirmDialog(activity: FragmentActivity) {
        if (binding.searchEdit.text.toString().isNotEmpty()) {
            MyAlertDialog.Builder(activity)
                .setMessage(R.string.add_search_page_confirm_message)
                .setPositiveButton(R.string.common_yes) { _, _ ->
                    // yes -> ホームにタブを追加する
                    addTabToHome()
                }
                .setNegativeButton(R.string.common_no, null)
                .show()
        }
    }

    /**
     * Called from onRefresh for search panes. It either appends results for an unchanged query,
     * hands off to a forced reload for a changed query on a pinned tab, or clears and refetches on
     * a temporary tab.
     */
    private fun doLoadSearch(context: Context) {
        logger.dd("start")

        val newQueryText = binding.searchEdit.text.toString()
        // With no query there is nothing to fetch, so the refresh spinner started by the pull
        // gesture is switched off after a 10 ms delay on the view lifecycle scope.
        if (newQueryText.isEmpty()) {
            viewLifecycleOwner.lifecycleScope.launch {
                delay(10)
                setSwipeRefreshLayoutRefreshing(false)
            }
            return
        }
        // Only one fetch job runs at a time; a second request just shows a toast.
        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            logger.dd("current job is running")
            Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        val oldQueryText = paneInfo.param.searchName
        // On a pinned tab the old query is the pane's stored searchName. For example, stored
        // "cats" and typed "cats" falls through to an additional fetch into the existing list.
        // Typed "dogs" renames the tab and returns after doForceReload, so no fetch happens here.
        if (isPinnedSearchTab()) {
            // ピン止めタブ
            if (newQueryText == oldQueryText) {
                // 前回と同じ検索クエリなので追加検索する
                logger.dd("前回と同じ検索クエリなので追加検索する")
            } else {
                // クエリーが変更になったので旧クエリー分を削除して再読み込みする
                logger.dd("クエリー変更のため、旧クエリー分のDBを削除するためにforce発行")
                updateSearchTabTextIfTabbedSearch(newQueryText)
                doForceReload()
                return
            }
        } else {
            // テンポラリタブではリストをクリアして初期表示させる
            viewModel.statusListOperator.clear()
            viewModel.notifyListDataChanged()
        }
        // A fresh search is not tied to a selected saved search, so the button goes back to its
        // save label.
        binding.searchSaveDeleteButton.setText(R.string.search_save_button)

        // The typed text is converted by SearchUtil before building the Query, and the page size
        // comes from the tweet-count setting.
        val searchTextToSearch = SearchUtil.makeRealQueryText(newQueryText)
        val query = Query(searchTextToSearch)
        query.count = TPConfig(logger).getTweetGetCount()

        launch {
            logger.dd("query: [$searchTextToSearch]")
            // The scroll behaviour after new tweets arrive comes from config here, while paging
            // asks the user through ScrollPosChooser.
            SearchFetcher(this@TwSearchTimelineFragment, TPConfig.getScrollPosAfterAcquiredNewTweets())
                .fetchAsync(query)
        }
    }

    /**
     * Scans tabs in order and acts on the first TW_SEARCH pane with no searchName (the quick
     * search tab). If it is the visible tab, it opens the saved-search menu; otherwise it switches
     * to that tab. Returning false leaves the button to the caller.
     */
    private fun onClickToolbarSearchButton(): Boolean {
        // クイック検索(検索名の無い検索タブ)を探す
        val currentTabPosition = mainActivityViewModel.currentTab
        for (pos in 0 until mainActivityViewModel.tabCount) {
            val paneInfo = mainActivityViewModel.paneInfo(pos)
            if (paneInfo.type == PaneType.TW_SEARCH && paneInfo.param.searchName == null) {
                // クイック検索設定発見
                if (currentTabPosition == pos) {
                    // 表示中の画面にあった
                    showSearchSelectMenuOrStartSearchLoadTask()
                } else {
                    // そのタブに切り替え
                    mainActivityViewModel.setCurrentTab(pos)
                }
                return true
            }
        }
        return false
    }

    private fun prepareSearchArea() {
        logger.dd("start")

        // A detached fragment has no activity, so setup stops here.
        val activity = activity ?: return

        // 引数無指定時の初期展開表示
        binding.searchAreaOpened.visibility = View.VISIBLE

        // Submitting from the edit box and pressing the search button both reload and then rename
        // a saved-search tab when the query changed.
        searchFragmentDelegate.setupSearchEditListeners { queryText ->
            doReload()
            updateSearchTabTextIfTabbedSearch(queryText)
        }
        searchFragmentDelegate.setupSearchEditKeysAndInitialText()
        searchFragmentDelegate.setupSearchButton { queryText ->
            doReload()
            updateSearchTabTextIfTabbedSearch(queryText)
        }

        // 検索の保存/削除ボタンの準備
        val searchSaveDeleteButton = binding.searchSaveDeleteButton
        // Starts hidden and disabled; updateSearchSaveDeleteButton is what enables it.
        searchSaveDeleteButton.visibility = View.GONE
        searchSaveDeleteButton.isEnabled = false
        searchSaveDeleteButton.setOnClickListener {
            // The button toggles on the delegate's selection: with a saved search picked from the
            // menu it deletes it, otherwise it saves the current edit text.
            if (searchFragmentDelegate.mLastSelectedSavedSearch != null) {
                // 保存された検索を削除
                coroutineTarget.launch {
                    // The selection is re-read inside the coroutine, after the click handler
                    // checked it.
                    val savedSearch = searchFragmentDelegate.mLastSelectedSavedSearch!!
                    val succeeded =
                        DeleteSavedSearchUseCase(this@TwSearchTimelineFragment, savedSearch).deleteAsync()
                    // A null result means the delete failed. On success the selection is cleared
                    // and the cached list is dropped, so the next menu open reloads through
                    // LoadSavedSearchUseCase.
                    if (succeeded != null) {
                        Toast.makeText(activity, R.string.deleted_saved_search_message, Toast.LENGTH_SHORT)
                            .show()
                        binding.searchSaveDeleteButton.setText(R.string.search_save_button)

                        searchFragmentDelegate.mLastSelectedSavedSearch = null

                        // 次回は保存された検索の一覧を再取得させる
                        mLastLoadedSavedSearchList = null
                    } else {
                        CoroutineUtil.showCommonErrorMessageToastOrDialog(this@TwSearchTimelineFragment.context, null)
                    }
                    // The unread-count event fires on both success and failure.
                    mainActivityViewModel.unreadCountUpdated.call()
                }
            } else {
                // 検索を保存
                val queryText = binding.searchEdit.text.toString()
                // An empty edit box saves nothing.
                if (queryText.isNotEmpty()) {
                    coroutineTarget.launch {
                        val cssuc = CreateSavedSearchUseCase(this@TwSearchTimelineFragment, queryText)
                        cssuc.createAsync()
                    }
                }
            }
        }
        // A long press asks before adding a home tab; returning true consumes the event so no
        // click follows.
        searchSaveDeleteButton.setOnLongClickListener {
            addToTabWithConfirmDialog(activity)
            true
        }
        binding.searchSaveToTabButton.setOnClickListener {
            addTabToHome()
        }
        val searchSaveToTabButtonOnClosed = binding.searchSaveToTabButtonOnClosed
        searchSaveToTabButtonOnClosed.setOnClickListener { addTabToHome() }
        // A pinned search tab on the home screen hides the save-to-tab button shown while the
        // search area is closed.
        if (mainActivityViewModel.isHomeOrFilteredHome() && isPinnedSearchTab()) {
            // ホーム画面では、閉じている時は保存系ボタンを消す
            searchSaveToTabButtonOnClosed.visibility = View.GONE
        }

        binding.searchConfigButton.visibility = View.VISIBLE
        binding.searchConfigButton.setOnClickListener {
            val intent = activityProvider.createConfigActivityIntent(requireContext(), 3)
            configLauncher.launch(intent)
        }

        searchFragmentDelegate.prepareDoubleQuoteButton()

        // ハッシュタグとユーザー検索の準備
        val hashtagButton = binding.hashtagButton
        val userSearchButton = binding.userMenuButton
        // Only the quick search tab (null searchName) gets the hashtag and user buttons; named
        // tabs hide both.
        if (paneInfo.param.searchName == null) {
            // 検索名の無い検索タブのみで表示
            hashtagButton.visibility = View.VISIBLE
            userSearchButton.visibility = View.VISIBLE

            // ハッシュタグボタンの準備
            hashtagButton.setImageDrawable(
                TPIcons.hashtag.toDrawable(
                    activity,
                    IconSize(20)
                )
            )
            hashtagButton.setOnClickListener { showHashtagsMenu() }

            // ユーザーメニューボタンの準備
            userSearchButton.setImageDrawable(
                TPIcons.user.toDrawable(
                    activity,
                    IconSize(20)
                )
            )
            userSearchButton.setOnClickListener { showUserSearchMenu() }
        } else {
            // 保存タブの場合は非表示
            hashtagButton.visibility = View.GONE
            userSearchButton.visibility = View.GONE
        }

        // 検索エリアオープン/クローズ時共通
        searchFragmentDelegate.setupOpenCloseSearchAreaButton()
        searchFragmentDelegate.clearUndoButtonPresenter.setup(binding)

        // Assumes the activity is attached here. Only a dedicated search deck (DeckType.TW_SEARCH)
        // gets the keyboard or an immediate search.
        if (fennoRiaActivity!!.viewModel.intentData.deckType == DeckType.TW_SEARCH) {
            // 検索アクティビティ用の場合
            logger.dd("検索アクティビティ用設定")

            // キーボードを表示して検索開始
            searchFragmentDelegate.showKeyboardOrStartSearchForSearchActivity()
        }
        logger.dd("done")
    }

    private fun showHashtagsMenu() {
        val activity = activity ?: return
        // A picked hashtag opens a search with "#" prepended, for example "kotlin" becomes
        // "#kotlin", and is then stored as a recent hashtag on the device.
        ShowHashtagListMenuPresenter(activity).show { hashtag: String ->
            LaunchTwMainActivityPresenter(fennoRiaActivity!!, tabAccountId).showSearch("#$hashtag", null)
            // 端末内に最近使ったハッシュタグとして保存
            RecentHashtags.add(hashtag)
        }
    }

    private fun showUserSearchMenu() {
        /**
         * ユーザー検索メニュー表示
         */
        val activity = activity ?: return

        // Builds a three-entry menu: show a chosen user's timeline, search users by the current
        // searchText, or open the block list.
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.addMenu(R.string.menu_show_user, TPIcons.profile) {
            fennoRiaActivity?.apply {
                mainUseCaseProvider?.showUserSelectDialog(this, lifecycleScope) { screenName: ScreenName ->
                    // 指定したユーザーを表示
                    LaunchTwMainActivityPresenter(this).showUserTimeline(true, screenName)
                }
            }
        }
        builder.addMenu(R.string.menu_search_user, TPIcons.search) {
            LaunchTwMainActivityPresenter(fennoRiaActivity!!).showSearchUser(searchText)
        }
        builder.addMenu(R.string.menu_show_block_users, TPIcons.block) {
            // The block list is opened for AccountId.DEFAULT, not for this tab's tabAccountId.
            val intent =
                activityProvider.createMainActivityIntentForTwitter(requireContext(), DeckType.TW_BLOCKS, AccountId.DEFAULT)
            startActivity(intent)
        }
        builder.show()
    }

    /**
     * Pages from a SEARCH_NEXT_QUERY row; the row's query carries maxId/sinceId, from which the
     * pager type is guessed.
     */
    private fun startSearchNextQuery(data: QueryListData, position: Int) {
        // 次のクエリーに基づいた検索を行う
        if (this.pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }
        val pagerType = getGuessPagerType(data.query)
        logger.dd(
            "maxId[${data.query.maxId}], since[${data.query.sinceId}], " +
                    "count[${data.query.count}], pagerType[$pagerType], position[$position/${viewModel.statusListSize}]"
        )
        // Automatic loading is offered only for PreviousOrGap paging when the next row is a
        // status; otherwise ScrollPosChooser may ask by dialog.
        val autoPagerLoad = pagerType == PagerType.PreviousOrGap &&
                viewModel.isNextPositionStatus(position, ListData.Type.STATUS)
        lifecycleScope.launch(Dispatchers.Main) {
            val choice = ScrollPosChooser(requireContext())
                .getOrSelectByDialog(autoPagerLoad, pagerType, false) ?: run {
                logger.dd("cancel")
                return@launch
            }

            // プログレス表示
            data.pagerLoading = true
            notifyPagerItemChanged(position)

            // 検索
            SearchFetcher(this@TwSearchTimelineFragment, choice).fetchAsync(data.query)
        }
    }

    /**
     * Renames a saved-search tab on the home screen to a new query. It exits without change when
     * not on home, when the pane has no searchName (quick search), or when the text already
     * matches.
     */
    private fun updateSearchTabTextIfTabbedSearch(queryText: String) {
        // タブの表示文字列を差し替え
        if (mainActivityViewModel.isHome() == false) {
            logger.d("updateSearchTabText: ホームではないので更新しない")
            return
        }
        // 保存したクエリ文字列で起動したタブかどうか判定
        val paramSearchName = paneInfo.param.searchName
        if (paramSearchName == null) {
            // タブ時に渡したタイトル引数がnull -> 保存したクエリ文字列で起動したタブでない
            logger.d("updateSearchTabText: 保存された検索タブではないので更新しない")
            return
        }
        if (queryText == paramSearchName) {
            // 一致
            logger.d("updateSearchTabText: 検索文字列が同一なので更新しない")
            return
        }
        logger.d("updateSearchTabText: 更新[$queryText]")

        // 古いタブkey情報を保持しておく
        val oldTabKey = pagerFragmentViewModel.paneInfo.tabKey

        // ViewModel内にあるPaneInfoの表示文字列を変更
        paneInfo.param.searchName = queryText
        pagerFragmentViewModel.recreatePaneInfoJson()

        // ホーム画面用のViewModel内にあるPaneInfoの表示文字列も変更
        val holder = mainActivityViewModel.deck.value
        // For example, searchName "cats" changed to "dogs": the pane param and the deck entry with
        // the old key both get "dogs", then the deck is saved and the tabs are redrawn.
        holder.firstOrNull { it.tabKey == oldTabKey }
            ?.param?.searchName = paneInfo.param.searchName

        // デッキを保存
        mainActivityViewModel.saveDeckIfHome()
        // タブを更新
        fennoRiaActivity?.updateAllTabs()
    }

    override fun changeSearchKeyword(keyword: String?) {
        searchFragmentDelegate.changeSearchKeyword(keyword)
    }

    /**
     * Only search panes accept the request, and only while no fetch job is running; both refusals
     * are just logged.
     */
    override fun doStartSearch(searchText: String?) {
        // 検索実行
        logger.dd("[$searchText]")

        if (paneType != PaneType.TW_SEARCH) {
            logger.ww("検索タブではないので終了")
            return
        }

        if (this.pagerFragmentViewModel.isCurrentJobRunning()) {
            logger.ww("通信中なのでキャンセルする")
            return
        }

        launch {
            // ほんの少しだけ待機
            delay(100)

            val editText = binding.searchEdit
            if (searchText != null) {
                // 文字列を指定して検索
                editText.setText(searchText)
                searchFragmentDelegate.mLastSelectedSavedSearch = null // 保持している選択データをクリア
                doReload()
            } else {
                // nullの場合
                if (editText.text.toString().isEmpty()) {
                    logger.ii("キーワード未入力なのでロードしない")
                } else {
                    searchFragmentDelegate.mLastSelectedSavedSearch = null // 保持している選択データをクリア
                    doReload()
                }
            }
        }
    }

    override fun firePager(data: ListData, position: Int) {
        when (data.type) {
            // The cast relies on SEARCH_NEXT_QUERY rows being QueryListData; every other row type
            // keeps the parent's paging.
            ListData.Type.SEARCH_NEXT_QUERY -> startSearchNextQuery(data as QueryListData, position)
            else -> super.firePager(data, position)
        }
    }

    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return when (buttonFunction) {
            // Only the SEARCH toolbar button is handled here; the result reports whether a quick
            // search tab was found.
            BottomToolbarFunction.SEARCH -> onClickToolbarSearchButton()
            else -> super.onClickBottomToolbarButton(buttonFunction)
        }
    }

    /**
     * Order matters: binding and list are created first, then the delegate gets the binding, then
     * prepareSearchArea wires views that read it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        logger.dd("■", "start")
        val rootView = prepareBindingAndRecyclerView(inflater, container)
        searchFragmentDelegate.onCreateView(binding)
        prepareSearchArea()
        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
        return rootView
    }

    override fun onRefresh() {
        logger.dd("")

        val activity = activity ?: return

        // Only TW_SEARCH panes load on refresh; other pane types do nothing.
        when (this.paneType) {
            PaneType.TW_SEARCH -> doLoadSearch(activity)
            else -> {
            }
        }
    }

    override fun onResume() {
        logger.ddWithElapsedTime("[{elapsed}ms]", C.sStartedAt)
        super.onResume()

        // When a keyword is already present the soft keyboard is hidden on resume.
        searchFragmentDelegate.hideSoftKeyboardIfKeywordPresents()
    }

    /**
     * Shows one menu entry per saved search, labelled by its name. On the quick search tab a
     * choice fills the edit box, reloads, and then remembers the SavedSearch so the save/delete
     * button can act on it. On a named tab the choice opens a new search screen instead.
     */
    fun showSearchSelectMenu(result: ResponseList<SavedSearch>) {
        val activity = activity ?: return

        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle(R.string.saved_search)
        result.forEach { savedSearch ->
            builder.addMenu(savedSearch.name) {
                logger.dd("click: $savedSearch")
                if (paneInfo.param.searchName == null) {
                    logger.dd("選択した文字列で検索する[${savedSearch.name}]")
                    val editText = binding.searchEdit
                    editText.setText(savedSearch.name)
                    doReload()
                    searchFragmentDelegate.mLastSelectedSavedSearch = savedSearch // 保持
                } else {
                    logger.dd("文字列がある検索タブなので新たに開く")
                    LaunchTwMainActivityPresenter(fennoRiaActivity!!, tabAccountId).showSearch(savedSearch.name, null)
                }
            }
        }
        builder.create().show()
    }

    override fun showSearchSelectMenuOrStartSearchLoadTask() {
        // The cached list is shown directly; with no cache the list is fetched by
        // LoadSavedSearchUseCase in a coroutine.
        mLastLoadedSavedSearchList?.let { showSearchSelectMenu(mLastLoadedSavedSearchList!!) } ?: run {
            coroutineTarget.launch {
                // 保存された検索の一覧を取得
                val lssuc = LoadSavedSearchUseCase(this@TwSearchTimelineFragment)
                lssuc.loadAsync()
            }
        }
    }


    // 読み込み済みの保存された検索の一覧
    var mLastLoadedSavedSearchList: ResponseList<SavedSearch>? = null


    /**
     * Enables the button and labels it delete when a saved search is selected, or save otherwise.
     */
    fun updateSearchSaveDeleteButton() {
        binding.searchSaveDeleteButton.also { button ->
            button.isEnabled = true
            if (searchFragmentDelegate.mLastSelectedSavedSearch != null) {
                button.setText(R.string.search_delete_button)
            } else {
                button.setText(R.string.search_save_button)
            }
        }
    }

}
