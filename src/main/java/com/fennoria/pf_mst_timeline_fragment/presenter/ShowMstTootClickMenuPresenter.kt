/*
 * Builds and shows an icon-list dialog of actions for one Mastodon status and decides which
 * entries appear from ownership, boost, favourite and bookmark state, pane type, instance
 * capabilities and how many accounts are registered. show launches a coroutine that runs
 * showAsync, which inflates the dialog layout, fills the title area with the user's handle and
 * avatar, and then adds items in a fixed sequence through private helpers and an
 * MstClickMenuDelegate. After the items, showAsync configures the bottom shortcut buttons, creates
 * and shows the dialog, and registers it with the fragment. showVirtualAccount builds a smaller
 * menu synchronously, hides the shortcut bar and can offer to act from the main account. Every
 * item's action calls back into the fragment or a helper presenter, so this class only chooses
 * what to offer.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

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
import androidx.lifecycle.lifecycleScope
import coil.Coil
import coil.request.ImageRequest
import coil.size.Scale
import coil.transform.CircleCropTransformation
import com.fennoria.core.util.SharedEmojiUtil
import com.fennoria.domain.FuncColor
import com.fennoria.domain.IconSize
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPEmoji
import com.fennoria.domain.TPIcons
import com.fennoria.domain_fediverse.instanceName
import com.fennoria.domain_fediverse.isBoost
import com.fennoria.domain_fediverse.screenName
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.mst_core.SSUtil
import com.fennoria.mst_core.toTPEmoji
import com.fennoria.pf_mst_timeline_fragment.MstTimelineFragment
import com.fennoria.pf_mst_timeline_fragment.R
import com.fennoria.pf_mst_timeline_fragment.usecase.SearchAroundTootsPresenter
import com.fennoria.pf_mst_timeline_fragment.usecase.TootJsonDumpForDebugUseCase
import com.fennoria.pf_timeline_fragment_impl.util.addColorLabelItem
import com.fennoria.shared_core.MstInstanceCompatChecker
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.shared_core.util.TPCalckeyUtil
import com.fennoria.shared_core.util.appendWith
import com.fennoria.shared_core.util.boostable
import com.fennoria.shared_core.util.humanReadableContent
import jp.quasatro.util.MyLogger
import jp.quasatro.util.SplitTimeLogger
import jp.quasatro.util.StringUtil
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Status
import kotlinx.coroutines.launch
import v6.a_2

/**
 * Lives as long as the MstTimelineFragment it was given. Each menu build gets a fresh builder, so
 * items never carry over between dialogs, and only mDialog and the shortcut presenter persist
 * across calls.
 */
class ShowMstTootClickMenuPresenter(private val f: MstTimelineFragment) {
    /**
     * Assigned only right before show in both menu paths, and each new dialog replaces the
     * previous reference; reading it before the first show would throw because it is lateinit.
     */
    private lateinit var mDialog: IconAlertDialog
    /**
     * A single instance is shared by every showAsync call; its renderingData is overwritten on
     * each call before setup.
     */
    private val mBottomShortcutButtonPresenter = TootClickMenuBottomShortcutButtonPresenter(f)
    private val logger: MyLogger = f.logger
    /**
     * The provider is called once, on first use, with this presenter; the same drawable is then
     * reused by both the emoji-reaction item and the custom-emoji item.
     */
    private val emojiReactionDrawable: Drawable by lazy { f.emojiReactionDrawableProvider(this) }

    @SuppressLint("InflateParams")
    fun show(data: Status, status: Status, user: Account?) {
        // Runs on the view lifecycle's scope, so the coroutine is cancelled when the fragment's
        // view is destroyed. show returns at once and the dialog appears later; calling it while
        // the fragment has no view throws.
        f.viewLifecycleOwner.lifecycleScope.launch {
            showAsync(data, status, user)
        }
    }

