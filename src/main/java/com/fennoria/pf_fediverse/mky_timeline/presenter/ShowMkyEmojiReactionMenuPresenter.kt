/*
 * Shows a dialog listing a Misskey note's existing reactions, converted to Mastodon-style
 * EmojiReaction items, and lets the user act on them. Tapping one of your own reactions removes
 * it. Tapping another local reaction adds the same one, unless you have already reacted. The
 * second callback on each item shows the users behind that reaction. An add button, or
 * startEmojiReactionOrShowMenu when the note has no reactions, opens the custom emoji picker
 * through the fragment's launcher.
 */
package com.fennoria.pf_fediverse.mky_timeline.presenter

import android.content.Context
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import com.fennoria.core_fediverse.MkyUtil
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPIcons
import com.fennoria.domain_fediverse.FediverseDBCache
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_fediverse.mky_timeline.MkyTimelineFragment
import com.fennoria.pf_fediverse.mst_timeline.presenter.EmojiReactionItem
import com.fennoria.pf_fediverse.mst_timeline.presenter.EmojiReactionMenuPresenterDelegate
import com.fennoria.pf_fediverse.mst_timeline.presenter.EmojiReactionedUsersContainer
import com.fennoria.public_resource.R
import mastodon4j.api.entity.EmojiReaction
import misskey4j.entity.Note
import org.koin.core.component.KoinComponent

class ShowMkyEmojiReactionMenuPresenter(
    private val f: MkyTimelineFragment
) : KoinComponent {
    /**
     * Item and button callbacks dismiss this dialog; it is assigned at create time before show, so
     * those callbacks only run after it is set.
     */
    private lateinit var mDialog: IconAlertDialog
    private val logger = f.logger
    /**
     * One container per presenter, passed to every reacted-users lookup made from this dialog.
     */
    private val emojiReactionedUsersContainer = EmojiReactionedUsersContainer()

    suspend fun showEmojiReactionMenu(mkyNote: Note, reloadTargetId: String) {
        logger.dd { "start" }
        val context = f.requireContext()
        // Any non-empty own reaction counts as already reacted: it hides the add button and makes
        // tapping someone else's reaction show a toast.
        val alreadyReactioned = mkyNote.myReaction.isNullOrEmpty().not()
        val builder = createIconAlertDialogBuilderFromIconProvider(context)
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(com.fennoria.core.R.layout.dialog_emoji_reactions, null)

        // Dialog 設定 ------------------------------------------------------------------
        builder.setTitle(R.string.menu_emoji_reaction)

        // List View設定
        val customEmojiMap = f.viewModel.misskeyCachedEmojiMap
        // Reactions are converted with the view model's cached custom emoji map, so custom emoji
        // can resolve for display.
        val emojiReactionList: List<EmojiReaction> = MkyUtil.convertToMastodonEmojiReactions(mkyNote, customEmojiMap, logger)
        val items: ArrayList<EmojiReactionItem> = arrayListOf()
        for (emojiRect in emojiReactionList) {
            items.add(
                EmojiReactionItem(
                    emojiRect,
                    { emojiReaction ->
                        logger.ii("emojiReaction:[$emojiReaction]")
                        // A null "me" is treated as not your own reaction.
                        val isMyEmojiReaction = emojiReaction.me ?: false
                        if (isMyEmojiReaction) {
                            // リアクション取り消しメニュー
                            MkyEmojiReactionPresenter(f).startRemoveEmojiReaction(mkyNote, emojiReaction, reloadTargetId)
                            mDialog.dismiss()
                        } else {
                            // リアクション追加メニュー
                            if (alreadyReactioned) {
                                logger.ii("既に絵文字リアクションを付けている or 上限超過なので付けられない")
                                Toast.makeText(f.activity, R.string.already_emoji_reactioned, Toast.LENGTH_SHORT).show()
                                // Returning from the lambda only ends this tap; the dialog stays
                                // open so the user can pick something else.
                                return@EmojiReactionItem
                            } else if (emojiReaction.domain != null) {
                                // リモートの絵文字リアクション
                                logger.ii("Misskey ではリモートの絵文字リアクションに便乗できない")
                                Toast.makeText(f.activity, R.string.cannot_add_remote_emoji_reaction, Toast.LENGTH_SHORT).show()
                                // Remote reactions (non-null domain) cannot be reused, so again
                                // the dialog is left open.
                                return@EmojiReactionItem
                            } else {
                                // 同じ絵文字リアクション追加
                                val reaction = ":" + emojiReaction.name + "@.:"
                                MkyEmojiReactionPresenter(f).startPutEmojiReaction(mkyNote, reaction, reloadTargetId)
                                mDialog.dismiss()
                            }
                        }
                    },
                    { emojiReaction ->
                        ShowMkyEmojiReactionUsersPresenter(f).showEmojiReactionUsers(mkyNote, emojiReaction, emojiReactionedUsersContainer)
                    }
                )
            )
        }
        EmojiReactionMenuPresenterDelegate(f).prepareListViewLayout(dialogView, context, items)
        val addEmojiReactionButtonLabel = R.string.menu_emoji_reaction_add
        dialogView.findViewById<Button>(com.fennoria.core.R.id.add_reaction_button)!!.apply {
            if (alreadyReactioned.not()) {
                visibility = View.VISIBLE
                // The non-null assertion throws if the icon resource cannot be loaded.
                val drawable = ResourcesCompat.getDrawable(f.resources, TPIcons.emojiReactionDrawableRes, null)!!
                setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
                // The leading space separates the label from the icon drawn on the left.
                text = SpannableStringBuilder().apply {
                    append(" ")
                    append(f.getString(addEmojiReactionButtonLabel))
                }
                setOnClickListener {
                    startEmojiReactionPicker(mkyNote, reloadTargetId)
                    mDialog.dismiss()
                }
            } else {
                visibility = View.GONE
            }
        }

        builder.setView(dialogView)
        // The dialog must be created before the OK listener below, since that listener captures
        // mDialog.
        mDialog = builder.create()
        dialogView.findViewById<Button>(com.fennoria.core.R.id.ok_button)!!.setOnClickListener {
            mDialog.dismiss()
        }

        mDialog.show()
    }

    suspend fun startEmojiReactionOrShowMenu(
        statusOrNote: Note,
        reloadTargetId: String
    ) {
        // リアクションがない場合は選択メニューの代わりにピッカーを開く
        if (statusOrNote.reactions.isNullOrEmpty()) {
            // With no reactions to list, the menu would be empty, so the picker opens directly.
            startEmojiReactionPicker(statusOrNote, reloadTargetId)
        } else {
            showEmojiReactionMenu(statusOrNote, reloadTargetId)
        }
    }

    // 絵文字リアクション・ピッカーを起動する
    fun startEmojiReactionPicker(note: Note, reloadTargetId: String) {
        with(f) {
            val intent = activityProvider.createCustomEmojiPickerActivityIntent(
                requireContext(),
                tabAccountIdWIN.instanceName,
                ServiceType.Misskey,
            )
            // The flag tells the picker to return a single emoji for a reaction.
            intent.putExtra("one_emoji_reaction_select_mode", true)
            // ピッカーから戻った後に参照できるようにキャッシュに入れておく
            FediverseDBCache.sMkyNoteCache.put(note.id, note)
            // The note id and reload target are registered before launch so the picker result can
            // be applied to the right note and row.
            misskeyFragmentViewModel.emojiPickerDelegate.prepareEmojiReactionPicker(note.id, reloadTargetId)
            emojiReactionPickerLauncher.launch(intent)
        }
    }
}
