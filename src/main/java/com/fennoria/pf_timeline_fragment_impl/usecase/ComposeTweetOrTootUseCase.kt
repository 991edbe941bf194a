package com.fennoria.pf_timeline_fragment_impl.usecase

import android.content.Intent

import androidx.activity.result.ActivityResultLauncher

import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.shared_api.ActivityProvider

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ComposeTweetOrTootUseCase(private val f: PagerFragmentImpl) : KoinComponent {
    val activityProvider: ActivityProvider by inject()

    /**
     * Twitter passes tabAccountId, while Mastodon and Misskey pass tabAccountIdWIN. The when has
     * no else branch, so any new ServiceType value needs a branch here.
     */
    private fun createComposeActivityIntent(): Intent {
        return when (f.pagerFragmentViewModel.getTabServiceType()) {
            ServiceType.Twitter -> activityProvider.createTweetComposeActivityIntent(f.activity, f.tabAccountId)
            ServiceType.Mastodon -> activityProvider.createTootComposeActivityIntent(f.activity, f.tabAccountIdWIN)
            ServiceType.Misskey -> activityProvider.createNoteComposeActivityIntent(f.activity, f.tabAccountIdWIN)
        }
    }

    fun composeTweetOrToot() {
        val intent = createComposeActivityIntent()
        f.startActivity(intent)
    }

    fun composeTweetOrToot(body: String) {
        val intent = createComposeActivityIntent()
        intent.putExtra("BODY", body)
        intent.putExtra("INIT_CURSOR_START", 0) // カーソルは先頭に置く
        intent.putExtra("INIT_CURSOR_END", 0)
        f.startActivity(intent)
    }

    fun replyTweet(screenName: ScreenName, launcher: ActivityResultLauncher<Intent>) {
        val intent = createComposeActivityIntent()
        intent.putExtra("BODY", "@$screenName ")
        // This goes through the given launcher rather than startActivity, so the result returns to
        // whoever registered that launcher. Tasks are cancelled only after the launch.
        launcher.launch(intent)

        // 各種呼び出しキャンセル
        f.doCancelTask()
    }
}
