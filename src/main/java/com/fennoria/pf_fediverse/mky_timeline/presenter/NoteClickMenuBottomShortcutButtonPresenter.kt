/*
 * Fills the row of shortcut buttons at the bottom of a note's click menu in a Misskey timeline,
 * giving each button an icon, a spoken description, a tap action and a long-press menu. A caller
 * must call setRenderingData before setupBottomShortcutButtons, because the lazily built delegate
 * reads mRenderingData.layout when it is first created and the callbacks read the other fields.
 * The delegate gets isEnableFunction, setupBottomShortcutButton and resolveIconDescription as
 * callbacks, along with the Misskey tap-menu button config. A tap sends the matching TapExAction
 * through a new MisskeyActionTapExDispatcher and then closes the current dialog.
 */
package com.fennoria.pf_fediverse.mky_timeline.presenter

import android.content.Context
import android.view.View
import android.widget.ImageButton
import com.fennoria.core.domain.ButtonIconDescription
import com.fennoria.core.domain.MenuActionProvider
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.toButtonIconDescription
import com.fennoria.domain.IconSize
import com.fennoria.domain.PaneType
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.TapExAction
import com.fennoria.domain.TapMenuShortcutButtonAction
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.toDrawable
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.presenter.ClickMenuBottomShortcutButtonPresenterDelegate
import com.fennoria.pf_fediverse.mky_timeline.MisskeyActionTapExDispatcher
import com.fennoria.pf_fediverse.mky_timeline.MkyTimelineFragment
import com.fennoria.public_resource.R
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.SSUtil
import com.fennoria.shared_core.util.TPImageUtil
import misskey4j.entity.Note
import misskey4j.entity.User

/**
 * The fragment supplies the context, strings, pane type, logger and dialog closing; requireContext
 * throws if the fragment is detached when icons are resolved.
 */
class NoteClickMenuBottomShortcutButtonPresenter(private val fragment: MkyTimelineFragment) {
    /**
     * Holds the state for one menu. data and note are passed separately to every dispatcher.
     * isRenotable and isRenotedByMe choose only the RETWEET and QUOTE icons, and reloadTargetId
     * goes to the dispatcher unchanged.
     */
    data class RenderingData(
        val layout: View,
        val data: Note,
        val note: Note,
        val user: User?,
        val isRenotable: Boolean,
        val isRenotedByMe: Boolean,
        val reloadTargetId: String
    )

    /**
     * Reading this before setRenderingData throws UninitializedPropertyAccessException; a later
     * setRenderingData replaces it for icon resolution and new button setups.
     */
    private lateinit var mRenderingData: RenderingData

    /**
     * Created on first access, from setupBottomShortcutButtons or a long press, so it keeps the
     * layout from whichever RenderingData is set at that moment, even if setRenderingData is
     * called again later.
     */
    private val delegate: ClickMenuBottomShortcutButtonPresenterDelegate by lazy {
        ClickMenuBottomShortcutButtonPresenterDelegate(
            fragment,
            mRenderingData.layout,
            TPConfig.tapMenuButtonConfigForMisskey,
            ::isEnableFunction,
            ::setupBottomShortcutButton,
            ::resolveIconDescription
        )
    }

    /**
     * Captured once when the presenter is constructed.
     */
    private val logger = fragment.logger

    /**
     * Null gives false; otherwise the when has no else, so adding a new
     * TapMenuShortcutButtonAction entry will not compile until it is placed in one of the two
     * groups.
     */
    internal fun isEnableFunction(action: TapMenuShortcutButtonAction?): Boolean {
        if (action == null) return false

        return when (action) {
            TapMenuShortcutButtonAction.QUOTE,
            TapMenuShortcutButtonAction.FAVORITE,
            TapMenuShortcutButtonAction.EMOJI_REACTION,
            TapMenuShortcutButtonAction.REPLY,
            TapMenuShortcutButtonAction.RETWEET,
            TapMenuShortcutButtonAction.BOOKMARK,
            TapMenuShortcutButtonAction.SHARE_TWEET,
            TapMenuShortcutButtonAction.CONVERSATION,
            TapMenuShortcutButtonAction.COPY,
            TapMenuShortcutButtonAction.OPEN_BROWSER,
            TapMenuShortcutButtonAction.SEARCH_AROUND_TWEETS,
            TapMenuShortcutButtonAction.TRANSLATE,
                -> true
            // These actions get a blank icon in resolveIconDescription and do nothing on tap in
            // setupBottomShortcutButton.
            TapMenuShortcutButtonAction.OPEN_OFFICIAL_APP,
            TapMenuShortcutButtonAction.TWICCA_PLUGIN,
            TapMenuShortcutButtonAction.INVALID,
            TapMenuShortcutButtonAction.NONE,
            TapMenuShortcutButtonAction.BLANK,
                -> {
                false
            }
        }
    }

