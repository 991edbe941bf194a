/*
 * Adds a user-search pane on top of the friend timeline: the search box and button call the
 * inherited doReload, and onRefresh reads the box, clears the list and starts a SearchUserTask for
 * page 1. The task hands its results to reflectNewUserDataToList, which appends users not yet
 * shown and ends the list with a PageListData pager when a full page came back. Firing that pager
 * starts the next page's task. mStatusList, mLoadedIdSet and the single current task (checked
 * through isCurrentJobRunning) are shared by all of these steps.
 */
package com.fennoria.timeline_fragment.search_user

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fennoria.core.C
import com.fennoria.core.ui.RecyclerViewUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.core_tw.listdata.PageListData
import com.fennoria.db_api.listdata.UserListData
import com.fennoria.domain.PaneType
import com.fennoria.domain.FennoRiaType
import com.fennoria.timeline_fragment.R
import com.fennoria.timeline_fragment.friend.FriendTimelineFragment
import com.fennoria.timeline_fragment.search_user.usecase.SearchUserTask
import jp.quasatro.util.MyLog
import jp.quasatro.util.SoftKeyboardUtil
import twitter4j.ResponseList
import twitter4j.User

class SearchUserTimelineFragment: FriendTimelineFragment(), SwipeRefreshLayout.OnRefreshListener {

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        MyLog.d("SearchUserTimelineFragment.onActivityCreated [$mPaneTitle]" + ", mStatusList[" + statusListSize + "]")

        super.onActivityCreated(savedInstanceState)

        MyLog.iWithElapsedTime("startupseq[{elapsed}ms] SearchUserTimelineFragment.onActivityCreated done [" + mPositionInViewPager + "][" + mPaneTitle + "]", C.sStartedAt)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        MyLog.d("SearchUserTimelineFragment.onCreateView [$mPaneTitle]")

        val v = inflater.inflate(R.layout.fragment_timeline, container, false)

        setupSwipeRefreshLayoutRecyclerView(v)

        prepareSearchArea(v)

        MyLog.iWithElapsedTime("startupseq[{elapsed}ms] SearchUserTimelineFragment.onCreateView done [" + mPositionInViewPager + "][" + mPaneTitle + "]", C.sStartedAt)

