/*
 * Shows a menu for a tapped item on the compose screen, with one entry per hashtag in the related
 * status. Choosing an entry appends that hashtag to the body text. show() works out the status and
 * user from the list item, and showMenu only displays the dialog when there is at least one entry.
 */
package com.fennoria.publish_tw.presenter

import android.view.View
import android.widget.EditText
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.core_tw.listdata.UserListData
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.publish_common.R
import com.fennoria.publish_tw.TweetComposeActivity
import jp.quasatro.util.MyLog
import twitter4j.Status
import twitter4j.User

class ShowTweetComposeStatusClickMenuPresenter(
    private val activity: TweetComposeActivity
) {
    private fun showMenu(
        status: Status, user: User?,
        view: View,
        position: Int
    ) {
        // A missing user gives an empty screen name, and the title is then left unset.
        val screenName = user?.screenName ?: ""
        val iconAlertDialogBuilder = activity.createIconAlertDialogBuilderFromIconProvider()

        if (user != null) {
            iconAlertDialogBuilder.setTitle("@$screenName")
        }

        status.hashtagEntities.forEach { hashtagEntity ->
            iconAlertDialogBuilder.addMenu(MenuIcon(TPIcons.hashtagIcon), "#${hashtagEntity.text}") {
                val editText = activity.findViewById<View>(R.id.body_edit) as EditText
                // Appends with a leading space. For example, tag "abc" on the body "hi" gives "hi
                // #abc".
                editText.append(" #${hashtagEntity.text}")
            }
        }
        // A status without hashtags leaves the menu empty, so no dialog is shown.
        if (iconAlertDialogBuilder.menuSize == 0) {
            MyLog.dd("no items")
            return
        }
        iconAlertDialogBuilder.create().show()
    }

    fun show(data: ListData, view: View, position: Int) {
        var user: User? = null
        var status: Status? = null
        // UserListData takes the user's attached status. StatusListData takes the status from
        // getRetweetedStatusOrStatus and uses its author as the user. Any other type leaves both
        // null.
        when (data) {
            is UserListData -> {
                val u = data.user
                user = u
                status = u.status
            }
            is StatusListData -> {
                status = data.status?.getRetweetedStatusOrStatus()
                user = status?.user
            }
            else -> Unit
        }
        // With no status there are no hashtags to offer, so nothing is shown.
        if (status == null) {
            MyLog.ww("but status is null")
            return
        }
        MyLog.dd("status[${status.text}]")
        showMenu(status, user, view, position)
    }
}
