/*
 * A search pane built on TimelineFragment: it sets up a search bar and turns the text in it into
 * twitter4j Query objects that SearchUseCase loads. A refresh goes through onRefresh into
 * doLoadSearch. That method reads the edit box, decides whether to reset, extend or force-reload
 * the list, adds the retweet-exclusion and language filters from default shared preferences, and
 * hands the query to SearchUseCase. Pager rows of type SEARCH_NEXT_QUERY carry their own Query and
 * continue through startSearchNextQuery instead. Three fields hold shared UI state:
 * mLastSelectedSavedSearch decides whether the save/delete button saves or deletes,
 * mLastLoadedSavedSearchList lets the saved-search picker open without loading, and
 * mPreviousSearchTextForUndo drives the clear/undo button. Every edit of the box resets the first
 * and third through the TextWatcher.
 */
package com.fennoria.timeline_fragment_impl.search

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import com.fennoria.common.util.PrefUtil
import com.fennoria.core.C
import com.fennoria.core.PaneInfoFactory
import com.fennoria.core.PaneInfoImpl
import com.fennoria.core.presenter.ShowHashtagMenuPresenter
import com.fennoria.db_api.listdata.ListData
import com.fennoria.core_tw.listdata.QueryListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.FuncColor
import com.fennoria.domain.IconSize
import com.fennoria.domain.PaneType
import com.fennoria.domain.RecentHashtags
import com.fennoria.domain.TPColor
import com.fennoria.domain.FennoRiaType
import com.fennoria.icon_api.IconUtil
import com.fennoria.shared_core.TPConfig
import com.fennoria.pf_api.SearchTimelineFragmentInterface
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.search.usecase.CreateSavedSearchTask
import com.fennoria.timeline_fragment_impl.search.usecase.DeleteSavedSearchTask
import com.fennoria.timeline_fragment_impl.search.usecase.SavedSearchLoadTask
import com.fennoria.timeline_fragment_impl.search.usecase.SearchUseCase
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import f.c.a.a.c.Icon
import f.c.a.a.c.SocialIcon
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLog
import jp.quasatro.util.SoftKeyboardUtil
import twitter4j.Query
import twitter4j.ResponseList
import twitter4j.SavedSearch
import twitter4j.Status

/**
 * Through SearchTimelineFragmentInterface, outside callers can start a search with doStartSearch
 * or open the saved-search picker with showSearchSelectMenuOrStartSearchLoadTask, without knowing
 * this class.
 */
