/*
 * Handles a tap on an emoji reaction in a Mastodon timeline by removing or adding the reaction
 * right away or by asking first in a dialog. showEmojiReactionConfirmDialogIfNeeded resolves the
 * boosted status, finds the tapped reaction by name and reads
 * TPConfig.showEmojiReactionConfirmDialog. If confirmation is off and the reaction is the user's
 * own or can still be added, it acts at once; otherwise it falls through to
 * showEmojiReactionConfirmDialogIn. Both paths make the same choice: remove when me is true, else
 * put only if the instance checker allows more reactions.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.common.ui.view.MyDialogListView
import com.fennoria.domain_fediverse.getBoostedStatusOrStatus
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_mst_timeline_fragment.MstTimelineFragment
import com.fennoria.pf_mst_timeline_fragment.R
import com.fennoria.shared_core.TPConfig
import kotlinx.coroutines.launch
import mastodon4j.api.entity.EmojiReaction
import mastodon4j.api.entity.Status

class ShowMstEmojiReactionDirectActionConfirmDialogPresenter(private val f: MstTimelineFragment) {
    private val logger by lazy { f.logger }

    /**
     * status is the timeline entry, possibly a boost, whose object and id go to
     * MstEmojiReactionPresenter, while targetStatus is the status whose reactions are checked.
     */
    suspend fun showEmojiReactionConfirmDialogIn(
        activity: Context,
        status: Status,
        targetStatus: Status,
        emojiName: String,
        emojiReaction: EmojiReaction,
    ) {
        val builder = createIconAlertDialogBuilderFromIconProvider(activity)

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_emoji_reaction_users, null)
        (dialogView.findViewById<View>(R.id.list) as MyDialogListView).visibility = View.GONE

        val presenter = ShowEmojiReactionUsersPresenterDelegate(f)
        presenter.prepareEmojiReaction(activity, dialogView, emojiReaction)
        builder.setView(dialogView)

        val okButtonLabel: String
        val okEnabled: Boolean
        val checker = newMstInstanceCompatChecker(f)
        // Computed once and captured by the OK listener, so a click acts on the result of the
        // check made when the dialog was built.
        val ableToAdd = checker.isAbleToAddMoreEmojiReactions(targetStatus)
        // me is nullable, and null counts as not the user's own reaction, so it goes to the add
        // branch.
        if (emojiReaction.me == true) {
            builder.setMessage(R.string.delete_emoji_reaction_confirm)
            okButtonLabel = f.getString(R.string.delete_emoji_reaction)
            okEnabled = true
        } else {
            if (!ableToAdd) {
                builder.setMessage(R.string.already_emoji_reactioned)
                okButtonLabel = "OK"
                // This case only informs: the cancel button is hidden below, and the OK listener
                // takes neither branch, so it just dismisses.
                okEnabled = false
            } else {
                builder.setMessage(R.string.put_emoji_reaction_confirm)
                okButtonLabel = f.getString(R.string.put_emoji_reaction)
                okEnabled = true
            }
        }
        logger.dd("showEmojiReactionConfirmDialog: ${status.id}, ${targetStatus.id}, " +
            "$emojiName, $emojiReaction, $okButtonLabel, $okEnabled")

        val alertDialog = builder.create()
        (dialogView.findViewById<View>(R.id.cancel_button) as Button).apply {
            // Cancel appears only when OK performs an action; otherwise a second button would do
            // the same thing.
            visibility = if (okEnabled) View.VISIBLE else View.GONE
            setOnClickListener { alertDialog.dismiss() }
        }
        (dialogView.findViewById<View>(R.id.ok_button) as Button).apply {
            visibility = View.VISIBLE
            text = okButtonLabel
            setOnClickListener {
                if (emojiReaction.me == true) {
                    MstEmojiReactionPresenter(f)
                        .startRemoveEmojiReaction(status, emojiReaction, status.id)
                } else if (ableToAdd) {
                    // another domain: name@domain
                    if (emojiReaction.domain != null) {
                        MstEmojiReactionPresenter(f)
                            .startPutEmojiReaction(status, "${emojiReaction.name}@${emojiReaction.domain}", status.id)
                    } else {
                        MstEmojiReactionPresenter(f)
                            .startPutEmojiReaction(status, emojiReaction.name, status.id)
                    }
                }
                // Dismissed in every case, including the informational one.
                alertDialog.dismiss()
            }
        }
        alertDialog.show()
    }

    // do the action directly or display confirm dialog
    fun showEmojiReactionConfirmDialogIfNeeded(statusOrBoost: Status, emojiName: String) {
        // Nothing happens when the fragment has no activity.
        val activity = f.fennoRiaActivity ?: return
        // Launched in the view lifecycle scope, so the work is cancelled if the fragment's view is
        // destroyed.
        f.viewLifecycleOwner.lifecycleScope.launch {
            val targetStatus = statusOrBoost.getBoostedStatusOrStatus()
            // Takes the first reaction on the boosted or plain status whose name equals emojiName
            // exactly.
            val emojiReaction = targetStatus.emojiReactions.find { it.name == emojiName }
            if (emojiReaction == null) {
                Toast.makeText(activity, "emoji reaction not found[${emojiName}]", Toast.LENGTH_SHORT).show()
                return@launch
            }
            // When confirmation is off but the reaction is not the user's own and cannot be added,
            // neither when branch matches, so the dialog still opens to show the already-reacted
            // message.
            if (!TPConfig.showEmojiReactionConfirmDialog.value) {
                val checker = newMstInstanceCompatChecker(f)
                when {
                    emojiReaction.me == true -> {    // delete reaction
                        MstEmojiReactionPresenter(f)
                            .startRemoveEmojiReaction(statusOrBoost, emojiReaction, statusOrBoost.id)
                        return@launch
                    }
                    checker.isAbleToAddMoreEmojiReactions(targetStatus) -> {  // put reaction
                        // another domain: name@domain
                        if (emojiReaction.domain != null) {
                            MstEmojiReactionPresenter(f)
                                .startPutEmojiReaction(statusOrBoost, "${emojiReaction.name}@${emojiReaction.domain}", statusOrBoost.id)
                        } else {
                            MstEmojiReactionPresenter(f)
                                .startPutEmojiReaction(statusOrBoost, emojiReaction.name, statusOrBoost.id)
                        }
                        return@launch
                    }
                }
            }
            showEmojiReactionConfirmDialogIn(activity, statusOrBoost, targetStatus, emojiName, emojiReaction)
        }
    }
}
