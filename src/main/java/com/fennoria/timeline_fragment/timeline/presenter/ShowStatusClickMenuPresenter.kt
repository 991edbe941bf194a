/*
 * Builds the menu dialog shown when a timeline status is tapped, and manages a row of up to seven
 * configurable shortcut buttons inside that dialog's custom layout. show() adds the action items,
 * inflates the layout, fills the title area and calls setupBottomShortcutButtons, which stores the
 * layout, statuses, user and retweetability in fields. Long-press menus and tap-menu configuration
 * menus run later and read those stored fields, so show() must have run first. Config actions edit
 * the parallel TPConfig arrays of button functions and plugin package names, save them with
 * TPConfig.save, then call setupBottomShortcutButtons with no arguments to redraw from the stored
 * fields.
 */
package com.fennoria.timeline_fragment.timeline.presenter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.ResolveInfo
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import c.b.a.a.a.a_2
import c.b.a.a.a.c_2
import c.b.a.a.a.e_2

import com.fennoria.core.C
import com.fennoria.shared_core.TPConfig
import com.fennoria.core.util.FavLikeSelector
import com.fennoria.core.util.TwiccaUtil
import com.fennoria.domain.FuncColor
import com.fennoria.domain.IconSize
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenNameUser
import com.fennoria.domain.TPColor
import com.fennoria.domain.TapMenuShortCutButtonAction
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.IconUtil
import com.fennoria.timeline_fragment.R
import com.fennoria.timeline_fragment.timeline.TimelineFragment
import com.fennoria.timeline_fragment.timeline.usecase.BlockUserUseCase
import com.fennoria.timeline_fragment.timeline.usecase.BrowserUseCase
import com.fennoria.timeline_fragment.timeline.usecase.DeleteTweetUseCase
import com.fennoria.timeline_fragment.timeline.usecase.FavoriteUseCase
import com.fennoria.timeline_fragment.timeline.usecase.ListUseCase
import com.fennoria.timeline_fragment.timeline.usecase.OpenOfficialAppUseCase
import com.fennoria.timeline_fragment.timeline.usecase.QuoteUnofficialRTUseCase
import com.fennoria.timeline_fragment.timeline.usecase.ReplyUseCase
import com.fennoria.timeline_fragment.timeline.usecase.RetweetUseCase
import com.fennoria.timeline_fragment.timeline.usecase.SearchAroundTweetsUseCase
import com.fennoria.timeline_fragment.timeline.usecase.SelectCopyContentUseCase
import com.fennoria.timeline_fragment.timeline.usecase.ShareTweetUseCase
import com.fennoria.timeline_fragment.timeline.usecase.ShowConversationUseCase
import com.fennoria.timeline_fragment.timeline.usecase.TranslateUseCase
import com.fennoria.timeline_fragment.timeline.usecase.TwiccaTweetPluginUseCase
import com.fennoria.timeline_fragment.util.FragmentUtil
import com.fennoria.timeline_fragment.util.MenuUtil

import kotlinx.coroutines.launch

import jp.quasatro.util.MyLog
import jp.quasatro.util.SplitTimeLogger

import twitter4j.Status
import twitter4j.User

/**
 * Holds the last-shown status and layout between show() and the later button callbacks, so one
 * instance serves one fragment and its most recent menu.
 */
class ShowStatusClickMenuPresenter(private val mFragment: TimelineFragment) {
    /**
     * The timeline row as passed to show() (a retweet wrapper when the row is a retweet); set only
     * by setupBottomShortcutButtons and read by the long-press and shortcut handlers.
     */
    private var mData: Status? = null
    /**
     * The status whose content is shown, stored next to mData; favourite state, conversation,
     * browser, copy, share and translate shortcuts act on it.
     */
    private var mStatus: Status? = null
    private var mUser: User? = null
    /**
     * Cached copy of show()'s isRetweetable (user present, not protected, not already retweeted by
     * the tab account), so redraws without arguments keep the same retweet button state.
     */
    private var mIsRetweetable = false
    /**
     * Assigned in show() just before it is displayed and registered with the fragment as the
     * current dialog.
     */
    private lateinit var mDialog: IconAlertDialog
    /**
     * Dialog custom view holding the shortcut buttons; it is still null until show() has called
     * setupBottomShortcutButtons, and the button helpers dereference it with !!.
     */
    private var mLayout: View? = null
    /**
     * Plugin activities offered as menu entries and shortcut targets; null and an empty list
     * differ in the TWICCA_PLUGIN shortcut branch (hidden versus help icon).
     */
    private var mResolveInfoList: List<ResolveInfo>? = null
    /**
     * Skips users that are missing or protected, otherwise starts prepareTwiccaPluginMenuAsync in
     * the fragment's coroutine context, so show() goes on to create the dialog without waiting for
     * it.
     */
    private fun prepareTwiccaPluginMenu(
            builder: IconAlertDialogBuilder,
            data: Status,
            status: Status,
            user: User?,
            activity: Activity,
            layout: View,
            isRetweetable: Boolean
    ) {
        if (user == null) {
            return
        }
        if (user.isProtected) {
            return // 鍵アカウントはTwiccaプラグインを呼び出さない
        }
        mFragment.launch(mFragment.coroutineContext) {
            prepareTwiccaPluginMenuAsync(
                activity,
                builder,
                user,
                status,
                data,
                layout,
                isRetweetable
            )
        }
    }

    /**
     * With the status favourited, only the remove item is added; otherwise one add item, which
     * gets an extra right icon when two or more accounts are registered.
     */
    private fun addFavoriteMenu(
            builder: IconAlertDialogBuilder,
            data: Status,
            status: Status,
            accountCount: Int
    ) {
        if (status.isFavorited) {
            // Removal acts on data, the timeline row, while the favourited check above reads
            // status.
            builder.addMenu(
                FavLikeSelector.favOrLike(R.string.menu_remove_favorite_favorite),
                FavLikeSelector.removeLikeIcon,
                FavLikeSelector.getLikeIconColor(FuncColor.twitterActionDelete, true)
            ) {
                FavoriteUseCase(mFragment).removeFavorite(data)
            }
        } else {
            // Multi-account path: tapping adds the favourite with the tab account and closes the
            // menu, while the right icon hands status to favoriteRightIconAction instead.
            if (accountCount >= 2) {
                // 複数アカウントをサポート
                builder.addMenu(
                    FavLikeSelector.favOrLike(R.string.menu_create_favorite_favorite),
                    FavLikeSelector.likeIcon,
                    FavLikeSelector.getLikeIconColor(FuncColor.twitterAction, true)
                ) {
                    FavoriteUseCase(mFragment).addFavorite(data)
                    mFragment.safeCloseCurrentDialog() // メニューを閉じる
                }
                    .setRightIcon(a_2.NUMBERED_LIST) {
                        favoriteRightIconAction(status)
                    }
                // Returns so the single-account item below is not added as a second entry.
                return
            }

            builder.addMenu(
                FavLikeSelector.favOrLike(R.string.menu_create_favorite_favorite),
                FavLikeSelector.likeIcon,
                FavLikeSelector.getLikeIconColor(FuncColor.twitterAction, true)
            ) {
                FavoriteUseCase(mFragment).addFavorite(data)
            }
        }
    }

