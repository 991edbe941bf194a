/*
 * Drives the row of shortcut buttons at the bottom of a tweet's tap menu: which actions are
 * enabled, what icon and label each button shows, and what a click or long press does. The enable
 * check, the per-button setup and the icon lookup are passed as callbacks to
 * ClickMenuBottomShortcutButtonPresenterDelegate, created lazily from the current rendering data.
 * setRenderingData must be called before anything touches the delegate or a button, because every
 * path reads the lateinit mRenderingData. Plugin buttons are redrawn once
 * replaceTwiccaPluginButton supplies the resolved plugin list. A long press opens an icon dialog
 * with the button's own action, an account picker for retweet or like, and a config entry.
 */
package com.fennoria.pf_tw.timeline.presenter

import android.content.Context
import android.content.pm.ResolveInfo
import android.view.View
import android.widget.ImageButton
import androidx.fragment.app.FragmentActivity
import com.fennoria.core.domain.ButtonIconDescription
import com.fennoria.core.domain.MenuActionProvider
import com.fennoria.core.domain.MenuActionType
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.domain.IconSize
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.TapExAction
import com.fennoria.domain.TapMenuShortcutButtonAction
import com.fennoria.domain.TapMenuShortcutButtonAction.*
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.toDrawable
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.presenter.ClickMenuBottomShortcutButtonPresenterDelegate
import com.fennoria.pf_tw.timeline.TwTimelineFragment
import com.fennoria.pf_tw.timeline.TwitterActionTapExDispatcher
import com.fennoria.pf_tw.timeline.usecase.TwiccaTweetPluginUseCase
import com.fennoria.public_resource.R.string
import com.fennoria.shared_core.R
import com.fennoria.core.R as CoreResources
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.ui.withTwitterIconIfついぺんリサーチ
import com.fennoria.shared_core.util.AccountIconLoader
import com.fennoria.shared_core.util.FavLikeSelector
import com.fennoria.core.util.TwiccaUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.ProgressDialogSupport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import twitter4j.Status
import twitter4j.User

/**
 * All strings, dialogs, accounts, the coroutine scope and the activity are reached through the
 * hosting fragment f.
 */
class TweetClickMenuBottomShortcutButtonPresenter(private val f: TwTimelineFragment) {
    /**
     * Snapshot of one tweet row: layout is the root searched for the button views, and the two
     * flags pick the RETWEET and QUOTE icons.
     */
    data class RenderingData(
        val layout: View,
        val data: Status,
        val status: Status,
        val user: User?,
        val isRetweetable: Boolean,
        val isRetweetedByMe: Boolean,
    )

    private val logger: MyLogger = f.logger
    @Suppress("CascadeIf")
    private val editionType = f.mainActivityViewModel.editionType
    /**
     * Replaced by setRenderingData; reading it before the first call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mRenderingData: RenderingData

    /**
     * A null action is disabled. EMOJI_REACTION, NONE, BLANK and INVALID are disabled in both
     * editions. QUOTE, TWICCA_PLUGIN and BOOKMARK are enabled only when the edition is not
     * isついぺんリサーチ, so BOOKMARK gives true normally and false in that edition. Both when blocks list
     * every constant without else, so a new enum value fails to compile until it is placed here.
     */
    private fun isEnableFunction(action: TapMenuShortcutButtonAction?) = if (action == null) {
        false
    } else {
        if (editionType.isついぺんリサーチ()) {
            when (action) {
                // 状態から判定
                RETWEET,
                FAVORITE,
                    // 常に表示
                CONVERSATION,
                SEARCH_AROUND_TWEETS,
                SHARE_TWEET,
                COPY,
                OPEN_BROWSER,
                TRANSLATE,
                REPLY,
                OPEN_OFFICIAL_APP,
                    -> true
                // 無効
                QUOTE,
                TWICCA_PLUGIN,
                BOOKMARK,
                EMOJI_REACTION,
                NONE,
                BLANK,
                INVALID,
                    -> false
            }
        } else {
            when (action) {
                // 状態から判定
                RETWEET,
                FAVORITE,
                    // 常に表示
                CONVERSATION,
                SEARCH_AROUND_TWEETS,
                SHARE_TWEET,
                COPY,
                OPEN_BROWSER,
                TRANSLATE,
                REPLY,
                OPEN_OFFICIAL_APP,
                QUOTE,
                TWICCA_PLUGIN,
                BOOKMARK,
                    -> true
                // 無効
                EMOJI_REACTION,
                NONE,
                BLANK,
                INVALID,
                    -> false
            }
        }
    }

