/*
 * Shows a dialog listing Mastodon accounts and opens the timeline of whichever one is tapped. The
 * short overload turns a string id and an icon into a title and a drawable, then hands off to the
 * full overload. The full overload copies each Account into a UserInfo row for
 * ScreenNameSelectDialogAdapter and wires emoji image loading so that it refreshes the adapter. It
 * then creates and shows the dialog, and finally passes the dialog to the optional callback.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import android.content.Context
import android.graphics.drawable.Drawable
import com.fennoria.core.dialog.ScreenNameSelectDialogAdapter
import com.fennoria.core.ui.EmojiImageGetterWithRedrawLogic
import com.fennoria.db_api.model.UserInfo
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.ScreenName
import com.fennoria.domain_fediverse.getDisplayNameOrUserName
import com.fennoria.icon_api.toDrawable
import com.fennoria.mst_core.SSUtil
import com.fennoria.mst_core.getToTPEmoji
import com.fennoria.pf_mst_timeline_fragment.R
import com.fennoria.pf_mst_timeline_fragment.ScreenNameMstUserWIN
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import java.util.LinkedList
import jp.quasatro.ui.MyAlertDialog
import mastodon4j.api.entity.Account

//--------------------------------------------------------------------------------
// ユーザ選択ダイアログ
//--------------------------------------------------------------------------------
class ShowMstUsersDialogPresenter(private val f: TimelineFragment) {
    /**
     * The title text comes from SSUtil.replaceTootsBoostFavorites for the given id. No callback is
     * passed on.
     */
    fun showDialog(context: Context, users: List<Account>, id: Int, icon: IconWithColor) {
        showDialog(
            context,
            users,
            SSUtil.replaceTootsBoostFavorites(context, id),
            icon.toDrawable(context)
        )
    }

    fun showDialog(
        context: Context,
        users: List<Account>,
        title: CharSequence?,
        icon: Drawable?,
        callback: ((MyAlertDialog) -> Unit)? = null
    ) {
        // ダイアログ構築
        val builder = MyAlertDialog.Builder(context)
        if (title != null) {
            builder.setTitle(title)
        }
        if (icon != null) {
            builder.setIcon(icon)
        }
        // ListView用のAdapter作成
        val userArray = LinkedList<UserInfo>()
        val now = System.currentTimeMillis()
        // Rows are added in the same order as users, so a list position maps straight back to
        // users[position] in the click listener. Every row gets the same now timestamp and a
        // lastMentionedAt of zero.
        users.forEach {
            val user = UserInfo()
            user.userId = it.id
            user.screenName = ScreenName(it.acct)
            user.name = it.getDisplayNameOrUserName()
            user.emojis = it.emojis.map { emoji ->
                emoji.getToTPEmoji()
            }
            user.profileUrl = it.avatar
            user.lastMentionedAt = 0
            user.createdAt = now
            user.updatedAt = now
            userArray.add(user)
        }
        // the redraw callback needs the adapter, which is created after the image getter
        lateinit var adapter: ScreenNameSelectDialogAdapter
        // The lambda reads the lateinit adapter. If the getter invoked it before the assignment on
        // the next statement, the read would throw UninitializedPropertyAccessException.
        val logic = EmojiImageGetterWithRedrawLogic(f.requireActivity()) {
            adapter.notifyDataSetChanged()
        }
        adapter = ScreenNameSelectDialogAdapter(
            context,
            android.R.layout.simple_list_item_1,
            userArray,
            logic
        )

        // ListViewの設定
        builder.setAdapter(adapter, null)
        builder.setPositiveButton(R.string.common_ok, null)
        val dialog = builder.create()

        // The list view exists only after create(), so the listener is attached at this point. If
        // listView is null, tapping does nothing.
        dialog.listView?.setOnItemClickListener { _, _, position, _ ->
            // 選択ユーザ取得
            val account = users[position]

            // show user timeline
            ShowMstUserTimelinePresenter(f).showUserTimeline(
                ScreenNameMstUserWIN(
                    account,
                    f.tabAccountIdWIN.instanceName
                ), true
            )
        }

        dialog.show()

        // The callback runs after show(), so the caller receives a dialog that is already
        // displayed.
        callback?.invoke(dialog)
    }
}
