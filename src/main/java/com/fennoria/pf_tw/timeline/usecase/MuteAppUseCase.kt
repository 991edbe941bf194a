/*
 * Mutes tweets by their client app name (the source text). A fixed list of names, and any source
 * containing "fennoria" in any case, only get a cannot-mute alert and return early. Any other
 * source gets a confirm dialog. OK appends an App mute rule, saves the config and refreshes all
 * tabs, while Cancel changes nothing.
 */
package com.fennoria.pf_tw.timeline.usecase

import com.fennoria.common.R as CommonResources
import com.fennoria.domain.MuteConfig
import com.fennoria.domain.MuteType
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.public_resource.R as PublicResourceIds
import com.fennoria.shared_core.TPConfig
import jp.quasatro.ui.MyAlertDialog
import java.util.Locale

/**
 * アプリミュート
 */
class MuteAppUseCase(private val f: LegacyTimelineFragment) {

    fun confirmAppMute(sourceText: String?) {
        // 公式ツールはミュート設定不可
        run {
            val officialNames = arrayOf(
                "Twitter for iPhone",
                "Twitter for Android",
                "Twitter Web App",
                "Twitter Web Client",
                "Keitai Web",
                "Twitter for iPad",
                "Twitter for Websites",
                "Twitter for Windows",
                "Twitter for Mac"
            )
            // This match is exact and case-sensitive, so any other spelling or casing falls
            // through to the later checks.
            for (s in officialNames) {
                if (s == sourceText) {
                    val message = f.getString(PublicResourceIds.string.cannot_mute_official_app) + "\n(" + sourceText + ")"
                    MyAlertDialog.Builder(f.activity)
                        .setMessage(message)
                        .setPositiveButton(CommonResources.string.common_ok)
                        .show()
                    return
                }
            }
            // Lowercasing with Locale.US makes this match case-insensitive without depending on
            // the device locale. A null sourceText fails this test and continues.
            if (sourceText?.lowercase(Locale.US)?.contains("fennoria") == true) {
                val message = f.getString(PublicResourceIds.string.cannot_mute_official_app) + "\n(" + sourceText + ")"
                MyAlertDialog.Builder(f.activity)
                    .setMessage(message)
                    .setPositiveButton(CommonResources.string.common_ok)
                    .show()
                return
            }
        }

        MyAlertDialog.Builder(f.activity).apply {
            // The !! throws if sourceText is null, so callers must pass a non-null source to reach
            // the confirm dialog.
            setTitle(sourceText!!)
                .setMessage(PublicResourceIds.string.mute_app_confirm_message)
                .setPositiveButton(CommonResources.string.common_ok) { _, _ ->
                    doAppMute(sourceText)
                }
                .setNegativeButton(CommonResources.string.common_cancel)
                .show()
        }
    }

    private fun doAppMute(sourceText: String) {
        // The rule is appended and then saved, and the tabs are updated only after that.
        MuteConfig.append(MuteType.App, sourceText)
        TPConfig(f.logger).save()

        // 全タブを更新
        f.pagerFragmentViewModel.updateAllTabs()
    }
}