    /**
     * Adds nothing when activity is null; otherwise one or two reply entries depending on whether
     * the row is someone else's retweet.
     */
    private fun addReplyMenu(
            builder: IconAlertDialogBuilder,
            data: Status,
            status: Status,
            user: User?,
            activity: Activity?,
            screenName: String,
            isRetweetedByMe: Boolean
    ) {
        if (activity != null) {
            var bUseRetweetUser = false
            // Example: a retweet by another user that the tab account has not retweeted gives two
            // items, "reply(@author)" via replyAll and "reply(@retweeter)" via replyToRetweetUser,
            // where author is screenName and retweeter is data.user.
            if (data.isRetweet && !isRetweetedByMe) {
                // リツイートの送信者のツイートで自分未リツイートの場合は、RT実行対象のユーザもアクションの対象とする (retweetedStatusでuserにはorg発信者が格納されている)
                val info = data.user
                if (info != null) {
                    // Marks that the combined entries were added, so the plain reply item below is
                    // skipped.
                    bUseRetweetUser = true
                    builder.addMenu(
                        mFragment.getString(R.string.menu_reply) + "(@" + screenName + ")",
                        a_2.REPLY,
                        FuncColor.twitterAction) {
                        ReplyUseCase(mFragment).replyAll(status, user)
                    }

                    builder.addMenu(
                        mFragment.getString(R.string.menu_reply) + "(@" + info.screenName + ")",
                        a_2.REPLY,
                        FuncColor.twitterAction) {
                        ReplyUseCase(mFragment).replyToRetweetUser(data)
                    }
                }
            }
            // Reached for ordinary tweets, retweets already retweeted by the tab account, and
            // retweets whose data.user is null.
            if (!bUseRetweetUser) {
                builder.addMenu(R.string.menu_reply,
                        a_2.REPLY,
                        FuncColor.twitterAction) {
                    ReplyUseCase(mFragment).replyAll(status, user)
                }
            }
        }
    }

    /**
     * Retweet and quote items need a user; the remove-retweet item depends only on isRetweetedByMe
     * and acts on the row data.
     */
    private fun addRetweetMenu(
            builder: IconAlertDialogBuilder,
            data: Status,
            status: Status,
            user: User?,
            isMyTweet: Boolean,
            isRetweetedByMe: Boolean,
            accountCount: Int,
            isRetweetable: Boolean
    ) {
        if (user != null) {
            if (isRetweetable) {
                // With two or more accounts, tapping retweets with the tab account and closes the
                // menu, and the right icon passes status to retweetRightIconAction.
                if (accountCount >= 2) {
                    // 複数アカウントをサポート
                    builder.addMenu(R.string.menu_rt,
                            a_2.RETWEET,
                            FuncColor.twitterAction) {
                        RetweetUseCase(mFragment).retweet(status)
                        mFragment.safeCloseCurrentDialog() // メニューを閉じる
                    }
                        .setRightIcon(a_2.NUMBERED_LIST) {
                            retweetRightIconAction(status)
                        }
                } else {
                    builder.addMenu(R.string.menu_rt,
                            a_2.RETWEET,
                            FuncColor.twitterAction) {
                        RetweetUseCase(mFragment).retweet(status)
                    }
                }
            }
            // Quote is offered for public users, and for protected users only when the tweet
            // belongs to the tab account.
            if (!user.isProtected || isMyTweet) {
                builder.addMenu(R.string.menu_quote_tweet,
                        a_2.RETWEET,
                        FuncColor.twitterAction) {
                    // Plain tap quotes directly; the right icon opens showUnofficialRetweetMenu to
                    // choose between comment-quote and unofficial retweet.
                    QuoteUnofficialRTUseCase(mFragment).quoteTweetOrUnofficialRetweet(status, user)
                    mFragment.safeCloseCurrentDialog() // メニューを閉じる
                }
                    .setRightIcon(a_2.NUMBERED_LIST) {
                        showUnofficialRetweetMenu(status, user)
                        mFragment.safeCloseCurrentDialog() // メニューを閉じる
                    }
            }
        }
        if (isRetweetedByMe) {
            builder.addMenu(R.string.menu_remove_rt,
                    a_2.RETWEET,
                    FuncColor.twitterActionDelete) {
                RetweetUseCase(mFragment).removeRetweet(data)
            }
        }
    }

    /**
     * Offers the search-around item only when the row carries a user, and never for the tab
     * account's own non-retweet rows in a MYTWEET pane.
     */
    private fun addSearchAroundTweetMenu(
            builder: IconAlertDialogBuilder,
            data: Status,
            user: User?,
            paneInfo: PaneInfo
    ) {
        if (data.user != null) {
            // ステータスにユーザが含まれている
            if (paneInfo.type != PaneType.MYTWEET || data.isRetweet) {
                // MYTWEETペインでない場合 または リツイートの場合
                val usecase = SearchAroundTweetsUseCase(mFragment)
                // The target is gathered once while building the menu, and both click handlers
                // reuse this same object.
                val target = usecase.gatherAroundSearchTarget(data, user)
                // Exactly one candidate user: a plain item that calls searchAroundTweets; with
                // more users, the tap starts startSearchAroundTweetsTask and the right icon calls
                // searchAroundTweets.
                if (target.users.size == 1) {
                    // サポート対象ユーザが1人の場合は通常ボタンで検索
                    builder.addMenu(R.string.menu_search_around_tweets,
                            a_2.ARROW_COMBO,
                            FuncColor.view) {
                        SearchAroundTweetsUseCase(mFragment).searchAroundTweets(target)
                    }
                } else {
                    // 複数サポートの場合はサブメニューで選択できるように
                    builder.addMenu(R.string.menu_search_around_tweets,
                            a_2.ARROW_COMBO,
                            FuncColor.view) {
                        usecase.startSearchAroundTweetsTask(target)
                        mFragment.safeCloseCurrentDialog() // メニューを閉じる
                    }
                        .setRightIcon(a_2.NUMBERED_LIST) {
                            usecase.searchAroundTweets(target)
                            mFragment.safeCloseCurrentDialog() // メニューを閉じる
                        }
                }
            }
        }
    }

