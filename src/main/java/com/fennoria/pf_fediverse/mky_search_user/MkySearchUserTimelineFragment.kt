/*
 * Shows Misskey user search results in a pane, reusing the user timeline fragment's list and
 * adding a search bar. Submitting the field or tapping the search button reloads, and onRefresh
 * reads the query, clears the list and calls startSearch, which runs MkySearchUserUseCase on
 * coroutineTarget. The use case then calls reflectNewUserDataToList with the users it found.
 */
package com.fennoria.pf_fediverse.mky_search_user

import com.fennoria.core.C
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.PaneType
import com.fennoria.domain_fediverse.MkyPager
import com.fennoria.pf_fediverse.mky_search_user.usecase.MkySearchUserUseCase
import com.fennoria.pf_fediverse.mky_user.MkyUserTimelineFragment
import com.fennoria.pf_legacy_timeline.presenter.SearchFragmentDelegate
import com.fennoria.shared_core.AppStartupInfo
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.SoftKeyboardUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import misskey4j.entity.User

class MkySearchUserTimelineFragment : MkyUserTimelineFragment(), SwipeRefreshLayout.OnRefreshListener {

    private val searchFragmentDelegate by lazy { SearchFragmentDelegate(this) }

    @Suppress("UNUSED_PARAMETER")
    override fun firePager(data: ListData, newerLimit: Int) {
        // no-op
    }

    private fun prepareSearchArea(rootView: View) {
        // 検索欄の確定で再読み込み
        searchFragmentDelegate.setupSearchEditListeners {
            doReload()
        }

        binding.searchEdit.also { editText ->
            paneInfo.param.initialSearchText?.let { initialSearchText ->
                if (initialSearchText.isNotEmpty()) {
                    // 初期検索テキストをセット
                    editText.setText(initialSearchText)

                    // 少し待ってから検索を自動実行
                    launch {
                        // Runs 200 ms after setup, so an initial search text from the pane
                        // parameters is searched without user action.
                        delay(200L)
                        doReload()
                    }
                }
            }
        }

        // 検索ボタンの設定
        binding.searchButton.also { button ->
            button.visibility = View.VISIBLE
            button.setOnClickListener {
                // An empty field does nothing: the keyboard stays open and no reload starts.
                if (binding.searchEdit.text.toString().isEmpty()) return@setOnClickListener

                SoftKeyboardUtil.hideSoftKeyboard(activity, rootView)
                doReload()
            }
        }

        // 不要なボタンを非表示にする
        binding.searchSaveDeleteButton.visibility = View.GONE
        binding.searchConfigButton.visibility = View.GONE
        binding.minimizeSearchAreaButton.visibility = View.GONE
        binding.hashtagButton.visibility = View.GONE
        binding.doubleQuoteButton.visibility = View.GONE
        binding.userMenuButton.visibility = View.GONE
        binding.maximizeSearchAreaButton.visibility = View.GONE
        binding.searchSaveToTabButton.visibility = View.GONE
        binding.searchSaveToTabButtonOnClosed.visibility = View.GONE

        // 戻すボタンの動作設定
        searchFragmentDelegate.clearUndoButtonPresenter.setup(binding)

        // With no initial text the pane opens empty, so the field takes focus and the keyboard is
        // shown 200 ms later.
        if (paneInfo.param.initialSearchText.isNullOrEmpty()) {
            logger.d("ユーザー検索アクティビティ用設定")

            // IME自動表示
            logger.d("IME自動表示")
            binding.searchEdit.apply {
                requestFocus()
                launch {
                    delay(200L)
                    SoftKeyboardUtil.showSoftKeyboard(activity, this@apply)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        logger.dd { "" }
        val rootView = prepareBindingAndRecyclerView(inflater, container)

        searchFragmentDelegate.onCreateView(binding)

        prepareSearchArea(rootView)

        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)

        return rootView
    }

    override fun onRefresh() {
        logger.dd { "" }

        if (activity == null) {
            logger.e("no activity")
            return
        }

        // If a load is already running, a toast is shown and this refresh is dropped rather than
        // starting a second search.
        if (pagerFragmentViewModel.showToastIfCurrentJobRunning()) {
            return
        }

        val query = binding.searchEdit.text.toString()
        if (query.isEmpty()) {
            logger.d("no search text")
            // The spinner is stopped here because no search will run to stop it later.
            setSwipeRefreshLayoutRefreshing(false)
            return
        }

        // Results of the previous query are cleared before the new request starts.
        viewModel.statusListOperator.clear()
        viewModel.notifyListDataChanged()

        when (paneType) {
            PaneType.MKY_SEARCH_USER -> {
                val count = TPConfig(logger).tweetGetCount
                // The configured fetch count is capped at 100 and the search starts at offset 0,
                // e.g. a count of 200 becomes 100 while 40 stays 40.
                startSearch(query, count.toLong().coerceAtMost(100L), 0L)
            }
            else -> {}
        }
    }

    @Synchronized
    fun reflectNewUserDataToList(listData: List<User>?, query: String, limit: Long, offset: Long) {
        val pager = MkyPager(limit)
        super.reflectNewUserDataToList(listData, pager, null)
    }

    private fun startSearch(query: String, limit: Long, offset: Long) {
        coroutineTarget.launch {
            val msuuc = MkySearchUserUseCase(this@MkySearchUserTimelineFragment, query, limit, offset)
            msuuc.searchAsync()
        }
    }
}
