/*
 * Configures the row of shortcut buttons at the bottom of a Bluesky post's tap menu, setting each
 * button's icon, accessibility label, tap action and long-tap menu. The caller first stores a
 * RenderingData with setRenderingData and then calls setupBottomShortcutButtons. That call runs a
 * shared delegate, which calls back into isEnableFunction, setupBottomShortcutButton and
 * resolveIconDescription for each slot. A tap sends the post to BlueskyActionTapExDispatcher and
 * closes the current dialog. A long tap opens a small menu with a run entry and a settings entry,
 * and cancelling that menu rebuilds the buttons.
 */
package com.fennoria.pf_bsky.timeline.presenter

import android.content.Context
import android.view.View
import android.widget.ImageButton
import com.fennoria.core.domain.ButtonIconDescription
import com.fennoria.core.domain.MenuActionProvider
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.toButtonIconDescription
import com.fennoria.domain.IconSize
import com.fennoria.domain.TPIcons
import com.fennoria.domain.TapExAction
import com.fennoria.domain.TapMenuShortcutButtonAction
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.icon_api.toDrawable
import com.fennoria.pf_bsky.timeline.BlueskyActionTapExDispatcher
import com.fennoria.pf_bsky.timeline.BsTimelineFragment
import com.fennoria.pf_core.presenter.ClickMenuBottomShortcutButtonPresenterDelegate
import com.fennoria.public_resource.R
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.SSUtil
import com.fennoria.shared_core.util.TPImageUtil
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost

/**
 * Holds the post state for the rendered menu and adapts the Bluesky-specific actions to the
 * generic delegate; f supplies context, strings, the logger and dialog closing.
 */
class FeedClickMenuBottomShortcutButtonPresenter(private val f: BsTimelineFragment) {
    /**
     * The post the buttons act on: repostedByMe and the post's viewer like choose between paired
     * icons, and user is passed to the dispatcher and may be null.
     */
    data class RenderingData(
        val layout: View,
        val status: FeedDefsFeedViewPost,
        val user: ActorDefsProfileViewBasic?,
        val repostedByMe: Boolean,
    )

    private val logger = f.logger
    /**
     * Must be set before setupBottomShortcutButtons or any icon lookup, otherwise reading it
     * throws UninitializedPropertyAccessException. Click listeners read it when tapped, so they
     * act on the latest value stored here, not the one present at setup.
     */
    private lateinit var mRenderingData: RenderingData

    /**
     * Built on first access, so it keeps the layout from the RenderingData present at that moment;
     * later setRenderingData calls change the post used by the callbacks but not this layout.
     */
    private val delegate by lazy {
        ClickMenuBottomShortcutButtonPresenterDelegate(
            f,
            mRenderingData.layout,
            TPConfig.tapMenuButtonConfigForBluesky,
            ::isEnableFunction,
            ::setupBottomShortcutButton,
            { resolveIconDescription(it) },
        )
    }

    /**
     * Entry point; also re-run from the long-tap menu's cancel listener to refresh the buttons.
     */
    fun setupBottomShortcutButtons() {
        delegate.setupBottomShortcutButtons()
    }

    /**
     * Null returns false. The when covers every enum value without an else branch, so adding a
     * value to TapMenuShortcutButtonAction fails compilation here until it is classified. Eleven
     * actions are enabled and six are not.
     */
    internal fun isEnableFunction(action: TapMenuShortcutButtonAction?): Boolean {
        if (action == null) return false
        return when (action) {
            TapMenuShortcutButtonAction.REPLY -> true
            TapMenuShortcutButtonAction.RETWEET -> true
            TapMenuShortcutButtonAction.QUOTE -> true
            TapMenuShortcutButtonAction.FAVORITE -> true
            TapMenuShortcutButtonAction.COPY -> true
            TapMenuShortcutButtonAction.OPEN_BROWSER -> true
            TapMenuShortcutButtonAction.SHARE_TWEET -> true
            TapMenuShortcutButtonAction.SEARCH_AROUND_TWEETS -> true
            TapMenuShortcutButtonAction.CONVERSATION -> true
            TapMenuShortcutButtonAction.OPEN_OFFICIAL_APP -> true
            TapMenuShortcutButtonAction.TRANSLATE -> true
            // These six disabled values match the branches that get a blank image in
            // resolveIconDescription and an empty click branch below.
            TapMenuShortcutButtonAction.BOOKMARK -> false
            TapMenuShortcutButtonAction.EMOJI_REACTION -> false
            TapMenuShortcutButtonAction.TWICCA_PLUGIN -> false
            TapMenuShortcutButtonAction.NONE -> false
            TapMenuShortcutButtonAction.BLANK -> false
            TapMenuShortcutButtonAction.INVALID -> false
        }
    }

