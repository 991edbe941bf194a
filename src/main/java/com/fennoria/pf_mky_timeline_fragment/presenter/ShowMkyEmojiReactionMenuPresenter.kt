/*
 * Shows the emoji reactions of a Misskey note in a dialog, or opens the emoji picker straight away
 * when the note has no reactions. startEmojiReactionOrShowMenu picks between the two paths.
 * showEmojiReactionMenu converts the note's reactions to Mastodon-style items. A tap on an item
 * adds or removes a reaction through MkyEmojiReactionPresenter, and a tap on its count lists the
 * users who reacted. Every handler dismisses the shared mDialog, which is assigned just before the
 * dialog is shown. The picker path caches the note and records the target ids on the fragment's
 * picker delegate before it launches.
 */
package com.fennoria.pf_mky_timeline_fragment.presenter

import android.content.Context
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import com.fennoria.db_api.DBCache
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.mst_core.MkyUtil
import com.fennoria.pf_mky_timeline_fragment.MkyTimelineFragment
import com.fennoria.pf_mst_timeline_fragment.R
import com.fennoria.pf_mst_timeline_fragment.presenter.EmojiReactionItem
import com.fennoria.pf_mst_timeline_fragment.presenter.EmojiReactionMenuPresenterDelegate
import com.fennoria.pf_mst_timeline_fragment.presenter.EmojiReactionedUsersContainer
import misskey4j.entity.Note
import org.koin.core.component.KoinComponent

/**
 * The presenter holds the most recently created dialog in mDialog, so the handlers of a later menu
 * dismiss only that later dialog.
 */
class ShowMkyEmojiReactionMenuPresenter(private val f: MkyTimelineFragment) : KoinComponent {
    private val logger = f.logger

    /**
     * The fragment must be attached, since requireContext throws otherwise; adding a reaction is
     * offered only while the note has no reaction of the current user.
     */
    suspend fun showEmojiReactionMenu(
        note: Note,
        reloadTargetId: String
    ) {
        logger.dd("start")

        val context = f.requireContext()

        // 絵文字リアクションしている？
        val myReaction = note.myReaction

        // 絵文字リアクション追加可能かどうか
        val ableToAddMoreEmojiReactions = myReaction.isNullOrEmpty()

        // 表示処理
        val builder = context.createIconAlertDialogBuilderFromIconProvider()
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_emoji_reactions, null)
        builder.setTitle(R.string.menu_emoji_reaction)

        // 絵文字リアクションリスト
        val emojiReactions = MkyUtil.convertToMastodonEmojiReactions(note, f.viewModel.misskeyCachedEmojiMap)