    /**
     * The layout is captured on first access only; a later setRenderingData with a different
     * layout does not rebuild the delegate, which keeps the first layout.
     */
    private val delegate by lazy {
        ClickMenuBottomShortcutButtonPresenterDelegate(
            f,
            mRenderingData.layout,
            TPConfig.tapMenuButtonConfigForTwitter,
            ::isEnableFunction,
            ::setupBottomShortcutButton,
            ::resolveIconDescription
        )
    }

    @Suppress("IfThenToWhen")
    private fun resolveIconDescription(action: TapMenuShortcutButtonAction): ButtonIconDescription {
        val context = f.requireContext()
        return when (action) {
            // 状態から判定
            RETWEET -> {
                // isRetweetable is tested first, so when both flags are true the normal retweet
                // icon wins. When neither flag is set, a grayed remove icon is shown with the
                // plain retweet label.
                when {
                    mRenderingData.isRetweetable -> {
                        ButtonIconDescription(
                            TPIcons.retweet.withTwitterIconIfついぺんリサーチ(context, editionType),
                            f.getString(string.menu_rt)
                        )
                    }
                    mRenderingData.isRetweetedByMe -> {
                        ButtonIconDescription(
                            TPIcons.deleteRetweet.toDrawable(context),
                            f.getString(string.menu_remove_rt)
                        )
                    }
                    else -> {
                        ButtonIconDescription(
                            TPIcons.deleteRetweet.withColor(TPColor.COLOR_GRAY).toDrawable(context),
                            f.getString(string.menu_rt)
                        )
                    }
                }
            }
            FAVORITE -> {
                @Suppress("IfThenToElvis")
                if (mRenderingData.status.isFavorited) {
                    ButtonIconDescription(
                        FavLikeSelector.getRemoveLikeIcon().withTwitterIconIfついぺんリサーチ(context, editionType),
                        f.getString(FavLikeSelector.favOrLike(string.menu_remove_favorite_favorite_tw))
                    )
                } else {
                    ButtonIconDescription(
                        FavLikeSelector.getAddLikeIcon().withTwitterIconIfついぺんリサーチ(context, editionType),
                        f.getString(FavLikeSelector.favOrLike(string.menu_create_favorite_favorite_tw))
                    )
                }
            }

            // 常に表示・通常動作
            CONVERSATION -> {
                val action = MenuActionProvider.getAction(MenuActionType.ShowConversation, context)
                ButtonIconDescription(action.icon.toDrawable(context)!!, action.title)
            }
            SEARCH_AROUND_TWEETS -> ButtonIconDescription(
                TPIcons.searchAroundTweets.toDrawable(context),
                f.getString(string.menu_search_around_tweets)
            )
            SHARE_TWEET -> ButtonIconDescription(
                TPIcons.shareWithOtherApps.toDrawable(context),
                f.getString(string.menu_share_tweet)
            )
            COPY -> ButtonIconDescription(
                TPIcons.copy.toDrawable(context),
                f.getString(string.menu_copy)
            )
            OPEN_BROWSER -> ButtonIconDescription(
                TPIcons.shareWithBrowser.toDrawable(context),
                f.getString(string.browser_open_browser_button)
            )
            // Only this entry supplies a resource id instead of a drawable, so it reaches the
            // button through setImageResource.
            TRANSLATE -> ButtonIconDescription(
                CoreResources.drawable.ic_g_translate_4285f4_36dp,
                f.getString(string.menu_translate)
            )
            REPLY -> ButtonIconDescription(
                TPIcons.reply.withTwitterIconIfついぺんリサーチ(context, editionType),
                f.getString(string.menu_reply)
            )
            OPEN_OFFICIAL_APP -> ButtonIconDescription(
                TPIcons.twitter.toDrawable(context),
                f.getString(string.menu_open_with_official_app)
            )
            // A tweet that cannot be retweeted keeps the same quote label but gets a grayed icon.
            QUOTE -> {
                when {
                    mRenderingData.isRetweetable -> {
                        ButtonIconDescription(
                            TPIcons.quote.toDrawable(context),
                            f.getString(string.menu_quote_tweet)
                        )
                    }
                    else -> {
                        ButtonIconDescription(
                            TPIcons.quote.withColor(TPColor.COLOR_GRAY).toDrawable(context),
                            f.getString(string.menu_quote_tweet)
                        )
                    }
                }
            }
            // Placeholder only; for a found plugin, setupBottomShortcutButton overwrites it with
            // the plugin's own icon and label.
            TWICCA_PLUGIN -> ButtonIconDescription(
                R.drawable.blank_image,
                ""
            )
            BOOKMARK -> ButtonIconDescription(
                TPIcons.addBookmark.toDrawable(context),
                f.getString(string.menu_add_bookmark)
            )

            EMOJI_REACTION -> ButtonIconDescription(
                R.drawable.blank_image,
                ""
            )

            // 通常動作しない
            NONE,
            BLANK,
            INVALID,
                -> ButtonIconDescription(R.drawable.blank_image, "")
        }
    }

