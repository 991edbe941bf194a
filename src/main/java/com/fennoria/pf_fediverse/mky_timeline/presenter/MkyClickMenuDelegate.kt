/*
 * Fills an IconAlertDialogBuilder with the user, hashtag and URL/media entries of the click menu
 * for a Misskey note. Each entry's main tap opens a timeline, search, media viewer or browser and
 * then closes the dialog through safeCloseCurrentDialog, while the right icon, where set, opens a
 * submenu instead. mData.userScreenNamesHash records every screen name with host already shown, so
 * a user appears only once across the poster, mentions, renote user and quoted user. The set is
 * never cleared here, so it lasts as long as this delegate instance.
 */
package com.fennoria.pf_fediverse.mky_timeline.presenter

import android.content.Context
import android.text.SpannableStringBuilder

import com.fennoria.core_fediverse.mediaurldispatcher.getRenderMediaEntitiesFromMkyNote
import com.fennoria.core_fediverse.repository.MkyUserRepository
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.FuncColor
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.TPIcons
import com.fennoria.domain_fediverse.FediverseDBCache
import com.fennoria.domain_fediverse.getRenotedNoteOrNote
import com.fennoria.domain_fediverse.getScreenName
import com.fennoria.domain_fediverse.getScreenNameWithHost
import com.fennoria.domain_fediverse.isRenote
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.IconItem
import com.fennoria.icon_api.MenuIcon
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_fediverse.MediaUrlPresenterMisskeyWrapper
import com.fennoria.pf_fediverse.mky_timeline.MisskeyFragmentViewModel
import com.fennoria.pf_fediverse.mky_timeline.ScreenNameMkyUserWIN
import com.fennoria.pf_fediverse.mst_timeline.presenter.ShowMkyHashtagSearchActivityPresenter
import com.fennoria.pf_fediverse.mst_timeline.presenter.ShowMkyHashtagSubActionMenuPresenter
import com.fennoria.public_resource.R
import com.fennoria.shared_api.RenderMediaEntity
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.appendWith

import jp.quasatro.util.MyLogger

import misskey4j.entity.Note
import misskey4j.entity.User

/**
 * Misskey clickMenu 用デリゲートクラス
 */
