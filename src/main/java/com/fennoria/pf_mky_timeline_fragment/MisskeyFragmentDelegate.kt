/*
 * Routes taps and long presses on Misskey timeline rows to actions: user timelines for thumbnails,
 * tap-ex gestures or context menus for notes and favorites, a user menu dialog, and handling of
 * URLs tapped inside note text. Each row is a ListData whose type decides which typed subclass it
 * is cast to, and getDataTargetMkyUser and resolveNote pull the user or note out of it. The note
 * and favorite handlers first let TimelineTapExDetector consume the gesture through
 * MisskeyActionTapExDispatcher, and show a presenter's menu only when it declines. No state is
 * kept here beyond the wrapped fragment, from which every presenter is built afresh on each call.
 */
package com.fennoria.pf_mky_timeline_fragment

import android.net.Uri
import android.view.View

import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.MkyFavoriteListData
import com.fennoria.db_api.listdata.MkyNoteListData
import com.fennoria.db_api.listdata.MkyNotificationListData
import com.fennoria.db_api.listdata.MkyUserListData
import com.fennoria.db_api.listdata.MkyUserReactionListData
import com.fennoria.domain.TPIcons
import com.fennoria.domain_fediverse.getRenotedNoteOrNote
import com.fennoria.domain_fediverse.toScreenNameWIN
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_mky_timeline_fragment.presenter.ShowMkyEmojiReactionDirectActionConfirmDialogPresenter
import com.fennoria.pf_mky_timeline_fragment.presenter.ShowMkyEmojiReactionMenuPresenter
import com.fennoria.pf_mky_timeline_fragment.presenter.ShowMkyFavoriteLongClickMenuPresenter
import com.fennoria.pf_mky_timeline_fragment.presenter.ShowMkyNoteClickMenuPresenter
import com.fennoria.pf_mky_timeline_fragment.presenter.ShowMkyNoteLongClickMenuPresenter
import com.fennoria.pf_mky_timeline_fragment.presenter.ShowMkyUserClickMenuPresenter
import com.fennoria.pf_mky_timeline_fragment.presenter.ShowMkyUserTimelinePresenter
import com.fennoria.pf_mst_timeline_fragment.R
import com.fennoria.pf_mst_timeline_fragment.presenter.ShowMkyHashtagSearchActivityPresenter
import com.fennoria.pf_timeline_fragment_impl.presenter.MuteUserPresenter
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineTapExDetector

import java.util.LinkedList

import jp.quasatro.util.StringUtil
import jp.quasatro.util.TkConfig

import misskey4j.api.response.i.IFavoritesResponse
import misskey4j.entity.Note
import misskey4j.entity.User

