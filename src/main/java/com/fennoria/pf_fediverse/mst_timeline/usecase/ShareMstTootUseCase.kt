/*
 * Shares a status as plain text by starting an ACTION_SEND intent from the fragment.
 */
package com.fennoria.pf_fediverse.mst_timeline.usecase

import android.content.Intent
import com.fennoria.domain_fediverse.getDisplayNameOrUserName
import androidx.fragment.app.Fragment
import com.fennoria.domain_fediverse.getHumanReadableContent
import jp.quasatro.util.MyLog
import mastodon4j.api.entity.Status

class ShareMstTootUseCase(private val f: Fragment) {

    fun share(
        status: Status?) {
        // Nothing is shared when the status or its account is null.
        if (status == null) return
        val writer = status.account ?: return
        val userText = "@${writer.acct}(${writer.getDisplayNameOrUserName()})"
        MyLog.dd("共有 [$userText]")

        val application = status.application
        // The text is "@acct(name)" and a newline, then the readable content, then the application
        // name followed by から and wrapped in blank lines when an application is set (otherwise a
        // single newline), and finally the status url.
        val intentText = "$userText\n" +
                    getHumanReadableContent(status) +
                    (if (application != null) {
                        "\n\n${application.name}から\n"
                    } else {
                        "\n"
                    }) +
                    status.url
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, intentText)
        f.startActivity(intent)
    }
}