class MkyClickMenuDelegate(
    private val f: PagerFragmentImpl,
    private val misskeyFragmentViewModel: MisskeyFragmentViewModel
) {
    private val logger: MyLogger = f.logger

    /**
     * Holds the screen names with host (from getScreenNameWithHost) that already have a user entry
     * in the menu.
     */
    inner class ClickMenuData {
        var userScreenNamesHash = HashSet<String>()
    }

    /**
     * The one shared instance that every add method reads and writes for duplicate checks.
     */
    private val mData = ClickMenuData()

    /**
     * Builds a user entry and returns it so the caller can attach a right icon. The avatar comes
     * from the given user, or from the local cache when the user is null. The left color label
     * comes from ColorLabel.getUserColor keyed by instance and userId.
     */
    private fun addUserIconItem(
        builder: IconAlertDialogBuilder,
        context: Context,
        win: ScreenNameWIN,
        userId: String,
        mkyUser: User?,
        action: () -> Unit
    ): IconItem {
        val title = SpannableStringBuilder()
        title.append("@${win.screenName}")
        // The host is shown only for users on another instance. For example, user alice on
        // b.example seen from a tab on a.example gives "@alice" followed by a smaller
        // "@b.example"; a user on a.example gives just "@alice".
        if (win.instanceName != f.tabAccountIdWIN.instanceName) {
            title.appendWith("@${win.instanceName}").relativeSize(0.8f)
        }

        // The user is looked up by userId in the local cache only when no User object was passed
        // in.
        val profileMkyUser = mkyUser ?: MkyUserRepository(logger, f.tabAccountIdWIN).getFromLocalCache(userId, true)

        val color = ColorLabel.getUserColorOrDefaultMenuColor(f.tabAccountIdWIN.instanceName, userId, FuncColor.view)
        val item = builder.addMenu(MenuIcon(TPIcons.profile.icon, color), title, action)
        item.setLeftColorLabel(ColorLabel.getUserColor(f.pagerFragmentViewModel.tabAccountInstanceName, userId))
        item.setLeftIconUrl(profileMkyUser?.avatarUrl)
        item.setLeftIconRounded(TPConfig.useRoundedThumbnail.value)
        return item
    }

    /**
     * A null list adds nothing. Only mentioned users found in FediverseDBCache by id get an entry;
     * ids not found are logged and skipped.
     */
    private fun addMentionUsers(builder: IconAlertDialogBuilder, mentionUserIds: List<String>?) {
        if (null == mentionUserIds) {
            return
        }

        for (mentionUserId in mentionUserIds) {
            val mentionUser = FediverseDBCache.sMkyUserCacheByUserId.get(mentionUserId)
            if (null != mentionUser) {
                logger.dd { "mentionUserId[$mentionUserId] => screenName[${mentionUser.getScreenName()}]" }
                val sn = mentionUser.getScreenNameWithHost()
                // Skips users already listed, so a mention of the note's own poster adds no second
                // entry.
                if (mData.userScreenNamesHash.contains(sn)) continue
                val win = makeScreenNameUser(mentionUser)
                mData.userScreenNamesHash.add(sn)
                addUserMenuWithRightIconByScreenNameUser(builder, win)
            } else {
                logger.dd { "mentionUserId[$mentionUserId] => not found" }
            }
        }
    }

    /**
     * Tapping opens the user's timeline and closes the dialog. The right icon opens the user
     * submenu and leaves the dialog open.
     */
    private fun addUserMenuWithRightIconByScreenNameUser(
        builder: IconAlertDialogBuilder,
        win: ScreenNameMkyUserWIN
    ) {
        addUserIconItem(builder, f.requireContext(), win.screenNameWIN, win.userId, win.user) {
            logger.dd { "click: -> [${win.screenNameWIN}]" }
            ShowMkyUserTimelinePresenter(f).showUserTimeline(win, false)
            f.safeCloseCurrentDialog()
        }.setRightIcon {
            logger.dd { "right icon click -> [${win.screenNameWIN}]" }
            ShowMkyUserSubMenuPresenter(f, misskeyFragmentViewModel).showUserSubMenu(win)
        }
    }

    private fun makeScreenNameUser(mentionUser: User): ScreenNameMkyUserWIN {
        return ScreenNameMkyUserWIN(mentionUser, f.tabAccountIdWIN.instanceName)
    }

    /**
     * Adds one entry per tag, and none when tags is null. A tap opens the hashtag search and
     * closes the dialog, while the right icon opens the hashtag submenu.
     */
    fun addHashtagItems(ab: IconAlertDialogBuilder, note: Note) {
        val tags = note.tags
        if (tags != null) {
            for (hashtag in tags) {
                ab.addMenu(MenuIcon(TPIcons.searchHashtag), "#$hashtag") {
                    ShowMkyHashtagSearchActivityPresenter(f).showHashtagSearchActivity(hashtag, null)
                    f.safeCloseCurrentDialog()
                }.setRightIcon {
                    ShowMkyHashtagSubActionMenuPresenter(f).showHashtagMenu(hashtag)
                }
            }
        }
    }

    /**
     * Adds nothing when the fragment has no fennoRiaActivity. The index follows the order of the
     * dispatcher's list and is passed on so the viewer opens the tapped media.
     */
    fun addURLMediaItems(ab: IconAlertDialogBuilder, note: Note) {
        val fennoRiaActivity = f.fennoRiaActivity ?: return
        f.mediaUrlDispatcher.getRenderMediaEntitiesFromMkyNote(note).forEachIndexed { index, renderMediaEntity ->

            logger.dd { "url menu[${renderMediaEntity.url}]" }

            // The label is the alt text when it is non-empty. Otherwise it is the URL, so an alt
            // text of "" shows the URL.
            var urlText: CharSequence = renderMediaEntity.extAltText?.let {
                if (it.length > 0) it else null
            } ?: renderMediaEntity.url

            // Media types get a picture icon with a thumbnail loaded from the URL and a submenu on
            // the right icon. Web and Unknown links open in the external browser and show the
            // site's favicon.
            when (renderMediaEntity.type) {
                RenderMediaEntity.Type.Video,
                RenderMediaEntity.Type.AnimatedGif,
                RenderMediaEntity.Type.Photo,
                RenderMediaEntity.Type.APNG -> {
                    ab.addMenu(MenuIcon(TPIcons.picture), urlText) {
                        MediaUrlPresenterMisskeyWrapper(f.mediaUrlPresenter).openMediaForMisskey(
                            f.requireActivity(),
                            f,
                            note,
                            index
                        )
                        f.safeCloseCurrentDialog()
                    }.setRightIcon {
                        ShowMkyMediaUrlSubMenuPresenter(f).show(note, renderMediaEntity.url)
                    }.setLeftIconUrl(renderMediaEntity.url)
                }
                RenderMediaEntity.Type.Web,
                RenderMediaEntity.Type.Unknown -> {
                    ab.addMenu(MenuIcon(TPIcons.viewUrl), urlText) {
                        fennoRiaActivity.openExternalBrowser(renderMediaEntity.url)
                        f.safeCloseCurrentDialog()
                    }.setFaviconBaseUrl(renderMediaEntity.url)
                }
            }
        }
    }

    /**
     * The order sets which role wins when names repeat: first the poster, then mentions, then the
     * renote user, then the quoted note's author. The list action comes last.
     */
    fun addUserItems(ab: IconAlertDialogBuilder, mkyUser: User?, note: Note, mkyRenoteNote: Note?) {
        addUserMenu(ab, mkyUser)
        addMentionUsers(ab, note.mentions)

        // The renote's user is added only when mkyRenoteNote counts as a renote.
        if (null != mkyRenoteNote && mkyRenoteNote.isRenote()) {

            mkyRenoteNote.user?.let { renoteUser ->
                val sn = renoteUser.getScreenNameWithHost()
                if (!mData.userScreenNamesHash.contains(sn)) {
                    val win = makeScreenNameUser(renoteUser)
                    // ユーザ重複チェック用
                    mData.userScreenNamesHash.add(sn)
                    addUserMenuWithRightIconByScreenNameUser(ab, win)
                }
            }

        }

        // An author is added only when the resolved note has a renote, non-null text and a renote
        // user. Without text it is not a quoting note, so nothing is added.
        if (null != mkyRenoteNote) {
            // 引用リノートの引用元ノート(=引用リノートの親)が存在すれば押せるようにする
            val renotedOrNote = mkyRenoteNote.getRenotedNoteOrNote()
            val renote = renotedOrNote.renote
            val renotedOrNoteUser = renote?.user
            if (renote != null && renotedOrNote.text != null && renotedOrNoteUser != null) {
                val sn = renotedOrNoteUser.getScreenNameWithHost()
                if (!mData.userScreenNamesHash.contains(sn)) {
                    // ユーザ重複チェック用
                    mData.userScreenNamesHash.add(sn)
                    addUserMenuWithRightIconByScreenNameUser(ab, makeScreenNameUser(renotedOrNoteUser))
                }
            }
        }

        // ユーザリストへの追加
        if (mkyUser != null) {
            // Unlike the other entries, this action does not call safeCloseCurrentDialog.
            ab.addMenu(MenuIcon(TPIcons.addToList), R.string.menu_add_list) {
                MkyListMemberPresenter(f, misskeyFragmentViewModel).addListMember(mkyUser)
            }
        }
    }
    /**
     * The entry is added without checking the set and then recorded in it. Mentions and renotes
     * handled after this call skip the same user, but calling this method twice adds the user
     * twice.
     */
    fun addUserMenu(ab: IconAlertDialogBuilder, mkyUser: User?) {
        if (null == mkyUser) {
            return
        }
        addUserMenuWithRightIconByScreenNameUser(ab, makeScreenNameUser(mkyUser))
        mData.userScreenNamesHash.add(mkyUser.getScreenNameWithHost())
    }
}
