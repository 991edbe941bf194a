/*
 * Handles a tap on an emoji reaction of a Misskey note in the timeline fragment, either removing
 * or adding the reaction at once, or asking first in a confirmation dialog.
 * `showEmojiReactionConfirmDialogIfNeeded` runs in the view lifecycle scope. It finds the matching
 * reaction among the renoted note's reactions, converted to the Mastodon `EmojiReaction` shape
 * with the cached emoji map. When the config flag is off it acts directly, through
 * `MkyEmojiReactionPresenter`, in the cases it can handle. Otherwise it falls through to
 * `showEmojiReactionConfirmDialogIn`, which builds a dialog from the emoji-reaction-users layout
 * and picks its message and button text from the same reaction state.
 */
package com.fennoria.pf_mky_timeline_fragment.presenter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.common.ui.view.MyDialogListView
import com.fennoria.domain_fediverse.getRenotedNoteOrNote
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.mst_core.MkyUtil
import com.fennoria.pf_mky_timeline_fragment.MkyTimelineFragment
import com.fennoria.pf_mst_timeline_fragment.R
import com.fennoria.pf_mst_timeline_fragment.presenter.ShowEmojiReactionUsersPresenterDelegate
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch
import mastodon4j.api.entity.EmojiReaction
import misskey4j.entity.Note

class ShowMkyEmojiReactionDirectActionConfirmDialogPresenter(internal val f: MkyTimelineFragment) {

    /**
     * Lazy, so the fragment's logger is only read on first use.
     */
    private val logger: MyLogger by lazy { f.logger }

    internal fun showEmojiReactionConfirmDialogIn(
        context: Context,
        noteOrRenote: Note,
        renotedNoteOrNote: Note,
        emojiName: String,
        reaction: EmojiReaction,
        reloadTargetId: String
    ) {
        // build dialog
        val builder = context.createIconAlertDialogBuilderFromIconProvider()

        // EmojiReaction UI
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(R.layout.dialog_emoji_reaction_users, null)

        // リストは今回使わないので非表示にしておく
        view.findViewById<MyDialogListView>(R.id.list).visibility = View.GONE

        // Emoji Reaction
        val delegate = ShowEmojiReactionUsersPresenterDelegate(f)
        delegate.prepareEmojiReaction(context, view, reaction)

        // ダイアログにセット
        builder.setView(view)

        // メッセージとOKボタンテキスト
        val okText: String
        var showOkButton = true
        // Despite the name, this is true when the renoted note has no own reaction yet; both the
        // message and the OK action below depend on it.
        val alreadyEmojiReactioned = renotedNoteOrNote.myReaction.isNullOrEmpty()
        // An own reaction can always be removed, whatever the other flags say.
        if (reaction.me == true) {
            okText = f.getString(R.string.delete_emoji_reaction)
            builder.setMessage(R.string.delete_emoji_reaction_confirm)
        } else {
            if (!alreadyEmojiReactioned) {
                okText = "OK"
                builder.setMessage(R.string.already_emoji_reactioned)
                showOkButton = false
            } else {
                // A null domain marks a local emoji; one with a domain cannot be added, so only an
                // informational message is shown.
                if (reaction.domain == null) {
                    okText = f.getString(R.string.put_emoji_reaction)
                    builder.setMessage(R.string.put_emoji_reaction_confirm)
                } else {
                    okText = "OK"
                    builder.setMessage(R.string.cannot_add_remote_emoji_reaction)
                    showOkButton = false
                }
            }
        }
        logger.dd("showEmojiReactionConfirmDialog: ${noteOrRenote.id}, ${renotedNoteOrNote.id}, $emojiName, $reaction, $okText, $showOkButton")

        // ダイアログ生成
        val dialog = builder.create()


        // キャンセルボタンセットアップ
        val cancelButton = view.findViewById<Button>(R.id.cancel_button)
        // `showOkButton` only controls the cancel button, so informational dialogs show a single
        // "OK" button.
        cancelButton.visibility = if (showOkButton) View.VISIBLE else View.GONE
        cancelButton.setOnClickListener {
            dialog.dismiss()
        }

        // OKボタンセットアップ
        val okButton = view.findViewById<Button>(R.id.ok_button)
        // OK is always visible; in the informational cases its handler matches neither branch and
        // only dismisses.
        okButton.visibility = View.VISIBLE
        okButton.text = okText

        // Repeats the checks made when the message was chosen, so the action always agrees with
        // the text shown.
        okButton.setOnClickListener {
            if (reaction.me == true) {
                // リアクション削除
                MkyEmojiReactionPresenter(f).startRemoveEmojiReaction(
                    noteOrRenote,
                    reaction,
                    reloadTargetId
                )
            } else if (alreadyEmojiReactioned && reaction.domain == null) {
                // 他サーバーLocalでなければリアクションを付与。
                val emojiKey = ":" + reaction.name + "@.:"
                MkyEmojiReactionPresenter(f).startPutEmojiReaction(
                    noteOrRenote,
                    emojiKey,
                    reloadTargetId
                )
            }
            // Dismisses in every case, after any removal or adding has been started.
            dialog.dismiss()
        }

        // ダイアログ表示
        dialog.show()
    }

