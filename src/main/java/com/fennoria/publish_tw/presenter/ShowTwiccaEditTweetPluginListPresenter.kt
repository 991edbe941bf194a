/*
 * Lists the installed activities that handle the twicca edit-tweet action, lets the user pick one
 * from a dialog, and launches it with the current body text, reply id and cursor position.
 * onActivityResult takes a result intent and applies its text and cursor to the same body field.
 * Both methods find that field through R.id.body_edit.
 */
package com.fennoria.publish_tw.presenter

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.EditText
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.publish_common.R
import com.fennoria.publish_tw.TweetComposeActivity
import jp.quasatro.util.MyLog

class ShowTwiccaEditTweetPluginListPresenter(private val activity: TweetComposeActivity) {

    fun onActivityResult(resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            // A missing EXTRA_TEXT gives null, which leaves the current body as it is; a missing
            // cursor gives -1.
            val modifiedText = data.getStringExtra(Intent.EXTRA_TEXT)
            val cursor = data.getIntExtra("cursor", -1)

            // The layout must contain R.id.body_edit, or the !! throws.
            val editText = activity.findViewById<EditText>(R.id.body_edit)!!
            modifiedText?.let {
                editText.setText(it)
            }
            // A cursor of 0 or a missing extra (-1) leaves the selection alone; a position beyond
            // the new text's length is logged instead of thrown.
            if (cursor > 0) {
                try {
                    // The text is set first, so the cursor is checked against the new text: with
                    // 10 new characters, a cursor of 12 is logged and the selection is left
                    // unchanged.
                    editText.setSelection(cursor)
                } catch (e: IndexOutOfBoundsException) {
                    MyLog.e(e)
                }
            }
        }
    }

    fun show() {
        val pm = activity.packageManager
        val req = Intent("jp.r246.twicca.ACTION_EDIT_TWEET")
        // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, so an empty
        // list shows no dialog.
        val list = pm.queryIntentActivities(req, PackageManager.MATCH_DEFAULT_ONLY)

        if (list.size == 0) {
            // NOP
        } else {
            val builder = activity.createIconAlertDialogBuilderFromIconProvider()
            builder.addTwiccaPluginMenus(list, pm) { info ->
                val intent = Intent("jp.r246.twicca.ACTION_EDIT_TWEET")
                // An explicit component means only the chosen plugin activity receives the intent.
                intent.component = ComponentName(
                    info.activityInfo.applicationInfo.packageName,
                    info.activityInfo.name
                )

                // The body is read when a plugin is picked, not when the dialog opens.
                val editText = activity.findViewById<EditText>(R.id.body_edit)!!
                val text = editText.text.toString()
                intent.putExtra(Intent.EXTRA_TEXT, text)
                // A negative id means this is not a reply, so the extra is left out; when it is
                // present, it is sent as a string.
                if (activity.mReplyData.inReplyToStatusId >= 0) {
                    intent.putExtra("in_reply_to_status_id", activity.mReplyData.inReplyToStatusId.toString())
                }
                intent.putExtra("prefix", "")
                intent.putExtra("suffix", "")
                intent.putExtra("user_input", text)
                // The selection start is sent as the cursor, which onActivityResult later reads
                // back under the same key.
                intent.putExtra("cursor", editText.selectionStart)

                activity.twiccaEditPluginLauncher.launch(intent)
            }

            builder.create().show()
        }
    }
}
