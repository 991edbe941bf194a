/*
 * Routes taps and long presses on Misskey timeline rows to presenters that open user timelines,
 * menus, dialogs or hashtag searches. Each handler first resolves the row's ListData to a note or
 * user by its type and unwraps renotes with getRenotedNoteOrNote. Note handlers then offer the
 * gesture to TimelineTapExDetector, and the matching presenter runs only when the detector does
 * not consume it. The instance name, view models, adapter and activity all come from f. A link tap
 * that matches neither a hashtag nor an emoji-reaction action falls back to the external browser.
 */
package com.fennoria.pf_fediverse.mky_timeline

import android.net.Uri
import android.view.View
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addMenuByAction
import com.fennoria.db_api.listdata.MkyFavoriteListData
import com.fennoria.db_api.listdata.MkyNoteListData
import com.fennoria.db_api.listdata.MkyNotificationListData
import com.fennoria.db_api.listdata.MkyUserListData
import com.fennoria.db_api.listdata.MkyUserReactionListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.TPIcons
import com.fennoria.domain_fediverse.getRenotedNoteOrNote
import com.fennoria.domain_fediverse.toScreenNameWIN
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.presenter.MuteUserPresenter
import com.fennoria.pf_fediverse.mky_timeline.presenter.ShowMkyEmojiReactionDirectActionConfirmDialogPresenter
import com.fennoria.pf_fediverse.mky_timeline.presenter.ShowMkyEmojiReactionMenuPresenter
import com.fennoria.pf_fediverse.mky_timeline.presenter.ShowMkyFavoriteLongClickMenuPresenter
import com.fennoria.pf_fediverse.mky_timeline.presenter.ShowMkyNoteClickMenuPresenter
import com.fennoria.pf_fediverse.mky_timeline.presenter.ShowMkyNoteLongClickMenuPresenter
import com.fennoria.pf_fediverse.mky_timeline.presenter.ShowMkyUserClickMenuPresenter
import com.fennoria.pf_fediverse.mky_timeline.presenter.ShowMkyUserReactionLongClickMenuPresenter
import com.fennoria.pf_fediverse.mky_timeline.presenter.ShowMkyUserTimelinePresenter
import com.fennoria.pf_fediverse.mst_timeline.presenter.ShowMkyHashtagSearchActivityPresenter
import com.fennoria.pf_legacy_timeline.timeline.TimelineTapExDetector
import com.fennoria.public_resource.R
import java.util.LinkedList
import jp.quasatro.util.StringUtil
import jp.quasatro.util.TkConfig
import misskey4j.api.response.i.IFavoritesResponse
import misskey4j.api.response.notes.UsersReactionsResponse
import misskey4j.entity.Note
import misskey4j.entity.User

/**
 * Holds no state of its own besides f and its logger, and every handler builds fresh presenter
 * instances, so handlers can be called in any order.
 */
class MisskeyFragmentDelegate(private val f: MkyTimelineFragment) {

    private val logger = f.logger

    /**
     * The user comes from getDataTargetMkyUser and is paired with the tab account's instance name;
     * a row with no resolvable user does nothing.
     */
    fun onClickThumbnail(rowData: ListData) {
        val targetUser = getDataTargetMkyUser(rowData)
        targetUser?.let {
            ShowMkyUserTimelinePresenter(f).showUserTimeline(
                ScreenNameMkyUserWIN(it, f.tabAccountIdWIN.instanceName),
                true
            )
        }
    }

    /**
     * Same as onClickThumbnail but passes false as the second argument, and always returns true so
     * the long press counts as handled even when no user was found.
     */
    fun onLongClickThumbnail(rowData: ListData): Boolean {
        val targetUser = getDataTargetMkyUser(rowData)
        targetUser?.let {
            ShowMkyUserTimelinePresenter(f).showUserTimeline(
                ScreenNameMkyUserWIN(it, f.tabAccountIdWIN.instanceName),
                false
            )
        }
        return true
    }

    /**
     * For notes, the author of the renoted note is returned when the row is a renote. For
     * notifications, the notification's own user wins and the note author is only the fallback.
     * Any other row type yields null.
     */
    private fun getDataTargetMkyUser(data: ListData): User? {
        return when (data.type) {
            ListData.Type.MKY_NOTE -> {
                val mkyNoteData = data.castAs(MkyNoteListData::class.java)
                mkyNoteData.note?.let { getRenotedNoteOrNote(it).user }
            }
            ListData.Type.MKY_FAVORITE -> {
                val mkyFavoriteData = data.castAs(MkyFavoriteListData::class.java)
                mkyFavoriteData.favorite?.note?.user // お気に入りしたユーザーではなく、ノートのユーザー
            }
            ListData.Type.MKY_USER_REACTION -> {
                val mkyUserReactionData = data.castAs(MkyUserReactionListData::class.java)
                mkyUserReactionData.userReaction?.note?.user // リアクションしたユーザーではなく、リアクション対象のノートのユーザー
            }
            ListData.Type.MKY_NOTIFICATION -> {
                val mkyNotificationData = data.castAs(MkyNotificationListData::class.java)
                mkyNotificationData.notification?.user
                    ?: mkyNotificationData.notification?.note?.user
            }
            ListData.Type.MKY_USER -> data.castAs(MkyUserListData::class.java).user
            else -> null
        }
    }