    fun showEmojiReactionConfirmDialogIfNeeded(
        noteOrRenote: Note,
        emojiName: String,
        domain: String?,
        reloadTargetId: String
    ) {
        val activity = f.fennoRiaActivity ?: return

        // Tied to the view lifecycle, so the work is cancelled if the view is destroyed before it
        // finishes.
        f.viewLifecycleOwner.lifecycleScope.launch {
            val renotedNoteOrNote = noteOrRenote.getRenotedNoteOrNote()
            val reactions = MkyUtil.convertToMastodonEmojiReactions(
                renotedNoteOrNote,
                f.viewModel.misskeyCachedEmojiMap
            )
            // 同じ名前・ドメインの絵文字を取得する
            val reaction2 = reactions.firstOrNull { it.name == emojiName && it.domain == domain }
            if (reaction2 == null) {
                Toast.makeText(
                    activity,
                    "emoji reaction not found[$emojiName]",
                    Toast.LENGTH_SHORT
                ).show()
                return@launch
            }

            // When true, every tap goes through the dialog, even if the reaction could be added or
            // removed directly.
            var needConfirmDialog = TPConfig.showEmojiReactionConfirmDialog.value
            if (!needConfirmDialog) {
                // 常時表示が false なのでリアクションの状態によって必要性を特定する
                val noMyReaction = renotedNoteOrNote.myReaction.isNullOrEmpty()
                // The same three cases as the dialog's OK handler, except that here the third case
                // opens the dialog instead of doing nothing.
                if (reaction2.me == true) {
                    // 自分のリアクションを解除する
                    MkyEmojiReactionPresenter(f).startRemoveEmojiReaction(
                        noteOrRenote,
                        reaction2,
                        reloadTargetId
                    )
                } else if (noMyReaction && reaction2.domain == null) {
                    // 付けていなくてリモートでなければ確認ダイアログ無しに付与する
                    val emojiKey = ":" + reaction2.name + "@.:"
                    MkyEmojiReactionPresenter(f).startPutEmojiReaction(
                        noteOrRenote,
                        emojiKey,
                        reloadTargetId
                    )
                } else {
                    // 付与できないので確認ダイアログで案内する
                    needConfirmDialog = true
                }
            }
            // True either from config or because the direct path above could not act.
            if (needConfirmDialog) {
                // 確認ダイアログを表示する
                showEmojiReactionConfirmDialogIn(
                    activity,
                    noteOrRenote,
                    renotedNoteOrNote,
                    emojiName,
                    reaction2,
                    reloadTargetId
                )
            }
        }
    }
}
