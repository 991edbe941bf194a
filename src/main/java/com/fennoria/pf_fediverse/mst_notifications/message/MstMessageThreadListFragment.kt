/*
 * Shows the Mastodon direct-message thread list, whose rows are conversations or pager rows. A
 * refresh, a tap on a pager row and the first DB load each start MastodonConversationFetcher or
 * MstDMThreadListDBLoader, but only when paneType is MST_DM_THREAD_LIST. A refresh builds a new
 * pager from the statuses already listed and marks them all read before fetching. A pager row
 * first gets a scroll position from ScrollPosChooser and is then marked as loading. Neither fetch
 * path starts while pagerFragmentViewModel reports a running job, and taps or long taps on a
 * conversation open menus for its first account.
 */
package com.fennoria.pf_fediverse.mst_notifications.message

import android.content.Context
import android.view.View
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.fennoria.core.presenter.LaunchMstMainActivityPresenter
import com.fennoria.core_fediverse.FediverseMakeNewPagerUseCase
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.MstConversationListData
import com.fennoria.core_fediverse.listdata.MstPagerListData
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.PaneType
import com.fennoria.domain_fediverse.getBoostedStatusOrStatus
import com.fennoria.pf_fediverse.R
import com.fennoria.pf_fediverse.mst_timeline.MstTimelineFragment
import com.fennoria.pf_fediverse.mst_timeline.fetcher.MastodonConversationFetcher
import com.fennoria.pf_fediverse.mst_timeline.loader.MstDMThreadListDBLoader
import com.fennoria.pf_fediverse.mst_timeline.presenter.ShowMstUserClickMenuPresenter
import com.fennoria.core.DBLoadState
import com.fennoria.core.presenter.ScrollPosChooser
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.PagerType
import com.fennoria.core_fediverse.guessPagerType

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import jp.quasatro.util.MyLog

import mastodon4j.api.entity.Conversation

class MstMessageThreadListFragment : MstTimelineFragment()  {

    /**
     * Holds the ids of statuses whose spoiler text is expanded; each fragment instance gets its
     * own empty set.
     */
    override val mSpoilerTextOpenedStatusIds = HashSet<String>()

    /**
     * Called from onRefresh. Each early exit turns the refresh spinner off, so the swipe indicator
     * never stays on after a rejected refresh.
     */
    private fun doLoadMstConversations(context: Context) {
        if (!accountProvider.isValidConsumerKey()) {
            logger.ii("ConsumerKeyが不正なので続行不可")
            setSwipeRefreshLayoutRefreshing(false)
            return
        }

        // Only one fetch job runs at a time, so a second refresh is rejected with a toast rather
        // than queued.
        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            setSwipeRefreshLayoutRefreshing(false)
            return
        }
        val pagerInitialMaker = FediverseMakeNewPagerUseCase(logger)
        // The pager is built from the statuses currently in viewModel.mStatusList and the tab's
        // account, so its range depends on what is already loaded.
        val pager = pagerInitialMaker.makeNewPagerForMastodon(paneInfo, viewModel.mStatusList, tabAccountIdWIN)
        // Every loaded status is marked read before the new fetch starts.
        viewModel.setAllStatusRead()

