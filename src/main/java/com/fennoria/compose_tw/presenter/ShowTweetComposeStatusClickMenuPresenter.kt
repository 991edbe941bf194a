/*
 * Handles a tap on a status or user row in the compose screen by offering that tweet's hashtags
 * for insertion. show resolves the status: for a StatusListData it uses the retweeted tweet if
 * there is one, and for a UserListData it uses the user's attached status. showMenu then builds an
 * icon dialog titled with the user's @screenName and adds one entry per hashtag. No dialog appears
 * when there is no status or when the tweet has no hashtags.
 */
package com.fennoria.compose_tw.presenter

import android.view.View
import android.widget.EditText
import com.fennoria.compose.R
import com.fennoria.compose_tw.TweetComposeActivity
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.core_tw.listdata.UserListData
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import jp.quasatro.util.MyLog
import twitter4j.Status
import twitter4j.User

class ShowTweetComposeStatusClickMenuPresenter(private val activity: TweetComposeActivity) {
    private fun showMenu(status: Status, user: User?, view: View, position: Int) {
        // Falls back to an empty string when there is no user, and the title is only set when a
        // user exists.
        val screenName = if (user == null) "" else user.screenName
        val alertDialogBuilder = activity.createIconAlertDialogBuilderFromIconProvider() // TweetComposeActivity

        if (user != null) {
            alertDialogBuilder.setTitle("@$screenName")
        }

        // hashtagもいれる
        val entities = status.hashtagEntities
        // Each hashtag becomes one entry; tapping "#kotlin" appends " #kotlin", with a leading
        // space, to the end of the body text.
        for (entity in entities) {
            alertDialogBuilder.addMenu(
                MenuIcon(TPIcons.hashtagIcon),
                "#" + entity.text
            ) {
                val editText = activity.findViewById<EditText>(R.id.body_edit)
                editText.append(" #" + entity.text)
            }
        }
        // Only hashtag entries are added, so a tweet without hashtags ends here with no dialog.
        if (alertDialogBuilder.menuSize == 0) {
            MyLog.dd("no items")
            return
        }
        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }

    fun show(data: ListData, view: View, position: Int) {
        var status: Status? = null
        var user: User? = null
        if (data is StatusListData) {
            status = (data as? StatusListData)?.status
            // For a retweet, both the hashtags and the title user come from the retweeted tweet
            // rather than from the wrapper.
            status = status?.getRetweetedStatusOrStatus()
            status?.let { user = it.user }
        } else if (data is UserListData) {
            val userListData = data as? UserListData
            user = userListData?.user
            // A user row may carry no status, and that case is caught by the null check below.
            status = user?.status
        }
        val s = status
        if (s == null) {
            MyLog.ww("but status is null")
            return
        }
        MyLog.dd("status[" + s.text + "]")
        showMenu(s, user, view, position)
    }
}
