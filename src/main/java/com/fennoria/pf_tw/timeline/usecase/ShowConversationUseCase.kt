/*
 * Opens the conversation view for a tweet. It caches the status, builds a main-activity intent for
 * a TW_CONVERSATION deck under the fragment's tab account, and launches that intent through the
 * activity's timeline launcher. Flags for the quoted-tweets tab are added only when cached
 * complementary data shows at least one quote and the edition or main-account check passes.
 */
package com.fennoria.pf_tw.timeline.usecase

import com.fennoria.core.AppCache
import com.fennoria.db_api.DBCache
import com.fennoria.domain.DeckType
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.shared_api.FennoRiaEdition
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus

import twitter4j.Status

class ShowConversationUseCase(private val f: LegacyTimelineFragment) {
    /**
     * Does nothing when the status is null or the fragment has no FennoRia activity.
     */
    fun showConversation(status: Status?, quotedTabFirst: Boolean) {
        f.logger.dd("[${status?.id}]")
        if (status == null) return
        val fennoRiaActivity = f.fennoRiaActivity ?: return
        // The intent below carries only the id as a string, so the status object itself is put in
        // the shared cache before launch.
        DBCache.sStatusCache.put(status.id, status)
        val intent = f.activityProvider.createMainActivityIntentForTwitter(
            f.requireContext(),
            DeckType.TW_CONVERSATION,
            f.tabAccountId
        )
        intent.putExtra("TARGET_DATA", status.id.toString())

        // 複数引用タブ向け情報を付与
        val tweetComplementaryData =
            AppCache.sTweetComplementaryDataCache.get(status.getRetweetedStatusOrStatus().id)
        // With no cached data the count falls back to 0, so no quoted-tab extras are set.
        if (tweetComplementaryData?.quoteCount ?: 0 >= 1) {
            if (fennoRiaActivity.fennoRiaEdition != FennoRiaEdition.FreeNoSubscription
                ||
                f.accountProvider.mainAccountId.isQuasatroOrFennoRiaAccount) {
                intent.putExtra("SHOW_QUOTED_TWEETS_TAB", true)
                intent.putExtra("SHOW_QUOTED_TWEETS_TAB_FIRST", quotedTabFirst)
            }
        }
        fennoRiaActivity.timelineLauncher.launch(intent)
    }
}