        // A refresh takes the configured scroll position for new fetches without asking the user,
        // unlike startMstPager.
        val scrollPosAfterTasks = TPConfig.scrollPosTypeForNewFetch.toScrollPosType
        logger.dd("start")
        // The fetch runs in the fragment's coroutine context. Any pane type other than
        // MST_DM_THREAD_LIST only logs an error and stops the spinner.
        launch(coroutineContext) {
            when (paneType) {
                PaneType.MST_DM_THREAD_LIST -> {
                    MastodonConversationFetcher(this@MstMessageThreadListFragment).fetchAsync(pager, scrollPosAfterTasks)
                }
                else -> {
                    logger.ee("未サポートです")
                    setSwipeRefreshLayoutRefreshing(false)
                }
            }
        }
    }

    private fun onMstConversationClickLogic(conversation: Conversation, position: Int) {
        logger.dd("at[$position], [${conversation.id}], [${conversation.lastStatus?.id}]")
        // first() throws if the conversation has no accounts, and the menu is shown only for that
        // first participant.
        val user = conversation.accounts.first()

        ShowMstUserClickMenuPresenter(this).show(user)
    }

    private fun onMstConversationLongClickLogic(conversation: Conversation, position: Int) {
        logger.dd("at[$position], [${conversation.id}], [${conversation.lastStatus?.id}]")
        val user = conversation.accounts.first()
        // The long-tap menu gets the whole conversation as well as its first account.
        ShowMstConversationLongClickMenuPresenter(this).show(conversation, user)
    }

    /**
     * forceShowGapPositionDialog is false when firePager calls this for a tap and true for a long
     * tap, and it is handed to ScrollPosChooser.
     */
    private fun startMstPager(data: MstPagerListData, position: Int, forceShowGapPositionDialog: Boolean) {
        val ctx = requireContext()
        val pagerType = data.pager.guessPagerType
        logger.dd("maxId[${data.pager.range.maxId}], since[${data.pager.range.sinceId}]" +
                ", limit[${data.pager.range.limit}], pagerType[$pagerType]" +
                ", position[$position/${viewModel.statusListSize}]")
        // Unlike a refresh, this path has no swipe spinner to reset, so it only shows the toast.
        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(ctx, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        // The chooser gets true only for a PreviousOrGap pager whose next row is an
        // MST_CONVERSATION row.
        val gapRequest = if (pagerType == PagerType.PreviousOrGap && viewModel.isNextPositionStatus(position, ListData.Type.MST_CONVERSATION)) {
            true
        } else {
            false
        }

        // Launched on the main dispatcher because the chooser may show a dialog.
        lifecycleScope.launch(Dispatchers.Main) {
            val scrollPosAfterTasks = ScrollPosChooser(ctx)
                .getOrSelectByDialog(gapRequest, pagerType, forceShowGapPositionDialog) ?: run {
                // A null result means no position was chosen, so the row is not marked loading and
                // no fetch starts.
                logger.dd("cancel")
                return@launch
            }
            // The flag is set and the row redrawn before the fetch, so the pager row can show its
            // loading state.
            data.pagerLoading = true
            notifyPagerItemChanged(position)
            when (paneType) {
                PaneType.MST_DM_THREAD_LIST -> {
                    MastodonConversationFetcher(this@MstMessageThreadListFragment).fetchAsync(data.pager, scrollPosAfterTasks)
                }
                else -> {
                    // ignore
                }
            }
        }
    }

    /**
     * Starts the DB load at most once. Any state other than NotYet, including a load that has
     * already finished, returns early.
     */
    override fun doStartInitialDBLoader() {
        logger.dd("start")

        if (viewModel.dbLoadState.state != DBLoadState.State.NotYet) {
            logger.dd("cancel by DBLoader Running [${viewModel.dbLoadState}]")
            return
        }

        coroutineTarget.launch {
            // Pane types that cannot be stored in the DB skip the DB load.
            if (paneInfo.isDBStorableType) {
                logger.dd("DBLoader開始, dbLoadState[${viewModel.dbLoadState}], [$paneType]")
                when (paneType) {
                    PaneType.MST_DM_THREAD_LIST -> {
                        MstDMThreadListDBLoader(this@MstMessageThreadListFragment).loadDbAsync()
                    }
                    else -> {
                        logger.ee("no support")
                    }
                }
            }
        }
    }

    /**
     * Only MST_PAGER rows start a fetch here, and other row types are ignored.
     */
    override fun firePager(data: ListData, position: Int) {
        // ページャ
        MyLog.dd("** ページャ発動, id[${data.id}]")

        when(data.type) {
            ListData.Type.MST_PAGER -> {
                val pagerListData = data.castAs(MstPagerListData::class.java)
                startMstPager(pagerListData, position, false)
            }
            else -> { }
        }
    }

    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        logger.dd("button:$buttonFunction")
        return super.onClickBottomToolbarButton(buttonFunction)
    }

    /**
     * Opens the conversation of the last status, unwrapping a boost first. A row with no
     * conversation or no last status does nothing.
     */
    override fun onClickQuoteArea(rowData: ListData, position: Int) {
        when (rowData.type) {
            ListData.Type.MST_CONVERSATION -> {
                val conversationData = rowData.castAs(MstConversationListData::class.java)
                val status = conversationData.conversation?.lastStatus

                status?.let {
                    // fennoRiaActivity!! throws if the fragment has no activity when the quote
                    // area is clicked.
                    LaunchMstMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN).showConversation(it.getBoostedStatusOrStatus())
                }
            }
            else -> { }
        }
    }

    /**
     * A conversation row opens the user menu, and a row whose conversation is null is ignored.
     * Other row types fall back to the base timeline handling.
     */
    override fun onRecyclerViewItemClickLogic(data: ListData, view: View, position: Int) {
        logger.ii("▼リストタップ [${data.type}], [$position]")

        when (data.type) {
            ListData.Type.MST_CONVERSATION -> {
                val conversation = data.castAs(MstConversationListData::class.java).conversation ?: return
                onMstConversationClickLogic(conversation, position)
            }
            else -> super.onRecyclerViewItemClickLogic(data, view, position)
        }
    }

    override fun onRecyclerViewItemLongClickLogic(data: ListData, view: View, position: Int): Boolean {
        // A long press is not consumed while a multi-touch zoom is in progress.
        if (mMultiTouchZoomingFlag) {
            return false
        }

        return when (data.type) {
            ListData.Type.MST_CONVERSATION -> {
                val conversation = data.castAs(MstConversationListData::class.java).conversation ?: return false
                onMstConversationLongClickLogic(conversation, position)
                true
            }
            ListData.Type.MST_PAGER -> {
                val pagerListData = data.castAs(MstPagerListData::class.java)
                // Passing true lets a long press force the scroll-position dialog, which a plain
                // tap through firePager does not.
                startMstPager(pagerListData, position, true)
                true
            }
            else -> {
                super.onRecyclerViewItemLongClickLogic(data, view, position)
            }
        }
    }

    override fun onRefresh() {
        logger.dd("")

        // Without an attached activity the refresh is dropped. Only the DM thread list pane starts
        // a refresh.
        val ctx = activity ?: return
        when (paneType) {
            PaneType.MST_DM_THREAD_LIST -> {
                doLoadMstConversations(ctx)
            }
            else -> { }
        }
    }

}
