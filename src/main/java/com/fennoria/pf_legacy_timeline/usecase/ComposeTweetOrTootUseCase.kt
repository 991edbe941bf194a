/*
 * Every entry point builds a fresh intent through createComposeActivityIntent, so the choice of
 * screen and account lives in one place. The plain call starts it as is. The body call prefills
 * the text and puts the cursor at its start. The reply call prefills "@name " and launches through
 * the caller's result launcher.
 */
package com.fennoria.pf_legacy_timeline.usecase

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.shared_api.ActivityProvider
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Opens the compose screen of the tab's service, as the tab's account.
 */
class ComposeTweetOrTootUseCase(private val f: PagerFragmentImpl) : KoinComponent {
    val activityProvider: ActivityProvider by inject()

    private fun createComposeActivityIntent(): Intent {
        val activity = f.requireActivity()
        // The when is returned without an else branch, so it must cover every ServiceType. A new
        // service type will not compile until it gets its own compose intent here.
        return when (f.pagerFragmentViewModel.tabServiceType) {
            // Twitter takes tabAccountId while the other services take tabAccountIdWIN.
            ServiceType.Twitter -> activityProvider.createTweetComposeActivityIntent(activity, f.tabAccountId)
            ServiceType.Mastodon -> activityProvider.createTootComposeActivityIntent(activity, f.tabAccountIdWIN)
            ServiceType.Misskey -> activityProvider.createNoteComposeActivityIntent(activity, f.tabAccountIdWIN)
            ServiceType.Taittsuu -> activityProvider.createTaiitsuComposeActivityIntent(activity, f.tabAccountIdWIN)
            ServiceType.Bluesky -> activityProvider.createBlueskyPostComposeActivityIntent(activity, f.tabAccountIdWIN)
        }
    }

    fun composeTweetOrToot() {
        f.startActivity(createComposeActivityIntent())
    }

    fun composeTweetOrToot(body: String) {
        val intent = createComposeActivityIntent()
        // The body is put under "BODY", the same key replyTweet fills with the mention.
        intent.putExtra("BODY", body)
        intent.putExtra("INIT_CURSOR_START", 0) // カーソルは先頭に置く
        intent.putExtra("INIT_CURSOR_END", 0)
        f.startActivity(intent)
    }

    fun replyTweet(screenName: ScreenName, launcher: ActivityResultLauncher<Intent>) {
        val intent = createComposeActivityIntent()
        // The mention ends with a space, and no cursor extras are set, unlike
        // composeTweetOrToot(body).
        intent.putExtra("BODY", "@$screenName ")
        // The intent goes through the caller's launcher rather than startActivity, so the result
        // is delivered to whoever registered that launcher. Pending calls are cancelled only after
        // the launch.
        launcher.launch(intent)

        // 各種呼び出しキャンセル
        f.doCancelTask()
    }
}
