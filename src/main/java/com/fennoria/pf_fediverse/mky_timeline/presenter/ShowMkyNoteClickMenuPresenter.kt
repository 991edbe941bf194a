/*
 * Builds and shows the long-tap menu for a Misskey note in a timeline pane, as an icon dialog with
 * a user title area and a row of bottom shortcut buttons. `show` is the only public entry point:
 * it inflates the dialog layout, fills the title, then calls the private `add...Menu` helpers in
 * turn on one shared builder, deciding each item from the pane type, whether the note or renote
 * belongs to the tab's account, and how many Misskey/Mastodon accounts exist. Each item's tap runs
 * a separate presenter or use case bound to the owning fragment. The built dialog is then stored
 * and registered with the fragment so item handlers can close it through `safeCloseCurrentDialog`.
 */
package com.fennoria.pf_fediverse.mky_timeline.presenter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import coil.Coil
import coil.request.ImageRequest
import coil.size.Scale
import coil.transform.CircleCropTransformation
import com.fennoria.core.R as CoreResources
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addMenuByAction
import com.fennoria.core_fediverse.CustomEmojiPickerProvider
import com.fennoria.core_fediverse.MkyUtil
import com.fennoria.core_fediverse.MstUtil
import com.fennoria.core.presenter.LaunchMkyMainActivityPresenter
import com.fennoria.core_fediverse.repository.MkyUserRepository
import com.fennoria.core_fediverse.getToTPEmoji
import com.fennoria.core_fediverse.toTPEmoji
import com.fennoria.core_fediverse.getToUserWrap
import com.fennoria.core.util.SharedEmojiUtil
import com.fennoria.domain_fediverse.getVisibilityType
import com.fennoria.domain.IconSize
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPEmoji
import com.fennoria.domain.TPIcons
import com.fennoria.domain_fediverse.actualUri
import com.fennoria.domain_fediverse.isRenote
import com.fennoria.domain_fediverse.isRenoteByMe
import com.fennoria.domain_fediverse.screenName
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.SharePatternSelector
import com.fennoria.pf_fediverse.mky_timeline.MkyTimelineFragment
import com.fennoria.pf_fediverse.mky_timeline.usecase.ShareMkyNoteUseCase
import com.fennoria.pf_fediverse.mst_timeline.presenter.ShowNoteTootByOtherAccountPresenter
import com.fennoria.public_resource.R
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.SSUtil
import com.fennoria.shared_core.util.TPImageUtil
import com.fennoria.shared_core.util.addColorLabelItem
import com.fennoria.shared_core.util.appendWith
import jp.quasatro.util.MyLogger
import jp.quasatro.util.SplitTimeLogger
import jp.quasatro.util.StringUtil
import kotlinx.coroutines.runBlocking
import misskey4j.entity.Note
import misskey4j.entity.User
import org.koin.android.ext.android.inject

/**
 * Per-fragment presenter; every menu action is created against the fragment `f`, so the fragment
 * must be attached (several paths call `requireContext`/`requireActivity`) while the menu is built
 * and tapped.
 */
class ShowMkyNoteClickMenuPresenter(val f: MkyTimelineFragment) {
    /**
     * Assigned only at the end of `show`, after `create()`; it is overwritten by each later `show`
     * call and must not be read before the first one.
     */
    private lateinit var mDialog: IconAlertDialog
    /**
     * Created once and reused across `show` calls; it gets fresh rendering data each time before
     * its buttons are set up.
     */
    private val mBottomShortcutButtonPresenter =
        NoteClickMenuBottomShortcutButtonPresenter(f)
    /**
     * Borrowed from the fragment, so log output from this menu goes through the fragment's logger.
     */
    private val logger: MyLogger = f.logger