class SearchTimelineFragment :
    TimelineFragment(),
    SearchTimelineFragmentInterface {
    /**
     * Icon states of the clear/undo button. CLEAR_TAPPING is set only while a finger is down and
     * draws the cross in gray. UNDO draws a counter-clockwise arrow after the box has been
     * cleared.
     */
    enum class ClearUndoButtonState {
        CLEAR_TAPPING,
        CLEAR,
        UNDO,
    }

    /**
     * 前回ロードしたSavedSearch一覧（キャッシュ用）
     */
    var mLastLoadedSavedSearchList: ResponseList<SavedSearch>? = null

    /**
     * 前回選択されたSavedSearch
     */
    var mLastSelectedSavedSearch: SavedSearch? = null

    /**
     * 元に戻す用の検索文字列
     */
    private var mPreviousSearchTextForUndo = ""

    /**
     * Does nothing unless this pane is of type SEARCH and no job is running. The real work is
     * posted 100 ms later and is dropped if the fragment has no view by then. A non-null keyword
     * replaces the box text. Null reuses the current text and gives up when that text is empty.
     */
    override fun doStartSearch(keyword: String?) {
        MyLog.d("doStartSearch [$keyword]")
        // 検索ページかチェック
        if (mPaneInfo.type != PaneType.SEARCH) {
            MyLog.w("検索タブではないので終了")
            return
        }

        // 二重読み込みを回避する
        if (isCurrentJobRunning) {
            MyLog.w("通信中なのでキャンセルする")
            return
        }

        mHandler.postDelayed({
            val searchEdit: EditText
            val vx = view ?: return@postDelayed
            if (keyword != null) {
                // キーワード指定あり
                searchEdit = vx.findViewById(R.id.search_edit)
                searchEdit.setText(keyword)
            } else {
                // 既存のキーワードを利用
                searchEdit = vx.findViewById(R.id.search_edit)
                if (searchEdit.text.toString().isEmpty()) {
                    MyLog.i("キーワード未入力なのでロードしない")
                    return@postDelayed
                }
            }
            // With the selection dropped, a later tap on the save/delete button saves the current
            // text instead of deleting a saved search. Setting the text above also fires the
            // TextWatcher, which clears this field too.
            mLastSelectedSavedSearch = null

            // 読み込み開始（通信）
            doReload()
        }, 100)
    }

    /**
     * Reached from onRefresh. An empty box starts no request: it opens the saved-search picker
     * (cached or freshly loaded) and stops the refresh spinner. A non-empty box is refused with a
     * toast while another job runs, so two searches never overlap. After that the method picks one
     * of three paths, shown below.
     */
    private fun doLoadSearch(context: Context) {
        MyLog.dd("start")

        // 検索ボックスのキーワードを読み取って、必要な場合のみ読み込み

        val vx = view ?: return
        val searchEdit = vx.findViewById<EditText>(R.id.search_edit)
        var keyword = searchEdit.text.toString()
        if (keyword.isEmpty()) {
            // 検索クエリなし→初期状態
            // SavedSearchの選択ダイアログを開く
            showSearchSelectMenuOrStartSearchLoadTask()

            // 終了
            mHandler.post { setSwipeRefreshLayoutRefreshing(false) }
            return
        } else {
            // 通信開始のタイミング

            // 二重読み込みを回避する
            if (isCurrentJobRunning) {
                MyLog.dd("current job is running")
                Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show()
                return
            }
        }

        // 前回と同じ検索クエリかチェック
        if (!isPinnedSearchTab) {
            // 検索タブではない（保存された検索ではない）なので毎回読み直す（追加検索なし）
            mStatusList.clear()
            mLoadedIdSet.clear()
            // On an unpinned tab every search starts from an empty list. The status list and the
            // loaded-id set are cleared together, and the adapter is told before any new results
            // arrive.
            mAdapter?.notifyDataSetChanged()
        } else if (keyword == mPaneInfo.searchName) {
            // 同じキーワードなので追加検索する
            MyLog.dd("前回と同じ検索クエリなので追加検索する")
        } else {
            // A pinned tab whose box no longer matches its stored searchName leaves through
            // doForceReload and builds no query here. For example, searchName "cats" with "dogs"
            // in the box takes this branch, while "cats" in the box falls through and appends to
            // the list.
            MyLog.dd("クエリー変更のため、旧クエリー分のDBを削除するためにforce発行")
            doForceReload()
            return
        }

        // 検索ボタンの文字列を[SAVE]に変更して保存モードに設定
        view!!.findViewById<Button>(R.id.search_save_delete_button).setText(R.string.search_save_button)

        // 検索クエリ追加設定
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity as Context?)
        // ExcludeRTFromSearch defaults to true. So unless the user has turned it off, the keyword
        // "kotlin" becomes "kotlin exclude:nativeretweets".
        if (prefs.getBoolean("ExcludeRTFromSearch", true)) {
            // RT除外
            keyword += " exclude:nativeretweets"
        }

        // 言語設定
        val strLang = prefs.getString("SearchLang", "all")
        // SearchLang defaults to "all", which adds no filter. Any other stored value, say "ja", is
        // appended as a lang: operator, giving "kotlin exclude:nativeretweets lang:ja" when both
        // settings apply.
        if ("all" != strLang) {
            keyword = "$keyword lang:${strLang!!}"
        }

        // Only the Query gets the added operators. The edit box and the pinned-tab comparison
        // above both work on the user's raw text.
        val query = Query(keyword)
        // Caps how many tweets one request asks for, using the count configured in TPConfig.
        query.count = TPConfig.getTweetGetCount(context)
        MyLog.dd("query: [$keyword]")

        // 検索開始
        val suc = SearchUseCase()
        suc.load(this, query)
    }

    /**
     * Continues a search from a pager row with the Query stored in that row, not one rebuilt from
     * the edit box. If a job is running it only shows a toast, so the row is never marked as
     * loading for a request that was not sent. Otherwise the row's pagerLoading flag is set and
     * that single position is refreshed so it shows progress.
     */
    private fun startSearchNextQuery(data: QueryListData, position: Int) {
        // 二重読み込みを回避する
        if (isCurrentJobRunning) {
            Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        // 検索開始
        val suc = SearchUseCase()
        suc.load(this, data.query)

        // UI[ローディング]更新
        data.pagerLoading = true
        notifyAdapterItemChanged(position) // .. ローディング開始
    }

    /**
     * Only SEARCH_NEXT_QUERY rows start a load here; any other row type is ignored. The cast
     * relies on rows of that type being QueryListData.
     */
    override fun firePager(data: ListData, position: Int) {
        if (data.type == ListData.Type.SEARCH_NEXT_QUERY) {
            startSearchNextQuery(data as QueryListData, position)
        }
    }

    /**
     * 設定アクティビティからの戻り
     * - 設定を再読み込みして全タブを更新する
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the config request code is handled, and resultCode is not checked, so settings are
        // reloaded and every tab is updated however the config screen was closed.
        when (requestCode) {
            REQUEST_CONFIG_ACTIVITY -> {
                // 設定アクティビティからの戻り
                // 設定再読み込み
                TPConfig.load(activity)

                // 全タブを更新する
                fennoRiaActivity?.updateAllTabs()
            }
        }
    }

    /**
     * ホームの検索ボタンクリック時の処理（既に検索タブが開いているかチェック）
     */
    override fun onClickToolbarSearchButton(): Boolean {
        // Looks for the first SEARCH pane with no searchName, which is the pane that has a free
        // search box. If that pane is the current page, the saved-search picker opens. If not, the
        // app jumps to that page after 100 ms. Returns true once such a pane is found; false tells
        // the caller that no such pane exists.
        val activity = fennoRiaActivity!!
        val currentIndex = activity.getCurrentFragmentIndex()
        for (i in 0 until activity.getPaneInfoSize()) {
            val pane = activity.getPaneInfo(i)
            if (pane.type == PaneType.SEARCH && pane.searchName == null) {
                // 検索ボタンを持つ検索ページ
                if (currentIndex == i) {
                    // 現在の検索ページ

                    // 検索一覧を開く
                    showSearchSelectMenuOrStartSearchLoadTask()
                } else {
                    // 別の検索ページ

                    // 該当ページを開き直す
                    mHandler.postDelayed({ activity.jumpToTabPage(i) }, 100)
                }

                // 実行しました。
                return true
            }
        }

        // 未実行
        return false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        MyLog.d("SearchTimelineFragment.onCreateView [$mPaneTitle]")
        // Uses the shared timeline layout. The search controls are wired only after the
        // swipe-refresh and recycler setup, because prepareSearchArea works on views in that same
        // root.
        val rootView = inflater.inflate(R.layout.fragment_timeline, container, false)
        setupSwipeRefreshLayoutRecyclerView(rootView)
        prepareSearchArea(rootView)
        MyLog.iWithElapsedTime("startupseq[{elapsed}ms] SearchTimelineFragment.onCreateView done [$mPositionInViewPager][$mPaneTitle]", C.sStartedAt)
        return rootView
    }

    /**
     * Only panes of type SEARCH load anything on refresh. A refresh while the fragment is detached
     * from its activity is ignored.
     */
    override fun onRefresh() {
        MyLog.d("SearchTimelineFragment.onRefresh [$mPaneTitle]")
        val activity = activity ?: return

        val paneType = mPaneInfo.type
        if (paneType == PaneType.SEARCH) {
            // 検索ボタン付きの検索ページ
            doLoadSearch(activity)
        }
    }

    override fun onResume() {
        MyLog.dWithElapsedTime("SearchTimelineFragment.onResume[{elapsed}ms] [$mPaneTitle]", C.sStartedAt)
        super.onResume()

        // Hides the keyboard only when the pane already has search text and is the page being
        // shown. A pane that opens with a keyword therefore does not leave the keyboard up over
        // its results.
        val searchName = searchText
        if (searchName != null && searchName.isNotEmpty()) {
            if (isCurrentFragment) {
                MyLog.d("onResume: キーボードを隠す[$searchName]")
                hideSoftKeyboard()
            }
        }
    }

    /**
     * Moving focus to the recycler view first takes it away from the edit box. If focus does move,
     * the box's focus listener also hides the clear/undo button. The keyboard is then hidden 100
     * ms later.
     */
    private fun hideSoftKeyboard() {
        // フォーカスを外してから少し遅らせてソフトキーボードを隠す
        mRecyclerView.requestFocus()
        mHandler.postDelayed({
            SoftKeyboardUtil.hideSoftKeyboard(activity, mRecyclerView)
        }, 100)
    }

    /**
     * FirstRTOnly対応
     * - 同じツイートのRTは最初に表示されたRTのみ表示する
     * - 非RTはそのまま表示する
     */
    fun removeNonFirstRTs(tweets: List<Status>): List<Status> {
        val newTweets: MutableList<Status> = ArrayList(tweets.size)
        // mShownRetweetIdToStatusIdMap outlives a single call, so which retweet wins is decided
        // across batches by the order tweets arrive in. Example with an empty map: RT id 100 of
        // tweet 10 is kept and stores 10→100; RT id 101 of tweet 10 is dropped; a plain tweet is
        // kept. If RT 100 shows up again in a later batch, it matches the stored id and is kept.
        for (tweet in tweets) {
            if (tweet.isRetweet) {
                val retweetId = tweet.retweetedStatus.id
                val tweetId = tweet.id

                // 表示済みチェック
                val shownStatusId = mShownRetweetIdToStatusIdMap[retweetId]
                if (shownStatusId == null) {
                    // まだ表示していないようなので表示する
                    MyLog.dd("FirstRTOnlyMode:まだ表示していないので表示する[$retweetId,$tweetId]")
                    newTweets.add(tweet)
                    mShownRetweetIdToStatusIdMap[retweetId] = tweetId
                    continue
                } else if (shownStatusId == tweetId) {
                    MyLog.dd("FirstRTOnlyMode:表示済みだがこのツイートが最初に表示されたツイートなので表示する[$retweetId,$tweetId]")
                    newTweets.add(tweet)
                    continue
                } else {
                    // 最初のリツイートではない
                    MyLog.dd("FirstRTOnlyMode:表示済みでこのツイートが最初に表示されたツイートではないので非表示にする[$retweetId,$tweetId]")
                    continue
                }
            }
            // 非RTなものはそのまま追加
            newTweets.add(tweet)
        }
        MyLog.dd("tweets[" + tweets.size + "] -> [" + newTweets.size + "]")
        return newTweets
    }

    /**
     * 保存された検索一覧を表示する
     *
     * @param result 一覧
     */
    fun showSearchSelectMenu(result: ResponseList<SavedSearch>) {
        // Builds an icon dialog with one entry per saved search, titled by its name. Returns
        // without showing anything if the fragment is detached.
        val activity = activity ?: return
        val provider = iconProvider
        val dialog = provider.createIconAlertDialogBuilder(activity)
        dialog.setTitle(R.string.saved_search)
        for (search in result) {
            val title = search.name
            dialog.addMenu(title) {
                MyLog.dd("[$mPaneTitle] click: $search")

                // 分岐
                if (mPaneInfo.searchName == null) {
                    // 検索ボタンを持つタイムラインである
                    MyLog.dd("選択した文字列で検索する[" + search.name + "]")

                    // 検索実行
                    val vx = view ?: return@addMenu
                    val searchEdit = vx.findViewById<EditText>(R.id.search_edit)
                    // Setting the text fires the TextWatcher, which sets mLastSelectedSavedSearch
                    // to null. That is why the picked search is recorded only after this call and
                    // doReload; assigning it earlier would wipe it out at once.
                    searchEdit.setText(search.name)
                    doReload()

                    // 保存済み検索として記録しておく
                    mLastSelectedSavedSearch = search
                } else {
                    // 固定されている
                    MyLog.dd("文字列がある検索タブなので新たに開く")

                    // 対象の検索ページを新たに開く
                    val nextIntent = activityProvider.createMainActivityIntent(
                            activity, FennoRiaType.SEARCH, mPaneInfo.accountId)
                    // A pinned tab keeps its own query, so the picked name goes to a new main
                    // activity of type SEARCH as TARGET_DATA instead of replacing this tab's text.
                    nextIntent.putExtra("TARGET_DATA", search.name)
                    startActivity(nextIntent)
                }
            }
        }
        dialog.create().show()
    }

    /**
     * Runs from onCreateView and wires every control in the search bar. If the fragment has no
     * activity yet, it returns before anything is made visible or wired. The touch listener below
     * does not call performClick, which is why the lint check is suppressed.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun prepareSearchArea(rootView: View) {
        val activity = activity ?: return

        // 検索UIのvisibilityを最初から有効化
        rootView.findViewById<View>(R.id.search_area).visibility = View.VISIBLE

        // EditTextのキーボード操作対応とボタン制御
        val searchEdit = rootView.findViewById<EditText>(R.id.search_edit)
        searchEdit.visibility = View.VISIBLE
        // Any edit of the box ends two states. A saved-search selection is dropped, and the
        // save/delete button goes back to a disabled SAVE. Remembered undo text is dropped, and
        // the clear/undo button goes back to the cross.
        searchEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                val vx = view ?: return

                // 保存済み検索を選び直したのに文字列を変更したら解除
                if (mLastSelectedSavedSearch != null) {
                    mLastSelectedSavedSearch = null

                    // ボタンをsaveに戻して無効にする
                    val saveButton = vx.findViewById<Button>(R.id.search_save_delete_button)
                    saveButton.setText(R.string.search_save_button)
                    saveButton.isEnabled = false
                }

                // 元に戻す用の記録をクリアする
                if (mPreviousSearchTextForUndo.isNotEmpty()) {
                    // 記録をクリアして、クリア用ボタンに戻す
                    mPreviousSearchTextForUndo = ""

                    val clearUndoButton = vx.findViewById<ImageButton>(R.id.search_clear_button)
                    setClearUndoButtonImage(clearUndoButton, ClearUndoButtonState.CLEAR)
                }
            }

            override fun afterTextChanged(editable: Editable) {}
        })
        // A null event comes from the keyboard's action button and counts as enter. A hardware key
        // counts only for ENTER on ACTION_DOWN. An enter on an empty box is still consumed but
        // does nothing. The search then runs the same way as with the search button.
        searchEdit.setOnEditorActionListener { tv: TextView, actionId: Int, event: KeyEvent? ->
            val enterHit = if (event == null) {
                true
            } else {
                event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
            }
            val vx = view ?: return@setOnEditorActionListener false
            if (enterHit) {
                MyLog.d("onEditorAction: enter")
                val searchEdit1 = vx.findViewById<EditText>(R.id.search_edit)
                if (searchEdit1.text.toString().isNotEmpty()) {
                    SoftKeyboardUtil.hideSoftKeyboard(activity, tv)

                    // 読み込み開始（通信）
                    doReload()

                    // 検索タブなら文字列を更新する
                    updateSearchTabText(searchEdit1.text.toString())
                }
                true
            } else {
                false
            }
        }
        // On ACTION_DOWN, DPAD_LEFT with the cursor at position 0, or DPAD_RIGHT with the
        // selection end at the text length (e.g. at 3 in "abc"), is consumed by returning true, so
        // the key does not go on to move focus. In every other case the listener returns false and
        // the EditText moves the cursor itself.
        searchEdit.setOnKeyListener { v: View?, keyCode: Int, event: KeyEvent ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                val searchEditInner = v as EditText
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    // 左キー

                    // カーソルがすでに左端にある場合は処理終了
                    MyLog.d("searchEdit.onKey(LEFT): [" + searchEditInner.selectionStart + "," + searchEditInner.selectionEnd + "][" + searchEditInner.length() + "]")
                    if (searchEditInner.selectionStart != 0) {
                        return@setOnKeyListener false
                    }
                    MyLog.d("searchEdit.onKey(LEFT): ignore (already left)")
                    // already left-end
                    return@setOnKeyListener true
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // 右キー

                    // カーソルがすでに右端にある場合は処理終了
                    MyLog.d("searchEdit.onKey(RIGHT): [" + searchEditInner.selectionStart + "," + searchEditInner.selectionEnd + "][" + searchEditInner.length() + "]")
                    if (searchEditInner.selectionEnd != searchEditInner.length()) {
                        return@setOnKeyListener false
                    }
                    MyLog.d("searchEdit.onKey(RIGHT): ignore (already right)")
                    // already right-end
                    return@setOnKeyListener true
                }
            }
            false
        }
        // 文字列設定
        val searchName = mPaneInfo.searchName
        // Filling in a pinned tab's name happens after the TextWatcher is attached, so the watcher
        // fires here. At this point it finds no saved-search selection and no undo text to reset.
        if (searchName != null) {
            // 対象検索文字列を検索ボックスにも設定
            searchEdit.setText(searchName)
        }
        searchEdit.onFocusChangeListener = View.OnFocusChangeListener { _: View?, hasFocus: Boolean ->
            MyLog.d("SearchTimelineFragment: SearchEdit.onFocusChange[$hasFocus]")

            val vx = view ?: return@OnFocusChangeListener
            // フォーカスを失ったらクリアボタンを隠す
            val clearUndoButton = vx.findViewById<ImageButton>(R.id.search_clear_button)
            // The clear/undo button is visible only while the box has focus.
            clearUndoButton.visibility = if (hasFocus) View.VISIBLE else View.GONE
        }

        // 検索エリアを表示（検索文字列がある場合は最小モードで開始）
        setSearchAreaVisibilityMode(rootView, searchName == null, false)

        // 「検索」ボタン
        val searchButton = rootView.findViewById<Button>(R.id.search_button)
        searchButton.visibility = View.VISIBLE
        // Does the same as pressing enter. An empty box is ignored, and for a pinned tab on the
        // home screen the tab is renamed to the new text after the reload starts.
        searchButton.setOnClickListener(View.OnClickListener {
            val vx = view ?: return@OnClickListener
            val searchEdit1 = vx.findViewById<EditText>(R.id.search_edit)
            val keyword = searchEdit1.text.toString()
            if (keyword.isNotEmpty()) {
                SoftKeyboardUtil.hideSoftKeyboard(activity, it)

                // 読み込み開始（通信）
                doReload()

                // 検索タブなら文字列を更新する
                updateSearchTabText(keyword)
            }
        })

        /*
         * 「保存/削除」ボタン
         *
         * 前回選択された保存済み検索から変更されていなければ削除ボタンとして動作させる
         * それ以外ならSaveボタンとして動作させる
         *
         */
        val deleteButton = rootView.findViewById<Button>(R.id.search_save_delete_button)
        deleteButton.visibility = View.VISIBLE
        // The button starts disabled.
        deleteButton.isEnabled = false
        deleteButton.setOnClickListener(
            View.OnClickListener loadClickListener@{
                // The mode is read from mLastSelectedSavedSearch at tap time, not from the
                // button's label. While a picked saved search is still untouched, the tap deletes
                // it. Otherwise the non-empty box text is saved as a new saved search.
                if (mLastSelectedSavedSearch != null) {
                    // 前回選択された文字列から変更されていないようなので削除ボタンとして動作

                    // 削除を実行する
                    DeleteSavedSearchTask(this, mLastSelectedSavedSearch).parallelExecute()
                } else {
                    // 保存済み検索が選択されていない＝保存ボタンとして動作

                    // 入力文字列（追加）
                    val vx = view ?: return@loadClickListener
                    val searchEdit1 = vx.findViewById<EditText>(R.id.search_edit)
                    val keyword = searchEdit1.text.toString()
                    if (keyword.isNotEmpty()) {
                        CreateSavedSearchTask(this, keyword).parallelExecute()
                    }
                }
            }
        )
        // The long press is always consumed, so it never also fires the click, even when the box
        // is empty and no dialog opens. Confirming adds a new pinned search tab for the current
        // text.
        deleteButton.setOnLongClickListener(View.OnLongClickListener loadLongClickListener@{
            val vx = view ?: return@loadLongClickListener false
            val searchEdit1 = vx.findViewById<EditText>(R.id.search_edit)
            val keyword = searchEdit1.text.toString()
            if (keyword.isNotEmpty()) {
                // 確認ダイアログを出して、OKなら検索タブを追加する
                MyAlertDialog.Builder(activity).setMessage(R.string.add_search_page_confirm_message).setPositiveButton(R.string.common_yes) { _: DialogInterface, _: Int -> addSearchTab(keyword) }.setNegativeButton(R.string.common_no, null).show()
            }
            true
        })

        // 設定ボタン
        val configButton = rootView.findViewById<Button>(R.id.search_config_button)
        configButton.visibility = View.VISIBLE
        // The request code sends the result to onActivityResult, which reloads the settings and
        // updates every tab.
        configButton.setOnClickListener { activityProvider.let {
            val nextIntent = it.createConfigActivityIntent(requireContext(), 3)
            startActivityForResult(nextIntent, REQUEST_CONFIG_ACTIVITY)
        } }

        val hashtagButton = rootView.findViewById<ImageButton>(R.id.hashtag_button)
        val userMenuButton = rootView.findViewById<ImageButton>(R.id.user_menu_button)

        // Only the pane with a free search box gets the hashtag list and the user menu; pinned
        // tabs hide both buttons.
        if (mPaneInfo.searchName == null) {
            // 検索ボタン付きの検索ページではハッシュタグ/ユーザーメニューを表示する
            hashtagButton.visibility = View.VISIBLE
            userMenuButton.visibility = View.VISIBLE

            // ハッシュタグ一覧ボタン
            hashtagButton.setImageDrawable(
                IconUtil.createIconicFontDrawable(
                    activity,
                    SocialIcon.HASH,
                    IconSize(20)
                )
            )
            hashtagButton.setOnClickListener { showHashtagsMenu() }

            // ユーザー検索メニュー
            userMenuButton.setImageDrawable(IconUtil.createIconicFontDrawable(activity, Icon.USER, IconSize(20)))
            userMenuButton.setOnClickListener { showUserSearchMenu() }
        } else {
            // 文字列がある検索タブでは不要なので非表示にする
            hashtagButton.visibility = View.GONE
            userMenuButton.visibility = View.GONE
        }

        // 検索エリアを最小化/最大化する
        val minimizeButton = rootView.findViewById<ImageButton>(R.id.minimize_search_area_button)
        minimizeButton.setImageDrawable(IconUtil.createIconicFontDrawable(activity, Icon.TRIANGLE_UP, IconSize(20)))
        minimizeButton.setOnClickListener { setSearchAreaVisibilityMode(view!!, visible = false, animation = true) }
        val maximizeButton = rootView.findViewById<ImageButton>(R.id.maximize_search_area_button)
        maximizeButton.setImageDrawable(IconUtil.createIconicFontDrawable(activity, Icon.TRIANGLE_DOWN, IconSize(20)))
        maximizeButton.setOnClickListener {
            setSearchAreaVisibilityMode(view!!, visible = true, animation = true)
        }

        // 文字列クリア＆元にもどす用のボタン
        // clearAndUndoButton はフォーカスを失っているときは非表示
        val clearAndUndoButton = rootView.findViewById<ImageButton>(R.id.search_clear_button)
        // Starts hidden and the cross icon is set; the focus listener shows the button only while
        // the box has focus.
        clearAndUndoButton.visibility = View.GONE
        setClearUndoButtonImage(clearAndUndoButton, ClearUndoButtonState.CLEAR)
        // タップ中はアイコンの色を変える
        clearAndUndoButton.setOnTouchListener { v: View?, me: MotionEvent ->
            val state =
                when (me.action) {
                    // The gray cross appears on ACTION_DOWN and the normal cross on ACTION_UP.
                    // Other actions leave the icon unchanged. Returning false lets the click still
                    // arrive, and the click handler then sets the final CLEAR or UNDO icon.
                    MotionEvent.ACTION_DOWN -> ClearUndoButtonState.CLEAR_TAPPING
                    MotionEvent.ACTION_UP -> ClearUndoButtonState.CLEAR
                    else -> return@setOnTouchListener false
                }
            setClearUndoButtonImage(v as ImageButton, state)
            false
        }
        clearAndUndoButton.setOnClickListener { view -> clearOrUndoEditText(view) }

        // 特殊処理
        if (fennoRiaActivity!!.getIntentData().type == FennoRiaType.SEARCH) {
            MyLog.d("検索アクティビティ用設定")
            val keyword = searchName
            if (keyword != null && keyword.isNotEmpty()) {
                // 一定時間後に自動クエリ発行

                // ソフトキーボードを隠す
                hideSoftKeyboard()
                mHandler.postDelayed({
                    if (keyword.isNotEmpty()) {
                        MyLog.d("検索開始")

                        // 検索を開始する
                        doReload()
                    }
                }, 100)
            } else {
                MyLog.d("IME自動表示")

                // IME表示
                searchEdit.requestFocus()
                mHandler.postDelayed({
                    SoftKeyboardUtil.showSoftKeyboard(
                        activity,
                        searchEdit
                    )
                }, 200)
            }
        }
    }

    /**
     * Maps each state to an 18-size icon: a counter-clockwise arrow for UNDO, a cross for CLEAR,
     * and a gray cross for CLEAR_TAPPING. If the fragment is detached, the image is left
     * unchanged.
     */
    private fun setClearUndoButtonImage(imageButton: ImageButton, state: ClearUndoButtonState) {
        val activity = activity ?: return
        val icon = when (state) {
            ClearUndoButtonState.UNDO -> IconUtil.createIconicFontDrawable(activity, Icon.CCW, IconSize(18))
            ClearUndoButtonState.CLEAR -> IconUtil.createIconicFontDrawable(activity, Icon.CROSS, IconSize(18))
            ClearUndoButtonState.CLEAR_TAPPING -> IconUtil.createIconicFontDrawable(activity, Icon.CROSS, IconSize(18), TPColor.COLOR_GRAY)
        }
        imageButton.setImageDrawable(icon)
    }

    /**
     * Toggles the box between cleared and restored. Example: with "cats" in the box, a tap empties
     * it, stores "cats" and shows the undo icon. A second tap puts "cats" back, empties the store
     * and shows the cross. A tap on an empty box with nothing stored does nothing.
     */
    private fun clearOrUndoEditText(view: View?) {
        val vx = this.view ?: return
        val searchEdit = vx.findViewById<EditText>(R.id.search_edit)
        val keyword = searchEdit.text.toString()
        try {
            if (keyword.isEmpty()) {
                // 前回テキストがなければ終了
                if (mPreviousSearchTextForUndo.isEmpty()) {
                    return
                }
                // This setText fires the TextWatcher, which already empties the stored text and
                // sets the cross. The two lines after it repeat that, so the result does not
                // depend on the watcher.
                searchEdit.setText(mPreviousSearchTextForUndo)
                mPreviousSearchTextForUndo = ""

                // クリア用ボタンに変更
                setClearUndoButtonImage(view as ImageButton, ClearUndoButtonState.CLEAR)
            } else {
                // クリアする前に記録しておく
                searchEdit.setText("")
                // The text is stored only after setText(""), because the TextWatcher fired by
                // setText would otherwise erase the value just saved.
                mPreviousSearchTextForUndo = keyword

                // 元にもどす用ボタンに変更
                setClearUndoButtonImage(view as ImageButton, ClearUndoButtonState.UNDO)
            }
        } catch (e: NullPointerException) {
            MyLog.ee(e)
        }
    }

    /**
     * Offers three entries. The first shows a user-select dialog through the main use case
     * provider and is skipped when no provider is returned. The second opens user search for the
     * default account and passes on the current search text when there is any. The third opens the
     * blocked-users list.
     */
    private fun showUserSearchMenu() {
        val activity = activity ?: return
        val provider = iconProvider
        val dialog = provider.createIconAlertDialogBuilder(activity)
        dialog.addMenu(R.string.menu_show_user, Icon.USER, FuncColor.view) {
            val activity1 = fennoRiaActivity ?: return@addMenu
            val useCaseProvider = activity1.getMainUseCaseProvider()
            useCaseProvider?.showUserSelectDialog(activity1, userInfoRepository)
        }
        dialog.addMenu(R.string.menu_search_user, Icon.SEARCH, FuncColor.view) {
            // ユーザー検索画面へ遷移
            val intent = activityProvider.createMainActivityIntent(requireContext(), FennoRiaType.SEARCH_USER, AccountId.DEFAULT)
            // 現在の検索文字列を引き継ぎ
            searchText?.let {
                intent.putExtra("TARGET_DATA", it)
            }
            startActivity(intent)
        }
        dialog.addMenu(R.string.menu_show_block_users, Icon.BLOCK, FuncColor.twitterActionDelete) {
            // ブロックユーザー一覧画面へ遷移
            val intent = activityProvider.createMainActivityIntent(requireContext(), FennoRiaType.BLOCKS, AccountId.DEFAULT)
            startActivity(intent)
        }
        dialog.show()
    }

    /**
     * 最小化モード・最大化モードの切り替え
     *
     * @param visible   true: 最大化モード / false: 最小化モード
     * @param animation アニメーションするかどうか
     */
    private fun setSearchAreaVisibilityMode(rootView: View, visible: Boolean, animation: Boolean) {
        // 「最大化」モードか「最小化」モードを選ぶ
        val searchArea = rootView.findViewById<View>(R.id.search_area)
        // The maximize button is shown while the area is collapsed. The minimize button's height
        // is used only to work out how far the area slides up.
        val buttonToShow = rootView.findViewById<ImageButton>(R.id.maximize_search_area_button)
        val buttonToHide = rootView.findViewById<ImageButton>(R.id.minimize_search_area_button)

        if (animation) {
            searchArea.visibility = View.VISIBLE

            // アニメーション実行

            // 移動量
            val h = (if (visible) {
                buttonToShow.height * 1.5
            } else {
                buttonToHide.height * 1.2 // 多めに
            }).toInt()

            // animation start
            MyLog.dd("animation start, visible[$visible], h[$h]")
            // Example with 40 px buttons: showing gives h = 60, so the area starts at -60 and
            // slides to 0, and the maximize button hides at once. Hiding gives h = 48, so the area
            // slides from 0 to -48 over 300 ms. Without animation, the area and the maximize
            // button are simply switched.
            val anim = ObjectAnimator.ofFloat(searchArea, "translationY", if (visible) 0.0f else -h.toFloat())
            searchArea.setTranslationY((if (visible) -h else 0).toFloat())
            if (visible) {
                buttonToShow.visibility = View.GONE
            }
            anim.setDuration(300)
            anim.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {}
                override fun onAnimationEnd(animator: Animator) {
                    // animation end
                    MyLog.dd("animation end, visible[$visible]")

                    // At the end the offset goes back to 0 so the area is in place the next time
                    // it is shown. The area's final visibility is set only now, so a collapsing
                    // area stays drawn while it slides out, and the maximize button appears once
                    // it is gone.
                    searchArea.setTranslationY(0f)
                    if (!visible) {
                        buttonToShow.visibility = View.VISIBLE
                    }
                    searchArea.setVisibility(if (visible) View.VISIBLE else View.GONE)
                }

                override fun onAnimationCancel(animator: Animator) {}
                override fun onAnimationRepeat(animator: Animator) {}
            })
            anim.start()
        } else {
            searchArea.visibility = if (visible) View.VISIBLE else View.GONE
            buttonToShow.visibility = if (visible) View.GONE else View.VISIBLE
        }
    }

    /**
     * Picking a hashtag opens a new search screen for "#tag" under this pane's account, then adds
     * the bare tag, without the #, to the recent hashtags in shared preferences.
     */
    private fun showHashtagsMenu() {
        val activity = activity ?: return

        val presenter = ShowHashtagMenuPresenter(activity)
        presenter.show { hashtag ->
            // ハッシュタグクリック、検索タブを開く
            val intent = activityProvider.createMainActivityIntent(requireContext(), FennoRiaType.SEARCH, mPaneInfo.accountId)
            intent.putExtra("TARGET_DATA", "#$hashtag")
            startActivity(intent)
            // 最近使ったハッシュタグへ追加
            RecentHashtags.add(PrefUtil.getSharedPreferences(activity), hashtag)
        }
    }

    /**
     * A cached list opens the picker at once. Otherwise SavedSearchLoadTask runs for this
     * fragment. This class does not fill mLastLoadedSavedSearchList itself.
     */
    override fun showSearchSelectMenuOrStartSearchLoadTask() {
        // キャッシュがあるのか
        val result = mLastLoadedSavedSearchList
        if (result != null) {
            // SavedSearch一覧表示（キャッシュされたもの）
            showSearchSelectMenu(result)
        } else {
            // SavedSearchロード実行
            SavedSearchLoadTask(this).parallelExecute()
        }
    }

    /**
     * Loads the stored pane list for the main account (or a default list), appends a SEARCH pane
     * whose SEARCH_NAME is the keyword, saves the list, queues a backup and refreshes the pages.
     * It does not check for an existing tab with the same keyword, so the same keyword can be
     * added twice.
     */
    private fun addSearchTab(keyword: String) {
        val context = activity ?: return

        // アカウントID取得
        val accountId = accountProvider.getMainAccountId()

        // ページ一覧
        val paneInfoFactory = PaneInfoFactory(context)
        val paneInfoList = paneInfoFactory.loadOrDefaultList(accountId)

        // 追加
        val paneInfo = PaneInfoImpl(PaneType.SEARCH)
        paneInfo.setParam("SEARCH_NAME", keyword)
        paneInfoList.add(paneInfo)

        // 保存
        paneInfoList.save(context, accountId)

        // バックアップ予約とページ追加の反映
        fennoRiaActivity?.setBackupQueue()
        fennoRiaActivity?.refreshPagesForAdd()

        // トースト
        Toast.makeText(context, R.string.add_search_page_finish, Toast.LENGTH_SHORT).show()
    }

    /**
     * Renames a pinned tab to the text just searched. This happens only on the home activity, only
     * for a tab with a searchName, and only when the text differs from it. The pane list is then
     * saved under AccountId.DEFAULT and every tab is updated, so the tab title follows the new
     * query.
     */
    private fun updateSearchTabText(keyword: String) {
        // ホームでなければ終了
        val fennoRiaActivity = this.fennoRiaActivity!!
        if (fennoRiaActivity.getIntentData().type != FennoRiaType.HOME) {
            MyLog.d("updateSearchTabText: ホームではないので更新しない")
            return
        }

        // 保存された検索タブでなければ終了
        val searchName = mPaneInfo.searchName
        if (searchName == null) {
            MyLog.d("updateSearchTabText: 保存された検索タブではないので更新しない")
            return
        }

        // キーワードが同一？
        if (keyword == searchName) {
            MyLog.d("updateSearchTabText: 検索文字列が同一なので更新しない")
            return
        }

        // 検索文字列を更新して保存
        MyLog.d("updateSearchTabText: 更新[$keyword]")
        mPaneInfo.setParam("SEARCH_NAME", keyword)
        fennoRiaActivity.mPaneInfoList.save(fennoRiaActivity, AccountId.DEFAULT)

        // ページアダプタ更新
        fennoRiaActivity.setBackupQueue()
        fennoRiaActivity.updateAllTabs()
    }

    companion object {
        /**
         * Request code for the config screen, matched in onActivityResult.
         */
        const val REQUEST_CONFIG_ACTIVITY = 1
    }
}