    /**
     * data is used for boost checks, boosted-by-me, favourite toggling, bookmarking, search-around
     * and the shortcut buttons, while status drives pin, edit, reply, conversation, counts, URLs
     * and most other actions.
     */
    private suspend fun showAsync(data: Status, status: Status, user: Account?) {
        val s = SplitTimeLogger()
        // With no activity nothing is built and no dialog appears.
        val fennoRiaActivity = f.getFennoRiaActivity() ?: return
        val dialogBuilder = fennoRiaActivity.createIconAlertDialogBuilderFromIconProvider()
        s.add("before inflate")
        val inflater = fennoRiaActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with no parent because the builder receives the view later through setView; the
        // InflateParams suppression on show covers this.
        val view: View = inflater.inflate(R.layout.dialog_timeline_click_menu, null)
        s.add("inflated")
        prepareTitleArea(user, view)

        val instanceCompatChecker = f.newMstInstanceCompatChecker()
        val instanceInfo = instanceCompatChecker.instanceInfo
        val paneInfo = f.paneInfo

        val myAccountIdWIN = f.tabAccountIdWIN
        val aid = user?.id ?: ""

        // The author id is passed with the instance info to TPCalckeyUtil before being compared
        // with the tab account's id; a null user becomes "" first. The result gates pin, edit and
        // delete.
        val isMyToot = TPCalckeyUtil.aidToCalckeyIdIfCalckeyInstance(aid, instanceInfo) == myAccountIdWIN.accountId.value
        logger.dd("isMyToot[$isMyToot], user?.id[${user?.id}], myAccountIdWIN.accountId[${myAccountIdWIN.accountId.value}]")

        val accountDao = f.accountRepository
        // Counts Mastodon and Misskey accounts together; at two or more, the boost and favourite
        // items get a right-side list icon that starts an account-selecting variant. With one
        // account, no list icon is added.
        val accountCount = accountDao.getAccountCount(ServiceType.Mastodon, ServiceType.Misskey)

        // Computed from data rather than status, and shared by addBoostMenu, boostable and the
        // shortcut buttons.
        val isBoostedByMe = Mastodon4jUtil.isBoostedByMe(data, myAccountIdWIN)

        // Pinning is offered only for the user's own status when the row itself is not a boost.
        if (isMyToot && !data.isBoost) {
            if (status.pinned != true) {
                // ピン止めされていない場合、ピン止めできるようにする
                dialogBuilder.addMenu(R.string.menu_pin_toot, TPIcons.pinToot, action = { f.startPinToot(status) })
            } else {
                // ピン止めされている場合、ピン止めをはずせるようにする
                dialogBuilder.addMenu(R.string.menu_unpin_toot, TPIcons.unpinToot, action = { f.startUnpinToot(status) })
            }
        }

        // 編集メニュー（自分のトゥートのみ）
        if (isMyToot && instanceCompatChecker.canEditToot()) {
            // Editing needs both ownership and instance support; either one alone adds nothing.
            dialogBuilder.addMenu(R.string.menu_edit, TPIcons.editToot, action = { f.startEditToot(status, user) })
        }

        // 返信メニュー
        val boostable =
            (user != null && !isBoostedByMe && status.visibility.boostable)
        // Items are added in the sequence of these calls, starting with reply.
        addReplyMenu(dialogBuilder, status, user, fennoRiaActivity)
        s.add("after addReplyMenu")

        // Boost関連
        addBoostMenu(dialogBuilder, data, status, user, isBoostedByMe, accountCount, boostable)

        // Favorite関連
        addFavoriteMenu(dialogBuilder, data, status, accountCount)

        // On instances without bookmark support neither the add nor the remove bookmark item is
        // shown; the helper receives data as its status.
        if (instanceCompatChecker.canBookmark()) {
            // ブックマーク関連
            addBookmarkMenu(dialogBuilder, data, paneInfo)
        }

        // 絵文字リアクション
        addEmojiReactionMenu(dialogBuilder, status, instanceCompatChecker, data)

        // カスタム絵文字の表示メニュー
        val customEmojis = collectCustomEmojis(status)
        // No item is added when collectCustomEmojis returns an empty list, which includes the case
        // where every emoji lacked a URL.
        when {
            customEmojis.isNotEmpty() -> {
                // 絵文字を表示する
                dialogBuilder.addMenu(
                    f.getString(R.string.menu_show_custom_emojis) + "...",
                    emojiReactionDrawable,
                    {
                        // Tapping an emoji in the shown list passes it with this status to
                        // dumpJsonOfEmojiForDebug.
                        f.showCustomEmojis(customEmojis) { emoji ->
                            dumpJsonOfEmojiForDebug(emoji, status)
                        }
                    }
                )
            }
        }

        // 会話の表示
        dialogBuilder.addMenu(R.string.menu_show_conversation, TPIcons.conversation, action = { f.showConversation(status) })

        // 周囲のツイート検索
        addSearchAroundTootsMenu(dialogBuilder, data, user, paneInfo)

        // 他アカウントで開く
        val toAccountList = f.accountRepository
            .getAccounts().filter {
                (it.accountIdWIN != myAccountIdWIN) && (it.serviceType in listOf(ServiceType.Mastodon, ServiceType.Misskey))
            }
        // Candidates exclude the current tab account and keep only Mastodon and Misskey accounts;
        // with no candidate the item is hidden.
        if (toAccountList.isNotEmpty()) {
            dialogBuilder.addMenu(
                R.string.menu_open_by_other_account,
                TPIcons.openByOtherAccount,
                action = { f.openByOtherAccount(status, toAccountList) }
            )
        }

        // このツイートをブーストしたユーザ一覧
        if (status.reblogsCount >= 1) {
            // Shown only when the boost count is at least one.
            dialogBuilder.addMenu(
                replaceTootsBoostFavorites(f.getString(R.string.menu_show_rt_users)),
                TPIcons.viewRetweet,
                action = { f.showBoostedUsers(status) }
            )
        }

        // このツイートをふぁぼったユーザ一覧
        if (status.favouritesCount >= 1) {
            // The favouriters item is shown only when the favourite count is at least one, and
            // unlike most items it also passes FuncColor.view.
            dialogBuilder.addMenu(
                R.string.menu_show_favorite_users_favorite,
                a_2.STAR,
                FuncColor.view,
                action = { f.showFavoritedUsers(status) }
            )
        }

        // ユーザー関連
        s.add("before addUserItems")
        // A new delegate is built for each dialog from the fragment and its view model; it adds
        // the user items here and the URL, media and hashtag items further down.
        val clickDelegate = MstClickMenuDelegate(f, f.mastodonFragmentViewModel)
        clickDelegate.addUserItems(dialogBuilder, user, status, data)
        s.add("after addUserItems")

        // In a list pane, the item appears only when data is not a boost. In the list-member
        // pane, it always appears.
        if (paneInfo.type == PaneType.MST_LIST_MEMBER ||
            (paneInfo.type == PaneType.MST_LIST && !data.isBoost)) {
            // リストメンバー一覧、またはリストの場合
            // リストからユーザを削除
            dialogBuilder.addMenu(
                R.string.menu_delete_user_from_list,
                TPIcons.delete,
                action = { f.deleteUserFromList(user) }
            )
        }

        // In the block-list pane the unblock item is added for every row, boost or not; user is
        // passed through even when null.
        if (paneInfo.type == PaneType.MST_BLOCKS) {
            // ブロック一覧の場合
            // ブロックを解除
            dialogBuilder.addMenu(
                R.string.menu_delete_from_block_list,
                TPIcons.block,
                action = { f.deleteFromBlockList(user) }
            )
        }

        // URL関連
        clickDelegate.addURLMediaItems(dialogBuilder, status)

        // ハッシュタグ関連
        clickDelegate.addHashtagItems(dialogBuilder, status)

        // URLチェック - デザインのURLかどうか
        for (url in StringUtil.extractURLs(status.humanReadableContent)) {
            // Each extracted URL that has this prefix adds its own import item, so two matching
            // URLs produce two items.
            if (url.startsWith("http://app.example/d/")) {
                dialogBuilder.addMenu(
                    R.string.menu_import_design,
                    TPIcons.importDesign,
                    action = { fennoRiaActivity.startImportDesign(url) }
                )
            }
        }

        // 自分のツイートの場合のみ削除を表示
        if (isMyToot) {
            // Deletion is offered only for the user's own status and is decided by isMyToot alone,
            // even for a boost row.
            dialogBuilder.addMenu(
                R.string.menu_remove_tweet,
                TPIcons.delete,
                action = { f.startDeleteToot(status) }
            )
        }

        // ブラウザで開く
        dialogBuilder.addMenu(
            R.string.browser_open_browser_button,
            TPIcons.shareWithBrowser,
            action = { f.openTootInBrowser(status) }
        )

        // カラーラベル
        if (user != null) {
            // Needs a non-null user and uses the tab account's instance name to scope the colour
            // label.
            dialogBuilder.addColorLabelItem(
                fennoRiaActivity,
                fennoRiaActivity.mainUseCaseProvider,
                f.pagerFragmentViewModel.tabAccountInstanceName,
                user
            )
        }

        // ツイートをシェア
        dialogBuilder.addMenu(R.string.menu_share_toot, TPIcons.shareWithOtherApps, action = { f.shareToot(status) })

        // ツイートのテキストをコピー
        dialogBuilder.addMenu(R.string.menu_copy, TPIcons.copy, action = { f.copyToot(status, user) })

        // 翻訳
        dialogBuilder.addMenu(
            replaceTootsBoostFavorites(f.getString(R.string.menu_translate)),
            R.drawable.ic_g_translate_4285f4_36dp,
            action = { f.translateToot(status) }
        )

        // ビューを設定する
        dialogBuilder.setView(view)
        s.add("after setAdapter")

        // ボトムショートカットボタンの表示を設定
        mBottomShortcutButtonPresenter.renderingData = TootClickMenuBottomShortcutButtonPresenter.RenderingData(
            view = view,
            data = data,
            status = status,
            user = user,
            boostable = boostable,
            isBoostedByMe = isBoostedByMe,
        )
        // renderingData is replaced just before setup, so the buttons reflect this dialog's data,
        // boostable and isBoostedByMe values.
        mBottomShortcutButtonPresenter.setupBottomShortcutButtons()
        s.add("after setup shortcut buttons")

        // 表示
        mDialog = dialogBuilder.create()
        // The builder must have received the view and every item before create, and the dialog is
        // registered with the fragment only after show.
        mDialog.show()
        s.add("after show")

        // Registering the dialog lets the title and avatar listeners close it through
        // safeCloseCurrentDialog.
        f.setCurrentDialog(mDialog)
    }

