/*
 * Shows a list of Mastodon accounts in an alert dialog. Each row displays a name with emoji, and
 * tapping a row opens that user's timeline. The overload that takes a resource id and an
 * IconWithColor converts them into a title string and a drawable, then delegates. The main
 * overload copies each Account into a TPUserInfo row for ScreenNameSelectDialogAdapter. It wires
 * the emoji loader to refresh that adapter and attaches the click handler to the created dialog's
 * list view.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.AdapterView
import com.fennoria.common.R
import com.fennoria.core.dialog.ScreenNameSelectDialogAdapter
import com.fennoria.core.ui.EmojiImageGetterWithRedrawLogic
import com.fennoria.core_fediverse.toTPEmoji
import com.fennoria.db_api.model.TPUserInfo
import com.fennoria.domain.IconWithColor
import com.fennoria.domain_fediverse.getDisplayNameOrUserName
import com.fennoria.icon_api.toDrawable
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_fediverse.mst_timeline.ScreenNameMstUserWIN
import com.fennoria.shared_core.util.SSUtil
import jp.quasatro.ui.MyAlertDialog
import mastodon4j.api.entity.Account
import java.util.LinkedList

class ShowMstUsersDialogPresenter(private val f: PagerFragmentImpl) {
    fun showDialog(
        context: Context,
        users: List<Account>,
        titleResId: Int,
        icon: IconWithColor,
        rightSubMenuIconOption: ScreenNameSelectDialogAdapter.RightSubMenuIconOption? = null,
    ) {
        // The title goes through SSUtil.replaceToMastodonStyle rather than a plain getString.
        showDialog(
            context = context,
            users = users,
            title = SSUtil.replaceToMastodonStyle(context, titleResId),
            icon = icon.toDrawable(context),
            rightSubMenuIconOption = rightSubMenuIconOption,
        )
    }

    fun showDialog(
        context: Context,
        users: List<Account>,
        title: CharSequence?,
        icon: Drawable?,
        rightSubMenuIconOption: ScreenNameSelectDialogAdapter.RightSubMenuIconOption?,
    ) {
        val builder = MyAlertDialog.Builder(context)

        // A null title or icon simply leaves that part of the dialog unset.
        if (title != null) {
            builder.setTitle(title)
        }
        if (icon != null) {
            builder.setIcon(icon)
        }
        // The rows are kept in the same order as users, so a row position is also an index into
        // users. Every row gets lastMentionedAt 0 and the same now timestamp for both createdAt
        // and updatedAt.
        val t = LinkedList<TPUserInfo>()
        val now = System.currentTimeMillis()
        for (user in users) {
            val u = TPUserInfo()
            u.userId = user.id
            u.fullAcct = user.acct
            u.name = user.getDisplayNameOrUserName()
            u.emojis = user.emojis.map { it.toTPEmoji }
            u.profileUrl = user.avatar
            u.lastMentionedAt = 0L
            u.createdAt = now
            u.updatedAt = now
            t.add(u)
        }
        // The redraw lambda refers to adapter before it is built, which is why lateinit is used.
        // Calling it before the assignment below would throw UninitializedPropertyAccessException.
        lateinit var adapter: ScreenNameSelectDialogAdapter
        val emojiImageGetter = EmojiImageGetterWithRedrawLogic(f.requireActivity()) {
            adapter.notifyDataSetChanged()
        }
        adapter = ScreenNameSelectDialogAdapter(
            context = context,
            resource = android.R.layout.simple_list_item_1,
            list = t,
            emojiImageGetter = emojiImageGetter,
            rightSubMenuIconOption = rightSubMenuIconOption,
        )
        // No click listener is passed here. Row taps are handled through the list view after
        // create().
        builder.setAdapter(adapter, null)
        builder.setPositiveButton(R.string.common_ok, null)
        val dialog = builder.create()
        // If listView is null, the dialog still shows but tapping a row does nothing. For example,
        // tapping the third row gives position 2 and opens users[2] with withCheck set to true.
        val listView = dialog.listView
        listView?.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->
                ShowMstUserTimelinePresenter(f).showUserTimeline(
                    ScreenNameMstUserWIN(users[position], f.tabAccountIdWIN.instanceName),
                    true
                )
            }
        dialog.show()
    }
}
