/*
 * Runs a Mastodon keyword search inside a timeline pane and manages the search box that drives it.
 * When the view is created, the fragment sets up the search area and hands the edit box, the
 * search button and the keyboard to a shared delegate. A refresh reaches doLoadSearch, which reads
 * the query and either clears the list or keeps it for more results. It then starts
 * MstSearchFetcher with a Range limited to the configured count. A pane with a non-null searchName
 * is a saved search tab: changing its query renames the tab, saves the deck and forces a reload
 * instead of fetching directly.
 */
package com.fennoria.pf_mst_timeline_fragment.search

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.core.C
import com.fennoria.core.presenter.LaunchMstMainActivityPresenter
import com.fennoria.core.presenter.ShowHashtagListMenuPresenter
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.DeckType
import com.fennoria.domain.IconSize
import com.fennoria.domain.PaneType
import com.fennoria.domain.RecentHashtags
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.toDrawable
import com.fennoria.pf_mst_timeline_fragment.MstTimelineFragment
import com.fennoria.pf_mst_timeline_fragment.search.usecase.MstSearchFetcher
import com.fennoria.pf_api.SearchTimelineFragmentInterface
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.presenter.SearchFragmentDelegate
import com.fennoria.shared_core.TPConfig
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import mastodon4j.api.Range

class MstSearchTimelineFragment : MstTimelineFragment(), SearchTimelineFragmentInterface {
    /**
     * Created on first use and bound to this fragment. onCreateView passes the binding to it
     * before prepareSearchArea calls its setup methods.
     */
    private val searchFragmentDelegate: SearchFragmentDelegate by lazy { SearchFragmentDelegate(this) }

    /**
     * Required by SearchTimelineFragmentInterface but does nothing in this pane.
     */
    override fun showSearchSelectMenuOrStartSearchLoadTask() {
    }

    /**
     * Reached only from onRefresh, and only when the pane type is MST_SEARCH.
     */
    private fun doLoadSearch(context: Context) {
        logger.dd("start")

        // クエリ確認
        val query = binding.searchEdit.text.toString()
        // With no query there is nothing to fetch, so the refresh spinner is stopped after 10 ms.
        // This runs on the view's lifecycle scope, so it is cancelled if the view is destroyed
        // first.
        if (query.isEmpty()) {
            viewLifecycleOwner.lifecycleScope.launch {
                delay(10)
                setSwipeRefreshLayoutRefreshing(false)
            }
            return
        }

        // 別タスク実行中チェック
        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            logger.dd("current job is running")
            Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        // 追加フェッチ可否
        val oldQuery = paneInfo.param.searchName
        // For a saved tab, a changed query renames the tab and fires a forced reload, returning
        // without fetching here; the log text says the forced reload clears the old query's data.
        // The same query falls through and fetches more results into the existing list.
        if (isPinnedSearchTab) {
            // タブ化しているので、同一クエリであれば追加フェッチを許可する
            if (query != oldQuery) {
                // クエリ変更
                logger.dd("クエリ変更のため、旧クエリ分のDBを削除するためにforce発行")
                updateSearchTabTextIfTabbedSearch(query)

                pagerFragmentViewModel.doForceReloadEvent.call()
                return
            } else {
                // 同一クエリ
                logger.dd("前回と同じ検索クエリなので追加検索する")
            }
        } else {
            // A search that is not saved as a tab starts from an empty list each time, so results
            // of different queries are never mixed.
            logger.dd("タブ化していないので検索するたびにクリアする")
            viewModel.statusListOperator.clear()
            viewModel.notifyListDataChanged()
        }

        // 取得範囲
        val range = Range(null, null, TPConfig(logger).getTweetGetCount(), null)

        // コルーチン処理を開始
        launch(coroutineContext) {
            logger.dd("query: [$query]")
            // The scroll setting is read once here and passed to the fetcher.
            val scrollPosAfterAcquiredNewTweets = TPConfig.scrollPosAfterAcquiredNewTweets
            val fetcher = MstSearchFetcher(this@MstSearchTimelineFragment, scrollPosAfterAcquiredNewTweets)
            fetcher.fetchAsync(query, range)
        }
    }