    /**
     * i is the button's index, used to pick the plugin package name and passed on to the
     * long-press menu. With a null context the method returns before touching the button.
     * Otherwise it applies icon and description, then sets either the plugin or the action click
     * listener, then the long-click listener.
     */
    private fun setupBottomShortcutButton(
        i: Int,
        context: Context?,
        action: TapMenuShortcutButtonAction,
        button: ImageButton
    ) {
        if (context == null) {
            return
        }
        val data = mRenderingData.data
        val status = mRenderingData.status
        val user = mRenderingData.user

        val description = resolveIconDescription(action)
        // Apply
        if (description.icon.drawable != null) {
            button.setImageDrawable(description.icon.drawable)
        } else if (description.icon.drawableResourceId != null) {
            button.setImageResource(description.icon.drawableResourceId!!)
        }
        button.contentDescription = description.description

        // Finds the installed plugin whose package matches the name configured for slot i by
        // scanning the delegate's resolved list.
        if (action == TWICCA_PLUGIN) {
            // twicca plugin icon
            val packageName = delegate.tapMenuButtonConfigRepository.twiccaPluginPackageNames[i]
            // 存在チェック
            var found = false
            if (delegate.mResolveInfoList != null) {
                for (resolveInfo in delegate.mResolveInfoList!!) {
                    val pkgName = resolveInfo.activityInfo.applicationInfo.packageName
                    if (pkgName == packageName) {
                        // 存在する
                        val activity = f.activity ?: return
                        val pm = activity.packageManager
                        val d = TwiccaUtil.getTwiccaPluginIconDrawable(activity, pm, resolveInfo)
                        button.visibility = View.VISIBLE
                        button.setImageDrawable(d)
                        button.contentDescription = resolveInfo.loadLabel(pm).toString()
                        // Opens the plugin with this row's user and status, then closes the menu
                        // dialog.
                        button.setOnClickListener {
                            val helper = TwiccaTweetPluginUseCase(f)
                            helper.showTwiccaPlugin(resolveInfo, user, status)
                            f.safeCloseCurrentDialog()
                        }
                        found = true
                        break
                    }
                }
            }

            // A null list means the plugins have not been loaded yet, so the button is made
            // INVISIBLE and still takes its space. A loaded list without the package is treated as
            // a removed plugin and shows the invalid-plugin icon. Both cases get the not-found
            // description.
            if (!found) {
                if (delegate.mResolveInfoList == null) {
                    // プラグイン一覧のロードが未了
                    logger.dd { "$i: ロード中またはprotectedなので非表示にする[$packageName]" }
                    button.visibility = View.INVISIBLE
                } else {
                    // プラグイン削除
                    logger.dd { "$i: ロード後なのになかったのでプラグイン削除済みとみなす[$packageName]" }
                    button.visibility = View.VISIBLE
                    button.setImageDrawable(TPIcons.invalidPlugin.toDrawable(context))
                }
                button.contentDescription =
                    f.getString(string.twicca_plugin_not_found)
            }
        } else {
            // data, status and user were read when this listener was set, so a click acts on that
            // tweet even if setRenderingData has run since. Each click builds a new dispatcher,
            // QUOTE maps to UNOFFICIAL_RT, and the dialog closes after every click, including the
            // no-op actions.
            button.setOnClickListener {
                when (action) {
                    // 状態から判定
                    RETWEET -> TwitterActionTapExDispatcher(f, data, status, user).doAction(TapExAction.RETWEET)
                    FAVORITE -> TwitterActionTapExDispatcher(f, data, status, user).doAction(TapExAction.CREATE_FAVORITE)
                    // 常に表示
                    CONVERSATION -> TwitterActionTapExDispatcher(f, data, status, user).doAction(TapExAction.SHOW_CONVERSATION)
                    SEARCH_AROUND_TWEETS -> TwitterActionTapExDispatcher(f, data, status, user).doAction(TapExAction.SEARCH_AROUND_TWEETS)
                    SHARE_TWEET -> TwitterActionTapExDispatcher(f, data, status, user).doAction(TapExAction.SHARE_TWEET)
                    COPY -> TwitterActionTapExDispatcher(f, data, status, user).doAction(TapExAction.COPY)
                    OPEN_BROWSER -> TwitterActionTapExDispatcher(f, data, status, user).doAction(TapExAction.OPEN_BROWSER)
                    TRANSLATE -> TwitterActionTapExDispatcher(f, data, status, user).doAction(TapExAction.TRANSLATE)
                    REPLY -> TwitterActionTapExDispatcher(f, data, status, user).doAction(TapExAction.REPLY)
                    OPEN_OFFICIAL_APP -> TwitterActionTapExDispatcher(f, data, status, user).doAction(TapExAction.OPEN_OFFICIAL_APP)
                    QUOTE -> TwitterActionTapExDispatcher(f, data, status, user).doAction(TapExAction.UNOFFICIAL_RT)

                    BOOKMARK -> TwitterActionTapExDispatcher(f, data, status, user).doAction(TapExAction.ADD_BOOKMARK)

                    // 通常動作しない
                    TWICCA_PLUGIN,
                    EMOJI_REACTION,
                    NONE,
                    BLANK,
                    INVALID,
                    -> {
                        /* Do nothing */
                    }
                }
                f.safeCloseCurrentDialog()
            }
        }

        // Returning true consumes the long press so no click fires after it.
        button.setOnLongClickListener {
            showButtonLongTapMenu(button, i, action)
            true
        }
    }

