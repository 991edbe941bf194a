/*
 * Builds the shortcut buttons at the bottom of a note's tap menu in a Misskey timeline. It decides
 * which actions are supported, which icon and label each button shows, and what a tap or long
 * press does. setRenderingData must be called first, because the lazy delegate, the icon resolver
 * and the button setup all read that data. The delegate receives isEnableFunction,
 * setupBottomShortcutButton and resolveIconDescription as callbacks and drives each button's
 * setup. A tap dispatches the action for the current note and closes the open dialog, while a long
 * press opens a menu that can repeat the tap or open the tap-menu config.
 */
package com.fennoria.pf_mky_timeline_fragment.presenter

import android.content.Context
import android.view.View
import android.widget.ImageButton
import com.fennoria.domain.IconSize
import com.fennoria.domain.PaneType
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.TapExAction
import com.fennoria.domain.TapMenuShortcutButtonAction
import com.fennoria.domain_fediverse.actualUri
import com.fennoria.icon_api.toDrawable
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.mst_core.SSUtil
import com.fennoria.pf_mky_timeline_fragment.MisskeyActionTapExDispatcher
import com.fennoria.pf_mky_timeline_fragment.MkyTimelineFragment
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.presenter.ButtonIconDescription
import com.fennoria.pf_timeline_fragment_impl.presenter.ClickMenuBottomShortcutButtonPresenterDelegate
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.TPImageUtil
import jp.quasatro.util.MyLogger
import misskey4j.entity.Note
import misskey4j.entity.User

