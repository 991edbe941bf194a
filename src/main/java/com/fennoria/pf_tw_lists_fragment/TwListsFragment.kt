/*
 * Shows Twitter user lists in a pager tab as a recycler view; the adapter, the row list and most
 * lifecycle and toolbar handling sit in a ListsFragmentDelegate that this fragment forwards to. On
 * first view creation rows come from a cache file, and on refresh they come from
 * UserListsLoadUseCase. Either way they reach reflectNewUserListDataToList, which sorts them,
 * replaces the delegate's row list and restores the scroll position. A row tap opens that list's
 * timeline, a thumbnail tap opens the owner's profile, and the check toggle adds the list to the
 * home deck or removes its tab. Two result launchers clear the list cache and reload after a list
 * is created or edited.
 */
package com.fennoria.pf_tw_lists_fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.viewModels
import com.fennoria.core.C
import com.fennoria.core.DeckFactory
import com.fennoria.core.presenter.LaunchTwMainActivityPresenter
import com.fennoria.core.ui.EmojiImageGetterForRowAdapter
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.UserlistListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.Deck
import com.fennoria.domain.PaneType
import com.fennoria.domain.Theme
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_api.BottomToolbarListener
import com.fennoria.pf_api.ListsFragmentInterface
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.SharedTimelineFragmentViewModel
import com.fennoria.pf_timeline_fragment_impl.lists.ListsAdapterConfig
import com.fennoria.pf_timeline_fragment_impl.lists.ListsFragmentDelegate
import com.fennoria.pf_timeline_fragment_impl.presenter.RecyclerViewPresenter
import com.fennoria.pf_tw_lists_fragment.adapter.TwListsAdapterImpl
import com.fennoria.pf_tw_lists_fragment.adapter.TwListsRenderer
import com.fennoria.pf_tw_lists_fragment.presenter.ShowUserListClickMenuPresenter
import com.fennoria.pf_tw_lists_fragment.usecase.ListsCacheFileLoadUseCase
import com.fennoria.pf_tw_lists_fragment.usecase.UserListsLoadUseCase
import com.fennoria.pf_tw_timeline_fragment.timeline.TwitterFragmentViewModel
import com.fennoria.shared_core.util.SharedUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import twitter4j.ResponseList
import twitter4j.User
import twitter4j.UserList

