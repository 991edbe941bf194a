/*
 * Builds the user, hashtag and media/URL entries of a Misskey note's click menu, adding each to an
 * IconAlertDialogBuilder supplied by the caller. addUserItems adds the author, the mentioned
 * users, the renoting author, the quoted note's author and an add-to-list entry. It keeps a set of
 * screen-name-with-host keys in mData so each of these users gets only one entry. That set is only
 * ever added to here, so a user recorded once is also skipped by later calls on the same delegate.
 * Every user entry opens that user's timeline on tap and a user submenu from its right icon.
 */
package com.fennoria.pf_mky_timeline_fragment.presenter

import android.content.Context
import android.text.SpannableStringBuilder
import com.fennoria.core.repository.MkyUserRepository
import com.fennoria.db_api.DBCache
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.FuncColor
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.TPIcons
import com.fennoria.domain_fediverse.isRenote
import com.fennoria.domain_fediverse.renotedNoteOrNote
import com.fennoria.domain_fediverse.screenName
import com.fennoria.domain_fediverse.screenNameWithHost
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.IconItem
import com.fennoria.pf_mky_timeline_fragment.MisskeyFragmentViewModel
import com.fennoria.pf_mky_timeline_fragment.ScreenNameMkyUserWIN
import com.fennoria.pf_mst_timeline_fragment.R
import com.fennoria.pf_mst_timeline_fragment.presenter.ShowMkyHashtagSearchActivityPresenter
import com.fennoria.pf_mst_timeline_fragment.presenter.ShowMkyHashtagSubActionMenuPresenter
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.shared_api.RenderMediaEntity
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.appendWith
import misskey4j.entity.Note
import misskey4j.entity.User