    /**
     * A null favorite is treated as handled. The tap-ex detector is only tried when the favorite
     * has a note; the dispatcher gets the raw note, its unwrapped form, that form's author and the
     * favorite id as reload target. Otherwise the menu presenter decides the result and may
     * receive a null note and user.
     */
    fun onMkyFavoriteLongClickLogic(view: View, data: IFavoritesResponse?): Boolean {
        data ?: return true

        val noteOrRenoteBase = data.note?.let {
            getRenotedNoteOrNote(it)
        }
        val noteUser = noteOrRenoteBase?.user
        if (noteOrRenoteBase != null) {
            if (
                TimelineTapExDetector(f).doTapEx(view, true) {
                    MisskeyActionTapExDispatcher(f, data.note, noteOrRenoteBase, noteUser, data.id).doAction(it)
                }
            ) return true
        }

        return ShowMkyFavoriteLongClickMenuPresenter(f).show(data, noteOrRenoteBase, noteUser)
    }

    /**
     * Null note counts as handled. Unlike the favorite handler, the note is never null past this
     * point, so the detector is always tried before the long-click menu.
     */
    fun onMkyNoteLongClickLogic(view: View, note: Note?, reloadTargetId: String): Boolean {
        note ?: return true

        val noteOrRenoteBase = getRenotedNoteOrNote(note)
        val noteUser = noteOrRenoteBase.user
        if (
            TimelineTapExDetector(f).doTapEx(view, true) {
                MisskeyActionTapExDispatcher(f, note, noteOrRenoteBase, noteUser, reloadTargetId).doAction(it)
            }
        ) return true

        return ShowMkyNoteLongClickMenuPresenter(f).show(note, noteOrRenoteBase, noteUser)
    }

    /**
     * The row is cast without checking its type, and the possibly null user is handed to the
     * click-menu presenter unchanged.
     */
    fun onMkyUserClickLogic(data: ListData) {
        val user = data.castAs(MkyUserListData::class.java).user
        ShowMkyUserClickMenuPresenter(f).show(user)
    }

    /**
     * Always returns true. No dialog appears when the user is null, the screen name cannot be
     * built for the tab's instance, or the activity is gone. The dialog title is "@" plus the
     * screen name, and the debug-only entry only shows the user id in its label.
     */
    fun onMkyUserLongClickLogic(user: User?): Boolean {
        if (user != null) {
            val screenNameWIN = user.toScreenNameWIN(f.tabAccountIdWIN.instanceName)
            screenNameWIN ?: return true
            val activity = f.activity ?: return true
            val builder = createIconAlertDialogBuilderFromIconProvider(activity)
            builder.setTitle("@$screenNameWIN")
            builder.addMenuByAction(MenuActionType.ScrollToTop) {
                f.pagerFragmentViewModel.scrollToTop()
            }
            builder.addMenuByAction(MenuActionType.ScrollToBottom) {
                f.pagerFragmentViewModel.scrollToBottom()
            }
            builder.addMenuByAction(MenuActionType.Mute) {
                MuteUserPresenter(f).confirmMastodonOrMisskeyUserMute(screenNameWIN)
            }
            if (TkConfig.debugMode) {
                builder.addMenu(MenuIcon(TPIcons.debugInfo),
                    f.getString(R.string.menu_debug) + ":userId[" + user.id + "]"
                ) {
                }
            }
            builder.create().show()
        }
        return true
    }

    /**
     * Both the reaction row and its note must be present, otherwise the press is swallowed. The
     * original note, not the unwrapped one, goes to the menu together with the row data.
     */
    fun onMkyUserReactionLongClickLogic(view: View, data: UsersReactionsResponse?, reloadTargetId: String): Boolean {
        data ?: return true

        val note = data.note
        note ?: return true

        val noteOrRenoteBase = getRenotedNoteOrNote(note)
        val noteUser = noteOrRenoteBase.user
        if (
            TimelineTapExDetector(f).doTapEx(view, true) {
                MisskeyActionTapExDispatcher(f, note, noteOrRenoteBase, noteUser, reloadTargetId).doAction(it)
            }
        ) return true

        return ShowMkyUserReactionLongClickMenuPresenter(f).show(
            data, note, noteOrRenoteBase, noteUser
        )
    }

    /**
     * A row without a note is ignored. The row id becomes the reload target and no reaction
     * message is passed.
     */
    fun onNoteClickLogic(data: ListData, view: View) {
        val note = data.castAs(MkyNoteListData::class.java).note ?: return
        val noteOrRenoteBase = getRenotedNoteOrNote(note)
        onNoteClickLogicIn(note, noteOrRenoteBase, noteOrRenoteBase.user, view, null, data.id)
    }