        // リスト表示
        val emojiReactionItems = mutableListOf<EmojiReactionItem>()
        emojiReactions.forEach { emojiReaction ->
            emojiReactionItems.add(
                EmojiReactionItem(
                    emojiReaction = emojiReaction,
                    onClickContent = { emojiReaction ->
                        logger.ii("emojiReaction:[$emojiReaction]")
                        val myReactionToThis = (emojiReaction.me == true)
                        if (!myReactionToThis) {
                            // A reaction the user has not made can be added only when the user has
                            // no reaction yet and the reaction is local, meaning domain is null.
                            if (ableToAddMoreEmojiReactions && emojiReaction.domain == null) {
                                // 絵文字リアクション追加可能 (リモートのものは追加できない...Misskey側の制限)
                                val actualShortCode = ":${emojiReaction.name}@.:"
                                // The short code is built as colon, name, "@.", colon, so the name
                                // blob gives ":blob@.:".
                                MkyEmojiReactionPresenter(f).startPutEmojiReaction(
                                    note,
                                    actualShortCode,
                                    reloadTargetId
                                )
                                // mDialog is lateinit, and this runs only after a click, by which
                                // time the assignment below has happened.
                                mDialog.dismiss()
                            } else {
                                // When both conditions fail, the already-reacted message wins over
                                // the remote-emoji message.
                                val message =
                                    if (!ableToAddMoreEmojiReactions) {
                                        logger.ii("既に絵文字リアクションを付けている or 上限超過なので付けられない")
                                        R.string.already_emoji_reactioned
                                    } else {
                                        logger.ii("Misskey ではリモートの絵文字リアクションに便乗できない")
                                        R.string.cannot_add_remote_emoji_reaction
                                    }
                                Toast.makeText(f.activity, message, Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            // 既に絵文字リアクション済み
                            MkyEmojiReactionPresenter(f).startRemoveEmojiReaction(
                                note,
                                emojiReaction,
                                reloadTargetId
                            )
                            // Tapping the user's own reaction removes it instead, whatever the
                            // local or remote state of that reaction.
                            mDialog.dismiss()
                        }
                    },
                    onClickCount = { emojiReaction ->
                        ShowMkyEmojiReactionUsersPresenter(f).showEmojiReactionUsers(
                            note,
                            emojiReaction,
                            emojiReactionedUsersContainer
                        )
                    }
                )
            )
        }

        // The delegate binds the built items into the list inside dialogView, which has to happen
        // before the view is attached to the builder.
        EmojiReactionMenuPresenterDelegate(f).prepareListViewLayout(dialogView, context, emojiReactionItems)

        // 「絵文字リアクションを追加」ボタンを設定
        val addReactionBtn = dialogView.findViewById<Button>(R.id.add_reaction_button)
        if (ableToAddMoreEmojiReactions) {
            addReactionBtn.visibility = View.VISIBLE
            // The non-null assertion throws if the icon resource cannot be loaded.
            val drawable = ResourcesCompat.getDrawable(f.resources, TPIcons.getEmojiReactionDrawableRes(), null)!!
            addReactionBtn.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
            val sb = SpannableStringBuilder()
            sb.append(" ") // 先頭にスペース追加 (for drawableLeft)
            sb.append(f.getString(R.string.menu_emoji_reaction_add))
            addReactionBtn.text = sb
            addReactionBtn.setOnClickListener {
                startEmojiReactionPicker(note, reloadTargetId)
                mDialog.dismiss()
            }
        } else {
            // GONE rather than INVISIBLE, so the hidden button takes no space in the layout.
            addReactionBtn.visibility = View.GONE
        }

        builder.setView(dialogView)

        // This must be assigned before show() and before any click, or the dismiss calls above
        // would throw on the uninitialized lateinit.
        mDialog = builder.create()

        // ok ボタンを設定
        dialogView.findViewById<Button>(R.id.ok_button).setOnClickListener { mDialog.dismiss() }

        // ダイアログ表示
        mDialog.show()
    }

    private lateinit var mDialog: IconAlertDialog

    /**
     * With null or empty reactions there is no menu to show, so the picker opens directly.
     */
    suspend fun startEmojiReactionOrShowMenu(note: Note, reloadTargetId: String) {
        val reactions = note.reactions
        if (reactions.isNullOrEmpty()) {
            startEmojiReactionPicker(note, reloadTargetId)
        } else {
            showEmojiReactionMenu(note, reloadTargetId)
        }
    }

    fun startEmojiReactionPicker(note: Note, reloadTargetId: String) {
        val intent = f.activityProvider.createCustomEmojiPickerActivityIntent(
            activity = f.requireContext(),
            instanceName = f.tabAccountIdWIN.instanceName,
            serviceType = ServiceType.Misskey
        )
        // This extra asks the picker to select a single emoji as a reaction.
        intent.putExtra("one_emoji_reaction_select_mode", true)
        // The note is cached under its id, and both ids are set on the delegate before the launch,
        // so they are already in place when the picker result comes back.
        DBCache.sMkyNoteCache.put(note.id, note)
        f.emojiPickerDelegate.setEmojiReactionTargetStatusId(note.id)
        f.emojiPickerDelegate.setEmojiReactionReloadTargetId(reloadTargetId)
        f.emojiReactionPickerLauncher.launch(intent)
    }

    /**
     * One container is shared by every count tap in this presenter instance.
     */
    private val emojiReactionedUsersContainer = EmojiReactionedUsersContainer()

}
