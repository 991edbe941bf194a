/*
 * Shows a list dialog of Misskey users. Each misskey4j User is converted into a TPUserInfo row for
 * ScreenNameSelectDialogAdapter, with custom emoji images redrawn as they load. Tapping a row
 * opens that user's timeline including replies. The first overload resolves a string resource
 * title and an icon, then delegates to the second.
 */
package com.fennoria.pf_fediverse.mky_timeline.presenter

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.AdapterView
import com.fennoria.common.R
import com.fennoria.core.dialog.ScreenNameSelectDialogAdapter
import com.fennoria.core.ui.EmojiImageGetterWithRedrawLogic
import com.fennoria.core_fediverse.MkyUtil
import com.fennoria.db_api.model.TPUserInfo
import com.fennoria.domain.IconWithColor
import com.fennoria.domain_fediverse.displayName
import com.fennoria.domain_fediverse.screenNameWithHost
import com.fennoria.icon_api.toDrawable
import com.fennoria.pf_fediverse.mky_timeline.ScreenNameMkyUserWIN
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.shared_core.util.SSUtil
import java.util.LinkedList
import jp.quasatro.ui.MyAlertDialog
import misskey4j.entity.User

class ShowMkyUsersDialogPresenter(
    private val f: LegacyTimelineFragment,
) {
    fun showDialog(
        context: Context,
        users: List<User>,
        meName: Int,
        icon: IconWithColor,
        option: ScreenNameSelectDialogAdapter.RightSubMenuIconOption? = null,
    ) {
        // The title resource goes through SSUtil.replaceToMisskeyStyle, and the icon is turned
        // into a Drawable, before delegating.
        showDialog(context, users, SSUtil.replaceToMisskeyStyle(context, meName), icon.toDrawable(context), option)
    }

    fun showDialog(
        context: Context,
        users: List<User>,
        meName: CharSequence?,
        icon: Drawable?,
        option: ScreenNameSelectDialogAdapter.RightSubMenuIconOption?,
    ) {
        val builder = MyAlertDialog.Builder(context)
        if (meName != null) {
            builder.setTitle(meName)
        }
        if (icon != null) {
            builder.setIcon(icon)
        }

        // Rows are added in the same order as users, so a list position indexes users directly in
        // the click listener.
        val userInfoList: MutableList<TPUserInfo> = LinkedList()
        val nowAt = System.currentTimeMillis()
        for (user in users) {
            val userInfo = TPUserInfo().apply {
                this.userId = user.id
                this.fullAcct = user.screenNameWithHost
                this.name = user.displayName
                // Emoji in the display name are resolved against the view model's cached Misskey
                // emoji map.
                this.emojis = MkyUtil.convertToTPEmojis(user.displayName, user.emojis, f.viewModel.misskeyCachedEmojiMap)
                this.profileUrl = user.avatarUrl
                // Every row shares a single nowAt timestamp for both createdAt and updatedAt, and
                // lastMentionedAt is zero.
                this.lastMentionedAt = 0
                this.createdAt = nowAt
                this.updatedAt = nowAt
            }
            userInfoList.add(userInfo)
        }

        // Misskeyのカスタム絵文字に対応
        lateinit var adapter: ScreenNameSelectDialogAdapter
        // The callback needs the adapter, which does not exist yet, hence lateinit. When emoji
        // images arrive, it calls notifyDataSetChanged so the rows redraw.
        val callback = EmojiImageGetterWithRedrawLogic(f.requireActivity(), { adapter.notifyDataSetChanged() })
        adapter = ScreenNameSelectDialogAdapter(
            context,
            android.R.layout.simple_list_item_1,
            userInfoList,
            callback,
            option,
        )
        // No listener is passed here. Row clicks are wired onto the dialog's ListView after
        // create() instead.
        builder.setAdapter(adapter, null)
        builder.setPositiveButton(R.string.common_ok, null)

        val dialog = builder.create()

        // アイテムごとのリスナー設定
        val listView = dialog.listView
        // If the dialog has no ListView, the rows cannot be clicked.
        if (listView != null) {
            listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                val user = users[position]
                val snu = ScreenNameMkyUserWIN(user, f.tabAccountIdWIN.instanceName)
                // Opened with replies (withReplies = true), unlike the sub-menu's profile item,
                // which passes false.
                ShowMkyUserTimelinePresenter(f).showUserTimeline(snu, true)
            }
        }

        dialog.show()
    }
}
