/*
 * Shows a dialog listing a Mastodon status's existing emoji reactions, or opens an emoji picker
 * when the status has none. Tapping a reaction either removes the user's own reaction or adds the
 * same emoji, and both go through MstEmojiReactionPresenter. Tapping a reaction's user list opens
 * ShowMstEmojiReactionUsersPresenter, which shares one EmojiReactionedUsersContainer across calls.
 * The picker path caches the status and records its id and the reload target on the fragment's
 * emojiPickerDelegate before launching the picker activity.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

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
import com.fennoria.pf_mst_timeline_fragment.MstTimelineFragment
import com.fennoria.pf_mst_timeline_fragment.R
import mastodon4j.api.entity.Status
import org.koin.core.component.KoinComponent

class ShowMstEmojiReactionMenuPresenter(
    private val f: MstTimelineFragment
) : KoinComponent {
    private val logger = f.logger

    private val emojiReactionedUsersContainer = EmojiReactionedUsersContainer()

    lateinit var mDialog: IconAlertDialog

    suspend fun showEmojiReactionMenu(
        status: Status,
        canEmojiReaction: Boolean,
        reloadTargetId: String,
    ) {
        logger.dd("start")

        val context = f.requireContext()
        val compatChecker = f.newMstInstanceCompatChecker()
        // This is evaluated once when the menu opens, and every click handler and the add button
        // reuse that same result.
        val ableToAddMoreEmojiReactions = compatChecker.isAbleToAddMoreEmojiReactions(status)

        // ダイアログの作成
        val builder = createIconAlertDialogBuilderFromIconProvider(context)
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_emoji_reactions, null)
        builder.setTitle(R.string.menu_emoji_reaction)


        val emojiList = mutableListOf<EmojiReactionItem>()
        status.emojiReactions.forEach { emojiReaction ->
            emojiList.add(
                EmojiReactionItem(
                    emojiReaction = emojiReaction,
                    onReactionClick = { emojiReaction ->
                        logger.ii("emojiReaction:[$emojiReaction], canEmojiReaction[$canEmojiReaction]")
                        if (canEmojiReaction) {
                            // Comparing with true treats a null me flag the same as false, so such
                            // a reaction is added rather than removed.
                            if (emojiReaction.me == true) {
                                // すでに付けている → 取り消し
                                MstEmojiReactionPresenter(f).startRemoveEmojiReaction(
                                    status,
                                    emojiReaction,
                                    reloadTargetId,
                                )
                            } else {
                                // まだ付けていない → 追加

                                if (!ableToAddMoreEmojiReactions) {
                                    logger.ii("既に絵文字リアクションを付けている or 上限超過なので付けられない")
                                    Toast.makeText(
                                        f.activity,
                                        R.string.already_emoji_reactioned,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    // This returns only from the click lambda, so the dialog stays
                                    // open after the toast.
                                    return@EmojiReactionItem
                                }

                                val emojiForEmojiReaction = if (emojiReaction.domain != null) {
                                    emojiReaction.name + "@" + emojiReaction.domain
                                } else {
                                    emojiReaction.name
                                }

                                MstEmojiReactionPresenter(f).startPutEmojiReaction(
                                    status,
                                    emojiForEmojiReaction,
                                    reloadTargetId
                                )
                            }
                            // The dialog closes only when reactions are allowed; otherwise a tap
                            // just logs and the menu stays open.
                            mDialog.dismiss()
                        }
                    },
                    onReactionUsersClick = { emojiReaction ->
                        ShowMstEmojiReactionUsersPresenter(f).showEmojiReactionUsers(
                            status,
                            emojiReaction,
                            emojiReactionedUsersContainer
                        )
                    }
                )
            )
        }
        val listAdapter = EmojiReactionMenuPresenterDelegate(f)
        listAdapter.prepareListViewLayout(dialogView, context, emojiList)

        // 絵文字リアクション追加ボタンの表示
        val addReactionButton = dialogView.findViewById<Button>(R.id.add_reaction_button)
        // The add button appears only when both conditions hold, for example canEmojiReaction true
        // but the add limit reached hides it.
        if (canEmojiReaction && ableToAddMoreEmojiReactions) {
            addReactionButton.visibility = View.VISIBLE
            val drawable = ResourcesCompat.getDrawable(f.resources, TPIcons.emojiReactionDrawableRes, null)!!
            addReactionButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
            // The leading space separates the compound drawable from the label text.
            val sb = SpannableStringBuilder()
            sb.append(" ")
            sb.append(f.getString(R.string.menu_emoji_reaction_add))
            addReactionButton.text = sb
            addReactionButton.setOnClickListener {
                startEmojiReactionPicker(status, reloadTargetId)
                mDialog.dismiss()
            }
        } else {
            addReactionButton.visibility = View.GONE
        }

        // The view has to be attached to the builder before create, because the built dialog does
        // not pick up later builder changes.
        builder.setView(dialogView)
        mDialog = builder.create()

        // The OK button only dismisses the dialog, so closing with it changes no reactions.
        val okButton = dialogView.findViewById<Button>(R.id.ok_button)
        okButton.setOnClickListener {
            // キャンセル
            mDialog.dismiss()
        }

        // ダイアログの表示
        mDialog.show()
    }

    suspend fun startEmojiReactionOrShowMenu(status: Status, canEmojiReaction: Boolean, reloadTargetId: String) {
        // When the status has no reactions, there is nothing to list, so the picker opens
        // directly.
        if (status.emojiReactions.isEmpty()) {
            startEmojiReactionPicker(status, reloadTargetId)
        } else {
            showEmojiReactionMenu(status, canEmojiReaction, reloadTargetId)
        }
    }

    fun startEmojiReactionPicker(status: Status, reloadTargetId: String) {
        val customEmojiPickerIntent = f.activityProvider.createCustomEmojiPickerActivityIntent(
            f.requireContext(),
            f.tabAccountIdWIN.instanceName,
            ServiceType.Mastodon,
        )
        // This extra puts the picker into one-emoji selection mode.
        customEmojiPickerIntent.putExtra("one_emoji_reaction_select_mode", true)
        // The status is cached under its id, and both target ids are stored on the delegate before
        // the picker is launched.
        DBCache.sMstStatusCache.put(status.id, status)
        f.emojiPickerDelegate.setEmojiReactionTargetStatusId(status.id)
        f.emojiPickerDelegate.setEmojiReactionReloadTargetId(reloadTargetId)
        f.emojiReactionPickerLauncher.launch(customEmojiPickerIntent)
    }
}
