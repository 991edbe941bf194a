/*
 * Shows an alert dialog that lists Misskey users and opens the tapped user's timeline in a new
 * tab. The overload taking a string resource resolves the title with SSUtil and the icon into a
 * Drawable, then delegates to the general overload. That overload turns each User into a UserInfo
 * row for ScreenNameSelectDialogAdapter. A click is mapped back to the original users list by its
 * position.
 */
package com.fennoria.pf_mky_timeline_fragment.presenter

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.AdapterView
import androidx.annotation.StringRes
import com.fennoria.core.dialog.ScreenNameSelectDialogAdapter
import com.fennoria.core.ui.EmojiImageGetterWithRedrawLogic
import com.fennoria.db_api.model.UserInfo
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.ScreenName
import com.fennoria.domain_fediverse.getDisplayName
import com.fennoria.domain_fediverse.getScreenNameWithHost
import com.fennoria.icon_api.toDrawable
import com.fennoria.mst_core.MkyUtil
import com.fennoria.mst_core.SSUtil
import com.fennoria.pf_mky_timeline_fragment.ScreenNameMkyUserWIN
import com.fennoria.pf_mst_timeline_fragment.R
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import jp.quasatro.ui.MyAlertDialog
import misskey4j.entity.User
import java.util.LinkedList

class ShowMkyUsersDialogPresenter(private val f: TimelineFragment) {

    fun showDialog(context: Context, users: List<User>, @StringRes title: Int, icon: IconWithColor) {
        showDialog(context, users, SSUtil.replaceNotesRenoteFavorites(context, title), icon.toDrawable(context))
    }

    fun showDialog(
        context: Context,
        users: List<User>,
        title: CharSequence?,
        iconDrawable: Drawable?,
        onShown: ((MyAlertDialog) -> Unit)? = null
    ) {
        val builder = MyAlertDialog.Builder(context)
        title?.let { builder.setTitle(it) }
        iconDrawable?.let { builder.setIcon(it) }
        // candidate selector
        lateinit var adapter: ScreenNameSelectDialogAdapter
        val list = java.util.LinkedList<UserInfo>()
        // The time is read once before the loop, so every row gets the same createdAt and
        // updatedAt.
        val now = System.currentTimeMillis()
        for (user in users) {
            val user0 = UserInfo()
            user0.userId = user.id
            user0.screenName = ScreenName(user.getScreenNameWithHost())
            user0.name = user.getDisplayName()
            user0.emojis = MkyUtil.convertToTPEmojis(user.getDisplayName(), user.emojis, f.viewModel.misskeyCachedEmojiMap)
            user0.profileUrl = user.avatarUrl
            user0.lastMentionedAt = 0
            user0.createdAt = now
            user0.updatedAt = now
            list.add(user0)
        }
        adapter = ScreenNameSelectDialogAdapter(
            context,
            android.R.layout.simple_list_item_1,
            list,
            EmojiImageGetterWithRedrawLogic(f.requireActivity()) {
                // Because adapter is lateinit, this callback can refer to the adapter it is passed
                // into as a constructor argument.
                adapter.notifyDataSetChanged()
            }
        )
        // No listener is given here; item clicks are wired on the created dialog's list view
        // below.
        builder.setAdapter(adapter, null)
        builder.setPositiveButton(R.string.common_ok, null)
        val dialog = builder.create()
        // Because of the safe call, no click handling is attached if the dialog has no list view.
        dialog.listView?.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, which, _ ->
                val user = users[which]
                ShowMkyUserTimelinePresenter(f)
                    .showUserTimeline(ScreenNameMkyUserWIN(user, f.tabAccountIdWIN.instanceName), true)
            }
        dialog.show()
        onShown?.invoke(dialog)
    }
}
