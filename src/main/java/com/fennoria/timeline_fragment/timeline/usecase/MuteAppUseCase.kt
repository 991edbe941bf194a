/*
 * Shows a confirmation dialog for muting a tweet's client source. On OK, it adds that source to
 * the shared Mute.clients collection, saves the config through TPConfig and has the activity
 * rebuild every tab. Protected sources get only an informational OK dialog and no mute action.
 */
package com.fennoria.timeline_fragment.timeline.usecase

import com.fennoria.shared_core.TPConfig
import com.fennoria.domain.Mute
import com.fennoria.timeline_fragment.R
import com.fennoria.timeline_fragment.timeline.TimelineFragment
import jp.quasatro.ui.MyAlertDialog
import java.util.Locale

class MuteAppUseCase(val f: TimelineFragment) {
    /**
     * Runs only from the dialog's OK button. The source is stored exactly as passed, with no case
     * folding, and is saved before the tabs are rebuilt.
     */
    private fun doAppMute(appName: String) {
        Mute.clients.add(appName)
        TPConfig.save(f.activity)

        // view再構築
        f.fennoRiaActivity!!.updateAllTabs()
    }

    fun confirmAppMute(source: String?) {
        // Matching against this array is exact and case-sensitive, unlike the lowercase "fennoria"
        // substring check below.
        val officialClients = arrayOf(
            "Twitter for iPhone", "Twitter for Android", "Twitter Web Client", "Keitai Web",
            "Twitter for iPad", "Twitter for Websites", "Twitter for Windows", "Twitter for Mac"
        )
        var builder: MyAlertDialog.Builder
        // Official client names and any source containing "fennoria" in any case only get an OK
        // dialog and can never be muted.
        if (source in officialClients ||
            source != null && source.toLowerCase(Locale.US).contains("fennoria")
        ) {
            // 公式クライアントとTwitPane自身はミュートできない
            val message: String = f.getString(R.string.cannot_mute_official_app) +
                "\n(" + source + ")"
            builder = MyAlertDialog.Builder(f.activity)
                .setMessage(message)
                .setPositiveButton(R.string.common_ok)
        } else {
            builder = MyAlertDialog.Builder(f.activity)
                .setTitle(source!!)
                .setMessage(R.string.mute_app_confirm_message)
                .setPositiveButton(R.string.common_ok) { _, _ -> doAppMute(source) }
                .setNegativeButton(R.string.common_cancel)
        }
        builder.show()
    }
}