class NoteClickMenuBottomShortcutButtonPresenter(
    private val f: MkyTimelineFragment
) {
    /**
     * Set only by setRenderingData; reading it before that call throws
     * UninitializedPropertyAccessException, so no method here may run first.
     */
    private lateinit var mRenderingData: RenderingData

    /**
     * Built on first access, which takes the layout from whichever RenderingData is current at
     * that moment; later setRenderingData calls do not change the layout the delegate holds.
     * Button choices come from TPConfig.tapMenuButtonConfigForMisskey.
     */
    private val delegate by lazy {
        ClickMenuBottomShortcutButtonPresenterDelegate(
            f,
            mRenderingData.layout,
            TPConfig.tapMenuButtonConfigForMisskey,
            ::isEnableFunction,
            ::setupBottomShortcutButton,
            ::resolveIconDescription,
        )
    }

    private val logger: MyLogger = f.logger

    /**
     * A null action counts as disabled. Twelve actions return true; the Twitter app, twicca
     * plugin, NONE, BLANK and INVALID return false.
     */
    fun isEnableFunction(action: TapMenuShortcutButtonAction?): Boolean {
        if (action == null) return false
        // The when has no else branch, so adding a constant to TapMenuShortcutButtonAction fails
        // to compile until it is sorted into one of the two groups.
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
            TapMenuShortcutButtonAction.TRANSLATE,
            -> true
            TapMenuShortcutButtonAction.OPEN_OFFICIAL_TWITTER_APP,
            TapMenuShortcutButtonAction.TWICCA_PLUGIN,
            TapMenuShortcutButtonAction.NONE,
            TapMenuShortcutButtonAction.BLANK,
            TapMenuShortcutButtonAction.INVALID,
            -> false
        }
    }

    /**
     * Passes a label through SSUtil.replaceNotesRenoteFavorites; requireContext throws if the
     * fragment is not attached.
     */
    private fun replaceNotesRenotes(s: String) =
        SSUtil.replaceNotesRenoteFavorites(f.requireContext(), s)

    /**
     * Labels from the normal branches go through replaceNotesRenotes in the trailing let. The
     * blank branches use return, so they skip that rewrite and yield an empty label with the blank
     * image.
     */
    fun resolveIconDescription(action: TapMenuShortcutButtonAction): ButtonIconDescription {
        val context = f.requireContext()
        return when (action) {
            TapMenuShortcutButtonAction.REPLY -> {
                ButtonIconDescription(
                    TPIcons.reply.toDrawable(context),
                    f.getString(R.string.menu_reply),
                )
            }
            TapMenuShortcutButtonAction.RETWEET -> {
                // isRenotable is checked first, so a note that is both renotable and already
                // renoted by the user offers renote. When neither flag is set, the button shows a
                // gray delete-renote icon with the plain renote label.
                if (mRenderingData.isRenotable) {
                    ButtonIconDescription(
                        TPIcons.retweet.toDrawable(context),
                        f.getString(R.string.menu_rt),
                    )
                } else if (mRenderingData.isRenotedByMe) {
                    ButtonIconDescription(
                        TPIcons.deleteRetweet.toDrawable(context),
                        f.getString(R.string.menu_remove_rt),
                    )
                } else {
                    ButtonIconDescription(
                        TPIcons.deleteRetweet.withColor(TPColor.COLOR_GRAY).toDrawable(context),
                        f.getString(R.string.menu_rt),
                    )
                }
            }
            TapMenuShortcutButtonAction.QUOTE -> {
                // When the note cannot be renoted, the quote icon is grayed but the label stays
                // the same.
                if (mRenderingData.isRenotable) {
                    ButtonIconDescription(
                        TPIcons.quote.toDrawable(context),
                        f.getString(R.string.menu_quote),
                    )
                } else {
                    ButtonIconDescription(
                        TPIcons.quote.withColor(TPColor.COLOR_GRAY).toDrawable(context),
                        f.getString(R.string.menu_quote),
                    )
                }
            }
            TapMenuShortcutButtonAction.BOOKMARK -> {
                // The remove-from-clip icon and label appear only in a clip pane; every other pane
                // type gets the add-to-clip pair.
                if (f.paneInfo.type != PaneType.MKY_CLIP) {
                    ButtonIconDescription(
                        TPIcons.addNoteToClip.toDrawable(context),
                        f.getString(R.string.menu_add_note_to_clip),
                    )
                } else {
                    ButtonIconDescription(
                        TPIcons.removeNoteFromClip.toDrawable(context),
                        f.getString(R.string.menu_remove_note_from_clip),
                    )
                }
            }
            TapMenuShortcutButtonAction.FAVORITE -> {
                // Same pattern as BOOKMARK, keyed on the Misskey favorite pane type.
                if (f.paneInfo.type != PaneType.MKY_FAVORITE) {
                    ButtonIconDescription(
                        TPIcons.addFavorite.toDrawable(context),
                        f.getString(R.string.menu_create_favorite_favorite),
                    )
                } else {
                    ButtonIconDescription(
                        TPIcons.removeFavorite.toDrawable(context),
                        f.getString(R.string.menu_remove_favorite_favorite),
                    )
                }
            }
            TapMenuShortcutButtonAction.EMOJI_REACTION -> {
                // Passes a drawable resource id instead of a Drawable, so
                // setupBottomShortcutButton resizes it to IconSize.DEFAULT_DIP.
                ButtonIconDescription(
                    TPIcons.emojiReactionDrawableRes,
                    f.getString(R.string.menu_emoji_reaction),
                )
            }
            TapMenuShortcutButtonAction.SHARE_TWEET -> {
                ButtonIconDescription(
                    TPIcons.shareWithOtherApps.toDrawable(context),
                    f.getString(R.string.menu_share_tweet),
                )
            }
            TapMenuShortcutButtonAction.CONVERSATION -> {
                ButtonIconDescription(
                    TPIcons.conversation.toDrawable(context),
                    f.getString(R.string.menu_show_conversation),
                )
            }
            TapMenuShortcutButtonAction.COPY -> {
                ButtonIconDescription(
                    TPIcons.copy.toDrawable(context),
                    f.getString(R.string.menu_copy),
                )
            }
            TapMenuShortcutButtonAction.OPEN_BROWSER -> {
                ButtonIconDescription(
                    TPIcons.shareWithBrowser.toDrawable(context),
                    f.getString(R.string.browser_open_browser_button),
                )
            }
            TapMenuShortcutButtonAction.SEARCH_AROUND_TWEETS -> {
                ButtonIconDescription(
                    TPIcons.searchAroundTweets.toDrawable(context),
                    f.getString(R.string.menu_search_around_tweets),
                )
            }
            TapMenuShortcutButtonAction.TRANSLATE -> {
                // Also a resource id, which is resized the same way as the emoji reaction icon.
                ButtonIconDescription(
                    R.drawable.ic_g_translate_4285f4_36dp,
                    f.getString(R.string.menu_translate),
                )
            }
            // This return leaves resolveIconDescription directly, so the empty label never reaches
            // replaceNotesRenotes.
            TapMenuShortcutButtonAction.OPEN_OFFICIAL_TWITTER_APP,
            TapMenuShortcutButtonAction.TWICCA_PLUGIN,
            TapMenuShortcutButtonAction.NONE,
            TapMenuShortcutButtonAction.BLANK,
            -> {
                // 空
                return ButtonIconDescription(R.drawable.blank_image, "")
            }
            TapMenuShortcutButtonAction.INVALID -> {
                // 空
                return ButtonIconDescription(R.drawable.blank_image, "")
            }
        }.let { ButtonIconDescription(it.icon, replaceNotesRenotes(it.description)) }
    }

    fun setupBottomShortcutButton(
        index: Int,
        context: Context?,
        action: TapMenuShortcutButtonAction,
        button: ImageButton
    ) {
        // With no context the button is left exactly as it was, with no image, label or listeners
        // changed.
        context ?: return

        // ボタンにアクションと名前をセット
        val data = mRenderingData.data
        // These values are captured when the button is set up. The listeners below keep acting on
        // this note even if setRenderingData later supplies another one, until the buttons are set
        // up again.
        val status = mRenderingData.note
        val user = mRenderingData.user
        val reloadTargetId = mRenderingData.reloadTargetId

        val iconDescription = resolveIconDescription(action)
        val iconDrawable = iconDescription.icon.drawable
        // A ready Drawable is preferred over a resource id. If the description has neither, the
        // button keeps whatever image it already had.
        if (iconDrawable != null) {
            button.setImageDrawable(iconDrawable)
        } else if (iconDescription.icon.drawableResourceId != null) {
            val drawableResourceId = iconDescription.icon.drawableResourceId!!
            button.setImageDrawable(TPImageUtil.getResizedDrawable(context, drawableResourceId, IconSize.DEFAULT_DIP))
        }
        button.contentDescription = iconDescription.description

        // アクション
        button.setOnClickListener {
            // A new MisskeyActionTapExDispatcher is built for each tap from the captured note,
            // user and reload target. QUOTE maps to UNOFFICIAL_RT.
            when (action) {
                TapMenuShortcutButtonAction.REPLY -> {
                    MisskeyActionTapExDispatcher(f, data, status, user, reloadTargetId).doAction(TapExAction.REPLY)
                }
                TapMenuShortcutButtonAction.RETWEET -> {
                    MisskeyActionTapExDispatcher(f, data, status, user, reloadTargetId).doAction(TapExAction.RETWEET)
                }
                TapMenuShortcutButtonAction.QUOTE -> {
                    MisskeyActionTapExDispatcher(f, data, status, user, reloadTargetId).doAction(TapExAction.UNOFFICIAL_RT)
                }
                TapMenuShortcutButtonAction.BOOKMARK -> {
                    MisskeyActionTapExDispatcher(f, data, status, user, reloadTargetId).doAction(TapExAction.ADD_BOOKMARK)
                }
                TapMenuShortcutButtonAction.FAVORITE -> {
                    MisskeyActionTapExDispatcher(f, data, status, user, reloadTargetId).doAction(TapExAction.CREATE_FAVORITE)
                }
                TapMenuShortcutButtonAction.EMOJI_REACTION -> {
                    MisskeyActionTapExDispatcher(f, data, status, user, reloadTargetId).doAction(TapExAction.ADD_EMOJI_REACTION)
                }
                TapMenuShortcutButtonAction.SHARE_TWEET -> {
                    MisskeyActionTapExDispatcher(f, data, status, user, reloadTargetId).doAction(TapExAction.SHARE_TWEET)
                }
                TapMenuShortcutButtonAction.CONVERSATION -> {
                    MisskeyActionTapExDispatcher(f, data, status, user, reloadTargetId).doAction(TapExAction.SHOW_CONVERSATION)
                }
                TapMenuShortcutButtonAction.COPY -> {
                    MisskeyActionTapExDispatcher(f, data, status, user, reloadTargetId).doAction(TapExAction.COPY)
                }
                TapMenuShortcutButtonAction.OPEN_BROWSER -> {
                    // Opening in a browser bypasses the dispatcher. It resolves the note's URI
                    // against the tab account's instance name, and does nothing if the fragment
                    // has no fennoRiaActivity.
                    f.fennoRiaActivity?.openExternalBrowser(status.actualUri(f.tabAccountIdWIN.instanceName))
                }
                TapMenuShortcutButtonAction.SEARCH_AROUND_TWEETS -> {
                    MisskeyActionTapExDispatcher(f, data, status, user, reloadTargetId).doAction(TapExAction.SEARCH_AROUND_TWEETS)
                }
                TapMenuShortcutButtonAction.TRANSLATE -> {
                    MisskeyActionTapExDispatcher(f, data, status, user, reloadTargetId).doAction(TapExAction.TRANSLATE)
                }
                // Unsupported actions do nothing, but the dialog below still closes.
                TapMenuShortcutButtonAction.OPEN_OFFICIAL_TWITTER_APP,
                TapMenuShortcutButtonAction.TWICCA_PLUGIN,
                TapMenuShortcutButtonAction.NONE,
                TapMenuShortcutButtonAction.BLANK,
                TapMenuShortcutButtonAction.INVALID,
                -> {
                    // 何もしない
                }
            }

            // ダイアログを閉じる
            f.safeCloseCurrentDialog()
        }

        // Returning true consumes the long press, so the normal click listener does not also fire.
        button.setOnLongClickListener {
            showButtonLongTapMenu(button, index, action)
            // Consume event
            true
        }
    }

    private fun showButtonLongTapMenu(
        button: ImageButton,
        index: Int,
        action: TapMenuShortcutButtonAction,
    ) {
        logger.dd("[$index] ${action.name}")
        // A detached fragment gets no menu, and the action target below is not changed.
        val activity = f.activity ?: return

        // Records which slot is being edited before the config item can open, so
        // showTapMenuConfigMenu and the delegate work on the same index.
        delegate.setFunctionButtonActionTarget(index)

        val builder = createIconAlertDialogBuilderFromIconProvider(activity)

        // NONE and BLANK get no repeat item. Every other action gets one built from the button's
        // current label and image, including actions isEnableFunction rejects, whose label is
        // empty. The item is skipped only when contentDescription is null.
        when (action) {
            TapMenuShortcutButtonAction.NONE,
            TapMenuShortcutButtonAction.BLANK,
            -> {
                // 項目なし
            }
            else -> {
                button.contentDescription?.let {
                    builder.addMenu(it.toString(), button.drawable) {
                        // performClick runs the tap listener set above, which already closes the
                        // current dialog; the second close runs after it.
                        button.performClick()
                        f.safeCloseCurrentDialog()
                    }
                }
            }
        }

        // The config item is always added, so even an empty slot can be reassigned from here.
        builder.addMenu(R.string.config_tap_menu_title, TPIcons.config) {
            delegate.showTapMenuConfigMenu(index)
        }

        // Cancelling the menu rebuilds every shortcut button through the delegate.
        builder.setOnCancelListener {
            setupBottomShortcutButtons()
        }

        builder.create().show()
    }

    /**
     * Replaces the data read by later icon resolution and button setup. Buttons already set up
     * keep the note they captured.
     */
    fun setRenderingData(renderingData: RenderingData) {
        mRenderingData = renderingData
    }

    /**
     * Delegates the full rebuild, which calls back into isEnableFunction,
     * setupBottomShortcutButton and resolveIconDescription.
     */
    fun setupBottomShortcutButtons() = delegate.setupBottomShortcutButtons()

    /**
     * data and note are both Note values. data is passed to the dispatcher as its own argument,
     * while note supplies the browser URI and is also given to the dispatcher. user may be null
     * and is passed through to the dispatcher as is.
     */
    data class RenderingData(
        val layout: View,
        val data: Note,
        val note: Note,
        val user: User?,
        val isRenotable: Boolean,
        val isRenotedByMe: Boolean,
        val reloadTargetId: String,
    )
}
