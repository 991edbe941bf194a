/*
 * Runs a search pane: a collapsible search bar above the inherited timeline list, whose text
 * becomes a twitter4j Query handed to SearchUseCase. onCreateView builds the list and then wires
 * every search control in prepareSearchArea, and pull-to-refresh reaches doLoadSearch through
 * onRefresh. Two fields link the controls: mLastSelectedSavedSearch turns the save button into a
 * delete button, and mPreviousSearchTextForUndo turns the clear button into an undo button. Any
 * edit of the text resets both. Saved searches are cached in mLastLoadedSavedSearchList for the
 * pick menu, and a pane that already has a stored search name shows fewer controls and, on the
 * home screen, gets its edited text written back to the saved pane list.
 */
package com.fennoria.timeline_fragment.search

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

import c.b.a.a.a.FontIcon
import c.b.a.a.a.IconType

import com.fennoria.common.util.PrefUtil
import com.fennoria.core.C
import com.fennoria.core.ConfigActivityAlias
import com.fennoria.core.PaneInfoFactory
import com.fennoria.core.PaneInfoImpl
import com.fennoria.shared_core.TPConfig
import com.fennoria.core.bridge.CoreBridge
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
import com.fennoria.timeline_fragment.R
import com.fennoria.timeline_fragment.search.usecase.CreateSavedSearchTask
import com.fennoria.timeline_fragment.search.usecase.DeleteSavedSearchTask
import com.fennoria.timeline_fragment.search.usecase.SavedSearchLoadTask
import com.fennoria.timeline_fragment.search.usecase.SearchUseCase
import com.fennoria.timeline_fragment.timeline.TimelineFragment
import com.fennoria.pf_api.SearchTimelineFragmentInterface

import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLog
import jp.quasatro.util.SoftKeyboardUtil

import twitter4j.Query
import twitter4j.ResponseList
import twitter4j.SavedSearch
import twitter4j.Status

/**
 * Search pane fragment; through SearchTimelineFragmentInterface, code outside this class can start
 * a search with doStartSearch or open the saved-search menu.
 */
class SearchTimelineFragment : TimelineFragment(), SearchTimelineFragmentInterface {
    /**
     * Drives the clear button icon. CLEAR_TAPPING and CLEAR both show a cross, gray only while
     * pressed. UNDO shows a counter-clockwise arrow that restores the text removed by the last
     * clear.
     */
    enum class ClearUndoButtonState {
        CLEAR_TAPPING, // タップ中
        CLEAR, // クリア
        UNDO, // 元に戻す
    }

    /**
     * Text removed by the last clear tap; when it is non-empty, the clear button acts as undo. It
     * is emptied by an undo and by any text change, so undo only works straight after a clear.
     */
    private var mPreviousSearchTextForUndo: String = ""

    /**
     * Saved search picked from the menu. While it is set, the save button deletes it instead of
     * saving the text. Cleared by any edit of the text and by doStartSearch.
     */
    var mLastSelectedSavedSearch: SavedSearch? = null
    /**
     * When non-null, showSearchSelectMenuOrStartSearchLoadTask opens the menu from this list
     * instead of starting SavedSearchLoadTask again.
     */
    var mLastLoadedSavedSearchList: ResponseList<SavedSearch>? = null
    /**
     * Appends a new SEARCH pane with searchText as SEARCH_NAME to the main account's pane list,
     * saves the list, then asks the activity to queue a backup and add the page. Does nothing when
     * detached. Called from the long-press confirm dialog on the save button.
     */
    fun addSearchTab(searchText: String?) {
        val activity = activity ?: return
        val mainAccountId = accountProvider.mainAccountId
        val paneInfoList = PaneInfoFactory(activity).loadOrDefaultList(mainAccountId)
        val paneInfo = PaneInfoImpl(PaneType.SEARCH)
        paneInfo.setParam("SEARCH_NAME", searchText)
        paneInfoList.add(paneInfo)
        paneInfoList.save(activity, mainAccountId)
        fennoRiaActivity?.setBackupQueue()
        fennoRiaActivity?.refreshPagesForAdd()
        Toast.makeText(activity, R.string.add_search_page_finish, Toast.LENGTH_SHORT).show()
    }