    fun setRenderingData(renderingData: RenderingData) {
        mRenderingData = renderingData
    }

    /**
     * Uses requireContext, so it throws if the fragment is not attached.
     */
    private fun replaceToBlueskyStyle(tweetButtonLabel: String): String {
        return SSUtil.replaceToBlueskyStyle(f.requireContext(), tweetButtonLabel)
    }

    /**
     * Most actions take their icon and label from MenuActionProvider. Retweet and favorite pick
     * between two entries based on the current post state, and the disabled actions return a blank
     * image early.
     */
    internal fun resolveIconDescription(action: TapMenuShortcutButtonAction): ButtonIconDescription {
        val context = f.requireContext()
        val iconDescription = when (action) {
            TapMenuShortcutButtonAction.REPLY -> {
                MenuActionProvider.getAction(MenuActionType.Reply, context).toButtonIconDescription(context)
            }
            TapMenuShortcutButtonAction.RETWEET -> {
                // For example, a post already reposted by the user shows the DeleteRepost entry,
                // otherwise Repost; the tap branch sends TapExAction.RETWEET in both cases.
                if (mRenderingData.repostedByMe) {
                    MenuActionProvider.getAction(MenuActionType.DeleteRepost, context).toButtonIconDescription(context)
                } else {
                    MenuActionProvider.getAction(MenuActionType.Repost, context).toButtonIconDescription(context)
                }
            }
            TapMenuShortcutButtonAction.QUOTE -> {
                MenuActionProvider.getAction(MenuActionType.Quote, context).toButtonIconDescription(context)
            }
            TapMenuShortcutButtonAction.FAVORITE -> {
                // A missing viewer counts as not liked, so the button falls back to BsLike.
                val isLiked = mRenderingData.status.post.viewer?.like != null
                if (isLiked) {
                    MenuActionProvider.getAction(MenuActionType.BsRemoveLike, context).toButtonIconDescription(context)
                } else {
                    MenuActionProvider.getAction(MenuActionType.BsLike, context).toButtonIconDescription(context)
                }
            }
            TapMenuShortcutButtonAction.SHARE_TWEET -> {
                MenuActionProvider.getAction(MenuActionType.SharePost, context).toButtonIconDescription(context)
            }
            TapMenuShortcutButtonAction.CONVERSATION -> {
                MenuActionProvider.getAction(MenuActionType.ShowConversation, context).toButtonIconDescription(context)
            }
            TapMenuShortcutButtonAction.COPY -> {
                MenuActionProvider.getAction(MenuActionType.CopyContent, context).toButtonIconDescription(context)
            }
            TapMenuShortcutButtonAction.OPEN_BROWSER -> {
                MenuActionProvider.getAction(MenuActionType.OpenBrowser, context).toButtonIconDescription(context)
            }
            TapMenuShortcutButtonAction.SEARCH_AROUND_TWEETS -> {
                // No MenuActionType is used for this action, so the icon and label are built here
                // from TPIcons and a string resource.
                val icon = TPIcons.searchAroundTweets.toDrawable(context)
                ButtonIconDescription(icon, f.getString(R.string.menu_search_around_tweets))
            }
            TapMenuShortcutButtonAction.OPEN_OFFICIAL_APP -> {
                MenuActionProvider.getAction(MenuActionType.OpenBlueskyOfficialApp, context).toButtonIconDescription(context)
            }
            TapMenuShortcutButtonAction.TRANSLATE -> {
                MenuActionProvider.getAction(MenuActionType.TranslatePost, context).toButtonIconDescription(context)
            }
            TapMenuShortcutButtonAction.BOOKMARK -> {
                // Returns directly, skipping the label rewrite at the end, so these blank entries
                // keep an empty description.
                return ButtonIconDescription(com.fennoria.shared_core.R.drawable.blank_image, "")
            }
            TapMenuShortcutButtonAction.EMOJI_REACTION -> {
                return ButtonIconDescription(com.fennoria.shared_core.R.drawable.blank_image, "")
            }
            TapMenuShortcutButtonAction.TWICCA_PLUGIN -> {
                return ButtonIconDescription(com.fennoria.shared_core.R.drawable.blank_image, "")
            }
            TapMenuShortcutButtonAction.NONE -> {
                return ButtonIconDescription(com.fennoria.shared_core.R.drawable.blank_image, "")
            }
            TapMenuShortcutButtonAction.BLANK -> {
                return ButtonIconDescription(com.fennoria.shared_core.R.drawable.blank_image, "")
            }
            TapMenuShortcutButtonAction.INVALID -> {
                return ButtonIconDescription(com.fennoria.shared_core.R.drawable.blank_image, "")
            }
        }
        // Only the enabled actions reach this point: the icon is kept and the label is passed
        // through replaceToBlueskyStyle.
        return ButtonIconDescription(iconDescription.icon, replaceToBlueskyStyle(iconDescription.description))
    }

