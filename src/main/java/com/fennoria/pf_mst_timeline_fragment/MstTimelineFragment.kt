/*
 * Shows Mastodon timelines on top of the shared TimelineFragment and routes each list event by row
 * type to a delegate, a presenter or a fetcher. A pull-to-refresh goes from onRefresh to
 * doLoadMstStatus, which builds a pager from the current rows and hands it to
 * MastodonFetcher.fetchAsync; pager rows go through firePager or a long tap to startMstPager and
 * MastodonFetcher.startPagerAsync. Loading from the database goes from startInitialDBLoader
 * through sharedTimelineFragmentDelegate to doStartInitialDBLoader, and reloadStatusList reloads
 * later; both are gated by viewModel.dbLoadState. Network jobs share the
 * pagerFragmentViewModel.isCurrentJobRunning guard, so only one fetch runs at a time. An emoji
 * picked in the picker activity comes back through emojiReactionPickerLauncher and
 * emojiPickerDelegate to onEmojiPickerSelected.
 */
package com.fennoria.pf_mst_timeline_fragment

import android.Manifest
import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.LongSparseArray
import android.view.View
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.fennoria.core.presenter.LaunchMstMainActivityPresenter
import com.fennoria.core.usecase.MakeNewPagerUseCase
import com.fennoria.db_api.DBCache
import com.fennoria.db_api.listdata.FunctionButtonListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.core_fediverse.listdata.MstNotificationListData
import com.fennoria.core_fediverse.listdata.MstPagerListData
import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.core_fediverse.listdata.MstTagListData
import com.fennoria.core_fediverse.listdata.MstUserListData
import com.fennoria.db_api.listdata.SimpleLabelListData
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.PaneType
import com.fennoria.domain_fediverse.getBoostedStatusOrStatus
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.mst_core.MstUtil
import com.fennoria.pf_mky_timeline_fragment.EmojiPickerDelegate
import com.fennoria.pf_mst_timeline_fragment.fetcher.MastodonFetcher
import com.fennoria.pf_mst_timeline_fragment.loader.MastodonDBLoader
import com.fennoria.pf_mst_timeline_fragment.presenter.MstEmojiReactionPresenter
import com.fennoria.pf_mst_timeline_fragment.presenter.MstRemoveUserTweetsPresenter
import com.fennoria.pf_mst_timeline_fragment.presenter.MstVoteToPollPresenter
import com.fennoria.pf_mst_timeline_fragment.presenter.ShowMstEmojiReactionMenuPresenter
import com.fennoria.pf_mst_timeline_fragment.presenter.ShowMstHashtagSearchActivityPresenter
import com.fennoria.pf_mst_timeline_fragment.presenter.ShowMstLinkAreaLongClickMenuPresenter
import com.fennoria.pf_mst_timeline_fragment.presenter.ShowMstMediaUrlSubMenuPresenter
import com.fennoria.pf_mst_timeline_fragment.presenter.ShowMstTagLongClickMenuPresenter
import com.fennoria.pf_mst_timeline_fragment.presenter.newMstInstanceCompatChecker
import com.fennoria.pf_timeline_fragment_api.ContentWarningSupportFragmentInterface
import com.fennoria.pf_api.MoreEmojiReactionsButtonSupportFragmentInterface
import com.fennoria.pf_timeline_fragment_impl.DBLoadState
import com.fennoria.pf_timeline_fragment_impl.presenter.MuteUserPresenter
import com.fennoria.pf_timeline_fragment_impl.presenter.ShowCommonDebugMenuPresenter
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.shared_core.util.PagerType
import com.fennoria.shared_core.util.guessPagerType

import java.util.Date
import java.util.HashSet

import jp.quasatro.util.TkConfig

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Status

import org.koin.android.ext.android.inject

import permissions.dispatcher.ktx.constructPermissionsRequest

import twitter4j.TweetComplementaryData

@Suppress("MemberVisibilityCanBePrivate")
open class MstTimelineFragment : TimelineFragment(), ContentWarningSupportFragmentInterface, MoreEmojiReactionsButtonSupportFragmentInterface {

    /**
     * Scoped to this fragment by viewModels; onCreate links it to pagerFragmentViewModel.
     */
    override val mastodonFragmentViewModel by viewModels<MastodonFragmentViewModel>()

    val emojiHelper by inject<EmojiHelper>()