    /**
     * Seven shortcut slots; index i here matches index i of TPConfig.tapMenuButtonFunctions and
     * tapMenuButtonTwiccaPluginPackageNames, and the size caps how many functions can be assigned.
     */
    private val buttonIds = intArrayOf(
            R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6, R.id.button7)

    /**
     * Adds a function by opening the chooser for slot assignedCount, the first slot after the
     * assigned ones; with 7 already assigned it does nothing.
     */
    private fun tapMenuConfig_addFunction() {
        // 機能追加
        val count = TPConfig.TapMenuUtil.assignedCount
        if (count >= buttonIds.size) return
        // 変更ダイアログを表示
        tapMenuConfig_showChangeFunctionMenu(count, false)
    }

    /**
     * Moves the function at index one slot, wrapping at the ends, then saves and redraws.
     */
    private fun tapMenuConfig_moveFunction(index: Int, toLeft: Boolean) {
        val count = TPConfig.TapMenuUtil.assignedCount
        // At least one function must remain assigned, and with a single function there is nothing
        // to move.
        if (count <= 1) return // 最低1つは必須
        // 入れ替え
        if (toLeft) {
            // Example with count 4: moving index 0 left swaps slots 0 and 3, moving index 2 left
            // swaps 1 and 2.
            if (index == 0) {
                // 左端→右端にループする
                tapMenuConfig_swapFunctionButton(0, count - 1)
            } else {
                tapMenuConfig_swapFunctionButton(index - 1, index)
            }
        } else {
            // 右移動
            if (index == count - 1) {
                // 右端→左端にループする
                tapMenuConfig_swapFunctionButton(0, count - 1)
            } else {
                // Example with count 4: index 2 moves right by swapping 2 and 3, while index 3
                // wraps via the swap of 0 and 3 above.
                tapMenuConfig_swapFunctionButton(index, index + 1)
            }
        }

        // 設定保存
        TPConfig.save(mFragment.activity)

        // ボタン状態更新
        setupBottomShortcutButtons()
    }

    /**
     * Removes the function at index by shifting later slots left and clearing the last assigned
     * slot, keeping the assigned functions contiguous from slot 0.
     */
    private fun tapMenuConfig_removeFunction(index: Int) {
        val count = TPConfig.TapMenuUtil.assignedCount
        // Refuses to remove the last remaining function.
        if (count <= 1) return // 最低1つは必須
        if (index != count - 1) {
            // 末尾ではないのでシフトする
            var i = index
            // Example with count 4 and index 1: slot 2 moves to 1 and slot 3 to 2, then slot 3 is
            // cleared below.
            while (i < count - 1) {
                // Function and plugin package name are shifted together so each plugin package
                // stays paired with its slot.
                TPConfig.tapMenuButtonFunctions[i] = TPConfig.tapMenuButtonFunctions[i + 1]
                //Twicca 連携用
                TPConfig.tapMenuButtonTwiccaPluginPackageNames[i] = TPConfig.tapMenuButtonTwiccaPluginPackageNames[i + 1]
                i += 1
            }
        }
        // The freed last slot becomes NONE with no package, which setupBottomShortcutButtons
        // renders as GONE.
        TPConfig.tapMenuButtonFunctions[count - 1] = TapMenuShortCutButtonAction.NONE

        // Twicca連携用
        TPConfig.tapMenuButtonTwiccaPluginPackageNames[count - 1] = null

        // 設定保存
        TPConfig.save(mFragment.activity)

        // ボタン状態更新
        setupBottomShortcutButtons()
    }

    /**
     * Highlights the button being edited with a gray background; the next
     * setupBottomShortcutButtons call restores the normal background on all seven buttons.
     */
    private fun tapMenuConfig_setFunctionButtonActionTarget(index: Int) {
        if (index == -1) {
            // 新規追加モードはマーク表示しない
            return
        }
        for (i in buttonIds.indices) {
            val buttonView = mLayout!!.findViewById<View>(buttonIds[i])
            // Hidden slots are skipped so a GONE button is never highlighted.
            if (buttonView.visibility == View.GONE) continue
            if (i == index) {
                buttonView.setBackgroundColor(TPColor.COLOR_GRAY.value)
            }
        }
    }

    /**
     * Lists every assignable function plus one item per plugin activity; choosing one saves it
     * into slot index through saveTapMenuFunction.
     */
    private fun tapMenuConfig_showChangeFunctionMenu(index: Int, isChange: Boolean) {
        val activity = mFragment.activity ?: return

        val iconAlertDialogBuilder = mFragment.iconProvider.createIconAlertDialogBuilder(
            activity
        )
        // isChange only picks the title; add and change both write into the given index.
        iconAlertDialogBuilder.setTitle( if (isChange) R.string.config_tap_menu_change_function else R.string.config_tap_menu_add )

        iconAlertDialogBuilder.addMenu(R.string.menu_reply,
                a_2.REPLY,
                FuncColor.twitterAction) {
            saveTapMenuFunction(index, TapMenuShortCutButtonAction.REPLY)
        }
        iconAlertDialogBuilder.addMenu(R.string.menu_rt,
                a_2.RETWEET,
                FuncColor.twitterAction) {
            saveTapMenuFunction(index, TapMenuShortCutButtonAction.RETWEET)
        }
        iconAlertDialogBuilder.addMenu(FavLikeSelector.favOrLike(R.string.menu_create_favorite_favorite),
                FavLikeSelector.likeIcon,
                FavLikeSelector.getLikeIconColor(FuncColor.twitterAction, true)) {
            saveTapMenuFunction(index, TapMenuShortCutButtonAction.FAVORITE)
        }
        iconAlertDialogBuilder.addMenu(R.string.menu_show_conversation,
                a_2.CHAT,
                FuncColor.view) {
            saveTapMenuFunction(index, TapMenuShortCutButtonAction.CONVERSATION)
        }
        iconAlertDialogBuilder.addMenu(R.string.menu_search_around_tweets,
                a_2.ARROW_COMBO,
                FuncColor.view) {
            saveTapMenuFunction(index, TapMenuShortCutButtonAction.SEARCH_AROUND_TWEETS)
        }
        iconAlertDialogBuilder.addMenu(R.string.browser_open_browser_button,
                a_2.GLOBE,
                FuncColor.share) {
            saveTapMenuFunction(index, TapMenuShortCutButtonAction.OPEN_BROWSER)
        }
        iconAlertDialogBuilder.addMenu(R.string.menu_copy,
                c_2.COPY,
                FuncColor.config) {
            saveTapMenuFunction(index, TapMenuShortCutButtonAction.COPY)
        }
        iconAlertDialogBuilder.addMenu(R.string.menu_share_tweet,
                a_2.SHARE,
                FuncColor.share) {
            saveTapMenuFunction(index, TapMenuShortCutButtonAction.SHARE_TWEET)
        }
        iconAlertDialogBuilder.addMenu(R.string.menu_translate, R.drawable.ic_g_translate_4285f4_36dp) {
            saveTapMenuFunction(index, TapMenuShortCutButtonAction.TRANSLATE)
        }

        val pm = activity.packageManager

        // Twiccaインストールチェック
        val resolveInfoList = mResolveInfoList
        // Plugin choices appear only when the plugin list is non-null and non-empty; each item
        // stores that activity's package name with the slot.
        if (resolveInfoList != null && resolveInfoList.isNotEmpty()) {
            // Twiccaをサポート：アイコンとラベルを表示
            for (info in resolveInfoList) {
                val icon = TwiccaUtil.getTwiccaPluginIconDrawable(activity, pm, info)
                iconAlertDialogBuilder.addMenu(info.loadLabel(pm).toString(), icon) {
                    saveTapMenuFunction(index, TapMenuShortCutButtonAction.TWICCA_PLUGIN, info)
                }
            }
        }

        // Cancelling redraws the buttons, which also clears the gray edit highlight.
        iconAlertDialogBuilder.setOnCancelListener { // メニューキャンセル時
            setupBottomShortcutButtons()
        }
        iconAlertDialogBuilder.create().show()
    }

