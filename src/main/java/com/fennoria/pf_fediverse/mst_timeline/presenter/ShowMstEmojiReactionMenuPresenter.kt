/*
 * Builds and shows a dialog that lists the emoji reactions on a Mastodon status. Each reaction
 * becomes an EmojiReactionItem holding two lambdas: one removes the user's own reaction or adds
 * the same emoji, and the other shows who reacted. EmojiReactionMenuPresenterDelegate lays these
 * items out in the dialog view. The shared mDialog field is assigned only after the items and
 * buttons are wired, and the listeners read it only when clicked. Adding a new emoji goes through
 * startEmojiReactionPicker, which caches the status and registers it with the fragment's view
 * model before launching the picker activity.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import android.content.Context
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPIcons
import com.fennoria.domain_fediverse.FediverseDBCache
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.TimelineViewModel
import com.fennoria.pf_fediverse.mst_timeline.MastodonFragmentViewModel
import com.fennoria.public_resource.R
import jp.quasatro.util.MyLogger
import mastodon4j.api.entity.EmojiReaction
import mastodon4j.api.entity.Status
import org.koin.core.component.KoinComponent

class ShowMstEmojiReactionMenuPresenter(
    private val f: PagerFragmentImpl,
    private val viewModel: TimelineViewModel
) : KoinComponent {
    /**
     * Assigned in showEmojiReactionMenu after the list and buttons are set up; the click lambdas
     * read it at click time, by which point it has been created and shown.
     */
    private lateinit var mDialog: IconAlertDialog
    /**
     * One instance is handed to every users-list call, so all reactions and all menu openings from
     * this presenter share it.
     */
    private val emojiReactionedUsersContainer = EmojiReactionedUsersContainer()
    private val logger: MyLogger = viewModel.logger

    /**
     * 絵文字リアクションのメニューを表示
     */
    suspend fun showEmojiReactionMenu(status: Status, canEmojiReaction: Boolean, reloadTargetId: String) {
        logger.dd { "start" }
        val activity = f.requireContext()

        val instanceChecker = f.newMstInstanceCompatChecker()
        // Computed once per menu; this single result controls both the add path for each item and
        // whether the add button is shown.
        val canReactionAdditional = instanceChecker.isAbleToAddMoreEmojiReactions(status)

        val builder = createIconAlertDialogBuilderFromIconProvider(activity)
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout: View = inflater.inflate(com.fennoria.core.R.layout.dialog_emoji_reactions, null)
        builder.setTitle(R.string.menu_emoji_reaction)
        val menuItems = status.emojiReactions
            .map { emojiReaction ->
                val selectListener = selectListener@{ reaction: EmojiReaction ->
                    logger.ii("emojiReaction:[$reaction], canEmojiReaction[${canEmojiReaction}]")
                    // With reactions disabled, tapping an item does nothing and the dialog stays
                    // open, while the users listener still works.
                    if (!canEmojiReaction) return@selectListener

                    // me is nullable, so the comparison with true treats a null as not yet
                    // reacted.
                    if (reaction.me == true) {
                        // 既に自分がリアクション済み→自分のリアクションを削除
                        MstEmojiReactionPresenter(f, viewModel).startRemoveEmojiReaction(status, reaction, reloadTargetId)
                        mDialog.dismiss()
                    } else {
                        // 自分はまだリアクションしてない
                        if (canReactionAdditional) {
                            // 追加できるので追加
                            if (reaction.domain != null) {
                                // ユーザー定義絵文字の場合は、domainを追加
                                MstEmojiReactionPresenter(f, viewModel).startPutEmojiReaction(status, "${reaction.name}@${reaction.domain}", reloadTargetId)
                            } else {
                                // 標準絵文字の場合は名称のみ指定
                                MstEmojiReactionPresenter(f, viewModel).startPutEmojiReaction(status, reaction.name, reloadTargetId)
                            }
                            mDialog.dismiss()
                        } else {
                            // The dialog is not dismissed on this path, so the user stays in the
                            // menu after the toast.
                            logger.ii("既に絵文字リアクションを付けている or 上限超過なので付けられない")
                            Toast.makeText(f.activity, R.string.already_emoji_reactioned, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                val showUsersListener = { reaction: EmojiReaction ->
                    ShowMstEmojiReactionUsersPresenter(f).showEmojiReactionUsers(status, reaction, emojiReactionedUsersContainer)
                }
                EmojiReactionItem(emojiReaction, selectListener, showUsersListener)
            }
        EmojiReactionMenuPresenterDelegate(f).also { delegate ->
            delegate.prepareListViewLayout(
                layout, activity, menuItems)
        }

        val addEmojiReactionButton = layout.findViewById<Button>(com.fennoria.core.R.id.add_reaction_button)!!.apply {
            // The button is visible only when both flags are true; if either is false it is set to
            // GONE and gets no click listener.
            if (canEmojiReaction && canReactionAdditional) {
                this.visibility = View.VISIBLE
                // アイコン＋文字列
                val drawable = ResourcesCompat.getDrawable(
                    f.resources,
                    TPIcons.emojiReactionDrawableRes,
                    null
                )!!
                setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
                // The leading space separates the label from the drawable set on its left.
                text = SpannableStringBuilder().apply {
                    append(" ")
                    append(f.getString(R.string.menu_emoji_reaction_add))
                }
                this.setOnClickListener {
                    startEmojiReactionPicker(status, reloadTargetId)
                    mDialog.dismiss()
                }
            } else {
                // 追加ボタンを表示しない
                this.visibility = View.GONE
            }
        }

        builder.setView(layout)
        // The view must be set on the builder before create so the built dialog contains the
        // inflated layout.
        mDialog = builder.create()

        // OKボタンが押されたときの処理
        val okButton = layout.findViewById<Button>(com.fennoria.core.R.id.ok_button)!!
        okButton.setOnClickListener {
            mDialog.dismiss()
        }

        // SHOW
        mDialog.show()
    }

    /**
     * 絵文字リアクションメニューを表示 or 絵文字リアクションピッカーを表示
     */
    suspend fun startEmojiReactionOrShowMenu(status: Status, canEmojiReaction: Boolean, reloadTargetId: String) {
        // With no reactions the menu would be an empty list, so the picker opens directly instead.
        if (status.emojiReactions.isNotEmpty()) { // 既に絵文字リアクションが付いているのでメニューを表示
            showEmojiReactionMenu(status, canEmojiReaction, reloadTargetId)
        } else {
            startEmojiReactionPicker(status, reloadTargetId)
        }
    }

    /**
     * 絵文字リアクションピッカーを表示
     */
    fun startEmojiReactionPicker(status: Status, reloadTargetId: String) {
        val activityProvider = f.activityProvider
        val context = f.requireContext()
        val instanceName = f.tabAccountIdWIN.instanceName
        val intent = activityProvider.createCustomEmojiPickerActivityIntent(
            context, instanceName, ServiceType.Mastodon)
        // Adds a boolean extra, set to true, that the picker activity can read from its intent.
        intent.putExtra("one_emoji_reaction_select_mode", true)
        // The status is cached under its id, the same id passed to prepareEmojiReactionPicker
        // below.
        FediverseDBCache.sMstStatusCache.put(status.id, status)

        (f.mastodonFragmentViewModel as MastodonFragmentViewModel)
            .emojiPickerDelegate.prepareEmojiReactionPicker(status.id, reloadTargetId)

        // Launched only after the cache and the delegate are prepared, so both are in place before
        // the picker returns a result.
        f.emojiReactionPickerLauncher.launch(intent)
    }
}