    /**
     * Adds an item that opens the note's channel. Note that `show` passes the original note as
     * `status` and the displayed item as `originalData`, which this method does not use.
     */
    private fun addChannelMenu(
        de: IconAlertDialogBuilder,
        status: Note,
        originalData: Note,
        paneInfo: PaneInfo
    ) {
        // チャンネルペインではチャンネルに飛ぶメニューを表示しない
        if (paneInfo.type == PaneType.MKY_CHANNEL) return
        // Notes outside a channel have no `channel`, so no item is added for them.
        val channel = status.channel ?: return
        // The label is the channel's own name, not a string resource.
        de.addMenu(MenuIcon(TPIcons.channelIcon), channel.name) {
            // `fennoRiaActivity` is force-unwrapped at tap time, not at build time, so a detached
            // fragment fails only if the item is tapped.
            LaunchMkyMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountIdWIN).showChannel(channel)
        }
    }

    /**
     * In a clip pane this adds both "remove from clip" and "add to clip"; in every other pane it
     * adds only "add to clip". `show` passes the displayed item (the renote itself for renotes).
     */
    private fun addClipMenu(
        de: IconAlertDialogBuilder,
        status: Note,
        paneInfo: PaneInfo
    ) {
        // `paneInfo.param.clipId` is only read here, where the pane is a clip pane.
        if (paneInfo.type == PaneType.MKY_CLIP) { // clip閲覧
            // 「クリップから削除」
            de.addMenu(
                MenuIcon(TPIcons.removeNoteFromClip),
                R.string.menu_remove_note_from_clip
            ) {
                // Both clip actions close the menu right after starting their presenter call.
                MkyClipPresenter(f).removeNoteFromClip(status, paneInfo.param.clipId)
                f.safeCloseCurrentDialog()
            }
        }

        // add to clip
        de.addMenu(MenuIcon(TPIcons.addNoteToClip), f.getString(R.string.menu_add_note_to_clip) + "...") {
            MkyClipPresenter(f).addNoteToClip(status)
            f.safeCloseCurrentDialog()
        }
    }

    /**
     * Converts a label to Misskey wording through `SSUtil.replaceToMisskeyStyle`; this overload
     * takes the text already resolved.
     */
    private fun replaceNotesRenoteFavorites(s: String) =
        SSUtil.replaceToMisskeyStyle(f.requireContext(), s)

    /**
     * Overload taking a string resource id, resolved with the fragment's context.
     */
    private fun replaceNotesRenoteFavorites(i: Int) =
        SSUtil.replaceToMisskeyStyle(f.requireContext(), i)

    /**
     * `data` is the timeline item as shown and `note` is the note acted on (the renoted note when
     * `data` is a renote). `user` may be null, which drops the title, pin, delete, renote, quote
     * and colour-label items. `favoriteId` is only used by the unfavourite action, and
     * `reloadTargetId` only by the bottom shortcut buttons.
     */
    fun show(
        data: Note,
        note: Note, // original if renote
        user: User?,
        favoriteId: String?,
        reloadTargetId: String
    ) {
        // Collects named split points through the build so slow steps can be logged; it does not
        // affect the menu.
        val slt = SplitTimeLogger()
        // Returns without showing anything when the fragment is no longer attached to its
        // activity.
        val activity = f.fennoRiaActivity ?: return
        // Single builder shared by all helpers below; each `addMenu`/`addMenuByAction` call
        // appends one item to it.
        val de = activity.createIconAlertDialogBuilderFromIconProvider()
        slt.add("before inflate")
        val inflater = activity
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with no parent because the view is handed to the dialog later through
        // `setView`.
        @SuppressLint("InflateParams") val dialogLayout =
            inflater.inflate(CoreResources.layout.dialog_timeline_click_menu, null)
        slt.add("inflated")

        // タイトルエリアの表示
        prepareTitleArea(user, dialogLayout)
        // The pane type decides which items appear (channel, clip, favourite, pinned, user-notes
        // and list panes all change the menu).
        val paneInfo = f.paneInfo
        val myAccountIdWIN = f.tabAccountIdWIN
        // If `user` is null this compares null with the account id and yields false, so nothing
        // owner-only is offered.
        val isMyNote = user?.id == myAccountIdWIN.accountId.rawValue // 自分の投稿か否か
        logger.dd { "isMyNote[$isMyNote], user?.id[${user?.id}], myAccountIdWIN.accountId[${myAccountIdWIN.accountId.rawValue}]" }
        // Counts only Misskey and Mastodon accounts. A count of 2 or more adds the account-picker
        // right icon to the renote and favourite items.
        val accountNumber = f.accountRepository.getAccountCount(ServiceType.Misskey, ServiceType.Mastodon) // アカウント数
        // Checked on `data`, since only the displayed item can be the tab account's own renote.
        val isRenoteByMe = data.isRenoteByMe(myAccountIdWIN)

        // ピン止め/解除
        if (isMyNote) {
            // Even when the tab account wrote the item, a renote offers no pin or unpin entry.
            if (data.isRenote) {
                // ノートが renote 時はピン留めはメニューから取り除く
            } else {
                // Reads the tab account's own user from the local cache only. If it is missing,
                // `pinnedNoteIds` is treated as not containing the note.
                val mastodonUserRepository = MkyUserRepository(logger, myAccountIdWIN)
                val myUser = mastodonUserRepository.getFromLocalCache(myAccountIdWIN.accountId.rawValue, false)
                // The unpin item appears when the cached pinned ids include the note, or always in
                // the pinned-notes pane. For example, an uncached user in the pinned pane still
                // gets "unpin".
                if ((myUser?.pinnedNoteIds?.contains(note.id) == true) || (paneInfo.type == PaneType.MKY_USER_PINNED_NOTES)) {
                    // ---------- ピン留め解除 ----------
                    // ピン留めノートペインでは常に「解除」メニューを追加する
                    de.addMenu(MenuIcon(TPIcons.unpinToot), R.string.menu_unpin_note) {
                        MkyPinPresenter(f).unpinNote(note)
                    }
                } else {
                    // ---------- ピン留め ----------
                    de.addMenu(MenuIcon(TPIcons.pinToot), R.string.menu_pin_note) {
                        MkyPinPresenter(f).pinNote(note)
                    }
                }
            }
        }

        // 削除して再編集
        if (isMyNote) {
            // Offered for the tab account's own notes only, with the same ownership test as
            // delete.
            de.addMenu(MenuIcon(TPIcons.deleteAndRedraft), f.getString(R.string.menu_delete_and_edit) + "...") {
                MkyEditNotePresenter(f).deleteAndEdit(note)
            }
        }

        // 返信
        addReplyMenu(de, note, user, activity)
        // Split point for the timing log.
        slt.add("after addReplyMenu")

        // add: renote/unrenote/quote
        val isRenotable = user != null && !isRenoteByMe && note.getVisibilityType().renotable
        // Passes `data` as `status` (used for unrenote) and `note` as `originalData` (the note
        // renoted or quoted).
        addRenoteMenu(de, data, note, user, isRenoteByMe, accountNumber, isRenotable)

        // add: favorite/unfavorite
        addFavoriteMenu(de, data, note, accountNumber, paneInfo, favoriteId)

        // add: add-to-clip/remove-from-clip
        addClipMenu(de, data, paneInfo)

        // add: show channel
        addChannelMenu(de, note, data, paneInfo)

        // 絵文字リアクション対応
        addEmojiReactionMenu(de, note, data)

        // カスタム絵文字表示
        val customEmojis = collectCustomEmojis(note)
        // Shown only if at least one emoji with a non-empty URL was gathered from the body,
        // reactions or author name.
        if (customEmojis.isNotEmpty()) {
            val emoji = f.getString(R.string.menu_show_custom_emojis) + "..."
            // Reuses the lazily built reaction icon, so the first access needs an attached
            // context.
            de.addMenu(MenuIcon(emojiReactionDrawable), emoji) {
                // The provider is resolved through Koin when the item is tapped, not when the menu
                // is built.
                val customEmojiPickerProvider: CustomEmojiPickerProvider by f.inject()
                // モーダルで絵文字タップを待機する
                customEmojiPickerProvider.showEmojiPropertyDialog(
                    f.requireActivity(),
                    logger,
                    0,
                    customEmojis
                ) { tpEmoji ->
                    // 絵文字がタップされた場合はJSONをダンプする
                    dumpJsonOfEmojiForDebug(tpEmoji, note)
                }
            }
        }

        // 会話の表示
        de.addMenuByAction(MenuActionType.ShowConversation) {
            // Reads the tab account again at tap time instead of reusing `myAccountIdWIN`.
            val tabAccountIdWIN = f.tabAccountIdWIN
            LaunchMkyMainActivityPresenter(f.fennoRiaActivity!!, tabAccountIdWIN)
                .showConversation(note)
        }

        // search around this tweet
        addSearchAroundNotesMenu(de, data, user, paneInfo)

        // open by other account
        run {
            // Every account except the current tab account, limited to Mastodon and Misskey. For
            // example, with the current Misskey account, a Mastodon account and an account of
            // another service, one account remains.
            val otherAccounts =
                f.accountRepository.accounts
                    .filter {
                        // Equality on the whole account id object, so another account on the same
                        // instance still counts as "other".
                        it.accountIdWIN != myAccountIdWIN && it.serviceType in listOf(ServiceType.Mastodon, ServiceType.Misskey)
                    }
            // With no other eligible account, the item is not added at all.
            if (otherAccounts.isNotEmpty()) {
                de.addMenu(
                    MenuIcon(TPIcons.openByOtherAccount),
                    R.string.menu_open_by_other_account
                ) {
                    // The URI passed is resolved against the current account's instance name, so
                    // the other account can look the note up by it.
                    val presenter = ShowNoteTootByOtherAccountPresenter(f.viewModel)
                    presenter.showNoteTootByOtherAccount(
                        note.actualUri(myAccountIdWIN.instanceName), otherAccounts
                    )
                }
            }
        }

        // --- リノートしたユーザーの一覧（リノート数が0の場合は表示しない）---
        if (note.renoteCount >= 1) {
            // add: rt user list
            val string = f.getString(R.string.menu_show_rt_users)
            // Shown only when the original note has at least one renote, so the list is never
            // opened empty.
            de.addMenu(
                MenuIcon(TPIcons.viewRetweet),
                replaceNotesRenoteFavorites(string)
            ) {
                // The `false` flag is the non-channel mode, the same one the plain renote item
                // uses.
                MkyRenotePresenter(
                    f,
                    f.viewModel,
                    false
                ).showRenoteUsers(note)
            }
        }
        // Split point before the user-related items, which are built by a separate delegate.
        slt.add("before addUserItems")
        // One delegate instance adds the user items, then the URL/media items, then the hashtag
        // items, in that order.
        val mkyClickMenuDelegate =
            MkyClickMenuDelegate(f, f.misskeyFragmentViewModel)
        // add user actions
        mkyClickMenuDelegate.addUserItems(de, user, note, data)
        // Split point after the user items.
        slt.add("after addUserItems")

        // --- カラムからの削除（リスト＞リストメンバー）
        if (paneInfo.type == PaneType.MKY_LIST_MEMBER ||
            (paneInfo.type == PaneType.MKY_LIST && !data.isRenote) // 本文ツイート
        ) {
            // Shown in the list-member pane always. In a list timeline pane it is shown only for
            // items that are not renotes, where `user` is the note's author. The presenter
            // receives `user`, which may be null.
            de.addMenu(
                MenuIcon(TPIcons.delete),
                R.string.menu_delete_user_from_list
            ) {
                MkyListMemberPresenter(f, f.misskeyFragmentViewModel)
                    .confirmRemoveListMember(user)
            }
        }

        // URL/media items and hashtag items are read from the original note, not from the renote
        // wrapper.
        mkyClickMenuDelegate.addURLMediaItems(de, note)
        mkyClickMenuDelegate.addHashtagItems(de, note)

        // add: design import url
        note.text?.let { text ->
            val urls = StringUtil.extractURLs(text)
            // Adds one import item per matching URL, so a text with two matching links yields two
            // identical-looking items.
            for (url in urls) {
                // Plain prefix test on each extracted URL; other URLs are left to the delegate's
                // URL items.
                if (url.startsWith("http://app.example/d/")) {
                    // 「プロファイルのインポート」
                    de.addMenu(
                        MenuIcon(TPIcons.importDesign),
                        R.string.menu_import_design
                    ) {
                        // Import only asks for confirmation here; the import itself runs from the
                        // confirm dialog.
                        activity.mainUseCaseProvider.showImportDesignConfirmDialog(
                            activity,
                            url
                        )
                    }
                }
            }
        }


        // Delete is offered only for the tab account's own note, the same ownership test as pin
        // and delete-and-edit.
        if (isMyNote) {
            // 削除
            de.addMenuByAction(MenuActionType.Delete) {
                // Deletes `note`, the original, not the renote wrapper.
                MkyDeleteNotePresenter(f).deleteNote(note)
            }
        }

        // add: open browser
        val albActual = note.actualUri(myAccountIdWIN.instanceName)
        // `fennoRiaActivity` is null-checked at tap time, so a detached fragment makes the tap do
        // nothing.
        de.addMenuByAction(MenuActionType.OpenBrowser) {
            f.fennoRiaActivity?.openExternalBrowser(albActual)
        }

        // ---------- 色分けリスト ----------
        if (user != null) {
            // Colour labels are keyed by the user plus the tab account's instance name, and are
            // skipped when there is no user.
            de.addColorLabelItem(activity, activity.mainUseCaseProvider, f.pagerFragmentViewModel.tabAccountInstanceName, user.getToUserWrap())
        }

        // 他のアプリで共有
        de.addMenu(
            MenuIcon(TPIcons.shareWithOtherApps),
            R.string.menu_share_note
        ) {
            // ツイートベース共有
            ShareMkyNoteUseCase(f).share(note)
        }.setRightIcon(TPIcons.listIcon) {
            // 他の共有メニュー
            val presenter =
                SharePatternSelector(f)
            // The callback given to the selector is the note-based share, the same one the main
            // tap uses.
            presenter.show {
                // ツイートベース共有
                ShareMkyNoteUseCase(f).share(note)
            }
        }

        // テキストをコピー
        de.addMenuByAction(MenuActionType.CopyContent) {
            // Passes `user` too, which may be null for unknown authors.
            MkySelectCopyContentPresenter(f).selectCopyContent(note, user)
        }

        // 翻訳
        val string = f.getString(R.string.menu_translate)
        // The translate item is always added; the presenter asks for confirmation before
        // translating.
        de.addMenu(
            MenuIcon(CoreResources.drawable.ic_g_translate_4285f4_36dp),
            replaceNotesRenoteFavorites(string)
        ) {
            MkyTranslationPresenter(f).translateStatusWithConfirm(note)
        }

        // Attaches the inflated layout (title area and shortcut buttons) as the dialog's custom
        // view.
        de.setView(dialogLayout)
        // The split label refers to the point after all items and the view were set.
        slt.add("after setAdapter")

        // 画面下ショートカットボタンのセットアップ
        mBottomShortcutButtonPresenter.setRenderingData(
            NoteClickMenuBottomShortcutButtonPresenter.RenderingData(
                dialogLayout,
                data,
                note,
                user,
                isRenotable,
                isRenoteByMe,
                reloadTargetId
            )
        )
        // Buttons are wired onto `dialogLayout` before the dialog is created.
        mBottomShortcutButtonPresenter.setupBottomShortcutButtons()
        slt.add("after setup shortcut buttons")
        // `create()` comes only after every item has been added to the builder.
        mDialog = de.create()
        mDialog.show()
        slt.add("after show")
        // Registers the dialog so the `safeCloseCurrentDialog` calls in item handlers close this
        // instance.
        f.setCurrentDialog(mDialog)
    }

    /**
     * Gathers the emojis shown in the custom-emoji dialog from four sources in order: the note
     * body's remote emojis, body shortcodes found in the local cache, emoji reactions, and the
     * author's name. Only the remote name emojis are checked for duplicates, so the same shortcode
     * from two sources appears twice. For example, two body emojis plus one cached shortcode give
     * three entries before reactions.
     */
    private fun collectCustomEmojis(note: Note): List<TPEmoji> {
        val emojis = mutableListOf<TPEmoji>()

        // add emoji in body
        logger.dd { "投稿本文の絵文字: ${note.emojis?.size}" }
        // Remote emoji objects attached to the note are converted as they are, without a cache
        // lookup.
        note.emojis?.forEach {
            val tpEmoji = it.getToTPEmoji()
            logger.dd { "投稿本文の絵文字(リモート): $tpEmoji" }
            emojis.add(tpEmoji)
        }
        // May be null when no emojis have been cached, in which case both cache-based lookups add
        // nothing.
        val cachedEmojiMap = f.viewModel.misskeyCachedEmojiMap
        // Shortcodes found in the text that are missing from the cache are silently skipped.
        note.text?.let { content ->
            val list = MstUtil.extractEmojiShortCodeList(content, ServiceType.Misskey)
            cachedEmojiMap?.let { cache ->
                list.forEach {
                    cache[it]?.let { emoji ->
                        val tpEmoji = emoji.getToTPEmoji()
                        logger.dd { "投稿本文の絵文字(ローカル): $tpEmoji" }
                        emojis.add(tpEmoji)
                    }
                }
            }
        }

        // add emoji reaction
        MkyUtil.convertToMastodonEmojiReactions(note, cachedEmojiMap, logger).forEach {
            // Reactions are first converted to the Mastodon-style reaction form using the same
            // cache, then to `TPEmoji`.
            val tpEmoji = it.toTPEmoji
            logger.dd { "絵文字リアクションの絵文字(リモート): $tpEmoji" }
            emojis.add(tpEmoji)
        }

        // add emoji in user name
        val user = note.user
        logger.dd { "名前の絵文字(リモート): ${user?.emojis?.size}" }
        // A name emoji is added only if its `:name:` shortcode actually appears in the display
        // name and no earlier entry has the same shortcode.
        user?.emojis?.forEach {
            val name = ":${it.name}:"
            if (user.name?.contains(name) == true) {
                // 名前に絵文字のショートコードが含まれている
                if (emojis.none { tpEmoji -> tpEmoji.shortcode == it.name }) {
                    val tpEmoji = it.getToTPEmoji()
                    logger.dd { "名前の絵文字(リモート): $tpEmoji" }
                    emojis.add(tpEmoji)
                }
            }
        }
        // A null display name is treated as empty, which yields no shortcodes.
        val list = MstUtil.extractEmojiShortCodeList(user.name ?: "", ServiceType.Misskey)
        // Cached name emojis are added without the duplicate check used for remote ones.
        cachedEmojiMap?.let { cache ->
            list.forEach {
                cache[it]?.let { emoji ->
                    val tpEmoji = emoji.getToTPEmoji()
                    logger.dd { "名前の絵文字(ローカル): $tpEmoji" }
                    emojis.add(tpEmoji)
                }
            }
        }

        // URLが無効なものを除外
        return emojis.filter {
            // Entries without an image URL cannot be displayed in the dialog, so they are dropped
            // here.
            it.url.isNotEmpty()
        }
    }

    /**
     * Tap handler for the custom-emoji dialog. It searches the sources in order (body, reactions,
     * author name, local cache); the first match shows a toast and dumps JSON, then returns, so
     * later sources are not checked.
     */
    private fun dumpJsonOfEmojiForDebug(emoji: TPEmoji, note: Note) {
        val context = f.requireContext()

        // add emoji in body
        logger.dd { "投稿本文の絵文字: ${note.emojis?.size}" }
        // Matches by name against the picked shortcode; the first hit dumps the whole note's JSON,
        // not the emoji alone.
        note.emojis?.forEach {
            if (it.name == emoji.shortcode) {
                logger.dd { "投稿本文の絵文字(リモート): $it" }
                Toast.makeText(context, "本文の絵文字(リモート)なのでnoteのJSONを表示します", Toast.LENGTH_SHORT).show()
                MkyNoteJsonDumpForDebugUseCase(f, f.tabAccountIdWIN)
                    .dump(note.id, false)
                return
            }
        }

        // add emoji reaction
        note.reactionEmojis?.forEach {
            // Reactions are looked up in `reactionEmojis` here, while collection went through the
            // converted reaction list.
            if (it.name == emoji.shortcode) {
                logger.dd { "絵文字リアクションの絵文字(リモート): $it" }
                Toast.makeText(context, "絵文字リアクション(リモート)なのでnoteのJSONを表示します", Toast.LENGTH_SHORT).show()
                MkyNoteJsonDumpForDebugUseCase(f, f.tabAccountIdWIN)
                    .dump(note.id, false)
                return
            }
        }

        // add emoji in user name
        val user = note.user
        logger.dd { "名前の絵文字(リモート): ${user?.emojis?.size}" }
        // Name emojis match by shortcode alone, without checking that they appear in the display
        // name.
        user?.emojis?.forEach {
            if (it.name == emoji.shortcode) {
                logger.dd { "名前の絵文字(リモート): $it" }
                Toast.makeText(context, "名前の絵文字(リモート)なのでnoteのJSONを表示します", Toast.LENGTH_SHORT).show()
                MkyNoteJsonDumpForDebugUseCase(f, f.tabAccountIdWIN)
                    .dump(note.id, false)
                return
            }
        }
        // Only emojis known locally reach this branch; it dumps that emoji's JSON for the tab's
        // instance instead of the note's.
        f.viewModel.misskeyCachedEmojiMap?.let { cache ->
            cache[emoji.shortcode]?.let {
                logger.dd { "ローカル絵文字: $it" }
                SharedEmojiUtil.dumpEmojiJson(context, emoji.shortcode, ServiceType.Misskey, f.pagerFragmentViewModel.tabAccountInstanceName, logger)
                return
            }
        }

        // Reached when no source has the shortcode; only a toast is shown.
        Toast.makeText(f.requireContext(), "emoji が見つかりませんでした", Toast.LENGTH_SHORT).show()
    }

    /**
     * Built on first use and then reused for both the reaction and custom-emoji items; the first
     * access needs an attached fragment.
     */
    private val emojiReactionDrawable by lazy {
        TPImageUtil.getResizedDrawable(
            f.requireContext(),
            TPIcons.emojiReactionDrawableRes,
            IconSize.DEFAULT_DIP
        )
    }

    /**
     * `status` is the original note and `originalData.id` is the displayed item's id, because
     * `show` passes `note` and `data` in that order.
     */
    private fun addEmojiReactionMenu(de: IconAlertDialogBuilder, status: Note, originalData: Note) {
        val emoji = f.getString(R.string.menu_emoji_reaction) + "..."
        de.addMenu(MenuIcon(emojiReactionDrawable), emoji) {
            // Runs the suspend call from a plain click callback by blocking until it returns.
            runBlocking {
                ShowMkyEmojiReactionMenuPresenter(f).startEmojiReactionOrShowMenu(status, originalData.id)
            }
        }
    }

    /**
     * Fills the dialog header with the user's handle and avatar. Both are clickable and only close
     * the dialog; with no user the header keeps its layout defaults.
     */
    @SuppressLint("SetTextI18n")
    private fun prepareTitleArea(user: User?, dialogLayout: View) {
        // アイコンとタイトル行の設定
        if (user == null) return
        // タイトル設定
        val title = dialogLayout.findViewById<View>(CoreResources.id.title) as TextView
        // A non-null `host` builds two spans at 0.9 and 0.8 relative size, like "@name" then
        // "@host"; a null host gives one plain "@name".
        val titleSS = SpannableStringBuilder()
        if (user.host != null) {
            titleSS.appendWith("@" + user.screenName).relativeSize(0.9f)
            titleSS.appendWith("@" + user.host).relativeSize(0.8f)
        } else {
            titleSS.append("@" + user.screenName)
        }
        title.text = titleSS

        // タップでダイアログを閉じる
        val onClickListener = View.OnClickListener {
            f.safeCloseCurrentDialog()
        }
        title.setOnClickListener(onClickListener)

        // アイコン設定
        val iconImage = dialogLayout.findViewById<View>(CoreResources.id.userIcon) as ImageView
        iconImage.setOnClickListener(onClickListener)
        // Keeps the icon from taking focus, while the click listener stays active.
        iconImage.isFocusable = false
        val avatarUrl = user.avatarUrl

        // --- normal icon ---
        val imageLoader = Coil.imageLoader(iconImage.context)
        val requestBuilder = ImageRequest.Builder(iconImage.context)
            .data(avatarUrl)
            .target(iconImage)
        // Requests a 48 dp square converted to pixels with the fragment's context, scaled to fit.
        val iconSize = IconSize(48).toPixel(f.requireContext())
        requestBuilder.size(iconSize, iconSize)
        requestBuilder.scale(Scale.FIT)
        // rounded
        if (TPConfig.useRoundedThumbnail.value) {
            requestBuilder.transformations(CircleCropTransformation())
        }
        imageLoader.enqueue(requestBuilder.build())
    }

    /**
     * Adds "search around notes". It is skipped only for a non-renote in the user-notes pane;
     * renotes there, and every other pane, get the item.
     */
    private fun addSearchAroundNotesMenu(
        de: IconAlertDialogBuilder,
        status: Note,
        user: User?,
        paneInfo: PaneInfo
    ) {
        // ユーザー投稿ペインではリノートの場合のみ表示する
        if (paneInfo.type != PaneType.MKY_USER_NOTES || status.isRenote) {
            val presenter = SearchAroundNotesPresenter(f)
            // The candidate users and notes are gathered once at build time and captured by the
            // handlers below.
            val target = presenter.gatherAroundSearchTarget(status, user)
            val string = f.getString(R.string.menu_search_around_tweets)
            val title = replaceNotesRenoteFavorites(string)
            // With exactly one candidate user, the tap starts the search directly and does not
            // call `safeCloseCurrentDialog`.
            if (target.users.size == 1) {
                // 自動的にユーザーを選択
                de.addMenu(MenuIcon(TPIcons.searchAroundTweets), title) {
                    presenter.startSearch(target)
                }
            } else {
                // ユーザーを選択するためのアイコンを表示
                de.addMenu(MenuIcon(TPIcons.searchAroundTweets), title) {
                    presenter.startSearch(target)
                    f.safeCloseCurrentDialog()
                }.setRightIcon(TPIcons.listIcon) {
                    presenter.selectSearchAroundTweetsUser(target.users, target.statuses)
                    f.safeCloseCurrentDialog()
                }
            }
        }
    }

    /**
     * Adds the reply item. `show` always passes a non-null activity, so the null guard only
     * matters for other callers.
     */
    private fun addReplyMenu(
        de: IconAlertDialogBuilder,
        status: Note,
        user: User?,
        activity: Activity?
    ) {
        if (activity == null) return
        de.addMenuByAction(MenuActionType.Reply) {
            // Replies to all participants of `status`, which is the original note.
            MkyReplyPresenter(f).replyAll(status, user)
        }
    }

    /**
     * `status` is the displayed item and `originalData` the note being renoted or quoted. Renote,
     * channel and quote items need a known `user`; the unrenote item depends only on `isMyRenote`.
     */
    private fun addRenoteMenu(
        de: IconAlertDialogBuilder,
        status: Note,
        originalData: Note,
        user: User?,
        isMyRenote: Boolean,
        accountNumber: Int,
        isRenotable: Boolean
    ) {
        // Unknown authors get none of the renote-type items; the unrenote item below is still
        // checked.
        if (user != null) {
            // ---------- リツイート系 ----------
            if (originalData.channelId != null) {
                // チャンネル内でのリノート/引用
                de.addMenu(MenuIcon(TPIcons.retweet), R.string.menu_renote_in_channel) {
                    // `true` selects channel mode. Channel variants are added in addition to, not
                    // instead of, the normal renote and quote.
                    MkyRenotePresenter(
                        f,
                        f.viewModel,
                        true
                    ).renoteWithConfirmDialogIfNeeded(originalData)
                    f.safeCloseCurrentDialog()
                }
                de.addMenu(MenuIcon(TPIcons.quote), R.string.menu_quote_in_channel) {
                    MkyQuoteNotePresenter(f, true).startQuoteNote(originalData)
                    f.safeCloseCurrentDialog()
                }
            }

            // ---------- リツイート ----------
            if (isRenotable) {
                // The label text is converted to Misskey wording before display.
                val stringId = R.string.menu_rt
                run {
                    de.addMenu(
                        MenuIcon(TPIcons.retweet),
                        replaceNotesRenoteFavorites(stringId)
                    ) {
                        // RT 実処理
                        MkyRenotePresenter(
                            f,
                            f.viewModel,
                            false
                        ).renoteWithConfirmDialogIfNeeded(originalData)
                        f.safeCloseCurrentDialog()
                    }.run {
                        // RT アカウント選択
                        if (accountNumber >= 2) {
                            setRightIcon(TPIcons.listIcon) {
                                MkyRenotePresenter(
                                    f,
                                    f.viewModel,
                                    false
                                ).showAccountListAndRenote(originalData)
                                f.safeCloseCurrentDialog()
                            }
                        }
                    }
                }
            }

            // ---------- 引用 ----------
            de.addMenuByAction(MenuActionType.Quote) {
                // `false` is the non-channel quote, offered whenever the author is known, even if
                // the note itself cannot be renoted.
                MkyQuoteNotePresenter(
                    f,
                    false
                ).startQuoteNote(originalData)
                f.safeCloseCurrentDialog()
            }
        }

        // ---------- RT削除 ----------
        if (isMyRenote) {
            // Removes the tab account's renote; `status` is the renote item itself, not the
            // original.
            val stringId = R.string.menu_remove_rt
            de.addMenu(
                MenuIcon(TPIcons.deleteRetweet),
                replaceNotesRenoteFavorites(stringId)
            ) {
                // Channel mode follows the renote item's `channelId`, not the original note's.
                // This action does not close the menu afterwards.
                MkyRenotePresenter(
                    f,
                    f.viewModel,
                    status.channelId != null
                ).unrenoteWithConfirmDialog(status)
            }
        }
    }

    /**
     * Adds favourite or unfavourite, chosen by pane: only the favourites pane offers removal.
     * `status` is the displayed item; `originalData` is used only by the account picker.
     */
    private fun addFavoriteMenu(
        de: IconAlertDialogBuilder,
        status: Note,
        originalData: Note,
        accountNumber: Int,
        paneInfo: PaneInfo,
        favoriteId: String?
    ) {
        // Keeps whichever item was added so the account-picker icon is attached to it in either
        // branch.
        val favRemoveRightIcon = if (paneInfo.type != PaneType.MKY_FAVORITE) {
            // お気に入り作成
            de.addMenu(MenuIcon(TPIcons.addFavorite), R.string.menu_create_favorite_favorite) {
                MkyFavoritePresenter(
                    f,
                    f.viewModel
                ).addFavoriteWithConfirmDialogIfNeeded(status)
                f.safeCloseCurrentDialog()
            }
        } else {
            // お気に入り削除
            de.addMenu(MenuIcon(TPIcons.removeFavorite), R.string.menu_remove_favorite_favorite) {
                // `favoriteId` may be null; it is passed through unchanged.
                MkyFavoritePresenter(
                    f,
                    f.viewModel
                ).removeFavoriteWithConfirmDialogIfNeeded(status, favoriteId)
                f.safeCloseCurrentDialog()
            }
        }

        // アカウント数が２以上ならアカウント選択ありのメニューを表示
        if (accountNumber >= 2) {
            // The right icon always runs "choose account and favourite", even on the removal item
            // in the favourites pane.
            de.run { favRemoveRightIcon.setRightIcon(TPIcons.listIcon) {
                MkyFavoritePresenter(
                    f,
                    f.viewModel
                ).showAccountListAndFavorite(originalData)
                // Closes the menu after starting the account-list flow, as the main favourite
                // actions do.
                f.safeCloseCurrentDialog()
            } }
        }
    }
}
