/*
 * Shows the Misskey user lists of an account as a pager page, with the rows, adapter and most
 * lifecycle work held by a ListsFragmentDelegate that this fragment forwards to. When the view is
 * created, the account is logged in and no rows are loaded yet, a cached list file is loaded after
 * a short delay; onRefresh clears the rows and the list cache, then runs MkyListsLoadUseCase.
 * Loaded lists return through reflectNewListDataToList, which sorts them, wraps them as
 * MkyListListData and hands them to the delegate, keeping the scroll position. Row taps, long
 * presses and check toggles open a list, show a menu, or add or remove a home tab; the create and
 * edit screens clear the cache and reload on success.
 */
package com.fennoria.pf_mky_lists_fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.viewModels
import com.fennoria.core.C
import com.fennoria.core.DeckFactory
import com.fennoria.core.presenter.LaunchMkyMainActivityPresenter
import com.fennoria.core.ui.EmojiImageGetterForRowAdapter
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.MkyListListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.PaneType
import com.fennoria.domain.Theme
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_mky_lists_fragment.adapter.MkyListsAdapterImpl
import com.fennoria.pf_mky_lists_fragment.adapter.MkyListsRenderer
import com.fennoria.pf_mky_lists_fragment.presenter.ShowMkyUserListClickMenuPresenter
import com.fennoria.pf_mky_lists_fragment.usecase.MkyListsCacheFileLoadUseCase
import com.fennoria.pf_mky_lists_fragment.usecase.MkyListsLoadUseCase
import com.fennoria.pf_mky_timeline_fragment.MisskeyFragmentViewModel
import com.fennoria.pf_api.BottomToolbarListener
import com.fennoria.pf_api.ListsFragmentInterface
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.SharedTimelineFragmentViewModel
import com.fennoria.pf_timeline_fragment_impl.lists.ListsAdapterConfig
import com.fennoria.pf_timeline_fragment_impl.lists.ListsFragmentDelegate
import com.fennoria.pf_timeline_fragment_impl.presenter.RecyclerViewPresenter
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.shared_core.util.SharedUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import misskey4j.entity.List

