/*
 * Shows the signed-in account's Mastodon lists as a page of the main pager, and lets the user
 * open, edit, create, add as a tab or remove as a tab each list. The adapter, mStatusList and most
 * lifecycle handling belong to ListsFragmentDelegate. This fragment supplies the delegate with
 * createAdapter as the callback for start and reset, and passes reloads, toolbar clicks and dialog
 * closing straight through to it. Lists are loaded from a cache file when the view is created, or
 * from MstListsLoadUseCase on refresh. A fetched result goes through reflectNewListDataToList into
 * the delegate's status list, and the scroll position is kept across the update. Saved tabs are
 * changed by editing the deck, and after a removal the activity is restarted.
 */
package com.fennoria.pf_mst_lists_fragment

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.viewModels
import com.fennoria.core.C
import com.fennoria.core.DeckFactory
import com.fennoria.core.presenter.LaunchMstMainActivityPresenter
import com.fennoria.core.ui.EmojiImageGetterForRowAdapter
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.MstListListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.PaneType
import com.fennoria.domain.Theme
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_mst_lists_fragment.adapter.MstListsAdapterImpl
import com.fennoria.pf_mst_lists_fragment.adapter.MstListsRenderer
import com.fennoria.pf_mst_lists_fragment.presenter.ShowMstUserListClickMenuPresenter
import com.fennoria.pf_mst_lists_fragment.usecase.MstListsCacheFileLoadUseCase
import com.fennoria.pf_mst_lists_fragment.usecase.MstListsLoadUseCase
import com.fennoria.pf_mst_timeline_fragment.MastodonFragmentViewModel
import com.fennoria.pf_api.BottomToolbarListener
import com.fennoria.pf_api.ListsFragmentInterface
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.SharedTimelineFragmentViewModel
import com.fennoria.pf_timeline_fragment_impl.lists.ListsAdapterConfig
import com.fennoria.pf_timeline_fragment_impl.lists.ListsFragmentDelegate
import com.fennoria.pf_timeline_fragment_impl.presenter.RecyclerViewPresenter
import com.fennoria.shared_core.util.SharedUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import mastodon4j.api.entity.MstList

/**
 * A pager page that also serves as a lists screen and a bottom toolbar target; most calls from
 * those interfaces are forwarded to listsFragmentDelegate.
 */