    /**
     * Swaps both parallel arrays so a plugin function keeps its package name when moved.
     */
    private fun tapMenuConfig_swapFunctionButton(index1: Int, index2: Int) {
        val tmp = TPConfig.tapMenuButtonFunctions[index1]
        // Twicca
        val tmpTwiccaPackage = TPConfig.tapMenuButtonTwiccaPluginPackageNames[index1]
        TPConfig.tapMenuButtonFunctions[index1] = TPConfig.tapMenuButtonFunctions[index2]
        // Twicca
        TPConfig.tapMenuButtonTwiccaPluginPackageNames[index1] = TPConfig.tapMenuButtonTwiccaPluginPackageNames[index2]
        TPConfig.tapMenuButtonFunctions[index2] = tmp
        // Twicca
        TPConfig.tapMenuButtonTwiccaPluginPackageNames[index2] = tmpTwiccaPackage
    }

    /**
     * Builds and shows the full tap menu for one row: data is the row, status the shown content
     * and user its author, which may be null. Items are added in display order, then the shortcut
     * row is set up and cached before the dialog is created.
     */
    @SuppressLint("InflateParams")
    fun show(
        data: Status,
        status: Status,
        user: User?
    ) {
        // Records split times at the major steps of menu building.
        val time = SplitTimeLogger()
        // メニュー生成
        val activity = mFragment.activity ?: return
        // An empty screen name is used when user is null; the title area then stays unfilled.
        val screenName = if (user == null) "" else user.screenName
        val iconAlertDialogBuilder = mFragment.iconProvider.createIconAlertDialogBuilder(activity)

        time.add("before inflate")
        val layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        @SuppressLint("InflateParams")
        val layout = layoutInflater.inflate(R.layout.dialog_timeline_click_menu, null)
        time.add("inflated")

        // タイトル部分をレイアウト上に構築＆イベント設定
        _prepareTitleArea(user, activity, screenName, layout)
        val tabAccountUserId = mFragment.tabAccountUserId
        // The tweet counts as the tab account's own when the author's id equals
        // tabAccountUserId.value; any exception while reading it is logged and treated as not own.
        val isMyTweet = user?.let { tUser -> try {tUser.id == tabAccountUserId.value }catch (e: Exception) { MyLog.e(e); false } } ?: false

        // RT済かどうか
        val isRetweetedByMe = FragmentUtil.isRetweetedByMe(data, tabAccountUserId)

        // 返信メニュー項目
        addReplyMenu(iconAlertDialogBuilder, data, status, user, activity, screenName, isRetweetedByMe)

        // リツイートメニュー項目
        val accountCount = mFragment.accountRepository.accounts.size
        // Example: a protected author, or a row already retweeted by the tab account, makes this
        // false, so the retweet item is dropped and the retweet shortcut shows the remove or gray
        // state.
        val isRetweetable = user != null && !isRetweetedByMe && !user.isProtected
        // Same account count drives the multi-account right icons on both retweet and favourite
        // items.
        addRetweetMenu(iconAlertDialogBuilder, data, status, user, isMyTweet, isRetweetedByMe, accountCount, isRetweetable)

        // ふぁぼメニュー項目
        addFavoriteMenu(iconAlertDialogBuilder, data, status, accountCount)

        // 会話
        iconAlertDialogBuilder.addMenu(
            if (status.inReplyToStatusId > 0) R.string.menu_show_conversation else R.string.menu_search_conversation,
            a_2.CHAT,
            FuncColor.view) {
            // The label switches on inReplyToStatusId: above 0 it reads as show conversation,
            // otherwise as search conversation, but both call showConversation.
            ShowConversationUseCase(mFragment).showConversation(status)
        }

        val paneInfo = mFragment.paneInfo

        // ツイート周辺ツイートメニュー項目
        addSearchAroundTweetMenu(iconAlertDialogBuilder, data, user, paneInfo)

        // RTしたユーザ項目
        if (data.retweetCount >= 1) {
            // Offered only when the row's retweet count is at least 1; the favourite-users item
            // below checks status.favoriteCount instead.
            iconAlertDialogBuilder.addMenu(R.string.menu_show_rt_users,
                    a_2.RETWEET,
                    FuncColor.view) {
                RetweetUseCase(mFragment).showRtUsers(status)
            }
        }

        // ふぁぼしたユーザ項目
        if (status.favoriteCount >= 1) {
            // いいね対応
            iconAlertDialogBuilder.addMenu(FavLikeSelector.favOrLike(R.string.menu_show_favorite_users_favorite),
                    FavLikeSelector.likeIcon,
                    FavLikeSelector.getLikeIconColor(FuncColor.view, true)) {
                FavoriteUseCase(mFragment).showFavoritedUsersWithConfirm(status)
            }
        }

        // ** add user menus **
        time.add("before addUserItems")
        // Delegates the user, URL/media and hashtag items, which are added at these positions in
        // the menu order.
        val listItemClickMenuManager = ListItemClickMenuManager(mFragment)
        listItemClickMenuManager.addUserItems(iconAlertDialogBuilder, user, status, data)
        time.add("after addUserItems")

        // Listからのユーザ削除
        if (paneInfo.type == PaneType.LIST_MEMBER ||
                paneInfo.type == PaneType.LIST && !data.isRetweet) {

            // The remove-from-list item appears in LIST_MEMBER panes, or in LIST panes for
            // non-retweet rows only (&& binds tighter than ||), and only when the pane has no
            // SCREEN_NAME or it equals the tab account's screen name.
            val listPaneScreenName = paneInfo.getParam("SCREEN_NAME")
            if (listPaneScreenName == null || listPaneScreenName == mFragment.tabAccountScreenName) {
                iconAlertDialogBuilder.addMenu(R.string.menu_delete_user_from_list,
                        a_2.TRASH,
                        FuncColor.twitterActionDelete) {
                    ListUseCase(mFragment).confirmDestroyFromList(user)
                }
            }
        }

        // ブロック解除
        if (paneInfo.type == PaneType.BLOCKS) {
            iconAlertDialogBuilder.addMenu(R.string.menu_delete_from_block_list,
                    a_2.BLOCK,
                    FuncColor.twitterActionDelete) {
                BlockUserUseCase(mFragment).confirmDestroyBlock(user)
            }
        }

        // ** add url/media/#item menus **
        listItemClickMenuManager.addURLMediaItems(iconAlertDialogBuilder, status)
        listItemClickMenuManager.addHashtagItems(iconAlertDialogBuilder, status)

        // 非公式デザインインポート項目
        for (entity in status.urlEntities) {
            // One import item is added per matching URL entity, so two matching links give two
            // identical items.
            val url = entity.expandedURL
            if (url.startsWith("http://app.example/d/")) { // 非公式デザインインポートURL
                iconAlertDialogBuilder.addMenu(R.string.menu_import_design,
                        e_2.DOWNLOAD,
                        FuncColor.config) {
                    // The click does nothing when the fragment has no fennoRiaActivity.
                    val fennoRiaActivity = mFragment.fennoRiaActivity
                    if (fennoRiaActivity != null) {
                        fennoRiaActivity.mainUseCaseProvider.showImportDesignConfirmDialog(
                            fennoRiaActivity,
                            status
                        )
                    }
                }
            }
        }

        // 自分のツイートの場合は削除項目を表示
        if (isMyTweet) {
            // Deletion is offered only when isMyTweet is true, so a failed id comparison hides it.
            iconAlertDialogBuilder.addMenu(R.string.menu_remove_tweet,
                    a_2.TRASH,
                    FuncColor.twitterActionDelete) {
                DeleteTweetUseCase(mFragment).deleteTweet(status)
            }
        }

        // ブラウザで開く
        iconAlertDialogBuilder.addMenu(R.string.browser_open_browser_button, a_2.GLOBE, FuncColor.share) {
            BrowserUseCase(mFragment).openStatusByBrowser(status)
        }

        // 公式アプリで開く
        iconAlertDialogBuilder.addMenu(R.string.menu_open_with_official_app, c_2.TWITTER, C.COLOR_TWITTER) {
            OpenOfficialAppUseCase(mFragment).openTwitterAppWithConfirm(status)
        }

        // カラーラベル
        if (user != null) {
            // The color label item needs a user and is skipped when it is null.
            MenuUtil.addColorLabelItem(iconAlertDialogBuilder, mFragment.fennoRiaActivity, user)
        }

        // シェア項目
        iconAlertDialogBuilder.addMenu(R.string.menu_share_tweet, a_2.SHARE, FuncColor.share) {
            ShareTweetUseCase(mFragment).share(status)
        }

        // コピー項目
        iconAlertDialogBuilder.addMenu(R.string.menu_copy, c_2.COPY, FuncColor.config) {
            SelectCopyContentUseCase(mFragment).selectCopyContent(status, user)
        }

        // 翻訳項目
        iconAlertDialogBuilder.addMenu(R.string.menu_translate, R.drawable.ic_g_translate_4285f4_36dp) {
            TranslateUseCase(mFragment).translateWithConfirm(status)
        }

        // Twicca プラグインメニュー項目
        prepareTwiccaPluginMenu(iconAlertDialogBuilder, data, status, user, activity, layout, isRetweetable)

        // The inflated layout holds both the title area and the shortcut buttons.
        iconAlertDialogBuilder.setView(layout) // カスタムビューを渡す

        // ダイアログ表示
        time.add("after setAdapter")
        // Must run before the long-press and config menus can work, because it stores layout,
        // statuses, user and retweetability in the fields they read.
        setupBottomShortcutButtons(layout, data, status, user, isRetweetable)
        time.add("after setup shortcut buttons")
        mDialog = iconAlertDialogBuilder.create()
        mDialog.show()
        time.add("after show")
        // Registering the dialog lets safeCloseCurrentDialog, called by the item and shortcut
        // handlers, close it.
        mFragment.setCurrentDialog(mDialog)
    }

