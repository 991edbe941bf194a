/*
 * Runs a Twitter search timeline pane on top of TwTimelineFragment. onCreateView builds the
 * binding, hands it to SearchFragmentDelegate, and then calls prepareSearchArea to wire the search
 * box and its buttons. A pull refresh goes to onRefresh and then doLoadSearch, which checks the
 * text, decides whether to clear the list or force a reload, builds a twitter4j Query and passes
 * it to SearchFetcher. Pager rows of type TW_SEARCH_NEXT_QUERY take a separate paging path through
 * startSearchNextQuery. The delegate holds the selected saved search name and id, and
 * mLastLoadedSavedSearchList holds a cached saved search list. Together they decide whether the
 * save/delete button saves or deletes, and which menu the toolbar search button opens.
 */
package com.fennoria.pf_tw.search

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.fennoria.common.R
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addItemByAction
import com.fennoria.core.domain.addMenuByAction
import com.fennoria.core.presenter.ScrollPosChooser
import com.fennoria.core.presenter.ShowHashtagListMenuPresenter
import com.fennoria.core.repository.RecentHashtagsRepository
import com.fennoria.core_tw.listdata.QueryListData
import com.fennoria.core.presenter.LaunchTwMainActivityPresenter
import com.fennoria.core_tw.util.getGuessPagerType
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.DeckType
import com.fennoria.domain.IconSize
import com.fennoria.domain.PaneType
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.toDrawable
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_api.SearchTimelineFragmentInterface
import com.fennoria.pf_legacy_timeline.presenter.SearchFragmentDelegate
import com.fennoria.main_usecase_impl.ShowTwUserSelectDialogPresenter
import com.fennoria.pf_tw.search.usecase.CreateSavedSearchUseCase
import com.fennoria.pf_tw.search.usecase.DeleteSavedSearchUseCase
import com.fennoria.pf_tw.search.usecase.SearchFetcher
import com.fennoria.pf_tw.timeline.TwTimelineFragment
import com.fennoria.shared_api.ConfigMode
import com.fennoria.shared_core.AppStartupInfo
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.PagerType
import com.fennoria.shared_core.util.SearchUtil
import com.fennoria.shared_core.util.addItem
import jp.quasatro.ui.MyAlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import twitter4j.Query
import twitter4j.SavedSearch
import quickaction.QuickAction
import com.fennoria.core.C

class TwSearchTimelineFragment : TwTimelineFragment(), SearchTimelineFragmentInterface {

    /**
     * Lazy, so the delegate is created on first use, which is the onCreateView call. It holds the
     * selected saved search name and id that the save/delete button reads.
     */
    internal val searchFragmentDelegate by lazy { SearchFragmentDelegate(this) }

    /**
     * Cached saved search list shown by showSearchSelectMenuOrStartSearchLoadTask. A successful
     * delete resets it to null, so the menu shows the snackbar instead of listing the deleted
     * entry.
     */
    var mLastLoadedSavedSearchList: List<SavedSearch>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        logger.dd("■", "start")

        // The binding must exist before the delegate's onCreateView and prepareSearchArea run,
        // because both read it.
        val view = prepareBindingAndRecyclerView(inflater, container)

