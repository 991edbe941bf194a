/*
 * Builds and shows the action menu for one timeline tweet as an icon dialog. Its entries depend on
 * the app edition, the tab account's API level, the number of linked accounts, the pane type and
 * whether the tweet belongs to the tab account. show is the only public entry point: it inflates a
 * header view and calls the private add*Menu helpers in a fixed order, so the entries appear in
 * that order. It then hands shortcut data to the bottom-button presenter, creates the dialog,
 * stores it in mDialog and registers it with the fragment. Plugin entries arrive later from a
 * coroutine that appends them to the same builder and refreshes mDialog, so mDialog and the
 * shortcut presenter are state shared between show and that coroutine.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline.presenter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import coil.Coil
import coil.request.ImageRequest
import coil.size.Scale
import coil.transform.CircleCropTransformation
import com.fennoria.core.AppCache
import com.fennoria.core.presenter.LaunchTwMainActivityPresenter
import com.fennoria.core.presenter.OpenOfficialAppPresenter
import com.fennoria.core.presenter.ScreenNameTwUser
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.IconSize
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.ProfileImage
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.toDrawable
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.timeline.inline_translation.InlineTranslationPresenter
import com.fennoria.pf_timeline_fragment_impl.util.addColorLabelItem
import com.fennoria.pf_tw_timeline_fragment.TwTimelineFragment
import com.fennoria.pf_tw_timeline_fragment.timeline.usecase.BrowserUseCase
import com.fennoria.pf_tw_timeline_fragment.timeline.usecase.QuoteUnofficialRTUseCase
import com.fennoria.pf_tw_timeline_fragment.timeline.usecase.ReportSpamTweetUseCase
import com.fennoria.pf_tw_timeline_fragment.timeline.usecase.SearchAroundTweetsPresenter
import com.fennoria.pf_tw_timeline_fragment.timeline.usecase.SelectCopyContentUseCase
import com.fennoria.pf_tw_timeline_fragment.timeline.usecase.ShareTweetUseCase
import com.fennoria.pf_tw_timeline_fragment.timeline.usecase.ShowConversationUseCase
import com.fennoria.shared_api.FennoRiaEdition
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.ui.withTwitterIcon
import com.fennoria.shared_core.ui.withTwitterIconIfついぺんリサーチ
import com.fennoria.shared_core.util.FavLikeSelector
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import com.fennoria.shared_core.util.isEnableV2API
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.SplitTimeLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import twitter4j.Status
import twitter4j.User

/**
 * Each instance is bound to one fragment; ownerType decides whether actions on the tweet are
 * offered (see isActionable in show).
 */