class MisskeyFragmentDelegate(
    private val fragment: MkyTimelineFragment,
) {
    private val logger = fragment.logger

    /**
     * Checks whether a tapped URL is a hashtag page of the note returned by getRenotedNoteOrNote
     * and, if so, opens hashtag search instead of a browser. Returns false when the note has no
     * tags or none match.
     */
    private fun _treatMkySingleTapUrl(url: String, note: Note): Boolean {
        fragment.logger.dd("url[$url]")
        val renotedOrQuotedNote = note.getRenotedNoteOrNote()
        renotedOrQuotedNote.tags?.forEach { hashtag ->
            val host =
                renotedOrQuotedNote.user?.host ?: fragment.pagerFragmentViewModel.tabAccountIdWIN.instanceName
            val hashtagUrl = "https://$host/tags/$hashtag"
            val hashtagUrlEncoded = "https://$host/tags/${StringUtil.urlEncodeNN(hashtag)}"
            if (hashtagUrl.equals(url, true) ||
                hashtagUrlEncoded.equals(url, true)
            ) {
                fragment.logger.dd("ハッシュタグURLなので検索Activityを開く")
                ShowMkyHashtagSearchActivityPresenter(fragment).showHashtagSearchActivity(hashtag, url)
                // forEach is inline, so this returns from the whole method at the first matching
                // tag.
                return true
            }
        }

        return false
    }

    /**
     * Finds the user a row is about, or null for other row types or missing data, in which case
     * the thumbnail handlers do nothing. Only note rows are unwrapped through
     * getRenotedNoteOrNote; favorite and reaction rows use their note's user directly.
     */
    private fun getDataTargetMkyUser(rowData: ListData): User? {
        return when (rowData.type) {
            ListData.Type.MKY_NOTE -> {
                val listData = rowData.castAs(MkyNoteListData::class.java)
                listData.note?.getRenotedNoteOrNote()?.user
            }
            ListData.Type.MKY_FAVORITE -> {
                val listData = rowData.castAs(MkyFavoriteListData::class.java)
                listData.favorite?.note?.user
            }
            ListData.Type.MKY_USER_REACTION -> {
                val listData = rowData.castAs(MkyUserReactionListData::class.java)
                listData.userReaction?.note?.user
            }
            ListData.Type.MKY_NOTIFICATION -> {
                val listData = rowData.castAs(MkyNotificationListData::class.java)
                listData.notification.let {
                    // A notification's own user is preferred, falling back to the author of its
                    // note.
                    it?.user ?: it?.note?.user
                }
            }
            ListData.Type.MKY_USER -> {
                val listData = rowData.castAs(MkyUserListData::class.java)
                listData.user
            }
            else -> {
                null
            }
        }
    }

    fun onClickThumbnail(rowData: ListData) {
        getDataTargetMkyUser(rowData)?.let { user ->
            ShowMkyUserTimelinePresenter(fragment).showUserTimeline(
                ScreenNameMkyUserWIN(user, fragment.tabAccountIdWIN.instanceName), true
            )
        }
    }

    /**
     * Returns true even when no user is found, so the long press is always consumed; it differs
     * from onClickThumbnail only in passing false.
     */
    fun onLongClickThumbnail(rowData: ListData): Boolean {
        getDataTargetMkyUser(rowData)?.let { user ->
            ShowMkyUserTimelinePresenter(fragment)
                .showUserTimeline(
                    ScreenNameMkyUserWIN(user, fragment.tabAccountIdWIN.instanceName),
                    false
                )
        }
        return true
    }

    fun onMkyFavoriteLongClickLogic(view: View, favorite: IFavoritesResponse?): Boolean {
        // A null favorite is treated as handled so no menu opens.
        if (favorite == null) {
            return true
        }
        val targetEntityNote = (favorite.note)
        val targetNote = targetEntityNote?.getRenotedNoteOrNote()
        val targetUser = targetNote?.user
        // The && skips the tap-ex detector entirely when the favorite has no note, going straight
        // to the menu presenter.
        if (targetNote != null &&
            TimelineTapExDetector(fragment).doTapEx(view, true) {
                // The dispatcher gets the favorite's own note, the unwrapped note, its author and
                // the favorite id as the reload target.
                MisskeyActionTapExDispatcher(
                    fragment,
                    favorite.note,
                    targetNote,
                    targetUser,
                    favorite.id
                ).doAction(it)
            }
        ) {
            return true
        }
        // Reached when the detector did not consume the gesture; the presenter's result becomes
        // the long-click result.
        return ShowMkyFavoriteLongClickMenuPresenter(fragment).show(favorite, targetNote, targetUser)
    }

    /**
     * Same flow as onMkyFavoriteLongClickLogic, but for a note with a caller-supplied reload
     * target id.
     */
    fun onMkyNoteLongClickLogic(view: View, note: Note?, reloadTargetId: String): Boolean {
        if (note == null) {
            return true
        }
        val targetEntityNote = note.getRenotedNoteOrNote()
        val targetUser = targetEntityNote.user
        if (TimelineTapExDetector(fragment).doTapEx(view, true) {
                MisskeyActionTapExDispatcher(fragment, note, targetEntityNote, targetUser, reloadTargetId).doAction(it)
            }) {
            return true
        }
        return ShowMkyNoteLongClickMenuPresenter(fragment).show(note, targetEntityNote, targetUser)
    }

    fun onMkyUserClickLogic(rowData: ListData) {
        // The row is cast without a type check, so callers must pass only MKY_USER rows.
        val row = rowData.castAs(MkyUserListData::class.java)
        val user = row.user
        ShowMkyUserClickMenuPresenter(fragment).show(user)
    }

    /**
     * Shows a dialog titled with the user's screen name offering scroll to top, scroll to bottom
     * and mute. Every path returns true, including a null user, a null screen name or a fragment
     * with no activity, where nothing is shown.
     */
    fun onMkyUserLongClickLogic(user: User?): Boolean {
        if (user == null) {
            return true
        }
        val win = user.toScreenNameWIN(
            fragment.tabAccountIdWIN.instanceName
        ) ?: return true
        val activity = fragment.activity ?: return true
        val alertDialogBuilder = activity.createIconAlertDialogBuilderFromIconProvider()
        alertDialogBuilder.setTitle("@$win")
        alertDialogBuilder.addMenu(R.string.menu_scroll_to_top, TPIcons.scrollToTop) {
            fragment.pagerFragmentViewModel.scrollToTop()
        }
        alertDialogBuilder.addMenu(R.string.menu_scroll_to_bottom, TPIcons.scrollToBottom) {
            fragment.pagerFragmentViewModel.scrollToBottom()
        }
        alertDialogBuilder.addMenu(R.string.menu_mute, TPIcons.mute) {
            MuteUserPresenter(fragment).confirmMastodonOrMisskeyUserMute(win)
        }
        // The extra entry carrying the user id is added only while debug mode is on.
        if (TkConfig.debugMode.value) {
            alertDialogBuilder.addMenu(fragment.getString(R.string.menu_debug) + ":userId[${user.id}]", TPIcons.debugInfo) {
                return@addMenu
            }
        }
        alertDialogBuilder.create().show()
        return true
    }

    fun onNoteClickLogic(rowData: ListData, view: View) {
        val row = rowData.castAs(MkyNoteListData::class.java)
        // Rows without a note are ignored.
        val targetEntityNote = row.note ?: return
        val renoteOrQuote = targetEntityNote.getRenotedNoteOrNote()
        val targetUser = renoteOrQuote.user
        // Plain clicks pass no menu tag and use the row's id as the reload target.
        onNoteClickLogicIn(targetEntityNote, renoteOrQuote, targetUser, view, null, rowData.id)
    }

    fun onNoteClickLogicIn(
        note: Note,
        targetNote: Note,
        user: User?,
        view: View,
        menuTag: String?,
        reloadTargetId: String
    ) {
        // Unlike the long-click paths, the detector is called with false here.
        if (TimelineTapExDetector(fragment).doTapEx(view, false) {
                MisskeyActionTapExDispatcher(fragment, note, targetNote, user, reloadTargetId).doAction(it)
            }) {
            return
        }
        // The time taken to show the menu is measured and logged.
        val start = System.currentTimeMillis()
        ShowMkyNoteClickMenuPresenter(fragment).show(note, targetNote, user, menuTag, reloadTargetId)
        logger.ddWithElapsedTime("shown [{elapsed}ms]", start)
    }

    /**
     * TextViewのURL部分シングルタップ時の処理
     */
    fun onTextViewSingleTapURL(
        url: String,
        adapterPosition: Int,
        mDataSet: LinkedList<ListData>,
    ) {
        // Out-of-range positions, and rows without a note, skip every special case and fall
        // through to the external browser.
        if (adapterPosition >= 0 && adapterPosition < mDataSet.size) {
            val adapterData = mDataSet[adapterPosition]
            logger.dd("$adapterPosition, type[" + adapterData.type + "]")
            val uri: Uri = Uri.parse(url)
            val note = resolveNote(adapterData)
            if (note == null) {
                // 未対応
            } else {
                logger.dd("$url for note")
                // Hashtag links are checked before direct-action links.
                if (_treatMkySingleTapUrl(url, note)) {
                    return
                }

                // Links with this fixed prefix are direct actions whose query parameters pick the
                // branch: addReaction opens the picker, showMoreReactions with noteId expands the
                // list, and noteId with emojiName asks for confirmation. Every such link returns
                // without opening a browser, even when parameters are missing.
                if (url.startsWith("https://www.app-host.example/emoji-reaction-direct-action/")) {
                    if (uri.getQueryParameter("addReaction") != null) {
                        // 絵文字リアクションのダイレクトアクション(タップ)を開く: 新規追加
                        logger.dd("絵文字リアクションのダイレクトアクション(タップ)を開く: 新規追加")
                        ShowMkyEmojiReactionMenuPresenter(fragment).startEmojiReactionPicker(note, adapterData.id)
                        return
                    } else {
                        val noteId = uri.getQueryParameter("noteId")
                        if (uri.getQueryParameter("showMoreReactions") != null && noteId != null) {
                            logger.dd("絵文字リアクションを「もっと見る」")
                            fragment.showAllReactions(noteId)
                            // The row is redrawn so the expanded reactions appear.
                            fragment.mAdapter?.notifyItemChanged(adapterPosition)
                            fragment.viewModel.mLastTimelineNotifiedToStopAnimationAt = System.currentTimeMillis()
                            return
                        } else {
                            val emojiName = uri.getQueryParameter("emojiName")
                            // The host parameter may be null and is passed on as is.
                            val host = uri.getQueryParameter("host")
                            if (noteId != null && emojiName != null) {
                                logger.dd("絵文字リアクションのダイレクトアクション(タップ)を開く: $emojiName")
                                ShowMkyEmojiReactionDirectActionConfirmDialogPresenter(fragment)
                                    .showEmojiReactionConfirmDialogIfNeeded(note, emojiName, host, adapterData.id)
                            } else {
                                // Only logged; no fallback action is taken.
                                logger.ee("noteId or emojiName is null: [$noteId, $emojiName]")
                            }
                            return
                        }
                    }
                }
            }
        }

        // Reached for any URL that no branch above handled.
        logger.dd("該当しなかったので外部ブラウザを開く")
        fragment.fennoRiaActivity?.openExternalBrowser(url)
    }

    /**
     * Returns the note a row carries without unwrapping renotes, unlike getDataTargetMkyUser. User
     * rows and all other types give null, as do rows whose inner data is missing.
     */
    fun resolveNote(data: ListData): Note? {
        return when (data.type) {
            ListData.Type.MKY_NOTE -> {
                val row = data.castAs(MkyNoteListData::class.java)
                row.note
            }
            ListData.Type.MKY_FAVORITE -> {
                val row = data.castAs(MkyFavoriteListData::class.java)
                row.favorite?.note
            }
            ListData.Type.MKY_USER_REACTION -> {
                val row = data.castAs(MkyUserReactionListData::class.java)
                row.userReaction?.note
            }
            ListData.Type.MKY_NOTIFICATION -> {
                val row = data.castAs(MkyNotificationListData::class.java)
                // Only the notification's note is used, so a notification without one gives null.
                row.notification?.note
            }
            else -> {
                // 未対応
                null
            }
        }
    }
}