    /**
     * Called by the delegate for each slot; buttonNumber identifies the slot so the long-tap menu
     * can set the delegate's target before its settings dialog opens.
     */
    @Suppress("LongMethod")
    internal fun setupBottomShortcutButton(buttonNumber: Int, context: Context?, action: TapMenuShortcutButtonAction, button: ImageButton) {
        // コンテキストが取れなければ何もしない
        if (context == null) {
            return
        }

        // アイコン・説明表示
        val iconDescription = resolveIconDescription(action)
        // A ready drawable takes priority over a resource id; if both are null, the button's
        // current image is left as it is.
        if (iconDescription.icon.drawable != null) {
            button.setImageDrawable(iconDescription.icon.drawable)
        } else if (iconDescription.icon.drawableResourceId != null) {
            // Resource ids are scaled to IconSize.DEFAULT_DIP before being shown.
            button.setImageDrawable(
                TPImageUtil.getResizedDrawable(
                    context,
                    iconDescription.icon.drawableResourceId!!,
                    IconSize.DEFAULT_DIP
                )
            )
        }
        // The long-tap menu later reads this label back as its run entry's text.
        button.contentDescription = iconDescription.description

        // ボタンタップ処理（ボタンタップメニューと同じ）
        button.setOnClickListener {
            // Each tap builds a new dispatcher from the current mRenderingData. QUOTE maps to
            // UNOFFICIAL_RT, CONVERSATION to SHOW_CONVERSATION and FAVORITE to CREATE_FAVORITE;
            // the others use a TapExAction of the same name.
            when (action) {
                TapMenuShortcutButtonAction.REPLY -> {
                    BlueskyActionTapExDispatcher(f, mRenderingData.status, mRenderingData.user).doAction(TapExAction.REPLY)
                }
                TapMenuShortcutButtonAction.RETWEET -> {
                    BlueskyActionTapExDispatcher(f, mRenderingData.status, mRenderingData.user).doAction(TapExAction.RETWEET)
                }
                TapMenuShortcutButtonAction.QUOTE -> {
                    BlueskyActionTapExDispatcher(f, mRenderingData.status, mRenderingData.user).doAction(TapExAction.UNOFFICIAL_RT)
                }
                TapMenuShortcutButtonAction.FAVORITE -> {
                    BlueskyActionTapExDispatcher(f, mRenderingData.status, mRenderingData.user).doAction(TapExAction.CREATE_FAVORITE)
                }
                TapMenuShortcutButtonAction.COPY -> {
                    BlueskyActionTapExDispatcher(f, mRenderingData.status, mRenderingData.user).doAction(TapExAction.COPY)
                }
                TapMenuShortcutButtonAction.OPEN_BROWSER -> {
                    BlueskyActionTapExDispatcher(f, mRenderingData.status, mRenderingData.user).doAction(TapExAction.OPEN_BROWSER)
                }
                TapMenuShortcutButtonAction.SHARE_TWEET -> {
                    BlueskyActionTapExDispatcher(f, mRenderingData.status, mRenderingData.user).doAction(TapExAction.SHARE_TWEET)
                }
                TapMenuShortcutButtonAction.SEARCH_AROUND_TWEETS -> {
                    BlueskyActionTapExDispatcher(f, mRenderingData.status, mRenderingData.user).doAction(TapExAction.SEARCH_AROUND_TWEETS)
                }
                TapMenuShortcutButtonAction.CONVERSATION -> {
                    BlueskyActionTapExDispatcher(f, mRenderingData.status, mRenderingData.user).doAction(TapExAction.SHOW_CONVERSATION)
                }
                TapMenuShortcutButtonAction.OPEN_OFFICIAL_APP -> {
                    BlueskyActionTapExDispatcher(f, mRenderingData.status, mRenderingData.user).doAction(TapExAction.OPEN_OFFICIAL_APP)
                }
                TapMenuShortcutButtonAction.TRANSLATE -> {
                    BlueskyActionTapExDispatcher(f, mRenderingData.status, mRenderingData.user).doAction(TapExAction.TRANSLATE)
                }
                // Disabled actions do nothing here, but the dialog close below still runs.
                TapMenuShortcutButtonAction.BOOKMARK -> {
                }
                TapMenuShortcutButtonAction.EMOJI_REACTION -> {
                }
                TapMenuShortcutButtonAction.TWICCA_PLUGIN -> {
                }
                TapMenuShortcutButtonAction.NONE -> {
                }
                TapMenuShortcutButtonAction.BLANK -> {
                }
                TapMenuShortcutButtonAction.INVALID -> {
                }
            }
            // Runs after every branch, so any tap, even a no-op one, closes the current dialog.
            f.safeCloseCurrentDialog()
        }
        // ボタン長押し処理
        button.setOnLongClickListener {
            showButtonLongTapMenu(button, buttonNumber, action)
            // Returning true consumes the long press, so no normal click is sent after it.
            true
        }
    }