    /**
     * In the bookmark pane the remove item is always offered, even if isBookmarked reports false;
     * elsewhere the bookmark flag picks add or remove.
     */
    private fun addBookmarkMenu(
        dialogBuilder: IconAlertDialogBuilder,
        status: Status,
        paneInfo: PaneInfo
    ) {
        // ブックマーク関連
        if (paneInfo.type == PaneType.MST_BOOKMARK || status.isBookmarked) {
            // ブックマーク一覧の場合、およびステータスがブックマークされている場合
            // ブックマークを解除
            dialogBuilder.addMenu(R.string.menu_delete_bookmark, TPIcons.deleteBookmark, action = { f.startDeleteBookmark(status) })
        } else {
            // ブックマークされていない場合
            // ブックマークに登録
            dialogBuilder.addMenu(R.string.menu_add_bookmark, TPIcons.addBookmark, action = { f.startBookmark(status) })
        }
    }

    private fun addBoostMenu(
        dialogBuilder: IconAlertDialogBuilder,
        data: Status,
        status: Status,
        user: Account?,
        isBoostedByMe: Boolean,
        accountCount: Int,
        boostable: Boolean
    ) {
        // Boost and quote both need a known user, whereas remove-boost below depends only on
        // isBoostedByMe.
        if (user != null) {
            if (boostable) {
                dialogBuilder.addMenu(R.string.menu_boost, TPIcons.retweet, action = { f.startBoost(status) })
                    .also {
                        if (accountCount >= 2) {
                            it.setRightIcon(TPIcons.listIcon) { f.startBoostWithAccountSelect(status) }
                        }
                    }
            }

            // 引用メニュー
            val quoteTootPresenter = MstQuoteTootPresenter(f)
            // The quote presenter is created on each menu build, and its availability check on
            // status decides whether the quote item appears.
            val isQuoteTootCapable = quoteTootPresenter.isQuoteTootAvailable(status)

            if (isQuoteTootCapable) {
                dialogBuilder.addMenu(R.string.menu_quote, TPIcons.quote, action = { quoteTootPresenter.startQuoteToot(status) })
            }
        }

        if (isBoostedByMe) {
            // Undoing acts on data, the row that carries this account's boost, rather than on
            // status.
            dialogBuilder.addMenu(R.string.menu_remove_boost, TPIcons.deleteRetweet, action = { f.startDeleteBoost(data) })
        }
    }