    /**
     * Records slot i as the delegate's target before building the menu. renderingData keeps the
     * row seen when the menu opened, so account entries act on that status even if mRenderingData
     * is later replaced.
     */
    private fun showButtonLongTapMenu(button: ImageButton, i: Int, action: TapMenuShortcutButtonAction) {
        logger.dd { "[$i] ${action.name}" }

        val activity: FragmentActivity = f.activity ?: return
        val renderingData = mRenderingData
        // アクションボタンの番号をデリゲートにセット
        delegate.setFunctionButtonActionTarget(i)
        // メニュー作成開始
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()

        // 公式アプリで操作する場合はアカウント選択メニューを出さない
        val useOfficialApp =
            f.mainActivityViewModel.editionType.isついぺんリサーチ() ||
                TPConfig.useOfficialAppForTweetOperation.value
        var appendAccountMenu = false

        // RT、fav の場合は状態によって変わる
        when (action) {
            // 状態から判定
            RETWEET -> when {
                // A retweetable tweet gets only the account list, unless the official app is used,
                // in which case the menu holds just the config entry.
                mRenderingData.isRetweetable -> {
                    if (!useOfficialApp) {
                        // RTするアカウントの選択メニューを追加する
                        appendAccountMenu = true
                    }
                }
                else -> {
                    logger.dd { "RT無効" }
                    // 自分のRT済みなら、解除メニューを表示
                    // [Note] ボタンの状態ではなくRTデータを根拠に解除許可
                    val tabAccountId = f.tabAccountId
                    // Whether undo is offered is decided from the tweet data and the tab's
                    // account, not from the button's flags; the entry repeats the button's own
                    // click.
                    if (Twitter4JUtil.isRetweetedByMe(mRenderingData.data, tabAccountId)) {
                        builder.addMenu(MenuIcon(button.drawable), button.contentDescription.toString()) {
                            button.performClick()
                            f.safeCloseCurrentDialog()
                        }
                    }
                }
            }
            // A liked tweet gets one entry that repeats the button's click; an unliked one gets
            // the account list unless the official app is used.
            FAVORITE -> if (mRenderingData.status.isFavorited) {
                builder.addMenu(MenuIcon(button.drawable), button.contentDescription.toString()) {
                    button.performClick()
                    f.safeCloseCurrentDialog()
                }
            } else {
                if (!useOfficialApp) {
                    // いいねするアカウントの選択メニューを追加する
                    appendAccountMenu = true
                }
            }
            // These actions get no action entry; the menu holds only the config entry.
            NONE,
            BLANK,
                -> {
                // 長押しメニュー無し
                // なにもしない
            }
            else -> {
                // Repeats the button: same drawable and description, and performClick runs the
                // listener set in setupBottomShortcutButton.
                builder.addMenu(MenuIcon(button.drawable), button.contentDescription.toString()) {
                    button.performClick()
                    f.safeCloseCurrentDialog()
                }
            }
        }

        // Assigned only by create below; the icon coroutine reads it through a safe call, so no
        // icons are replaced while it is still null.
        var menuDialog: IconAlertDialog? = null

        // アカウント選択メニュー(RT/いいね時)
        if (appendAccountMenu) {
            // When the account list is used, nothing was added before it, so entry k is
            // accounts[k]; for three accounts, entries 0 to 2 are the accounts and entry 3 is
            // config. The icon swap below relies on this. Each entry starts with the button's
            // drawable and re-renders the buttons after starting the retweet or like.
            val accounts = f.accountRepository.accounts
            for (account in accounts) {
                builder.addMenu(MenuIcon(button.drawable), "@${account.screenName}") {
                    when (action) {
                        RETWEET -> {
                            TwRetweetPresenter(f).startRetweet(renderingData.status, account)
                            setupBottomShortcutButtons()
                        }
                        FAVORITE -> {
                            TwLikePresenter(f).startLike(renderingData.status, account)
                            setupBottomShortcutButtons()
                        }
                        else -> {
                            // RTといいね以外はない
                        }
                    }
                }
            }
            // Replace drawables
            f.launch(f.coroutineContext) {
                logger.dd { "アカウントのDrawable一覧 取得開始(遅延)" }
                // An empty account list makes the coroutine throw before any loading.
                if (accounts.isEmpty()) {
                    throw IllegalStateException("アカウント一覧がありません")
                }
                val support = ProgressDialogSupport()
                // Icons load on IO. A progress dialog is posted to the main thread only when the
                // loader reports an async start and none is shown yet, and it is closed once
                // loading returns.
                val userDrawables = withContext(Dispatchers.IO) {
                    val loader = AccountIconLoader(activity, logger)
                    val map = loader.loadMultiAccountIconDrawablesWithRoundedAsync(
                        accounts,
                        IconSize.DEFAULT_DIP
                    ) {
                        // Async start callback
                        if (support.mDialog == null) {
                            launch(Dispatchers.Main) {
                                support.show(activity, "Loading...")
                            }
                        }
                    }
                    support.close()
                    map
                }
                logger.dd { "アカウントのDrawable一覧 取得完了(${userDrawables.size}/${accounts.size})" }
                for (k in accounts.indices) {
                    // Icons are looked up by accountIdWIN; an account with no loaded icon passes
                    // null for its entry.
                    menuDialog?.changeMenuItemIcon(k, userDrawables[accounts[k].accountIdWIN])
                }
            } // - end of replace drawables

            // The title is set only when the account list is shown.
            builder.setTitle(button.contentDescription.toString())
        }

        // Always the last entry; opens the tap-menu config for slot i.
        builder.addMenu(MenuIcon(TPIcons.config), string.config_tap_menu_title) {
            delegate.showTapMenuConfigMenu(i)
        }

        // Cancelling the dialog re-renders the buttons so they match any state changed from the
        // menu.
        builder.setOnCancelListener {
            setupBottomShortcutButtons()
        }

        // Assigning before show makes the dialog visible to the icon coroutine's safe call.
        menuDialog = builder.create()
        menuDialog.show()
    }

    /**
     * Storing the list first switches later not-found cases from hidden to removed-plugin. Only
     * slots configured as TWICCA_PLUGIN are set up again. A null activity makes each setup return
     * without changes.
     */
    fun replaceTwiccaPluginButton(resolveInfoList: List<ResolveInfo>) {
        delegate.mResolveInfoList = resolveInfoList
        val activity = f.activity
        for (i in delegate.buttonIds.indices) {
            val action = delegate.tapMenuButtonConfigRepository.functions[i]
            if (action == TWICCA_PLUGIN) {
                // The view at buttonIds[i] must be an ImageButton, or the cast throws
                // ClassCastException.
                val button =
                    mRenderingData.layout.findViewById<View>(delegate.buttonIds[i]) as ImageButton
                setupBottomShortcutButton(i, activity, action, button)
            }
        }
    }

    fun setupBottomShortcutButtons() {
        delegate.setupBottomShortcutButtons()
    }

    /**
     * Replaces the row used by later setup, icon and menu calls; existing click listeners keep the
     * values they captured.
     */
    fun setRenderingData(renderingData: RenderingData) {
        mRenderingData = renderingData
    }
}