class MkyClickMenuDelegate(
    val f: PagerFragmentImpl,
    private val misskeyFragmentViewModel: MisskeyFragmentViewModel,
) {
    private val logger = f.logger
    /**
     * Holds the duplicate-check state shared by addUserMenu, addMentionUsers and addUserItems.
     */
    private val mData = ClickMenuData()

    inner class ClickMenuData {
        // Keys are User.screenNameWithHost, so the same screen name on two hosts counts as two
        // users.
        var userScreenNamesHash = hashSetOf<String>()
    }

    private fun addUserIconItem(
        builder: IconAlertDialogBuilder,
        context: Context,
        win: ScreenNameWIN,
        userId: String,
        user: User?,
        action: () -> Unit
    ): IconItem {
        val spannableStringTitle = SpannableStringBuilder()
        spannableStringTitle.append("@" + win.screenName)
        if (win.instanceName!= f.tabAccountIdWIN.instanceName) { // ユーザーのインスタンス名が違う場合は表示
            spannableStringTitle.appendWith("@" + win.instanceName).relativeSize(0.8f)
        }
        // When no User is passed, only the in-memory cache is consulted; if that misses, userLocal
        // is null and no avatar URL is available.
        val userLocal = user ?: MkyUserRepository(logger, f.tabAccountIdWIN).getFromLocalCache(userId, onlyMemory = true)
        val userColor = ColorLabel.getUserColorOrDefaultMenuColor(f.tabAccountIdWIN.instanceName, userId, FuncColor.view)
        val userMenuItem = builder.addMenu(spannableStringTitle, TPIcons.profile.icon, userColor) { action() }
        // The left color label is looked up with the pager view model's instance name, while the
        // menu color above uses tabAccountIdWIN's instance name.
        userMenuItem.setLeftColorLabel(ColorLabel.getUserColor(f.pagerFragmentViewModel.tabAccountInstanceName, userId))
        userMenuItem.setLeftIconUrl(userLocal?.avatarUrl)
        userMenuItem.setLeftIconRounded(TPConfig.useRoundedThumbnail.value)
        return userMenuItem
    }

    /**
     * A null list adds nothing. Each ID is resolved only through DBCache; IDs not found there are
     * logged and get no entry.
     */
    private fun addMentionUsers(ab: IconAlertDialogBuilder, mentionsUserIds: List<String>?) {
        if (mentionsUserIds == null) return

        // メンションユーザーメニュー
        for (mentionUserId in mentionsUserIds) {
            val mkyUser = DBCache.sMkyUserCacheByUserId.d(mentionUserId)
            if (mkyUser != null) {
                logger.dd("mentionUserId[$mentionUserId] => screenName[${mkyUser.screenName}]")
                val userHash = mkyUser.screenNameWithHost
                // Skips users already added as the author or as an earlier mention, and records
                // the key before adding the entry.
                if (mData.userScreenNamesHash.contains(userHash)) continue
                val userWIN = makeScreenNameUser(mkyUser)
                mData.userScreenNamesHash.add(userHash)
                addUserMenuWithRightIconByScreenNameUser(ab, userWIN)
            } else {
                logger.dd("mentionUserId[$mentionUserId] => not found")
            }
        }
    }

    /**
     * A tap opens the user timeline and closes the dialog. The right icon opens the submenu and
     * leaves the dialog open.
     */
    private fun addUserMenuWithRightIconByScreenNameUser(builder: IconAlertDialogBuilder, win: ScreenNameMkyUserWIN) {
        addUserIconItem(builder, f.requireContext(), win.screenNameWIN, win.userId, win.user) {
            logger.dd("click: -> [${win.screenNameWIN}]")
            ShowMkyUserTimelinePresenter(f).showUserTimeline(win, false)
            f.safeCloseCurrentDialog()
        }.setRightIcon {
            logger.dd("right icon click -> [${win.screenNameWIN}]")
            ShowMkyUserSubMenuPresenter(f, misskeyFragmentViewModel).showUserSubMenu(win)
        }
    }

    private fun makeScreenNameUser(mkyUser: User): ScreenNameMkyUserWIN {
        // Pairs the user with the tab account's instance name, not the user's own host.
        return ScreenNameMkyUserWIN(mkyUser, f.tabAccountIdWIN.instanceName)
    }

    fun addHashtagItems(ab: IconAlertDialogBuilder, note: Note) {
        // ハッシュタグメニュー
        val hashtags = note.tags
        // A null tag list adds no entries. A tap opens the hashtag search and closes the dialog;
        // the right icon opens the hashtag submenu instead.
        hashtags?.forEach { hashtag ->
            ab.addMenu("#$hashtag", TPIcons.searchHashtag) {
                // 検索アクティビティを起動する
                ShowMkyHashtagSearchActivityPresenter(f).showHashtagSearchActivity(hashtag, null)
                f.safeCloseCurrentDialog()
            }.setRightIcon {
                // サブメニューを表示する
                ShowMkyHashtagSubActionMenuPresenter(f).showHashtagMenu(hashtag)
            }
        }
    }

    fun addURLMediaItems(ab: IconAlertDialogBuilder, note: Note) {
        // Without the activity no URL or media entries are added, because the browser action needs
        // it.
        val activity = f.fennoRiaActivity ?: return
        val showMediaUrlSubMenuAction = { url: String -> ShowMkyMediaUrlSubMenuPresenter(f).show(note, url) }
        val openMediaUrlAction = { mediaUrl: String, mediaPosition: Int ->
            f.mediaUrlPresenter.openMediaForMisskey(f.requireActivity(), f, note, mediaPosition)
            f.safeCloseCurrentDialog()
        }
        val urlClickAction = { url: String ->
            activity.openExternalBrowser(url)
            f.safeCloseCurrentDialog()
        }

        // index is the entity's position in the dispatcher's list and is passed on as the media
        // position to open.
        f.mediaUrlDispatcher.getRenderMediaEntitiesFromMkyNote(note).forEachIndexed { index, mediaEntity ->
            logger.dd("url menu[${mediaEntity.url}]")
            // Uses the alt text as the label, falling back to the URL when the alt text is null or
            // empty.
            val descOrOriginalUrl = mediaEntity.extAltText?.ifEmpty { null } ?: mediaEntity.url
            when (mediaEntity.type) {
                // Photo, video and GIF entries open the in-app media viewer and show the media
                // itself as the left icon.
                RenderMediaEntity.Type.Video,
                RenderMediaEntity.Type.AnimatedGif,
                RenderMediaEntity.Type.Photo -> {
                    ab.addMenu(descOrOriginalUrl, TPIcons.picture) {
                        openMediaUrlAction(mediaEntity.url, index)
                    }.setRightIcon {
                        showMediaUrlSubMenuAction(mediaEntity.url)
                    }.setLeftIconUrl(mediaEntity.url)
                }

                // Web and Unknown entries open the external browser and get a favicon. Any other
                // type adds no entry.
                RenderMediaEntity.Type.Web,
                RenderMediaEntity.Type.Unknown -> {
                    ab.addMenu(descOrOriginalUrl, TPIcons.viewUrl) {
                        urlClickAction(mediaEntity.url)
                    }.setFaviconBaseUrl(mediaEntity.url)
                }

                else -> {
                }
            }
        }
    }

    /**
     * The author is added first so that its key is already recorded when mentions, the renoting
     * user and the quoted user are checked.
     */
    fun addUserItems(ab: IconAlertDialogBuilder, mkyUser: User?, mkyNote: Note, originalMkyNote: Note?) {
        // カレントユーザーメニュー
        addUserMenu(ab, mkyUser)

        // メンションユーザー の名前でメニューを追加
        addMentionUsers(ab, mkyNote.mentions)

        // ReNoteの場合は、ReNote先もメニュー追加
        run {
            // Applies only when the original note is a renote with a user; that renoting user then
            // gets an entry unless already listed.
            if (originalMkyNote?.isRenote == true && originalMkyNote.user != null) {
                val user = originalMkyNote.user
                val userHash = user!!.screenNameWithHost
                if (mData.userScreenNamesHash.contains(userHash).not()) {
                    // このユーザーをメニュー追加
                    val userWIN = makeScreenNameUser(user)
                    mData.userScreenNamesHash.add(userHash)
                    addUserMenuWithRightIconByScreenNameUser(ab, userWIN)
                }
            }
        }

        // Quote note ユーザー
        if (originalMkyNote != null) {
            // A quote is taken to be a displayed note that both renotes another note and has its
            // own text. The quoted note's author is added once, by the same key check.
            val displayTargetNote = originalMkyNote.renotedNoteOrNote
            val renotingNote = displayTargetNote.renote
            val renotingNoteUser = renotingNote?.user
            if (renotingNote != null && displayTargetNote.text != null && renotingNoteUser != null) {
                val userHash = renotingNoteUser.screenNameWithHost
                if (mData.userScreenNamesHash.contains(userHash).not()) {
                    // このユーザーをメニュー追加
                    val userWIN = makeScreenNameUser(renotingNoteUser)
                    mData.userScreenNamesHash.add(userHash)
                    addUserMenuWithRightIconByScreenNameUser(ab, userWIN)
                }
            }
        }

        // Misskey のリストに追加
        run {
            // The add-to-list entry appears only when a user was given.
            if (mkyUser != null) ab.addMenu(R.string.menu_add_list, TPIcons.addToList) {
                MkyListMemberPresenter(f, misskeyFragmentViewModel).addListMember(mkyUser)
            }
        }
    }

    fun addUserMenu(ab: IconAlertDialogBuilder, mkyUser: User?) {
        if (mkyUser == null) return
        addUserMenuWithRightIconByScreenNameUser(ab, makeScreenNameUser(mkyUser))
        // The key is recorded after the entry is added, so later mention and renote steps skip
        // this user.
        mData.userScreenNamesHash.add(mkyUser.screenNameWithHost)
    }
}