class ShowTweetClickMenuPresenter(
    private val f: TwTimelineFragment,
    private val ownerType: OwnerType
) {
    /**
     * Kept for the instance's lifetime because both show and the asynchronous plugin loader write
     * to the same bottom shortcut row.
     */
    private val mBottomShortcutButtonPresenter = TweetClickMenuBottomShortcutButtonPresenter(f)

    val logger = f.logger
    /**
     * Read once at construction; every later edition check in this class uses this captured value.
     */
    private val editionType = f.mainActivityViewModel.editionType

    /**
     * Shows an OK/Cancel dialog and runs onProceed only on OK; Cancel dismisses without any
     * callback.
     */
    private fun confirmBlock(onProceed: () -> Unit) {
        MyAlertDialog.Builder(f.activity)
            .setMessage(R.string.block_tweet_confirm_message)
            .setPositiveButton(R.string.common_ok) { _, _ -> onProceed() }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    /**
     * Offers removal when the current pane is the bookmark list and adding everywhere else, so
     * each call produces exactly one bookmark entry; both actions close the menu after starting
     * the bookmark call.
     */
    private fun addBookmarkMenu(
        builder: IconAlertDialogBuilder,
        status: Status,
        accountCount: Int,
        info: PaneInfo
    ) {
        if (info.type == PaneType.TW_BOOKMARK) {
            builder.addMenu(
                R.string.menu_delete_bookmark,
                TPIcons.deleteBookmark
            ) {
                BookmarkPresenter(f).unbookmarkWithConfirmDialogIfNeeded(status)
                f.safeCloseCurrentDialog()
            }
        } else {
            builder.addMenu(
                R.string.menu_add_bookmark,
                TPIcons.addBookmark
            ) {
                BookmarkPresenter(f).bookmarkWithConfirmDialogIfNeeded(status)
                f.safeCloseCurrentDialog()
            }
        }
    }

    /**
     * When the edition check or the official-app setting is on, a single like entry with the
     * service icon overlay is added whatever the favorited state, and the method returns.
     * Otherwise status.isFavorited chooses like or unlike, while the tap action itself acts on
     * data.
     */
    private fun addFavoriteMenu(
        builder: IconAlertDialogBuilder,
        data: Status,
        status: Status,
        accountCount: Int
    ) {
        if (editionType.isついぺんリサーチ() || TPConfig.useOfficialAppForTweetOperation.value) {
            val context = f.requireContext()
            builder.addMenu(
                FavLikeSelector.favOrLike(R.string.menu_create_favorite_favorite),
                FavLikeSelector.addLikeIcon.withTwitterIcon(context)
            ) {
                LikePresenter(f).likeWithConfirmDialogIfNeeded(data)
                f.safeCloseCurrentDialog()
            }
            return
        }
        val isFavorited = status.isFavorited
        if (!isFavorited) {
            val item = builder.addMenu(
                FavLikeSelector.favOrLike(R.string.menu_create_favorite_favorite),
                FavLikeSelector.addLikeIcon
            ) {
                LikePresenter(f).likeWithConfirmDialogIfNeeded(data)
                f.safeCloseCurrentDialog()
            }
            // With one account the right-hand list icon is omitted, so only the plain tap action
            // exists; with two or more it opens an account picker for status.
            if (accountCount >= 2) {
                item.setRightIcon(TPIcons.listIcon) {
                    LikePresenter(f).showAccountListAndLike(status)
                    f.safeCloseCurrentDialog()
                }
            }
        } else {
            val item = builder.addMenu(
                FavLikeSelector.favOrLike(R.string.menu_remove_favorite_favorite),
                FavLikeSelector.removeLikeIcon
            ) {
                LikePresenter(f).unlikeWithConfirmDialogIfNeeded(data)
                f.safeCloseCurrentDialog()
            }
            if (accountCount >= 2) {
                item.setRightIcon(TPIcons.listIcon) {
                    LikePresenter(f).showAccountListAndLike(status)
                    f.safeCloseCurrentDialog()
                }
            }
        }
    }

    /**
     * Without an activity no reply entry is added at all.
     */
    private fun addReplyMenu(
        builder: IconAlertDialogBuilder,
        data: Status,
        status: Status,
        user: User?,
        activity: Activity?,
        screenName: String,
        retweetedByMe: Boolean
    ) {
        if (activity == null) return
        // Two separate reply entries appear only for a full-edition retweet made by someone else
        // whose retweeter differs from the author. For example, screenName "alice" and data.user
        // "bob" give labels ending "(@alice)", replying to all of status, and "(@bob)", replying
        // to the retweeter via data.
        if (data.isRetweet && !retweetedByMe && editionType.isFull()) {
            val retweetUser = data.user
            if (retweetUser != null && screenName != retweetUser.screenName) {
                builder.addMenu(
                    f.getString(R.string.menu_reply) + "(@" + screenName + ")",
                    TPIcons.reply.withTwitterIconIfついぺんリサーチ(activity, editionType)
                ) {
                    ReplyPresenter(f).replyAll(status, user)
                }
                builder.addMenu(
                    f.getString(R.string.menu_reply) + "(@" + retweetUser.screenName + ")",
                    TPIcons.reply.withTwitterIconIfついぺんリサーチ(activity, editionType)
                ) {
                    ReplyPresenter(f).replyToRetweetUser(data)
                }
                // Returning here skips the combined reply entry below, so this case yields exactly
                // two reply items.
                return
            }
        }

        builder.addMenu(
            R.string.menu_reply,
            TPIcons.reply.withTwitterIconIfついぺんリサーチ(activity, editionType)
        ) {
            ReplyPresenter(f).replyAll(status, user)
        }
    }

    private fun addRetweetMenu(
        builder: IconAlertDialogBuilder,
        data: Status,
        status: Status,
        user: User?,
        isOwnUser: Boolean,
        retweetedByMe: Boolean,
        accountCount: Int,
        canRetweet: Boolean
    ) {
        if (user != null) {
            if (canRetweet) {
                when {
                    editionType.isついぺんリサーチ() -> {
                        val context: Context = f.requireContext()
                        builder.addMenu(
                            R.string.menu_rt,
                            TPIcons.retweet.withTwitterIcon(context)
                        ) {
                            RetweetPresenter(f).retweetWithConfirmDialogIfNeeded(status)
                        }
                    }
                    TPConfig.useOfficialAppForTweetOperation.value -> {
                        val context: Context = f.requireContext()
                        builder.addMenu(
                            R.string.menu_rt,
                            TPIcons.retweet.withTwitterIcon(context)
                        ) {
                            RetweetPresenter(f).retweetWithConfirmDialogIfNeeded(status)
                        }
                    }
                    else -> {
                        when {
                            // With several accounts the main tap retweets with the current account
                            // and the right icon opens an account list; both close the menu.
                            accountCount >= 2 -> {
                                builder.addMenu(R.string.menu_rt, TPIcons.retweet) {
                                    RetweetPresenter(f).retweetWithConfirmDialogIfNeeded(status)
                                    f.safeCloseCurrentDialog()
                                }.setRightIcon(TPIcons.listIcon) {
                                    RetweetPresenter(f).showAccountListAndRetweet(status)
                                    f.safeCloseCurrentDialog()
                                }
                            }
                            else ->
                                builder.addMenu(R.string.menu_rt, TPIcons.retweet) {
                                    RetweetPresenter(f).retweetWithConfirmDialogIfNeeded(status)
                                }
                        }
                    }
                }
            }

            // Quoting is offered only in the full edition, when operations are not routed to the
            // official app, and when the author is unprotected or is the tab account itself, so
            // own protected tweets can still be quoted. The right icon opens a second dialog to
            // choose between a comment quote and an unofficial retweet.
            if (editionType.isFull()) {
                if (!TPConfig.useOfficialAppForTweetOperation.value) {
                    if (!user.isProtected || isOwnUser) {
                        builder.addMenu(R.string.menu_quote_tweet, TPIcons.retweet) {
                            val usecase = QuoteUnofficialRTUseCase(f)
                            usecase.quoteTweetOrUnofficialRetweet(status, user)
                            f.safeCloseCurrentDialog()
                        }.setRightIcon(TPIcons.listIcon) {
                            showUnofficialRetweetMenu(status, user)
                            f.safeCloseCurrentDialog()
                        }
                    }
                }
            }
        }

        if (retweetedByMe) {
            builder.addMenu(
                R.string.menu_remove_rt,
                TPIcons.deleteRetweet
            ) {
                RetweetPresenter(f).unretweetWithConfirmDialog(data)
            }
        }
    }

    /**
     * show passes the timeline item (data) as status, so the user check and the retweet test look
     * at the wrapper rather than the inner tweet.
     */
    private fun addSearchAroundTweetMenu(
        builder: IconAlertDialogBuilder,
        status: Status,
        user: User?,
        info: PaneInfo
    ) {
        status.user ?: return
        // In a user-tweet pane the entry is added only for retweets; in every other pane it is
        // added for any tweet that has a user.
        if (info.type == PaneType.TW_USER_TWEET && !status.isRetweet) {
            return
        }

        val presenter = SearchAroundTweetsPresenter(f)
        val target = presenter.gatherAroundSearchTarget(status, user)
        // One candidate user means a single direct search. Otherwise the tap searches around the
        // first candidate, and the right icon lets the user pick among all gathered users.
        if (target.users.size == 1) {
            builder.addMenu(R.string.menu_search_around_tweets, TPIcons.searchAroundTweets) {
                presenter.searchAroundTweets(target, target.users[0])
            }
        } else {
            builder.addMenu(R.string.menu_search_around_tweets, TPIcons.searchAroundTweets) {
                presenter.searchAroundTweets(target, target.users[0])
                f.safeCloseCurrentDialog()
            }
                .setRightIcon(TPIcons.listIcon) {
                    presenter.selectUserAndSearchAroundTweets(target)
                    f.safeCloseCurrentDialog()
                }
        }
    }

    /**
     * Tweet activity needs the tab account to be on the V2 API; show calls this only for the tab
     * account's own tweets.
     */
    private fun addTweetActivityMenu(
        builder: IconAlertDialogBuilder,
        status: Status
    ) {
        if (f.pagerFragmentViewModel.tabAccount?.isEnableV2API() == true) {
            builder.addMenu(R.string.show_tweet_activity, TPIcons.tweetActivity) {
                ShowTweetActivityPresenter(f).show(status)
            }
        }
    }

    /**
     * blockTargetTweet is what gets blocked, while data is the row removed from the list, so a
     * retweet wrapper row disappears even when the block targets the inner tweet.
     */
    private fun blockTweet(blockTargetTweet: Status, data: Status) {
        logger.ii("ツイートのブロック開始")
        // Runs in the fragment's lifecycle scope and is cancelled with it. The block call is
        // pinned to the main thread, and the list row is deleted and the adapter notified only
        // after blockTweet returns.
        f.lifecycleScope.launch {
            withContext(Dispatchers.Main) {
                BlockTweetPresenter(f).blockTweet(blockTargetTweet)
            }
            // リストからの削除も行う
            f.viewModel.deleteStatus(data.id.toString(), ListData.Type.STATUS)
            f.viewModel.notifyListDataChanged()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun prepareTitleArea(user: User?, screenName: String, view: View) {
        user ?: return
        // タイトル領域にクリックリスナをセット
        val title = view.findViewById<TextView>(R.id.title)
        title.text = "@$screenName"
        // One listener is shared by the title and the avatar: both open that user's timeline under
        // the current tab account and close the menu.
        val clickListener = View.OnClickListener {
            LaunchTwMainActivityPresenter(
                f.fennoRiaActivity!!,
                f.tabAccountId
            ).showUserTimeline(ScreenNameTwUser(user))
            f.safeCloseCurrentDialog()
        }
        title.setOnClickListener(clickListener)

        // ユーザーアイコンにもクリックリスナをセット
        val userIcon = view.findViewById<ImageView>(R.id.userIcon)
        userIcon.setOnClickListener(clickListener)
        userIcon.isFocusable = false
        // The URL follows the image quality setting, and Coil loads it asynchronously straight
        // into the ImageView.
        val url = ProfileImage.getUrlByQualitySetting(user)
        val imageLoader = Coil.imageLoader(userIcon.context)
        val request = ImageRequest.Builder(userIcon.context)
            .data(url)
            .target(userIcon)
            .apply {
                // The request size is 48 in IconSize units converted to pixels for this context
                // and scaled to fit; circle cropping is applied only when the rounded-thumbnail
                // setting is on.
                val iconSize = IconSize(48).toPixel(f.requireContext())
                size(iconSize, iconSize)
                scale(Scale.FIT)
                if (TPConfig.useRoundedThumbnail.value) {
                    transformations(CircleCropTransformation())
                }
            }
            .build()
        imageLoader.enqueue(request)
    }

    /**
     * Tells show where the menu was opened from; EditedTweetsDialog limits actions to one version
     * of an edited tweet.
     */
    enum class OwnerType {
        TimelineFragment,   // タイムライン画面
        EditedTweetsDialog  // 「ツイートの編集」ダイアログ
    }

    /**
     * Package queries and icon loading run on the IO dispatcher, so the plugin entries are added
     * after show has built the dialog. Protected or unknown users get no plugin entries. When
     * loading ends, the coroutine appends one entry per resolved app to the builder used by show,
     * then refreshes mDialog and the shortcut row.
     */
    @SuppressLint("QueryPermissionsNeeded")
    private fun prepareTwiccaPluginMenu(
        builder: IconAlertDialogBuilder,
        status: Status,
        user: User?,
        activity: Activity
    ) {
        user ?: return
        if (user.isProtected) return

        f.launch(f.coroutineContext) {
            logger.dd("twicca 対応アプリアイコン取得")
            // Returns drawables and resolve infos as parallel lists; entry idx takes
            // drawables[idx] as its icon and the resolve info's label as its text.
            val (drawables, twiccaResolveInfo) = withContext(Dispatchers.IO) {
                TwiccaPluginPresenter(f).loadTwiccaPluginIcons(activity)
            }
            logger.dd("twicca 対応アプリアイコン取得完了(${drawables.size}, ${twiccaResolveInfo.size})")

            // タブが生存しているかどうかチェック(画面が切り替わった場合など)
            if (!f.pagerFragmentViewModel.isFragmentAlive) {
                // If the tab went away while icons were loading, nothing is added and the shortcut
                // row is left as it was.
                return@launch
            }

            // Twicca対応プラグインメニューテキストを取得
            val packageManager = activity.packageManager
            twiccaResolveInfo.forEachIndexed { idx, info ->
                val text = info.loadLabel(packageManager).toString()

                builder.addMenu(text, drawables[idx]) {
                    TwiccaPluginPresenter(f).startTwiccaPlugin(info, user, status)
                }
            }
            // Refreshes the dialog that show already created so that the entries appended above
            // show up in its list.
            mDialog.notifyDataSetChanged()

            // 下段のショートカットボタンも更新
            mBottomShortcutButtonPresenter.replaceTwiccaPluginButton(twiccaResolveInfo)
        }
    }

    /**
     * Holds the dialog built by the latest show call; the plugin coroutine reads it, so being
     * lateinit it must be assigned before that coroutine reaches notifyDataSetChanged.
     */
    private lateinit var mDialog: IconAlertDialog
    /**
     * Second-level dialog opened from the quote entry's right icon. Both choices act on the status
     * returned by getRetweetedStatusOrStatus, with user passed through unchanged.
     */
    private fun showUnofficialRetweetMenu(status: Status, user: User?) {
        val activity = f.activity ?: return
        val builder = createIconAlertDialogBuilderFromIconProvider(activity)
        builder.setTitle(R.string.menu_quote_tweet)
        builder.setIcon(TPIcons.retweet.toDrawable(activity))
        val sourceStatus = status.getRetweetedStatusOrStatus()
        // A null user returns here after the builder is set up, so no dialog is shown.
        user ?: return // 論理的に到達しないはず
        builder.addMenu(R.string.menu_tweet_with_comment, TPIcons.replyQuoteTweet) {
            QuoteUnofficialRTUseCase(f).quoteTweet(sourceStatus, user)
        }
        builder.addMenu(R.string.menu_unofficial_retweet, TPIcons.unofficialRetweet) {
            QuoteUnofficialRTUseCase(f).unofficialRetweet(sourceStatus, user)
        }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * data is the timeline item: its isRetweet, user and retweeted-by-me state are read here.
     * status is the tweet most entries act on, and user is the author shown in the header. Returns
     * at once when the fragment has no activity, and each call replaces mDialog.
     */
    @SuppressLint("InflateParams")
    fun show(data: Status, status: Status, user: User?) {
        // This local logger records split timings for building the menu and shadows the field of
        // the same name; the exception below goes to this.logger instead.
        val logger = SplitTimeLogger()
        val activity = f.fennoRiaActivity ?: return
        // A null user yields an empty screen name, which is used only in the header and the reply
        // labels.
        val screenName = if (user == null) "" else user.screenName
        val builder = createIconAlertDialogBuilderFromIconProvider(activity)
        logger.add("before inflate")
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.dialog_timeline_click_menu, null)
        logger.add("inflated")
        prepareTitleArea(user, screenName, view)

        val paneInfo = f.paneInfo
        val tabAccountId = f.tabAccountId
        // Compares the author id with the tab account id. If reading the id as a long throws, the
        // error is logged and the tweet is treated as not the user's own.
        val isOwnUser = user != null && try {
            user.id == tabAccountId.valueAsLong
        } catch (e: Exception) {
            this.logger.e(e)
            false
        }
        // In the edited-tweets dialog, only the version whose id equals the first id of
        // editTweetIds is actionable, and a tweet without edit control data is not actionable
        // there. For example, ids [10, 11, 12] make tweet 10 actionable and 11 and 12 not.
        val isActionable = when (ownerType) {
            OwnerType.TimelineFragment -> true
            OwnerType.EditedTweetsDialog -> {  // 編集履歴ダイアログでは、最旧のツイートのみアクション可能にする
                val editedTweetIds = status.editControl?.editTweetIds
                editedTweetIds != null && status.id == editedTweetIds[0]
            }
        }
        // Counts only Twitter accounts; two or more adds the account-picker icons to the like and
        // RT entries.
        val twitterAccountCount = f.accountRepository.getAccountCount(serviceType = ServiceType.Twitter)
        val retweetedByMe = Twitter4JUtil.isRetweetedByMe(data, tabAccountId)

        // - [返信] アカウント1〜
        addReplyMenu(builder, data, status, user, activity, screenName, retweetedByMe)

        // - [RT] アカウント1〜
        // - [引用ツイート] アカウント1
        val canRetweet = user != null && !retweetedByMe &&
            !user.isProtected &&
            isActionable
        // ツイート者の鍵状態で判定
        addRetweetMenu(
            builder,
            data,
            status,
            user,
            isOwnUser,
            retweetedByMe,
            twitterAccountCount,
            canRetweet
        )

        // - [ふぁぼ] アカウント1〜
        if (isActionable) {
            addFavoriteMenu(builder, data, status, twitterAccountCount)
        }

        // - [ブックマークから削除] アカウント1
        // - [ブックマークに追加] アカウント1
        val isV2Enabled = f.pagerFragmentViewModel.tabAccount?.isEnableV2API() == true
        // Bookmarks need both the full edition and a V2-enabled tab account; data is passed, so a
        // retweet wrapper is bookmarked as the item shown.
        if (editionType.isFull() && isV2Enabled) {
            addBookmarkMenu(builder, data, twitterAccountCount, paneInfo)
        }

        // - [ツイートアクティビティ] アカウント1
        if (isOwnUser) {
            addTweetActivityMenu(builder, status)
        }

        // - [会話を表示] アカウント1
        val title = if (status.inReplyToStatusId > 0) {
            // A tweet with a positive in-reply-to id gets the show-conversation label and any
            // other gets the search-conversation label; the same action runs either way.
            R.string.menu_show_conversation
        } else {
            R.string.menu_search_conversation
        }
        builder.addMenu(title, TPIcons.conversation) {
            ShowConversationUseCase(f).showConversation(status, false)
        }

        // - [周辺ツイートを検索] アカウント1〜
        addSearchAroundTweetMenu(builder, data, user, paneInfo)

        // - [リツイートしたユーザーを見る] アカウント1
        // - [ふぁぼしたユーザーを見る] アカウント1
        val enhancedStatus = AppCache.sTweetComplementaryDataCache[status.id]
        // Counts prefer the cached complementary data for status.id over the Status fields. The RT
        // fallback reads data, while the like fallback reads status. For example, with no cache
        // entry and data.retweetCount 0, the RT-users entry stays hidden.
        val retweetCount = enhancedStatus?.retweetCount ?: data.retweetCount
        if (retweetCount >= 1) {
            builder.addMenu(R.string.menu_show_rt_users, TPIcons.viewRetweet) {
                RetweetPresenter(f).showRtUsers(status)
            }
        }

        // Quote counts come only from the cache, so without a cache entry the count is 0 and the
        // quoted-tweets entry is not added.
        val quoteCount = enhancedStatus?.quoteCount ?: 0
        val isPremiumUser =
            f.accountProvider.getMainAccountId().isQuasatroOrFennoRiaAccount
        val fennoRiaEdition = activity.getFennoRiaEdition()
        // Quoted tweets also need V2, plus either an edition other than FreeNoSubscription or a
        // main account flagged by isQuasatroOrFennoRiaAccount.
        if (quoteCount >= 1 &&
            (
                fennoRiaEdition != FennoRiaEdition.FreeNoSubscription ||
                    isPremiumUser
                ) &&
            isV2Enabled
        ) {
            builder.addMenu(R.string.menu_show_quoted_tweets, TPIcons.viewQuoteTweet) {
                RetweetPresenter(f).showQuotedTweets(status)
            }
        }
        val favCount = enhancedStatus?.likeCount ?: status.favoriteCount
        if (favCount >= 1) {
            val isCurrentAccount = f.pagerFragmentViewModel.tabAccount?.isEnableV2API() == true
            if (isCurrentAccount) {
                builder.addMenu(
                    FavLikeSelector.favOrLike(R.string.menu_show_favorite_users_favorite),
                    FavLikeSelector.viewLikeIcon
                ) {
                    ShowLikedUsersPresenter(f).showLikedUsers(status)
                }
            }
        }

        // - [編集されたツイート] 編集回数≧2
        if (ownerType != OwnerType.EditedTweetsDialog) {
            val editedTweetIds = status.editControl?.editTweetIds
            // Needs at least two versions and an initial tweet id other than -1; the label appends
            // the version count, so three ids give "(3)". This entry is never added inside the
            // edited-tweets dialog itself.
            if (editedTweetIds != null && editedTweetIds.size >= 2 && status.initialTweetId != -1L) {
                val text =
                    activity.getString(R.string.edited_tweet) + "(" + editedTweetIds.size + ")"
                builder.addMenu(text, TPIcons.editedTweet) {
                    ShowEditedTweetsDialogPresenter(f).showEditedTweetsDialog(status)
                }
            }
        }

        logger.add("before addUserItems")
        // - ユーザー情報、フォロー/フォロー解除、ブロック/ブロック解除、リスト追加/リム など
        val delegate = ClickMenuDelegate(f, f.twitterFragmentViewModel)
        // The delegate's entries are inserted at this point, between the count entries above and
        // the pane-specific entries below; user and data may differ, as elsewhere.
        delegate.addUserItems(builder, user, status, data)
        logger.add("after addUserItems")

        // - [リストからユーザーを削除] (リスト一覧TLのみ)
        if (paneInfo.type == PaneType.TW_LIST_MEMBER || (paneInfo.type == PaneType.TW_LIST && !data.isRetweet)) {
            val listScreenName = paneInfo.param.screenName
            // Within the qualifying panes, the entry needs a param with no screen name or one that
            // matches the tab account's screen name; in TW_LIST only non-retweets qualify.
            if (listScreenName == null || listScreenName == f.pagerFragmentViewModel.tabAccountScreenNameWIN?.screenName) {
                // アカウント切替された場合などリストのオーナーが変わっている場合は表示しない
                builder.addMenu(R.string.menu_delete_user_from_list, TPIcons.delete) {
                    TwListMemberPresenter(f, f.twitterFragmentViewModel)
                        .confirmRemoveListMember(user)
                }
            }
        }

        // - [ブロック解除] (ブロックユーザー一覧のみ)
        if (paneInfo.type == PaneType.TW_BLOCKS) {
            // After a confirmed unblock the list is refreshed so that the pane reflects the
            // change.
            builder.addMenu(R.string.menu_delete_from_block_list, TPIcons.block) {
                BlockUserPresenter(f).confirmUnblockUser(user) {
                    f.viewModel.notifyListDataChanged()
                }
            }
        }

        // - [URLの情報を見る]
        delegate.addURLMediaItems(builder, status)

        // - [#ハッシュタグの情報を見る]
        delegate.addHashtagItems(builder, status)

        // - [デザインをインポート] 特殊デザインURLのみ
        status.urlEntities.forEach {
            val expandedUrl = it.expandedURL
            // Each URL entity that matches the fixed prefix adds its own import entry, so a tweet
            // with two matching links shows two entries.
            if (expandedUrl.startsWith("http://app-design.example/d/")) {
                builder.addMenu(R.string.menu_import_design, TPIcons.importDesign) {
                    activity.importDesignFromUrl(expandedUrl)
                }
            }
        }

        // - [ツイートを削除] 自分のツイートのみ
        if (editionType.isFull() && isOwnUser) {
            // Deletion needs the full edition and a tweet by the tab account.
            builder.addMenu(R.string.menu_remove_tweet, TPIcons.delete) {
                DeleteTweetPresenter(f).deleteTweet(status)
            }
        }

        // - ブラウザで開く
        builder.addMenu(R.string.browser_open_browser_button, TPIcons.shareWithBrowser) {
            BrowserUseCase(f).openStatusByBrowser(status)
        }

        // - 公式アプリで開く
        builder.addMenu(R.string.menu_open_with_official_app, TPIcons.twitter) {
            OpenOfficialAppPresenter(
                f.requireActivity(),
                f.logger
            ).openTwitterAppWithConfirm(status)
        }

        // - カラーラベル
        user?.let { user ->
            builder.addColorLabelItem(
                activity, activity.mainUseCaseProvider, user
            )
        }

        // - ツイートの共有
        builder.addMenu(R.string.menu_share_tweet, TPIcons.shareWithOtherApps) {
            ShareTweetUseCase(f).share(status)
        }

        // - コピー
        builder.addMenu(R.string.menu_copy, TPIcons.copy) {
            SelectCopyContentUseCase(f).selectCopyContent(status, user)
        }

        // - 翻訳
        builder.addMenu(R.string.menu_translate, R.drawable.ic_g_translate_4285f4_36dp) {
            // 翻訳
            InlineTranslationPresenter(f).translateStatusOrAppTranslationWithConfirm(status)
        }

        // - twicca対応プラグイン
        // - [迷惑アカウントとして報告する]
        if (editionType.isFull()) {
            // Starts the asynchronous plugin loader; its entries are appended when loading
            // completes, after whatever the builder holds by then.
            prepareTwiccaPluginMenu(builder, status, user, activity)
            // 迷惑アカウントとして報告
            if (user != null) {
                // Shown only when the author is known; after a confirmed report, the row for data
                // is removed from the list and the adapter is notified.
                builder.addMenu(R.string.menu_report_as_spam, TPIcons.spam) {
                    ReportSpamTweetUseCase(f).confirmReportSpam(user) {
                        f.viewModel.deleteStatus(data.id.toString(), ListData.Type.STATUS)
                        f.viewModel.notifyListDataChanged()
                    }
                }
            }
        }

        // - [このツイートをブロック]
        builder.addMenu(R.string.menu_block_this_tweet, TPIcons.block) {
            // Always offered; the tweet is blocked only after OK in confirmBlock, and blockTweet
            // then removes data's row.
            confirmBlock { blockTweet(status, data) }
        }

        // The header view inflated earlier becomes the dialog's custom view and also hosts the
        // bottom shortcut row set up next.
        builder.setView(view)
        logger.add("after setAdapter")

        // The shortcut buttons get the same canRetweet and retweetedByMe values the menu used, and
        // this data is set before setupBottomShortcutButtons is called.
        mBottomShortcutButtonPresenter.setRenderingData(
            TweetClickMenuBottomShortcutButtonPresenter.RenderingData(
                view = view,
                data = data,
                status = status,
                user = user,
                canRetweet = canRetweet,
                retweetedByMe = retweetedByMe
            )
        )
        mBottomShortcutButtonPresenter.setupBottomShortcutButtons()
        logger.add("after setup shortcut buttons")


        // ダイアログのインスタンスを保持
        mDialog = builder.create()
        // The dialog was stored in mDialog just before showing so the plugin coroutine can refresh
        // it. It is then registered as the fragment's current dialog, which the entry actions
        // close through safeCloseCurrentDialog.
        mDialog.show()
        logger.add("after show")
        f.setCurrentDialog(mDialog)
    }
}
