/*
 * Builds and shows the action menu for one tweet in a Twitter timeline pane, or for a tweet listed
 * in the edited-tweets dialog. show() inflates a header view and then appends items to an
 * IconAlertDialogBuilder in a fixed order, calling private add* helpers. Each helper decides from
 * the edition type, config flags, pane type, account count and user state whether an item appears
 * and which variant it takes. Item actions build presenters or use cases on demand around the
 * fragment f. After the dialog is created and stored in mDialog, a coroutine started earlier may
 * append plugin items and refresh the dialog and the bottom shortcut buttons.
 */
package com.fennoria.pf_tw.timeline.presenter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.fennoria.common.R as CommonR
import com.fennoria.core.R as CoreR
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addMenuByAction
import com.fennoria.core_tw.AppCacheTwitter
import com.fennoria.core_tw.statusToTranslationTarget
import com.fennoria.core_tw.getUrlByQualitySetting
import com.fennoria.core.presenter.LaunchTwMainActivityPresenter
import com.fennoria.core.presenter.OpenOfficialAppPresenter
import com.fennoria.core.presenter.ScreenNameTwUser
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import com.fennoria.core_tw.util.getToUserWrap
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.IconSize
import com.fennoria.domain.InstanceName
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.ProfileImage
import com.fennoria.domain.RowType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.toDrawable
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.SharePatternSelector
import com.fennoria.pf_legacy_timeline.timeline.inline_translation.InlineTranslationPresenter
import com.fennoria.pf_tw.timeline.TwTimelineFragment
import com.fennoria.pf_tw.timeline.usecase.BrowserUseCase
import com.fennoria.pf_tw.timeline.usecase.QuoteUnofficialRTUseCase
import com.fennoria.pf_tw.timeline.usecase.ReportSpamTweetUseCase
import com.fennoria.pf_tw.timeline.usecase.SearchAroundTweetsPresenter
import com.fennoria.pf_tw.timeline.usecase.ShareTweetUseCase
import com.fennoria.pf_tw.timeline.usecase.TwSelectCopyContentPresenter
import com.fennoria.pf_tw.timeline.usecase.TwiccaTweetPluginUseCase
import com.fennoria.public_resource.R
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.ui.withTwitterIcon
import com.fennoria.shared_core.ui.withTwitterIconIfついぺんリサーチ
import com.fennoria.shared_core.util.FavLikeSelector
import com.fennoria.core.util.TwiccaUtil
import com.fennoria.shared_core.util.addColorLabelItem
import com.fennoria.shared_core.util.isEnableV2API
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.SplitTimeLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import twitter4j.Status
import twitter4j.User
import java.util.Collections
import coil.Coil
import coil.request.ImageRequest
import coil.size.Scale
import coil.transform.CircleCropTransformation
import twitter4j.editControl
import twitter4j.initialTweetId

/**
 * Every menu action is routed through the fragment f; ownerType decides whether like and retweet
 * entries are offered and whether the edited-tweets entry can appear.
 */