    /**
     * Finds the unsaved keyword search tab, an MST_SEARCH pane with null searchName, and selects
     * it if it is not already selected. For example, with tabs [home, saved "foo", keyword search]
     * and tab 0 selected, currentTab becomes 2 and the method returns true. Returning false means
     * no such tab exists, and the button counts as not handled.
     */
    private fun onClickToolbarSearchButton(): Boolean {
        // [検索]ボタン
        val orgSelectedTabIndex = mainActivityViewModel.currentTab
        for (i in 0 until mainActivityViewModel.tabCount) {
            val pane = mainActivityViewModel.paneInfo(i)
            if (pane.type == PaneType.MST_SEARCH && pane.param.searchName == null) {
                // 「キーワード検索」タブを開く
                if (orgSelectedTabIndex != i) {
                    mainActivityViewModel.currentTab = i
                }
                return true
            }
        }
        return false
    }

    private fun prepareSearchArea() {
        logger.dd("start")
        // Nothing is set up when the fragment is not attached to an activity.
        val activity = activity ?: return

        // 最初から検索ボックスを開く
        binding.searchAreaOpened.visibility = View.VISIBLE

        // 編集ボックスと検索ボタンのリスナー設定
        searchFragmentDelegate.setupSearchEditListeners {
            doReload()
            updateSearchTabTextIfTabbedSearch(it)
        }
        searchFragmentDelegate.setupSearchEditKeysAndInitialText()
        searchFragmentDelegate.setupSearchButton {
            doReload()
            updateSearchTabTextIfTabbedSearch(it)
        }

        // 「保存」「保存解除」ボタンは非表示
        binding.searchSaveDeleteButton.visibility = View.GONE
        binding.searchSaveToTabButton.visibility = View.GONE

        // 「保存」ボタン（アプリバー上）は非表示
        binding.searchSaveToTabButtonOnClosed.visibility = View.GONE

        // 設定ボタンを非表示
        binding.searchConfigButton.visibility = View.GONE

        // ダブルクォートボタン
        searchFragmentDelegate.prepareDoubleQuoteButton()

        // ハッシュタグボタン
        binding.hashtagButton.let { button ->
            button.visibility = View.GONE
            // The hashtag button is shown only for the unsaved keyword search, where searchName is
            // null.
            if (paneInfo.param.searchName == null) {
                // Tab化していない場合は表示する
                button.visibility = View.VISIBLE
                button.setImageDrawable(TPIcons.hashtag.toDrawable(activity, IconSize(20)))
                button.setOnClickListener {
                    // ハッシュタグリスト表示
                    showHashtagsMenu()
                }
            } else {
                button.visibility = View.GONE
            }
        }

        // ユーザー検索ボタン（タブ化していない場合だけ出す）
        binding.userMenuButton.let { button ->
            if (paneInfo.param.searchName == null) {
                // Tab化していない場合は表示する
                button.visibility = View.VISIBLE
                button.setImageDrawable(TPIcons.user.toDrawable(activity, IconSize(20)))
                button.setOnClickListener {
                    // ユーザー検索
                    LaunchMstMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN).showSearchUser(searchText)
                }
            } else {
                button.visibility = View.GONE
            }
        }

        // [検索エリア]開閉ボタンの制御
        searchFragmentDelegate.setupOpenCloseSearchAreaButton()

        // アンドゥボタン
        searchFragmentDelegate.clearUndoButtonPresenter.setup(binding)

