/*
 * Builds the row of shortcut buttons shown under a Mastodon post's tap menu, picking each button's
 * icon and label from the post's boost, bookmark and favourite state and wiring its click and
 * long-click actions. `setRenderingData` must run first, because every other path reads
 * `mRenderingData`, including the lazy `delegate`. `setupBottomShortcutButtons` hands off to that
 * delegate, which calls back into `isEnableFunction`, `resolveIconDescription` and
 * `setupBottomShortcutButton` for each button. A long press opens a small menu that repeats the
 * button's action or opens the tap-menu settings, and cancelling that menu rebuilds the buttons.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.Toast
import com.fennoria.core.presenter.LaunchMstMainActivityPresenter
import com.fennoria.domain.IconSize
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.TapExAction
import com.fennoria.domain.TapMenuShortcutButtonAction
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.icon_api.toDrawable
import com.fennoria.mst_core.SSUtil
import com.fennoria.pf_mst_timeline_fragment.MastodonActionTapExDispatcher
import com.fennoria.pf_mst_timeline_fragment.MstTimelineFragment
import com.fennoria.pf_mst_timeline_fragment.usecase.ShareMstTootUseCase
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.presenter.ButtonIconDescription
import com.fennoria.pf_timeline_fragment_impl.presenter.ClickMenuBottomShortcutButtonPresenterDelegate
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.TPImageUtil
import kotlinx.coroutines.runBlocking
import mastodon4j.api.entity.Status

class TootClickMenuBottomShortcutButtonPresenter(private val f: MstTimelineFragment) {
    /**
     * Set only by `setRenderingData`; reading it earlier throws, because it is `lateinit`.
     */
    private lateinit var mRenderingData: RenderingData
    /**
     * Snapshot of one post's view and state; `status` supplies the bookmark, favourite, reaction
     * and URL values, while `data` is what favourite actions and the emoji-reaction id use.
     */
    data class RenderingData(
        val layout: View,
        val data: Status,
        val status: Status,
        val user: mastodon4j.api.entity.Account?,
        val isBoostable: Boolean,
        val isBoostedByMe: Boolean,
    )
    private val logger = f.logger

    /**
     * Created on first use, which is the first `setupBottomShortcutButtons` call or the first long
     * press, so `mRenderingData` must already be set. The `layout` is read only at that moment, so
     * later `setRenderingData` calls do not change the layout the delegate holds.
     */
    private val delegate: ClickMenuBottomShortcutButtonPresenterDelegate by lazy {
        ClickMenuBottomShortcutButtonPresenterDelegate(
            fragment = f,
            layout = mRenderingData.layout,
            tapMenuButtonConfig = TPConfig.getTapMenuButtonConfigForMastodon(),
            isEnableFunction = { isEnableFunction(it) },
            setupBottomShortcutButton = { buttonId, context, action, button ->
                setupBottomShortcutButton(
                    buttonId,
                    context,
                    action,
                    button
                )
            },
            resolveIconDescription = { resolveIconDescription(it) },
        )
    }

    /**
     * Exhaustive `when`, so any new enum value forces a decision here. A null action and the NONE,
     * BLANK, INVALID, OPEN_OFFICIAL_TWITTER_APP and TWICCA_PLUGIN actions report false; every
     * other action reports true.
     */
    internal fun isEnableFunction(action: TapMenuShortcutButtonAction?): Boolean {
        return when (action) {
            null -> false
            TapMenuShortcutButtonAction.NONE -> false
            TapMenuShortcutButtonAction.BLANK -> false
            TapMenuShortcutButtonAction.INVALID -> false
            TapMenuShortcutButtonAction.REPLY -> true
            TapMenuShortcutButtonAction.RETWEET -> true
            TapMenuShortcutButtonAction.QUOTE -> true
            TapMenuShortcutButtonAction.BOOKMARK -> true
            TapMenuShortcutButtonAction.FAVORITE -> true
            TapMenuShortcutButtonAction.EMOJI_REACTION -> true
            TapMenuShortcutButtonAction.SHARE_TWEET -> true
            TapMenuShortcutButtonAction.CONVERSATION -> true
            TapMenuShortcutButtonAction.COPY -> true
            TapMenuShortcutButtonAction.OPEN_BROWSER -> true
            TapMenuShortcutButtonAction.OPEN_OFFICIAL_TWITTER_APP -> false
            TapMenuShortcutButtonAction.SEARCH_AROUND_TWEETS -> true
            TapMenuShortcutButtonAction.TRANSLATE -> true
            TapMenuShortcutButtonAction.TWICCA_PLUGIN -> false
        }
    }

    /**
     * Passes a label through the shared Mastodon wording substitution, using the fragment's
     * context; `requireContext()` throws if the fragment is detached.
     */
    private fun replaceTootsBoostFavorites(s: String): String {
        return SSUtil.replaceTootsBoostFavorites(f.requireContext(), s)
    }

    /**
     * Maps an action to an icon and label for the current `mRenderingData`. Branches that produce
     * a label fall through to the final `return`, which rewrites the label with
     * `replaceTootsBoostFavorites`. The blank-image branches `return` early with an empty label,
     * so they skip that rewrite.
     */
    internal fun resolveIconDescription(action: TapMenuShortcutButtonAction): ButtonIconDescription {
        val context = f.requireContext()
        val iconAndDescription: ButtonIconDescription = when (action) {
            TapMenuShortcutButtonAction.REPLY -> {
                ButtonIconDescription(
                    TPIcons.reply.toDrawable(context),
                    f.getString(R.string.menu_reply)
                )
            }
            TapMenuShortcutButtonAction.RETWEET -> {
                // Three states: boostable gives the normal boost icon; not boostable but already
                // boosted by me gives the remove icon and label; otherwise the remove icon is
                // drawn in gray with the plain boost label.
                if (mRenderingData.isBoostable) {
                    ButtonIconDescription(
                        TPIcons.retweet.toDrawable(context),
                        f.getString(R.string.menu_rt)
                    )
                } else if (mRenderingData.isBoostedByMe) {
                    ButtonIconDescription(
                        TPIcons.deleteRetweet.toDrawable(context),
                        f.getString(R.string.menu_remove_rt)
                    )
                } else {
                    ButtonIconDescription(
                        TPIcons.deleteRetweet.withColor(TPColor.COLOR_GRAY).toDrawable(context),
                        f.getString(R.string.menu_rt)
                    )
                }
            }
            TapMenuShortcutButtonAction.QUOTE -> {
                // Quote follows the boost flag alone, graying the icon when the post can't be
                // boosted.
                if (mRenderingData.isBoostable) {
                    ButtonIconDescription(
                        TPIcons.quote.toDrawable(context),
                        f.getString(R.string.menu_quote)
                    )
                } else {
                    ButtonIconDescription(
                        TPIcons.quote.withColor(TPColor.COLOR_GRAY).toDrawable(context),
                        f.getString(R.string.menu_quote)
                    )
                }
            }
            TapMenuShortcutButtonAction.BOOKMARK -> {
                // The icon shows the action a tap will do: add when not bookmarked, delete when
                // bookmarked. The click handler tests the same flag.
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
                // `runBlocking` suspends the caller's thread until the instance check returns, so
                // this rendering step waits on it.
                runBlocking {
                    val activityPub = f.newMstInstanceCompatChecker()
                    if (!activityPub.canEmojiReaction) {
                        // Only when the instance lacks emoji reactions and the post has none is
                        // the button blanked out; existing reactions on the post keep the icon
                        // visible.
                        if (mRenderingData.status.emojiReactions.isEmpty()) {
                            return@runBlocking ButtonIconDescription(
                                R.drawable.blank_image, // ダミーアイコン(目立たないように)
                                f.getString(R.string.menu_emoji_reaction)
                            )
                        }
                    }
                    ButtonIconDescription(
                        TPIcons.getEmojiReactionDrawableRes(),
                        f.getString(R.string.menu_emoji_reaction)
                    )
                }
            }
            TapMenuShortcutButtonAction.SHARE_TWEET -> {
                ButtonIconDescription(
                    TPIcons.shareWithOtherApps.toDrawable(context),
                    f.getString(R.string.menu_share_tweet)
                )
            }
            TapMenuShortcutButtonAction.CONVERSATION -> {
                ButtonIconDescription(
                    TPIcons.conversation.toDrawable(context),
                    f.getString(R.string.menu_show_conversation)
                )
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
            TapMenuShortcutButtonAction.OPEN_OFFICIAL_TWITTER_APP -> {
                // 非対応
                return ButtonIconDescription(
                    R.drawable.blank_image, // ダミーアイコン(目立たないように)
                    ""
                )
            }
            TapMenuShortcutButtonAction.TWICCA_PLUGIN -> {
                // 非対応
                return ButtonIconDescription(
                    R.drawable.blank_image, // ダミーアイコン(目立たないように)
                    ""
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
                    R.drawable.ic_g_translate_4285f4_36dp,
                    f.getString(R.string.menu_translate)
                )
            }
            TapMenuShortcutButtonAction.NONE,
            TapMenuShortcutButtonAction.BLANK -> return ButtonIconDescription(
                iconDrawableResourceId = R.drawable.blank_image, // ダミーアイコン(目立たないように)
                ""
            )
            TapMenuShortcutButtonAction.INVALID -> return ButtonIconDescription(
                iconDrawableResourceId = R.drawable.blank_image, // ダミーアイコン(目立たないように)
                ""
            )
        }
        // Reached only by branches that did not `return` early; keeps the icon and swaps in the
        // substituted label.
        return ButtonIconDescription(
            icon = iconAndDescription.icon,
            description = replaceTootsBoostFavorites(iconAndDescription.description)
        )
    }

    /**
     * Called by the delegate for each configured button. A null context returns at once, leaving
     * the button unchanged.
     */
    internal fun setupBottomShortcutButton(
        buttonId: Int,
        context: Context?,
        action: TapMenuShortcutButtonAction,
        button: ImageButton
    ) {
        if (context == null) return
        // These three values are captured when the listeners are built, so a click acts on the
        // post as it was at setup time.
        val data = mRenderingData.data
        val status = mRenderingData.status
        val user = mRenderingData.user
        // Icon choice prefers a ready drawable, then a resource id resized to
        // `IconSize.DEFAULT_DIP`; if both are null, the button keeps its previous image.
        val description = resolveIconDescription(action)

        // アイコン設定
        if (description.icon.drawable != null) {
            button.setImageDrawable(description.icon.drawable)
        } else if (description.icon.drawableResourceId != null) {
            val drawableResourceId = description.icon.drawableResourceId!!
            val drawable = TPImageUtil.getResizedDrawable(
                context,
                drawableResourceId,
                IconSize.DEFAULT_DIP
            )
            button.setImageDrawable(drawable)
        }
        // Also read back by the long-press menu as that menu entry's label.
        button.contentDescription = description.description
        // Each branch starts its own presenter or dispatcher. After any branch runs, including the
        // empty ones, the current dialog is closed.
        button.setOnClickListener {
            when (action) {
                TapMenuShortcutButtonAction.REPLY -> {
                    MastodonActionTapExDispatcher(f, data, status, user)
                        .doAction(TapExAction.REPLY)
                }
                TapMenuShortcutButtonAction.RETWEET -> {
                    MastodonActionTapExDispatcher(f, data, status, user)
                        .doAction(TapExAction.RETWEET)
                }
                TapMenuShortcutButtonAction.QUOTE -> {
                    MastodonActionTapExDispatcher(f, data, status, user)
                        .doAction(TapExAction.UNOFFICIAL_RT)
                }
                TapMenuShortcutButtonAction.BOOKMARK -> {
                    // Reads the live `mRenderingData` field at click time, not the captured
                    // `status`, though both normally refer to the same object.
                    if (!mRenderingData.status.isBookmarked) {
                        MstBookmarkPresenter(f).bookmarkWithConfirmDialogIfNeeded(status)
                    } else {
                        MstBookmarkPresenter(f).unbookmarkWithConfirmDialogIfNeeded(status)
                    }
                }
                TapMenuShortcutButtonAction.FAVORITE -> {
                    if (!status.isFavourited) {
                        // Favourite actions receive `data`, while the flag is taken from `status`.
                        MstFavoritePresenter(f).addFavoriteWithConfirmDialogIfNeeded(data)
                    } else {
                        MstFavoritePresenter(f).removeFavoriteWithConfirmDialogIfNeeded(data)
                    }
                }
                TapMenuShortcutButtonAction.EMOJI_REACTION -> {
                    // Repeats the instance check at click time and blocks the main thread while it
                    // runs. The same rule as the icon applies: with no instance support and no
                    // existing reactions, only a short toast appears.
                    runBlocking {
                        val activityPub = f.newMstInstanceCompatChecker()
                        val canEmojiReaction = activityPub.canEmojiReaction
                        if (!canEmojiReaction && status.emojiReactions.isEmpty()) {
                            Toast.makeText(context, "このインスタンスでは絵文字リアクションできません", Toast.LENGTH_SHORT).show()
                        } else {
                            val presenter = ShowMstEmojiReactionMenuPresenter(f)
                            // Passes whether the instance supports reactions, so the presenter can
                            // choose between reacting directly and showing a menu of existing
                            // reactions.
                            presenter.startEmojiReactionOrShowMenu(
                                status,
                                canEmojiReaction,
                                data.id
                            )
                        }
                    }
                }
                TapMenuShortcutButtonAction.SHARE_TWEET -> {
                    ShareMstTootUseCase(f).share(status)
                }
                TapMenuShortcutButtonAction.CONVERSATION -> {
                    // Requires fennoRiaActivity to be non-null at click time.
                    val presenter = LaunchMstMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountIdWIN)
                    presenter.showConversation(status)
                }
                TapMenuShortcutButtonAction.COPY -> {
                    MstSelectCopyContentUseCase(f).selectCopyContent(status, user)
                }
                TapMenuShortcutButtonAction.OPEN_BROWSER -> {
                    // Does nothing when the activity is gone, unlike the conversation branch
                    // above, which asserts it is present.
                    if (null != f.fennoRiaActivity) {
                        f.fennoRiaActivity!!.openExternalBrowser(status.url)
                    }
                }
                // Actions with no behaviour still fall through to the dialog close below.
                TapMenuShortcutButtonAction.NONE,
                TapMenuShortcutButtonAction.BLANK,
                TapMenuShortcutButtonAction.INVALID,
                TapMenuShortcutButtonAction.OPEN_OFFICIAL_TWITTER_APP,
                TapMenuShortcutButtonAction.TWICCA_PLUGIN -> {
                }
                TapMenuShortcutButtonAction.SEARCH_AROUND_TWEETS -> {
                    MastodonActionTapExDispatcher(f, data, status, user).doAction(
                        TapExAction.SEARCH_AROUND_TWEETS
                    )
                }
                TapMenuShortcutButtonAction.TRANSLATE -> {
                    MstTranslationPresenter(f).translateStatusWithConfirm(status)
                }
            }
            f.safeCloseCurrentDialog()
        }
        // Returning true consumes the long press, so the ordinary click listener does not also
        // fire.
        button.setOnLongClickListener {
            showButtonLongTapMenu(button, buttonId, action)
            true
        }
    }

    /**
     * Shows a per-button menu. The first entry repeats the button's action and is omitted for NONE
     * and BLANK. The last entry opens the tap-menu configuration. It returns silently if the
     * fragment has no activity.
     */
    private fun showButtonLongTapMenu(
        button: ImageButton,
        buttonId: Int,
        action: TapMenuShortcutButtonAction
    ) {
        logger.dd("[$buttonId] ${action.name}")
        val activity = f.activity ?: return
        // Stores the target button id on the delegate before the menu opens, so a configuration
        // change chosen from it applies to this button.
        delegate.functionButtonActionTarget = buttonId
        val builder =
            createIconAlertDialogBuilderFromIconProvider(activity)
        // ボタン押す
        when (action) {
            TapMenuShortcutButtonAction.NONE,
            TapMenuShortcutButtonAction.BLANK -> {
                // 何もしない
            }
            else -> {
                // Uses the label and image already set on the button. A null description adds no
                // entry, but an empty label from a blank action still adds one.
                button.contentDescription?.let {
                    // アイコン表示
                    builder.addMenu(
                        it.toString(),
                        button.drawable
                    ) {
                        // `performClick` runs the click listener above, which already closes the
                        // dialog; the extra close covers the menu dialog itself.
                        button.performClick()
                        f.safeCloseCurrentDialog()
                    }
                }
            }
        }
        // 設定
        builder.addMenu(R.string.config_tap_menu_title, TPIcons.config) {
            delegate.showTapMenuConfigMenu(buttonId)
        }
        // Cancelling rebuilds every button, which picks up any configuration made from this menu.
        builder.setOnCancelListener {
            setupBottomShortcutButtons()
        }
        builder.create().show()
    }

    /**
     * Must be called before `setupBottomShortcutButtons` or any long press. The lazy delegate
     * keeps the layout from the first call that creates it.
     */
    fun setRenderingData(renderingData: RenderingData) {
        this.mRenderingData = renderingData
    }

    /**
     * Delegates the full rebuild; the delegate calls back into `isEnableFunction`,
     * `resolveIconDescription` and `setupBottomShortcutButton`.
     */
    fun setupBottomShortcutButtons() {
        delegate.setupBottomShortcutButtons()
    }
}