class MkyListsFragment : PagerFragmentImpl(), ListsFragmentInterface, BottomToolbarListener {
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment is created. On RESULT_OK the list cache is cleared before doReload, so the
     * reload starts with an empty cache.
     */
    override val listsCreateActivityLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                logger.dd("リスト作成完了後のリロード開始")
                misskeyFragmentViewModel.misskeyListInfo.clearListCache()
                doReload()
            }
        }

    /**
     * Handles the edit screen's result with the same cache clear and reload, then renames any open
     * tab for the edited list. When the result carries no data intent, only the reload happens.
     */
    internal val listsEditActivityLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                logger.dd("リスト変更後のリロード開始")
                misskeyFragmentViewModel.misskeyListInfo.clearListCache()
                doReload()
                // 変更されたリストのタブ名を更新する
                result.data?.let { intent ->
                    val listId = intent.getLongExtra("LIST_ID", -1L)
                    val originalListName = intent.getStringExtra("ORIGINAL_LIST_NAME")
                    val newListName = intent.getStringExtra("NEW_LIST_NAME")
                    // listId is -1 when its extra is missing, and either name may be null; all are
                    // passed to the delegate unchanged along with PaneType.MKY_LIST.
                    listsFragmentDelegate.updateListTabName(listId, originalListName, newListName, PaneType.MKY_LIST)
                }
            }
        }

    /**
     * viewModels() scopes this to the fragment, so each instance has its own view model; its
     * misskeyListInfo holds the list cache cleared before each reload.
     */
    override val misskeyFragmentViewModel: MisskeyFragmentViewModel by viewModels()

    val sharedTimelineFragmentViewModel: SharedTimelineFragmentViewModel by viewModels()

    /**
     * Lazy, so the delegate is built on first use. It owns the adapter, the rows in mStatusList
     * and the tap chatter checker used below.
     */
    val listsFragmentDelegate: ListsFragmentDelegate by lazy {
        ListsFragmentDelegate(this, sharedTimelineFragmentViewModel)
    }

    override val mRecyclerViewPresenter: RecyclerViewPresenter by lazy {
        RecyclerViewPresenter(logger)
    }

    /**
     * Created on the first createAdapter call and then kept, only rebound to each newly built
     * adapter.
     */
    private var imageGetter: EmojiImageGetterForRowAdapter? = null

    /**
     * Runs when a row's check toggle changes and ignores rows that are not MKY_LIST. When checked
     * is true, the list's tab is removed only after the user confirms; when false, it is added at
     * once. executeFunc runs only after the change is made, so cancelling the dialog skips it.
     */
    private fun onCheckedChanging(
        listData: ListData,
        position: Int,
        checked: Boolean,
        executeFunc: () -> Unit,
    ) {
        if (listData.type != ListData.Type.MKY_LIST) return
        listData as MkyListListData
        val list = listData.list
        if (checked) {
            // 削除 => お気に入りタブの削除
            val dialogBuilder = createIconAlertDialogBuilderFromIconProvider(requireContext())
            dialogBuilder.setMessage(getString(R.string.remove_tab_confirm, list.name))
            dialogBuilder.setPositiveButton(R.string.ok) {
                removeTab(list)
                executeFunc()
            }
            dialogBuilder.setNeutralButton(R.string.common_cancel)
            dialogBuilder.show()
        } else {
            // 追加
            val fennoRiaActivity = fennoRiaActivity ?: return
            // Adds the list as a home tab with AccountIdWIN.DEFAULT, passing the current tab
            // account from mainActivityViewModel alongside it.
            fennoRiaActivity.mainUseCaseProvider
                .getAddHomeTabUseCase(fennoRiaActivity).addMkyListToHome(
                    list,
                    AccountIdWIN.DEFAULT,
                    mainActivityViewModel.currentTabAccountIdWIN
                )
            executeFunc()
        }
    }

    /**
     * Builds a new adapter on every call. It wires the tap, long-press and toggle handlers into a
     * ListsAdapterConfig, gives the renderer the delegate's mStatusList, and attaches the adapter
     * to the RecyclerView. Nothing happens while the fragment is detached from an activity. Called
     * from onStart through the delegate and from doResetAdapter.
     */
    private fun createAdapter() {
        (activity ?: return).let { activityTmp ->
            logger.dd("start")
            //列
            val listsAdapterConfig = ListsAdapterConfig()
            //イベントリスナ
            listsAdapterConfig.onRowClickListeners = ListsAdapterConfig.OnRowClickListeners(
                onClick = { _: ListData, position: Int, view: View ->
                    val mAdapter = listsFragmentDelegate.mAdapter as MkyListsAdapterImpl?
                    when {
                        mAdapter == null -> logger.e("adapter is null")
                        // Taps that come too quickly after the previous one are only logged, so
                        // one list is not opened twice.
                        listsFragmentDelegate.mClickChatteringChecker.isChattering() -> logger.ii("連続タップ抑止")
                        else -> {
                            val tabData = mAdapter.items[position]
                            onRecyclerViewItemClickLogic(tabData)
                        }
                    }
                },
                onLongClick = { _: ListData, position: Int, view: View ->
                    val mAdapter = listsFragmentDelegate.mAdapter as MkyListsAdapterImpl?
                    when {
                        mAdapter == null -> {
                            logger.e("adapter is null")
                            // return value
                            false
                        }
                        // The Boolean is the long-press result. It is true only when a menu is
                        // shown; a null adapter or an out-of-range position logs an error and
                        // returns false.
                        position < mAdapter.items.size -> {
                            val listData = mAdapter.items[position]
                            // The delegate decides whether this row gets a menu. Only then is the
                            // row cast to MkyListListData and the menu shown for its list.
                            if (listsFragmentDelegate.onRecyclerViewItemLongClickLogic(listData, position)) {
                                val clickMenuPresenter = ShowMkyUserListClickMenuPresenter(this)
                                listData as MkyListListData
                                clickMenuPresenter.onUserListClickLogic(listData.list, view, position, listData)
                                // return value
                                true
                            } else {
                                // return value
                                false
                            }
                        }
                        else -> {
                            logger.e("out of index[$position]")
                            // return value
                            false
                        }
                    }
                },
                onCheckedChanging = ::onCheckedChanging
            )

            //アダプタ
            val adapterContext = activityTmp
            // The renderer is given the delegate's mStatusList itself, not a snapshot taken here.
            listsFragmentDelegate.mAdapter = MkyListsAdapterImpl(
                MkyListsRenderer(
                    adapterContext,
                    this,
                    listsFragmentDelegate.mStatusList,
                    listsAdapterConfig,
                    logger,
                    Theme.getCurrentTheme()
                )
            )
            // The first call creates the emoji image getter for this adapter. Later calls keep the
            // same getter and point it at the newly built adapter.
            if (imageGetter == null) {
                imageGetter = EmojiImageGetterForRowAdapter(requireActivity(), listsFragmentDelegate.mAdapter!!)
            } else {
                imageGetter!!.setAdapter(listsFragmentDelegate.mAdapter!!)
            }
            listsAdapterConfig.mImageGetter = imageGetter

            // The shared view model sets up the RecyclerView before the adapter is assigned to it.
            sharedTimelineFragmentViewModel.setupRecyclerView(this)
            mRecyclerViewPresenter.mRecyclerView.adapter = listsFragmentDelegate.mAdapter
        }
    }

    /**
     * Only MKY_LIST rows react to a tap, calling showUserList with the row's list for this tab's
     * account. Other row types do nothing.
     */
    private fun onRecyclerViewItemClickLogic(tab: ListData) {
        when (tab.type) {
            ListData.Type.MKY_LIST -> {
                LaunchMkyMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN).showUserList((tab as MkyListListData).list)
            }
            else -> {
            }
        }
    }

    /**
     * Removes the first deck pane that is an MKY_LIST with this list's id and whose actual account
     * equals the current tab account. The deck is saved under the main account and the activity is
     * restarted. Example: in deck [HOME, MKY_LISTS, MKY_LIST(id=a)], removing index 2 leaves
     * MKY_LISTS at 1, and 1 is passed to the restart. When no pane matches, nothing is saved or
     * restarted.
     */
    private fun removeTab(list: List) {
        (fennoRiaActivity ?: return).let { fennoRia ->
            val viewModel = fennoRia.viewModel
            val accountIdWIN = viewModel.accountProvider.getMainAccountIdWIN()
            val accountServiceType = viewModel.accountProvider.getMainAccountServiceType()
            val deck = DeckFactory(logger).loadOrDefaultDeck(accountIdWIN, accountServiceType)
            val targetIndex = deck.value.indexOfFirst { paneInfo ->
                paneInfo.type == PaneType.MKY_LIST &&
                        paneInfo.param.listIdAsString == list.id &&
                        paneInfo.getActualAccountIdWIN(accountIdWIN) == viewModel.currentTabAccountIdWIN
            }
            if (targetIndex >= 0) {
                logger.dd("remove target[$targetIndex]")
                deck.value.removeAt(targetIndex)
                deck.save(accountIdWIN)
                // Looked up after the removal, so the index fits the saved deck; null is passed
                // when the deck has no MKY_LISTS pane.
                val tabsIndex = deck.value.indexOfFirst { paneInfo -> paneInfo.type == PaneType.MKY_LISTS }
                SharedUtil.doRestartFennoRiaActivity(fennoRia, if (tabsIndex != -1) tabsIndex else null)
            }
        }
    }

    /**
     * All three observers are bound to viewLifecycleOwner, so this must run once a view exists; it
     * is passed to the delegate's onViewCreated.
     */
    private fun setViewModelEvents() {
        pagerFragmentViewModel.doForceReloadEvent.observe(viewLifecycleOwner) {
            listsFragmentDelegate.doForceReload()
        }
        // FABクリック
        mainActivityViewModel.fabClicked.observe(viewLifecycleOwner, "MkyLists") {
            // カレントのときだけイベントを処理する
            if (!isCurrentFragment) {
                // FAB clicks are ignored unless this fragment is the current page.
                logger.dd("not current fragment")
                return@observe
            }
            logger.dd("▼FAB clicked")
            // Opens the list edit screen for this tab's account through the create launcher, so a
            // successful result clears the cache and reloads.
            val intent = activityProvider.createMkyListEditActivityIntent(requireContext(), "", tabAccountIdWIN)
            listsCreateActivityLauncher.launch(intent)
        }
        mainActivityViewModel.notifyPagerDataSetChanged.observe(viewLifecycleOwner, "MkyLists") {
            notifyListDataChanged()
        }
    }

    /**
     * Sorts by parsed createdAt, oldest first; a date that fails to parse counts as 0 and sorts
     * first. Example: lists dated 200, 100 and unparseable come out as [unparseable, 100, 200].
     * The sorted rows go to the delegate's replaceStatusList at pagePosition. An empty result
     * changes nothing and logs insertPosition 0.
     */
    fun addNewUserListDataToList(result: kotlin.collections.List<List>, pagePosition: Int) {
        val startTime = System.currentTimeMillis()
        logger.ii("result[${result.size}]")
        var insertPosition = 0
        if (result.isNotEmpty()) {
            val sortedResult = result.sortedBy {
                Mastodon4jUtil.parseDate(it.createdAt)?.time ?: 0L
            }
            val newListData = sortedResult.map { list ->
                logger.dd("sorted userlist: [${list.id}][${list.name}]")
                MkyListListData(list)
            }
            insertPosition = listsFragmentDelegate.replaceStatusList(newListData, pagePosition)
        }
        logger.ddWithElapsedTime("loaded: new[${result.size}] size[${listsFragmentDelegate.mStatusList.size}][${insertPosition}] elapsed[{elapsed}ms]", startTime)
    }

    override fun doCancelTask() {
        listsFragmentDelegate.doCancelTask()
    }

    override fun doReload() {
        listsFragmentDelegate.doReload()
    }

    /**
     * Runs the delegate's resume logic with true and createAdapter as the step that rebuilds the
     * adapter.
     */
    override fun doResetAdapter() {
        listsFragmentDelegate.doResumeLogic(true) {
            createAdapter()
        }
    }

    override fun notifyListDataChanged() {
        listsFragmentDelegate.notifyListDataChanged()
    }

    override fun onActivatedOnViewPager() {
        super.onActivatedOnViewPager()
        listsFragmentDelegate.onActivatedOnViewPager()
    }

    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return listsFragmentDelegate.onClickBottomToolbarButton(buttonFunction)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.dd("start")
        // Both view models get the pager view model first, before the delegate's onCreate runs.
        sharedTimelineFragmentViewModel.onCreate(pagerFragmentViewModel) // ViewModel引数設定
        misskeyFragmentViewModel.onCreate(pagerFragmentViewModel) // ViewModel引数設定
        listsFragmentDelegate.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return listsFragmentDelegate.onCreateView(inflater, container)
    }

    override fun onDeactivatedOnViewPager() {
        logger.dd("deactivated")
        super.onDeactivatedOnViewPager()
    }

    override fun onDestroy() {
        // The delegate cleans up before the super call.
        listsFragmentDelegate.onDestroy()
        super.onDestroy()
    }

    override fun onLongClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        // Long presses go to the pager view model, unlike short presses, which the delegate
        // handles.
        return pagerFragmentViewModel.onLongClickBottomToolbarButton(buttonFunction, this) // ViewModel呼び出し
    }

    /**
     * Clears the delegate's rows and the list cache and notifies the adapter before loading again.
     * Only MKY_LISTS panes load; any other pane type is logged as an error and nothing is loaded.
     */
    override fun onRefresh() {
        logger.dd("")
        activity ?: return
        listsFragmentDelegate.statusListOperator.clear()
        misskeyFragmentViewModel.misskeyListInfo.clearListCache()
        notifyListDataChanged()
        when (paneType) {
            PaneType.MKY_LISTS -> MkyListsLoadUseCase(this).load()
            else -> logger.ee("illegal type[$paneType]")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        listsFragmentDelegate.onSaveInstanceState(outState)
    }

    override fun onStart() {
        // createAdapter is handed to the delegate before super.onStart runs.
        listsFragmentDelegate.onStart(::createAdapter)
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
        listsFragmentDelegate.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listsFragmentDelegate.onViewCreated {
            setViewModelEvents() // ViewModelイベントの監視
        }

        // まだ読み込んでいなければ少し待ってからキャッシュを読み込む
        if (accountProvider.isAlreadyLogin && listsFragmentDelegate.mStatusList.size == 0) {
            // The cache load waits 10 ms on the visible page and 300 ms on any other page.
            val delayMillis = if (isCurrentFragment) 10L else 300L
            when (paneType) {
                PaneType.MKY_LISTS -> launch(coroutineContext) {
                    delay(delayMillis)
                    // Runs in a coroutine launched on this fragment's coroutineContext after the
                    // delay.
                    MkyListsCacheFileLoadUseCase(this@MkyListsFragment, paneInfo).startAsync() // キャッシュを読み込む処理を開始
                }
                else -> {
                }
            }
        }
        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
    }

    /**
     * Synchronized, so two deliveries cannot interleave their row update and scroll restore.
     * Returns early when there is no adapter or the result is null. The current row count is
     * passed as the position, then the adapter is notified and the scroll position saved before
     * the update is restored.
     */
    @Synchronized
    fun reflectNewListDataToList(result: kotlin.collections.List<List>?) {
        if (listsFragmentDelegate.mAdapter == null) {
            return
        }
        if (result == null) {
            return
        }

        // 新着追加処理

        //save scroll pos
        val scrollPos = mRecyclerViewPresenter.getScrollInfo()

        addNewUserListDataToList(result, listsFragmentDelegate.mStatusList.size)
        notifyListDataChanged()

        //restore scroll pos
        val startRestoreTime = System.currentTimeMillis()
        mRecyclerViewPresenter.restoreScrollPos(activity, scrollPos)
        logger.ddWithElapsedTime("restored scroll pos elapsed[{elapsed}ms]", startRestoreTime)
    }

    override fun safeCloseCurrentDialog() {
        listsFragmentDelegate.safeCloseCurrentDialog()
    }

    override fun setSwipeRefreshLayoutRefreshing(refreshing: Boolean) {
        // Nothing happens when there is no swipe refresh layout.
        mSwipeRefreshLayout?.isRefreshing = refreshing
    }
}
