/*
 * Hosts timeline panes backed by the misskey4j note model. It routes row taps, long taps, URL
 * taps, thumbnails, polls and spoiler buttons to MisskeyFragmentDelegate or to short-lived
 * presenters. Loading is gated by viewModel.dbLoadState. startInitialDBLoader filters by pane type
 * and hands doStartInitialDBLoader to the shared delegate, which runs only while the state is
 * NotYet. reloadStatusList runs only when the state is Done and resets it to NotYet first. Network
 * fetches go through MisskeyFetcher, from pull-to-refresh (doLoadMkyStatus) or pager rows
 * (startMkyPager), and both refuse to start while a pager job is running. Emoji reactions flow
 * from the picker launcher through EmojiPickerDelegate back into onEmojiPickerSelected.
 */
package com.fennoria.pf_mky_timeline_fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.net.Uri
import android.util.LongSparseArray
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.fennoria.core.presenter.LaunchMkyMainActivityPresenter
import com.fennoria.core.usecase.MakeNewPagerUseCase
import com.fennoria.core.usecase.MuteChecker
import com.fennoria.db_api.DBCache
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.MkyFavoriteListData
import com.fennoria.db_api.listdata.MkyNoteListData
import com.fennoria.db_api.listdata.MkyPagerListData
import com.fennoria.db_api.listdata.MkyUserListData
import com.fennoria.db_api.listdata.MkyUserReactionListData
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.PaneType
import com.fennoria.domain_fediverse.getRenotedNoteOrNote
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.mst_core.guessRenderMediaType
import com.fennoria.pf_mky_timeline_fragment.fetcher.MisskeyFetcher
import com.fennoria.pf_mky_timeline_fragment.loader.MisskeyDBLoader
import com.fennoria.pf_mky_timeline_fragment.presenter.MkyEmojiReactionPresenter
import com.fennoria.pf_mky_timeline_fragment.presenter.MkyVoteToPollPresenter
import com.fennoria.pf_mky_timeline_fragment.presenter.ShowMkyEmojiReactionMenuPresenter
import com.fennoria.pf_mky_timeline_fragment.presenter.ShowMkyMediaUrlSubMenuPresenter
import com.fennoria.pf_mky_timeline_fragment.usecase.UserNotesUtil
import com.fennoria.pf_mst_timeline_fragment.EmojiAnimationCoroutine
import com.fennoria.pf_timeline_fragment_api.ContentWarningSupportFragmentInterface
import com.fennoria.pf_api.MoreEmojiReactionsButtonSupportFragmentInterface
import com.fennoria.pf_timeline_fragment_impl.DBLoadState
import com.fennoria.pf_timeline_fragment_impl.presenter.ScrollPosChooser
import com.fennoria.pf_timeline_fragment_impl.presenter.ShowCommonDebugMenuPresenter
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.shared_api.RenderMediaEntity
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.shared_core.util.MediaDownloadWorker
import com.fennoria.shared_core.util.PagerType
import com.fennoria.shared_core.util.getGuessPagerType
import java.util.Date
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import misskey4j.entity.Note
import org.koin.android.ext.android.inject
import permissions.dispatcher.ktx.constructPermissionsRequest
import twitter4j.TweetComplementaryData

/**
 * Open so subclasses can override members such as startMkyPager. The two interfaces are satisfied
 * by the two id sets below.
 */
