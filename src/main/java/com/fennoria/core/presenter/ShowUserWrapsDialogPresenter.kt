package com.fennoria.core.presenter

import android.content.Context
import android.widget.AdapterView
import androidx.fragment.app.FragmentActivity
import com.fennoria.common.R
import com.fennoria.core.dialog.ScreenNameSelectDialogAdapter
import com.fennoria.core.ui.EmojiImageGetterWithRedrawLogic
import com.fennoria.db_api.model.TPUserInfo
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.UserWrap
import com.fennoria.icon_api.toDrawable
import jp.quasatro.ui.MyAlertDialog
import java.util.LinkedList

/**
 * Shows users in a list dialog (icon, name and acct per row, with an optional button at the right
 * of each row); tapping a row calls onClick with that user and closes the dialog. context must be
 * a FragmentActivity, which loads the custom emojis of the names.
 */
class ShowUserWrapsDialogPresenter(private val context: Context) {

    fun showDialog(
        users: List<UserWrap>,
        titleResId: Int,
        icon: IconWithColor,
        rightSubMenuIconOption: ScreenNameSelectDialogAdapter.RightSubMenuIconOption?,
        onClick: (UserWrap) -> Unit,
    ): MyAlertDialog {
        return showDialog(users, context.getString(titleResId), icon, rightSubMenuIconOption, onClick)
    }

    fun showDialog(
        users: List<UserWrap>,
        title: CharSequence?,
        icon: IconWithColor,
        rightSubMenuIconOption: ScreenNameSelectDialogAdapter.RightSubMenuIconOption?,
        onClick: (UserWrap) -> Unit,
    ): MyAlertDialog {
        val builder = MyAlertDialog.Builder(context)
        if (title != null) {
            builder.setTitle(title)
        }
        builder.setIcon(icon.toDrawable(context))

        // One row per user, in the order of users, so a row position indexes users.
        val now = System.currentTimeMillis()
        val userInfoList = LinkedList<TPUserInfo>()
        for (user in users) {
            userInfoList.add(TPUserInfo().apply {
                userId = user.id
                fullAcct = user.acct
                name = user.name
                emojis = user.emojis
                profileUrl = user.avatarUrl
                createdAt = now
                updatedAt = now
            })
        }

        // The redraw callback refers to the adapter, which needs the emoji getter first.
        lateinit var adapter: ScreenNameSelectDialogAdapter
        val emojiImageGetter = EmojiImageGetterWithRedrawLogic(context as FragmentActivity) {
            adapter.notifyDataSetChanged()
        }
        adapter = ScreenNameSelectDialogAdapter(
            context = context,
            resource = android.R.layout.simple_list_item_1,
            list = userInfoList,
            emojiImageGetter = emojiImageGetter,
            rightSubMenuIconOption = rightSubMenuIconOption,
        )
        builder.setAdapter(adapter, null)
        builder.setPositiveButton(R.string.common_ok, null)

        val dialog = builder.create()
        dialog.listView?.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            dialog.dismiss()
            onClick(users[position])
        }
        dialog.show()
        return dialog
    }
}