        // 検索エリアのセットアップ
        searchFragmentDelegate.onCreateView(binding)
        prepareSearchArea()

        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
        return view
    }

    override fun onResume() {
        logger.ddWithElapsedTime("[{elapsed}ms]", C.sStartedAt)
        super.onResume()
        // Runs after super.onResume, so the keyboard is hidden only once the pane has resumed and
        // only if the box already has a keyword.
        searchFragmentDelegate.hideSoftKeyboardIfKeywordPresents()
    }

    /**
     * For SEARCH, the result comes only from onClickToolbarSearchButton. When no unnamed search
     * tab exists this returns false without calling super.
     */
    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return when (buttonFunction) {
            BottomToolbarFunction.SEARCH -> {
                onClickToolbarSearchButton()
            }
            else -> {
                super.onClickBottomToolbarButton(buttonFunction)
            }
        }
    }

    /**
     * Scans tabs in order and acts on the first TW_SEARCH pane whose searchName is null. Example:
     * tabs [home, search "cats", search null] with current tab 0 switch to tab 2; with current tab
     * 2 the menu opens. Returns false when no such tab exists.
     */
    private fun onClickToolbarSearchButton(): Boolean {
        val currentTabPosition = mainActivityViewModel.currentTab
        val tabCount = mainActivityViewModel.tabCount

        // 状態未指定の検索タブが存在するかチェック
        for (pos in 0 until tabCount) {
            val info = mainActivityViewModel.paneInfo(pos)
            if (info.type == PaneType.TW_SEARCH && info.param.searchName == null) {
                // 状態未指定の検索タブあり
                if (currentTabPosition == pos) {
                    // 現在の検索タブならメニューを開く
                    showSearchSelectMenuOrStartSearchLoadTask()
                } else {
                    // そうでなければ遷移する
                    mainActivityViewModel.currentTab = pos
                }
                return true
            }
        }

        return false
    }

    /**
     * Only shows the cached list or a snackbar; no load is started here.
     */
    override fun showSearchSelectMenuOrStartSearchLoadTask() {
        mLastLoadedSavedSearchList?.let {
            showSearchSelectMenu(it)
        } ?: run {
            fennoRiaActivity?.showSnackbarWithLauncherIcon("保存した検索は利用できなくなりました")
        }
    }

    /**
     * Returns before any wiring if the fragment is detached, which leaves every button without a
     * listener.
     */
    private fun prepareSearchArea() {
        logger.dd { "start" }

        // 検索エリアの設定
        val activity: FragmentActivity = this.activity ?: return

        // 検索エリアをデフォルトで開く
        val searchAreaOpened = binding.searchAreaOpened
        searchAreaOpened.visibility = View.VISIBLE

        // 検索ボタン
        searchFragmentDelegate.also {
            // The keyboard action and the search button do the same thing: reload, then rename a
            // named home tab to the typed text.
            it.setupSearchEditListeners { text -> // onEditorAction
                doReload()
                updateSearchTabTextIfTabbedSearch(text)
            }
            it.setupSearchEditKeysAndInitialText()
            it.setupSearchButton { text -> // onClickSearchButton
                doReload()
                updateSearchTabTextIfTabbedSearch(text)
            }
        }

        // ツールバー2段目
        val searchSaveDeleteButton = binding.searchSaveDeleteButton
        // The button starts hidden and disabled; updateSearchSaveDeleteButton is what enables it
        // and sets its label.
        searchSaveDeleteButton.visibility = View.GONE
        searchSaveDeleteButton.isEnabled = false
        searchSaveDeleteButton.setOnClickListener {
            // A selected saved search makes the button delete it; otherwise it saves the current
            // text, and empty text does nothing.
            if (searchFragmentDelegate.mLastSelectedSavedSearchName != null) {
                coroutineTarget.launch {
                    // The name and id are set together and cleared together, so a non-null name
                    // implies an id; if only the name were set, the id's !! would throw here.
                    val dssuc = DeleteSavedSearchUseCase(
                        pagerFragmentViewModel,
                        searchFragmentDelegate.mLastSelectedSavedSearchName!!,
                        searchFragmentDelegate.mLastSelectedSavedSearchId!!
                    )

                    // 保存した検索を消す
                    val result = dssuc.deleteAsync()
                    // A null result counts as failure and goes to handleException with no
                    // exception object; the selection and cache are kept.
                    if (result == null) {
                        pagerFragmentViewModel.handleException(null)
                    } else {
                        Toast.makeText(
                            activity,
                            com.fennoria.public_resource.R.string.deleted_saved_search_message, Toast.LENGTH_SHORT
                        ).show()

                        val searchSaveDeleteButtonView = binding.searchSaveDeleteButton
                        searchSaveDeleteButtonView.setText(com.fennoria.public_resource.R.string.search_save_button)

                        // 選択状態をクリア
                        searchFragmentDelegate.mLastSelectedSavedSearchName = null
                        searchFragmentDelegate.mLastSelectedSavedSearchId = null

                        // 状態未指定でキャッシュしている保存検索リストは無効
                        mLastLoadedSavedSearchList = null
                    }

                    // 未読数の更新
                    mainActivityViewModel.unreadCountUpdated.call()
                }
            } else {
                val searchText = binding.searchEdit.text.toString()
                if (searchText.isNotEmpty()) {
                    coroutineTarget.launch {
                        val cssuc = CreateSavedSearchUseCase(this@TwSearchTimelineFragment, searchText)
                        cssuc.createAsync()
                    }
                }
            }
        }

        // A long press asks for confirmation before adding the current query as a home tab;
        // returning true consumes the press so no click follows.
        searchSaveDeleteButton.setOnLongClickListener {
            addToTabWithConfirmDialog(activity)
            true
        }

        binding.searchSaveToTabButton.setOnClickListener {
            addTabToHome()
        }
        val searchSaveToTabButtonOnClosed = binding.searchSaveToTabButtonOnClosed
        searchSaveToTabButtonOnClosed.setOnClickListener {
            addTabToHome()
        }

        // ホーム上の固定検索タブでは不要
        if (mainActivityViewModel.isHomeOrFilteredHome && isPinnedSearchTab()) {
            searchSaveToTabButtonOnClosed.visibility = View.GONE
        }

        // 設定ボタン
        val searchConfigButton = binding.searchConfigButton
        searchConfigButton.visibility = View.VISIBLE
        searchConfigButton.setOnClickListener {
            // configLauncher reloads TPConfig and redraws all tabs when the config screen returns,
            // whatever the result code.
            val intent = activityProvider.createConfigActivityIntent(requireContext(), ConfigMode.SEARCH)
            configLauncher.launch(intent)
        }

        // ダブルクォートボタン
        searchFragmentDelegate.prepareDoubleQuoteButton()

        // 人間ボタン
        val hashtagButton = binding.hashtagButton
        val userMenuButton = binding.userMenuButton

        // The hashtag and user buttons appear only on a pane without a fixed searchName.
        if (paneInfo.param.searchName == null) {
            hashtagButton.visibility = View.VISIBLE
            userMenuButton.visibility = View.VISIBLE

            hashtagButton.setImageDrawable(
                TPIcons.hashtag.toDrawable(
                    activity,
                    IconSize(20),
                )
            )
            hashtagButton.setOnClickListener {
                showHashtagsMenu()
            }

            userMenuButton.setImageDrawable(
                TPIcons.user.toDrawable(
                    activity,
                    IconSize(20),
                )
            )
            userMenuButton.setOnClickListener {
                // クリックでユーザー検索メニューを表示する
                showUserSearchMenu()
            }
        } else {
            hashtagButton.visibility = View.GONE
            userMenuButton.visibility = View.GONE
        }

        // 閉じるボタン
        searchFragmentDelegate.setupOpenCloseSearchAreaButton()

        // クリアボタン初期化
        searchFragmentDelegate.clearUndoButtonPresenter.setup(binding)

        // 他から投げ込まれた検索タブの場合の設定
        if (fennoRiaActivity!!.viewModel.intentData.deckType == DeckType.TW_SEARCH) {
            // キーボードを出すなど
            logger.dd { "検索アクティビティ用設定" }
            searchFragmentDelegate.showKeyboardOrStartSearchForSearchActivity()
        }

        logger.dd { "done" }
    }

    /**
     * Nothing is shown for empty text. Yes calls addTabToHome, which reads searchText again rather
     * than using s.
     */
    private fun addToTabWithConfirmDialog(activity: FragmentActivity) {
        val s = binding.searchEdit.text.toString()
        if (s.isNotEmpty()) {
            MyAlertDialog.Builder(activity)
                .setMessage(com.fennoria.public_resource.R.string.add_search_page_confirm_message)
                .setPositiveButton(R.string.common_yes) { _, _ -> addTabToHome() }
                .setNegativeButton(R.string.common_no, null)
                .show()
        }
    }

    private fun showHashtagsMenu() {
        val activity = activity ?: return
        // The chosen tag opens a new search under this tab's account and is then added to recent
        // hashtags. For example, choosing kotlin searches "#kotlin".
        ShowHashtagListMenuPresenter(activity).show { hashtag ->
            LaunchTwMainActivityPresenter(fennoRiaActivity!!, tabAccountId).showSearch("#$hashtag", null)

            // 利用履歴に追加
            RecentHashtagsRepository(logger).add(hashtag)
        }
    }

    /**
     * Builds a three-item menu: show a user picked from the user select dialog, user search with
     * the current searchText, and the blocks list.
     */
    private fun showUserSearchMenu() {
        val activity = activity ?: return

        val builder = createIconAlertDialogBuilderFromIconProvider(activity)

        builder.addMenu(
            MenuIcon(TPIcons.profile),
            com.fennoria.public_resource.R.string.menu_show_user
        ) {
            val tpi = fennoRiaActivity!!
            ShowTwUserSelectDialogPresenter()
                .show(activity, activity.lifecycleScope) { screenName ->
                    LaunchTwMainActivityPresenter(tpi).showUserTimeline(
                        true,
                        screenName
                    )
                }
        }
        builder.addMenuByAction(MenuActionType.UserSearch) {
            LaunchTwMainActivityPresenter(fennoRiaActivity!!).showSearchUser(searchText)
        }
        builder.addMenuByAction(MenuActionType.ShowBlocks) {
            LaunchTwMainActivityPresenter(fennoRiaActivity!!).showBlocks()
        }
        builder.show()
    }

    /**
     * The view null check guards binding access, since the binding is tied to the view.
     */
    private fun doLoadSearch(context: Context) {
        logger.dd { "start" }
        if (view == null) {
            logger.ee("binding is not initialized")
            return
        }
        val s = binding.searchEdit.text.toString()
        // With empty text there is no fetch; the refresh spinner is turned off after 10 ms so the
        // pull gesture still ends.
        if (s.isEmpty()) {
            // 未入力時はキャンセル扱い
            viewLifecycleOwner.lifecycleScope.launch {
                delay(10)
                setSwipeRefreshLayoutRefreshing(false)
            }
            return
        }

        // スレッド通信中は操作できないようにする
        if (pagerFragmentViewModel.showToastIfCurrentJobRunning()) {
            return
        }

        val searchName = paneInfo.param.searchName

        // 検索処理開始
        if (!isPinnedSearchTab()) {
            // 状態未指定の検索タブの場合
            // 毎回クエリーを変えられる
            // リストクリアして再表示
            viewModel.statusListOperator.clear()
            viewModel.notifyListDataChanged()
        } else {
            if (s != searchName) {
                // 指定の検索タブの場合
                logger.dd { "クエリー変更のため、旧クエリー分のDBを削除するためにforce発行" }
                updateSearchTabTextIfTabbedSearch(s)
                // 前回と同じクエリーの場合は追加検索
                // 新クエリーの場合はリロード
                doForceReload()
                return
            } else {
                logger.dd { "前回と同じ検索クエリーなので追加検索する" }
            }
        }

        // 保存した検索ボタンの表示は、クエリーの変化に応じて変える
        val saveButton = binding.searchSaveDeleteButton
        // The label is reset to save, but the selected name is kept, so
        // updateSearchSaveDeleteButton can switch the label back.
        saveButton.setText(com.fennoria.public_resource.R.string.search_save_button)

        // The typed text is converted by SearchUtil.makeRealQueryText before the query is built;
        // the page size comes from TPConfig.tweetGetCount.
        val searchText = SearchUtil.makeRealQueryText(s)
        val query = Query(searchText)
        query.count = TPConfig(logger).tweetGetCount

        // A fresh search uses the configured scroll position type; paging instead lets
        // ScrollPosChooser pick one.
        launch(coroutineContext) {
            logger.dd { "query: [$searchText]" }
            SearchFetcher(
                    this@TwSearchTimelineFragment,
                    TPConfig.scrollPosTypeForNewFetch.toScrollPosType
            ).fetchAsync(query)
        }
    }

    /**
     * Only TW_SEARCH_NEXT_QUERY rows are handled here; every other type goes to super and returns.
     * The cast assumes that row type is a QueryListData.
     */
    override fun firePager(data: ListData, position: Int) {
        val type = data.type
        when (type) {
            ListData.Type.TW_SEARCH_NEXT_QUERY -> {
                // nop
            }
            else -> {
                super.firePager(data, position)
                return
            }
        }
        startSearchNextQuery(data as QueryListData, position)
    }

    /**
     * Same running-job guard as doLoadSearch, so paging cannot overlap a fetch.
     */
    private fun startSearchNextQuery(data: QueryListData, position: Int) {
        // スレッド通信中は操作できないようにする
        if (pagerFragmentViewModel.showToastIfCurrentJobRunning()) {
            return
        }

        val pagerType = data.query.getGuessPagerType()

        logger.dd({ "maxId[${data.query.maxId}], since[${data.query.sinceId}], count[${data.query.count}], pagerType[$pagerType], position[$position/${viewModel.statusListSize}]" })

        // 上か下かを判定
        val gapRequest = pagerType == PagerType.PreviousOrGap && viewModel.isNextPositionStatus(position, ListData.Type.TW_STATUS)

        lifecycleScope.launch(Dispatchers.Main) {
            val requireContext = requireContext()
            val scrollPosType = ScrollPosChooser(requireContext).getOrSelectByDialog(gapRequest, pagerType, false)
            // A null result means the dialog was cancelled, so the row is never marked loading and
            // no fetch starts.
            if (scrollPosType == null) {
                // キャンセル
                logger.dd { "cancel" }
                return@launch
            }

            // The row is flagged as loading and redrawn before the fetch starts.
            data.pagerLoading = true
            notifyPagerItemChanged(position)

            SearchFetcher(this@TwSearchTimelineFragment, scrollPosType).fetchAsync(data.query)
        }
    }

    /**
     * Does nothing when the text is null or empty, or when the activity, provider or use case is
     * null.
     */
    private fun addTabToHome() {
        val searchText = searchText
        if (!searchText.isNullOrEmpty()) {
            fennoRiaActivity?.let { tpa ->
                tpa.mainUseCaseProvider?.getAddHomeTabUseCase(tpa)?.addSearchTabToHome(searchText)
            }
        }
    }

    /**
     * Each saved search becomes one menu entry. An unnamed pane fills the box, reloads and records
     * the entry as selected, which turns the button into delete. A named pane opens the search in
     * a new screen instead.
     */
    fun showSearchSelectMenu(result: List<SavedSearch>) {
        val activity: FragmentActivity = this.activity ?: return

        val builder = createIconAlertDialogBuilderFromIconProvider(activity)
        builder.setTitle(com.fennoria.public_resource.R.string.saved_search)

        for (search in result) {
            builder.addMenu(search.name) {
                logger.dd({ "click: $search" })

                // 状態未指定の検索画面の場合、選択した文字列で検索、それ以外は新たに開く
                if (paneInfo.param.searchName == null) {
                    logger.dd({ "選択した文字列で検索する[${search.name}]" })
                    binding.searchEdit.setText(search.name)
                    doReload()

                    // 検索に使った保存検索を選択状態とする
                    searchFragmentDelegate.mLastSelectedSavedSearchName = search.name
                    searchFragmentDelegate.mLastSelectedSavedSearchId = search.id
                } else {
                    logger.dd({ "文字列がある検索タブなので新たに開く" })
                    LaunchTwMainActivityPresenter(fennoRiaActivity!!, tabAccountId).showSearch(search.name, null)
                }
            }
        }

        builder.create().show()
    }

    override fun changeSearchKeyword(searchKeyword: String?) {
        searchFragmentDelegate.changeSearchKeyword(searchKeyword)
    }

    /**
     * Ignored on non-search panes and while a fetch runs.
     */
    override fun doStartSearch(keyword: String?) {
        logger.dd { "[$keyword]" }
        if (paneType != PaneType.TW_SEARCH) {
            logger.ww("検索タブではないので終了")
            return
        }

        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            logger.ww("通信中なのでキャンセルする")
            return
        }

        // After a 100 ms wait, a given keyword replaces the box text. A null keyword reuses the
        // existing text, and empty text stops without loading.
        launch {
            // 少し待つ
            delay(100)

            val searchEdit = binding.searchEdit
            if (keyword != null) {
                searchEdit.setText(keyword)
            } else {
                val s = searchEdit.text.toString()
                if (s.isEmpty()) {
                    logger.ii("キーワード未入力なのでロードしない")
                    return@launch
                }
            }

            // 検索語を指定して実行する場合は保存検索の選択はクリアしておく
            searchFragmentDelegate.mLastSelectedSavedSearchName = null
            searchFragmentDelegate.mLastSelectedSavedSearchId = null

            doReload()
        }
    }

    /**
     * Enables the button and labels it delete when a saved search is selected, otherwise save.
     */
    fun updateSearchSaveDeleteButton() {
        val searchSaveDeleteButton = binding.searchSaveDeleteButton
        searchSaveDeleteButton.isEnabled = true
        if (searchFragmentDelegate.mLastSelectedSavedSearchName != null) {
            searchSaveDeleteButton.setText(com.fennoria.public_resource.R.string.search_delete_button)
        } else {
            searchSaveDeleteButton.setText(com.fennoria.public_resource.R.string.search_save_button)
        }
    }

    /**
     * Renames only when on home, the pane has a searchName, and the text differs. Example: home
     * tab "cats" with s = "dogs" sets searchName to "dogs", rebuilds the pane JSON, updates the
     * deck entry with the same tabKey, saves the deck and redraws the tabs.
     */
    private fun updateSearchTabTextIfTabbedSearch(s: String?) {
        val logger = logger

        if (!mainActivityViewModel.isHome) {
            logger.d("updateSearchTabText: ホームではないので更新しない")
            return
        }
        val searchName = paneInfo.param.searchName
        if (searchName == null) {
            logger.d("updateSearchTabText: 保存された検索タブではないので更新しない")
            return
        }
        if (s == searchName) {
            logger.d("updateSearchTabText: 検索文字列が同一なので更新しない")
            return
        }

        logger.d("updateSearchTabText: 更新[$s]")

        // ナビ上のコンテキスト情報
        val pagerFragmentNavAttachedTabKey = pagerFragmentViewModel.paneInfo.tabKey

        // 新しいテキストで更新
        paneInfo.param.searchName = s
        pagerFragmentViewModel.recreatePaneInfoJson()

        // デッキ情報を更新
        mainActivityViewModel.deck.value.find { it.tabKey == pagerFragmentNavAttachedTabKey }?.param?.searchName =
            paneInfo.param.searchName

        // Homeなら保存
        mainActivityViewModel.saveDeckIfHome()

        pagerFragmentViewModel.updateAllTabs()
    }

    /**
     * Adds items only for HOME or TW_SEARCH decks on a TW_SEARCH pane. The add-to-home item needs
     * non-empty text, while the official app item is always added.
     */
    override fun addMainOptionMenuItems(qa: QuickAction, deckType: DeckType) {
        if (deckType != DeckType.HOME && deckType != DeckType.TW_SEARCH) {
            return
        }
        if (paneInfo.type != PaneType.TW_SEARCH) {
            return
        }

        // 検索をホームのタブに追加
        val searchText = searchText
        if (!searchText.isNullOrEmpty()) {
            qa.addItemByAction(requireContext(), MenuActionType.AddSearchTabToHome) {
                mainUseCaseProvider.getAddHomeTabUseCase(requireActivity())
                    .addSearchTabToHome(searchText)
            }
        }

        // 公式アプリで開く
        qa.addItem(requireContext(), getString(com.fennoria.public_resource.R.string.menu_search_with_official_app), TPIcons.twitter) {
            mainActivityViewModel.showOfficialAppForSearch.call()
        }
    }

    /**
     * Registered as a property initializer, because registerForActivityResult has to be called
     * before the fragment is created.
     */
    private val configLauncher =
            registerForActivityResult(
                    ActivityResultContracts.StartActivityForResult()
            ) {
                TPConfig(logger).load()
                pagerFragmentViewModel.updateAllTabs()
            }


    /**
     * Only TW_SEARCH panes react to a pull refresh; other pane types do nothing here and super is
     * not called.
     */
    override fun onRefresh() {
        logger.dd { "" }
        val activity = activity ?: return

        if (paneType == PaneType.TW_SEARCH) {
            // pull refresh時は検索開始
            doLoadSearch(activity)
        }
    }
}
