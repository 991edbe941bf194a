/*
 * Shows a Mastodon user-search pane built on the user timeline fragment. onCreateView prepares the
 * binding and the search delegate, then sets up the search box. If the pane has an initial search
 * text, it is filled in and reloaded after a short delay; otherwise the box gets focus and the
 * keyboard. onRefresh checks the state, clears the list and starts MstSearchUserUseCase for the
 * first page.
 */
package com.fennoria.pf_fediverse.mst_search_user

import com.fennoria.core.C
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.PaneType
import com.fennoria.pf_fediverse.mst_search_user.usecase.MstSearchUserUseCase
import com.fennoria.pf_fediverse.mst_user.MstUserTimelineFragment
import com.fennoria.pf_legacy_timeline.presenter.SearchFragmentDelegate
import com.fennoria.shared_core.AppStartupInfo
import com.fennoria.shared_core.TPConfig

import jp.quasatro.util.SoftKeyboardUtil

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import mastodon4j.api.Pageable
import mastodon4j.api.Range
import mastodon4j.api.entity.Account

class MstSearchUserTimelineFragment : MstUserTimelineFragment(), SwipeRefreshLayout.OnRefreshListener {

    private val searchFragmentDelegate by lazy { SearchFragmentDelegate(this) }


    override fun firePager(listData: ListData, position: Int) {
        // no pager
    }

    @Synchronized
    fun reflectNewUserDataToList(list: List<Account>?, query: String, limit: Long, offset: Long) {
        // A null list becomes an empty page, wrapped in Pageable with a default Range, and the
        // parent method applies it. The fragment-level lock keeps concurrent calls from
        // interleaving.
        super.reflectNewUserDataToList(Pageable(list ?: emptyList(), null), Range())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        logger.dd { "" }
        val rootView = super.prepareBindingAndRecyclerView(inflater, container)

        searchFragmentDelegate.onCreateView(binding)

        prepareSearchArea(rootView)

        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
        return rootView
    }

    private fun prepareSearchArea(view: View) {
        val delegate = searchFragmentDelegate
        delegate.setupSearchEditListeners { doReload() }

        val searchEdit = binding.searchEdit

        // 初期検索ワード設定
        val initialSearchText: CharSequence? = paneInfo.param.initialSearchText
        // This runs only for non-null, non-empty text, and the reload waits 200 ms after the text
        // is set.
        if (initialSearchText != null && initialSearchText.isNotEmpty()) {
            searchEdit.setText(initialSearchText)

            launch {
                delay(200)
                doReload()
            }
        }

        // 検索ボタン
        val searchButton = binding.searchButton
        searchButton.visibility = View.VISIBLE
        searchButton.setOnClickListener(View.OnClickListener {
            // A click with an empty box is ignored, so no keyboard hiding or reload happens.
            if (searchEdit.getText().toString().isNotEmpty()) {
                // キーボードを隠す
                SoftKeyboardUtil.hideSoftKeyboard(activity, view)

                doReload()
            }
        })

        // 各ボタン非表示
        binding.searchSaveDeleteButton.visibility = View.GONE
        binding.searchConfigButton.visibility = View.GONE
        binding.minimizeSearchAreaButton.visibility = View.GONE
        binding.hashtagButton.visibility = View.GONE
        binding.doubleQuoteButton.visibility = View.GONE
        binding.userMenuButton.visibility = View.GONE
        binding.maximizeSearchAreaButton.visibility = View.GONE
        binding.searchSaveToTabButton.visibility = View.GONE
        binding.searchSaveToTabButtonOnClosed.visibility = View.GONE

        delegate.clearUndoButtonPresenter.setup(binding)

        // ユーザー検索用設定
        if (initialSearchText?.isEmpty() != false) {
            logger.d("ユーザー検索アクティビティ用設定")

            // IME自動表示
            logger.d("IME自動表示")
            searchEdit.requestFocus()

            launch {
                delay(200)

                // キーボード表示
                SoftKeyboardUtil.showSoftKeyboard(activity, searchEdit)
            }
        }
    }

    override fun onRefresh() {
        logger.dd { "" }
        if (activity == null) {
            logger.e("no activity")
            return
        }

        // 実行中なら何もしない
        if (pagerFragmentViewModel.showToastIfCurrentJobRunning()) return // Prevent dual refresh

        val searchEdit = binding.searchEdit
        val query = searchEdit.getText().toString()
        // An empty query stops the refresh indicator here, since no search will run to stop it.
        if (query.isEmpty()) {
            logger.d("no search text")
            setSwipeRefreshLayoutRefreshing(false)
            return
        }

        // リストクリア
        viewModel.statusListOperator.clear()
        // The list is emptied and the change published before the search starts, so new results
        // begin from an empty list.
        viewModel.notifyListDataChanged()

        // 先頭を読み込み
        when (paneType) {
            PaneType.MST_SEARCH_USER -> {
                val tweetGetCount =
                    TPConfig(logger).tweetGetCount.toLong().coerceAtMost(100L)
                startSearch(query, tweetGetCount, 0L)
            }
            else -> {
                // なにもしない
            }
        }
    }

    private fun startSearch(query: String, limit: Long, offset: Long) {
        // self is captured because inside the launch block, this refers to the coroutine scope,
        // not the fragment.
        val self = this
        coroutineTarget.launch {
            MstSearchUserUseCase(self, query, limit, offset).searchAsync()
        }
    }
}