        // 検索アクティビティの場合はキーボードを出す
        with(fennoRiaActivity!!.viewModel.intentData.deckType) {
            if (this == DeckType.MST_SEARCH) {
                logger.dd( "検索アクティビティ用設定")
                searchFragmentDelegate.showKeyboardOrStartSearchForSearchActivity()
            }
        }
    }

    private fun showHashtagsMenu() {
        val activity = activity ?: return
        // The chosen tag opens a new search with a '#' prefix and is then stored in the recent
        // hashtag list.
        ShowHashtagListMenuPresenter(activity).show { hashtag ->
            LaunchMstMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN).showSearch("#$hashtag", null)
            RecentHashtags.add(hashtag)
        }
    }

    /**
     * The conditions are checked in order: the pane must be on home, must be a saved tab and must
     * have a different text. For example, a saved tab "foo" on home with text "bar" gets
     * searchName "bar", its own JSON rebuilt, the matching deck entry updated and saved, and all
     * tabs refreshed.
     */
    private fun updateSearchTabTextIfTabbedSearch(searchText: String) {
        when {
            !mainActivityViewModel.isHome() -> {
                // ホームには固定されていないので更新しない
                logger.d("updateSearchTabText: ホームではないので更新しない")
            }
            paneInfo.param.searchName == null -> {
                // タブとして保存されたタブではないので更新しない
                logger.d("updateSearchTabText: 保存された検索タブではないので更新しない")
            }
            searchText == paneInfo.param.searchName -> {
                // 検索文字列が同一の場合は処理しない
                logger.d("updateSearchTabText: 検索文字列が同一なので更新しない")
            }
            else -> {
                logger.d("updateSearchTabText: 更新[$searchText]")

                // タブデータ更新
                val selfTabKey = pagerFragmentViewModel.paneInfo.tabKey
                paneInfo.param.searchName = searchText

                // JSON更新（自分用）
                pagerFragmentViewModel.recreatePaneInfoJson()

                // JSON更新（親のデータ）
                mainActivityViewModel.deck.value.find { it.tabKey == selfTabKey }?.param?.searchName = paneInfo.param.searchName
                mainActivityViewModel.saveDeckIfHome()

                // 親経由でFragmentを更新
                fennoRiaActivity?.updateAllTabs()
            }
        }
    }

    override fun changeSearchKeyword(keyword: String?) {
        searchFragmentDelegate.changeSearchKeyword(keyword)
    }

    /**
     * The request is ignored when the pane is not a search pane or a job is running. After a 100
     * ms wait, a given keyword replaces the edit text and reloads. A null keyword reloads with the
     * current text only when that text is not empty. Both reload paths clear the last selected
     * saved search first.
     */
    override fun doStartSearch(keyword: String?) {
        logger.dd("[" + keyword + "]")

        // 現在選択されているタブが検索ではない場合は何もしない
        if (paneType != PaneType.MST_SEARCH) {
            logger.ww("検索タブではないので終了")
            return
        }

        // 通信中の場合は終了
        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            logger.ww("通信中なのでキャンセルする")
            return
        }
        launch {
            // 少し待つ
            delay(100)

            // 編集欄と同期
            val binding = this@MstSearchTimelineFragment.binding
            val editText = binding.searchEdit
            if (keyword != null) {
                editText.setText(keyword)
                searchFragmentDelegate.mLastSelectedSavedSearch = null
                doReload()
            } else if (editText.text.toString().isEmpty()) {
                // 検索キーワード未入力時はロードしない
                logger.ii("キーワード未入力なのでロードしない")
            } else {
                searchFragmentDelegate.mLastSelectedSavedSearch = null
                doReload()
            }
        }
    }

    /**
     * Items of type SEARCH_NEXT_QUERY are not paged here; every other type goes to the base class.
     */
    override fun firePager(data: ListData, index: Int) {
        when (data.type) {
            ListData.Type.SEARCH_NEXT_QUERY -> {
                // do nothing
            }
            else -> {
                super.firePager(data, index)
            }
        }
    }

    /**
     * Only the SEARCH button is handled here, and its result tells the caller whether a keyword
     * tab was found.
     */
    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return when (buttonFunction) {
            BottomToolbarFunction.SEARCH -> onClickToolbarSearchButton()
            else -> super.onClickBottomToolbarButton(buttonFunction)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        logger.dd("\u25a0", "start")

        // The binding must exist before the delegate and prepareSearchArea read it.
        val root = prepareBindingAndRecyclerView(inflater, container)
        searchFragmentDelegate.onCreateView(binding)

        // 追加処理
        prepareSearchArea()
        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)

        return root
    }

    override fun onRefresh() {
        logger.dd("")
        // Nothing happens when the fragment is detached or the pane is not a search pane.
        val activity = activity ?: return

        // 更新ボタン
        if (paneType == PaneType.MST_SEARCH) {
            doLoadSearch(activity)
        }
    }

    override fun onResume() {
        logger.ddWithElapsedTime("[{elapsed}ms]", C.sStartedAt)
        // The base class resumes first; the keyboard is hidden only when the box already holds a
        // keyword.
        super.onResume()

        // 文字列がある場合はキーボードを隠す
        searchFragmentDelegate.hideSoftKeyboardIfKeywordPresents()
    }
}
