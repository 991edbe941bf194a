/*
 * Asks the user to confirm muting a client app by its name, and refuses a fixed set of official
 * clients and any name containing fennoria. On confirmation the name is appended to the App mute
 * list, the config is saved and the activity updates all tabs.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline.usecase

import com.fennoria.domain.MuteConfig
import com.fennoria.domain.MuteType
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.shared_core.TPConfig
import java.util.Locale
import jp.quasatro.ui.MyAlertDialog

class MuteAppUseCase(private val timelineFragment: TimelineFragment) {
    /**
     * Runs only from the OK button of the confirmation dialog. The mute list is saved through
     * TPConfig before updateAllTabs is called on the hosting activity.
     */
    private fun doAppMute(appName: String) {
        // ミュートリストに登録
        MuteConfig.append(MuteType.App, appName)

        // ミュートリスト更新
        TPConfig(timelineFragment.logger).save()

        // 全タブを更新
        val fennoRiaActivity = timelineFragment.fennoRiaActivity!!
        fennoRiaActivity.updateAllTabs()
    }

    /**
     * For example "Twitter for Android" is blocked but "twitter for android" is not. "MyFennoRia
     * Client" is blocked because its lowercase form contains fennoria.
     */
    fun confirmAppMute(appName: String?) {
        // ミュート不可の有名アプリか判定する
        val lowAppName = appName?.lowercase(Locale.US)
        // The official names must match exactly, including case. Only the "fennoria" check ignores
        // case. A fixed Locale.US keeps lowercase() free of locale-specific rules such as Turkish
        // dotless i.
        val isPopularApp = arrayOf(
            "Twitter for iPhone",
            "Twitter for Android",
            "Twitter Web App",
            "Twitter Web Client",
            "Keitai Web",
            "Twitter for iPad",
            "Twitter for Websites",
            "Twitter for Windows",
            "Twitter for Mac"
        ).any { it == appName } || (lowAppName != null && lowAppName.contains("fennoria"))

        // ダイアログ表示
        val builder = if (isPopularApp) {
            // アプリ名を含んだ message を組み立てる
            val message = timelineFragment.getString(R.string.cannot_mute_official_app) + "\n(${appName})"
            // OK ボタンだけの MyAlertDialog を作成
            MyAlertDialog.Builder(timelineFragment.activity)
                .setMessage(message)
                .setPositiveButton(R.string.common_ok)
        } else {
            // Only this branch mutes: its OK button calls doAppMute, while the OK button of the
            // blocked-app dialog has no action.
            MyAlertDialog.Builder(timelineFragment.activity)
                .setTitle(appName!!)
                .setMessage(R.string.mute_app_confirm_message)
                .setPositiveButton(R.string.common_ok) { _, _ ->
                    doAppMute(appName)
                }
                .setNegativeButton(R.string.common_cancel)
        }
        builder.show()
    }
}
