/*
 * Turns a tap on an existing Misskey emoji reaction, or a newly picked emoji, into an add or
 * remove request sent through MkyEmojiReactionPresenter. Both public entry points run in the
 * fragment's view lifecycle scope, so their work is cancelled when the view is destroyed. When the
 * confirmation setting is off, actionable cases run at once. Otherwise, and for cases that cannot
 * be acted on, showEmojiReactionConfirmDialogIn shows a dialog whose message follows the same
 * rules: remove your own reaction, add only a local emoji when the note has no reaction of yours
 * yet, and only inform for anything else.
 */
package com.fennoria.pf_fediverse.mky_timeline.presenter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.common.ui.view.MyDialogListView
import com.fennoria.core.R as CoreResources
import com.fennoria.core_fediverse.MkyUtil
import com.fennoria.core_fediverse.repository.MkyEmojisRepository
import com.fennoria.domain_fediverse.getRenotedNoteOrNote
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_fediverse.mky_timeline.MkyTimelineFragment
import com.fennoria.pf_fediverse.mst_timeline.presenter.ShowEmojiReactionUsersPresenterDelegate
import com.fennoria.public_resource.R as PublicResourceIds
import com.fennoria.shared_core.TPConfig
import kotlinx.coroutines.launch
import mastodon4j.api.entity.EmojiReaction
import misskey4j.entity.Note

/**
 * Every action builds a new MkyEmojiReactionPresenter from the fragment held in f.
 */
class ShowMkyEmojiReactionDirectActionConfirmDialogPresenter(private val f: MkyTimelineFragment) {

    /**
     * Lazy, so the fragment's logger is read on first use rather than at construction.
     */
    private val logger by lazy { f.logger }

    // 絵文字リアクション確認ダイアログ
    fun showEmojiReactionConfirmDialogIfNeeded(
        noteOrRenote: Note,
        emojiName: String,
        domain: String?,
        reloadTargetId: String
    ) {
        // If the fragment has no activity, the tap is ignored with no message.
        val context = f.fennoRiaActivity ?: return
        // 非同期処理
        f.viewLifecycleOwner.lifecycleScope.launch {
            // For a renote, the reactions and myReaction belong to the renoted note, but
            // noteOrRenote is still what gets passed to the presenter.
            val note = noteOrRenote.getRenotedNoteOrNote()

            // タップされた絵文字のリアクションを探す
            val emojiReactions = MkyUtil.convertToMastodonEmojiReactions(note, f.viewModel.misskeyCachedEmojiMap, logger)
            // Both name and domain must match, and a null domain means a local emoji, so a local
            // and a remote emoji with the same name stay distinct.
            val targetEmojiReaction = emojiReactions.firstOrNull {
                it.name == emojiName && it.domain == domain
            }
            if (targetEmojiReaction == null) {
                Toast.makeText(context, "emoji reaction not found[$emojiName]", Toast.LENGTH_SHORT).show()
                return@launch
            }

            // 未リアクションならリアクション可能
            val canReact = note.myReaction.isNullOrEmpty()

            // 確認ダイアログを表示しない設定の場合、ダイアログ無し
            if (!TPConfig.showEmojiReactionConfirmDialog.value) {
                // Only the actionable cases skip the dialog; a remote emoji, or a note you already
                // reacted to with another emoji, falls through so the dialog can explain why
                // nothing happens.
                if (targetEmojiReaction.me == true) {
                    // リアクション削除
                    MkyEmojiReactionPresenter(f).startRemoveEmojiReaction(noteOrRenote, targetEmojiReaction, reloadTargetId)
                    return@launch
                } else if (canReact) {
                    // リアクション追加
                    if (targetEmojiReaction.domain == null) {
                        // ローカル絵文字のみ追加する
                        val misskeyCustomEmojiCode = ":${targetEmojiReaction.name}@.:"
                        MkyEmojiReactionPresenter(f).startPutEmojiReaction(noteOrRenote, misskeyCustomEmojiCode, reloadTargetId)
                        return@launch
                    }
                }
            }

            // 絵文字リアクション確認ダイアログを表示する
            showEmojiReactionConfirmDialogIn(context, noteOrRenote, note, emojiName, targetEmojiReaction) {
                // For the informational cases, this callback repeats the same branches and does
                // nothing, so OK only closes the dialog.
                if (targetEmojiReaction.me == true) {
                    // リアクション削除
                    MkyEmojiReactionPresenter(f).startRemoveEmojiReaction(noteOrRenote, targetEmojiReaction, reloadTargetId)
                } else if (canReact) {
                    // リアクション追加
                    if (targetEmojiReaction.domain == null) {
                        // ローカル絵文字のみ追加する
                        val misskeyCustomEmojiCode = ":${targetEmojiReaction.name}@.:"
                        MkyEmojiReactionPresenter(f).startPutEmojiReaction(noteOrRenote, misskeyCustomEmojiCode, reloadTargetId)
                    }
                }
            }
        }
    }