    /**
     * Rewrites a menu label with SSUtil.replaceToMisskeyStyle using the fragment's context; it is
     * applied to every description except the blank one.
     */
    private fun replaceNotesRenotes(s: String): String {
        return SSUtil.replaceToMisskeyStyle(fragment.requireContext(), s)
    }

    /**
     * Picks an icon and label for one action; most branches build a value that falls through to
     * the final rewrite, while the blank branch returns early. RETWEET and QUOTE read
     * mRenderingData, so they need setRenderingData first.
     */
    internal fun resolveIconDescription(action: TapMenuShortcutButtonAction): ButtonIconDescription {
        val context = fragment.requireContext()

        val ret = when (action) {
            TapMenuShortcutButtonAction.REPLY -> {
                ButtonIconDescription(
                    TPIcons.reply.toDrawable(context),
                    fragment.getString(R.string.menu_reply)
                )
            }
            // isRenotable is tested first, so when both flags are true the plain renote icon wins.
            // Example: isRenotable=false and isRenotedByMe=true gives deleteRetweet with
            // menu_remove_rt; both false gives a gray deleteRetweet that still carries the menu_rt
            // label.
            TapMenuShortcutButtonAction.RETWEET -> {
                val isRenotable = mRenderingData.isRenotable
                val isRenotedByMe = mRenderingData.isRenotedByMe

                when {
                    isRenotable -> {
                        ButtonIconDescription(
                            TPIcons.retweet.toDrawable(context),
                            fragment.getString(R.string.menu_rt)
                        )
                    }
                    isRenotedByMe -> {
                        ButtonIconDescription(
                            TPIcons.deleteRetweet.toDrawable(context),
                            fragment.getString(R.string.menu_remove_rt)
                        )
                    }
                    else -> { // disabled
                        ButtonIconDescription(
                            TPIcons.deleteRetweet.withColor(TPColor.COLOR_GRAY).toDrawable(context),
                            fragment.getString(R.string.menu_rt)
                        )
                    }
                }
            }
            // Both the enabled and disabled icons come from MenuActionProvider. Which one is
            // chosen depends only on isRenotable, not on isRenotedByMe.
            TapMenuShortcutButtonAction.QUOTE -> {
                val isRenotable = mRenderingData.isRenotable
                if (isRenotable) {
                    MenuActionProvider.getAction(MenuActionType.Quote, context).toButtonIconDescription(context)
                } else {
                    MenuActionProvider.getAction(MenuActionType.QuoteDisabled, context)
                        .toButtonIconDescription(context)
                }
            }
            TapMenuShortcutButtonAction.BOOKMARK -> {
                // In a clip pane the icon and label switch to removing the note from the clip; in
                // any other pane they show adding it. The tap handler below sends ADD_BOOKMARK in
                // both cases.
                if (fragment.paneInfo.type != PaneType.MKY_CLIP) {
                    ButtonIconDescription(
                        TPIcons.addNoteToClip.toDrawable(context),
                        fragment.getString(R.string.menu_add_note_to_clip)
                    )
                } else {
                    ButtonIconDescription(
                        TPIcons.removeNoteFromClip.toDrawable(context),
                        fragment.getString(R.string.menu_remove_note_from_clip)
                    )
                }
            }
            TapMenuShortcutButtonAction.FAVORITE -> {
                // Same pane-based switch as BOOKMARK: the remove icon and label appear only in an
                // MKY_FAVORITE pane.
                if (fragment.paneInfo.type != PaneType.MKY_FAVORITE) {
                    ButtonIconDescription(
                        TPIcons.addFavorite.toDrawable(context),
                        fragment.getString(R.string.menu_create_favorite_favorite)
                    )
                } else {
                    ButtonIconDescription(
                        TPIcons.removeFavorite.toDrawable(context),
                        fragment.getString(R.string.menu_remove_favorite_favorite)
                    )
                }
            }
            // Given as a resource id instead of a drawable, so setupBottomShortcutButton loads it
            // resized to IconSize.DEFAULT_DIP.
            TapMenuShortcutButtonAction.EMOJI_REACTION -> {
                ButtonIconDescription(
                    TPIcons.emojiReactionDrawableRes,
                    fragment.getString(R.string.menu_emoji_reaction)
                )
            }
            TapMenuShortcutButtonAction.SHARE_TWEET -> {
                ButtonIconDescription(
                    TPIcons.shareWithOtherApps.toDrawable(context),
                    fragment.getString(R.string.menu_share_tweet)
                )
            }
            TapMenuShortcutButtonAction.CONVERSATION -> {
                // The !! throws a NullPointerException if the provider's icon cannot be turned
                // into a drawable.
                MenuActionProvider.getAction(MenuActionType.ShowConversation, context).run {
                    ButtonIconDescription(
                        icon.toDrawable(context)!!,
                        title
                    )
                }
            }
            TapMenuShortcutButtonAction.COPY -> {
                ButtonIconDescription(
                    TPIcons.copy.toDrawable(context),
                    fragment.getString(R.string.menu_copy)
                )
            }
            TapMenuShortcutButtonAction.OPEN_BROWSER -> {
                ButtonIconDescription(
                    TPIcons.shareWithBrowser.toDrawable(context),
                    fragment.getString(R.string.browser_open_browser_button)
                )
            }
            TapMenuShortcutButtonAction.SEARCH_AROUND_TWEETS -> {
                ButtonIconDescription(
                    TPIcons.searchAroundTweets.toDrawable(context),
                    fragment.getString(R.string.menu_search_around_tweets)
                )
            }
            // This resource id comes from the core module's R, not from the public_resource R used
            // for the strings.
            TapMenuShortcutButtonAction.TRANSLATE -> {
                ButtonIconDescription(
                    com.fennoria.core.R.drawable.ic_g_translate_4285f4_36dp,
                    fragment.getString(R.string.menu_translate)
                )
            }

            TapMenuShortcutButtonAction.OPEN_OFFICIAL_APP,
            TapMenuShortcutButtonAction.TWICCA_PLUGIN,
            TapMenuShortcutButtonAction.NONE,
            TapMenuShortcutButtonAction.INVALID,
            TapMenuShortcutButtonAction.BLANK,
                -> {
                // Returning here skips replaceNotesRenotes, so the empty label is left as it is.
                return ButtonIconDescription(
                    com.fennoria.shared_core.R.drawable.blank_image,
                    ""
                )
            }
        }
        // Only the description is rewritten; the icon is carried over unchanged.
        return ButtonIconDescription(
            ret.icon,
            replaceNotesRenotes(ret.description)
        )
    }

