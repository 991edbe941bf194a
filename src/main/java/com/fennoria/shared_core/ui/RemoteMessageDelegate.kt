/*
 * Shows an alert dialog that carries the app name and launcher icon and renders the given text as
 * HTML.
 */
package com.fennoria.shared_core.ui

import android.content.Context
import android.text.method.LinkMovementMethod
import android.widget.TextView

import com.fennoria.common.CommonResources
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.SharedCoreResources
import com.fennoria.shared_core.util.TPHtmlUtil

class RemoteMessageDelegate(private val context: Context) {
    fun showRemoteMessageDetailDialog(detailText: String) {
        val builder = createIconAlertDialogBuilderFromIconProvider(context)
        builder.setTitle(SharedCoreResources.string.app_name)
        builder.setIcon(SharedCoreResources.drawable.ic_launcher)
        builder.setMessage(TPHtmlUtil.fromHtml(detailText))
        builder.setPositiveButton(CommonResources.string.common_ok)
        builder.create().run {
            // show() runs before the lookup so that the dialog's message view can be found.
            show()
            val messageTextView = alertDialog.findViewById<android.view.View>(android.R.id.message) as TextView
            // This makes links in the HTML message respond to taps.
            messageTextView.movementMethod = LinkMovementMethod.getInstance()
        }
    }
}
