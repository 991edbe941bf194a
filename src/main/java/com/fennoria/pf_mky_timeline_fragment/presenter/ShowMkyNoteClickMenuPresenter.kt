/*
 * Builds and shows the action menu for a Misskey note in a timeline pane. show() inflates the
 * dialog layout and fills its title with the author's handle and avatar. It then appends items to
 * an IconAlertDialogBuilder through the private add*Menu helpers and MkyClickMenuDelegate, in a
 * fixed order that becomes the on-screen order. Each item's action hands off to a dedicated
 * presenter or use case bound to the fragment f, and many close the current dialog afterwards.
 * Custom emojis from the note, its reactions and the author's name are gathered for a property
 * dialog, whose debug callback traces a tapped emoji back to its source. Finally the bottom
 * shortcut buttons are set up from the same data, and the created dialog is kept in mDialog and
 * registered with f.
 */
package com.fennoria.pf_mky_timeline_fragment.presenter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import b6.ImageRequest
import com.fennoria.core.presenter.LaunchMkyMainActivityPresenter
import com.fennoria.core.repository.MkyUserRepository
import com.fennoria.core.util.SharedEmojiUtil
import com.fennoria.domain.IconSize
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPEmoji
import com.fennoria.domain.TPIcons
import com.fennoria.domain_fediverse.actualUri
import com.fennoria.domain_fediverse.getScreenName
import com.fennoria.domain_fediverse.getVisibilityType
import com.fennoria.domain_fediverse.isRenote
import com.fennoria.domain_fediverse.isRenoteByMe
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.mst_core.MkyUtil
import com.fennoria.mst_core.MstUtil
import com.fennoria.mst_core.SSUtil
import com.fennoria.mst_core.toTPEmoji
import com.fennoria.pf_mky_timeline_fragment.MkyTimelineFragment
import com.fennoria.pf_mky_timeline_fragment.usecase.ShareMkyNoteUseCase
import com.fennoria.pf_mst_timeline_fragment.R
import com.fennoria.pf_mst_timeline_fragment.presenter.ShowNoteTootByOtherAccountPresenter
import com.fennoria.pf_timeline_fragment_impl.util.addColorLabelItem
import com.fennoria.shared_api.CustomEmojiPickerProvider
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.TPImageUtil
import com.fennoria.shared_core.util.appendWith
import jp.quasatro.util.SplitTimeLogger
import jp.quasatro.util.StringUtil
import kotlinx.coroutines.runBlocking
import misskey4j.entity.Note
import misskey4j.entity.User
import org.koin.android.ext.android.inject
import q5.Coil
import c6.Scale
import e6.CircleCropTransformation

class ShowMkyNoteClickMenuPresenter(private val f: MkyTimelineFragment) {
    /**
     * Assigned only at the end of show(), so reading it before the first show() throws
     * UninitializedPropertyAccessException; each later show() replaces it.
     */
    private lateinit var mDialog: IconAlertDialog
    private val logger = f.logger
    /**
     * Created once per presenter and reused across show() calls; its renderingData must be
     * assigned before setupBottomShortcutButtons() runs, as show() does.
     */
    private val mBottomShortcutButtonPresenter
        = NoteClickMenuBottomShortcutButtonPresenter(f)

    /**
     * Both overloads delegate to SSUtil with the fragment's context; requireContext() throws if
     * the fragment is not attached when a title is built.
     */
    private fun replaceNotesRenoteFavorites(s: String): CharSequence {
        return SSUtil.replaceNotesRenoteFavorites(f.requireContext(), s)
    }

    private fun replaceNotesRenoteFavorites(resId: Int): String {
        return SSUtil.replaceNotesRenoteFavorites(f.requireContext(), resId)
    }

