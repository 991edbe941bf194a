/*
 * Binds the bottom row of shortcut buttons in a tweet's tap menu. Each button gets an icon, a
 * label and click and long-press actions based on the tweet held in RenderingData.
 * setRenderingData must run before anything else, since the lazy delegate and every method read
 * mRenderingData. The delegate is built with this class's layout and its isEnableFunction,
 * setupBottomShortcutButton and resolveIconDescription callbacks. A tap runs the action, mostly
 * through TwitterActionTapExDispatcher, and then closes the current dialog. A long press opens a
 * menu that can add a row per account. replaceTwiccaPluginButton stores the resolved plugin list
 * and rebinds only the plugin slots.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline.presenter

import android.content.Context
import android.content.pm.ResolveInfo
import android.view.View
import android.widget.ImageButton
import com.fennoria.domain.IconSize
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.TapExAction
import com.fennoria.domain.TapMenuShortcutButtonAction
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.icon_api.toDrawable
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.presenter.ButtonIconDescription
import com.fennoria.pf_timeline_fragment_impl.presenter.ClickMenuBottomShortcutButtonPresenterDelegate
import com.fennoria.pf_tw_timeline_fragment.TwTimelineFragment
import com.fennoria.pf_tw_timeline_fragment.TwitterActionTapExDispatcher
import com.fennoria.pf_tw_timeline_fragment.timeline.usecase.BrowserUseCase
import com.fennoria.pf_tw_timeline_fragment.timeline.usecase.TwiccaTweetPluginUseCase
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.ui.withTwitterIconIfついぺんリサーチ
import com.fennoria.shared_core.util.AccountIconLoader
import com.fennoria.shared_core.util.FavLikeSelector
import com.fennoria.shared_core.util.TwiccaUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import jp.quasatro.util.ProgressDialogSupport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import twitter4j.Status
import twitter4j.User

class TweetClickMenuBottomShortcutButtonPresenter(
    val f: TwTimelineFragment,
) {
    /**
     * Built on first access, and that access reads mRenderingData.layout, so setRenderingData must
     * come first. The layout passed here stays fixed after that, even if setRenderingData later
     * supplies a different one.
     */
    private val delegate: ClickMenuBottomShortcutButtonPresenterDelegate by lazy {
        ClickMenuBottomShortcutButtonPresenterDelegate(
            f,
            mRenderingData.layout,
            TPConfig.tapMenuButtonConfigForTwitter,
            ::isEnableFunction,
            ::setupBottomShortcutButton,
            ::resolveIconDescription
        )
    }

    val logger = f.logger
    /**
     * Read once when the presenter is built; isEnableFunction and the icon choice use this cached
     * value, while showButtonLongTapMenu reads f.mainActivityViewModel.editionType again.
     */
    private val editionType = f.mainActivityViewModel.editionType

    /**
     * data and status are both Status. data goes to the dispatcher and to the isRetweetedByMe
     * check. status drives the favorite state, the browser and the plugin. isRetweetable and
     * isRetweetedByMe choose the retweet and quote icons.
     */
    data class RenderingData(
        val layout: View,
        val data: Status,
        val status: Status,
        val user: User?,
        val isRetweetable: Boolean,
        val isRetweetedByMe: Boolean,
    )

    /**
     * Reading this before setRenderingData throws UninitializedPropertyAccessException.
     */
    private lateinit var mRenderingData: RenderingData

    /**
     * A null action is disabled. Both when blocks list every enum constant with no else, so a new
     * constant fails to compile here until it is placed. The ついぺんリサーチ edition differs from the
     * general one only on QUOTE, TWICCA_PLUGIN and BOOKMARK; EMOJI_REACTION, NONE, BLANK and
     * INVALID are false in both.
     */
    fun isEnableFunction(twitterButtonType: TapMenuShortcutButtonAction?): Boolean {
        twitterButtonType ?: return false
        if (editionType.isついぺんリサーチ()) {
            // ついぺんリサーチでは以下のみ対応
            return when (twitterButtonType) {
                TapMenuShortcutButtonAction.CONVERSATION -> true
                TapMenuShortcutButtonAction.SEARCH_AROUND_TWEETS -> true
                TapMenuShortcutButtonAction.RETWEET -> true
                TapMenuShortcutButtonAction.FAVORITE -> true
                TapMenuShortcutButtonAction.SHARE_TWEET -> true
                TapMenuShortcutButtonAction.COPY -> true
                TapMenuShortcutButtonAction.OPEN_BROWSER -> true
                TapMenuShortcutButtonAction.TRANSLATE -> true
                TapMenuShortcutButtonAction.REPLY -> true
                TapMenuShortcutButtonAction.OPEN_OFFICIAL_TWITTER_APP -> true
                TapMenuShortcutButtonAction.QUOTE -> false
                TapMenuShortcutButtonAction.TWICCA_PLUGIN -> false
                TapMenuShortcutButtonAction.BOOKMARK -> false
                TapMenuShortcutButtonAction.EMOJI_REACTION -> false
                TapMenuShortcutButtonAction.NONE -> false
                TapMenuShortcutButtonAction.BLANK -> false
                TapMenuShortcutButtonAction.INVALID -> false
            }
        }

        // General edition: every action is enabled except EMOJI_REACTION and the three placeholder
        // values.
        return when (twitterButtonType) {
            TapMenuShortcutButtonAction.CONVERSATION -> true
            TapMenuShortcutButtonAction.SEARCH_AROUND_TWEETS -> true
            TapMenuShortcutButtonAction.RETWEET -> true
            TapMenuShortcutButtonAction.FAVORITE -> true
            TapMenuShortcutButtonAction.SHARE_TWEET -> true
            TapMenuShortcutButtonAction.COPY -> true
            TapMenuShortcutButtonAction.OPEN_BROWSER -> true
            TapMenuShortcutButtonAction.TRANSLATE -> true
            TapMenuShortcutButtonAction.REPLY -> true
            TapMenuShortcutButtonAction.OPEN_OFFICIAL_TWITTER_APP -> true
            TapMenuShortcutButtonAction.QUOTE -> true
            TapMenuShortcutButtonAction.TWICCA_PLUGIN -> true
            TapMenuShortcutButtonAction.BOOKMARK -> true
            TapMenuShortcutButtonAction.EMOJI_REACTION -> false
            TapMenuShortcutButtonAction.NONE -> false
            TapMenuShortcutButtonAction.BLANK -> false
            TapMenuShortcutButtonAction.INVALID -> false
        }
    }

    /**
     * requireContext throws if f is not attached. RETWEET, FAVORITE and QUOTE depend on
     * mRenderingData, so the result changes with the tweet's current state.
     */
    fun resolveIconDescription(action: TapMenuShortcutButtonAction): ButtonIconDescription {
        val context = f.requireContext()
        return when (action) {
            TapMenuShortcutButtonAction.CONVERSATION -> {
                ButtonIconDescription(
                    icon = TPIcons.conversation.toDrawable(context),
                    description = f.getString(R.string.menu_show_conversation),
                )
            }
            TapMenuShortcutButtonAction.SEARCH_AROUND_TWEETS -> {
                ButtonIconDescription(
                    icon = TPIcons.searchAroundTweets.toDrawable(context),
                    description = f.getString(R.string.menu_search_around_tweets),
                )
            }
            // There are three outcomes. If the tweet is retweetable, the retweet icon is used. If
            // not, and isRetweetedByMe=true, the deleteRetweet icon gets the menu_remove_rt label.
            // If neither holds, a gray deleteRetweet icon keeps the plain menu_rt label.
            TapMenuShortcutButtonAction.RETWEET -> {
                if (mRenderingData.isRetweetable) {
                    ButtonIconDescription(
                        icon = TPIcons.retweet.withTwitterIconIfついぺんリサーチ(context, editionType),
                        description = f.getString(R.string.menu_rt),
                    )
                } else {
                    if (mRenderingData.isRetweetedByMe) {
                        ButtonIconDescription(
                            icon = TPIcons.deleteRetweet.toDrawable(context),
                            description = f.getString(R.string.menu_remove_rt),
                        )
                    } else {
                        ButtonIconDescription(
                            icon = TPIcons.deleteRetweet.withColor(TPColor.COLOR_GRAY).toDrawable(context),
                            description = f.getString(R.string.menu_rt),
                        )
                    }
                }
            }
            // The label resource is passed through FavLikeSelector.favOrLike before lookup, so the
            // add and remove wording follow its choice.
            TapMenuShortcutButtonAction.FAVORITE -> {
                if (!mRenderingData.status.isFavorited) {
                    ButtonIconDescription(
                        icon = FavLikeSelector.addLikeIcon.withTwitterIconIfついぺんリサーチ(context, editionType),
                        description = f.getString(FavLikeSelector.favOrLike(R.string.menu_create_favorite_favorite)),
                    )
                } else {
                    ButtonIconDescription(
                        icon = FavLikeSelector.removeLikeIcon.withTwitterIconIfついぺんリサーチ(context, editionType),
                        description = f.getString(FavLikeSelector.favOrLike(R.string.menu_remove_favorite_favorite)),
                    )
                }
            }
            TapMenuShortcutButtonAction.SHARE_TWEET -> {
                ButtonIconDescription(
                    icon = TPIcons.shareWithOtherApps.toDrawable(context),
                    description = f.getString(R.string.menu_share_tweet),
                )
            }
            TapMenuShortcutButtonAction.COPY -> {
                ButtonIconDescription(
                    icon = TPIcons.copy.toDrawable(context),
                    description = f.getString(R.string.menu_copy),
                )
            }
            TapMenuShortcutButtonAction.OPEN_BROWSER -> {
                ButtonIconDescription(
                    icon = TPIcons.shareWithBrowser.toDrawable(context),
                    description = f.getString(R.string.browser_open_browser_button),
                )
            }
            TapMenuShortcutButtonAction.TRANSLATE -> {
                // Uses the resource-id form, so icon.drawable is expected empty and
                // setupBottomShortcutButton falls back to setImageResource.
                ButtonIconDescription(
                    R.drawable.ic_g_translate_4285f4_36dp,
                    f.getString(R.string.menu_translate),
                )
            }
            TapMenuShortcutButtonAction.REPLY -> {
                ButtonIconDescription(
                    icon = TPIcons.reply.withTwitterIconIfついぺんリサーチ(context, editionType),
                    description = f.getString(R.string.menu_reply),
                )
            }
            TapMenuShortcutButtonAction.OPEN_OFFICIAL_TWITTER_APP -> {
                ButtonIconDescription(
                    icon = TPIcons.twitter.toDrawable(context),
                    description = f.getString(R.string.menu_open_with_official_app),
                )
            }
            // A tweet that is not retweetable still gets the quote label, only with a gray icon.
            TapMenuShortcutButtonAction.QUOTE -> {
                if (mRenderingData.isRetweetable) {
                    ButtonIconDescription(
                        icon = TPIcons.quote.toDrawable(context),
                        description = f.getString(R.string.menu_quote_tweet),
                    )
                } else {
                    ButtonIconDescription(
                        icon = TPIcons.quote.withColor(TPColor.COLOR_GRAY).toDrawable(context),
                        description = f.getString(R.string.menu_quote_tweet),
                    )
                }
            }
            TapMenuShortcutButtonAction.TWICCA_PLUGIN -> {
                // Placeholder only; the real plugin icon and label are set in
                // setupBottomShortcutButton once a matching plugin is found.
                ButtonIconDescription(R.drawable.blank_image, "")
            }
            TapMenuShortcutButtonAction.BOOKMARK -> {
                ButtonIconDescription(
                    icon = TPIcons.addBookmark.toDrawable(context),
                    description = f.getString(R.string.menu_add_bookmark),
                )
            }
            TapMenuShortcutButtonAction.EMOJI_REACTION -> {
                ButtonIconDescription(R.drawable.blank_image, "")
            }
            TapMenuShortcutButtonAction.NONE -> {
                ButtonIconDescription(R.drawable.blank_image, "")
            }
            TapMenuShortcutButtonAction.BLANK -> {
                ButtonIconDescription(R.drawable.blank_image, "")
            }
            TapMenuShortcutButtonAction.INVALID -> {
                ButtonIconDescription(R.drawable.blank_image, "")
            }
        }
    }

    /**
     * A null context returns before the button is touched. data, status and user are copied here
     * and captured by the listeners, so a later setRenderingData does not change listeners that
     * are already bound.
     */
    fun setupBottomShortcutButton(index: Int, context: Context?, twitterButtonType: TapMenuShortcutButtonAction, button: ImageButton) {
        context ?: return

        val data = mRenderingData.data
        val status = mRenderingData.status
        val user = mRenderingData.user

        val iconDescription = resolveIconDescription(twitterButtonType)
        // A ready drawable is preferred, and the resource id is the fallback. If both are null,
        // the button keeps whatever image it had.
        val iconDrawable = iconDescription.icon.drawable
        if (iconDrawable != null) {
            button.setImageDrawable(iconDrawable)
        } else {
            iconDescription.icon.drawableResourceId?.also {
                button.setImageResource(it)
            }
        }
        button.contentDescription = iconDescription.description

        // Plugin slots get their click listener only when a matching plugin is found below.
        if (twitterButtonType != TapMenuShortcutButtonAction.TWICCA_PLUGIN) {
            // Every click builds a new dispatcher from the captured tweet values rather than
            // reusing one.
            button.setOnClickListener {
                when (twitterButtonType) {
                    TapMenuShortcutButtonAction.CONVERSATION -> {
                        TwitterActionTapExDispatcher(f, data, status, user).doAction(TapExAction.SHOW_CONVERSATION)
                    }

                    TapMenuShortcutButtonAction.SEARCH_AROUND_TWEETS -> {
                        TwitterActionTapExDispatcher(f, data, status, user).doAction(TapExAction.SEARCH_AROUND_TWEETS)
                    }

                    TapMenuShortcutButtonAction.RETWEET -> {
                        TwitterActionTapExDispatcher(f, data, status, user).doAction(TapExAction.RETWEET)
                    }

                    TapMenuShortcutButtonAction.FAVORITE -> {
                        TwitterActionTapExDispatcher(f, data, status, user).doAction(TapExAction.CREATE_FAVORITE)
                    }

                    TapMenuShortcutButtonAction.SHARE_TWEET -> {
                        TwitterActionTapExDispatcher(f, data, status, user).doAction(TapExAction.SHARE_TWEET)
                    }

                    TapMenuShortcutButtonAction.COPY -> {
                        TwitterActionTapExDispatcher(f, data, status, user).doAction(TapExAction.COPY)
                    }

                    TapMenuShortcutButtonAction.OPEN_BROWSER -> {
                        // The only action that skips the dispatcher; it opens the status through
                        // BrowserUseCase.
                        BrowserUseCase(f).openStatusByBrowser(status)
                    }

                    TapMenuShortcutButtonAction.TRANSLATE -> {
                        TwitterActionTapExDispatcher(f, data, status, user).doAction(TapExAction.TRANSLATE)
                    }

                    TapMenuShortcutButtonAction.REPLY -> {
                        TwitterActionTapExDispatcher(f, data, status, user).doAction(TapExAction.REPLY)
                    }

                    TapMenuShortcutButtonAction.OPEN_OFFICIAL_TWITTER_APP -> {
                        TwitterActionTapExDispatcher(f, data, status, user).doAction(TapExAction.OPEN_OFFICIAL_TWITTER_APP)
                    }

                    TapMenuShortcutButtonAction.QUOTE -> {
                        // QUOTE is dispatched as UNOFFICIAL_RT.
                        TwitterActionTapExDispatcher(f, data, status, user).doAction(TapExAction.UNOFFICIAL_RT)
                    }

                    TapMenuShortcutButtonAction.TWICCA_PLUGIN -> {
                        // 未対応
                    }

                    TapMenuShortcutButtonAction.BOOKMARK -> {
                        TwitterActionTapExDispatcher(f, data, status, user).doAction(TapExAction.ADD_BOOKMARK)
                    }

                    TapMenuShortcutButtonAction.EMOJI_REACTION -> {
                        // 未対応
                    }

                    TapMenuShortcutButtonAction.NONE -> {}
                    TapMenuShortcutButtonAction.BLANK -> {}
                    TapMenuShortcutButtonAction.INVALID -> {}
                }
                // Runs after every branch, including the no-op ones, so any tap closes the current
                // dialog.
                f.safeCloseCurrentDialog()
            }
        }

        if (twitterButtonType == TapMenuShortcutButtonAction.TWICCA_PLUGIN) {
            // ついっちゃプラグイン、一致するプラグインがあるか検索
            val packageName = delegate.tapMenuButtonConfigRepository.getTwiccaPluginPackageNames()[index]
            var found = false
            val resolveInfoList = delegate.mResolveInfoList
            if (resolveInfoList != null) {
                // Matches on the application package name, and the first match wins because of the
                // break.
                for (info in resolveInfoList) {
                    if (info.activityInfo.applicationInfo.packageName == packageName) {
                        // 発見
                        val activity = f.activity ?: return
                        val packageManager = activity.packageManager
                        val drawable = TwiccaUtil.getTwiccaPluginIconDrawable(activity, packageManager, info)
                        button.visibility = View.VISIBLE
                        button.setImageDrawable(drawable)
                        val title = info.loadLabel(packageManager).toString()
                        button.contentDescription = title
                        button.setOnClickListener {
                            TwiccaTweetPluginUseCase(f).showTwiccaPlugin(info, user, status)
                            f.safeCloseCurrentDialog()
                        }
                        found = true
                        break
                    }
                }
            }
            // There are two not-found cases. A null list means plugins are not loaded yet, so the
            // button is made INVISIBLE and keeps its layout space. A loaded list without the
            // package means the plugin is treated as removed, and the button shows the
            // invalidPlugin icon.
            if (!found) {
                if (delegate.mResolveInfoList == null) {
                    logger.dd("$index: ロード中またはprotectedなので非表示にする[$packageName]")
                    button.visibility = View.INVISIBLE
                } else {
                    logger.dd("$index: ロード後なのになかったのでプラグイン削除済みとみなす[$packageName]")
                    button.visibility = View.VISIBLE
                    button.setImageDrawable(TPIcons.invalidPlugin.toDrawable(context))
                }
                button.contentDescription = f.getString(R.string.twicca_plugin_not_found)
            }
        }

        // Set for every action type, plugin slots included. Returning true consumes the long press
        // so the tap listener does not also fire.
        button.setOnLongClickListener { // アクションメニューの表示
            showButtonLongTapMenu(button, index, twitterButtonType)
            true
        }
    }

    /**
     * Builds the long-press menu. It holds at most one tap-equivalent row or one row per account,
     * then always ends with the config row.
     */
    private fun showButtonLongTapMenu(button: ImageButton, index: Int, twitterButtonType: TapMenuShortcutButtonAction) {
        logger.dd("[$index] ${twitterButtonType.name}")

        val activity = f.activity ?: return
        val renderingData = mRenderingData

        // Records which slot the config submenu will edit; delegate.showTapMenuConfigMenu also
        // receives the index.
        delegate.setFunctionButtonActionTarget(index)

        var menuDialog: IconAlertDialog? = null
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()

        // 公式アプリ起動の有効チェック
        val isOfficialAppEnabled = if (f.mainActivityViewModel.editionType.isついぺんリサーチ()) {
            true // ついぺんリサーチは強制的に公式アプリから操作
        } else {
            TPConfig.useOfficialAppForTweetOperation.value
        }

        // 公式アプリ or 複数アカウント一覧
        var multiAccount = false
        when (twitterButtonType) {
            TapMenuShortcutButtonAction.RETWEET -> {
                if (renderingData.isRetweetable) {
                    // 選択肢あり(通常通りメニュー展開)
                    if (!isOfficialAppEnabled) {
                        // 公式アプリを使わないのでアカウント選択を表示
                        multiAccount = true
                    }
                } else {
                    // 無効の場合はRT解除(つい消し)のみ許可
                    logger.dd("RT無効")
                    // The check uses renderingData.data and the tab's account id, not status. When
                    // it fails, the retweet menu gets no action row, only the config row.
                    val account = f.tabAccountId
                    if (Twitter4JUtil.isRetweetedByMe(renderingData.data, account)) {
                        // つい消し
                        builder.addMenu(button.contentDescription.toString(), button.drawable) {
                            button.performClick()
                            f.safeCloseCurrentDialog()
                        }
                    }
                }
            }
            TapMenuShortcutButtonAction.FAVORITE -> {
                if (!renderingData.status.isFavorited) {
                    // FAV作成
                    if (!isOfficialAppEnabled) {
                        // 公式アプリを使わないのでアカウント選択を表示
                        multiAccount = true
                    }
                } else {
                    // FAV解除は選択肢なし
                    builder.addMenu(button.contentDescription.toString(), button.drawable) {
                        button.performClick()
                        f.safeCloseCurrentDialog()
                    }
                }
            }
            // NONE and BLANK get no action row. INVALID falls through to else and gets a tap row.
            TapMenuShortcutButtonAction.NONE,
            TapMenuShortcutButtonAction.BLANK,
            -> {
                // 選択肢なし
            }
            else -> {
                // 選択肢なし(とりあえずタップと同じ)
                builder.addMenu(button.contentDescription.toString(), button.drawable) {
                    button.performClick()
                    f.safeCloseCurrentDialog()
                }
            }
        }

        if (multiAccount) {
            val accounts = f.accountRepository.getAccounts()
            // Each account row first borrows the button's drawable. The avatar replaces it once
            // the coroutine below finishes.
            accounts.forEach { account ->
                builder.addMenu("@${account.screenName}", button.drawable) {
                    when (twitterButtonType) {
                        TapMenuShortcutButtonAction.RETWEET -> {
                            // アカウント指定あり
                            RetweetPresenter(f).startRetweet(renderingData.status, account)
                        }
                        TapMenuShortcutButtonAction.FAVORITE -> {
                            // アカウント指定あり
                            LikePresenter(f).startLike(renderingData.status, account)
                        }
                        else -> {
                            // Skips the refresh below. Only RETWEET and FAVORITE ever set
                            // multiAccount, so this branch is not reached from here.
                            return@addMenu
                        }
                    }
                    // ボタン表示処理を再実行
                    setupBottomShortcutButtons()
                }
            }
            // Avatars load off the main thread after the dialog is built. An empty account list
            // throws IllegalStateException inside this coroutine.
            f.launch(f.coroutineContext) {
                logger.dd("アカウントのDrawable一覧 取得開始(遅延)")
                if (accounts.isEmpty()) error("アカウント一覧がありません")

                // The progress dialog is shown only if the loader calls back. It is closed as soon
                // as loading returns.
                val progressSupport = ProgressDialogSupport()
                val userDrawables = withContext(Dispatchers.IO) {
                    val iconLoader = AccountIconLoader(activity, logger)
                    return@withContext iconLoader.loadTwitterAccountIconDrawablesWithRoundedAsync(
                        accounts,
                        IconSize.DEFAULT_DIP
                    ) {
                        // ダイアログ未表示なら表示
                        if (progressSupport.mDialog == null) {
                            // The callback runs on the IO context, so the dialog is shown through
                            // a Main-dispatched launch. The mDialog check avoids opening a second
                            // one.
                            launch(Dispatchers.Main) { progressSupport.show(activity, "Loading...") }
                        }
                    }.also {
                        progressSupport.close()
                    }
                }

                logger.dd("アカウントのDrawable一覧 取得完了(${userDrawables.size()}/${accounts.size})")

                // List index i maps to menu item i, because the account rows were added first. For
                // example, accounts [A, B] fill items 0 and 1, and config is item 2. Drawables are
                // looked up by account id as a long.
                accounts.indices.forEach { index ->
                    menuDialog?.changeMenuItemIcon(
                        index,
                        userDrawables[accounts[index].accountId.valueAsLong]
                    )
                }
            }

            // Only the account menu gets a title; the other menus have none.
            builder.setTitle(button.contentDescription.toString())
        }

        // タップメニューボタン設定のサブメニュー
        builder.addMenu(R.string.config_tap_menu_title, TPIcons.config) {
            delegate.showTapMenuConfigMenu(index)
        }

        // Cancelling the menu rebinds all buttons, the same refresh that follows an account
        // action.
        builder.setOnCancelListener { setupBottomShortcutButtons() }

        // Assigned after the account coroutine is launched; that coroutine reads this variable
        // when its icons are ready.
        menuDialog = builder.create()
        menuDialog.show()
    }

    /**
     * The list is stored before the loop because setupBottomShortcutButton reads
     * delegate.mResolveInfoList to choose between found, loading and removed. Passing f.activity
     * as the context means a null activity makes each plugin rebind return at once.
     */
    fun replaceTwiccaPluginButton(resolveInfoList: List<ResolveInfo>) {
        delegate.mResolveInfoList = resolveInfoList
        val activity = f.activity
        for (index in delegate.getButtonIds().indices) {
            // Assumes getFunctions() is at least as long as getButtonIds(), since both are indexed
            // by the same slot.
            val twitterButtonFunction = delegate.tapMenuButtonConfigRepository.getFunctions()[index]
            if (twitterButtonFunction == TapMenuShortcutButtonAction.TWICCA_PLUGIN) {
                // ついっちゃプラグイン
                val button = mRenderingData.layout.findViewById<View>(delegate.getButtonIds()[index]) as ImageButton
                setupBottomShortcutButton(index, activity, twitterButtonFunction, button)
            }
        }
    }

    /**
     * Must be called before the delegate or any setup method is used, and again whenever a
     * different tweet is shown.
     */
    fun setRenderingData(renderingData: RenderingData) {
        mRenderingData = renderingData
    }

    /**
     * Hands the whole row rebuild to the delegate. Both the account actions and the menu cancel
     * call this.
     */
    fun setupBottomShortcutButtons() {
        delegate.setupBottomShortcutButtons()
    }

}