class MstListsFragment
    :
    PagerFragmentImpl(),
    ListsFragmentInterface,
    BottomToolbarListener {

    val sharedTimelineFragmentViewModel: SharedTimelineFragmentViewModel by viewModels()
    // Built lazily on first use, so the fragment and its shared view model already exist when the
    // delegate is created.
    val listsFragmentDelegate: ListsFragmentDelegate by lazy {
        ListsFragmentDelegate(this, sharedTimelineFragmentViewModel)
    }

    override fun doResetAdapter() {
        // Passes true and this fragment's createAdapter to the delegate, so the adapter is rebuilt
        // with this class's listeners and renderer.
        listsFragmentDelegate.doResumeLogic(true) {
            // アダプター生成
            createAdapter()
        }
    }

    override val mRecyclerViewPresenter by lazy { RecyclerViewPresenter(logger) }

    private var imageGetter: EmojiImageGetterForRowAdapter? = null

    override val mastodonFragmentViewModel: MastodonFragmentViewModel by viewModels()
    // Registered while the fragment is constructed, because AndroidX only accepts
    // registerForActivityResult before the fragment is created. Cancelled results change nothing;
    // on RESULT_OK the list cache is cleared before the reload starts.
    override val listsCreateActivityLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                logger.dd("\u30ea\u30b9\u30c8\u4f5c\u6210\u5b8c\u4e86\u5f8c\u306e\u30ea\u30ed\u30fc\u30c9\u958b\u59cb")
                mastodonFragmentViewModel.mastodonListInfo.clearListCache()
                doReload()
            }
        }

    // Same flow as the create launcher, plus a tab rename. A missing LIST_ID extra gives -1L, and
    // missing names are passed on as null.
    internal val listsEditActivityLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                logger.dd("\u30ea\u30b9\u30c8\u5909\u66f4\u5f8c\u306e\u30ea\u30ed\u30fc\u30c9\u958b\u59cb")
                mastodonFragmentViewModel.mastodonListInfo.clearListCache()
                doReload()

                // 結果のIDと名前でタブ名を更新する
                it.data?.let { data ->
                    val listId = data.getLongExtra("LIST_ID", -1L)
                    val originalName = data.getStringExtra("ORIGINAL_LIST_NAME")
                    val newName = data.getStringExtra("NEW_LIST_NAME")
                    listsFragmentDelegate.updateListTabName(listId, originalName, newName, PaneType.MST_LIST)
                }
            }
        }

    // Ignores any row that is not MST_LIST. A checked row starts removal of its tab; an unchecked
    // row adds the list to home. executeFunc runs only after the user confirms the removal dialog,
    // or after a tab is added while a FennoRiaActivity hosts the fragment. Cancelling the dialog
    // or having no such host leaves executeFunc uncalled.
    private fun onCheckedChanging(listData: ListData, position: Int, checked: Boolean, executeFunc: () -> Unit) {
        if (listData.type != ListData.Type.MST_LIST) {
            return
        }
        val list = (listData as MstListListData).list
        if (checked) {
            // tab 削除
            val builder = createIconAlertDialogBuilderFromIconProvider(requireContext())
            val message1 = getString(R.string.remove_tab_confirm, list.title)
            builder.setMessage(message1)

            builder.setPositiveButton(R.string.ok) {
                // User confirmed.
                removeTab(list)
                // Runs after removeTab, which may already have asked the activity to restart.
                executeFunc()
            }
            builder.setNeutralButton(R.string.common_cancel)
            builder.show()
        } else {
            // tab 作成
            getFennoRiaActivity()
                ?.let { fennoRiaActivity ->
                    fennoRiaActivity.mainUseCaseProvider.getAddHomeTabUseCase(fennoRiaActivity)
                        .addMstListToHome(list, AccountIdWIN.DEFAULT, mainActivityViewModel.currentTabAccountIdWIN)
                    executeFunc()
                }
        }
    }

    // Does nothing while the fragment is detached. The adapter must be assigned before the image
    // getter step, because that step reads mAdapter with !!. The new adapter renders the
    // delegate's mStatusList directly, not a copy made here.
    private fun createAdapter() {
        val activity = activity ?: return
        logger.dd("start")

        // リスト項目選択時処理
        val config = ListsAdapterConfig()
        config.setOnRowClickListeners(
            ListsAdapterConfig.OnRowClickListeners(
                onClickListener = { _, position, _ ->
                    (listsFragmentDelegate.mAdapter as MstListsAdapterImpl?)?.let { adapter ->
                        if (listsFragmentDelegate.mClickChatteringChecker.isChattering()) {
                            logger.ii("\u9023\u7d9a\u30bf\u30c3\u30d7\u6291\u6b62")
                        } else {
                            onRecyclerViewItemClickLogic(adapter.items[position])
                        }
                    } ?: run {
                        logger.e("adapter is null")
                    }
                },
                onLongClickListener = { _, position, view ->
                    (listsFragmentDelegate.mAdapter as MstListsAdapterImpl?)?.let { adapter ->
                        val items = adapter.items
                        // A stale position, for example 5 when only 3 rows are left, is logged and
                        // returns false, so the long click is not consumed.
                        if (position < items.size) {
                            val target = items[position]
                            // The menu is shown only when the delegate's long-click logic returns
                            // true; the row is then cast to MstListListData.
                            if (listsFragmentDelegate.onRecyclerViewItemLongClickLogic(target, position)) {
                                val presenter = ShowMstUserListClickMenuPresenter(this)
                                val userListListData = target as MstListListData
                                presenter.onUserListClickLogic(userListListData.list, view, position, userListListData)
                                true
                            } else {
                                false
                            }
                        } else {
                            logger.e("out of index[$position]")
                            false
                        }
                    } ?: run {
                        logger.e("adapter is null")
                        false
                    }
                },
                onCheckedChanging = this::onCheckedChanging
            )
        )

        // アダプタ生成
        listsFragmentDelegate.mAdapter = MstListsAdapterImpl(
            MstListsRenderer(
                activity, this, listsFragmentDelegate.mStatusList, config, logger, Theme.currentTheme
            )
        )

        // ImageGetter生成/設定
        run {
            // Reuses an existing image getter by pointing it at the new adapter. When imageGetter
            // is null, the elvis branch creates one, so only one getter lives across adapter
            // rebuilds.
            imageGetter?.setAdapter(
                listsFragmentDelegate.mAdapter!!
            ) ?: run {
                // EmojiImageGetter生成
                imageGetter = EmojiImageGetterForRowAdapter(
                    requireActivity(), listsFragmentDelegate.mAdapter!!
                )
            }
            config.setMImageGetter(imageGetter)
        }

        // The RecyclerView is set up before the adapter is attached on the next line.
        sharedTimelineFragmentViewModel.setupRecyclerView(this)

        // アダプタをRecyclerViewに設定
        mRecyclerViewPresenter.mRecyclerView.adapter = listsFragmentDelegate.mAdapter
    }

    // リスト項目選択時処理
    private fun onRecyclerViewItemClickLogic(listData: ListData) {
        when (listData.type) {
            ListData.Type.MST_LIST -> {
                // This needs a FennoRiaActivity host; a null one throws here.
                val presenter = LaunchMstMainActivityPresenter(getFennoRiaActivity()!!, tabAccountIdWIN)
                presenter.showUserList((listData as MstListListData).list)
            }
            else -> {
                // do nothing
            }
        }
    }

    // Loads the main account's deck and finds the first MST_LIST page whose list id matches and
    // whose resolved account is the current tab account. If none matches, nothing is saved or
    // restarted. Example: for a deck [HOME, MST_LISTS, MST_LIST id 5], removing list 5 drops index
    // 2, saves the deck and restarts at index 1. A deck without an MST_LISTS page passes null.
    private fun removeTab(list: MstList) {
        val fennoRiaActivity = getFennoRiaActivity() ?: return
        val accountIdWIN = fennoRiaActivity.viewModel.accountProvider.mainAccountIdWIN
        val serviceType = fennoRiaActivity.viewModel.accountProvider.mainAccountServiceType
        val deck = DeckFactory(logger).loadOrDefaultDeck(accountIdWIN, serviceType)
        val index = deck.value.indexOfFirst { page ->
            (page.type == PaneType.MST_LIST && page.param.listIdAsLong == list.id &&
                    page.getActualAccountIdWIN(accountIdWIN) == fennoRiaActivity.viewModel.currentTabAccountIdWIN)
        }
        if (index < 0) return
        logger.dd("remove target[$index]")
        deck.value.removeAt(index)
        deck.save(accountIdWIN)
        SharedUtil.doRestartFennoRiaActivity(
            fennoRiaActivity,
            deck.value.indexOfFirst { page -> page.type == PaneType.MST_LISTS }.takeIf { it != -1 }
        )
    }

    // Observers are bound to viewLifecycleOwner, so they stop when the view is destroyed and are
    // added again on each new view.
    private fun setViewModelEvents() {
        pagerFragmentViewModel.doForceReloadEvent.observe(viewLifecycleOwner) {
            listsFragmentDelegate.doForceReload()
        }
        mainActivityViewModel.fabClicked.observe(viewLifecycleOwner, "MstLists") {
            // Every pager page observes the same FAB event, so only the page being shown may
            // react.
            if (!isCurrentFragment) {
                logger.dd("not current fragment")
                return@observe
            }
            logger.dd("\u25bcFAB clicked")
            // リスト作成画面へ
            val listEditIntent = activityProvider.createMstListEditActivityIntent(
                requireContext(),
                -1L,
                tabAccountIdWIN
            )
            // The -1L list id goes to the create launcher, so a successful result clears the cache
            // and reloads.
            listsCreateActivityLauncher.launch(listEditIntent)
        }
        mainActivityViewModel.notifyPagerDataSetChanged.observe(viewLifecycleOwner, "MstLists") {
            notifyListDataChanged()
        }
    }

    // Sorting on negated ids gives descending order: ids 3, 10, 7 become 10, 7, 3. An empty result
    // leaves the status list untouched and logs addedCount as 0. originalStatusListSize is passed
    // unchanged to the delegate's replaceStatusList.
    fun addNewUserListDataToList(result: List<MstList>, originalStatusListSize: Int) {
        // 処理開始時刻
        val startTime = System.currentTimeMillis()

        logger.ii("result[${result.size}]")
        // add to status list
        var addedCount = 0
        if (result.isNotEmpty()) {
            val listDataList = result
                .sortedBy { -it.id }
                .map {
                    logger.dd("sorted userlist: [${it.id}][${it.title}]")
                    MstListListData(it)
                }
            addedCount = listsFragmentDelegate.replaceStatusList(listDataList, originalStatusListSize)
        }

        logger.ddWithElapsedTime(
            "loaded: new[${result.size}] size[${listsFragmentDelegate.mStatusList.size}][$addedCount] elapsed[{elapsed}ms]",
            startTime
        )
    }

    override fun doCancelTask() {
        listsFragmentDelegate.doCancelTask()
    }

    override fun doReload() {
        listsFragmentDelegate.doReload()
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
        // Both view models are wired to pagerFragmentViewModel before the delegate restores its
        // state from savedInstanceState.
        sharedTimelineFragmentViewModel.onCreate(pagerFragmentViewModel)
        mastodonFragmentViewModel.onCreate(pagerFragmentViewModel)
        listsFragmentDelegate.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return listsFragmentDelegate.onCreateView(inflater, container)
    }

    override fun onDeactivatedOnViewPager() {
        logger.dd("deactivated")
        super.onDeactivatedOnViewPager()
    }

    override fun onDestroy() {
        // The delegate is torn down before the framework's onDestroy.
        listsFragmentDelegate.onDestroy()
        super.onDestroy()
    }

    override fun onLongClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return pagerFragmentViewModel.onLongClickBottomToolbarButton(buttonFunction, this)
    }

    // With no activity nothing is cleared. Otherwise the rows and the list cache are emptied and
    // the adapter is notified before the load starts, so the old lists are not shown during it.
    // Only MST_LISTS panes load; any other pane type is logged as illegal.
    override fun onRefresh() {
        logger.dd("")
        activity ?: return

        listsFragmentDelegate.statusListOperator.clear()
        mastodonFragmentViewModel.mastodonListInfo.clearListCache()
        notifyListDataChanged()

        // 指定されたサービスタイプのリストを取得
        when (paneType) {
            PaneType.MST_LISTS -> {
                MstListsLoadUseCase(this@MstListsFragment).load()
            }
            else -> {
                logger.ee("illegal type[$paneType]")
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        listsFragmentDelegate.onSaveInstanceState(outState)
    }

    override fun onStart() {
        // The delegate's start logic runs before super.onStart, with createAdapter supplied for
        // building the adapter.
        listsFragmentDelegate.onStart {
            createAdapter()
        }
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
        listsFragmentDelegate.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // View model observers are attached through the delegate's onViewCreated, once per created
        // view.
        listsFragmentDelegate.onViewCreated {
            setViewModelEvents()
        }

        // 表示中ステータス復旧
        if (accountProvider.isAlreadyLogin && listsFragmentDelegate.mStatusList.size == 0) {
            // 表示中のページなら早めに読み込む
            val delayMillis = if (isCurrentFragment) 10L else 300L
            when (paneType) {
                PaneType.MST_LISTS -> {
                    launch(coroutineContext) {
                        delay(delayMillis)
                        MstListsCacheFileLoadUseCase(this@MstListsFragment, paneInfo).startAsync()
                    }
                }
                else -> {
                    // 対象外
                }
            }
        }

        // startup sequence 計測ログ
        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
    }

    // Synchronized on the fragment, so two results cannot replace the status list at the same
    // time. A missing adapter or a null result returns before any change.
    @Synchronized
    fun reflectNewListDataToList(result: List<MstList>?) {
        if (listsFragmentDelegate.mAdapter == null) {
            return
        }
        if (result == null) {
            return
        }

        // スクロール位置保持
        val scrollInfo = mRecyclerViewPresenter.getScrollInfo()

        // The current size is passed as originalStatusListSize for replaceStatusList to use.
        addNewUserListDataToList(result, listsFragmentDelegate.mStatusList.size)
        notifyListDataChanged()

        // 再設定
        val startTime = System.currentTimeMillis()
        mRecyclerViewPresenter.restoreScrollPos(activity, scrollInfo)
        logger.ddWithElapsedTime("restored scroll pos elapsed[{elapsed}ms]", startTime)
    }

    override fun safeCloseCurrentDialog() {
        listsFragmentDelegate.safeCloseCurrentDialog()
    }

    override fun setSwipeRefreshLayoutRefreshing(isRefreshing: Boolean) {
        // Nothing happens when the swipe layout is null.
        mSwipeRefreshLayout?.isRefreshing = isRefreshing
    }
}