    private fun addChannelMenu(
        builder: IconAlertDialogBuilder,
        note: Note,
        data: Note,
        paneInfo: PaneInfo
    ) {
        // In a channel pane the note's channel is already on screen, so no channel item is added.
        if (paneInfo.type == PaneType.MKY_CHANNEL) {
            // already in the Channel pane
            return
        }
        // Notes without a channel also get no item.
        val channel = note.channel ?: return
        builder.addMenu(channel.name, TPIcons.channelIcon, null) {
            // Opens the channel through a main-activity launcher scoped to this tab's account; the
            // !! expects the activity to still be present when the item is tapped.
            LaunchMkyMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountIdWIN)
                .showChannel(channel)
        }
    }

    private fun addClipMenu(
        builder: IconAlertDialogBuilder,
        note: Note,
        paneInfo: PaneInfo
    ) {
        // Inside a clip pane the item removes the note from the clip identified by the pane's
        // param.clipId; every other pane offers adding to a clip instead.
        if (paneInfo.type == PaneType.MKY_CLIP) {
            builder.addMenu(
                R.string.menu_remove_note_from_clip,
                TPIcons.removeNoteFromClip,
                null
            ) {
                MkyClipPresenter(f)
                    .removeNoteFromClip(note, paneInfo.param.clipId)
                f.safeCloseCurrentDialog()
            }
        } else {
            builder.addMenu(
                f.getString(R.string.menu_add_note_to_clip) + "...",
                TPIcons.addNoteToClip, null
            ) {
                MkyClipPresenter(f).addNoteToClip(note)
                f.safeCloseCurrentDialog()
            }
        }
    }

    /**
     * Resized once on first access and then shared by the emoji reaction item and the custom emoji
     * item; the first access needs the fragment attached.
     */
    private val emojiReactionDrawable: Drawable by lazy {
        TPImageUtil.getResizedDrawable(
            f.requireContext(),
            TPIcons.emojiReactionDrawableRes,
            IconSize.DEFAULT_DIP
        )
    }

    private fun addEmojiReactionMenu(builder: IconAlertDialogBuilder, note: Note, data: Note) {
        // 絵文字リアクション
        builder.addMenu(
            f.getString(R.string.menu_emoji_reaction) + "...",
            emojiReactionDrawable
        ) {
            // runBlocking lets the suspending startEmojiReactionOrShowMenu be called from a plain
            // click callback; the callback returns only after that call completes. The target is
            // note, while the id passed is data's.
            runBlocking {
                ShowMkyEmojiReactionMenuPresenter(f).startEmojiReactionOrShowMenu(
                    note,
                    data.id
                )
            }
        }
    }

    private fun addFavoriteMenu(
        builder: IconAlertDialogBuilder,
        data: Note,
        note: Note,
        accountCount: Int,
        paneInfo: PaneInfo,
        favoriteDataId: String?
    ) {
        // The item toggles by pane: outside the favorites pane it adds a favorite, inside it
        // removes one using favoriteDataId. ib keeps the added item so an extra right icon can be
        // attached.
        val ib = if (paneInfo.type != PaneType.MKY_FAVORITE) {
            builder.addMenu(R.string.menu_create_favorite_favorite, TPIcons.addFavorite, null) {
                MkyFavoritePresenter(f).addFavoriteWithConfirmDialogIfNeeded(data)
                f.safeCloseCurrentDialog()
            }
        } else {
            builder.addMenu(
                R.string.menu_remove_favorite_favorite,
                TPIcons.removeFavorite, null
            ) {
                MkyFavoritePresenter(f).removeFavoriteWithConfirmDialogIfNeeded(data, favoriteDataId)
                f.safeCloseCurrentDialog()
            }
        }
        // accountCount covers Misskey plus Mastodon accounts; with 1 there is no right icon, with
        // 2 or more the list icon lets the action run from a chosen account.
        if (accountCount >= 2) {
            ib.setRightIcon(TPIcons.listIcon) {
                MkyFavoritePresenter(f).showAccountListAndFavorite(note)
                f.safeCloseCurrentDialog()
            }
        }
    }

    private fun addRenoteMenu(
        builder: IconAlertDialogBuilder,
        data: Note,
        note: Note,
        user: User?,
        isRenoteByMe: Boolean,
        accountCount: Int,
        isRenotable: Boolean
    ) {
        // Renote and quote both require a known author; isRenotable already folds in a non-null
        // user, not yet renoted by this account, and a visibility that allows renotes. Quote is
        // offered even when renote is not.
        if (user != null) {
            if (isRenotable) {
                val ib =
                    builder.addMenu(
                        replaceNotesRenoteFavorites(R.string.menu_rt),
                        TPIcons.retweet,
                        null
                    ) {
                        MkyRenotePresenter(f).renoteWithConfirmDialogIfNeeded(note)
                        f.safeCloseCurrentDialog()
                    }

                if (accountCount >= 2) {
                    ib.setRightIcon(TPIcons.listIcon) {
                        MkyRenotePresenter(f).showAccountListAndRenote(note)
                        f.safeCloseCurrentDialog()
                    }
                }
            }

            // Quote
            val presenter = MkyQuoteNotePresenter(f)
            builder.addMenu(R.string.menu_quote, TPIcons.quote, null) {
                presenter.startQuoteNote(note)
                f.safeCloseCurrentDialog()
            }
        }

        // Undoing a renote acts on data rather than note and is added whether or not the author is
        // known.
        if (isRenoteByMe) { // 自分が既にRenoteしているなら取り消しメニューを表示する
            builder.addMenu(
                replaceNotesRenoteFavorites(R.string.menu_remove_rt),
                TPIcons.deleteRetweet, null
            ) {
                MkyRenotePresenter(f).unrenoteWithConfirmDialog(data)
            }
        }
    }

    private fun addReplyMenu(
        builder: IconAlertDialogBuilder,
        note: Note,
        user: User?,
        activity: Activity?
    ) {
        // show() returns early when its activity is null, so from there this check always passes
        // and the reply item is always added.
        if (activity == null) {
            return
        }
        // リプライ
        builder.addMenu(R.string.menu_reply, TPIcons.reply, null) {
            MkyReplyPresenter(f).replyAll(note, user)
        }
    }

    private fun addSearchAroundNotesMenu(
        builder: IconAlertDialogBuilder,
        note: Note,
        user: User?,
        paneInfo: PaneInfo
    ) {
        // In a user-notes pane only renotes get the search-around item; in every other pane it is
        // always added.
        if (paneInfo.type == PaneType.MKY_USER_NOTES) {
            if (!isRenote(note)) {
                return
            }
        }
        val presenter = SearchAroundNotesPresenter(f)
        // The gathered target decides the item's shape: its users list and statuses feed both the
        // search and the user picker.
        val target = presenter.gatherAroundSearchTarget(note, user)
        // 前後の発言を検索メニュー
        val menuTitle = f.getString(R.string.menu_search_around_tweets)
        val sequence = replaceNotesRenoteFavorites(menuTitle)
        // With exactly one user a tap starts the search directly; with several, the tap searches
        // the gathered target and the right list icon opens a picker over target.users.
        if (target.users.size == 1) {
            // add single menu
            builder.addMenu(sequence, TPIcons.searchAroundTweets, null) {
                presenter.startSearch(target)
            }
        } else {
            // add multiple menu
            builder.addMenu(sequence, TPIcons.searchAroundTweets, null) {
                presenter.startSearch(target)
                f.safeCloseCurrentDialog()
            }.setRightIcon(TPIcons.listIcon) {
                presenter.selectSearchAroundTweetsUser(target.users, target.statuses)
                f.safeCloseCurrentDialog()
            }
        }
    }

    /**
     * Collects emojis in five passes: the note's own emojis, shortcodes in the text resolved
     * through the cached map, reactions converted by MkyUtil, the author's remote emojis, and name
     * shortcodes resolved through the cache. Only the author-remote pass skips duplicates, so e.g.
     * a name "Al :cat:" whose user emoji "cat" is not yet listed adds it there, and the cache pass
     * can add "cat" again.
     */
    private fun collectCustomEmojis(note: Note): List<TPEmoji> {
        val emojis = mutableListOf<TPEmoji>()

        logger.dd("投稿本文の絵文字: ${note.emojis?.size}")
        note.emojis?.forEach {
            val tpEmoji = it.toTPEmoji
            logger.dd("投稿本文の絵文字(リモート): $tpEmoji")
            emojis += tpEmoji
        }

        // May be null; every cache lookup below then yields nothing and only remote emojis are
        // collected.
        val misskeyCachedEmojiMap = f.viewModel.getMisskeyCachedEmojiMap()

        note.text?.let { text ->
            // 本文中の :emoji_name: をキャッシュ済みの絵文字から探す
            MstUtil.extractEmojiShortCodeList(text, ServiceType.Misskey).forEach { shortcode ->
                misskeyCachedEmojiMap?.get(shortcode)?.let {
                    val tpEmoji = it.toTPEmoji
                    logger.dd("投稿本文の絵文字(ローカル): $tpEmoji")
                    emojis += tpEmoji
                }
            }
        }

        MkyUtil.convertToMastodonEmojiReactions(note, misskeyCachedEmojiMap).forEach {
            val tpEmoji = it.toTPEmoji
            logger.dd("絵文字リアクションの絵文字(リモート): $tpEmoji")
            emojis += tpEmoji
        }

        val user = note.user
        logger.dd("名前の絵文字(リモート): ${user?.emojis?.size}")
        user?.emojis?.forEach { e ->
            val s = ":${e.name}:"
            // A remote name emoji counts only if its :name: form actually appears in the display
            // name and no emoji with that shortcode was collected earlier.
            if (user.name?.contains(s) == true) {
                if (!emojis.any { it.shortcode == e.name }) {
                    val tpEmoji = e.toTPEmoji
                    logger.dd("名前の絵文字(リモート): $tpEmoji")
                    emojis += tpEmoji
                }
            }
        }
        MstUtil.extractEmojiShortCodeList(user.name ?: "", ServiceType.Misskey).forEach { e ->
            misskeyCachedEmojiMap?.get(e)?.let {
                val tpEmoji = it.toTPEmoji
                logger.dd("名前の絵文字(ローカル): $tpEmoji")
                emojis += tpEmoji
            }
        }

        // Entries without an image URL cannot be shown in the property dialog, so they are dropped
        // last, after all passes.
        return emojis.filter { it.url.isNotEmpty() }  // URLの無いものは除外
    }

    /**
     * Looks up the tapped emoji by shortcode in this order: note emojis, reaction emojis, author
     * emojis, then the cached map. The first match shows a toast and dumps JSON, then returns; a
     * cache-only match dumps via SharedEmojiUtil using the tab's instance name, and no match ends
     * with a not-found toast.
     */
    internal fun dumpJsonOfEmojiForDebug(emoji: TPEmoji, note: Note) {
        val context = f.requireContext()

        logger.dd("投稿本文の絵文字: ${note.emojis?.size}")
        note.emojis?.forEach {
            if (it.name == emoji.shortcode) {
                logger.dd("投稿本文の絵文字(リモート): $it")
                Toast.makeText(context, "本文の絵文字(リモート)なのでnoteのJSONを表示します", Toast.LENGTH_SHORT).show()
                MkyNoteJsonDumpForDebugUseCase(f, f.tabAccountIdWIN).dump(note.id, false)
                return
            }
        }

        note.reactionEmojis?.forEach {
            if (it.name == emoji.shortcode) {
                logger.dd("絵文字リアクションの絵文字(リモート): $it")
                Toast.makeText(context, "絵文字リアクション(リモート)なのでnoteのJSONを表示します", Toast.LENGTH_SHORT).show()
                MkyNoteJsonDumpForDebugUseCase(f, f.tabAccountIdWIN).dump(note.id, false)
                return
            }
        }

        val user = note.user
        logger.dd("名前の絵文字(リモート): ${user?.emojis?.size}")
        user?.emojis?.forEach { e ->
            if (e.name == emoji.shortcode) {
                logger.dd("名前の絵文字(リモート): $e")
                Toast.makeText(context, "名前の絵文字(リモート)なのでnoteのJSONを表示します", Toast.LENGTH_SHORT).show()
                MkyNoteJsonDumpForDebugUseCase(f, f.tabAccountIdWIN).dump(note.id, false)
                return
            }
        }

        f.viewModel.getMisskeyCachedEmojiMap()?.get(emoji.shortcode)?.let { e ->
            logger.dd("ローカル絵文字: $e")

            SharedEmojiUtil.dumpEmojiJson(
                context,
                emoji.shortcode,
                ServiceType.Misskey,
                f.pagerFragmentViewModel.tabAccountInstanceName,
                logger
            )

            return
        }

        Toast.makeText(f.requireContext(), "emoji が見つかりませんでした", Toast.LENGTH_SHORT).show()
    }

    /**
     * Does nothing for an unknown author, leaving the layout's title area untouched.
     */
    @SuppressLint("SetTextI18n")
    private fun prepareTitleArea(user: User?, view: View) {
        user ?: return
        val titleView = view.findViewById<View>(R.id.title) as TextView
        val sb = SpannableStringBuilder()
        val instanceName = user.host
        // A null host means the first branch: a single "@screenName". Otherwise, for screen name s
        // on host h, the title reads "@s" at 90% size followed by "@h" at 80%.
        if (instanceName == null) {
            sb.append("@" + getScreenName(user))
        } else {
            sb.appendWith("@" + getScreenName(user)).relativeSize(0.9f)
            sb.appendWith("@$instanceName").relativeSize(0.8f)
        }
        titleView.text = sb

        // Tapping the title or the avatar only closes the dialog.
        val clickListener = View.OnClickListener {
            f.safeCloseCurrentDialog()
        }
        titleView.setOnClickListener(clickListener)

        val userIconView = view.findViewById<View>(R.id.userIcon) as ImageView
        userIconView.setOnClickListener(clickListener)
        // Keeps the avatar out of focus navigation so it does not take focus in the dialog.
        userIconView.isFocusable = false


        val url = user.getAvatarUrl()
        userIconView.let {
            val context = it.context
            val imageLoader = Coil.imageLoader(context)
            val request = ImageRequest.Builder(it.context)
                .data(url)
                .target(it)
                .apply {
                    // Requests the avatar at 48 dip converted to pixels, scaled to fit; the circle
                    // crop is applied only while TPConfig.useRoundedThumbnail is enabled.
                    val px = IconSize(48).toPixel(f.requireContext())
                    size(px, px)
                    scale(Scale.FIT)
                    if (TPConfig.useRoundedThumbnail.value) {
                        transformations(CircleCropTransformation())
                    }
                }
                .build()
            // The load is enqueued asynchronously and targets the ImageView directly, so show()
            // does not wait for the avatar.
            imageLoader.enqueue(request)
        }
    }

    /**
     * Entry point: data is the item as listed (checked for being a renote), note is the target of
     * most actions, and favoriteDataId and reloadTargetId are forwarded to the favorite removal
     * and the shortcut buttons. slogger records timing checkpoints between build stages.
     */
    fun show(data: Note, note: Note, user: User?, favoriteDataId: String?, reloadTargetId: String) {
        val slogger = SplitTimeLogger()
        // Without a host activity nothing is built or shown.
        val activity = f.fennoRiaActivity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()

        //--------------------------------------
        //  すべてのViewが追加されている唯一のVGのインスタンスをとる
        //--------------------------------------
        slogger.add("before inflate")
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated without a parent; the same view receives the title, is set on the builder and
        // hosts the bottom shortcut buttons.
        val view = inflater.inflate(R.layout.dialog_timeline_click_menu, null)

        slogger.add("inflated")

        // title
        prepareTitleArea(user, view)

        val paneInfo = f.paneInfo
        val myAccountIdWIN = f.tabAccountIdWIN
        // A null user gives false, since null never equals the account id string, so pin and
        // delete items are hidden for unknown authors.
        val isMyNote = user?.id == myAccountIdWIN.accountId.value
        logger.dd("isMyNote[$isMyNote], user?.id[${user?.id}], myAccountIdWIN.accountId[${myAccountIdWIN.accountId.value}]")

        val accountCount = f.accountRepository.getAccountCount(ServiceType.Misskey, ServiceType.Mastodon)
        val isRenoteByMe = data.isRenoteByMe(myAccountIdWIN)


        //--------------------------------------
        //  ● ピン留め
        //--------------------------------------
        if (isMyNote && !isRenote(data)) {
            val repository = MkyUserRepository(logger, myAccountIdWIN)
            // Pin state comes only from the locally cached own-user record; a missing record or
            // missing pinnedNoteIds counts as not pinned.
            val pinned = repository.getFromLocalCache(myAccountIdWIN.accountId.value, false)?.pinnedNoteIds?.contains(note.id) == true
            val titleRes: Int
            val icon: IconWithColor
            val then: () -> Unit
            // Example: an unpinned note in a home pane offers pin; in the pinned-notes pane unpin
            // is always offered, even if the cache does not list the note.
            if (!pinned && paneInfo.type != PaneType.MKY_USER_PINNED_NOTES) {
                // 固定表示する
                titleRes = R.string.menu_pin_note
                icon = TPIcons.pinToot
                then =  { MkyPinPresenter(f).pinNote(note) }
            } else {
                // 固定表示を止める
                titleRes = R.string.menu_unpin_note
                icon = TPIcons.unpinToot
                then = { MkyPinPresenter(f).unpinNote(note) }
            }
            builder.addMenu(titleRes, icon, null, then)
        }

        //--------------------------------------
        //  ● リプライメニュー
        //--------------------------------------
        addReplyMenu(builder, note, user, activity)
        slogger.add("after addReplyMenu")

        //--------------------------------------
        //  ● リノートメニュー
        //--------------------------------------
        val isRenotable = user != null && !isRenoteByMe && note.getVisibilityType().renotable
        addRenoteMenu(builder, data, note, user, isRenoteByMe, accountCount, isRenotable)

        //--------------------------------------
        //  ● お気に入りメニュー
        //--------------------------------------
        addFavoriteMenu(builder, data, note, accountCount, paneInfo, favoriteDataId)

        //--------------------------------------
        //  ● クリップメニュー
        //--------------------------------------
        addClipMenu(builder, data, paneInfo)

        //--------------------------------------
        //  ● チャンネルメニュー
        //--------------------------------------
        addChannelMenu(builder, note, data, paneInfo)


        //--------------------------------------
        //  ● 絵文字リアクションメニュー
        //--------------------------------------
        addEmojiReactionMenu(builder, note, data)

        //--------------------------------------
        //  ● カスタム絵文字のプロパティ表示メニュー
        //--------------------------------------
        val emojis = collectCustomEmojis(note)
        // The item appears only when at least one collected emoji has a URL.
        if (emojis.isNotEmpty()) {
            builder.addMenu(
                f.getString(R.string.menu_show_custom_emojis) + "...",
                emojiReactionDrawable
            ) {
                // The provider is resolved through Koin only when the item is tapped; the trailing
                // lambda runs the debug dump for whichever emoji the user picks.
                val provider by f.inject<CustomEmojiPickerProvider>()
                provider.showEmojiPropertyDialog(
                    f.requireActivity(),
                    logger,
                    0,
                    emojis
                ) {
                    dumpJsonOfEmojiForDebug(it, note)
                }
            }
        }


        //--------------------------------------
        //  ● 会話メニュー
        //--------------------------------------
        builder.addMenu(R.string.menu_show_conversation, TPIcons.conversation, null) {
            LaunchMkyMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountIdWIN)
                .showConversation(note)
        }


        //--------------------------------------
        //  ● 前後のtoot検索メニュー
        //--------------------------------------
        addSearchAroundNotesMenu(builder, data, user, paneInfo)


        //--------------------------------------
        //  ● 他のアカウントで開くメニュー
        //--------------------------------------
        val allAccounts = f.accountRepository.getAccounts().filter {
            listOf(ServiceType.Mastodon, ServiceType.Misskey).contains(it.serviceType)
        }
        val otherAccounts = allAccounts.filter {
            it.accountIdWIN != myAccountIdWIN
        }
        if (otherAccounts.isNotEmpty()) {
            builder.addMenu(R.string.menu_open_by_other_account, TPIcons.openByOtherAccount, null) {
                // The note's URI is resolved against this tab's instance name before being opened
                // by the chosen account.
                ShowNoteTootByOtherAccountPresenter(f).showNoteTootByOtherAccount(
                    note.actualUri(myAccountIdWIN.instanceName),
                    otherAccounts
                )
            }
        }


        //--------------------------------------
        //  ● リノートしたユーザーメニュー
        //--------------------------------------
        if (note.renoteCount!! >= 1) {
            builder.addMenu(
                replaceNotesRenoteFavorites(f.getString(R.string.menu_show_rt_users)),
                TPIcons.viewRetweet, null
            ) {
                MkyRenotePresenter(f).showRenoteUsers(note)
            }
        }

        //--------------------------------------
        //  ● ユーザ関係メニュー
        //--------------------------------------
        slogger.add("before addUserItems")
        // The delegate is shared by the user items here and the URL/media and hashtag items
        // further down.
        val delegate = MkyClickMenuDelegate(f, f.misskeyFragmentViewModel)
        delegate.addUserItems(builder, user, note, data)
        slogger.add("after addUserItems")

        //--------------------------------------
        //  ● リストからユーザ削除メニュー
        //--------------------------------------
        if (paneInfo.type == PaneType.MKY_LIST_MEMBER ||
            paneInfo.type == PaneType.MKY_LIST && !isRenote(data)
        ) {
            builder.addMenu(R.string.menu_delete_user_from_list, TPIcons.delete, null) {
                // user is passed as is and may be null.
                MkyListMemberPresenter(f, f.misskeyFragmentViewModel).confirmRemoveListMember(user)
            }
        }


        //--------------------------------------
        //  ● URLメニュー
        //--------------------------------------
        delegate.addURLMediaItems(builder, note)

        //--------------------------------------
        //  ● #ハッシュタグ メニュー
        //--------------------------------------
        delegate.addHashtagItems(builder, note)

        //--------------------------------------
        // TP Design Share List URL
        //--------------------------------------
        note.text?.let { text ->
            StringUtil.extractURLs(text).forEach { url ->
                if (url.startsWith("http://design-share.example/d/")) {
                    builder.addMenu(R.string.menu_import_design, TPIcons.importDesign, null) {
                        activity.mainUseCaseProvider.showImportDesignConfirmDialog(
                            activity,
                            url
                        )
                    }
                }
            }
        }

        //--------------------------------------
        //  ● 自分のnoteを削除メニュー
        //--------------------------------------
        if (isMyNote) {
            // Shown only for the account's own notes, as decided by isMyNote.
            builder.addMenu(R.string.menu_remove_tweet, TPIcons.delete, null) {
                MkyDeleteTootPresenter(f).deleteToot(note)
            }
        }


        //--------------------------------------
        //  ● ブラウザで開くメニュー
        //--------------------------------------
        val uriString = note.actualUri(myAccountIdWIN.instanceName)
        builder.addMenu(R.string.browser_open_browser_button, TPIcons.shareWithBrowser, null) {
            f.fennoRiaActivity?.openExternalBrowser(uriString)
        }

        // Add Color Label
        user?.let {
            // Color labels are tied to a user, so the item is added only when the author is known.
            builder.addColorLabelItem(
                activity,
                activity.mainUseCaseProvider,
                f.pagerFragmentViewModel.tabAccountInstanceName,
                it
            )
        }


        //--------------------------------------
        //  ● その他のアプリで共有
        //--------------------------------------
        builder.addMenu(R.string.menu_share_note, TPIcons.shareWithOtherApps, null) {
            ShareMkyNoteUseCase(f).share(note)
        }

        //--------------------------------------
        //  ● コピー内容選択
        //--------------------------------------
        builder.addMenu(R.string.menu_copy, TPIcons.copy, null) {
            MkySelectCopyContentUseCase(f).selectCopyContent(note, user)
        }

        //--------------------------------------
        //  ● 翻訳
        //--------------------------------------
        builder.addMenu(
            replaceNotesRenoteFavorites(f.getString(R.string.menu_translate)),
            R.drawable.ic_g_translate_4285f4_36dp,
        ) {
            MkyTranslationPresenter(f).translateStatusWithConfirm(note)
        }


        // Set after all items are added; the custom view carries the title area and shortcut
        // buttons alongside the item list.
        builder.setView(view)

        slogger.add("after setAdapter")


        //--------------------------------------
        //  ● Bottom Shortcut Button
        //--------------------------------------
        mBottomShortcutButtonPresenter.renderingData =
        NoteClickMenuBottomShortcutButtonPresenter.RenderingData(
            view, data, note, user, isRenotable, isRenoteByMe, reloadTargetId
        )

        mBottomShortcutButtonPresenter.setupBottomShortcutButtons()

        slogger.add("after setup shortcut buttons")
        // The dialog is created only after every item, the view and the shortcut buttons are in
        // place.
        mDialog = builder.create()
        mDialog.show()
        slogger.add("after show")

        // Registers the shown dialog with the fragment as its current dialog.
        f.setCurrentDialog(mDialog)
    }

}
