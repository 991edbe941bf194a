/*
 * Handles taps on a Mastodon status's emoji reactions, either acting at once or first asking for
 * confirmation, depending on TPConfig.showEmojiReactionConfirmDialog. Both public entry points
 * launch a coroutine in the fragment's view lifecycle scope and work on the boosted status, or on
 * the status itself when it is not a boost. When confirmation is off they call
 * MstEmojiReactionPresenter directly. Otherwise they pass an onOk callback to
 * showEmojiReactionConfirmDialogIn, which runs it before closing the dialog. The dialog's message
 * and button text depend on whether the reaction is the user's own and whether the instance allows
 * more reactions on that status.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.common.ui.view.MyDialogListView
import com.fennoria.core.R as CoreResources
import com.fennoria.core_fediverse.MstEmojisRepository
import com.fennoria.domain_fediverse.getBoostedStatusOrStatus
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.TimelineViewModel
import com.fennoria.public_resource.R as PublicResourceIds
import com.fennoria.shared_core.TPConfig
import kotlinx.coroutines.launch
import mastodon4j.api.entity.EmojiReaction
import mastodon4j.api.entity.Status

class ShowMstEmojiReactionDirectActionConfirmDialogPresenter(
    private val f: PagerFragmentImpl,
    private val viewModel: TimelineViewModel,
) {
    /**
     * Resolved from the fragment on first use, so it is not read during construction.
     */
    private val logger by lazy { f.logger }

    /**
     * Builds and shows the dialog from a custom view. The view carries its own OK and cancel
     * buttons instead of the builder's buttons. The OK button always calls onOk, so the caller's
     * callback must re-check the reaction state and do nothing when no action applies.
     */
    private suspend fun showEmojiReactionConfirmDialogIn(
        context: Context,
        statusOrBoost: Status,
        boostedStatus: Status,
        emojiName: String,
        reaction: EmojiReaction,
        onOk: () -> Unit = {},
    ) {
        val builder = createIconAlertDialogBuilderFromIconProvider(context)

        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(CoreResources.layout.dialog_emoji_reaction_users, null)
        // Only the reaction card is shown, so the user list is hidden. The !! throws if the
        // inflated layout lacks this view.
        view.findViewById<MyDialogListView>(CoreResources.id.list)!!.visibility = View.GONE // ユーザーリストは非表示

        // 絵文字リアクションカード表示
        val presenterDelegate = ShowEmojiReactionUsersPresenterDelegate(f)
        presenterDelegate.prepareEmojiReaction(context, view, reaction)

        builder.setView(view)

        // 追加できる状態かどうかを取得
        val mstInstanceCompatChecker = f.newMstInstanceCompatChecker()
        // This value is computed here as well as in each caller, and it only picks the message.
        // The callers' own values decide what onOk does.
        val ableToAddMoreEmojiReactions = mstInstanceCompatChecker.isAbleToAddMoreEmojiReactions(boostedStatus)

        // メッセージと実行ボタンのテキストを変更
        val doButtonText: String
        var showCancelButton = true
        // A null me counts as not the user's own reaction, so a null flag never leads to the
        // delete wording.
        if (reaction.me == true) {
            builder.setMessage(PublicResourceIds.string.delete_emoji_reaction_confirm)
            doButtonText = f.getString(PublicResourceIds.string.delete_emoji_reaction)
        } else {
            if (ableToAddMoreEmojiReactions) {
                builder.setMessage(PublicResourceIds.string.put_emoji_reaction_confirm)
                doButtonText = f.getString(PublicResourceIds.string.put_emoji_reaction)
            } else {
                builder.setMessage(PublicResourceIds.string.already_emoji_reactioned)
                doButtonText = "OK"
                showCancelButton = false
            }
        }
        logger.dd({ "showEmojiReactionConfirmDialog: ${statusOrBoost.id}, ${boostedStatus.id}, $emojiName, $reaction, $doButtonText, $showCancelButton" })

        // The dialog is created before the listeners are attached, so the button lambdas can
        // capture it and dismiss it.
        val dialog = builder.create()

        val cancelButton = view.findViewById<Button>(CoreResources.id.cancel_button)!!
        cancelButton.visibility = if (showCancelButton) View.VISIBLE else View.GONE
        cancelButton.setOnClickListener {
            dialog.dismiss()
        }

        // OKボタン（リアクション処理実行）
        view.findViewById<Button>(CoreResources.id.ok_button)!!.apply {
            visibility = View.VISIBLE
            text = doButtonText
            setOnClickListener {
                // onOk runs before dismiss, so the reaction request starts even though the dialog
                // is closing.
                onOk()
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    fun showEmojiReactionConfirmDialogIfNeeded(statusOrBoost: Status, emojiName: String) {
        // Returns without any feedback if the fragment has no activity. This happens before the
        // coroutine is launched.
        val fennoRiaActivity = f.fennoRiaActivity ?: return
        f.viewLifecycleOwner.lifecycleScope.launch {
            val boostedStatus = statusOrBoost.getBoostedStatusOrStatus()

            // リアクションを検索
            val emojiReaction = boostedStatus.emojiReactions.find { it.name == emojiName }
            if (emojiReaction == null) {
                Toast.makeText(fennoRiaActivity, "emoji reaction not found[$emojiName]", Toast.LENGTH_SHORT).show()
                return@launch
            }

            // 追加できる状態かどうかを取得
            val mstInstanceCompatChecker = f.newMstInstanceCompatChecker()
            val ableToAddMoreEmojiReactions = mstInstanceCompatChecker.isAbleToAddMoreEmojiReactions(boostedStatus)

            // 確認ダイアログ非表示設定をチェック
            if (TPConfig.showEmojiReactionConfirmDialog.value) {
                // この下でダイアログ表示
            } else {
                // 選択済みの絵文字リアクションかどうか
                val selected = emojiReaction.me == true
                // An own reaction is removed directly without checking capacity, because removing
                // one never needs room for another.
                if (selected) {
                    MstEmojiReactionPresenter(f, viewModel).startRemoveEmojiReaction(
                        statusOrBoost, emojiReaction, reloadTargetId = statusOrBoost.id
                    )
                    return@launch
                }

                if (ableToAddMoreEmojiReactions) {
                    // A remote emoji is sent as name@domain. For example, name "a" with domain "b"
                    // becomes "a@b". A local emoji is sent by name only.
                    if (emojiReaction.domain != null) {
                        MstEmojiReactionPresenter(f, viewModel).startPutEmojiReaction(
                            statusOrBoost, emojiReaction.name + "@" + emojiReaction.domain, reloadTargetId = statusOrBoost.id
                        )
                    } else {
                        MstEmojiReactionPresenter(f, viewModel).startPutEmojiReaction(
                            statusOrBoost, emojiReaction.name, reloadTargetId = statusOrBoost.id
                        )
                    }
                    // If the emoji is neither the user's own nor addable, the code falls through
                    // and shows the dialog with the already-reacted message.
                    return@launch
                }

                // すでにリアクション済みなのでダイアログ表示
            }

            // 選択した絵文字リアクションを処理するかどうかのダイアログを表示
            showEmojiReactionConfirmDialogIn(fennoRiaActivity, statusOrBoost, boostedStatus, emojiName, emojiReaction) {
                // リアクションの削除または追加を実行
                if (emojiReaction.me == true) {
                    MstEmojiReactionPresenter(f, viewModel).startRemoveEmojiReaction(
                        statusOrBoost, emojiReaction, reloadTargetId = statusOrBoost.id
                    )
                } else {
                    if (ableToAddMoreEmojiReactions) {
                        if (emojiReaction.domain != null) {
                            MstEmojiReactionPresenter(f, viewModel).startPutEmojiReaction(
                                statusOrBoost, emojiReaction.name + "@" + emojiReaction.domain,
                                reloadTargetId = statusOrBoost.id
                            )
                        } else {
                            MstEmojiReactionPresenter(f, viewModel).startPutEmojiReaction(
                                statusOrBoost, emojiReaction.name, reloadTargetId = statusOrBoost.id
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles an emoji that is not yet among the status's reactions. Unlike the other entry point,
     * it sends the reaction to the boosted status, passes selectedEmoji unchanged and uses the
     * caller's reloadTargetId.
     */
    fun showNewEmojiReactionConfirmDialogIfNeeded(
        statusOrBoost: Status,
        selectedEmoji: String,
        reloadTargetId: String
    ) {
        f.viewLifecycleOwner.lifecycleScope.launch {
            val boostedStatus = statusOrBoost.getBoostedStatusOrStatus()

            // 確認ダイアログ非表示設定をチェック
            if (TPConfig.showEmojiReactionConfirmDialog.value) {
                // この下でダイアログ表示
            } else {
                MstEmojiReactionPresenter(f, viewModel).startPutEmojiReaction(
                    boostedStatus, selectedEmoji, reloadTargetId = reloadTargetId
                )
                return@launch
            }

            // 選択された絵文字の情報 (URL, ドメイン) を取得
            val emojiRepository =
                MstEmojisRepository(logger, f.pagerFragmentViewModel.tabAccountInstanceName)
            val loadResult = emojiRepository.loadAsyncAsTPEmoji(false)
            // Looks the shortcode up in the account instance's emoji list. When it is not found,
            // the card's URLs and domain stay null.
            val emoji = loadResult.find { it.shortcode == selectedEmoji }

            // 選択した絵文字リアクションを処理するかどうかのダイアログを表示（この時点では情報が足りないので仮のデータとして）
            val fennoRiaActivity = f.fennoRiaActivity!!
            val ableToAddMoreEmojiReactions = f.newMstInstanceCompatChecker().isAbleToAddMoreEmojiReactions(boostedStatus)
            // Stands in for a reaction that does not exist yet, so the shared dialog can draw its
            // card and choose its wording.
            val dummyEmojiReaction = EmojiReaction(
                selectedEmoji,
                0,
                null,
                emoji?.url,
                emoji?.staticUrl,
                null,
                null,
                emoji?.domain,
            )
            showEmojiReactionConfirmDialogIn(
                fennoRiaActivity,
                statusOrBoost,
                boostedStatus,
                selectedEmoji,
                dummyEmojiReaction) {
                //  選択した絵文字リアクションでリアクションを付ける
                if (ableToAddMoreEmojiReactions) {
                    MstEmojiReactionPresenter(f, viewModel).startPutEmojiReaction(
                        boostedStatus, selectedEmoji, reloadTargetId = reloadTargetId
                    )
                }
            }
        }
    }

}
