/*
 * Runs a Misskey user search inside the user timeline pane. It sets up the shared search box and
 * hides the controls that don't apply to user search. A search starts from the search button, from
 * the edit listeners, or 200 ms after start-up when the pane has an initial query. Each refresh
 * clears the list and launches MkySearchUserUseCase, which later hands the users back through
 * reflectNewUserDataToList. onCreateView must build the binding before the search area is
 * prepared, because that step reads its views from the binding.
 */
package com.fennoria.pf_mky_timeline_fragment.search_user

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.fennoria.core.C
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain_fediverse.MkyPager
import com.fennoria.domain.PaneType
import com.fennoria.pf_mky_timeline_fragment.search_user.usecase.MkySearchUserUseCase
import com.fennoria.pf_mky_timeline_fragment.user.MkyUserTimelineFragment
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.presenter.SearchFragmentDelegate
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.SoftKeyboardUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import misskey4j.entity.User

class MkySearchUserTimelineFragment: MkyUserTimelineFragment() {

    /**
     * Built on first access, which happens in onCreateView after prepareBindingAndRecyclerView has
     * created the binding.
     */
    private val searchFragmentDelegate by lazy { SearchFragmentDelegate(this) }

    private fun prepareSearchArea(view: View) {
        //--------------------------------------------------------------------------------------
        // 検索窓を準備
        //--------------------------------------------------------------------------------------

        // 検索窓を準備
        searchFragmentDelegate.setupSearchEditListeners { doReload() }
        val searchEditText = binding.searchEdit
        val initialSearchText = paneInfo.param.initialSearchText
        // A pane that opens with a non-empty query searches at once. The reload is put off by 200
        // ms rather than run during view creation.
        if (initialSearchText != null && initialSearchText.isNotEmpty()) {
            // 初期文字列設定済みの場合は検索実行
            searchEditText.setText(initialSearchText)
            launch {
                // 少し待ってから実行
                delay(200)
                doReload()
            }
        }

        // 検索ボタン
        val searchButton = binding.searchButton
        searchButton.visibility = View.VISIBLE
        searchButton.setOnClickListener {
            // Empty text is ignored here, so this button never starts a reload. onRefresh checks
            // for empty text again for its other callers.
            if (searchEditText.text.toString().isNotEmpty()) {
                // ソフトキーボード非表示
                SoftKeyboardUtil.hideSoftKeyboard(activity, view)

                // 検索実行
                doReload()
            }
        }
        // Controls used by other search panes are hidden, as are both buttons that save the query
        // as a tab.
        binding.searchSaveDeleteButton.visibility = View.GONE
        binding.searchConfigButton.visibility = View.GONE
        binding.minimizeSearchAreaButton.visibility = View.GONE
        binding.hashtagButton.visibility = View.GONE
        binding.doubleQuoteButton.visibility = View.GONE
        binding.userMenuButton.visibility = View.GONE
        binding.maximizeSearchAreaButton.visibility = View.GONE
        binding.searchSaveToTabButton.visibility = View.GONE // ユーザー検索時はタブ保存不可
        binding.searchSaveToTabButtonOnClosed.visibility = View.GONE // ユーザー検索時はタブ保存不可

        searchFragmentDelegate.clearUndoButtonPresenter.setup(binding)

        //  検索文字列が初期化されていないなら 自動的にIME表示
        if (initialSearchText == null || initialSearchText.isEmpty()) {
            logger.d("ユーザー検索アクティビティ用設定")
            logger.d("IME自動表示")
            searchEditText.requestFocus()
            launch {
                delay(200)
                SoftKeyboardUtil.showSoftKeyboard(activity, searchEditText)
            }
        }
    }

    /**
     * The search runs on coroutineTarget, so this returns before any result arrives. Results come
     * back through reflectNewUserDataToList.
     */
    private fun startSearch(query: String, limit: Long, offset: Long) {
        coroutineTarget.launch {
            val msuuc = MkySearchUserUseCase(this@MkySearchUserTimelineFragment, query, limit, offset)
            msuuc.searchAsync()
        }
    }

    override fun firePager(data: ListData, page: Int) {
        // not implement
    }

    /**
     * The order matters: the binding and recycler view come first, then the delegate and the
     * search area, which both use the binding.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        logger.dd("")
        val view = prepareBindingAndRecyclerView(inflater, container)
        searchFragmentDelegate.onCreateView(binding)

        // 検索ボックスを準備
        prepareSearchArea(view)

        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
        return view
    }

    /**
     * Refresh is refused when there is no activity or when a job is already running. In the second
     * case a toast is shown instead of starting a second request.
     */
    override fun onRefresh() {
        logger.dd("")
        val context = this.activity
        if (context == null) {
            logger.e("no activity")
            return
        }

        // 検索実行

        // 二重処理は禁止
        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            // エラー
            Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        // 検索文字列
        val query = binding.searchEdit.text.toString()
        // An empty query only stops the spinner. The list is cleared only after this check, so the
        // old results stay in place.
        if (query.isEmpty()) {
            logger.d("no search text")
            setSwipeRefreshLayoutRefreshing(false)
            return
        }
        // The old results are removed and the adapter is notified before the request, so the list
        // stays empty while the search runs.
        viewModel.statusListOperator.clear()
        viewModel.notifyListDataChanged()

        // Only MKY_SEARCH_USER starts a request. For any other pane type the list is cleared and
        // nothing more happens.
        when (paneType) {
            PaneType.MKY_SEARCH_USER -> {
                // The count comes from the config, capped at 100: a setting of 200 becomes 100,
                // while 40 stays 40. Offset is 0, so each search asks for the first batch.
                val limit = TPConfig(logger).tweetGetCount.coerceAtMost(100L)
                val offset = 0L
                startSearch(query, limit, offset)
            }
            else -> {}
        }
    }

    @Synchronized
    fun reflectNewUserDataToList(data: List<User>?, query: String, limit: Long, offset: Long) {
        super.reflectNewUserDataToList(data, MkyPager(limit), null)
    }
}