    /**
     * Builds the long-tap dialog from the button's current drawable and contentDescription, so it
     * reflects what setupBottomShortcutButton last drew.
     */
    @Suppress("LongMethod")
    private fun showButtonLongTapMenu(v: ImageButton, buttonNumber: Int, action: TapMenuShortcutButtonAction) {
        logger.dd({ "[$buttonNumber] ${action.name}" })

        // A detached fragment has no activity, so nothing is shown and the delegate's target slot
        // is left unchanged.
        val activity = f.activity ?: return
        // Records the slot before the dialog opens so the settings entry and a later refresh apply
        // to this button.
        delegate.setFunctionButtonActionTarget(buttonNumber)

        // When the dialog is cancelled, setupBottomShortcutButtons runs again so the buttons match
        // the current configuration.
        createIconAlertDialogBuilderFromIconProvider(activity).apply {
            when (action) {
                // NONE and BLANK get only the settings entry. Every other action, INVALID
                // included, also gets a run entry whenever the label is non-null.
                TapMenuShortcutButtonAction.NONE -> {
                    // このターゲットのときは何もしない
                }
                TapMenuShortcutButtonAction.BLANK -> {
                    // このターゲットのときは何もしない
                }
                else -> {
                    // 長押し機能メニューを追加
                    val label = v.contentDescription

                    // performClick runs the tap listener set above, so the run entry triggers the
                    // same dispatch as a short tap.
                    if (label != null) {
                        addMenu(
                            MenuIcon(v.drawable),
                            label.toString()
                        ) {
                            // 機能を直接実行
                            v.performClick()
                            f.safeCloseCurrentDialog()
                        }
                    }
                }
            }

            // [設定]
            addMenu(MenuIcon(TPIcons.config), R.string.config_tap_menu_title) {
                // ボタン表示設定ダイアログ呼び出し
                delegate.showTapMenuConfigMenu(buttonNumber)
            }

            // ダイアログキャンセルコールバック
            setOnCancelListener {
                // ボタン設定を反映
                setupBottomShortcutButtons()
            }
        }.create().show()
    }
}