class ShowTweetClickMenuPresenter(
    val f: TwTimelineFragment,
    private val ownerType: OwnerType,
) {

    /**
     * Created once in init and reused across show() calls; show() hands it the current rendering
     * data, and the plugin coroutine later replaces its plugin button.
     */
    private val mBottomShortcutButtonPresenter: TweetClickMenuBottomShortcutButtonPresenter
    val logger = f.logger
    /**
     * Read once at construction; its isFull() and isついぺんリサーチ() checks gate many of the items
     * below.
     */
    private val editionType = f.mainActivityViewModel.editionType
    /**
     * Assigned near the end of show(); the plugin coroutine calls notifyDataSetChanged on it, so
     * it must be assigned before that coroutine gets past its background step.
     */
    private lateinit var mDialog: IconAlertDialog

    init {
        mBottomShortcutButtonPresenter =
            TweetClickMenuBottomShortcutButtonPresenter(
                f
            )
    }

    /**
     * TimelineFragment always counts as the tweet's owner context; EditedTweetsDialog counts only
     * for the first id of the edit chain (see ownerFlag in show()).
     */
    enum class OwnerType {
        TimelineFragment,
        EditedTweetsDialog,
    }

    @SuppressLint("SetTextI18n")
    private fun prepareTitleArea(user: User?, screenName: String, view: View) {
        if (user != null) {
            view.findViewById<TextView>(CoreR.id.title)!!.let { titleView ->
                titleView.text = "@$screenName"
                val onSelectUserListener = View.OnClickListener {
                    val activity = f.fennoRiaActivity!!
                    LaunchTwMainActivityPresenter(
                        activity,
                        f.tabAccountId
                    ).showUserTimeline(ScreenNameTwUser(user))
                    f.safeCloseCurrentDialog()
                }
                titleView.setOnClickListener(onSelectUserListener)

                view.findViewById<ImageView>(CoreR.id.userIcon)!!.let { userIconImageView ->
                    userIconImageView.setOnClickListener(onSelectUserListener)
                    userIconImageView.isFocusable = false
                    // The icon URL is picked by the quality setting before being handed to Coil.
                    val thumbnailUrl = ProfileImage.getUrlByQualitySetting(user)
                    Coil.imageLoader(userIconImageView.context).enqueue(
                        ImageRequest.Builder(userIconImageView.context)
                            .data(thumbnailUrl)
                            .target(userIconImageView).apply {
                                // The decode is sized to IconSize(48) converted to pixels, scaled
                                // with FIT, and circle-cropped only when the rounded-thumbnail
                                // setting is on.
                                val iconSizePx = IconSize(48).toPixel(f.requireContext())
                                size(iconSizePx, iconSizePx)
                                scale(Scale.FIT)
                                if (TPConfig.useRoundedThumbnail.value) {
                                    transformations(CircleCropTransformation())
                                }
                            }.build()
                    )
                }
            }
        }
    }

    /**
     * Runs only for a known, non-protected user. The plugin lookup happens in a coroutine, so
     * plugin items are appended after every item show() adds synchronously, ending up below the
     * block item, and appear once the dialog is already visible.
     */
    @SuppressLint("QueryPermissionsNeeded")
    private fun prepareTwiccaPluginMenu(
        builder: IconAlertDialogBuilder,
        status: Status,
        user: User?,
        activity: Activity,
    ) {
        if (user != null && !user.isProtected) {    // ユーザー未取得や非公開の場合は対象外
            // プラグインの取得と表示
            f.launch(f.coroutineContext) {
                logger.dd { "twicca 対応アプリアイコン取得" }
                // The IO block yields a pair of equal length (icons, resolve infos), or an empty
                // array and empty list when no activity handles the plugin action.
                val (iconDrawables, pluginActivities) = withContext(Dispatchers.IO) {
                    // Plugin rows therefore never appear sooner than 300 ms after the coroutine
                    // starts.
                    delay(300)

                    logger.dd { "twicca 対応アプリ取得開始" }
                    val packageManager = activity.packageManager
                    val pluginIntent = Intent("jp.r246.twicca.ACTION_SHOW_TWEET")
                    @Suppress("DEPRECATION")
                    val resolveInfoList =
                        packageManager.queryIntentActivities(
                            pluginIntent,
                            PackageManager.MATCH_DEFAULT_ONLY
                        )
                    if (resolveInfoList.isNotEmpty()) {
                        // Sorting by display label happens before the icon array is built, so
                        // iconDrawables[i] always belongs to resolveInfoList[i].
                        Collections.sort(
                            resolveInfoList,
                            ResolveInfo.DisplayNameComparator(packageManager)
                        )

                        val iconDrawables = Array(resolveInfoList.size) { index ->
                            TwiccaUtil.getTwiccaPluginIconDrawable(
                                activity,
                                packageManager,
                                resolveInfoList[index]
                            )
                        }

                        iconDrawables to resolveInfoList
                    } else {
                        arrayOf<Drawable>() to listOf()
                    }
                }

                // アイコン取得完了
                logger.dd { "twicca 対応アプリアイコン取得完了(${iconDrawables.size}, ${pluginActivities.size})" }

                // If the fragment is gone by the time the lookup finishes, nothing is added to the
                // builder or the dialog.
                if (f.pagerFragmentViewModel.isFragmentAlive().not()) {
                    return@launch
                }

                // アイコンドロワブルをメニューに設定する
                val packageManager = activity.packageManager
                // Indices walk both parallel collections together; each plugin becomes one row
                // labelled with its activity label.
                for (i in pluginActivities.indices) {
                    val info = pluginActivities[i]
                    val drawable = iconDrawables[i]
                    val icon = MenuIcon(drawable)
                    builder.addMenu(
                        icon,
                        info.loadLabel(packageManager).toString()
                    ) {
                        // The chosen plugin activity receives the tweet's user and status.
                        TwiccaTweetPluginUseCase(f).showTwiccaPlugin(info, user, status)
                    }
                }
                // The dialog is already showing, so its adapter must be told about the appended
                // rows; this is where mDialog must already be initialized.
                mDialog.notifyDataSetChanged()

                // twicca アイコンボタン設定
                mBottomShortcutButtonPresenter.replaceTwiccaPluginButton(pluginActivities)
            }
        }
    }

    /**
     * In the normal mode the item toggles on status.isFavorited: like when not favorited, unlike
     * when favorited, and with two or more Twitter accounts a right icon opens an account list. In
     * official-app mode or the ついぺんリサーチ edition, only a like item with the Twitter badge is added,
     * whatever the favorited state, and no account picker is attached.
     */
    private fun addFavoriteMenu(
        builder: IconAlertDialogBuilder,
        data: Status,
        status: Status,
        accountCount: Int
    ) {
        if (!editionType.isついぺんリサーチ() &&
            !TPConfig.useOfficialAppForTweetOperation.value
        ) {
            val addFavMenu = if (!status.isFavorited) {
                builder.addMenu(
                    MenuIcon(FavLikeSelector.getAddLikeIcon()),
                    FavLikeSelector.favOrLike(R.string.menu_create_favorite_favorite_tw)
                ) {
                    TwLikePresenter(f).likeWithConfirmDialogIfNeeded(data)
                    f.safeCloseCurrentDialog()
                }
            } else {
                // はずす
                builder.addMenu(
                    MenuIcon(FavLikeSelector.getRemoveLikeIcon()),
                    FavLikeSelector.favOrLike(R.string.menu_remove_favorite_favorite_tw)
                ) {
                    TwLikePresenter(f).unlikeWithConfirmDialogIfNeeded(data)
                    f.safeCloseCurrentDialog()
                }
            }
            if (accountCount >= 2) {
                addFavMenu.setRightIcon(TPIcons.listIcon) {
                    TwLikePresenter(f).showAccountListAndLike(status)
                    f.safeCloseCurrentDialog()
                }
            }
        } else {
            // アカウント切り替えボタンは付けない
            builder.addMenu(
                MenuIcon(
                    FavLikeSelector.getAddLikeIcon().withTwitterIcon(f.requireContext())
                ),
                FavLikeSelector.favOrLike(R.string.menu_create_favorite_favorite_tw)
            ) {
                TwLikePresenter(f).likeWithConfirmDialogIfNeeded(data)
                f.safeCloseCurrentDialog()
            }
        }
    }

    /**
     * Inside the bookmarks pane the item removes the bookmark; in every other pane it adds one.
     */
    private fun addBookmarkMenu(
        builder: IconAlertDialogBuilder,
        status: Status,
        accountCount: Int,
        info: PaneInfo
    ) {
        if (info.type != PaneType.TW_BOOKMARK) {
            builder.addMenu(
                MenuIcon(TPIcons.addBookmark),
                R.string.menu_add_bookmark
            ) {
                TwBookmarkPresenter(
                    f
                ).bookmarkWithConfirmDialogIfNeeded(status)
                f.safeCloseCurrentDialog()
            }
        } else {
            builder.addMenu(
                MenuIcon(TPIcons.deleteBookmark),
                R.string.menu_delete_bookmark
            ) {
                TwBookmarkPresenter(
                    f
                ).unbookmarkWithConfirmDialogIfNeeded(status)
                f.safeCloseCurrentDialog()
            }
        }
    }

    /**
     * Adds up to three entries: retweet when canRetweet, quote when the user is public or is the
     * account owner, and unretweet when retweetedByMe. The first two need a non-null user, the
     * last does not. Official-app mode or the ついぺんリサーチ edition gives a badged retweet item with no
     * account picker, and quoting then needs the full edition without official-app mode.
     */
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
        if (user != null) { // ユーザー未取得の場合は対象外
            if (canRetweet) {
                // normal_retweet
                if (editionType.isついぺんリサーチ() ||
                    TPConfig.useOfficialAppForTweetOperation.value
                ) {
                    builder.addMenu(
                        MenuIcon(TPIcons.retweet.withTwitterIcon(f.requireContext())),
                        R.string.menu_rt
                    ) {
                        TwRetweetPresenter(
                            f
                        ).retweetWithConfirmDialogIfNeeded(status)
                    }
                } else {
                    // With two or more accounts, the row retweets from the tab account and the
                    // right icon opens an account list instead.
                    if (accountCount >= 2) {
                        val list = builder.addMenu(
                            MenuIcon(TPIcons.retweet),
                            R.string.menu_rt
                        ) {
                            TwRetweetPresenter(
                                f
                            ).retweetWithConfirmDialogIfNeeded(status)
                            f.safeCloseCurrentDialog()
                        }
                        list.setRightIcon(TPIcons.listIcon) {
                            TwRetweetPresenter(
                                f
                            ).showAccountListAndRetweet(status)
                            f.safeCloseCurrentDialog()
                        }
                    } else {
                        // RTのみ(そのまま実行)
                        builder.addMenu(MenuIcon(TPIcons.retweet), R.string.menu_rt) {
                            TwRetweetPresenter(
                                f
                            ).retweetWithConfirmDialogIfNeeded(status)
                        }
                    }
                }
            }

            // unofficial_retweet
            if (editionType.isFull() &&
                !TPConfig.useOfficialAppForTweetOperation.value &&
                (!user.isProtected || isOwnUser)
            ) {
                // 非公開ユーザーの場合は自分の Status のみ引用RT可能
                // 引用 RT UnofficialRetweet
                val quoteRT = builder.addMenu(
                    MenuIcon(TPIcons.retweet),
                    R.string.menu_quote_tweet
                ) {
                    QuoteUnofficialRTUseCase(f).quoteTweetOrUnofficialRetweet(status, user)
                    f.safeCloseCurrentDialog()
                }
                quoteRT.setRightIcon(TPIcons.listIcon) {
                    showUnofficialRetweetMenu(status, user)
                    f.safeCloseCurrentDialog()
                }
            }
        }

        if (retweetedByMe) {
            builder.addMenu(
                MenuIcon(TPIcons.deleteRetweet),
                R.string.menu_remove_rt
            ) {
                TwRetweetPresenter(f).unretweetWithConfirmDialog(data)
            }
        }
    }

    private fun addReplyMenu(
        builder: IconAlertDialogBuilder,
        data: Status,
        status: Status,
        user: User?,
        activity: Activity?,
        screenName: String,
        retweetedByMe: Boolean
    ) {
        if (activity == null) {
            return
        }

        if (data.isRetweet && !retweetedByMe && editionType.isFull()) {
            val baseUser = data.user
            if (baseUser != null && screenName != baseUser.screenName) {
                // リツイートの場合は元ツイートのユーザーとリツイートしたユーザーのどちらにも返信できるようにする
                var title = f.getString(R.string.menu_reply) + "(@$screenName)"
                builder.addMenu(
                    MenuIcon(TPIcons.reply.withTwitterIconIfついぺんリサーチ(activity, editionType)),
                    title
                ) {
                    ReplyPresenter(f).replyAll(status, user)
                }
                title = f.getString(R.string.menu_reply) + "(@${baseUser.screenName})"
                builder.addMenu(
                    MenuIcon(
                        TPIcons.reply.withTwitterIconIfついぺんリサーチ(activity, editionType)
                    ),
                    title
                ) {
                    ReplyPresenter(f).replyToRetweetUser(data)
                }
                // Returning here keeps the plain reply row from being added as a third entry.
                return
            }
        }
        builder.addMenu(
            MenuIcon(
                TPIcons.reply.withTwitterIconIfついぺんリサーチ(activity, editionType)
            ),
            R.string.menu_reply
        ) {
            ReplyPresenter(f).replyAll(status, user)
        }
    }

    /**
     * The activity item needs a tab account with the V2 API enabled; show() calls this only for
     * the user's own tweets.
     */
    private fun addTweetActivityMenu(builder: IconAlertDialogBuilder, status: Status) {
        val twitter = f.pagerFragmentViewModel.tabAccount
        if (twitter != null && twitter.isEnableV2API) {
            builder.addMenu(
                MenuIcon(TPIcons.tweetActivity),
                R.string.show_tweet_activity
            ) {
                ShowTweetActivityPresenter(f).show(status)
            }
        }
    }

    /**
     * Skipped when data has no user, and in a user-tweets pane unless data is a retweet. The
     * target gathered from data and user decides the shape: one user means one row that searches
     * at once; several users mean a row that calls startSearch plus a right icon that searches
     * with the whole target.
     */
    private fun addSearchAroundTweetMenu(
        builder: IconAlertDialogBuilder,
        data: Status,
        user: User?,
        info: PaneInfo
    ) {
        data.user ?: return
        if (info.type == PaneType.TW_USER_TWEET && !data.isRetweet) {
            // ユーザーのツイートタイムラインは、リツイート以外で近くのツイート機能は無しにする
            return
        }
        // 近くのツイートを検索(Retweet 情報に対応)
        val presenter = SearchAroundTweetsPresenter(f)
        val target = presenter.gatherAroundSearchTarget(data, user)
        if (target.users.size == 1) {
            // 選択項目が 1 つのときはいきなり検索動作する
            builder.addMenu(
                MenuIcon(TPIcons.searchAroundTweets),
                R.string.menu_search_around_tweets
            ) {
                presenter.searchAroundTweets(target)
            }
        } else {
            val item = builder.addMenu(
                MenuIcon(TPIcons.searchAroundTweets),
                R.string.menu_search_around_tweets
            ) {
                presenter.startSearch(target)
                f.safeCloseCurrentDialog()
            }
            item.setRightIcon(TPIcons.listIcon) {
                presenter.searchAroundTweets(target)
                f.safeCloseCurrentDialog()
            }
        }
    }

    /**
     * Opens a second dialog offering quote-with-comment and unofficial retweet, both acting on the
     * result of getRetweetedStatusOrStatus() for the given status. The builder is configured
     * before the null-user check, but with a null user nothing is shown.
     */
    private fun showUnofficialRetweetMenu(status: Status, user: User?) {
        val activity = f.activity ?: return

        val builder = createIconAlertDialogBuilderFromIconProvider(activity)
        builder.setTitle(R.string.menu_quote_tweet)
        builder.setIcon(TPIcons.retweet.toDrawable(activity))

        val retweetedStatusOrStatus = status.getRetweetedStatusOrStatus()
        if (user == null) {
            return
        }

        // コメント付きでツイート
        builder.addMenu(
            MenuIcon(TPIcons.replyQuoteTweet),
            R.string.menu_tweet_with_comment
        ) {
            QuoteUnofficialRTUseCase(f).quoteTweet(retweetedStatusOrStatus, user)
        }

        // 非公式RT
        builder.addMenu(
            MenuIcon(TPIcons.unofficialRetweet),
            R.string.menu_unofficial_retweet
        ) {
            QuoteUnofficialRTUseCase(f).unofficialRetweet(retweetedStatusOrStatus, user)
        }

        builder.create().show()
    }

    /**
     * onConfirmed runs only when the positive button is pressed; cancel just dismisses.
     */
    private fun confirmBlock(onConfirmed: () -> Unit) {
        MyAlertDialog.Builder(f.activity)
            .setMessage(R.string.block_tweet_confirm_message)
            .setPositiveButton(CommonR.string.common_ok) { _, _ ->
                onConfirmed()
            }
            .setNegativeButton(CommonR.string.common_cancel, null)
            .show()
    }

    /**
     * On the Default dispatcher, blockTargetTweet's id is added to the account's blocked-tweet
     * repository and saved, and a delete row is written. Then, back in the lifecycle scope's
     * context, data's row is removed from the list and the list is notified. The id that is
     * blocked and the row that is removed can differ when data and status are different tweets.
     */
    private fun blockTweet(blockTargetTweet: Status, data: Status) {
        logger.ii("ツイートのブロック開始")

        f.lifecycleScope.launch {
            // ブロック済みツイートに追加して保存
            withContext(Dispatchers.Default) {
                AppCacheTwitter.getTwBlocksTweetIdsRepository(f.tabAccountId)
                    .apply {
                    add(blockTargetTweet.id)
                    save()
                }
                f.pagerFragmentViewModel.saveToDatabaseForDeleteAction(blockTargetTweet.id.toString(), RowType.STATUS)
            }

            f.viewModel.deleteStatus(
                data.id.toString(),
                ListData.Type.TW_STATUS
            )
            f.viewModel.notifyListDataChanged()
        }
    }

    /**
     * data is the timeline row as received and status the tweet the actions target; they differ
     * when data is a retweet. The item order here fixes the on-screen order, with plugin rows
     * appended last by the coroutine.
     */
    @SuppressLint("InflateParams")
    fun show(
        data: Status,
        status: Status,
        user: User?,
    ) {

        // The split logger records timing checkpoints between the building phases.
        val splitTimeLogger = SplitTimeLogger()

        val activity = f.fennoRiaActivity ?: return

        // A missing user gives an empty screen name; prepareTitleArea then leaves the header
        // unfilled.
        val screenName = if (user == null) "" else user.screenName

        // AlertDialogの生成と必要メニュー項目の追加
        val builder = createIconAlertDialogBuilderFromIconProvider(activity)
        splitTimeLogger.add("before inflate")

        // アイコン＋ユーザー名のヘッダエリア
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(
            CoreR.layout.dialog_timeline_click_menu,
            null
        )
        splitTimeLogger.add("inflated")

        prepareTitleArea(user, screenName, view)

        val paneInfo = f.paneInfo
        val twitter = f.tabAccountId

        // The user counts as the account owner when their id equals the tab account id; any
        // exception while reading it is logged and treated as not owned.
        val isOwnUser = try {
            user != null && user.id == twitter.valueAsLong
        } catch (e: Exception) {
            logger.e(e)
            false
        }

        // Example: editTweetIds [100, 105] gives true for status.id 100 and false for 105; with no
        // edit control the result is false, which hides like and retweet.
        val ownerFlag = when (ownerType) {
            OwnerType.TimelineFragment -> {
                true
            }
            OwnerType.EditedTweetsDialog -> {
                status.editControl?.editTweetIds?.let { editIds ->
                    (status.id == editIds[0])
                } ?: false
            }
        }

        // This count decides whether the like and retweet rows get an account-picker right icon.
        val accountCount = f.accountRepository.getAccountCount(ServiceType.Twitter)

        // 自分がリツイートしたか
        val retweetedByMe = Twitter4JUtil.isRetweetedByMe(data, twitter)

        // 返信
        addReplyMenu(builder, data, status, user, activity, screenName, retweetedByMe)

        // RT
        val canRetweet = (user != null && !retweetedByMe && !user.isProtected && ownerFlag)
        // canRetweet requires a known public user, no existing retweet by this account, and
        // ownerFlag; the same value later drives the shortcut buttons.
        addRetweetMenu(
            builder,
            data,
            status,
            user,
            isOwnUser,
            retweetedByMe,
            accountCount,
            canRetweet
        )

        // お気に入り
        if (ownerFlag) {
            // Like and unlike appear only when ownerFlag is true.
            addFavoriteMenu(builder, data, status, accountCount)
        }

        // ブックマーク
        val tabAccount = f.pagerFragmentViewModel.tabAccount
        // Bookmarks need both the full edition and a V2-enabled tab account.
        val enableV2API = tabAccount != null && tabAccount.isEnableV2API
        if (editionType.isFull() && enableV2API) {
            addBookmarkMenu(builder, data, accountCount, paneInfo)
        }

        // ツイート分析
        if (isOwnUser) {
            // Tweet analytics are offered only for the user's own tweets.
            addTweetActivityMenu(builder, status)
        }

        // 会話
        if (status.inReplyToStatusId > 0) {
            // 返信元あり
            builder.addMenuByAction(MenuActionType.ShowConversation) {
                // Both branches open the conversation for status; only the menu action type
                // differs, chosen by whether status has a reply parent (id > 0).
                LaunchTwMainActivityPresenter(f.fennoRiaActivity!!).showConversation(
                    status
                )
            }
        } else {
            // 返信元なし
            builder.addMenuByAction(MenuActionType.SearchConversation) {
                LaunchTwMainActivityPresenter(f.fennoRiaActivity!!).showConversation(
                    status
                )
            }
        }

        // 近くのツイートを検索する
        addSearchAroundTweetMenu(builder, data, user, paneInfo)

        // RT数あり
        if (data.retweetCount >= 1) {
            // The count is read from data while the user list is shown for status.
            builder.addMenu(
                MenuIcon(TPIcons.viewRetweet),
                R.string.menu_show_rt_users
            ) {
                TwRetweetPresenter(f).showRtUsers(status)
            }
        }

        // お気に入り数あり
        if (status.favoriteCount >= 1 && f.pagerFragmentViewModel.tabAccount?.isEnableV2API == true) {
            // The liked-users list needs at least one like and a V2-enabled tab account.
            builder.addMenu(
                MenuIcon(FavLikeSelector.viewLikeIcon),
                FavLikeSelector.favOrLike(R.string.menu_show_favorite_users_favorite)
            ) {
                ShowLikedUsersPresenter(
                    f
                ).showLikedUsers(
                    status
                )
            }
        }

        // 別画面ではない＋編集ツイートあり
        if (ownerType != OwnerType.EditedTweetsDialog) {
            val tweetIds = status.editControl?.editTweetIds
            // Needs at least two edit ids and a known initial id, and is never shown inside the
            // edited-tweets dialog itself; three ids give the label followed by "(3)".
            if (tweetIds != null && tweetIds.size >= 2 && status.initialTweetId != -1L) {
                val title = activity.getString(
                    R.string.edited_tweet
                ) + "(" + tweetIds.size + ")"
                builder.addMenu(
                    MenuIcon(TPIcons.editedTweet),
                    title
                ) {
                    ShowEditedTweetsDialogPresenter(f).showEditedTweetsDialog(
                        status
                    )
                }
            }
        }

        splitTimeLogger.add("before addUserItems")
        // One delegate instance adds the user group here and the URL/media and hashtag groups
        // further down, keeping them at these positions.
        val menuDelegate = TwClickMenuDelegate(
            f,
            f.twitterFragmentViewModel
        )
        // ユーザー操作
        menuDelegate.addUserItems(builder, user, status, data)
        splitTimeLogger.add("after addUserItems")


        // リストからユーザー削除
        if (paneInfo.type == PaneType.TW_LIST_MEMBER ||
            (paneInfo.type == PaneType.TW_LIST && !data.isRetweet)
        ) {
            var showDeleteListMember = true
            // Removal is offered in list-member panes, or in list panes for non-retweets, and is
            // hidden when the list's owner screen name is set and differs from the tab account's.
            if (paneInfo.param.screenName != null &&
                paneInfo.param.screenName != f.pagerFragmentViewModel.tabAccountScreenNameWIN?.screenName
            ) {
                // 異なるアカウントのリストはユーザー削除させない
                showDeleteListMember = false
            }
            if (showDeleteListMember) {
                builder.addMenu(
                    MenuIcon(TPIcons.delete),
                    R.string.menu_delete_user_from_list
                ) {
                    TwListMemberPresenter(
                        f,
                        f.twitterFragmentViewModel
                    ).confirmRemoveListMember(user)
                }
            }
        }

        // ブロック解除
        if (paneInfo.type == PaneType.TW_BLOCKS) {
            // Only the blocks pane offers unblock; after a successful unblock the fragment is told
            // which user was unblocked.
            builder.addMenuByAction(MenuActionType.UnblockUserDots) {
                TwBlockUserPresenter(f).confirmUnblockUser(user) {
                    f.onAfterDestroyBlockUser(it)
                }
            }
        }

        // URLやメディアの操作
        menuDelegate.addURLMediaItems(builder, status)

        menuDelegate.addHashtagItems(builder, status)

        // デザインのインポート用URL
        status.urlEntities.forEach { entity ->
            val url = entity.expandedURL
            // Each URL entity matching the design-import prefix adds its own import row, so two
            // matching links give two rows.
            if (url.startsWith("http://fennoria.com/d/")) {
                // 読み込み
                builder.addMenu(
                    MenuIcon(
                        TPIcons.importDesign
                    ),
                    R.string.menu_import_design
                ) {
                    activity.mainUseCaseProvider.showImportDesignConfirmDialog(activity, url)
                }
            }
        }

        if (editionType.isFull()) {
            if (isOwnUser) {
                // Deleting requires both the full edition and the user's own tweet.
                builder.addMenuByAction(MenuActionType.Delete) {
                    DeleteTweetPresenter(f).deleteTweet(status)
                }
            }
        }

        // ブラウザでツイートを開く
        builder.addMenuByAction(MenuActionType.OpenBrowser) {
            BrowserUseCase(f).openStatusByBrowser(status)
        }

        // 公式アプリ(Twitter)でツイートを開く
        builder.addMenu(
            MenuIcon(TPIcons.twitter),
            R.string.menu_open_with_official_app
        ) {
            OpenOfficialAppPresenter(
                f.requireActivity(),
                f.logger
            ).openTwitterAppWithConfirm(status)
        }

        if (user != null) {
            // A color-label item needs a user to attach the label to.
            builder.addColorLabelItem(
                activity,
                activity.mainUseCaseProvider,
                InstanceName.twitter,
                user.getToUserWrap()
            )
        }

        // 共有
        builder.addMenu(
            MenuIcon(TPIcons.shareWithOtherApps),
            R.string.menu_share_tweet
        ) {
            // The main row shares right away; the right icon first lets the user pick a share
            // pattern, then shares.
            ShareTweetUseCase(f).share(status)
        }.setRightIcon(TPIcons.listIcon) {
            SharePatternSelector(f)
                .show { ShareTweetUseCase(f).share(status) }
        }

        // 選択してコピー
        builder.addMenuByAction(MenuActionType.CopyContent) {
            TwSelectCopyContentPresenter(f).selectCopyContent(status, user)
        }

        // 翻訳
        builder.addMenu(
            MenuIcon(CoreR.drawable.ic_g_translate_4285f4_36dp),
            R.string.menu_translate
        ) {
            // Translation gets the tweet's translation target plus its position in the fragment's
            // status list.
            InlineTranslationPresenter(f)
                .translateStatusOrAppTranslationWithConfirm(
                    status.statusToTranslationTarget(),
                    f.twitterFragmentViewModel.findStatusItemPosition(
                        status.id, f.viewModel.mStatusList
                    )
                )
        }

        if (editionType.isFull()) {
            // The plugin lookup starts here but finishes asynchronously, so its rows land after
            // the spam and block rows added below.
            prepareTwiccaPluginMenu(builder, status, user, activity)

            if (user != null) {
                // スパム報告
                builder.addMenu(
                    MenuIcon(TPIcons.spam),
                    R.string.menu_report_as_spam
                ) {
                    // After a spam report, data's id is both blocked and removed, mirroring
                    // blockTweet but using data for both steps.
                    ReportSpamTweetUseCase(f).confirmReportSpam(user) {
                        // スパム報告が完了したら、そのツイートを DB からも削除しておく

                        logger.ii("ツイートのスパム通報が完了したので該当するツイートを削除する")

                        // ブロック済みツイートにも追加
                        f.lifecycleScope.launch {
                            withContext(Dispatchers.Default) {
                                AppCacheTwitter.getTwBlocksTweetIdsRepository(f.tabAccountId)
                                    .apply {
                                    add(data.id)
                                    save()
                                }
                                f.pagerFragmentViewModel.saveToDatabaseForDeleteAction(data.id.toString(), RowType.STATUS)
                            }

                            f.viewModel.deleteStatus(
                                data.id.toString(),
                                ListData.Type.TW_STATUS
                            )
                            f.viewModel.notifyListDataChanged()
                        }
                    }
                }
            }
        }

        // ブロック
        builder.addMenu(
            MenuIcon(TPIcons.block),
            R.string.menu_block_this_tweet
        ) {
            // 確認後にブロックリポジトリに追加して保存
            confirmBlock {
                // status supplies the blocked id and data the list row that is removed.
                blockTweet(status, data)
            }
        }

        // The header view with title and icon becomes the dialog's custom view.
        @Suppress("DEPRECATION")
        builder.setView(view)
        splitTimeLogger.add("after setAdapter")

        // The shortcut bar gets the same canRetweet and retweetedByMe flags as the menu, so its
        // buttons match the rows above.
        mBottomShortcutButtonPresenter.setRenderingData(
            TweetClickMenuBottomShortcutButtonPresenter.RenderingData(
                view,
                data,
                status,
                user,
                canRetweet,
                retweetedByMe
            )
        )
        mBottomShortcutButtonPresenter.setupBottomShortcutButtons()
        splitTimeLogger.add("after setup shortcut buttons")

        // mDialog is assigned before show(), which is what the plugin coroutine's
        // notifyDataSetChanged needs.
        mDialog = builder.create()
        mDialog.show()
        splitTimeLogger.add("after show")

        // Registration happens only after the dialog is visible, so while building, the fragment's
        // current dialog is still the previously set one.
        f.setCurrentDialog(mDialog)
    }

}