    // 絵文字リアクション確認ダイアログ
	private fun showEmojiReactionConfirmDialogIn(
		context: Context,
		noteOrRenote: Note,
		note: Note,
		emojiName: String,
		emojiReaction: EmojiReaction,
        onConfirm: () -> Unit = {}
	) {
        // 確認ダイアログ構築
		val dialogBuilder = context.createIconAlertDialogBuilderFromIconProvider()
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		// The reaction-users layout is reused with its list hidden, leaving only the emoji header
		// that the delegate fills in.
		val view = inflater.inflate(CoreResources.layout.dialog_emoji_reaction_users, null)
		view.findViewById<MyDialogListView>(CoreResources.id.list)!!.visibility = View.GONE
		ShowEmojiReactionUsersPresenterDelegate(f).prepareEmojiReaction(context, view, emojiReaction)

		dialogBuilder.setView(view)

        // メッセージ選択
		var ok = "OK"
		var showCancel = true
        val canReact = note.myReaction.isNullOrEmpty()
        // Checking "mine" first keeps your own reaction removable even though myReaction is then
        // non-empty.
        if (emojiReaction.me == true) {
			dialogBuilder.setMessage(PublicResourceIds.string.delete_emoji_reaction_confirm)
			ok = f.getString(PublicResourceIds.string.delete_emoji_reaction)
		} else if (!canReact) {
			// In the informational branches the label stays "OK" and Cancel is hidden, so the
			// dialog can only be dismissed.
			dialogBuilder.setMessage(PublicResourceIds.string.already_emoji_reactioned)
			showCancel = false
		} else if (emojiReaction.domain == null) {
			dialogBuilder.setMessage(PublicResourceIds.string.put_emoji_reaction_confirm)
			ok = f.getString(PublicResourceIds.string.put_emoji_reaction)
		} else {
			dialogBuilder.setMessage(PublicResourceIds.string.cannot_add_remote_emoji_reaction)
			showCancel = false
		}

        logger.dd {
            "showEmojiReactionConfirmDialog: ${noteOrRenote.id}, ${note.id}, $emojiName, $emojiReaction, $ok, $showCancel"
        }

        // ダイアログ生成
		val dialog = dialogBuilder.create()

        // キャンセルボタン
		view.findViewById<Button>(CoreResources.id.cancel_button)!!.apply {
			visibility = if (showCancel) View.VISIBLE else View.GONE
			setOnClickListener {
				dialog.dismiss()
			}
		}

		// OKボタン
		view.findViewById<Button>(CoreResources.id.ok_button)!!.apply {
			visibility = View.VISIBLE
			text = ok
			setOnClickListener {
                // The action is started before the dialog is dismissed.
                onConfirm()
                dialog.dismiss()
			}
		}

        // ダイアログ表示
        dialog.show()
	}

    /**
     * Entry point for an emoji chosen from a picker rather than an existing reaction; this path
     * only ever adds.
     */
    fun showNewEmojiReactionConfirmDialogIfNeeded(
        noteOrRenote: Note,
        selectedEmoji: String,
        customEmoji: Boolean,
        reloadTargetId: String
    ) {
        // 非同期処理
        val note = noteOrRenote.getRenotedNoteOrNote()
        f.viewLifecycleOwner.lifecycleScope.launch {
            // A custom emoji blobcat becomes ":blobcat@.:", while a Unicode emoji is passed
            // through unchanged.
            val misskeyCustomEmojiCodeOrUnicodeEmoji = if (customEmoji) ":${selectedEmoji}@.:" else selectedEmoji

            // 確認ダイアログを表示しない設定の場合、ダイアログ無し
            if (!TPConfig.showEmojiReactionConfirmDialog.value) {
                // 絵文字リアクション追加
                MkyEmojiReactionPresenter(f).startPutEmojiReaction(note, misskeyCustomEmojiCodeOrUnicodeEmoji, reloadTargetId)
                return@launch
            }

            // まず絵文字リアクションを生成
            val emojiReaction = if (!customEmoji) {
                // 標準絵文字
                EmojiReaction(selectedEmoji, 0, null, null, null, null, null, null)
            } else {
                // Misskeyカスタム絵文字
                val misskeyCachedEmojiList =
                       f.viewModel.misskeyCachedEmojiMap
                        ?: MkyEmojisRepository(logger, f.pagerFragmentViewModel.tabAccountInstanceName)
                            .loadEmojisAsMap()
                // The lookup uses the bare name, not the coded form.
                val misskeyEmoji = misskeyCachedEmojiList?.get(selectedEmoji)
                if (misskeyEmoji == null) {
                    Toast.makeText(f.fennoRiaActivity, "emoji reaction not found[$misskeyCustomEmojiCodeOrUnicodeEmoji]", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                // The same emoji URL is passed in two argument positions.
                EmojiReaction(selectedEmoji, 0, null, misskeyEmoji.url, misskeyEmoji.url, null, null, null)
            }

            // 絵文字リアクション確認ダイアログを表示する
            showEmojiReactionConfirmDialogIn(f.fennoRiaActivity!!, noteOrRenote, note, selectedEmoji, emojiReaction) {
                MkyEmojiReactionPresenter(f).startPutEmojiReaction(note, misskeyCustomEmojiCodeOrUnicodeEmoji, reloadTargetId)
            }
        }
    }

}
