/*
 * Provides a Mastodon user-search screen on top of the user timeline fragment. It reuses that
 * fragment's layout, adds a search box through SearchFragmentDelegate and hides the search-area
 * buttons this screen does not offer. If the pane has initial search text, the box is filled and a
 * reload starts after 200 ms. Otherwise the box takes focus and the keyboard appears after 200 ms.
 * onRefresh clears the list and, for MST_SEARCH_USER panes, launches MstSearchUserUseCase with the
 * box text, a capped count and a zero offset. reflectNewUserDataToList wraps account lists into
 * the parent's Pageable form.
 */
package com.fennoria.pf_mst_timeline_fragment.search_user

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.fennoria.core.C
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.PaneType
import com.fennoria.pf_mst_timeline_fragment.search_user.usecase.MstSearchUserUseCase
import com.fennoria.pf_mst_timeline_fragment.user.MstUserTimelineFragment
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.presenter.SearchFragmentDelegate
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.SoftKeyboardUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import mastodon4j.api.Pageable
import mastodon4j.api.Range
import mastodon4j.api.entity.Account

class MstSearchUserTimelineFragment : MstUserTimelineFragment() {

    private val searchFragmentDelegate by lazy { SearchFragmentDelegate(this) }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        logger.dd("")

        // 画面全体の作成
        val view = prepareBindingAndRecyclerView(inflater, container)

        // 検索窓の準備
        searchFragmentDelegate.onCreateView(binding)

        // Called after the binding is prepared, because prepareSearchArea reads the search views
        // from it.
        prepareSearchArea(view)

        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
        return view
    }

    private fun prepareSearchArea(view: View) {
        // Edit listeners lead to doReload, the same path the search button uses below.
        searchFragmentDelegate.setupSearchEditListeners { doReload() }

        val searchEdit = binding.searchEdit
        val initialSearchText = paneInfo.param.initialSearchText
        if (initialSearchText != null && initialSearchText.isNotEmpty()) {
            searchEdit.setText(initialSearchText)

            // 内部から起動された場合はすぐに検索開始
            launch {
                // Because of the delay, the reload runs only after onCreateView has returned the
                // view.
                delay(200)
                doReload()
            }
        }

        // 表示状態の調整
        val searchButton = binding.searchButton
        searchButton.visibility = View.VISIBLE
        searchButton.setOnClickListener {
            val text = searchEdit.text.toString()
            // Empty text is ignored; otherwise the keyboard is hidden before reloading.
            if (text.isNotEmpty()) {
                SoftKeyboardUtil.hideSoftKeyboard(activity, view)
                doReload()
            }
        }
        // Only the edit box, the search button and the clear/undo control stay visible on this
        // screen.
        binding.searchSaveDeleteButton.visibility = View.GONE
        binding.searchConfigButton.visibility = View.GONE
        binding.minimizeSearchAreaButton.visibility = View.GONE
        binding.hashtagButton.visibility = View.GONE
        binding.doubleQuoteButton.visibility = View.GONE
        binding.userMenuButton.visibility = View.GONE
        binding.maximizeSearchAreaButton.visibility = View.GONE
        binding.searchSaveToTabButton.visibility = View.GONE
        binding.searchSaveToTabButtonOnClosed.visibility = View.GONE

        searchFragmentDelegate.clearUndoButtonPresenter.setup(binding)

        // 初期検索テキストがなければフォーカスを移してIMEを自動表示
        if (initialSearchText.isNullOrEmpty()) {
            logger.d("ユーザー検索アクティビティ用設定")

            logger.d("IME自動表示")
            searchEdit.requestFocus()
            launch {
                delay(200)
                SoftKeyboardUtil.showSoftKeyboard(activity, searchEdit)
            }
        }
    }

    override fun onRefresh() {
        logger.dd("")
        val activity = activity
        if (activity == null) {
            logger.e("no activity")
            return
        }
        // A second search is not started while one is running; the user gets a toast and the
        // current job continues.
        if (pagerFragmentViewModel.isCurrentJobRunning) {
            Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT)
                .show()
            return
        }
        val searchEdit = binding.searchEdit
        val text = searchEdit.text.toString()
        if (text.isEmpty()) {
            logger.d("no search text")
            // No fetch will run, so the spinner is turned off here instead of by the fetch.
            setSwipeRefreshLayoutRefreshing(false)
            return
        }
        // The old results are removed before the search starts, so they are gone even if the
        // search then fails.
        viewModel.statusListOperator.clear()
        viewModel.notifyListDataChanged()
        if (paneType == PaneType.MST_SEARCH_USER) {
            // A fresh search starts at offset 0, and the configured count is capped at 100: a
            // setting of 200 gives limit 100, while 40 stays 40.
            val searchMaxId = 0L
            val count = TPConfig(logger).getTweetGetCount()
            startSearch(text, count.coerceAtMost(100L), searchMaxId)
        }
    }

    private fun startSearch(query: String, limit: Long, offset: Long) {
        coroutineTarget.launch {
            MstSearchUserUseCase(this@MstSearchUserTimelineFragment, query, limit, offset).searchAsync()
        }
    }

    @Synchronized
    fun reflectNewUserDataToList(statuses: List<Account>?, query: String, limit: Long, offset: Long) {
        super.reflectNewUserDataToList(
            Pageable(statuses ?: listOf(), null),
            Range()
        )
    }

    /**
     * An empty override, so the parent's firePager behavior does not run on this screen.
     */
    override fun firePager(data: ListData, index: Int) {
    }
}
