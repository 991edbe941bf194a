/*
 * Asks for confirmation, then adds a hashtag to the word mute list. Only the OK button calls
 * doHashtagMute, which appends the entry, saves the config and refreshes tabs.
 */
package com.fennoria.pf_core

import com.fennoria.domain.MuteConfig
import com.fennoria.domain.MuteType
import com.fennoria.shared_core.TPConfig
import jp.quasatro.ui.MyAlertDialog

class MuteHashtagUseCase(private val f: PagerFragmentImpl) {
    private fun doHashtagMute(hashtag: String) {
        // The hashtag is stored exactly as passed, as a Word-type mute entry.
        MuteConfig.append(MuteType.Word, hashtag)
        // Persists the appended mute entry. Tabs are refreshed only when fennoRiaActivity is
        // non-null.
        TPConfig(f.logger).save()
        f.fennoRiaActivity?.updateAllTabs()
    }

    fun confirmHashtagMute(hashtag: String) {
        MyAlertDialog.Builder(f.activity).setTitle(hashtag)
            .setMessage(com.fennoria.public_resource.R.string.mute_hashtag_confirm_message)
            .setPositiveButton(com.fennoria.common.R.string.common_ok) { _, _ ->
                doHashtagMute(hashtag)
            }
            .setNegativeButton(com.fennoria.common.R.string.common_cancel)
            .show()
    }
}