    /**
     * Long-press handlers call doTapEx with true, while this click path calls it with false. The
     * elapsed time logged below covers only building and showing the click menu.
     */
    fun onNoteClickLogicIn(data: Note, note: Note, noteUser: User?, view: View, eReactionMessage: String?, reloadTargetId: String) {
        if (
            TimelineTapExDetector(f).doTapEx(view, false) {
                MisskeyActionTapExDispatcher(f, data, note, noteUser, reloadTargetId).doAction(it)
            }
        ) return

        val start = System.currentTimeMillis()

        ShowMkyNoteClickMenuPresenter(f).show(data, note, noteUser, eReactionMessage, reloadTargetId)

        logger.ddWithElapsedTime("shown [{elapsed}ms]", start)
    }

    /**
     * Out-of-range positions and rows that resolveNote maps to null skip every special case and go
     * straight to the external browser.
     */
    fun onTextViewSingleTapURL(url: String, position: Int, items: LinkedList<ListData>) {
        if (position >= 0 && position < items.size) {
            val data = items[position]
            logger.dd {"$position, type[${data.type}]"}
            val uri = Uri.parse(url)

            resolveNote(data)?.let { note ->
                logger.dd { "$url for note" }

                // ハッシュタグURLなら検索を開く
                if (_treatMkySingleTapUrl(url, note)) return

                // 絵文字リアクションアクション系
                if (url.startsWith("https://www.app.example/emoji-reaction-direct-action/")) {
                    // [追加]
                    val addReaction = uri.getQueryParameter("addReaction")
                    // An addReaction parameter is checked first, so it opens the picker whatever
                    // other parameters the link carries.
                    if (addReaction != null) {
                        logger.dd { "絵文字リアクションのダイレクトアクション(タップ)を開く: 新規追加" }
                        ShowMkyEmojiReactionMenuPresenter(f).startEmojiReactionPicker(note, data.id)
                        return
                    }

                    // [もっと見る]
                    val noteId = uri.getQueryParameter("noteId")
                    val showMoreReactions = uri.getQueryParameter("showMoreReactions")
                    // Both showMoreReactions and noteId are required. Only the tapped position is
                    // rebound afterwards, and animation is paused through the view model.
                    if (showMoreReactions != null && noteId != null) {
                        logger.dd { "絵文字リアクションを「もっと見る」" }
                        f.showAllReactions(noteId)
                        f.mAdapter?.notifyItemChanged(position)
                        f.viewModel.stopAnimationSomeSeconds()
                        return
                    }

                    // [絵文字]
                    val emojiName = uri.getQueryParameter("emojiName")
                    val emojiHost = uri.getQueryParameter("host")
                    // The host parameter is optional, but noteId and emojiName are required. Even
                    // when they are missing, the method returns here, so a reaction-action link
                    // never reaches the browser.
                    if (noteId == null || emojiName == null) {
                        logger.ee("noteId or emojiName is null: [$noteId, $emojiName]")
                        return
                    }
                    logger.dd { "絵文字リアクションのダイレクトアクション(タップ)を開く: $emojiName" }
                    ShowMkyEmojiReactionDirectActionConfirmDialogPresenter(f).showEmojiReactionConfirmDialogIfNeeded(note, emojiName, emojiHost, data.id)

                    return
                }
            }

        }

        // 該当しなかった
        logger.dd { "該当しなかったので外部ブラウザを開く" }
        // Reached for unmatched links, rows without notes and out-of-range positions. The safe
        // call means nothing opens once the activity is gone.
        f.fennoRiaActivity?.openExternalBrowser(url)
    }

    private fun _treatMkySingleTapUrl(url: String, orgNote: Note): Boolean {
        logger.dd { "url[$url]" }
        val note = getRenotedNoteOrNote(orgNote)

        // #hashtag
        note.tags?.forEach { hashtag ->
            val instanceName = note.user?.host ?: f.pagerFragmentViewModel.tabAccountIdWIN.instanceName
            val hashtagUrl = "https://$instanceName/tags/$hashtag"
            // URLエンコードした形式でも比較する
            val encodedHashtagUrl = "https://$instanceName/tags/${StringUtil.urlEncodeNN(hashtag)}"
            if (hashtagUrl.equals(url, ignoreCase = true) || encodedHashtagUrl.equals(url, ignoreCase = true)) {
                logger.dd { "ハッシュタグURLなので検索Activityを開く" }
                ShowMkyHashtagSearchActivityPresenter(f).showHashtagSearchActivity(hashtag, url)
                return true
            }
        }

        return false
    }

    /**
     * Returns the note as stored, without unwrapping renotes, so callers unwrap it themselves.
     * User rows and unknown types give null, which means links in user rows always open the
     * browser.
     */
    fun resolveNote(data: ListData): Note? {
        return when (data.type) {
            ListData.Type.MKY_NOTE -> data.castAs(MkyNoteListData::class.java).note
            ListData.Type.MKY_FAVORITE -> data.castAs(MkyFavoriteListData::class.java).favorite?.note
            ListData.Type.MKY_USER_REACTION -> data.castAs(MkyUserReactionListData::class.java).userReaction?.note
            ListData.Type.MKY_NOTIFICATION -> data.castAs(MkyNotificationListData::class.java).notification?.note
            else -> {
                null
            }
        }
    }

}