    /**
     * Defaults come from the cached fields, so config and cancel handlers can call this with no
     * arguments to redraw; explicit arguments overwrite the cache first.
     */
    private fun setupBottomShortcutButtons(
        layoutView: View? = mLayout,
        status: Status? = mData,
        originalStatus: Status? = mStatus,
        user: User? = mUser,
        isRetweetable: Boolean = mIsRetweetable
    ) {
        mLayout = layoutView
        mData = status
        mStatus = originalStatus
        mUser = user
        mIsRetweetable = isRetweetable

        // 設定されている機能を登録
        val tabAccountUserId = mFragment.tabAccountUserId
        // Retweet state is recomputed from the row on each redraw, so a redraw after a retweet or
        // favourite picks up the row's current values.
        val isRetweetedByMe = FragmentUtil.isRetweetedByMe(status, tabAccountUserId)
        val activity = mFragment.activity
        for (index in buttonIds.indices) {
            val function = TPConfig.tapMenuButtonFunctions[index]
            // Requires a layout; calling this before show() has stored one throws on the !!.
            val button = layoutView!!.findViewById<View>(buttonIds[index])
            // NONE slots are hidden with GONE and take no space; all others get icon, description
            // and handlers from setupBottomShortcutButton.
            if (function === TapMenuShortCutButtonAction.NONE) {
                button.visibility = View.GONE
            } else {
                button.visibility = View.VISIBLE
                setupBottomShortcutButton(index, mData, mStatus, mUser, activity, function, button as ImageButton, mIsRetweetable, isRetweetedByMe)
            }
            // Resets every background, clearing any gray highlight left by
            // tapMenuConfig_setFunctionButtonActionTarget.
            button.setBackgroundResource(R.drawable.toolbar_button_bg)
        }
    }