    private fun addEmojiReactionMenu(
        dialogBuilder: IconAlertDialogBuilder,
        status: Status,
        instanceCompatChecker: MstInstanceCompatChecker,
        data: Status,
    ) {
        // 絵文字リアクション（未対応インスタンスでも既存分があれば表示）
        val canEmojiReaction = instanceCompatChecker.canEmojiReaction
        // The item appears when the instance supports reactions or when reactions already exist.
        // canEmojiReaction is passed along so the reaction menu knows whether adding a new
        // reaction is supported.
        if (canEmojiReaction || status.emojiReactions.isNotEmpty()) {
            dialogBuilder.addMenu(
                f.getString(R.string.menu_emoji_reaction) + "...",
                emojiReactionDrawable,
                { f.showEmojiReactionMenu(status, canEmojiReaction, data) }
            )
        }
    }

    /**
     * The add or remove choice reads status.isFavourited, but both plain actions act on data,
     * while the account-select icon acts on status.
     */
    private fun addFavoriteMenu(
        dialogBuilder: IconAlertDialogBuilder,
        data: Status,
        status: Status,
        accountCount: Int
    ) {
        // Favorite関連
        if (!status.isFavourited) {
            // ふぁぼされていない場合、ふぁぼれるようにする
            dialogBuilder
                .addMenu(R.string.menu_create_favorite_favorite, TPIcons.addFavorite, action = { f.startFavorite(data) })
                .also {
                    if (accountCount >= 2) {
                        it.setRightIcon(TPIcons.listIcon) { f.startFavoriteWithAccountSelect(status) }
                    }
                }
        } else {
            // ふぁぼされている場合、ふぁぼを外せるようにする
            dialogBuilder
                .addMenu(R.string.menu_remove_favorite_favorite, TPIcons.removeFavorite, action = { f.startDeleteFavorite(data) })
                .also {
                    if (accountCount >= 2) {
                        it.setRightIcon(TPIcons.listIcon) { f.startFavoriteWithAccountSelect(status) }
                    }
                }
        }
    }