        return v
    }

    private fun prepareSearchArea(v: View) {
        val searchEdit = v.findViewById<View>(R.id.search_edit) as EditText
        searchEdit.visibility = View.VISIBLE
        searchEdit.setOnEditorActionListener { _, actionId, event ->
            if (event == null || (event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)) {
                MyLog.d("onEditorAction: enter")
                if (searchEdit.text.toString().isNotEmpty()) {
                    // 検索文字列が空ではない
                    SoftKeyboardUtil.hideSoftKeyboard(activity, v)
                    doReload()
                }
                true
            } else {
                false
            }
        }
        // When the pane has an INITIAL_SEARCH_TEXT parameter, the box is filled and a reload is
        // posted on mHandler 200 ms later instead of waiting for user input.
        var searchText = mPaneInfo.getParam("INITIAL_SEARCH_TEXT")
        if (searchText != null && searchText.isNotEmpty()) {
            // 初期文字列あり⇒即時検索
            searchEdit.setText(searchText)

            // 少し遅らせてから検索
            mHandler.postDelayed({ doReload() }, 200)
        }
        val button = v.findViewById<View>(R.id.search_button) as Button
        button.visibility = View.VISIBLE
        button.setOnClickListener {
            val queryText = searchEdit.text.toString()
            if (queryText.isNotEmpty()) {
                // 検索文字列が空ではない
                SoftKeyboardUtil.hideSoftKeyboard(activity, v)
                doReload()
            }
        }

        // ほかの項目の非表示処理
        v.findViewById<View>(R.id.search_save_delete_button).visibility = View.GONE
        v.findViewById<View>(R.id.search_config_button).visibility = View.GONE
        v.findViewById<View>(R.id.minimize_search_area_button).visibility = View.GONE
        v.findViewById<View>(R.id.hashtag_button).visibility = View.GONE
        v.findViewById<View>(R.id.user_menu_button).visibility = View.GONE
        v.findViewById<View>(R.id.maximize_search_area_button).visibility = View.GONE

        // The keyboard pops up on its own only in the SEARCH_USER activity type and only without
        // initial text, because with initial text the search is already running. The !! throws if
        // fennoRiaActivity is null.
        if (fennoRiaActivity!!.fennoRiaType == FennoRiaType.SEARCH_USER &&
                (searchText == null || searchText.isEmpty())) {
            // 特殊処理：ユーザー検索アクティビティ用の自動ソフトキーボード表示
            MyLog.d("ユーザー検索アクティビティ用設定")

            // 自動ソフトキーボード表示
            MyLog.d("IME自動表示")
            searchEdit.requestFocus()
            mHandler.postDelayed({
                SoftKeyboardUtil.showSoftKeyboard(activity, searchEdit)
            }, 200)
        }
    }

    private fun startNextPage(data: PageListData, position: Int) {
        // Only one task runs at a time; a second request just shows a toast and leaves the pager
        // row unchanged.
        if (isCurrentJobRunning) {
            Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        val query = data.query
        val page = data.page

        // The task is registered as current after it starts, so later requests see
        // isCurrentJobRunning until it ends.
        val task = SearchUserTask(this@SearchUserTimelineFragment, query, page)
        task.parallelExecute()
        setCurrentTask(task)

        // ページャをロード中表示にする
        data.pagerLoading = true
        // Marking the pager as loading and redrawing only that row shows progress. Only a null
        // result (see reflectNewUserDataToList) resets the flag.
        notifyAdapterItemChanged(position)
    }

    override fun firePager(data: ListData, position: Int) {
        // Pager rows in this pane are expected to be PageListData, since the cast throws for any
        // other ListData.
        startNextPage(data as PageListData, position)
    }

    override fun onRefresh() {
        MyLog.d("SearchUserTimelineFragment.onRefresh [$mPaneTitle]")

        val activity = activity ?: run {
            MyLog.e("no activity")
            return
        }

        if (isCurrentJobRunning) {
            Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        val v = view ?: return

        val searchEdit = v.findViewById<View>(R.id.search_edit) as EditText
        val searchText = searchEdit.text.toString()
        // An empty box only stops the refresh spinner and keeps the current results.
        if (searchText.isEmpty()) {
            MyLog.d("no search text")
            setSwipeRefreshLayoutRefreshing(false)
            return
        }
        // A new search starts from an empty list and an empty id set, so users from an earlier
        // query don't count as duplicates.
        mStatusList.clear()
        mLoadedIdSet.clear()
        mAdapter?.notifyDataSetChanged()

        val type = mPaneInfo.type
        when (type) {
            // Only a SEARCH_USER pane starts a search here.
            PaneType.SEARCH_USER -> {
                val task = SearchUserTask(this, searchText, 1)
                task.parallelExecute()
                setCurrentTask(task)
            }
            else -> {}
        }
    }

    /**
     * Runs locked on the fragment instance. A null statusList means the fetch gave nothing, so
     * every PAGE pager is only reset to not-loading and the list is left alone.
     */
    @Synchronized
    fun reflectNewUserDataToList(statusList: ResponseList<User>?, query: String, page: Int) {
        if (mAdapter == null) {
            MyLog.w("reflectNewUserDataToList: mAdapter is null")
            return
        }

        if (statusList == null) {
            setAllPagerObjectsNotLoading(ListData.Type.PAGE)
            return
        }

        // スクロールポジション復帰に必要な情報を保持する
        val scrollInfo = RecyclerViewUtil.getScrollInfo(mRecyclerView)
        val getFirstEntryInNewTweets: Long = System.currentTimeMillis()

        // リスト末尾のダミースペーサを削除
        removeLastDummySpacerAndPager()
        MyLog.dWithElapsedTime("reflectNewUserDataToList remove last pager: elapsed[{elapsed}ms]", getFirstEntryInNewTweets)

        // リスト末尾に新規ユーザー群を挿入
        var index = mStatusList.size
        var dupCount = 0
        if (statusList.size >= 1) {
            for (status in statusList) {
                // Users already listed, matched by id, are skipped and counted. The full-page
                // check below still uses the raw result size, so duplicates don't stop paging.
                if (mLoadedIdSet.contains(status.id)) {
                    dupCount++
                    MyLog.d("reflectNewUserDataToList 重複:" + status.name)
                    continue
                } else {
                    val listData = UserListData(status)
                    mStatusList.add(index, listData)
                    mLoadedIdSet.add(status.id)
                    index++
                }
            }
        }
        MyLog.dWithElapsedTime("reflectNewUserDataToList loaded: new[" + statusList.size + "] size["
                + mStatusList.size + "][" + dupCount + "] elapsed[{elapsed}ms]", getFirstEntryInNewTweets)

        // 20件取得できた場合はリスト末尾に次ページ用のページャを追加
        if (statusList.size == 20 && page < 50) {
            // 次ページをロードするダミーのEntryData
            mStatusList.add(PageListData(query, page + 1))
        }
        MyLog.dWithElapsedTime("reflectNewUserDataToList paging updated: elapsed[{elapsed}ms]", getFirstEntryInNewTweets)

        // リスト末尾にダミースペーサを追加
        addDummySpacer()

        mAdapter?.notifyDataSetChanged()

        // スクロール位置復元
        RecyclerViewUtil.restoreScrollPos(activity, mRecyclerView, scrollInfo)
        MyLog.dWithElapsedTime("reflectNewUserDataToList, restored scroll pos elapsed[{elapsed}ms]", getFirstEntryInNewTweets)
    }
}
