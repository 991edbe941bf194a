/*
 * Asks the user to confirm muting a hashtag. On OK, it stores the tag in the shared Mute.words
 * collection, saves the config and rebuilds all tabs if the activity is still reachable.
 */
package com.fennoria.timeline_fragment.timeline.usecase

import com.fennoria.shared_core.TPConfig
import com.fennoria.core.ui.fragments.MyFragment
import com.fennoria.domain.Mute
import com.fennoria.timeline_fragment.R
import jp.quasatro.ui.MyAlertDialog

class MuteHashtagUseCase(val f: MyFragment) {
    /**
     * The tag goes into the same words collection as other muted terms.
     */
    private fun doHashtagMute(tagValue: String) {
        Mute.words.add(tagValue)
        TPConfig.save(this.f.activity)

        // view再構築
        this.f.fennoRiaActivity?.updateAllTabs()
    }

    fun confirmHashtagMute(hashtag: String) {
        MyAlertDialog.Builder(this.f.activity)
            .setTitle(hashtag)
            .setMessage(R.string.mute_hashtag_confirm_message)
            .setPositiveButton(R.string.common_ok) { _, _ -> doHashtagMute(hashtag) }
            .setNegativeButton(R.string.common_cancel)
            .show()
    }
}
