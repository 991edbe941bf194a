/*
 * Builds the row of shortcut buttons at the bottom of a Mastodon status tap menu: each slot's
 * configured action gets an icon, a label and click and long-click handlers. setRenderingData must
 * run before setupBottomShortcutButtons or any handler, because the lazily built delegate and
 * every callback read the lateinit mRenderingData. The delegate owns slot layout and configuration
 * and calls back into isEnableFunction, setupBottomShortcutButton and resolveIconDescription. A
 * tap runs the action against the status captured at setup and then closes the dialog; a long tap
 * opens a small menu to run the button or reconfigure its slot.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.Toast
import com.fennoria.core.domain.ButtonIconDescription
import com.fennoria.core.domain.MenuActionProvider
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.toButtonIconDescription
import com.fennoria.core.presenter.LaunchMstMainActivityPresenter
import com.fennoria.domain.IconSize
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.TapExAction
import com.fennoria.domain.TapMenuShortcutButtonAction
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.icon_api.toDrawable
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.TimelineViewModel
import com.fennoria.pf_core.presenter.ClickMenuBottomShortcutButtonPresenterDelegate
import com.fennoria.pf_fediverse.mst_timeline.MastodonActionTapExDispatcher
import com.fennoria.public_resource.R
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.SSUtil
import com.fennoria.shared_core.util.TPImageUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.runBlocking
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Status

class TootClickMenuBottomShortcutButtonPresenter(
    private val f: PagerFragmentImpl,
    private val viewModel: TimelineViewModel
) {
    private val logger: MyLogger = f.logger
    /**
     * Set only through setRenderingData; reading it earlier throws
     * UninitializedPropertyAccessException, so the delegate and all three callbacks depend on that
     * call coming first.
     */
    private lateinit var mRenderingData: RenderingData

    /**
     * Snapshot of one status row: data is what favorites, the tap-ex dispatcher and the emoji
     * reaction id use, while status drives bookmark, translation, copy and conversation handling
     * and the bookmark and favourite icon state.
     */
    data class RenderingData(
        val layout: View,
        val data: Status,
        val status: Status,
        val user: Account?,
        // tweetオブジェクトを補足する情報
        val isBoostable: Boolean,
        val isBoostedByMe: Boolean
    )

    /**
     * Built on first access from whatever layout mRenderingData holds at that moment; later
     * setRenderingData calls change what the callbacks read but not the layout the delegate was
     * given.
     */
    private val delegate: ClickMenuBottomShortcutButtonPresenterDelegate by lazy {
        ClickMenuBottomShortcutButtonPresenterDelegate(
            f,
            mRenderingData.layout,
            TPConfig.tapMenuButtonConfigForMastodon,
            ::isEnableFunction,
            ::setupBottomShortcutButton,
            ::resolveIconDescription
        )
    }

    /**
     * Exhaustive over the enum plus null, so adding an action breaks compilation here; twelve
     * actions are usable for Mastodon and the other five, along with null, are not.
     */
    internal fun isEnableFunction(action: TapMenuShortcutButtonAction?): Boolean {
        return when (action) {
            TapMenuShortcutButtonAction.REPLY,
            TapMenuShortcutButtonAction.RETWEET,
            TapMenuShortcutButtonAction.QUOTE,
            TapMenuShortcutButtonAction.BOOKMARK,
            TapMenuShortcutButtonAction.FAVORITE,
            TapMenuShortcutButtonAction.EMOJI_REACTION,
            TapMenuShortcutButtonAction.SHARE_TWEET,
            TapMenuShortcutButtonAction.CONVERSATION,
            TapMenuShortcutButtonAction.COPY,
            TapMenuShortcutButtonAction.OPEN_BROWSER,
            TapMenuShortcutButtonAction.SEARCH_AROUND_TWEETS,
            TapMenuShortcutButtonAction.TRANSLATE -> true
            TapMenuShortcutButtonAction.OPEN_OFFICIAL_APP,
            TapMenuShortcutButtonAction.TWICCA_PLUGIN,
            TapMenuShortcutButtonAction.NONE,
            TapMenuShortcutButtonAction.BLANK,
            TapMenuShortcutButtonAction.INVALID -> false

            null -> false
        }
    }

    /**
     * Rewrites generic labels into Mastodon wording with the fragment's context, so it throws if
     * the fragment is detached.
     */
    private fun replaceTootsBoostFavorites(string: String): String {
        return SSUtil.replaceToMastodonStyle(f.requireContext(), string)
    }

    /**
     * Builds the long-tap menu for slot i: an optional entry that repeats the button's own tap, a
     * config entry, and a cancel hook that rebuilds the buttons.
     */
    private fun showButtonLongTapMenu(button: ImageButton, i: Int, action: TapMenuShortcutButtonAction) {
        logger.dd { "[$i] ${action.name}" }

        // A detached fragment has no activity to host a dialog, so the long tap does nothing.
        val activity = f.activity ?: return
        // Records the slot before the menu opens so that showTapMenuConfigMenu(i) edits the slot
        // that was long-tapped.
        delegate.setFunctionButtonActionTarget(i)

        val iconMenuBuilder = createIconAlertDialogBuilderFromIconProvider(activity)
        when (action) {
            TapMenuShortcutButtonAction.NONE, TapMenuShortcutButtonAction.BLANK -> {
                // 自身の設定項目では表示しない
            }
            else -> {
                // 自身を実行する項目
                val longTappedTitleText = button.contentDescription?.toString()
                // Uses the label already set on the button by setupBottomShortcutButton; with no
                // content description the run entry is left out and only the config entry shows.
                if (longTappedTitleText != null) {
                    // Reuses the button's current drawable, so the entry matches state such as a
                    // grey boost icon or a filled bookmark icon.
                    iconMenuBuilder.addMenu(MenuIcon(button.drawable), longTappedTitleText) {
                        // performClick runs the same listener as a normal tap, which already
                        // closes the dialog; the extra close then handles the menu dialog.
                        button.performClick()
                        f.safeCloseCurrentDialog()
                    }
                }
            }
        }

        iconMenuBuilder.addMenu(MenuIcon(TPIcons.config), R.string.config_tap_menu_title) {
            delegate.showTapMenuConfigMenu(i)
        }
        // Cancelling redraws every slot, so any change made from the config entry shows up in the
        // row.
        iconMenuBuilder.setOnCancelListener { setupBottomShortcutButtons() }
        iconMenuBuilder.create().show()
    }

    /**
     * Maps an action to its icon and label from the current mRenderingData; every branch except
     * the disabled group passes through the Mastodon wording rewrite at the end.
     */
    internal fun resolveIconDescription(action: TapMenuShortcutButtonAction): ButtonIconDescription {
        val context = f.requireContext()
        return when (action) {
            TapMenuShortcutButtonAction.REPLY -> {
                ButtonIconDescription(
                    TPIcons.reply.toDrawable(context),
                    f.getString(R.string.menu_reply)
                )
            }
            TapMenuShortcutButtonAction.RETWEET -> {
                // Three states: boostable shows the normal boost icon; not boostable but already
                // boosted by me shows the remove icon and label; not boostable and not boosted
                // shows the remove icon greyed out with the plain boost label.
                if (mRenderingData.isBoostable) {
                    ButtonIconDescription(
                        TPIcons.retweet.toDrawable(context),
                        f.getString(R.string.menu_rt)
                    )
                } else {
                    if (mRenderingData.isBoostedByMe) {
                        ButtonIconDescription(
                            TPIcons.deleteRetweet.toDrawable(context),
                            f.getString(R.string.menu_remove_rt)
                        )
                    } else {
                        ButtonIconDescription(
                            TPIcons.deleteRetweet
                                .withColor(TPColor.COLOR_GRAY)
                                .toDrawable(context),
                            f.getString(R.string.menu_rt)
                        )
                    }
                }
            }
            TapMenuShortcutButtonAction.QUOTE -> {
                // Quoting follows the same isBoostable flag as boosting, switching to the disabled
                // quote action when boosting is unavailable.
                if (mRenderingData.isBoostable) {
                    MenuActionProvider.getAction(MenuActionType.Quote, context)
                } else {
                    MenuActionProvider.getAction(MenuActionType.QuoteDisabled, context)
                }.toButtonIconDescription(context)
            }
            TapMenuShortcutButtonAction.BOOKMARK -> {
                // Icon and label show the action a tap would perform, so an unbookmarked status
                // offers add and a bookmarked one offers delete; favourite works the same way.
                if (!mRenderingData.status.isBookmarked) {
                    ButtonIconDescription(
                        TPIcons.addBookmark.toDrawable(context),
                        f.getString(R.string.menu_add_bookmark)
                    )
                } else {
                    ButtonIconDescription(
                        TPIcons.deleteBookmark.toDrawable(context),
                        f.getString(R.string.menu_delete_bookmark)
                    )
                }
            }
            TapMenuShortcutButtonAction.FAVORITE -> {
                if (!mRenderingData.status.isFavourited) {
                    ButtonIconDescription(
                        TPIcons.addFavorite.toDrawable(context),
                        f.getString(R.string.menu_create_favorite_favorite)
                    )
                } else {
                    ButtonIconDescription(
                        TPIcons.removeFavorite.toDrawable(context),
                        f.getString(R.string.menu_remove_favorite_favorite)
                    )
                }
            }
            TapMenuShortcutButtonAction.EMOJI_REACTION -> {
                // runBlocking blocks the calling thread until the instance capability check
                // returns.
                runBlocking {
                    // On an instance without emoji reactions the slot is blanked only when the
                    // status has no reactions yet; if reactions exist the icon still shows, and
                    // the click handler applies the same condition.
                    if (!(f.newMstInstanceCompatChecker().canEmojiReaction)) {
                        if (mRenderingData.status.emojiReactions.isEmpty()) {
                            ButtonIconDescription(
                                com.fennoria.shared_core.R.drawable.blank_image,
                                f.getString(R.string.menu_emoji_reaction)
                            )
                        } else {
                            ButtonIconDescription(
                                TPIcons.emojiReactionDrawableRes,
                                f.getString(R.string.menu_emoji_reaction)
                            )
                        }
                    } else {
                        ButtonIconDescription(
                            TPIcons.emojiReactionDrawableRes,
                            f.getString(R.string.menu_emoji_reaction)
                        )
                    }
                }
            }
            TapMenuShortcutButtonAction.SHARE_TWEET -> {
                ButtonIconDescription(
                    TPIcons.shareWithOtherApps.toDrawable(context),
                    f.getString(R.string.menu_share_tweet)
                )
            }
            TapMenuShortcutButtonAction.CONVERSATION -> {
                // The !! makes this throw if the provider's icon yields no drawable.
                MenuActionProvider.getAction(MenuActionType.ShowConversation, context).let { action ->
                    ButtonIconDescription(action.icon.toDrawable(context)!!, action.title)
                }
            }
            TapMenuShortcutButtonAction.COPY -> {
                ButtonIconDescription(
                    TPIcons.copy.toDrawable(context),
                    f.getString(R.string.menu_copy)
                )
            }
            TapMenuShortcutButtonAction.OPEN_BROWSER -> {
                ButtonIconDescription(
                    TPIcons.shareWithBrowser.toDrawable(context),
                    f.getString(R.string.browser_open_browser_button)
                )
            }
            TapMenuShortcutButtonAction.SEARCH_AROUND_TWEETS -> {
                ButtonIconDescription(
                    TPIcons.searchAroundTweets.toDrawable(context),
                    f.getString(R.string.menu_search_around_tweets)
                )
            }
            TapMenuShortcutButtonAction.TRANSLATE -> {
                ButtonIconDescription(
                    com.fennoria.core.R.drawable.ic_g_translate_4285f4_36dp,
                    f.getString(R.string.menu_translate)
                )
            }
            TapMenuShortcutButtonAction.OPEN_OFFICIAL_APP,
            TapMenuShortcutButtonAction.TWICCA_PLUGIN,
            TapMenuShortcutButtonAction.NONE,
            TapMenuShortcutButtonAction.BLANK,
            TapMenuShortcutButtonAction.INVALID -> {
                // The early return skips the wording rewrite below, so these actions always come
                // back with a blank image and an empty label.
                return ButtonIconDescription(com.fennoria.shared_core.R.drawable.blank_image, "")
            }
        }.let {
            // Mastodon向けの表記に置換
            ButtonIconDescription(
                icon = it.icon,
                description = replaceTootsBoostFavorites(it.description)
            )
        }
    }

    /**
     * Called by the delegate for slot i; renders one button and attaches tap and long-tap handlers
     * for its action.
     */
    internal fun setupBottomShortcutButton(
        i: Int,
        context: Context?,
        action: TapMenuShortcutButtonAction,
        button: ImageButton
    ) {
        // Without a context nothing is rendered and the button keeps its previous icon and
        // handlers.
        context ?: return

        // Tweet関連情報
        val data = mRenderingData.data
        // data, status and user are captured here, so a later setRenderingData does not change
        // what an already configured button acts on until it is set up again.
        val status = mRenderingData.status
        val user = mRenderingData.user

        // アイコンとラベルテキストの取得
        val iconDescription = resolveIconDescription(action)
        val icon = iconDescription.icon
        val description = iconDescription.description
        // A ready drawable wins over a resource id; a resource id is resized to
        // IconSize.DEFAULT_DIP first, and if neither is set the image is left as it was.
        if (icon.drawable != null) {
            // ベクターアイコン時
            button.setImageDrawable(icon.drawable)
        } else if (icon.drawableResourceId != null) {
            // アプリに内包されているアイコン時
            button.setImageDrawable(TPImageUtil.getResizedDrawable(context, icon.drawableResourceId!!, IconSize.DEFAULT_DIP))
        }
        // Also used as the long-tap menu's entry title.
        button.contentDescription = description

        // 通常タップ時にアクションを実行
        button.setOnClickListener {
            when (action) {
                TapMenuShortcutButtonAction.REPLY -> {
                    // A new dispatcher is created for each tap and each of these actions, so no
                    // dispatcher state carries over between taps.
                    val dispatcher = MastodonActionTapExDispatcher(f, viewModel, data, status, user)
                    dispatcher.doAction(TapExAction.REPLY)
                }
                TapMenuShortcutButtonAction.RETWEET -> {
                    val dispatcher = MastodonActionTapExDispatcher(f, viewModel, data, status, user)
                    dispatcher.doAction(TapExAction.RETWEET)
                }
                TapMenuShortcutButtonAction.QUOTE -> {
                    val dispatcher = MastodonActionTapExDispatcher(f, viewModel, data, status, user)
                    dispatcher.doAction(TapExAction.UNOFFICIAL_RT)
                }
                TapMenuShortcutButtonAction.BOOKMARK -> {
                    // The check reads mRenderingData at tap time, while the status handed to the
                    // presenter is the one captured at setup.
                    if (!mRenderingData.status.isBookmarked) {
                        MstBookmarkPresenter(viewModel).bookmarkWithConfirmDialogIfNeeded(status)
                    } else {
                        MstBookmarkPresenter(viewModel).unbookmarkWithConfirmDialogIfNeeded(status)
                    }
                }
                TapMenuShortcutButtonAction.FAVORITE -> {
                    if (!status.isFavourited) {
                        MstFavoritePresenter(f, viewModel).addFavoriteWithConfirmDialogIfNeeded(data)
                    } else {
                        MstFavoritePresenter(f, viewModel).removeFavoriteWithConfirmDialogIfNeeded(data)
                    }
                }
                TapMenuShortcutButtonAction.EMOJI_REACTION -> {
                    // Blocks while the capability check runs, then shows a toast for the same case
                    // that resolveIconDescription blanks, and otherwise hands the capability flag
                    // and data.id to the reaction presenter.
                    runBlocking {
                        val canEmojiReaction = f.newMstInstanceCompatChecker().canEmojiReaction
                        if (!canEmojiReaction && status.emojiReactions.isEmpty()) {
                            Toast.makeText(
                                context,
                                "このインスタンスでは絵文字リアクションできません",
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            ShowMstEmojiReactionMenuPresenter(f, viewModel).startEmojiReactionOrShowMenu(
                                status,
                                canEmojiReaction,
                                data.id
                            )
                        }
                    }
                }
                TapMenuShortcutButtonAction.SHARE_TWEET -> {
                    val dispatcher = MastodonActionTapExDispatcher(f, viewModel, data, status, user)
                    dispatcher.doAction(TapExAction.SHARE_TWEET)
                }
                TapMenuShortcutButtonAction.CONVERSATION -> {
                    // Throws if the fragment has no fennoRiaActivity at tap time.
                    LaunchMstMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountIdWIN).showConversation(status)
                }
                TapMenuShortcutButtonAction.COPY -> {
                    // テキスト選択コピーダイアログを表示
                    MstSelectCopyContentPresenter(f).selectCopyContent(status, user)
                }
                TapMenuShortcutButtonAction.OPEN_BROWSER -> {
                    val dispatcher = MastodonActionTapExDispatcher(f, viewModel, data, status, user)
                    dispatcher.doAction(TapExAction.OPEN_BROWSER)
                }
                TapMenuShortcutButtonAction.SEARCH_AROUND_TWEETS -> {
                    val dispatcher = MastodonActionTapExDispatcher(f, viewModel, data, status, user)
                    dispatcher.doAction(TapExAction.SEARCH_AROUND_TWEETS)
                }
                TapMenuShortcutButtonAction.TRANSLATE -> {
                    MstTranslationPresenter(f).translateStatusWithConfirm(status)
                }
                TapMenuShortcutButtonAction.OPEN_OFFICIAL_APP,
                TapMenuShortcutButtonAction.TWICCA_PLUGIN,
                TapMenuShortcutButtonAction.NONE,
                TapMenuShortcutButtonAction.BLANK,
                TapMenuShortcutButtonAction.INVALID -> {
                    // no op
                }
            }
            // Runs after every branch, the no-op ones included, so any tap closes the current
            // dialog.
            f.safeCloseCurrentDialog()
        }

        // ロングタップ時
        button.setOnLongClickListener {
            // Returning true consumes the long press, so the click listener does not also fire.
            showButtonLongTapMenu(button, i, action)
            true
        }
    }

    /**
     * Must come before setupBottomShortcutButtons; replacing the data later affects
     * resolveIconDescription and buttons set up afterwards.
     */
    fun setRenderingData(renderingData: RenderingData) {
        mRenderingData = renderingData
    }

    /**
     * The first call builds the delegate from the current rendering data; this is also what a
     * cancelled long-tap menu calls to redraw.
     */
    fun setupBottomShortcutButtons() {
        delegate.setupBottomShortcutButtons()
    }
}