    /**
     * Sets icon, content description and click handler for one button according to function, then
     * adds the long-press menu; status is the row and originalStatus the shown content. Does
     * nothing without a context.
     */
    fun setupBottomShortcutButton(
        index: Int,
        status: Status?,
        originalStatus: Status?,
        user: User?,
        context: Context?,
        function: TapMenuShortCutButtonAction,
        button: ImageButton,
        isRetweetable: Boolean,
        isRetweetedByMe: Boolean
    ) {
        if (context == null) return

        when (function) {
            TapMenuShortCutButtonAction.NONE -> {
            }
            TapMenuShortCutButtonAction.REPLY -> {
                button.setImageDrawable(
                    IconUtil.createIconicFontDrawable(context,
                        a_2.REPLY,
                        IconSize.DEFAULT_DIP,
                        FuncColor.twitterAction))
                button.contentDescription = mFragment.getString(R.string.menu_reply)
                button.setOnClickListener {
                    // Like most shortcuts, it runs the action and closes the menu in one tap.
                    ReplyUseCase(mFragment).replyAll(originalStatus, user)
                    mFragment.safeCloseCurrentDialog() // メニューを閉じる
                }
            }
            // There are three states: retweet when possible, remove when already retweeted by the
            // tab account, and otherwise a gray icon whose click handler is cleared here.
            TapMenuShortCutButtonAction.RETWEET -> if (isRetweetable) {
                button.contentDescription = mFragment.getString(R.string.menu_rt)
                button.setImageDrawable(
                    IconUtil.createIconicFontDrawable(context,
                        a_2.RETWEET,
                        IconSize.DEFAULT_DIP,
                        FuncColor.twitterAction))
                button.setOnClickListener {
                    RetweetUseCase(mFragment).retweet(originalStatus)
                    mFragment.safeCloseCurrentDialog() // メニューを閉じる
                }
            } else if (isRetweetedByMe) {
                button.contentDescription = mFragment.getString(R.string.menu_remove_rt)
                button.setImageDrawable(
                        IconUtil.createIconicFontDrawable(context,
                        a_2.RETWEET,
                        IconSize.DEFAULT_DIP,
                        FuncColor.twitterActionDelete))
                button.setOnClickListener {
                    // Removal targets the row, matching the remove-retweet menu item.
                    RetweetUseCase(mFragment).removeRetweet(status)
                    mFragment.safeCloseCurrentDialog() // メニューを閉じる
                }
            } else {
                // 無効化(グレーアウト)
                button.contentDescription = mFragment.getString(R.string.menu_rt)
                button.setImageDrawable(
                        IconUtil.createIconicFontDrawable(context,
                        a_2.RETWEET,
                        IconSize.DEFAULT_DIP,
                        TPColor.COLOR_GRAY))
                button.setOnClickListener(null)
            }
            TapMenuShortCutButtonAction.FAVORITE -> {
                // The favourite shortcut expects a non-null originalStatus; its isFavorited state
                // picks add or remove.
                originalStatus!!
                if (!originalStatus.isFavorited) {
                    button.setImageDrawable(
                            IconUtil.createIconicFontDrawable(context,
                            FavLikeSelector.likeIcon,
                            IconSize.DEFAULT_DIP,
                            FavLikeSelector.getLikeIconColor(FuncColor.twitterAction, true)))
                    button.contentDescription = mFragment.getString(FavLikeSelector.favOrLike(R.string.menu_create_favorite_favorite))
                    button.setOnClickListener {
                        // The add and remove actions act on the row status, while the state check
                        // above reads originalStatus.
                        FavoriteUseCase(mFragment).addFavorite(status)
                        mFragment.safeCloseCurrentDialog() // メニューを閉じる
                    }
                } else {
                    button.setImageDrawable(
                            IconUtil.createIconicFontDrawable(context,
                            FavLikeSelector.removeLikeIcon,
                            IconSize.DEFAULT_DIP,
                            FavLikeSelector.getLikeIconColor(FuncColor.twitterActionDelete, true)))
                    button.contentDescription = mFragment.getString(FavLikeSelector.favOrLike(R.string.menu_remove_favorite_favorite))
                    button.setOnClickListener {
                        FavoriteUseCase(mFragment).removeFavorite(status)
                        mFragment.safeCloseCurrentDialog() // メニューを閉じる
                    }
                }
            }
            TapMenuShortCutButtonAction.CONVERSATION -> {
                button.setImageDrawable(
                        IconUtil.createIconicFontDrawable(context,
                        a_2.CHAT,
                        IconSize.DEFAULT_DIP,
                        FuncColor.view))
                button.contentDescription = mFragment.getString(R.string.menu_show_conversation)
                button.setOnClickListener {
                    ShowConversationUseCase(mFragment).showConversation(originalStatus)
                    mFragment.safeCloseCurrentDialog() // メニューを閉じる
                }
            }
            TapMenuShortCutButtonAction.SEARCH_AROUND_TWEETS -> {
                button.setImageDrawable(
                        IconUtil.createIconicFontDrawable(context,
                        a_2.ARROW_COMBO,
                        IconSize.DEFAULT_DIP,
                        FuncColor.view))
                button.contentDescription = mFragment.getString(R.string.menu_search_around_tweets)
                button.setOnClickListener {
                    // Does nothing when there is no row status; the search target is gathered at
                    // click time and the task started directly.
                    if (status != null) {
                        val searchAroundTarget = SearchAroundTweetsUseCase(mFragment).gatherAroundSearchTarget(status, user)
                        SearchAroundTweetsUseCase(mFragment).startSearchAroundTweetsTask(searchAroundTarget)
                        mFragment.safeCloseCurrentDialog() // メニューを閉じる
                    }
                }
            }
            TapMenuShortCutButtonAction.OPEN_BROWSER -> {
                button.setImageDrawable(
                        IconUtil.createIconicFontDrawable(
                            context,
                            a_2.GLOBE,
                            IconSize.DEFAULT_DIP,
                            FuncColor.share))
                button.contentDescription = mFragment.getString(R.string.browser_open_browser_button)
                button.setOnClickListener {
                    BrowserUseCase(mFragment).openStatusByBrowser(originalStatus)
                    mFragment.safeCloseCurrentDialog() // メニューを閉じる
                }
            }
            TapMenuShortCutButtonAction.COPY -> {
                button.setImageDrawable(
                        IconUtil.createIconicFontDrawable(
                            context,
                            c_2.COPY,
                            IconSize.DEFAULT_DIP,
                            FuncColor.config))
                button.contentDescription = mFragment.getString(R.string.menu_copy)
                button.setOnClickListener {
                    // The copy shortcut also expects a non-null originalStatus.
                    SelectCopyContentUseCase(mFragment).selectCopyContent(originalStatus!!, user)
                    mFragment.safeCloseCurrentDialog() // メニューを閉じる
                }
            }
            TapMenuShortCutButtonAction.SHARE_TWEET -> {
                button.setImageDrawable(
                        IconUtil.createIconicFontDrawable(
                            context,
                            a_2.SHARE,
                            IconSize.DEFAULT_DIP,
                            FuncColor.share))
                button.contentDescription = mFragment.getString(R.string.menu_share_tweet)
                button.setOnClickListener {
                    ShareTweetUseCase(mFragment).share(originalStatus)
                    mFragment.safeCloseCurrentDialog() // メニューを閉じる
                }
            }
            TapMenuShortCutButtonAction.TRANSLATE -> {
                // Uses a drawable resource rather than an icon-font glyph, matching the translate
                // menu item.
                button.setImageResource(R.drawable.ic_g_translate_4285f4_36dp)
                button.contentDescription = mFragment.getString(R.string.menu_translate)
                button.setOnClickListener {
                    TranslateUseCase(mFragment).translateWithConfirm(originalStatus)
                    mFragment.safeCloseCurrentDialog() // メニューを閉じる
                }
            }
            TapMenuShortCutButtonAction.TWICCA_PLUGIN -> {
                var bSameApplicationName = false
                // The package name saved with this slot picks which plugin activity the button
                // launches.
                val packageName = TPConfig.tapMenuButtonTwiccaPluginPackageNames[index]
                val resolveInfoList = mResolveInfoList
                if (resolveInfoList != null) {
                    for (info in resolveInfoList) {
                        // The first activity whose package matches is used; the loop breaks after
                        // configuring it.
                        if (info.activityInfo.applicationInfo.packageName == packageName) {
                            // 同じアプリケーションなのでアイコンとリンクを設定
                            bSameApplicationName = true
                            // Without an activity this returns from the whole method, so no
                            // long-press listener is attached to this button.
                            val localContext = mFragment.activity ?: return
                            val pm = localContext.packageManager
                            // アイコン設定
                            val icon = TwiccaUtil.getTwiccaPluginIconDrawable(localContext, pm, info)
                            button.visibility = View.VISIBLE
                            button.setImageDrawable(icon)
                            button.contentDescription = info.loadLabel(pm).toString()
                            // リンク設定
                            button.setOnClickListener {
                                TwiccaTweetPluginUseCase(mFragment).showTwiccaPlugin(
                                        info,
                                        user,
                                        originalStatus)
                                mFragment.safeCloseCurrentDialog() // メニューを閉じる
                            }
                            break
                        }
                    }
                }
                // No match: a null plugin list hides the button but keeps its space (INVISIBLE); a
                // non-null list shows a help icon with no click action.
                if (!bSameApplicationName) {
                    // 同じパッケージがないのでアイコンを無効にする
                    if (mResolveInfoList == null) {
                        // Twicca連携非対応なので表示しない
                        button.visibility = View.INVISIBLE
                    } else {
                        // Twicca連携対応してる場合はヘルプアイコン＋メッセージを表示
                        button.visibility = View.VISIBLE
                        button.setImageDrawable(
                                IconUtil.createIconicFontDrawable(
                                    context,
                                    a_2.HELP,
                                    IconSize.DEFAULT_DIP,
                                    FuncColor.share))
                        button.setOnClickListener(null)
                    }
                    button.contentDescription = mFragment.getString(R.string.twicca_plugin_not_found)
                }
            }
        }

        // 長押し時
        button.setOnLongClickListener {
            // メニュー表示
            showButtonLongTapMenu(button, index, function)
            // Returning true consumes the long press so the normal click is not fired too.
            true
        }
    }