    private fun addReplyMenu(
        dialogBuilder: IconAlertDialogBuilder,
        status: Status,
        user: Account?,
        activity: Activity?
    ) {
        // No reply item is added without an activity.
        if (activity == null) {
            return
        }
        dialogBuilder.addMenu(R.string.menu_reply, TPIcons.reply, action = { f.startReply(status, user) })
    }

    private fun addSearchAroundTootsMenu(
        dialogBuilder: IconAlertDialogBuilder,
        status: Status,
        user: Account?,
        paneInfo: PaneInfo
    ) {
        // In a single user's toots pane the item is skipped for ordinary statuses and kept for
        // boosts.
        if (paneInfo.type == PaneType.MST_USER_TOOTS && !status.isBoost) {
            // 特定ユーザのツイート一覧を表示している場合 & このツイートがリツイートでないなら Search around メニューを表示しない
            return
        }
        val searchAroundTootsPresenter = SearchAroundTootsPresenter(f)
        val aroundSearchTarget = searchAroundTootsPresenter.gatherAroundSearchTarget(status, user)
        val itemTextRaw = f.getString(R.string.menu_search_around_tweets)
        val itemTextStyled = replaceTootsBoostFavorites(itemTextRaw)
        // Exactly one target user gives a plain item. Any other count, including zero, adds the
        // same item plus a list icon that opens a user chooser.
        if (aroundSearchTarget.users.size == 1) {
            // 1人のみの場合は単独メニュー
            dialogBuilder.addMenu(
                itemTextStyled,
                TPIcons.searchAroundTweets,
                action = {
                    searchAroundTootsPresenter.startSearchAroundToots(aroundSearchTarget)
                }
            )
        } else {
            // 2人以上の場合はサブメニュー
            dialogBuilder.addMenu(
                itemTextStyled, TPIcons.searchAroundTweets,
                action = {
                    searchAroundTootsPresenter.startSearchAroundToots(aroundSearchTarget)
                }
            )
                .setRightIcon(
                    TPIcons.listIcon,
                    action = {
                        searchAroundTootsPresenter.showUserSelectMenu(aroundSearchTarget)
                    }
                )
        }
    }