    /**
     * index is the slot position and is used only by the long-press menu; with a null context the
     * button is left exactly as it was.
     */
    internal fun setupBottomShortcutButton(
        index: Int,
        context: Context?,
        action: TapMenuShortcutButtonAction,
        button: ImageButton
    ) {
        if (context == null) return

        // 共通変数
        val data = mRenderingData.data
        // These values are captured now, so the click listener keeps acting on the RenderingData
        // that was current at setup time, even after setRenderingData is called again.
        val note = mRenderingData.note
        val user = mRenderingData.user
        val reloadTargetId = mRenderingData.reloadTargetId

        // アイコンと、論理的な機能を取得
        val iconDescription = resolveIconDescription(action)

        // A ready drawable is preferred over a resource id; if the description has neither, the
        // button keeps whatever image it showed before.
        when {
            iconDescription.icon.drawable != null -> {
                button.setImageDrawable(iconDescription.icon.drawable)
            }
            iconDescription.icon.drawableResourceId != null -> {
                button.setImageDrawable(
                    TPImageUtil.getResizedDrawable(
                        context,
                        iconDescription.icon.drawableResourceId!!,
                        IconSize.DEFAULT_DIP
                    )
                )
            }
        }

        // Besides accessibility, this text becomes the label of the first entry in the long-press
        // menu.
        button.contentDescription = iconDescription.description

        // クリック処理を設定
        button.setOnClickListener {
            // A new dispatcher is built on every tap. Note that QUOTE maps to UNOFFICIAL_RT,
            // BOOKMARK to ADD_BOOKMARK and FAVORITE to CREATE_FAVORITE.
            when (action) {
                TapMenuShortcutButtonAction.REPLY -> {
                    MisskeyActionTapExDispatcher(fragment, data, note, user, reloadTargetId).doAction(TapExAction.REPLY)
                }
                TapMenuShortcutButtonAction.RETWEET -> {
                    MisskeyActionTapExDispatcher(fragment, data, note, user, reloadTargetId).doAction(TapExAction.RETWEET)
                }
                TapMenuShortcutButtonAction.QUOTE -> {
                    MisskeyActionTapExDispatcher(fragment, data, note, user, reloadTargetId).doAction(TapExAction.UNOFFICIAL_RT)
                }
                TapMenuShortcutButtonAction.BOOKMARK -> {
                    MisskeyActionTapExDispatcher(fragment, data, note, user, reloadTargetId).doAction(TapExAction.ADD_BOOKMARK)
                }
                TapMenuShortcutButtonAction.FAVORITE -> {
                    MisskeyActionTapExDispatcher(fragment, data, note, user, reloadTargetId).doAction(TapExAction.CREATE_FAVORITE)
                }
                TapMenuShortcutButtonAction.EMOJI_REACTION -> {
                    MisskeyActionTapExDispatcher(fragment, data, note, user, reloadTargetId).doAction(TapExAction.ADD_EMOJI_REACTION)
                }
                TapMenuShortcutButtonAction.SHARE_TWEET -> {
                    MisskeyActionTapExDispatcher(fragment, data, note, user, reloadTargetId).doAction(TapExAction.SHARE_TWEET)
                }
                TapMenuShortcutButtonAction.CONVERSATION -> {
                    MisskeyActionTapExDispatcher(fragment, data, note, user, reloadTargetId).doAction(TapExAction.SHOW_CONVERSATION)
                }
                TapMenuShortcutButtonAction.COPY -> {
                    MisskeyActionTapExDispatcher(fragment, data, note, user, reloadTargetId).doAction(TapExAction.COPY)
                }
                TapMenuShortcutButtonAction.OPEN_BROWSER -> {
                    MisskeyActionTapExDispatcher(fragment, data, note, user, reloadTargetId).doAction(TapExAction.OPEN_BROWSER)
                }
                TapMenuShortcutButtonAction.SEARCH_AROUND_TWEETS -> {
                    MisskeyActionTapExDispatcher(fragment, data, note, user, reloadTargetId).doAction(TapExAction.SEARCH_AROUND_TWEETS)
                }
                TapMenuShortcutButtonAction.TRANSLATE -> {
                    MisskeyActionTapExDispatcher(fragment, data, note, user, reloadTargetId).doAction(TapExAction.TRANSLATE)
                }

                // Unsupported actions do nothing here, but the dialog below is still closed.
                TapMenuShortcutButtonAction.OPEN_OFFICIAL_APP,
                TapMenuShortcutButtonAction.TWICCA_PLUGIN,
                TapMenuShortcutButtonAction.BLANK,
                TapMenuShortcutButtonAction.NONE,
                TapMenuShortcutButtonAction.INVALID,
                    -> {
                }
            }
            // Runs after every branch, including the empty ones, so any tap on a shortcut button
            // closes the current dialog.
            fragment.safeCloseCurrentDialog()
        }

        // ボタン長押し時にメニュー表示
        button.setOnLongClickListener {
            // Returning true consumes the long press, so the tap listener does not also fire.
            showButtonLongTapMenu(button, index, action)
            true // 長押し処理済み（=単押しは実行しない、という意味）
        }
    }

