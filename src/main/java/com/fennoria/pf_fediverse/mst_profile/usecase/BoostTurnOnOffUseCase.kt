/*
 * Toggles whether boosts from the profile's user are shown by re-posting a follow with the
 * opposite reblog setting through the Mastodon client. startAsync runs the background step through
 * the fragment's coroutine runner, then shows a failure or success toast. On success it stores the
 * returned relation in the view model and, only while the activity is in the foreground, refreshes
 * the user and unread counts.
 */
package com.fennoria.pf_fediverse.mst_profile.usecase

import android.widget.Toast
import com.fennoria.domain.FediverseRelation
import com.fennoria.core_fediverse.repository.MstRelationshipRepository
import com.fennoria.pf_core.util.FragmentCoroutineRunner
import com.fennoria.pf_fediverse.mst_profile.MstProfileFragment
import com.fennoria.pf_fediverse.runWithMastodonInstance
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.safeGetContext
import mastodon4j.MastodonClient

class BoostTurnOnOffUseCase(private val f: MstProfileFragment) {
    private val logger = f.logger

    suspend fun startAsync() {
        val runner = FragmentCoroutineRunner(f.pagerFragmentViewModel)
        // A null result means failure; the background step returns null when the relationship or
        // user is missing.
        val result = runner.runWithMastodonInstance(null) { client ->
            doInBackgroundWithInstanceFragment(client)
        }
        val context = f.safeGetContext() ?: return
        if (result == null) {
            Toast.makeText(context, R.string.common_failed_message, Toast.LENGTH_SHORT).show()
        } else {
            val screenName = f.paneInfo.param.screenName
            // This is read before the relation is replaced below, so it is the state before the
            // toggle: if boosts were shown, the hide message is used.
            val isShowBoost = f.viewModel.relationship.value?.isShowBoost ?: false
            val messageTemplate = context.getString(
                if (isShowBoost) R.string.hide_retweet_done else R.string.show_retweet_done,
                screenName?.rawValue)
            Toast.makeText(context, f.replaceTootsBoostFavorites(messageTemplate),
                Toast.LENGTH_SHORT).show()

            // 画面更新
            f.viewModel.relationship.value = result

            // アクティビティがないかバックグラウンドなら処理中止
            val activity = f.fennoRiaActivity
            if (activity == null || !activity.mIsForeground) {
                logger.ww("\u30d0\u30c3\u30af\u30b0\u30e9\u30a6\u30f3\u30c9\u306a\u306e\u3067\u7d42\u4e86\u3059\u308b")
                return
            }
            // Runs only in the foreground and assigns the current user back to itself.
            f.viewModel.user.value = f.viewModel.user.value
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    /** バックグランド処理 */
    private suspend fun doInBackgroundWithInstanceFragment(client: MastodonClient): FediverseRelation? {
        val relationshipSrc = f.viewModel.relationship.value
        if (relationshipSrc == null) {
            logger.ee("relationship is null")
            return null
        }
        if (f.user == null) {
            logger.ee("user is null")
            return null
        }
        val mstUser = f.user ?: return null

        // フォローAPIをコール（ブーストトグル機能）
        val enableRetweet = !relationshipSrc.isShowBoost
        val relationshipJ4jMst = f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile(null, "updateFriendship") {
            client.accounts
                .postFollow(mstUser.id, enableRetweet)
                .executeAndGetValue()
        }
        // The server's answer is saved for this tab account and user, and the saved relation
        // becomes the result.
        val relationshipInfo = MstRelationshipRepository(f.tabAccountIdWIN, mstUser, logger).save(relationshipJ4jMst)
        logger.dd { "saved, isShowingReblogs[${relationshipJ4jMst.isShowingReblogs}]" }
        return relationshipInfo
    }
}