class TwListsFragment :
    PagerFragmentImpl(),
    ListsFragmentInterface,
    BottomToolbarListener {
    /**
     * Passed to the delegate and used by createAdapter to set up the recycler view.
     */
    val sharedTimelineFragmentViewModel: SharedTimelineFragmentViewModel by viewModels()
    override val twitterFragmentViewModel: TwitterFragmentViewModel by viewModels()

    /**
     * Built on first access and shared by every handler below; it owns mAdapter, mStatusList, the
     * chattering checker and the status list operator.
     */
    val listsFragmentDelegate by lazy {
        ListsFragmentDelegate(this, sharedTimelineFragmentViewModel)
    }
    override val mRecyclerViewPresenter: RecyclerViewPresenter by lazy {
        RecyclerViewPresenter(logger)
    }

    /**
     * Runs only on RESULT_OK, so a cancelled create leaves the rows as they are; the list cache is
     * cleared before doReload starts.
     */
    override val listsCreateActivityLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            logger.dd("リスト作成完了後のリロード開始")
            twitterFragmentViewModel.twitterListInfo.clearListCache()
            doReload()
        }
    }

    /**
     * Like the create launcher, but an edit can also rename a list, so the result extras are
     * passed on to the delegate for the tab name.
     */
    internal val listsEditActivityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            logger.dd("リスト変更後のリロード開始")
            twitterFragmentViewModel.twitterListInfo.clearListCache()
            doReload()

            // LIST_ID falls back to -1 when the extra is missing, and either name may be null;
            // updateListTabName receives them unchanged along with PaneType.TW_LIST.
            result.data?.let { intent ->
                val targetListId = intent.getLongExtra("LIST_ID", -1)
                val originalListName = intent.getStringExtra("ORIGINAL_LIST_NAME")
                val newListName = intent.getStringExtra("NEW_LIST_NAME")
                listsFragmentDelegate.updateListTabName(
                        listId = targetListId,
                        originalListName = originalListName,
                        newListName = newListName,
                        paneType = PaneType.TW_LIST
                )
            }
        }
    }

    /**
     * Handles the row check toggle for LIST rows only, and every other row type is ignored.
     * setCheckedFunc runs only after the action has been done, so a cancelled dialog leaves the
     * checkbox as it was.
     */
    private fun onCheckedChanging(data: ListData, position: Int, isChecked: Boolean, setCheckedFunc: () -> Unit) {
        if (data.type != ListData.Type.LIST) return
        val listData = data as UserlistListData
        val list = listData.list

        // When isChecked is true the change is a removal, so it needs confirmation; removeTab runs
        // before setCheckedFunc.
        if (isChecked) {
            createIconAlertDialogBuilderFromIconProvider(requireContext()).apply {
                setMessage(getString(R.string.remove_tab_confirm, list.name))
                setPositiveButton(R.string.ok) {
                    removeTab(list)
                    setCheckedFunc.invoke()
                }
                setNeutralButton(R.string.common_cancel)
            }.show()
        } else {
            // Without a FennoRia activity the method returns before setCheckedFunc, so the row
            // keeps its state. The list is added under AccountId.DEFAULT.
            val fennoRiaActivity = fennoRiaActivity ?: return
            val addHomeTabUseCase = fennoRiaActivity.mainUseCaseProvider.getAddHomeTabUseCase(fennoRiaActivity)
            addHomeTabUseCase.addUserListToHome(list, AccountId.DEFAULT)
            setCheckedFunc.invoke()
        }
    }

    /**
     * Survives createAdapter calls, so one getter is pointed at each new adapter instead of being
     * recreated.
     */
    private var imageGetter: EmojiImageGetterForRowAdapter? = null

    /*
     *  adapter
     */
    private fun createAdapter() {
        // Without an attached activity no adapter is built, and the recycler view keeps whatever
        // adapter it had.
        val activity = activity ?: return
        logger.dd("start")

        val clickListeners = ListsAdapterConfig.OnRowClickListeners(
                onRowClick = { _, position, _ ->
                    val adapter = listsFragmentDelegate.mAdapter as TwListsAdapterImpl?
                    if (adapter == null) {
                        logger.e("adapter is null")
                    } else {
                        // Taps that follow each other too quickly are dropped, so one double tap
                        // opens one timeline.
                        if (listsFragmentDelegate.mClickChatteringChecker.isChattering) {
                            logger.ii("連続タップ抑止")
                        } else {
                            val data = adapter.items[position]
                            onRecyclerViewItemClickLogic(data)
                        }
                    }
                },
                onRowLongClick = { _, position, view ->
                    val adapter = listsFragmentDelegate.mAdapter as TwListsAdapterImpl?
                    if (adapter == null) {
                        logger.e("adapter is null")
                        false
                    } else {
                        val items = adapter.items
                        // The long-click handler checks the index before reading items; the plain
                        // click handler does not.
                        if (position < items.size) {
                            val data = items[position]
                            listsFragmentDelegate.onRecyclerViewItemLongClickLogic(data, position)
                            if (listsFragmentDelegate.onRecyclerViewItemLongClickLogic(data, position)) {
                                // ユーザーリストクリックメニューを表示
                                ShowUserListClickMenuPresenter(this).onUserListClickLogic(
                                        (data as UserlistListData).list,
                                        view,
                                        position,
                                        data
                                )
                                true
                            } else {
                                false
                            }
                        } else {
                            logger.e("out of index[$position]")
                            false
                        }
                    }
                },
                onRowUserClick = { rowData, position ->
                    logger.ii("▼サムネイルクリック [$position][${rowData.type}]")
                    val user = getDataTargetUser(rowData)
                    if (user == null) {
                        // 何もしない
                    } else {
                        // Throws if the fragment has no FennoRia activity; the owner's timeline
                        // opens under tabAccountId with true here and false on long press.
                        val fennoRiaActivity = fennoRiaActivity
                        LaunchTwMainActivityPresenter(fennoRiaActivity!!, tabAccountId).showUserTimeline(user, true)
                    }
                },
                onRowUserLongClick = { rowData, position ->
                    logger.ii("▼サムネイル長押し [$position][${rowData.type}]")
                    val user = getDataTargetUser(rowData)
                    if (user == null) {
                        // 何もしない
                        false
                    } else {
                        val fennoRiaActivity = fennoRiaActivity
                        LaunchTwMainActivityPresenter(fennoRiaActivity!!, tabAccountId).showUserTimeline(user, false)
                        true
                    }
                },
                onCheckedChanging = ::onCheckedChanging,
        )
        // The image getter is attached to the config later, after the adapter exists, because the
        // getter is built around that adapter.
        val adapterConfig = ListsAdapterConfig().apply {
            setOnRowClickListeners(clickListeners)
        }
        val renderer = TwListsRenderer(
                activity,
                this,
                listsFragmentDelegate.mStatusList,
                adapterConfig,
                logger,
                Theme.getCurrentTheme()
        )
        listsFragmentDelegate.mAdapter = com.fennoria.pf_tw_lists_fragment.adapter.TwListsAdapterImpl(renderer)

        // On the first call a getter is created; on later calls the existing one only gets the new
        // adapter.
        if (imageGetter == null) {
            this.imageGetter = EmojiImageGetterForRowAdapter(requireActivity(), listsFragmentDelegate.mAdapter!!)
        } else {
            imageGetter?.adapter = listsFragmentDelegate.mAdapter!!
        }
        adapterConfig.mImageGetter = imageGetter

        // The recycler view is set up before the adapter is assigned to it.
        sharedTimelineFragmentViewModel.setupRecyclerView(this)

        mRecyclerViewPresenter.mRecyclerView.adapter = listsFragmentDelegate.mAdapter
    }

    /**
     * Only LIST rows have an owner; for other types null is returned and both thumbnail handlers
     * do nothing.
     */
    private fun getDataTargetUser(data: ListData): User? {
        return when (data.type) {
            ListData.Type.LIST -> data.castAs(UserlistListData::class.java).list.user
            else -> null
        }
    }

    /**
     * Only LIST rows react to a tap: it opens the list timeline using its id, name and the owner's
     * screen name.
     */
    private fun onRecyclerViewItemClickLogic(data: ListData) {
        when (data.type) {
            ListData.Type.LIST -> {
                val listData = data as UserlistListData
                val list = listData.list
                val fennoRiaActivity = fennoRiaActivity
                LaunchTwMainActivityPresenter(fennoRiaActivity!!)
                        .showUserList(list.id, list.name, list.user.screenName)
            }
            else -> {
            }
        }
    }

    /**
     * Removes the first TW_LIST pane whose list id matches from the main account's deck, saves it
     * and restarts the activity. Example: deck [HOME, TW_LISTS, TW_LIST 42] with list 42 becomes
     * [HOME, TW_LISTS], and index 1 is passed. When nothing matches, nothing is saved or
     * restarted.
     */
    private fun removeTab(list: UserList) {
        val fennoRiaActivity = fennoRiaActivity ?: return
        val mainAccountViewModel = fennoRiaActivity.viewModel
        val accountId = mainAccountViewModel.accountProvider.mainAccountIdWIN
        val accountServiceType = mainAccountViewModel.accountProvider.mainAccountServiceType
        val deck: Deck = DeckFactory(logger).loadOrDefaultDeck(accountId, accountServiceType)

        // Matching uses both the pane type and the list id, so panes of other types are never
        // removed.
        val targetIndex = deck.value.indexOfFirst { it.type == PaneType.TW_LIST && it.param.listIdAsLong == list.id }
        if (targetIndex >= 0) {
            logger.dd("remove target[$targetIndex]")
            deck.value.removeAt(targetIndex)
            deck.save(accountId)
            // Searched after the removal, so the index matches the saved deck; null is passed when
            // there is no TW_LISTS pane.
            val index = deck.value.indexOfFirst { it.type == PaneType.TW_LISTS }
            SharedUtil.doRestartFennoRiaActivity(fennoRiaActivity, if (index != -1) index else null)
        }
    }

    /**
     * Called from the delegate's onViewCreated callback; observing with viewLifecycleOwner ties
     * both observers to the current view.
     */
    private fun setViewModelEvents() {
        // ViewModel: 強制リロード
        pagerFragmentViewModel.doForceReloadEvent.observe(viewLifecycleOwner) { listsFragmentDelegate.doForceReload() }
        mainActivityViewModel.fabClicked.observe(viewLifecycleOwner, "Lists") {
            // FAB clicks are observed by every lists fragment, so only the page on screen opens
            // the editor.
            if (!isCurrentFragment) {
                logger.dd("not current fragment")
                return@observe
            }
            logger.dd("▼FAB clicked")
            // Restricted editions get a toast, and no activity is launched.
            if (twitterFragmentViewModel.isRestrictedPaneTypeIfCookieAuth()) {
                Toast.makeText(requireContext(), "このエディションではできないよ", Toast.LENGTH_SHORT).show()
                return@observe
            }
            val listId: Long = -1 // 新規リスト作成時に指定
            val intent = activityProvider.createListEditActivityIntent(requireContext(), listId)
            listsCreateActivityLauncher.launch(intent)
        }
    }

    /**
     * Sorts the lists and replaces the delegate's rows. Lists owned by the pane's screen name come
     * first, then lists owned by the tab account, then the rest, and each group is ordered by
     * descending id. Example: target alice, tab account 10, with A(5, alice), B(9, user 10) and
     * C(7, other) gives keys (0,1,-5), (1,0,-9) and (1,1,-7), so the order is A, B, C. An empty
     * result leaves the rows untouched.
     */
    fun addNewUserListDataToList(result: List<UserList>, firstVisiblePosition: Int) {
        val ts = System.currentTimeMillis()
        logger.ii("result[" + result.size + "]")
        var overwroteSize = 0
        if (result.isNotEmpty()) {
            val targetScreenName = paneInfo.param.screenName
            val statuses = ArrayList<ListData>(result.size)
            val tabAccountId = tabAccountId
            result.sortedWith(
                    compareBy(
                            { if (it.user.screenName == targetScreenName?.rawValue) 0 else 1 },
                            { if (it.user.id.toString() == tabAccountId.value) 0 else 1 },
                            { -it.id },
                    )
            ).forEach { list: UserList ->
                logger.dd("sorted userlist: [" + list.id + "][" + list.fullName + "]")
                statuses.add(UserlistListData(list))
            }
            // The returned count is used only in the log line below.
            overwroteSize = listsFragmentDelegate.replaceStatusList(statuses, firstVisiblePosition)
        }
        logger.ddWithElapsedTime("loaded: new[" + result.size + "] size[" + listsFragmentDelegate.mStatusList.size + "][" + overwroteSize + "] elapsed[{elapsed}ms]", ts)
    }

    /*
	 *  Fragment
	 */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Both view models are wired to pagerFragmentViewModel before the delegate restores saved
        // state.
        super.onCreate(savedInstanceState)
        logger.dd("start")
        sharedTimelineFragmentViewModel.onCreate(pagerFragmentViewModel)
        twitterFragmentViewModel.onCreate(pagerFragmentViewModel)
        listsFragmentDelegate.onCreate(savedInstanceState)
    }

    /*
     *  ListsFragmentInterface
     */
    @Synchronized
    fun reflectNewUserListDataToList(result: ResponseList<UserList>?) {
        if (listsFragmentDelegate.mAdapter == null || result == null) return

        // カーソル位置保存
        val scrollPosInfo = mRecyclerViewPresenter.getScrollInfo()

        // データを追加
        addNewUserListDataToList(result, listsFragmentDelegate.mStatusList.size)
        notifyListDataChanged()

        // カーソル位置復帰
        val ts = System.currentTimeMillis()
        mRecyclerViewPresenter.restoreScrollPos(activity, scrollPosInfo)
        logger.ddWithElapsedTime("restored scroll pos elapsed[{elapsed}ms]", ts)
    }

    override fun setSwipeRefreshLayoutRefreshing(isRefreshing: Boolean) { mSwipeRefreshLayout?.isRefreshing = isRefreshing }

    /*
     *  override
     */
    override fun onActivatedOnViewPager() {
        super.onActivatedOnViewPager()
        listsFragmentDelegate.onActivatedOnViewPager()
    }

    override fun doReload() {
        listsFragmentDelegate.doReload()
    }

    override fun notifyListDataChanged() {
        listsFragmentDelegate.notifyListDataChanged()
    }

    /**
     * Empties the rows and shows that at once. If the cookie-auth restriction applies,
     * restrictIfCookieAuth is given the emptied list and loading stops. Pane types other than
     * TW_LISTS and TW_LISTS_MEMBERSHIPS stay empty.
     */
    override fun onRefresh() {
        logger.dd("")
        activity ?: return
        listsFragmentDelegate.statusListOperator.clear()
        notifyListDataChanged()
        if (twitterFragmentViewModel.restrictIfCookieAuth(listsFragmentDelegate.mStatusList)) {
            notifyListDataChanged()
            return
        }
        when (getPaneType()) {
            PaneType.TW_LISTS, PaneType.TW_LISTS_MEMBERSHIPS -> {
                UserListsLoadUseCase(this).load()
            }
            else -> {
            }
        }
    }

    /**
     * The delegate receives true and createAdapter, so the adapter is rebuilt by the same path as
     * onStart.
     */
    override fun doResetAdapter() {
        listsFragmentDelegate.doResumeLogic(true, this::createAdapter)
    }

    override fun doCancelTask() {
        listsFragmentDelegate.doCancelTask()
    }

    /**
     * The delegate runs before super.onStart and receives createAdapter to build the adapter.
     */
    override fun onStart() {
        listsFragmentDelegate.onStart(::createAdapter)
        super.onStart()
    }

    /**
     * Teardown runs the other way round: super first in onStop, and the delegate first in
     * onDestroy.
     */
    override fun onStop() {
        super.onStop()
        listsFragmentDelegate.onStop()
    }

    override fun onDeactivatedOnViewPager() {
        logger.dd("deactivated")
        super.onDeactivatedOnViewPager()
    }

    override fun onDestroy() {
        listsFragmentDelegate.onDestroy()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        listsFragmentDelegate.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listsFragmentDelegate.onViewCreated {
            setViewModelEvents()
        }

        // The load is skipped when no one is logged in.
        if (accountProvider.isAlreadyLogin() && listsFragmentDelegate.mStatusList.size == 0) {
            // データないときだけ実行、そうしないと戻ってきたときにもリロードがかかる
            if (twitterFragmentViewModel.restrictIfCookieAuth(listsFragmentDelegate.mStatusList)) {
                notifyListDataChanged()
                return
            }
            // 10 ms for the page on screen and 300 ms for the others, so off-screen tabs start
            // their cache load later than the visible one.
            val postDelayMillis = if (isCurrentFragment) 10L else 300L
            when (getPaneType()) {
                PaneType.TW_LISTS, PaneType.TW_LISTS_MEMBERSHIPS -> {
                    // Launched on the fragment's coroutine context; ListsCacheFileLoadUseCase
                    // receives this fragment and paneInfo.
                    launch(coroutineContext) {
                        delay(postDelayMillis)
                        ListsCacheFileLoadUseCase(this@TwListsFragment, paneInfo).startAsync()
                    }
                }
                else -> {
                }
            }
        }
        // Logs the time elapsed since C.sStartedAt, whether or not a load was started.
        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return listsFragmentDelegate.onCreateView(inflater, container)
    }

    override fun safeCloseCurrentDialog() { listsFragmentDelegate.safeCloseCurrentDialog() }

    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return listsFragmentDelegate.onClickBottomToolbarButton(buttonFunction)
    }

    override fun onLongClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        // Unlike a plain click, a long click is handled by pagerFragmentViewModel, not by the
        // delegate.
        return pagerFragmentViewModel.onLongClickBottomToolbarButton(buttonFunction, this)
    }
}