    /**
     * Builds an icon dialog for one slot, with an optional entry that runs the button's own action
     * and a settings entry for that slot.
     */
    private fun showButtonLongTapMenu(
        button: ImageButton,
        index: Int,
        action: TapMenuShortcutButtonAction
    ) {
        logger.dd { "[$index] ${action.name}" }

        // When the fragment is detached, activity is null and no menu is shown.
        val activity = fragment.activity ?: return

        // The delegate receives this slot's index before the dialog is built, ahead of any
        // showTapMenuConfigMenu(index) call.
        delegate.setFunctionButtonActionTarget(index)

        val builder = createIconAlertDialogBuilderFromIconProvider(activity)

        // 機能説明メニュー
        if (action != TapMenuShortcutButtonAction.NONE && action != TapMenuShortcutButtonAction.BLANK) {
            // Skipped for NONE and BLANK, and also skipped when the button has no
            // contentDescription.
            button.contentDescription?.let { description ->
                builder.addMenu(MenuIcon(button.drawable), description.toString()) {
                    // performClick runs the tap listener set above, which already calls
                    // safeCloseCurrentDialog, so the close below runs a second time.
                    button.performClick()
                    fragment.safeCloseCurrentDialog()
                }
            }
        }

        // 設定メニュー
        builder.addMenu(MenuIcon(TPIcons.config), R.string.config_tap_menu_title) {
            // Opens the delegate's tap-menu configuration for this same slot index.
            delegate.showTapMenuConfigMenu(index)
        }

        // Cancelling the dialog makes the delegate set up the bottom shortcut buttons again.
        builder.setOnCancelListener {
            setupBottomShortcutButtons()
        }
        builder.create().show()
    }

    /**
     * Must be called before setupBottomShortcutButtons or any icon resolution; it can be called
     * again to replace the data.
     */
    fun setRenderingData(renderingData: RenderingData) {
        mRenderingData = renderingData
    }

    /**
     * The first call also creates the delegate, so mRenderingData must already be set.
     */
    fun setupBottomShortcutButtons() {
        delegate.setupBottomShortcutButtons()
    }
}