    /**
     * Long-press menu for one shortcut: highlights the button, offers quick actions or per-account
     * retweet/favourite, and always ends with the tap-menu config item.
     */
    private fun showButtonLongTapMenu(button: ImageButton, index: Int, function: TapMenuShortCutButtonAction) {
        val activity = mFragment.activity ?: return
        // Remains true only for a retweet shortcut that can retweet and a favourite shortcut not
        // yet favourited; those get one item per account.
        var showAccountSelectMenu = true
        tapMenuConfig_setFunctionButtonActionTarget(index)
        val iconAlertDialogBuilder = mFragment.iconProvider.createIconAlertDialogBuilder(activity)
        when (function) {
            // When retweet is not possible, only an already-retweeted row gets an item that fires
            // the button's own click (remove retweet); otherwise no action item is added.
            TapMenuShortCutButtonAction.RETWEET -> if (!mIsRetweetable) {
                MyLog.d("RT無効")
                // RT無効な場合
                showAccountSelectMenu = false
                val tabAccountUserId = mFragment.tabAccountUserId
                if (FragmentUtil.isRetweetedByMe(mData, tabAccountUserId)) {
                    // RT済みなので機能（アンRT実行）を表示する（簡単にアンRTできるようにする）
                    iconAlertDialogBuilder.addMenu(button.contentDescription.toString(),
                        button.drawable) {
                        // performClick runs whatever handler setupBottomShortcutButton attached,
                        // so the item mirrors the button exactly.
                        button.performClick()
                        mFragment.safeCloseCurrentDialog() // メニューを閉じる
                    }
                }
            }
            TapMenuShortCutButtonAction.FAVORITE ->  {
                // Reads the cached mStatus, so it needs show() to have run with a non-null status.
                if (mStatus!!.isFavorited) {
                    // ふぁぼ済みなので機能（ふぁぼ解除）を表示する（簡単にアンふぁぼできるようにする）
                    showAccountSelectMenu = false
                    iconAlertDialogBuilder.addMenu(button.contentDescription.toString(),
                        button.drawable) {
                        button.performClick()
                        mFragment.safeCloseCurrentDialog() // メニューを閉じる
                    }
                }
            }
            else -> {
                // その他の機能があれば表示する（便利機能）
                showAccountSelectMenu = false
                // Every other function gets one item that repeats the button's click.
                iconAlertDialogBuilder.addMenu(button.contentDescription.toString(),
                    button.drawable) {
                    button.performClick()
                    mFragment.safeCloseCurrentDialog() // メニューを閉じる
                }
            }
        }
        var dialog: IconAlertDialog? = null
        if (showAccountSelectMenu) {
            // アカウント選択でRT・ふぁぼを実行
            val accounts = mFragment.accountRepository.accounts
            // One item per registered account, labelled with its screen name and the button's
            // current icon.
            for (account in accounts) {
                iconAlertDialogBuilder.addMenu(
                    "@" + account.screenName!!,
                    button.drawable
                ) {
                    // Runs the retweet or favourite with the chosen account, then redraws so the
                    // button icon reflects the new state; other functions return without
                    // redrawing.
                    when (function) {
                        TapMenuShortCutButtonAction.RETWEET -> RetweetUseCase(mFragment).startRetweet(
                            mStatus,
                            account
                        )
                        TapMenuShortCutButtonAction.FAVORITE -> FavoriteUseCase(mFragment).startAddFavorite(
                            mStatus,
                            account
                        )
                        else -> return@addMenu
                    }

                    // アイコンの色を変更する
                    setupBottomShortcutButtons()
                }
            }
            // Account icons are loaded in the fragment's coroutine context while the menu is being
            // built.
            mFragment.launch(mFragment.coroutineContext) {
                loadAccountMenuIcons(accounts, activity, dialog)
            }

            // タイトル設定
            iconAlertDialogBuilder.setTitle(button.contentDescription.toString())
        }

        // 設定メニューを表示
        iconAlertDialogBuilder.addMenu(R.string.config_tap_menu_title, a_2.COG, FuncColor.config) {
            // The config menu edits the slot at this button's index.
            showTapMenuConfigMenu(index)
        }

        // Cancelling redraws, which removes the edit highlight set at the start.
        iconAlertDialogBuilder.setOnCancelListener { // メニューキャンセル時
            setupBottomShortcutButtons()
        }

        dialog = iconAlertDialogBuilder.create()
        dialog.show()
    }