    /**
     * Builds and starts one search from the text in the edit field. The text is read as typed, and
     * search operators are added only to the query that is sent.
     */
    private fun doLoadSearch(activity: Context) {
        MyLog.dd("start")
        val fragmentView = view ?: return
        val editText = fragmentView.findViewById<EditText>(R.id.search_edit)
        var searchText = editText.text.toString()

        // Empty text opens the saved-search menu instead of searching. The pull-to-refresh spinner
        // still has to be turned off, because no load will end it.
        if (searchText.isEmpty()) {
            // 検索文字列が無い場合は保存された検索リストから選択する
            showSearchSelectMenuOrStartSearchLoadTask()

            // SwipeRefreshLayoutの更新中表示を解除する
            mHandler.post { setSwipeRefreshLayoutRefreshing(false) }
            return
        }

        // Only one load at a time: a request made while a job runs is dropped, and a toast is the
        // only feedback.
        if (isCurrentJobRunning) {
            MyLog.dd("current job is running")
            Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        val searchQuery = mPaneInfo.searchName

        // A pane that is not pinned starts every search from an empty list. Statuses, the seen-id
        // set and the adapter are reset together, so ids from the previous query no longer count
        // as already loaded.
        if (!isPinnedSearchTab) {
            mStatusList.clear()
            mLoadedIdSet.clear()
            mAdapter?.notifyDataSetChanged()
        } else {
            // On a pinned pane the stored searchName is the query whose results are kept.
            // Different text calls doForceReload and returns without searching here; the same text
            // searches again to add results.
            if (searchText != searchQuery) {
                MyLog.dd("クエリー変更のため、旧クエリー分のDBを削除するためにforce発行")
                doForceReload()
                return
            } else {
                MyLog.dd("前回と同じ検索クエリーなので追加検索する")
            }
        }

        // 保存ボタンの表示を「保存」に戻す
        val saveDeleteButton = view!!.findViewById<Button>(R.id.search_save_delete_button)
        // Any new search ends the saved-search delete mode, so the button label goes back to Save.
        saveDeleteButton.setText(R.string.search_save_button)

        val pref = PreferenceManager.getDefaultSharedPreferences(activity)

        // RTを除外する設定を適用する
        if (pref.getBoolean("ExcludeRTFromSearch", true)) {
            // ExcludeRTFromSearch defaults to true, so with no stored preference retweets are
            // filtered; for example, cats becomes cats exclude:nativeretweets.
            searchText += " exclude:nativeretweets"
        }

        // 言語の設定条件を適用する
        val searchLang = pref.getString("SearchLang", "all")
        // Any SearchLang other than the default all adds a lang: operator; for example, ja turns
        // cats exclude:nativeretweets into cats exclude:nativeretweets lang:ja.
        if ("all" != searchLang) {
            searchText += " lang:" + searchLang!!
        }
        val query = Query(searchText)
        // The page size per request comes from TPConfig.getTweetGetCount.
        query.count = TPConfig.getTweetGetCount(activity)

        MyLog.dd("query: [$searchText]")
        // SearchUseCase runs the request and gets this fragment as the receiver of the results.
        SearchUseCase().load(this, query)
    }

    /**
     * Moves focus to the list first, so the search field loses focus and its focus listener hides
     * the clear button. The keyboard is then hidden 100 ms later through the handler.
     */
    private fun hideSoftKeyboard() {
        mRecyclerView.requestFocus()
        mHandler.postDelayed(
            {
                SoftKeyboardUtil.hideSoftKeyboard(
                    activity,
                    mRecyclerView
                )
            },
            100 // ms
        )
    }

    /**
     * Shows the search area and wires each control once per created view. The handlers read the
     * fragment's current view when they run, not the captured fragmentView, and return early when
     * there is none. The lint suppression covers the clear button's touch listener, which only
     * swaps the icon and returns false so the click still fires.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun prepareSearchArea(fragmentView: View) {
        val activity = activity ?: return
        fragmentView.findViewById<View>(R.id.search_area).visibility = View.VISIBLE
        val searchEdit = fragmentView.findViewById<EditText>(R.id.search_edit)
        searchEdit.visibility = View.VISIBLE
        searchEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // Any change to the text, including setText calls from this class, ends both special
            // modes. A selected saved search is dropped and the save button goes back to a
            // disabled Save, and a pending undo is discarded with the icon back to a cross.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // 選択中の保存された検索を解除
                val fragmentViewLocal = view ?: return
                if (mLastSelectedSavedSearch != null) {
                    mLastSelectedSavedSearch = null
                    val saveDeleteButton = fragmentViewLocal.findViewById<Button>(R.id.search_save_delete_button)
                    saveDeleteButton.setText(R.string.search_save_button)
                    saveDeleteButton.isEnabled = false
                }
                if (mPreviousSearchTextForUndo.isNotEmpty()) {
                    mPreviousSearchTextForUndo = ""
                    val searchClearButton = fragmentViewLocal.findViewById<ImageButton>(R.id.search_clear_button)
                    setClearUndoButtonImage(searchClearButton, ClearUndoButtonState.CLEAR)
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
        searchEdit.setOnEditorActionListener(
            TextView.OnEditorActionListener { v, actionIdIgnored, event ->
                val enterKey = event == null || event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN

                val fragmentViewLocal = view ?: return@OnEditorActionListener false

                // Enter is consumed even when the text is empty, so an empty field does nothing
                // without passing the key on.
                if (enterKey) {
                    MyLog.d("onEditorAction: enter")
                    val s = fragmentViewLocal.findViewById<EditText>(R.id.search_edit)
                    if (s.text.toString().isNotEmpty()) {
                        SoftKeyboardUtil.hideSoftKeyboard(activity, v)
                        // doReload starts the search. updateSearchTabText then stores the new text
                        // only for a named pane on the home screen.
                        doReload()
                        updateSearchTabText(s.text.toString())
                    }
                    return@OnEditorActionListener true
                }
                return@OnEditorActionListener false
            })
        // Swallows D-pad left at the start of the text and D-pad right at its end, so there the
        // key does nothing instead of moving focus out of the field. Inside the text, and for
        // every other key, the event is passed on.
        searchEdit.setOnKeyListener { v: View?, keyCode: Int, event: KeyEvent ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                val keyEditText = v as EditText
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    MyLog.d("searchEdit.onKey(LEFT): [" + keyEditText.selectionStart + "," + keyEditText.selectionEnd + "][" + keyEditText.length() + "]")
                    if (keyEditText.selectionStart == 0) {
                        MyLog.d("searchEdit.onKey(LEFT): ignore (already left)")
                        return@setOnKeyListener true
                    }
                    return@setOnKeyListener false
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    MyLog.d("searchEdit.onKey(RIGHT): [" + keyEditText.selectionStart + "," + keyEditText.selectionEnd + "][" + keyEditText.length() + "]")
                    if (keyEditText.selectionEnd == keyEditText.length()) {
                        MyLog.d("searchEdit.onKey(RIGHT): ignore (already right)")
                        return@setOnKeyListener true
                    }
                    return@setOnKeyListener false
                }
            }
            false
        }
        val searchName = mPaneInfo.searchName
        if (searchName != null) {
            // 既に検索文字列が設定されていたら初期表示する
            searchEdit.setText(searchName)
        }
        searchEdit.onFocusChangeListener = View.OnFocusChangeListener { v: View?, b: Boolean ->
            MyLog.d("SearchTimelineFragment: SearchEdit.onFocusChange[$b]")
            val fragmentViewLocal = view ?: return@OnFocusChangeListener
            // クリアボタンの表示/非表示切替
            val searchClearButton = fragmentViewLocal.findViewById<ImageButton>(R.id.search_clear_button)
            // The clear button is visible only while the field has focus; hideSoftKeyboard depends
            // on this when it moves focus to the list.
            searchClearButton.visibility = if (b) View.VISIBLE else View.GONE
        }

        // A pane without a stored search name starts with the area open. A named pane starts
        // collapsed with only the expand button showing, and no animation is used.
        setSearchAreaVisibilityMode(fragmentView, searchName == null, false)

        // 検索ボタン
        val searchButton = fragmentView.findViewById<Button>(R.id.search_button)
        searchButton.visibility = View.VISIBLE
        // Same action as Enter in the field: hide the keyboard, search, then update the tab text,
        // and only when the text is non-empty.
        searchButton.setOnClickListener { v: View ->
            val fragmentViewLocal = view ?: return@setOnClickListener
            val s = fragmentViewLocal.findViewById<EditText>(R.id.search_edit)
            val text = s.text.toString()
            if (text.isNotEmpty()) {
                SoftKeyboardUtil.hideSoftKeyboard(activity, v)
                doReload()
                updateSearchTabText(text)
            }
        }

        // 保存ボタン
        val saveDeleteButton = fragmentView.findViewById<Button>(R.id.search_save_delete_button)
        saveDeleteButton.visibility = View.VISIBLE
        saveDeleteButton.isEnabled = false
        // One button, two actions chosen by mLastSelectedSavedSearch: delete that saved search, or
        // save the current non-empty text as a new one. Both run as parallel tasks given this
        // fragment.
        saveDeleteButton.setOnClickListener {
            if (mLastSelectedSavedSearch != null) {
                // 保存された検索を削除する
                DeleteSavedSearchTask(this, mLastSelectedSavedSearch).parallelExecute()
            } else {
                // 入力された文字列を保存する
                val fragmentViewLocal = view ?: return@setOnClickListener
                val s = fragmentViewLocal.findViewById<EditText>(R.id.search_edit)
                val word = s.text.toString()
                if (word.isNotEmpty()) {
                    CreateSavedSearchTask(this, word).parallelExecute()
                }
            }
        }
        // A long press offers to add the current non-empty text as a separate search tab through
        // addSearchTab. It always returns true, so a long press never also counts as a click.
        saveDeleteButton.setOnLongClickListener {
            val fragmentViewLocal = view ?: return@setOnLongClickListener false
            val s = fragmentViewLocal.findViewById<EditText>(R.id.search_edit)
            val searchText = s.text.toString()
            if (searchText.isNotEmpty()) {
                MyAlertDialog.Builder(activity)
                    .setMessage(R.string.add_search_page_confirm_message)
                    .setPositiveButton(R.string.common_yes) { _: DialogInterface, _: Int -> addSearchTab(searchText) }
                    .setNegativeButton(R.string.common_no, null as DialogInterface.OnClickListener?)
                    .show()
            }
            true
        }

        // 設定ボタン
        val configButton = fragmentView.findViewById<Button>(R.id.search_config_button)
        configButton.visibility = View.VISIBLE
        // Opens the settings screen with ConfigMode 3 and request code REQUEST_CONFIG_ACTIVITY, so
        // that onActivityResult reloads TPConfig and redraws the tabs when it returns.
        configButton.setOnClickListener {
            val intent = Intent(activity, ConfigActivityAlias::class.java)
            intent.putExtra("ConfigMode", 3)
            startActivityForResult(intent, REQUEST_CONFIG_ACTIVITY)
        }

        // ハッシュタグボタンとユーザーメニューボタン
        val hashtagButton = fragmentView.findViewById<ImageButton>(R.id.hashtag_button)
        val userButton = fragmentView.findViewById<ImageButton>(R.id.user_menu_button)
        // The hashtag and user buttons both open menus that start other screens; they are set up
        // only here, on panes without a stored name.
        if (this.mPaneInfo.searchName == null) {
            // 検索文字列が保存されていない検索タブの場合のみ表示する
            hashtagButton.visibility = View.VISIBLE
            userButton.visibility = View.VISIBLE

            hashtagButton.setImageDrawable(
                IconUtil.createIconicFontDrawable(
                    activity,
                    IconType.HASH,
                    IconSize(20)
                )
            )
            hashtagButton.setOnClickListener {
                showHashtagsMenu()
            }

            userButton.setImageDrawable(
                IconUtil.createIconicFontDrawable(
                    activity,
                    FontIcon.USER,
                    IconSize(20)
                )
            )
            userButton.setOnClickListener {
                showUserSearchMenu()
            }
        } else {
            // 既存のタブを開いている場合
            hashtagButton.visibility = View.GONE
            userButton.visibility = View.GONE
        }

        // 検索領域を縮小するボタン
        val minimizeSearchAreaButton = fragmentView.findViewById<ImageButton>(R.id.minimize_search_area_button)
        minimizeSearchAreaButton.setImageDrawable(
            IconUtil.createIconicFontDrawable(
                activity,
                FontIcon.TRIANGLE_UP,
                IconSize(20)
            )
        )
        minimizeSearchAreaButton.setOnClickListener {
            // Collapse and expand always animate; view!! is the fragment's view at the time of the
            // tap.
            setSearchAreaVisibilityMode(view!!, false, true)
        }
        val maximizeSearchAreaButton = fragmentView.findViewById<ImageButton>(R.id.maximize_search_area_button)
        maximizeSearchAreaButton.setImageDrawable(
            IconUtil.createIconicFontDrawable(
                activity,
                FontIcon.TRIANGLE_DOWN,
                IconSize(20)
            )
        )
        maximizeSearchAreaButton.setOnClickListener {
            setSearchAreaVisibilityMode(view!!, true, true)
        }

        // 検索キーワードクリアボタン
        val searchClearButton = fragmentView.findViewById<ImageButton>(R.id.search_clear_button)
        searchClearButton.visibility = View.GONE
        setClearUndoButtonImage(searchClearButton, ClearUndoButtonState.CLEAR)
        // Only swaps the icon: a gray cross while pressed and a normal cross on release, even in
        // undo mode. The click handler below then sets the final icon. Returning false leaves
        // click handling in place.
        searchClearButton.setOnTouchListener { v: View?, e: MotionEvent ->
            val imageButton = v as ImageButton
            when (e.action) {
                MotionEvent.ACTION_DOWN -> setClearUndoButtonImage(imageButton, ClearUndoButtonState.CLEAR_TAPPING)
                MotionEvent.ACTION_UP -> setClearUndoButtonImage(imageButton, ClearUndoButtonState.CLEAR)
            }
            false
        }
        searchClearButton.setOnClickListener { v: View ->
            val imageButton = v as ImageButton
            val currentSearchText = searchEdit.text.toString()
            // Trace: with cats typed, a tap clears the field, keeps cats and shows undo. A second
            // tap on the empty field restores cats, empties the kept text and shows a cross. A tap
            // on an empty field with nothing kept does nothing.
            val latestState = if (currentSearchText.isEmpty()) {
                // 検索文字列がない場合（既にクリアされている）は「元に戻す」操作のみ可能
                if (mPreviousSearchTextForUndo.isNotEmpty()) {
                    // setText triggers the text watcher, which also empties the kept text and
                    // resets the icon; the lines after it repeat that.
                    searchEdit.setText(mPreviousSearchTextForUndo) // 前回の文字列をセットする
                    mPreviousSearchTextForUndo = ""
                    ClearUndoButtonState.CLEAR
                } else {
                    // 何もしない
                    return@setOnClickListener
                }
            } else {
                // setText runs the text watcher synchronously, so the removed text must be stored
                // after it. Stored before, the watcher would wipe it at once.
                searchEdit.setText("") // 文字列をクリアする
                mPreviousSearchTextForUndo = currentSearchText
                ClearUndoButtonState.UNDO
            }
            setClearUndoButtonImage(imageButton, latestState)
        }
        // Only in the standalone search activity. With no search name, the field is focused and
        // the keyboard opens after 200 ms. Otherwise the keyboard is hidden and a search starts
        // after 100 ms.
        if (fennoRiaActivity!!.getFennoRiaType() == FennoRiaType.SEARCH) {
            // 検索アクティビティ用設定
            MyLog.d("検索アクティビティ用設定")
            if (searchName == null || searchName.isEmpty()) {
                // 検索ワードがない場合、検索ワード編集に入って入力を促す
                MyLog.d("IME自動表示")
                searchEdit.requestFocus()
                mHandler.postDelayed(
                    {
                        SoftKeyboardUtil.showSoftKeyboard(
                            activity,
                            searchEdit
                        )
                    },
                    200 // ms
                )
            } else {
                // 検索ワードがある場合、キーボードを隠して一覧を読み込む
                hideSoftKeyboard()
                mHandler.postDelayed(
                    {
                        if (searchName.isNotEmpty()) {
                            MyLog.d("検索開始")
                            doReload()
                        }
                    },
                    100 // ms
                )
            }
        }
    }

    /**
     * Maps the state to an icon drawn at size 18. Only CLEAR_TAPPING passes a color (gray); the
     * other states use IconUtil's default. Does nothing when the fragment is detached.
     */
    private fun setClearUndoButtonImage(button: ImageButton, state: ClearUndoButtonState) {
        val activity = activity ?: return
        val icon = when (state) {
            ClearUndoButtonState.UNDO -> {
                FontIcon.CCW
            }
            ClearUndoButtonState.CLEAR_TAPPING -> {
                FontIcon.CROSS
            }
            ClearUndoButtonState.CLEAR -> {
                FontIcon.CROSS
            }
        }
        val iconSize = IconSize(18)
        button.setImageDrawable(
            when (state) {
                ClearUndoButtonState.CLEAR_TAPPING -> {
                    IconUtil.createIconicFontDrawable(
                        activity,
                        icon,
                        iconSize,
                        TPColor.COLOR_GRAY
                    )
                }
                else -> {
                    IconUtil.createIconicFontDrawable(
                        activity,
                        icon,
                        iconSize
                    )
                }
            }
        )
    }

    /**
     * Shows or hides the search area. Once the change ends, the area and the expand button are
     * never visible together. Without animation both are set at once; with animation the area
     * slides on translationY for 300 ms, and its final visibility is set when the slide ends.
     */
    private fun setSearchAreaVisibilityMode(
        fragmentView: View,
        showSearchArea: Boolean,
        withAnimation: Boolean
    ) {
        val searchAreaView = fragmentView.findViewById<View>(R.id.search_area)
        val maximizeSearchAreaButton = fragmentView.findViewById<ImageButton>(R.id.maximize_search_area_button)
        val minimizeSearchAreaButton = fragmentView.findViewById<ImageButton>(R.id.minimize_search_area_button)
        if (withAnimation) {
            // The area must be visible during the slide in both directions; when hiding, it is set
            // to GONE only at the end.
            searchAreaView.visibility = View.VISIBLE // 検索エリアは動かす前に必ずvisibleにする
            // The slide distance comes from the button heights, truncated to int. For example, a
            // 40 px expand button gives h = 60 when opening, and a 40 px collapse button gives h =
            // 48 when closing.
            val h = if (showSearchArea) {
                maximizeSearchAreaButton.height * 1.5
            } else {
                minimizeSearchAreaButton.height * 1.2
            }.toInt()
            MyLog.dd("animation start, visible[$showSearchArea], h[$h]")
            // Only an end value is given, so the animator starts from the view's current
            // translationY. That is why the start offset is set on the view before start():
            // opening slides from -h to 0, and closing slides from 0 to -h.
            val transitionAnimation = ObjectAnimator.ofFloat(
                searchAreaView,
                "translationY",
                *floatArrayOf(
                    if (showSearchArea) 0f else -h.toFloat()
                )
            )
            searchAreaView.translationY = if (showSearchArea) -h.toFloat() else 0f
            if (showSearchArea) {
                // 表示時はアニメ開始前に最大化ボタンを隠す
                maximizeSearchAreaButton.visibility = View.GONE
            }
            transitionAnimation.duration = 300
            transitionAnimation.addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator) {
                    MyLog.dd("animation end, visible[$showSearchArea]")
                    // Resets the offset so the area reappears in its normal place next time. The
                    // expand button appears only after a collapse finishes; it is hidden before an
                    // opening starts.
                    searchAreaView.translationY = 0f
                    if (!showSearchArea) {
                        // 非表示時はアニメ完了後に最大化ボタンを表示する
                        maximizeSearchAreaButton.visibility = View.VISIBLE
                    }
                    searchAreaView.visibility = if (showSearchArea) View.VISIBLE else View.GONE
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationStart(animation: Animator) {}
            })
            transitionAnimation.start()
        } else {
            searchAreaView.visibility = if (showSearchArea) View.VISIBLE else View.GONE
            maximizeSearchAreaButton.visibility = if (showSearchArea) View.GONE else View.VISIBLE
        }
    }

    /**
     * The picked hashtag opens a new search activity for this pane's account with #tag as
     * TARGET_DATA, rather than searching in this pane. The tag is also recorded in RecentHashtags.
     */
    private fun showHashtagsMenu() {
        val activity = activity ?: return

        ShowHashtagMenuPresenter(activity)
            .show { hashtag ->
                // 選択されたハッシュタグで検索
                val intent = CoreBridge.createFennoRiaIntent(
                    this.activity,
                    FennoRiaType.SEARCH,
                    mPaneInfo.accountId
                )
                intent.putExtra("TARGET_DATA", "#$hashtag")
                startActivity(intent)

                // 最近使ったハッシュタグを追加
                RecentHashtags.add(PrefUtil.getSharedPreferences(activity), hashtag)
            }
    }

    /**
     * Builds an icon menu with three entries: pick a user to show, open user search (prefilled
     * with this fragment's searchText when it is non-null), and open the block list. The last two
     * open under AccountId.DEFAULT.
     */
    private fun showUserSearchMenu() {
        val activity = activity ?: return

        // アイコン形式メニューのダイアログビルダーを生成
        val dialogBuilder = iconProvider.createIconAlertDialogBuilder(activity)

        // ユーザー表示
        dialogBuilder.addMenu(
            R.string.menu_show_user,
            FontIcon.USER,
            FuncColor.view
        ) {
            // Uses fennoRiaActivity!! inside a ?. chain, so it only runs when the activity is
            // present.
            fennoRiaActivity?.mainUseCaseProvider?.showUserSelectDialog(
                fennoRiaActivity!!, this@SearchTimelineFragment.userInfoRepository
            )
        }

        // ユーザー検索
        dialogBuilder.addMenu(
            R.string.menu_search_user,
            FontIcon.SEARCH,
            FuncColor.view
        ) {
            val intent =
                CoreBridge.createFennoRiaIntent(
                    activity,
                    FennoRiaType.SEARCH_USER,
                    AccountId.DEFAULT
                )
            val textString = searchText
            if (textString != null) {
                intent.putExtra("TARGET_DATA", textString)
            }
            startActivity(intent)
        }

        // 自分がブロックしているユーザ一覧の表示
        dialogBuilder.addMenu(
            R.string.menu_show_block_users,
            FontIcon.BLOCK,
            FuncColor.twitterActionDelete
        ) {
            val intent =
                CoreBridge.createFennoRiaIntent(activity, FennoRiaType.BLOCKS, AccountId.DEFAULT)
            startActivity(intent)
        }

        dialogBuilder.show()
    }

    /**
     * Pull-to-refresh entry. Only SEARCH panes load; other pane types ignore it.
     */
    override fun onRefresh() {
        MyLog.d("SearchTimelineFragment.onRefresh [$mPaneTitle]")
        val activity = activity ?: return

        when (mPaneInfo.type) {
            PaneType.SEARCH -> {
                doLoadSearch(activity)
            }
            else -> {
                // do nothing
            }
        }
    }

    /**
     * When a non-empty search is set and this pane is current, the keyboard is hidden, so a
     * resumed search pane shows its results.
     */
    override fun onResume() {
        MyLog.dWithElapsedTime("SearchTimelineFragment.onResume[{elapsed}ms] [$mPaneTitle]", C.sStartedAt)
        super.onResume()

        val searchText = searchText
        if (searchText != null && searchText.isNotEmpty() && isCurrentFragment) {
            MyLog.d("onResume: キーボードを隠す[$searchText]")
            hideSoftKeyboard()
        }
    }

    /**
     * Scans tabs in order for the first SEARCH pane without a stored name. If that is the current
     * page, it opens the saved-search menu; otherwise it jumps there after 100 ms. Returns false
     * when no such tab exists, leaving the button to the caller. Example: with tabs HOME, SEARCH
     * cats and unnamed SEARCH, and current index 0, it jumps to index 2 and returns true.
     */
    override fun onClickToolbarSearchButton(): Boolean {
        // 検索ボタンが押された場合の処理、trueで消費済みにする
        val tp = fennoRiaActivity!!
        val currentIndex = tp.currentFragmentIndex
        // 検索キーワード未設定の検索ページを探す
        val tabCount = tp.paneInfoSize
        for (index in 0 until tabCount) {
            val paneInfo = tp.getPaneInfo(index)
            if (paneInfo.type == PaneType.SEARCH) {
                if (paneInfo.searchName == null) {
                    if (currentIndex == index) {
                        // 現在表示の検索タブの場合
                        showSearchSelectMenuOrStartSearchLoadTask()
                    } else {
                        // 他の検索タブがある場合はそのページに移動する
                        mHandler.postDelayed(
                            { tp.jumpToTabPage(index) },
                            100 // ms
                        )
                    }
                    return true
                }
            }
        }
        return false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        MyLog.d("SearchTimelineFragment.onCreateView [$mPaneTitle]")
        val fragmentView = inflater.inflate(R.layout.fragment_timeline, container, false)
        // The list is set up first because prepareSearchArea may call hideSoftKeyboard at once,
        // and that focuses mRecyclerView.
        setupSwipeRefreshLayoutRecyclerView(fragmentView)
        prepareSearchArea(fragmentView)
        MyLog.iWithElapsedTime(
            ("startupseq[{elapsed}ms] SearchTimelineFragment.onCreateView done ["
                    + mPositionInViewPager + "]" + "[" + mPaneTitle + "]"),
            C.sStartedAt
        )
        return fragmentView
    }

    /**
     * Keeps every non-retweet and, for each original tweet, only the first retweet seen, in input
     * order. The first retweet is remembered in mShownRetweetIdToStatusIdMap, keyed by original
     * id, with that retweet's id as the value. The map outlives the call. Example: retweets A (id
     * 10) and B (id 11) of original 5 give A kept with 5 mapped to 10, and B dropped; A returned
     * again later is still kept because 10 matches.
     */
    fun removeNonFirstRTs(statuses: List<Status>): List<Status> {
        // リツイートの除外
        val filtered: MutableList<Status> = ArrayList(statuses.size)
        for (status in statuses) {
            if (status.isRetweet) {
                // 既にリツイート済みの場合、最初のリツイートのみ表示する
                val retweetedStatus = status.retweetedStatus
                val retweetedId = retweetedStatus.id
                val statusId = status.id
                val registeredStatusId = mShownRetweetIdToStatusIdMap[retweetedId]
                if (registeredStatusId == null) {
                    MyLog.dd("FirstRTOnlyMode:まだ表示していないので表示する[$retweetedId,$statusId]")
                    filtered.add(status)
                    mShownRetweetIdToStatusIdMap[retweetedId] = statusId
                } else if (registeredStatusId == statusId) {
                    MyLog.dd("FirstRTOnlyMode:表示済みだがこのツイートが最初に表示されたツイートなので表示する[$retweetedId,$statusId]")
                    filtered.add(status)
                } else {
                    // 非表示
                    MyLog.dd("FirstRTOnlyMode:表示済みでこのツイートが最初に表示されたツイートではないので非表示にする[$retweetedId,$statusId]")
                }
            } else {
                filtered.add(status)
            }
        }
        MyLog.dd("tweets[" + statuses.size + "] -> [" + filtered.size + "]")
        return filtered
    }

    /**
     * Adds one menu entry per saved search, titled with its name. On a pane without a stored name,
     * the pick fills the field, searches in this pane and is remembered as the selection. A named
     * pane instead opens the search in a new activity for its account.
     */
    fun showSearchSelectMenu(result: ResponseList<SavedSearch>) {
        val activity = activity ?: return

        // アイコン形式メニューのダイアログビルダーを生成
        val dialogBuilder = iconProvider.createIconAlertDialogBuilder(activity)
        dialogBuilder.setTitle(R.string.saved_search)
        for (savedSearch in result) {
            dialogBuilder.addMenu(
                savedSearch.name
            ) {
                MyLog.dd("[$mPaneTitle] click: $savedSearch")
                if (mPaneInfo.searchName == null) {
                    // 検索ワードがない場合、選択された文字列で検索を開始する
                    MyLog.dd("選択した文字列で検索する[" + savedSearch.name + "]")
                    // EditTextにも文字列を設定しておく
                    val fragmentViewLocal = view ?: return@addMenu
                    val searchEdit = fragmentViewLocal.findViewById<EditText>(R.id.search_edit)
                    searchEdit.setText(savedSearch.name)
                    // The selection is assigned after setText because the text watcher clears
                    // mLastSelectedSavedSearch on every change.
                    doReload()

                    // 選択された保存された検索を保持しておく
                    mLastSelectedSavedSearch = savedSearch
                } else {
                    // 検索文字列がある検索タブの場合、新たに開く
                    MyLog.dd("文字列がある検索タブなので新たに開く")
                    val intent = CoreBridge.createFennoRiaIntent(
                        activity,
                        FennoRiaType.SEARCH,
                        mPaneInfo.accountId
                    )
                    intent.putExtra("TARGET_DATA", savedSearch.name)
                    startActivity(intent)
                }
            }
        }
        dialogBuilder.create().show()
    }

    override fun showSearchSelectMenuOrStartSearchLoadTask() {
        // 読み込み済みならメニューを表示し、未読み込みなら保存された検索を読み込む
        mLastLoadedSavedSearchList?.let {
            showSearchSelectMenu(mLastLoadedSavedSearchList!!)
        } ?: kotlin.run {
            // The list is fetched only while nothing is cached; the task gets this fragment.
            SavedSearchLoadTask(this).parallelExecute()
        }
    }

    /**
     * External entry for starting a search. Returns at once for non-SEARCH panes or while a job
     * runs. After 100 ms, a given keyword replaces the text; a null keyword reuses the current
     * text and stops if it is empty. The selection is then cleared, because setText alone would
     * not clear it in the null case.
     */
    override fun doStartSearch(keyword: String?) {
        MyLog.d("doStartSearch [$keyword]")
        if (mPaneInfo.type != PaneType.SEARCH) {
            MyLog.w("検索タブではないので終了")
            return
        }
        if (isCurrentJobRunning) {
            MyLog.w("通信中なのでキャンセルする")
            return
        }

        mHandler.postDelayed({
            val fragmentViewLocal = view ?: return@postDelayed
            if (keyword != null) {
                val editText = fragmentViewLocal.findViewById<EditText>(R.id.search_edit)
                editText.setText(keyword)
            } else {
                val editText = fragmentViewLocal.findViewById<EditText>(R.id.search_edit)
                if (editText.text.toString().isEmpty()) {
                    MyLog.i("キーワード未入力なのでロードしない")
                    return@postDelayed
                }
            }
            mLastSelectedSavedSearch = null
            doReload()
        }, 100)
    }

    /**
     * Only SEARCH_NEXT_QUERY rows react to a tap; their QueryListData carries the query for the
     * next page.
     */
    override fun firePager(data: ListData, position: Int) {
        when (data.type) {
            ListData.Type.SEARCH_NEXT_QUERY -> startSearchNextQuery(data as QueryListData, position)
            else -> {
            }
        }
    }

    /**
     * Loads the next page from the row's stored query. If a job is already running, it shows a
     * toast and leaves the row unchanged. Otherwise the row is flagged as loading and redrawn at
     * its position.
     */
    private fun startSearchNextQuery(data: QueryListData, position: Int) {
        if (isCurrentJobRunning) {
            Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        SearchUseCase().load(
            this,
            data.query
        )

        // ページャーをロード中の表示にする
        data.pagerLoading = true
        notifyAdapterItemChanged(position)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // resultCode is not checked, so the reload runs however the settings screen was closed.
        when (requestCode) {
            REQUEST_CONFIG_ACTIVITY -> {
                // 設定画面から戻った場合、設定を再ロードしてタブ再描画する
                TPConfig.load(activity)
                fennoRiaActivity?.updateAllTabs()
            }
        }
    }

    /**
     * Writes edited text back into a named search tab, but only on the home screen, only when the
     * pane has a stored name, and only when the text differs. It then saves the activity's pane
     * list under AccountId.DEFAULT, queues a backup and redraws all tabs.
     */
    private fun updateSearchTabText(searchText: String) {
        if (fennoRiaActivity!!.getFennoRiaType() != FennoRiaType.HOME) {
            // ホームではない場合は更新しない
            MyLog.d("updateSearchTabText: ホームではないので更新しない")
            return
        }

        val currentSearchText = this.mPaneInfo.searchName
        if (currentSearchText == null) {
            MyLog.d("updateSearchTabText: 保存された検索タブではないので更新しない")
            return
        }

        if (searchText == currentSearchText) {
            MyLog.d("updateSearchTabText: 検索文字列が同一なので更新しない")
            return
        }

        // 検索情報を更新
        MyLog.d("updateSearchTabText: 更新[$searchText]")
        this.mPaneInfo.setParam("SEARCH_NAME", searchText)

        // 永続化
        fennoRiaActivity!!.mPaneInfoList.save(fennoRiaActivity!!, AccountId.DEFAULT)
        fennoRiaActivity!!.setBackupQueue()
        // 表示更新
        fennoRiaActivity!!.updateAllTabs()
    }

    companion object {
        /**
         * Request code that onActivityResult matches for the settings screen started by the config
         * button.
         */
        const val REQUEST_CONFIG_ACTIVITY = 1
    }
}
