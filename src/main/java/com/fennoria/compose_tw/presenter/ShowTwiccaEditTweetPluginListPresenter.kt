/*
 * Connects the compose body to external edit-tweet plugins that respond to the twicca
 * ACTION_EDIT_TWEET intent. show lists the installed activities for that action in a dialog.
 * Picking one launches it explicitly through the activity's twiccaEditPluginLauncher, passing the
 * current text, cursor and reply id. onActivityResult takes the plugin's returned text and cursor
 * and applies them back to the same body EditText.
 */
package com.fennoria.compose_tw.presenter

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.EditText
import com.fennoria.compose.R
import com.fennoria.compose_tw.TweetComposeActivity
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import jp.quasatro.util.MyLog

class ShowTwiccaEditTweetPluginListPresenter(private val activity: TweetComposeActivity) {

    fun onActivityResult(resultCode: Int, intent: Intent?) {
        // Cancelled results and results without data leave the body untouched.
        if ((resultCode != Activity.RESULT_OK) || (intent == null)) {
            return
        }

        val text = intent.getStringExtra(Intent.EXTRA_TEXT)
        // A missing extra gives -1.
        val cursor = intent.getIntExtra("cursor", -1)

        val editText = activity.findViewById<EditText>(R.id.body_edit)
        // A null text keeps the current body, so a plugin can return only a cursor.
        if (text != null) {
            editText.setText(text)
        }
        // Only positive cursors are applied; 0 or -1 leave the selection where setText placed it.
        // A cursor past the end, such as 50 on a 10-character text, throws and is only logged.
        if (cursor > 0) {
            try {
                editText.setSelection(cursor)
            } catch (e: IndexOutOfBoundsException) {
                MyLog.e(e)
            }
        }
    }

    fun show() {
        val pm = activity.packageManager
        val filter = Intent("jp.r246.twicca.ACTION_EDIT_TWEET")
        // With no matching plugin installed, show returns without any dialog or message.
        val infoList = pm.queryIntentActivities(filter, PackageManager.MATCH_DEFAULT_ONLY)
        if (infoList.isEmpty()) {
            return
        }

        val dialogBuilder = activity.createIconAlertDialogBuilderFromIconProvider() // TweetComposeActivity

        dialogBuilder.addTwiccaPluginMenus(infoList, pm) {
            val editIntent = Intent("jp.r246.twicca.ACTION_EDIT_TWEET")
            // An explicit component makes the intent reach the chosen plugin activity and no other
            // handler of the same action.
            val componentName = ComponentName(
                it.activityInfo.applicationInfo.packageName,
                it.activityInfo.name
            )
            editIntent.component = componentName

            val editText = activity.findViewById<EditText>(R.id.body_edit)

            val text = editText.text.toString()
            editIntent.putExtra(Intent.EXTRA_TEXT, text)

            // Sent, as a string, only when a reply target is set, that is when the id is 0 or
            // greater.
            if (activity.mReplyData.inReplyToStatusId >= 0) {
                editIntent.putExtra("in_reply_to_status_id", activity.mReplyData.inReplyToStatusId.toString())
            }

            val finalPrefix = ""
            val finalSuffix = ""
            // The prefix and suffix are always empty, so user_input carries the same full body
            // text as EXTRA_TEXT.
            editIntent.putExtra("prefix", finalPrefix)
            editIntent.putExtra("suffix", finalSuffix)
            editIntent.putExtra("user_input", text)
            // The caret position the plugin gets; onActivityResult reads a cursor back under the
            // same key.
            editIntent.putExtra("cursor", editText.selectionStart)
            activity.twiccaEditPluginLauncher.launch(editIntent)
        }
        val alertDialog = dialogBuilder.create()
        alertDialog.show()
    }
}