    /**
     * requireContext throws if the fragment is detached, so this runs only while the menu is being
     * built.
     */
    private fun replaceTootsBoostFavorites(itemTextRaw: String) =
        SSUtil.replaceTootsBoostFavorites(f.requireContext(), itemTextRaw)

    /**
     * The result keeps this order: every status emoji as-is, then reaction emojis whose shortcode
     * is not yet present, then account emojis that are written as :shortcode: in the display name
     * and not yet present. Example: status :a:, reactions :a: and :b:, and account emojis :b: and
     * :c: with ":c:" in the name give a, b, c.
     */
    private fun collectCustomEmojis(status: Status): List<TPEmoji> {
        val customEmojis = mutableListOf<TPEmoji>()

        // ステータスに付加されているカスタム絵文字
        status.emojis.forEach { customEmojis.add(it.toTPEmoji) }
        // 絵文字リアクションに含まれるカスタム絵文字
        status.emojiReactions.forEach { reaction ->
            val emojiInfo = reaction.toTPEmoji
            if (customEmojis.none { it.shortcode == emojiInfo.shortcode }) {
                customEmojis.add(emojiInfo)
            }
        }
        // ユーザ名中のカスタム絵文字
        status.account?.let { account ->
            account.emojis?.forEach { emoji ->
                if (account.displayName.contains(":${emoji.shortcode}:")) {
                    if (customEmojis.none { it.shortcode == emoji.shortcode }) {
                        customEmojis.add(emoji.toTPEmoji)
                    }
                }
            }
        }

        // Entries with an empty URL are dropped only after deduplication.
        return customEmojis.filter { it.url.isNotEmpty() } // URLのない絵文字を除外
    }

