package com.fennoria.pf_timeline_fragment_impl.usecase

import com.fennoria.domain.MuteConfig
import com.fennoria.domain.MuteType
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.shared_core.TPConfig
import jp.quasatro.ui.MyAlertDialog

class MuteHashtagUseCase(private val f: PagerFragmentImpl) {
    /**
     * The hashtag is stored as a Word mute. Saving after appending persists it, then all tabs
     * refresh. The refresh is skipped when fennoRiaActivity is null.
     */
    private fun doHashtagMute(hashtag: String) {
        MuteConfig.append(MuteType.Word, hashtag)
        TPConfig(f.logger).save()
        f.fennoRiaActivity?.updateAllTabs()
    }

    /**
     * The mute is applied only on OK. Cancel leaves the config unchanged.
     */
    fun confirmHashtagMute(hashtag: String) {
        MyAlertDialog.Builder(f.activity)
                .setTitle(hashtag)
                .setMessage(R.string.mute_hashtag_confirm_message)
                .setPositiveButton(R.string.common_ok) { _, _ ->
                    doHashtagMute(hashtag)
                }
                .setNegativeButton(R.string.common_cancel)
                .show()
    }
}