open class MkyTimelineFragment : TimelineFragment(),
        ContentWarningSupportFragmentInterface,
        MoreEmojiReactionsButtonSupportFragmentInterface {
    /**
     * Both sets live in the fragment instance rather than the view model, so they start empty
     * again whenever the fragment is recreated. Adding an id that is already present changes
     * nothing.
     */
    override val mShowAllReactionsStatusIds = HashSet<String>()
    override val mSpoilerTextOpenedStatusIds = HashSet<String>()

    /**
     * viewModels() scopes this view model to this fragment, not to the activity.
     */
    override val misskeyFragmentViewModel: MisskeyFragmentViewModel by viewModels()
    val emojiHelper by inject<EmojiHelper>()
    /**
     * Lazy, so the delegate is built on first use rather than during fragment construction.
     */
    val misskeyFragmentDelegate by lazy {
        MisskeyFragmentDelegate(this)
    }
    /**
     * Lazy, so emojiReactionPickerLauncher, which is declared below, is already initialised by the
     * time the delegate is first built. Picker results come back through onEmojiPickerSelected.
     */
    val emojiPickerDelegate by lazy {
        EmojiPickerDelegate(this, emojiReactionPickerLauncher, this::onEmojiPickerSelected)
    }

    /**
     * Registered in a property initializer, so registration happens during fragment construction,
     * as the Activity Result API requires. Any result other than RESULT_OK, such as a cancelled
     * picker, is dropped.
     */
    val emojiReactionPickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                emojiPickerDelegate.emojiReactionPickerResult(it.data)
            }
        }

    /**
     * Lazy. The timer it owns is started in onResume and stopped in onPause, so it only runs while
     * the fragment is resumed.
     */
    private val emojiAnimationCoroutine by lazy {
        EmojiAnimationCoroutine(this)
    }

    /**
     * Unlike the long-tap handler, this one does no bounds check on position. It passes the whole
     * current item list to the delegate.
     */
    override fun onTextViewSingleTapURL(
        url: String,
        position: Int
    ) {
        val adapter = mAdapter
        if (adapter == null) {
            logger.ee("adapter is null")
            return
        }
        val timeline = adapter.items
        logger.dd("url[$url], position[$position/${timeline.size}}]")
        misskeyFragmentDelegate.onTextViewSingleTapURL(url, position, timeline)
    }

    /**
     * Handles only the emoji-reaction direct-action URL prefix on rows that resolve to a note. For
     * the prefix, the reaction menu is shown. Every other URL, an out-of-range position, or a row
     * with no note falls through to the superclass.
     */
    override fun onTextViewLongTapURL(url: String?, position: Int) {
        if (url == null) return
        val uri = Uri.parse(url)
        val adapter = mAdapter
        if (adapter == null) {
            logger.ee("adapter is null")
            return
        }
        val timeline = adapter.items
        if (position < 0 || position >= timeline.size) {
            // failsafe
            super.onTextViewLongTapURL(url, position)
            return
        }
        val rowData = timeline[position]
        logger.dd("$position, type[${rowData.type}]")
        // resolveNote returning null, for a row that carries no note, skips the special case.
        val note = misskeyFragmentDelegate.resolveNote(rowData)
        if(note != null) {
            logger.dd("$url for note")
            val status = note.getRenotedNoteOrNote()
            if(url.startsWith("https://www.app.example/emoji-reaction-direct-action/")) {
                val noteId = uri.getQueryParameter("noteId")
                val emojiName = uri.getQueryParameter("emojiName")
                val host = uri.getQueryParameter("host")
                // Both noteId and emojiName must be present for the menu to appear. They and host
                // are only logged, because the menu targets the note resolved from the row, not
                // the one named in the query.
                if(noteId != null && emojiName != null) {
                    logger.dd("絵文字リアクションメニュー表示: $emojiName, $noteId, $host")
                    // runBlocking bridges to the suspending presenter call and holds the current
                    // thread until showEmojiReactionMenu returns.
                    runBlocking {
                        ShowMkyEmojiReactionMenuPresenter(this@MkyTimelineFragment).showEmojiReactionMenu(status, rowData.id)
                    }
                }
                // Returns even when the query parameters are missing, so the superclass never sees
                // a direct-action URL once a note has been resolved.
                return
            }
        }
        super.onTextViewLongTapURL(url, position)
    }

    override fun onPause() {
        super.onPause()

        emojiAnimationCoroutine.stopAnimationTimer()
    }

    override fun onResume() {
        super.onResume()

        emojiAnimationCoroutine.startAnimationTimer()
    }

    /**
     * The target ids are read from the picker delegate, so one must have been stored before the
     * picker was opened; a null target status id throws at the !!. The note is looked up in
     * DBCache.sMkyNoteCache. On a cache miss a toast is shown and nothing is sent. Example: remote
     * "blobcat" becomes ":blobcat@.:", while a local name is sent unchanged.
     */
    fun onEmojiPickerSelected(emojiName: String, isRemote: Boolean) {
        val taskTargetStatusId = emojiPickerDelegate.emojiReactionTargetStatusId
        val reactionTargetId = emojiPickerDelegate.emojiReactionReloadTargetId
        val status = DBCache.sMkyNoteCache.get(taskTargetStatusId!!)
        if (status == null) {
            logger.ee("note not found. id[$taskTargetStatusId]")
            Toast.makeText(requireContext(), "status not found.", Toast.LENGTH_SHORT).show()
            return
        }
        // With no separate reload target stored, the reacted note itself is reloaded.
        val targetId = reactionTargetId ?: status.id
        logger.dd("startPutEmojiReaction: ${status.id}, $emojiName, reloadTarget[$targetId]")

        val renamedEmojiName = if (isRemote) {
            // 「:emojiName@.:」の形にする
            ":$emojiName@.:"
        } else {
            emojiName
        }
        MkyEmojiReactionPresenter(this)
            .startPutEmojiReaction(status, renamedEmojiName, targetId!!)
    }

    /**
     * Returns true only when the note has no poll. Otherwise it returns false, and onClickVoteArea
     * ignores the result. The selection dialog appears only for an open poll with no voted choice.
     * Example: expiresAt one hour ahead and no choice voted, so the dialog is shown. A poll
     * without expiresAt is treated as open.
     */
    private fun onClickVoteAreaStatus(note: Note, targetStatusId: String): Boolean {
        val status = note.getRenotedNoteOrNote()
        val poll = status.poll ?: return true // failsafe

        // 投票済みかどうか
        var voted = false
        // return@forEach ends only the current lambda call, so later choices are still visited.
        // voted stays true once it is set.
        poll.choices.forEach {
            if (it.voted) {
                // 投票済み
                voted = true
                return@forEach
            }
        }

        // 投票期限が過ぎているかどうか
        poll.expiresAt?.let {
            // A null from parseDate is handled like a past deadline, so a poll whose date cannot
            // be read never opens the dialog.
            val deadline = Mastodon4jUtil.parseDate(it)
            if (deadline != null && deadline.after(Date())) {
                // 投票期限前 → 何もしない
            } else {
                // 投票期限が過ぎている or expiresAt が解析不能 → 何度タップしても繰り返し投票しないようにする
                return false
            }
        }

        if (voted) {
            // コンテンツメニューを表示しない
        } else {
            // メニューを表示する
            MkyVoteToPollPresenter(this).showSelectionDialog(targetStatusId, status)
        }
        return false
    }

    // ------------------------------------------------------------------------
    // フラグメントごとの実装
    // ------------------------------------------------------------------------

    // リスナ別処理：引用領域タップ
    override fun onClickQuoteArea(rowData: ListData, position: Int) {
        // Opens the quoted note through its renote id. fennoRiaActivity!! requires the fragment to
        // be attached. A status without a renote does nothing.
        logger.dd("$position, ${rowData.type}")
        val note = misskeyFragmentDelegate.resolveNote(rowData)
        if(note != null) {
            val status = note.getRenotedNoteOrNote()
            val quote = status.renote
            if (quote != null) {
                LaunchMkyMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN).showNote(quote.id)
            }
        }
    }

    // リスナ別処理：投票領域タップ
    override fun onClickVoteArea(rowData: ListData, position: Int) {
        // The boolean from onClickVoteAreaStatus is discarded. Rows that do not resolve to a note
        // are ignored.
        val note = misskeyFragmentDelegate.resolveNote(rowData)
        if (note != null) {
            onClickVoteAreaStatus(note, rowData.id)
        }
    }

    // リスナ別処理：リンク領域タップ
    override fun onClickLinkArea(rowData: ListData, position: Int) {
    }

    // リスナ別処理：サムネイルタップ
    override fun onClickThumbnail(rowData: ListData, position: Int) {
        // Resolution of the row and the media action are both left to the delegate.
        misskeyFragmentDelegate.onClickThumbnail(rowData)
    }

    // リスナ別処理：サムネイル長押し
    override fun onLongClickThumbnail(rowData: ListData, position: Int): Boolean {
        // The returned value decides whether the long press is consumed.
        return misskeyFragmentDelegate.onLongClickThumbnail(rowData)
    }

    // リスナ別処理：リンク領域長押し
    override fun onLongClickLinkArea(rowData: ListData, position: Int): Boolean {
        // Consumes the long press with no action, so no other long-click handling runs for link
        // areas.
        return true
    }

    // リスナ別処理：画像（添付画像＋アイコン）長押し
    override fun onLongClickPicture(data: ListData, position: Int, pictureIndex: Int): Boolean {
        // pictureIndex indexes the list built from the note's media by mediaUrlDispatcher.
        // Example: with two entries, index 2 does nothing. The event is consumed in every case.
        logger.dd("$position, $pictureIndex, ${data.type}")
        val note = misskeyFragmentDelegate.resolveNote(data)
        if(note != null) {
            val renderMediaEntities = mediaUrlDispatcher.getRenderMediaEntitiesFromMkyNote(note)
            val size = renderMediaEntities.size
            if (pictureIndex < size) {
                val item = renderMediaEntities[pictureIndex]
                ShowMkyMediaUrlSubMenuPresenter(this).show(note, item.url)
            }
        }
        return true
    }

    // タイムライン取得・選択
    override fun firePager(data: ListData, position: Int) {
        // Only MKY_PAGER rows start paging, and on a plain tap without forcing the gap-position
        // dialog. Other row types are ignored.
        logger.dd("** ページャ発動, id[${data.id}]")
        when (data.type) {
            ListData.Type.MKY_PAGER -> startMkyPager(data.castAs<MkyPagerListData>(), position, false)
            else -> {}
        }
    }

    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        logger.dd("button:$buttonFunction")
        // Logs only; the behaviour is entirely the superclass's.
        return super.onClickBottomToolbarButton(buttonFunction)
    }

    /**
     * Left empty, so complementary data pushed to this fragment has no effect.
     */
    override fun notifyWithComplementaryMap(
        beforeMap: LongSparseArray<TweetComplementaryData>,
        array: LongSparseArray<TweetComplementaryData>?
    ) {
    }

    /**
     * Returns early unless the DB load state is Done. The return inside run leaves the whole
     * method, because run is inline. The state is set to NotYet synchronously, before launching,
     * so a second call made in the meantime is rejected. The reload then uses loadAndReplaceAsync
     * rather than the initial loadDbAsync.
     */
    override fun reloadStatusList() {
        logger.dd("start")

        run {
            // do action if dbLoadState is "Done"
            if (viewModel.dbLoadState.state != DBLoadState.State.Done) {
                logger.ii("cancel by DBLoader Running [" + viewModel.dbLoadState + "]")
                return
            }

            logger.dd("DBLoader state OK: [" + viewModel.dbLoadState + "]")

            // stateをNotYetにしてからDBリロード
            viewModel.dbLoadState.setNotYet()
        }

        coroutineTarget.launch {
            // Panes that are not DB-storable reload nothing here.
            if (paneInfo.isDBStorableType) {
                logger.dd("DBLoader開始, dbLoadState[" + viewModel.dbLoadState + "]")

                when (guessDBLoaderTypeByPaneType) {
                    DBLoaderType.Misskey -> {
                        MisskeyDBLoader(this@MkyTimelineFragment).loadAndReplaceAsync()
                    }
                    else -> logger.dd("対象外[" + paneType + "]")
                }
            }
        }
        logger.dd("done")
    }

    /**
     * Pull-to-refresh fetches from the server for the listed timeline panes only. Notifications,
     * search and any other pane do nothing here.
     */
    override fun onRefresh() {
        logger.dd("")

        when(paneType) {
            PaneType.MKY_NOTIFICATIONS -> {}
            PaneType.MKY_HOME_TIMELINE,
                PaneType.MKY_REPLY,
            PaneType.MKY_LOCAL_TIMELINE,
            PaneType.MKY_GLOBAL_TIMELINE,
            PaneType.MKY_SOCIAL_TIMELINE,
            PaneType.MKY_USER_NOTES,
            PaneType.MKY_USER_PINNED_NOTES,
            PaneType.MKY_LIST,
            PaneType.MKY_CHANNEL,
            PaneType.MKY_ANTENNA,
            PaneType.MKY_CLIP,
            PaneType.MKY_EMOJI_REACTIONS,
            PaneType.MKY_FAVORITE
                -> {
                doLoadMkyStatus()
            }
            else -> {}
        }
    }

    /**
     * Runs only while the state is NotYet, which is why the mute-release path resets the state
     * before calling it. Unlike onRefresh, this list includes MKY_SEARCH.
     */
    public override fun doStartInitialDBLoader() {
        logger.dd("start")

        if (viewModel.dbLoadState.state != DBLoadState.State.NotYet) {
            logger.dd("cancel by DBLoader Running [" + viewModel.dbLoadState + "]")
            return
        }

        if (paneInfo.isDBStorableType) {
            coroutineTarget.launch {
                logger.dd("DBLoader開始, dbLoadState[" + viewModel.dbLoadState + "]")

                when (paneType) {
                    PaneType.MKY_HOME_TIMELINE,
                        PaneType.MKY_REPLY,
                    PaneType.MKY_LOCAL_TIMELINE,
                    PaneType.MKY_GLOBAL_TIMELINE,
                    PaneType.MKY_SOCIAL_TIMELINE,
                    PaneType.MKY_USER_NOTES,
                    PaneType.MKY_USER_PINNED_NOTES,
                    PaneType.MKY_LIST,
                    PaneType.MKY_CHANNEL,
                    PaneType.MKY_ANTENNA,
                    PaneType.MKY_CLIP,
                    PaneType.MKY_EMOJI_REACTIONS,
                    PaneType.MKY_SEARCH,
                    PaneType.MKY_FAVORITE
                    -> {
                        MisskeyDBLoader(this@MkyTimelineFragment).loadDbAsync()
                    }
                    else -> logger.ee("no support")
                }
            }
        }
    }

    /**
     * Plain note rows and user rows are handed to the delegate whole. Favorite and user-reaction
     * rows are unwrapped to their note first, and a missing note stops processing. Pager and
     * function-button rows fire the pager. Any other type does nothing.
     */
    override fun onRecyclerViewItemClickLogic(
        data: ListData,
        view: View,
        position: Int
    ) {
        logger.ii("▼リストタップ [" + data.type + "], [" + position + "]")

        val note = when(data.type) {
            ListData.Type.MKY_NOTE -> {
                misskeyFragmentDelegate.onNoteClickLogic(data, view)
                return
            }
            ListData.Type.MKY_FAVORITE -> data.castAs<MkyFavoriteListData>().favorite?.note ?: return
            ListData.Type.MKY_USER_REACTION -> data.castAs<MkyUserReactionListData>().userReaction?.note ?: return
            ListData.Type.MKY_USER -> {
                misskeyFragmentDelegate.onMkyUserClickLogic(data)
                return
            }
            else -> {
                if(data.type.isPagerOrFunctionButton()) {
                    firePager(data, position)
                }
                return
            }
        }
        val status = note.getRenotedNoteOrNote()
        val user = status.user
        // The row id is passed for both id arguments.
        misskeyFragmentDelegate.onNoteClickLogicIn(
            note, status, user, view,
            data.id, data.id
        )
    }

    override fun onRecyclerViewItemLongClickLogic(
        data: ListData,
        view: View,
        position: Int
    ): Boolean {

        // While a multi-touch zoom is in progress, the long press is reported as not consumed.
        if (mMultiTouchZoomingFlag) {
            return false
        }

        return when (data.type) {
            ListData.Type.MKY_NOTE -> misskeyFragmentDelegate.onMkyNoteLongClickLogic(view, data.castAs<MkyNoteListData>().note, data.id)
            ListData.Type.MKY_FAVORITE -> misskeyFragmentDelegate.onMkyFavoriteLongClickLogic(view, data.castAs<MkyFavoriteListData>().favorite)
            ListData.Type.MKY_USER -> misskeyFragmentDelegate.onMkyUserLongClickLogic((data as MkyUserListData).user)
            // A long press on a pager row always shows the gap-position dialog, unlike the plain
            // tap in firePager.
            ListData.Type.MKY_PAGER -> {
                startMkyPager(data.castAs<MkyPagerListData>(), position, forceShowGapPositionDialog = true)
                true
            }
            else -> {
                // For other row types the debug menu is available only in debug mode. Otherwise
                // the event is left unconsumed.
                if (TkConfig.debugMode.value) {
                    ShowCommonDebugMenuPresenter(this).showDebugMenu(data)
                    true
                } else false
            }
        }
    }

    /**
     * Toggles the CW state by row id and redraws just that row instead of the whole list.
     */
    override fun onRecyclerViewSpoilerButtonClickLogic(data: ListData, position: Int) {
        logger.ii("▼CWボタンクリック[" + data.type + "], [" + position + "]")
        flipSpoilerStatus(data.id)
        mAdapter?.notifyItemChanged(position)

        // アニメの停止通知をしてしまう
        viewModel.mLastTimelineNotifiedToStopAnimationAt = System.currentTimeMillis()
    }

    // ------------------------------------------------------------------------
    // イベントの購読構築
    // ------------------------------------------------------------------------

    @SuppressLint("NotifyDataSetChanged")
    override fun setViewModelEvents() {
        // The superclass subscriptions are set up first. Each block below subscribes only for its
        // own pane type.
        super.setViewModelEvents()

        if (paneType == PaneType.MKY_LIST_MEMBER) {
            mainActivityViewModel.listMemberRemoved.observe(viewLifecycleOwner, "MKY_LIST_MEMBER") { targetUserId ->
                logger.dd("リストメンバーの削除通知[$targetUserId]")
                // removeListData returns the removed positions. The list is re-notified only when
                // at least one matching user row was removed.
                val removedPositions = viewModel.statusListOperator.removeListData {
                    it.type == ListData.Type.MKY_USER && it.id == targetUserId
                }
                if (removedPositions.isNotEmpty()) viewModel.notifyListDataChanged()
            }
        }
        if (paneType == PaneType.MKY_USER_PINNED_NOTES) {
            // Any pinned-note change forces a full reload through the pager fragment's view model
            // instead of patching rows.
            mainActivityViewModel.pinnedNoteUpdated.observe(viewLifecycleOwner) {
                logger.dd("固定されたノートの変更通知")
                pagerFragmentViewModel.doForceReloadEvent.call()
            }
        }
        if (paneType == PaneType.MKY_CLIP) {
            // A "-1" in either field is ignored. Only notifications for this pane's own clip id
            // remove the matching note row.
            mainActivityViewModel.clipDataRemoved.observe(viewLifecycleOwner, paneInfo.param.clipId) { (clipId, noteId) ->
                if(clipId != "-1" && noteId != "-1") {
                    logger.dd("クリップ削除通知[$clipId, $noteId]")
                    if(paneInfo.param.clipId == clipId) {
                        logger.dd("対象のクリップなので削除実行")
                        val removedPositions = viewModel.statusListOperator.removeListData {
                            it.type == ListData.Type.MKY_NOTE && it.id == noteId
                        }
                        if (removedPositions.isNotEmpty()) {
                            viewModel.notifyListDataChanged()
                            logger.dd("removed[$noteId]")
                        }
                    }
                }
            }
        }
        logger.dd("userMuteStatusChanged.collect")
        viewLifecycleOwner.lifecycleScope.launch {
            // This is tied to the view lifecycle, so collection stops when the view is destroyed
            // and a new view starts its own.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.CREATED) {
                // Mute changes matter only on user-notes and pinned-notes panes whose user
                // matches. The tab's user comes from the pane parameter, falling back to the tab
                // account's screen name.
                eventBus.userMuteStatusChanged.collect { screenName ->
                    logger.dd("ユーザーのミュート状態変更: @$screenName")
                    val logMsg = when (paneType) {
                        PaneType.MKY_USER_NOTES,
                        PaneType.MKY_USER_PINNED_NOTES
                        -> {
                            val tabScreenName = paneInfo.param.screenName ?: pagerFragmentViewModel.tabAccountScreenNameWIN?.screenName
                            if (tabScreenName != screenName) {
                                "該当ユーザーのタイムラインではないので除外[tab=@$tabScreenName]"
                            } else {
                                if (MuteChecker.isMuteUser(screenName)) {
                                    // ミュート状態に変更された
                                    logger.dd("ミュートなのでミュート状態の表示に変更する")
                                    // The newly muted user's timeline switches to the muted
                                    // display instead of being reloaded.
                                    UserNotesUtil(this@MkyTimelineFragment).treatMutedUser()
                                } else {
                                    // ミュート解除されたユーザーなのでDBをロードし直す
                                    logger.dd("非ミュートなのでDBをロードし直す")
                                    // The order matters: the list is cleared and the state reset
                                    // to NotYet first, because doStartInitialDBLoader returns
                                    // immediately in any other state.
                                    viewModel.statusListOperator.clear()
                                    viewModel.dbLoadState.setNotYet()
                                    doStartInitialDBLoader()
                                }
                                // Skips the shared log line below, which is only for the excluded
                                // cases.
                                return@collect
                            }
                        }
                        else
                            -> "ユーザータイムラインではないので対象外"
                    }
                    logger.dd(logMsg)

                }
            }
        }
    }

    /**
     * Server emojis and sizes are preloaded for search and pinned-notes panes even though both may
     * skip the DB load below. The pane types accepted here and in doStartInitialDBLoader differ:
     * MKY_NOTIFICATIONS, for example, passes here but reaches that method's "no support" branch.
     */
    override fun startInitialDBLoader() {
        logger.dd("start")

        // サーバーの絵文字やサイズを事前にロードしておく
        if (paneInfo.isDBStorableType || paneType == PaneType.MKY_SEARCH || paneType == PaneType.MKY_USER_PINNED_NOTES) {
            viewModel.launchMisskeyServerEmojisAndSizesLoaderIfNeed()
        }

        when(paneType) {
            PaneType.MKY_SEARCH -> if (isPinnedSearchTab()) {  // (タブ化された)ピン検索の場合のみDBロード
                logger.dd("タブ化した検索タブなのでDBロードする")
            } else {
                logger.dd("タブ化した検索タブやユーザーTLではないのでDBロードしない: deckType[${mainActivityViewModel.intentData.deckType}]")
                return // DBロードしない
            }
            PaneType.MKY_USER_PINNED_NOTES -> { // DB登録タイプだけど固定されたノートの場合、DBロードしない
                logger.dd("固定された投稿なのでDBロードしない")
                return
            }
            PaneType.MKY_HOME_TIMELINE, PaneType.MKY_REPLY, PaneType.MKY_LOCAL_TIMELINE, PaneType.MKY_GLOBAL_TIMELINE, PaneType.MKY_SOCIAL_TIMELINE,
            PaneType.MKY_USER_NOTES, PaneType.MKY_PROFILE, PaneType.MKY_CONVERSATION,
            PaneType.MKY_LIST, PaneType.MKY_CHANNEL, PaneType.MKY_ANTENNA,
            PaneType.MKY_CLIP, PaneType.MKY_EMOJI_REACTIONS, PaneType.MKY_FAVORITE,
            PaneType.MKY_NOTIFICATIONS ->
                logger.dd("サポートしている種別なのでロード開始")
            else -> {
                logger.dd("対象外なのでロードしない[$paneType]")
                return
            }
        }
        // The shared delegate receives the load state and decides when to invoke the real loader.
        sharedTimelineFragmentDelegate.startInitialDBLoader(viewModel.dbLoadState) {
            doStartInitialDBLoader()
        }
    }

    /**
     * Needs an attached activity. A running pager job shows a toast and stops the refresh spinner,
     * so the gesture does not leave it spinning. The new pager is built from the current status
     * list, and every status is marked read before the fetch starts.
     */
    private fun doLoadMkyStatus() {
        val activity = activity ?: return
        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(activity, com.fennoria.pf_mst_timeline_fragment.R.string.already_task_running, Toast.LENGTH_SHORT).show()
            setSwipeRefreshLayoutRefreshing(false)
            return
        }

        // Uses the fragment's own coroutine context rather than lifecycleScope.
        launch(coroutineContext) {
            // ニューページャを生成する
            val pager = MakeNewPagerUseCase(logger)
                .makeNewPagerForMisskey(paneInfo, viewModel.mStatusList, tabAccountIdWIN)

            // 全ステータスを既読にしておく
            viewModel.setAllStatusRead()

            // ステータス新規取得後のスクロール位置
            val position = TPConfig.scrollPosAfterAcquiredNewTweets

            logger.dd("start")
            when (paneType) {
                PaneType.MKY_HOME_TIMELINE, PaneType.MKY_REPLY,
                PaneType.MKY_LOCAL_TIMELINE, PaneType.MKY_GLOBAL_TIMELINE, PaneType.MKY_SOCIAL_TIMELINE,
                PaneType.MKY_USER_NOTES, PaneType.MKY_USER_PINNED_NOTES,
                PaneType.MKY_LIST, PaneType.MKY_CHANNEL, PaneType.MKY_ANTENNA, PaneType.MKY_CLIP,
                PaneType.MKY_EMOJI_REACTIONS, PaneType.MKY_FAVORITE
                    -> {
                    MisskeyFetcher(this@MkyTimelineFragment).fetchAsync(pager, position)
                }
                else -> {
                    logger.ee("未サポートです")
                    // Unsupported panes must clear the spinner themselves, because no fetch will
                    // do it.
                    setSwipeRefreshLayoutRefreshing(false)
                }
            }
        }
    }

    /**
     * Example: a PreviousOrGap pager whose neighbouring position isNextPositionStatus reports as a
     * note, favorite or user-reaction row uses gap mode; any other pager type never does. Unlike
     * doLoadMkyStatus, a running job leaves the spinner untouched.
     */
    open fun startMkyPager(
        data: MkyPagerListData,
        position: Int,
        forceShowGapPositionDialog: Boolean
    ) {
        val context = requireContext()

        // ページャのタイプから直近かどうか判断する
        val pagerType = data.pager.getGuessPagerType()

        logger.dd("untilId[${data.pager.untilId}], since[${data.pager.sinceId}], limit[${data.pager.limit}], pagerType[${pagerType}], position[$position/${viewModel.statusListSize}]")
        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(context, com.fennoria.pf_mst_timeline_fragment.R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        // ページャ直前の位置とタブタイプを調べてギャップ取得かどうかを調べる
        val useGapPositionMode = (pagerType == PagerType.PreviousOrGap && (
                viewModel.isNextPositionStatus(position, ListData.Type.MKY_NOTE) ||
                viewModel.isNextPositionStatus(position, ListData.Type.MKY_FAVORITE) ||
                viewModel.isNextPositionStatus(position, ListData.Type.MKY_USER_REACTION)
                ))
        // Runs on Main because ScrollPosChooser may show a dialog. A null result means the user
        // cancelled, and nothing is fetched.
        lifecycleScope.launch(Dispatchers.Main) {
            val scrollPos =
                ScrollPosChooser(context).getOrSelectByDialog(useGapPositionMode, pagerType, forceShowGapPositionDialog) ?: run {
                    logger.dd("cancel")
                    return@launch
                }

            when (paneType) {
                PaneType.MKY_HOME_TIMELINE, PaneType.MKY_REPLY,
                PaneType.MKY_LOCAL_TIMELINE, PaneType.MKY_GLOBAL_TIMELINE, PaneType.MKY_SOCIAL_TIMELINE,
                PaneType.MKY_USER_NOTES, PaneType.MKY_USER_PINNED_NOTES,
                PaneType.MKY_LIST, PaneType.MKY_CHANNEL, PaneType.MKY_ANTENNA, PaneType.MKY_CLIP,
                PaneType.MKY_EMOJI_REACTIONS, PaneType.MKY_FAVORITE
                    -> {
                    // The row is marked loading and redrawn before the fetch, so it shows progress
                    // at once.
                    data.pagerLoading = true
                    notifyPagerItemChanged(position)
                    MisskeyFetcher(this@MkyTimelineFragment).fetchAsync(
                        data.pager,
                        scrollPos
                    )
                }
                // Search panes only log here.
                PaneType.MKY_SEARCH -> logger.dd("実装済み")
                else -> {
                    logger.ee("未サポートです")
                }
            }
        }
    }

    /**
     * The download starts only after WRITE_EXTERNAL_STORAGE is granted. The three callbacks cover
     * rationale, denial and never-ask-again. A URL matching an attached file that guesses as video
     * goes to the video downloader with the file's type. A non-video match, or no match at all,
     * falls through to the image download.
     */
    fun saveImageOrVideoWithCheck(imageUrl: String, note: Note) {
        constructPermissionsRequest(
            "android.permission.WRITE_EXTERNAL_STORAGE",
            onShowRationale = this::showRationaleForExternalStorage,
            onPermissionDenied = this::showDeniedForExternalStorage,
            onNeverAskAgain = this::showNeverAskForExternalStorage,
        ) {
            note.files.find { it.url == imageUrl }?.let { attachedFile ->
                val renderMediaType = attachedFile.guessRenderMediaType()
                if (renderMediaType == RenderMediaEntity.Type.Video) {
                    MediaDownloadWorker.startVideoDownload(requireActivity(), logger, attachedFile.url, attachedFile.type)
                    return@constructPermissionsRequest
                }
            }

            // Reached for every URL that is not a matched video, and uses the URL exactly as
            // given.
            MediaDownloadWorker.startImageDownload(requireActivity(), logger, imageUrl)
        }.launch()
    }
}