    /**
     * Writes a function into slot index with its plugin package (null for non-plugin functions),
     * persists TPConfig and redraws the buttons.
     */
    private fun saveTapMenuFunction(
        index: Int,
        tapMenuShortCutButtonAction: TapMenuShortCutButtonAction,
        info: ResolveInfo? = null
    ) {
            TPConfig.tapMenuButtonFunctions[index] = tapMenuShortCutButtonAction
            //Twicca連携用
            val packages = TPConfig.tapMenuButtonTwiccaPluginPackageNames
            if (info != null) {
                packages[index] = info.activityInfo.applicationInfo.packageName
            } else {
                packages[index] = null
            }
            TPConfig.save(mFragment.activity)
            // ボタン状態更新
            setupBottomShortcutButtons()
    }

    /**
     * Config menu for slot index: add, remove and move entries appear only when the counts allow
     * them, and change function is always listed.
     */
    private fun showTapMenuConfigMenu(index: Int) {
        val activity = mFragment.activity ?: return
        tapMenuConfig_setFunctionButtonActionTarget(index)
        val iconAlertDialogBuilder = mFragment.iconProvider.createIconAlertDialogBuilder(activity)
        iconAlertDialogBuilder.setTitle(R.string.config_tap_menu_title)

        // Example: with 7 assigned, add is hidden; with 1 assigned, remove and move are hidden,
        // matching the guards in those helpers.
        var functionCount = TPConfig.TapMenuUtil.assignedCount
        // 機能追加
        if (functionCount < buttonIds.size) {
            // 上限に達していなければ追加表示する
            iconAlertDialogBuilder.addMenu(R.string.config_tap_menu_add, a_2.CIRCLED_PLUS, FuncColor.config) {
                tapMenuConfig_addFunction()
            }
        }
        if (functionCount >= 2) {
            // 2個以上の場合は削除、移動も表示する
            iconAlertDialogBuilder.addMenu(R.string.config_tap_menu_remove, a_2.TRASH, FuncColor.twitterActionDelete) {
                tapMenuConfig_removeFunction(index)
            }
            iconAlertDialogBuilder.addMenu(R.string.config_tap_menu_move_to_left, a_2.LEFT, FuncColor.config) {
                tapMenuConfig_moveFunction(index, true)
            }
            iconAlertDialogBuilder.addMenu(R.string.config_tap_menu_move_to_right, a_2.RIGHT, FuncColor.config) {
                tapMenuConfig_moveFunction(index, false)
            }
        }
        iconAlertDialogBuilder.addMenu(R.string.config_tap_menu_change_function, a_2.LIST, FuncColor.config) {
            tapMenuConfig_showChangeFunctionMenu(index, true)
        }

        iconAlertDialogBuilder.setOnCancelListener { // メニューキャンセル時
            setupBottomShortcutButtons()
        }
        iconAlertDialogBuilder.create().show()
        return
    }

    /**
     * Offers quote-with-comment and unofficial retweet for a tweet; for a retweet row the
     * retweeted status is the target.
     */
    private fun showUnofficialRetweetMenu(originalData: Status, user: User?) {
        val activity = mFragment.activity ?: return
        val iconAlertDialogBuilder = mFragment.iconProvider.createIconAlertDialogBuilder(activity)
        iconAlertDialogBuilder.setTitle(R.string.menu_quote_tweet)

        // RTアイコンを設定
        iconAlertDialogBuilder.setIcon(IconUtil.createIconicFontDrawable(activity,
            a_2.RETWEET,
            IconSize.DEFAULT_DIP,
                FuncColor.config))

        // ツイートを選択
        // リツイートの場合は元ツイートを対象とする
        val replyTargetStatus: Status
        if (originalData.isRetweet) {
            replyTargetStatus = originalData.retweetedStatus
        } else {
            replyTargetStatus = originalData
        }
        // Without a user the dialog is not shown at all, even though the builder was already
        // created.
        val statusUser = user ?: return

        // 選択メニュー生成
        iconAlertDialogBuilder.addMenu(R.string.menu_tweet_with_comment,
                a_2.COMMENT,
                FuncColor.twitterAction) {
            QuoteUnofficialRTUseCase(mFragment).quoteTweet(replyTargetStatus, statusUser)
        }
        iconAlertDialogBuilder.addMenu(R.string.menu_unofficial_retweet,
                a_2.QUOTE,
                FuncColor.twitterAction) {
            QuoteUnofficialRTUseCase(mFragment).unofficialRetweet(replyTargetStatus, statusUser)
        }

        iconAlertDialogBuilder.create().show()
    }

    @SuppressLint("SetTextI18n")
    private fun _prepareTitleArea(
            user: User?,
            activity: Activity,
            screenName: String,
            layout: View
    ) {
        // ユーザアイコン
        if (user != null) {
            val titleView = layout.findViewById<View>(R.id.title) as TextView
            titleView.text = "@$screenName"

            // One shared listener, so tapping the name or the icon behaves the same and closes the
            // menu.
            val userNameClickListener = View.OnClickListener(fun(_: View) {
                // ユーザ名をクリック＝ユーザのプロフィールペインを開く
                ShowUserTimelinePresenter(mFragment).showUserTimeline(ScreenNameUser(user))
                mFragment.safeCloseCurrentDialog() // メニューを閉じる
            })
            titleView.setOnClickListener(userNameClickListener)

            val userIcon = layout.findViewById<View>(R.id.userIcon) as ImageView
            userIcon.setOnClickListener(userNameClickListener)
            // Not focusable, so the icon does not take focus inside the dialog.
            userIcon.isFocusable = false
            // The icon image is loaded asynchronously in the fragment's coroutine context after
            // the layout is set up.
            mFragment.launch(mFragment.coroutineContext) {
                loadUserIcon(user, activity, userIcon)
            }
        }
    }
}