    private val mastodonFragmentDelegate by lazy { MastodonFragmentDelegate(this) }
    /**
     * Lazy, so it can use emojiReactionPickerLauncher even though that property is declared below.
     * The callback sends the chosen emoji to onEmojiPickerSelected, which reads the target ids
     * this delegate stored when the picker was opened.
     */
    val emojiPickerDelegate by lazy {
        EmojiPickerDelegate(
            fragment = this,
            emojiReactionPickerLauncher = emojiReactionPickerLauncher
        ) { emojiName, isCustomEmoji ->
            onEmojiPickerSelected(emojiName, isCustomEmoji)
        }
    }
    /**
     * Registered in a property initializer, so it is set up while the fragment is being
     * constructed, as the Activity Result API requires. A cancelled picker (any result other than
     * RESULT_OK) is ignored.
     */
    val emojiReactionPickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // 絵文字ピッカーが終了して選択された
            emojiPickerDelegate.emojiReactionPickerResult(result.data)
        }
    }

    /**
     * Created on first use; onResume starts its timer and onPause stops it, so it only runs while
     * the fragment is resumed.
     */
    private val emojiAnimationCoroutine by lazy { EmojiAnimationCoroutine(this) }

    /**
     * String status ids for which all reactions are expanded, exposed through
     * MoreEmojiReactionsButtonSupportFragmentInterface.
     */
    override val mShowAllReactionsStatusIds: HashSet<String> = HashSet()

    /**
     * String status ids whose content warning is open, exposed through
     * ContentWarningSupportFragmentInterface.
     */
    override val mSpoilerTextOpenedStatusIds: HashSet<String> = HashSet()

    /**
     * Only called from onRefresh, so the swipe indicator is running when this starts, and each
     * early exit has to turn it off.
     */
    private fun doLoadMstStatus(context: Context) {
        // すでにタスクが動いていたらキャンセル
        if (pagerFragmentViewModel.isCurrentJobRunning) {
            Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            setSwipeRefreshLayoutRefreshing(false)
            return
        }

        // Everything after the guard runs in the coroutine, so the toast path above is the only
        // synchronous exit.
        launch(coroutineContext) {
            // When the instance has no local timeline, the list is replaced by a single label row
            // with id -1 and the method returns before a pager is built or a fetch starts.
            if (paneType == PaneType.MST_LOCAL_TIMELINE) {
                val checker = this@MstTimelineFragment.newMstInstanceCompatChecker()
                if (!checker.hasLocalTimeline()) {
                    logger.ii("fedibird ではローカルがないのでガードする")
                    setSwipeRefreshLayoutRefreshing(false)
                    viewModel.mStatusList.clear()
                    viewModel.mStatusList.add(SimpleLabelListData("fedibird にはローカルタイムラインがありません", -1L))
                    viewModel.notifyListDataChanged()
                    return@launch
                }
            }

            // The pager is derived from the rows already in mStatusList, so it must be built
            // before the fetch adds new rows.
            val makeNewPagerUseCase = MakeNewPagerUseCase(logger)
            val pager = makeNewPagerUseCase.makeNewPagerForMastodon(
                currentPaneInfo = this@MstTimelineFragment.paneInfo,
                items = viewModel.mStatusList,
                tabAccountIdWIN = this@MstTimelineFragment.tabAccountIdWIN
            )

            // 全部既読にする
            viewModel.setAllStatusRead()

            // コンフィグからスクロール位置種別を取得
            val scrollPosAfterAcquiredNewTweets = TPConfig.scrollPosAfterAcquiredNewTweets

            // 実行
            logger.dd("start")
            // This list of pane types is the same as the one in onRefresh, so the else branch only
            // runs if the two lists drift apart.
            when (paneType) {
                PaneType.MST_FAVORITE, // お気に入り
                PaneType.MST_BOOKMARK, // ブックマーク
                PaneType.MST_LOCAL_TIMELINE,
                PaneType.MST_PUBLIC_TIMELINE,
                PaneType.MST_USER_TOOTS,
                PaneType.MST_USER_PINNED_TOOTS,
                PaneType.MST_LIST,
                PaneType.MST_EMOJI_REACTIONS,
                PaneType.MST_PERSONAL_TIMELINE,
                PaneType.MST_HOME_TIMELINE -> {
                    val fetcher = MastodonFetcher(this@MstTimelineFragment)
                    fetcher.fetchAsync(pager, scrollPosAfterAcquiredNewTweets)
                }
                else -> {
                    logger.ee("未サポートです")
                    setSwipeRefreshLayoutRefreshing(false)
                }
            }
        }
    }

    /**
     * Returns true only when the status has no poll and false in every other case; the callers in
     * this class ignore the result.
     */
    private fun onClickVoteAreaStatus(status: Status): Boolean {
        val boostedStatus = status.getBoostedStatusOrStatus()
        // The poll is read from the boosted original, so tapping a boost votes on the original
        // poll.
        val poll = boostedStatus.poll
        if (poll == null) {
            // 処理対象外
            return true
        } else if (poll.expired) {
            // すでに期限切れなら処理対象外
        } else if (poll.expiresAt != null &&
            Mastodon4jUtil.parseDate(poll.expiresAt!!)?.after(Date()) != true
        ) {
            // 期限が設定されていて期限切れなら処理対象外
        } else if (poll.voted) {
            // 投票済みなら処理対象外
        } else {
            // 投票の処理
            val presenter = MstVoteToPollPresenter(this)
            // Gets the wrapper status and the boosted original, since the two are different
            // objects when the row is a boost.
            presenter.showSelectionDialog(status, boostedStatus)
        }

        return false
    }

    /**
     * The target ids come from emojiPickerDelegate, which stores them before the picker opens; the
     * !! throws if no target was set.
     */
    private fun onEmojiPickerSelected(emojiName: String, isCustomEmoji: Boolean) {
        val targetStatusId = emojiPickerDelegate.emojiReactionTargetStatusId
        val reloadTargetId = emojiPickerDelegate.emojiReactionReloadTargetId
        // Only statuses already in DBCache.sMstStatusCache can be reacted to; if the id is
        // missing, the user gets a toast and nothing is sent.
        val status = DBCache.sMstStatusCache[targetStatusId!!] ?: run {
            logger.ee("status not found. id[$targetStatusId]")
            Toast.makeText(requireContext(), "status not found.", Toast.LENGTH_SHORT).show()
            return
        }

        // Without a separate reload target, the reacted status itself is refreshed afterwards.
        val reloadTarget = reloadTargetId ?: status.id
        logger.dd("startPutEmojiReaction: " + status.id + ", " + emojiName + ", " + "reloadTarget[$reloadTarget], customEmoji[$isCustomEmoji]")
        val presenter = MstEmojiReactionPresenter(this)
        presenter.startPutEmojiReaction(status, emojiName, reloadTarget)
    }

    /**
     * Called with isLongTap false from firePager and true from a long tap on a pager row; the
     * fetcher gets the flag.
     */
    private fun startMstPager(rowData: MstPagerListData, position: Int, isLongTap: Boolean) {
        val context = requireContext()

        val pager = rowData.pager
        val pagerType = pager.guessPagerType

        val maxId = pager.range.maxId
        val sinceId = pager.range.sinceId
        logger.dd("maxId[$maxId], since[$sinceId], limit[${pager.range.limit}], " +
            "pagerType[$pagerType], position[$position/${viewModel.statusListSize}]")

        // すでにタスクが動いていたらキャンセル
        if (pagerFragmentViewModel.isCurrentJobRunning) {
            Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        // 過去方向ページャの次がステータスかどうか
        val doHandleAsPreviousOrGap = (pagerType == PagerType.PreviousOrGap
                && viewModel.isNextPositionStatus(position, ListData.Type.MST_STATUS)
                )

        // Runs on the main dispatcher in the fragment's lifecycleScope, so it is cancelled when
        // the fragment is destroyed.
        lifecycleScope.launch(Dispatchers.Main) {
            val fetcher = MastodonFetcher(this@MstTimelineFragment)
            fetcher.startPagerAsync(context, rowData, position, pagerType, doHandleAsPreviousOrGap, isLongTap)
        }
    }

    /**
     * UNMUTE_THIS_USER is the only button type handled; it needs the pane's screenNameWIN and does
     * nothing when that is null.
     */
    private fun treatFunctionButton(rowData: FunctionButtonListData) {
        logger.dd("data[${rowData.functionButtonType}]")
        when (rowData.functionButtonType) {
            FunctionButtonListData.FunctionButtonType.UNMUTE_THIS_USER -> {
                val screenNameWIN = paneInfo.param.screenNameWIN
                if (screenNameWIN != null) {
                    val presenter = MuteUserPresenter(this)
                    presenter.confirmMastodonOrMisskeyUserMute(screenNameWIN)
                }
            }
            else -> {}
        }
    }

    /**
     * Runs only while dbLoadState is NotYet, which stops a second initial load from starting while
     * one is running or done.
     */
    override fun doStartInitialDBLoader() {
        logger.dd("start")

        if (viewModel.dbLoadState.state != DBLoadState.State.NotYet) {
            logger.dd("cancel by DBLoader Running [" + viewModel.dbLoadState + "]")
            return
        }

        // 初回DBロード開始
        if (paneInfo.isDBStorableType) {
            // Pane types that startInitialDBLoader accepts but this list leaves out, such as
            // MST_NOTIFICATIONS, reach the else branch and only log.
            coroutineTarget.launch {
                logger.dd("DBLoader開始, dbLoadState[${viewModel.dbLoadState}]")
                when (paneType) {
                    PaneType.MST_FAVORITE, // お気に入り
                    PaneType.MST_BOOKMARK, // ブックマーク
                    PaneType.MST_LOCAL_TIMELINE,
                    PaneType.MST_PUBLIC_TIMELINE,
                    PaneType.MST_USER_TOOTS,
                    PaneType.MST_LIST,
                    PaneType.MST_EMOJI_REACTIONS,
                    PaneType.MST_PERSONAL_TIMELINE,
                    PaneType.MST_SEARCH,
                    PaneType.MST_HOME_TIMELINE -> {
                        val loader = MastodonDBLoader(this@MstTimelineFragment)
                        loader.loadDbAsync()
                    }
                    else -> logger.ee("no support")
                }
            }
        }
    }

    /**
     * Pager and function-button rows are dispatched here; every other row type is ignored.
     */
    override fun firePager(rowData: ListData, position: Int) {
        logger.dd("** ページャ発動, id[" + rowData.id + "]")

        when (rowData.type) {
            ListData.Type.MST_PAGER -> startMstPager(rowData.castAs(), position, false)
            ListData.Type.FUNCTION_BUTTON -> treatFunctionButton(rowData.castAs())
            else -> {}
        }
    }

    /**
     * Intentionally empty; this fragment does not use the complementary map.
     */
    override fun notifyWithComplementaryMap(
        oldCompMap: LongSparseArray<TweetComplementaryData>,
        newCompMap: LongSparseArray<TweetComplementaryData>?
    ) {
        // nop
    }

    /**
     * Removes the blocked user's rows from the list and then refreshes the adapter.
     */
    fun onAfterBlockUser(user: Account) {
        // user のツイートを表示させない
        val presenter = MstRemoveUserTweetsPresenter(this)
        presenter.remove(user)
        viewModel.notifyListDataChanged()
    }

    /**
     * Unblocking cannot bring back rows that were removed locally, so the whole timeline is
     * force-reloaded.
     */
    fun onAfterDestroyBlockUser(user: Account) {
        // TLリロード
        pagerFragmentViewModel.doForceReloadEvent.call()
    }

    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        logger.dd("button:$buttonFunction")
        return super.onClickBottomToolbarButton(buttonFunction)
    }

    /**
     * Only MST_STATUS rows with a link card are handled; any other case logs and returns.
     */
    override fun onClickLinkArea(rowData: ListData, position: Int) {
        if (rowData.type != ListData.Type.MST_STATUS) {
            logger.ee("対象外[$position][${rowData.type}]")
            return
        }
        val status = rowData.castAs<MstStatusListData>().status
        if (status == null) {
            logger.ee("status 不明[$position]")
            return
        }
        // The card comes from the boosted original when the row is a boost.
        val card = status.getBoostedStatusOrStatus().card
        if (card == null) {
            logger.ee("card なし[$position]")
            return
        }

        val url = card.url

        // mastodon 形式URLの特別処理
        val uri = Uri.parse(url)
        // Mastodon-style status and account URLs open inside the app; only URLs that
        // openMastodonFlavorUrl does not handle go to the external browser.
        val consumed = openMastodonFlavorUrl(uri, url)
        if (consumed) return

        // 上記以外は外部ブラウザで開く
        logger.dd("url[$url]")
        // When no activity is attached, the safe call means nothing opens.
        fennoRiaActivity?.openExternalBrowser(url)
    }

    override fun onClickQuoteArea(rowData: ListData, position: Int) {
        if (rowData.type != ListData.Type.MST_STATUS) {
            return
        }
        val status = rowData.castAs<MstStatusListData>().status
        status ?: return
        // The quote comes from the boosted original; the !! on fennoRiaActivity throws if the
        // fragment is detached.
        val quotedStatus = status.getBoostedStatusOrStatus().quote
        quotedStatus ?: return
        LaunchMstMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN).showStatus(quotedStatus.id)
    }

    override fun onClickThumbnail(rowData: ListData, position: Int) {
        mastodonFragmentDelegate.onClickThumbnail(rowData)
    }

    /**
     * Covers a poll in a status row and a poll in the status attached to a notification row; each
     * goes through the same vote checks.
     */
    override fun onClickVoteArea(rowData: ListData, position: Int) {
        // ステータス
        if (rowData.type == ListData.Type.MST_STATUS) {
            rowData.castAs<MstStatusListData>().status?.let {
                onClickVoteAreaStatus(it)
            }
        }

        // 通知
        if (rowData.type == ListData.Type.MST_NOTIFICATION) {
            rowData.castAs<MstNotificationListData>().notification?.status?.let {
                onClickVoteAreaStatus(it)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.dd("■", "start")


        // Must run after super.onCreate, which sets up pagerFragmentViewModel.
        mastodonFragmentViewModel.onCreate(pagerFragmentViewModel)

        logger.dd("■", viewModel.getLogDumpText())
    }

    /**
     * Returns false only when an MST_STATUS row has no status or no card; rows of any other type
     * still return true, so the long tap counts as handled.
     */
    override fun onLongClickLinkArea(rowData: ListData, position: Int): Boolean {
        if (rowData.type == ListData.Type.MST_STATUS) {
            val status = rowData.castAs<MstStatusListData>().status
            if (status == null) {
                logger.ee("status 不明[$position]")
                return false
            }
            val card = status.getBoostedStatusOrStatus().card
            if (card == null) {
                logger.ee("card なし[$position]")
                return false
            }
            val url = card.url
            logger.dd("url[$url]")
            val presenter = ShowMstLinkAreaLongClickMenuPresenter(this)
            presenter.show(card, url)
        }
        return true
    }

    override fun onLongClickPicture(rowData: ListData, position: Int, pictureIndex: Int): Boolean {
        logger.dd("$position, $pictureIndex, ${rowData.type}")
        // A status comes from a status row or from a notification's status; any other row type
        // gives null and nothing is shown.
        var status: Status? = when (rowData.type) {
            ListData.Type.MST_STATUS -> rowData.castAs<MstStatusListData>().status
            ListData.Type.MST_NOTIFICATION -> rowData.castAs<MstNotificationListData>().notification?.status
            else -> null
        }
        if (status != null) {
            val mediaList = mediaUrlDispatcher.getRenderMediaEntitiesFromMstStatus(status)
            // Bounds check: with two media items, pictureIndex 2 shows no menu; the method still
            // returns true.
            if (pictureIndex < mediaList.size) {
                val presenter = ShowMstMediaUrlSubMenuPresenter(this)
                val url = mediaList[pictureIndex].url
                presenter.show(status, url)
            }
        }
        return true
    }

    override fun onLongClickThumbnail(rowData: ListData, position: Int): Boolean {
        return mastodonFragmentDelegate.onLongClickThumbnail(rowData)
    }

    override fun onPause() {
        super.onPause()

        emojiAnimationCoroutine.stopAnimationTimer()
    }

    //region ItemClickListener の実処理定義

    /** 各種「リストタップ」の処理本体  */
    override fun onRecyclerViewItemClickLogic(rowData: ListData, view: View, position: Int) {
        logger.ii("▼リストタップ [" + rowData.type + "], [" + position + "]")

        // MST_TAG uses a plain `as` cast and relies on the row type matching the class; types not
        // listed here go to firePager only when they are pagers or function buttons.
        when (rowData.type) {
            ListData.Type.MST_STATUS -> mastodonFragmentDelegate.onMstStatusClickLogic(rowData, view)
            ListData.Type.MST_USER -> mastodonFragmentDelegate.onMstUserClickLogic(rowData)
            ListData.Type.MST_TAG -> {
                val tagListData = rowData as MstTagListData
                val tag = tagListData.tag
                val presenter = ShowMstHashtagSearchActivityPresenter(this)
                presenter.showHashtagSearchActivity(tag)
            }
            else -> if (rowData.type.isPagerOrFunctionButton) {
                firePager(rowData, position)
            }
        }
    }

    /** 各種「リストロングタップ」の処理本体 */
    override fun onRecyclerViewItemLongClickLogic(rowData: ListData, view: View, position: Int): Boolean {
        // ズーム操作中の場合はリストロングタップを無視する
        if (mMultiTouchZoomingFlag) {
            // Returning false here leaves the long tap unhandled while a multi-touch zoom is in
            // progress.
            return false
        }
        when (rowData.type) {
            // Status and user long taps return the delegate's result; the tag and pager branches
            // fall through to the final return true.
            ListData.Type.MST_STATUS -> return mastodonFragmentDelegate.onMstStatusLongClickLogic(view, rowData.castAs<MstStatusListData>().status)
            ListData.Type.MST_USER -> return mastodonFragmentDelegate.onMstUserLongClickLogic((rowData as MstUserListData).user)
            ListData.Type.MST_TAG -> {
                val presenter = ShowMstTagLongClickMenuPresenter(this)
                presenter.showMstTagLongClickMenu(rowData as MstTagListData)
            }
            ListData.Type.MST_PAGER -> startMstPager(rowData.castAs(), position, true)
            else -> if (TkConfig.debugMode.value) {
                ShowCommonDebugMenuPresenter(this).showDebugMenu(rowData)
                return true
            } else {
                return false
            }
        }
        return true
    }

    override fun onRecyclerViewSpoilerButtonClickLogic(rowData: ListData, position: Int) {
        logger.ii("▼CWボタンクリック[" + rowData.type + "], [" + position + "]")

        // Toggles the content-warning state of this row, and the single-item notify redraws only
        // that row.
        flipSpoilerStatus(rowData.id)

        mAdapter?.notifyItemChanged(position)

        // アニメ停止トリガーを掛ける
        viewModel.mLastTimelineNotifiedToStopAnimationAt = System.currentTimeMillis()
    }

    //endregion

    override fun onRefresh() {
        logger.dd("")

        // With no activity attached, it returns without loading.
        val context: Context = activity ?: return

        // Only these pane types reload from the network; for other panes the refresh does nothing
        // here.
        when (paneType) {
            PaneType.MST_FAVORITE, // お気に入り
            PaneType.MST_BOOKMARK, // ブックマーク
            PaneType.MST_LOCAL_TIMELINE,
            PaneType.MST_PUBLIC_TIMELINE,
            PaneType.MST_USER_TOOTS,
            PaneType.MST_USER_PINNED_TOOTS,
            PaneType.MST_LIST,
            PaneType.MST_EMOJI_REACTIONS,
            PaneType.MST_PERSONAL_TIMELINE,
            PaneType.MST_HOME_TIMELINE -> doLoadMstStatus(context)

            else -> {
                // 処理しない
            }
        }
    }

    override fun onResume() {
        super.onResume()
        emojiAnimationCoroutine.startAnimationTimer()
    }

    /**
     * Catches emoji-reaction action links in status rows before the parent class sees the URL; any
     * other URL or row type goes to super.
     */
    override fun onTextViewLongTapURL(url: String?, position: Int) {
        url ?: return
        val uri = Uri.parse(url)
        val itemList = mAdapter?.items ?: run {
            logger.ee("adapter is null")
            return
        }
        // A position outside the adapter's items skips the special handling and goes straight to
        // super.
        if (position in itemList.indices) {
            val status = itemList[position]
            logger.dd("$position, type[${status.type}]")
            when (status.type) {
                ListData.Type.MST_STATUS -> {
                    val adapterStatus = status.castAs<MstStatusListData>().status
                    if (adapterStatus != null) {
                        logger.dd("$url for status")
                        // status がブーストの場合も考慮する
                        val targetStatus = adapterStatus.getBoostedStatusOrStatus()

                        // 絵文字リアクションサイト向け
                        if (url.startsWith("https://www.emoji-reaction.example/emoji-reaction-direct-action/")) {
                            // statusId must parse as a Long and emojiName must be present for the
                            // menu to show. The menu targets the row's status, not the statusId
                            // parameter.
                            val statusIdStr = uri.getQueryParameter("statusId")
                            val statusId = statusIdStr?.toLongOrNull()
                            val emojiName = uri.getQueryParameter("emojiName")
                            if (statusId != null && emojiName != null) {
                                logger.dd("絵文字リアクションメニュー表示: $emojiName")
                                // runBlocking blocks the calling thread until
                                // showEmojiReactionMenu returns.
                                runBlocking {
                                    val presenter = ShowMstEmojiReactionMenuPresenter(this@MstTimelineFragment)
                                    presenter.showEmojiReactionMenu(targetStatus, true, status.id)
                                }
                            }
                            // 処理したのでこのメソッドから戻る
                            return
                        }
                    }
                }
                else -> {
                }
            }
        }

        // 先に特殊系をはじいてから親クラスに渡す
        super.onTextViewLongTapURL(url, position)
    }

    //region TextView の各種機能

    /**
     * TextView 内 URL のタップ処理
     *
     * @param url    タップされたURL文字列
     * @param position リストの項目位置
     */
    override fun onTextViewSingleTapURL(url: String, position: Int) {
        logger.dd("url[$url], position[$position]")

        // ステータス取得のため、リストの項目一覧を取得する
        val itemList = mAdapter?.items ?: run {
            logger.ee("adapter is null")
            return
        }

        mastodonFragmentDelegate.onTextViewSingleTapURL(url, position, itemList)
    }

    /**
     * Returns true when it handles the URL and false when the caller should open it elsewhere.
     */
    fun openMastodonFlavorUrl(uri: Uri, url: String): Boolean {
        val instanceName = mainActivityViewModel.getCurrentTabAccountIdWIN().instanceName

        logger.dd("path: [${uri.path}]")
        MstUtil.extractStatusIdFromPath(uri)?.let { statusId ->
            // path がステータスIDのURLならステータス画面で開けるようにする
            logger.dd("path: [${uri.path}], statusId[$statusId]")
            if (url.startsWith("https://${instanceName}/")) {
                // 指定インスタンスのステータスIDなら直接表示
                LaunchMstMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN).showStatus(statusId)
            } else {
                // 他のインスタンスのURLなら検索
                LaunchMstMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN).showSearch(url, url)
            }
            return true
        }

        // An account URL is opened in a coroutine on the view lifecycle scope, so true is returned
        // before the account page has loaded.
        MstUtil.extractAccountNameFromPath(uri)?.let { accountName ->
            // ユーザー名のURLならユーザー情報画面で開く
            logger.dd("path: [${uri.path}], accountName[$accountName]")
            viewLifecycleOwner.lifecycleScope.launch {
                openAccountPageFromUrl(accountName, uri, url)
            }
            return true
        }
        return false
    }

    /**
     * Reloads from the database only once the previous load is Done, which stops reloads from
     * overlapping.
     */
    override fun reloadStatusList() {
        logger.dd("start")

        // DBロード重複チェック
        if (viewModel.dbLoadState.state != DBLoadState.State.Done) {
            logger.ii("cancel by DBLoader Running [" + viewModel.dbLoadState + "]")
            return
        }
        logger.dd("DBLoader state OK: [" + viewModel.dbLoadState + "]")
        // The state is reset to NotYet before the coroutine starts. If the pane cannot be stored
        // in the database or the loader type is not Mastodon, nothing here moves it back.
        viewModel.dbLoadState.setNotYet()

        // DBから再ロード
        coroutineTarget.launch {
            if (paneInfo.isDBStorableType) {
                logger.dd("DBLoader開始, dbLoadState[${viewModel.dbLoadState}]")
                when (guessDBLoaderTypeByPaneType) {
                    // Unlike loadDbAsync in the initial load, this uses loadAndReplaceAsync, so
                    // the existing rows are replaced.
                    TimelineFragment.DBLoaderType.Mastodon -> {
                        val loader = MastodonDBLoader(this@MstTimelineFragment)
                        loader.loadAndReplaceAsync()
                    }
                    else -> logger.dd("対象外[$paneType]")
                }
            }
        }
        logger.dd("done")
    }
    //endregion

    fun saveImageOrVideoWithCheck(imageUrl: String, status: Status) {
        // The media is saved only in the requiresPermission callback, which runs once
        // WRITE_EXTERNAL_STORAGE is granted; rationale, denial and never-ask-again each go to
        // their own handler.
        constructPermissionsRequest(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            onShowRationale = { request -> showStoragePermissionRationale(request) },
            onPermissionDenied = { onStoragePermissionDenied() },
            onNeverAskAgain = { onStoragePermissionNeverAskAgain() },
            requiresPermission = { doSaveImageOrVideo(status, imageUrl) }
        ).launch()
    }

    override fun setViewModelEvents() {
        super.setViewModelEvents()

        // Only the current account's favorites pane (screenName null) removes rows when a favorite
        // is undone elsewhere; another user's favorites pane keeps them.
        if (paneType == PaneType.MST_FAVORITE && paneInfo.param.screenName == null) {
            // お気に入り解除通知
            mainActivityViewModel.favoriteDataRemoved.observe(viewLifecycleOwner, "MST_FAVORITE") { statusId ->
                logger.dd("お気に入り削除通知[$statusId]")
                // The adapter is notified only when a matching row was actually removed.
                val removed = viewModel.statusListOperator.removeListData {
                    it.id == statusId
                }
                if (removed.any()) {
                    viewModel.notifyListDataChanged()
                    logger.dd("removed[$statusId]")
                }
            }
        }
        if (paneType == PaneType.MST_BOOKMARK && paneInfo.param.screenName == null) {
            // ブックマーク解除通知
            mainActivityViewModel.bookmarkDataRemoved.observe(viewLifecycleOwner) {
                // The value "-1" is skipped and removes no rows.
                if (it == "-1") {
                    return@observe
                }
                val removedStatusId = it
                logger.dd("ブックマーク削除通知[$removedStatusId]")
                val removed = viewModel.statusListOperator.removeListData {
                    it.id == removedStatusId
                }
                if (removed.any()) {
                    viewModel.notifyListDataChanged()
                    logger.dd("removed[$removedStatusId]")
                }
            }
        }

        // Removes the user row whose account id matches the member removed from the list.
        if (paneType == PaneType.MST_LIST_MEMBER) {
            mainActivityViewModel.listMemberRemoved.observe(viewLifecycleOwner, "MST_LIST_MEMBER") { targetUserId ->
                logger.dd("リストメンバーの削除通知[$targetUserId]")
                val removed = viewModel.statusListOperator.removeListData { listData ->
                    listData is MstUserListData && listData.user.id == targetUserId
                }
                if (removed.any()) {
                    viewModel.notifyListDataChanged()
                }
            }
        }

        // observe
        viewLifecycleOwner.lifecycleScope.launch {
            // repeatOnLifecycle starts collecting mute changes each time the view reaches RESUMED
            // and cancels it when the view drops below that state.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                collectUserMuteStatusChanges()
            }
        }
        logger.dd("userMuteStatusChanged.collect")

        viewLifecycleOwner.lifecycleScope.launch {
            // Favorite changes are collected from CREATED onwards, so they keep arriving while the
            // fragment is paused, unlike mute changes.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.CREATED) {
                collectFavoriteStatusChanges()
            }
        }
    }

    /**
     * Decides which panes load from the database at all. Search loads only when it is a pinned
     * tab, pinned toots and user-list-style panes never load, and unknown types return.
     */
    override fun startInitialDBLoader() {
        logger.dd("start")

        when (paneType) {
            PaneType.MST_SEARCH -> {

                if (!isPinnedSearchTab()) {
                    logger.dd("タブ化した検索タブやユーザーTLではないのでDBロードしない: deckType[${mainActivityViewModel.intentData.deckType}]")
                    return
                }

                logger.dd("タブ化した検索タブなのでDBロードする")
            }
            PaneType.MST_USER_PINNED_TOOTS -> {
                // 固定された投稿
                logger.dd("固定された投稿なのでDBロードしない")
                return
            }

            PaneType.MST_LISTS,
            PaneType.MST_LIST_MEMBER,
            PaneType.MST_BLOCKS,
            PaneType.MST_FOLLOW_REQUESTS,
            PaneType.MST_SUGGESTED_USERS,
            PaneType.MST_FOLLOW,
            PaneType.MST_FOLLOWER -> return

            PaneType.MST_LIST,
            PaneType.MST_EMOJI_REACTIONS,
            PaneType.MST_PERSONAL_TIMELINE,
            PaneType.MST_FAVORITE,
            PaneType.MST_BOOKMARK,
            PaneType.MST_HOME_TIMELINE,
            PaneType.MST_LOCAL_TIMELINE,
            PaneType.MST_NOTIFICATIONS,
            PaneType.MST_DM_THREAD_LIST,
            PaneType.MST_REPLY,
            PaneType.MST_PROFILE,
            PaneType.MST_PUBLIC_TIMELINE,
            PaneType.MST_TREND,
            PaneType.MST_USER_TOOTS,
            PaneType.MST_CONVERSATION -> {
                logger.dd("サポートしている種類なのでロード開始")
            }

            else -> {
                logger.dd("対象外なのでロードしない[$paneType]")
                return
            }
        }
        // The shared delegate receives dbLoadState and calls doStartInitialDBLoader, which checks
        // the state again before loading.
        sharedTimelineFragmentDelegate.startInitialDBLoader(viewModel.dbLoadState) {
            doStartInitialDBLoader()
        }
    }

}