    /**
     * This has three outcomes. A remote author always triggers a toast and a dump of the status
     * JSON. For a local author, an emoji with no domain dumps that emoji's JSON for the tab's
     * instance, and an emoji with a domain falls back to the status dump with a toast.
     */
    fun dumpJsonOfEmojiForDebug(emoji: TPEmoji, status: Status) {
        val context = f.requireContext()
        if (status.account?.instanceName != null) {
            // リモートユーザーの場合はstatusのJSONを表示
            logger.dd("リモートユーザー: $emoji")
            Toast.makeText(context, "リモートユーザーなのでstatusのJSONを表示します", Toast.LENGTH_SHORT).show()
            TootJsonDumpForDebugUseCase(f, f.tabAccountIdWIN).dump(status.id, firstProfileTab = false)
        } else {
            if (emoji.domain == null) {
                // 自インスタンスの絵文字は、絵文字のJSONを表示
                SharedEmojiUtil.dumpEmojiJson(context, emoji.shortcode, ServiceType.Mastodon, f.pagerFragmentViewModel.tabAccountInstanceName, logger)
            } else {
                // リモート絵文字の場合、statusのJSONを表示
                logger.dd("リモート絵文字: $emoji")
                Toast.makeText(context, "リモート絵文字なのでstatusのJSONを表示します", Toast.LENGTH_SHORT).show()
                TootJsonDumpForDebugUseCase(f, f.tabAccountIdWIN).dump(status.id, firstProfileTab = false)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun prepareTitleArea(user: Account?, view: View) {
        // With no user the title and avatar are left exactly as inflated, with no listeners.
        if (user == null) {
            return
        }

        val title = view.findViewById<TextView>(R.id.title)
        val screenNameLabel = SpannableStringBuilder()
        val instanceName = user.instanceName
        // A remote user gets the screen name at 0.9 relative size followed by @instance at 0.8,
        // while a local user gets a plain @name.
        if (instanceName != null) {
            screenNameLabel.appendWith("@${user.screenName}").relativeSize(0.9f)
            screenNameLabel.appendWith("@$instanceName").relativeSize(0.8f)
        } else {
            screenNameLabel.append("@${user.screenName}")
        }
        title.text = screenNameLabel
        // The title and the avatar share one listener that closes the current dialog.
        val listener = View.OnClickListener { f.safeCloseCurrentDialog() }
        title.setOnClickListener(listener)

        val userIcon = view.findViewById<ImageView>(R.id.userIcon)
        userIcon.setOnClickListener(listener)
        // Keeping the avatar unfocusable prevents it from taking focus inside the dialog.
        userIcon.isFocusable = false
        val iconUrl = user.avatar
        val imageLoader = Coil.imageLoader(userIcon.context)
        val request = ImageRequest.Builder(userIcon.context)
            .data(iconUrl)
            .target(userIcon)
            .apply {
                // The request is square at IconSize(48) converted to pixels and scaled to fit; a
                // circle crop is applied only when rounded thumbnails are enabled.
                val iconSize48 = IconSize(48)
                val sizePixel = iconSize48.toPixel(f.requireContext())
                size(sizePixel, sizePixel)
                scale(Scale.FIT)
                if (TPConfig.useRoundedThumbnail.value) {
                    transformations(CircleCropTransformation())
                }
            }
            .build()
        // Loading is asynchronous, and the image is written into userIcon when it arrives.
        imageLoader.enqueue(request)
    }

    /**
     * Launched on the fragment's own lifecycle scope, not the view's, and it returns at once.
     */
    fun showMenuAsMainAccount(status: Status) {
        f.lifecycleScope.launch {
            f.openTootAsMainAccount(status)
        }
    }

    /**
     * Runs synchronously with no coroutine and offers only URL and media items, open in browser,
     * share, and optionally acting from the main account.
     */
    fun showVirtualAccount(status: Status, user: Account?) {
        val s = SplitTimeLogger()
        val fennoRiaActivity = f.getFennoRiaActivity() ?: return
        val dialogBuilder = fennoRiaActivity.createIconAlertDialogBuilderFromIconProvider()
        s.add("before inflate")
        val inflater = fennoRiaActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view: View = inflater.inflate(R.layout.dialog_timeline_click_menu, null)
        s.add("inflated")
        prepareTitleArea(user, view)

        // URL関連
        val clickDelegate = MstClickMenuDelegate(f, f.mastodonFragmentViewModel)
        clickDelegate.addURLMediaItems(dialogBuilder, status)

        // ブラウザで開く
        dialogBuilder.addMenu(
            R.string.browser_open_browser_button,
            TPIcons.shareWithBrowser,
            action = { f.openTootInBrowser(status) }
        )

        // ツイートをシェア
        dialogBuilder.addMenu(R.string.menu_share_toot, TPIcons.shareWithOtherApps, action = { f.shareToot(status) })

        // メインアカウントで操作
        if (f.accountProvider.mainAccountIdWIN.isNotDefaultAccountId()) {
            // The item is offered only when a non-default main account id is set.
            dialogBuilder.addMenu(R.string.menu_act_from_main_account, TPIcons.accounts, action = { showMenuAsMainAccount(status) })
        }

        // ビューを設定する
        dialogBuilder.setView(view)
        s.add("after setAdapter")

        // ボトムショートカットボタンは非表示
        val iconsLayout = view.findViewById<View>(R.id.bottom_shortcut_buttons_wrapper)
        // The shared shortcut presenter is not touched in this path; its wrapper is hidden
        // instead.
        iconsLayout.visibility = View.GONE

        // 表示
        mDialog = dialogBuilder.create()
        // This replaces mDialog exactly as showAsync does, so whichever path ran last owns the
        // reference.
        mDialog.show()
        s.add("after show")

        f.setCurrentDialog(mDialog)
    }

}
