/*
 * Toggles whether retweets from the profile's user are shown for the tab's account. startAsync
 * runs doInBackgroundWithInstanceFragment with a Twitter instance, then shows a toast and stores
 * the returned relationship in the fragment's view model. The background step flips the retweet
 * flag, re-reads the friendship, caches its raw JSON and updates the no-retweets ID repository.
 */
package com.fennoria.pf_tw.profile.usecase

import android.widget.Toast
import com.fennoria.core.AppCache
import com.fennoria.pf_tw.R
import com.fennoria.pf_core.util.FragmentCoroutineRunner
import com.fennoria.pf_tw.profile.TwProfileFragment
import com.fennoria.shared_core.util.safeGetContext
import kotlinx.coroutines.delay
import twitter4j.Relationship
import twitter4j.Twitter
import twitter4j.TwitterObjectFactory

class RetweetTurnOnOffUseCase(private val f: TwProfileFragment) {
    private val logger = f.logger

    /**
     * Returns null without calling the API when either the cached relationship or the user is
     * missing.
     */
    private suspend fun doInBackgroundWithInstanceFragment(twitter: Twitter, fragment: TwProfileFragment): Relationship? {
        val beforeRelationship = fragment.viewModel.relationship.value
        if (beforeRelationship == null) {
            logger.ee("relationship is null")
            return null
        }

        val user = fragment.user
        if (user == null) {
            logger.ee("user is null")
            return null
        }

        // 対象ユーザのIDを取得する
        val userIdOfFollowing = user.id

        // リツイート表示有効/無効切り替え
        val wantRetweets = !beforeRelationship.isSourceWantRetweets
        // Only the retweet flag is inverted; the current notification setting is sent back
        // unchanged, so a before value of true sends false.
        fragment.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile(null, "updateFriendship") {
            twitter.updateFriendship(
                userIdOfFollowing,
                beforeRelationship.isSourceNotificationsEnabled,
                wantRetweets
            )
        }

        // 少し待ってから最新状態を取得する
        delay(100)

        // 最新状態に更新 with キャッシュ更新
        val result = fragment.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile(null, "showFriendship") {
            // The state is read back from the server rather than assumed, so the cache and
            // repository below reflect what the server reports.
            twitter.showFriendship(
                fragment.tabAccountId.valueAsLong,
                userIdOfFollowing
            )
        } as Relationship
        // アカウントのリレーションシップ(フォロー・ブロック)をキャッシュに保存
        val cacheFilename = fragment.relationshipCacheFilename
        kotlin.run {
            val rawJSON = TwitterObjectFactory.getRawJSON(result)
            // Stores the raw JSON under relationshipCacheFilename for the tab's account.
            fragment.accountCacheFileDataStore.saveAsString(
                cacheFilename,
                rawJSON!!
            )
            logger.dd("saved[$cacheFilename], wantRetweets[${result.isSourceWantRetweets}]")
        }

        // 常にリツイートを表示しないユーザIDキャッシュを更新
        val repository = AppCache.getTwNoRetweetsIdsRepository(fragment.tabAccountId)
        // The repository follows the server's answer: true removes the target user's ID, false
        // adds it, and saveBlocking persists either change.
        if (result.isSourceWantRetweets) {
            // リツイート ON ⇒ ユーザをIDリストから削除
            repository.remove(result.targetUserId)
        } else {
            // リツイート OFF ⇒ ユーザをIDリストに保存
            repository.add(result.targetUserId)
        }
        repository.saveBlocking()

        return result
    }

    suspend fun startAsync() {
        // 非同期実行
        val relationshipUpdated = FragmentCoroutineRunner.runWithTwitterInstance(f, null) { twitter ->
            doInBackgroundWithInstanceFragment(twitter, f)
        } as Relationship?

        // Toast 用Context
        val context = safeGetContext(f) ?: return

        // 失敗メッセージ
        if (relationshipUpdated == null) {
            // A null result here comes from the background step, such as a missing relationship or
            // user.
            Toast.makeText(context, R.string.common_failed_message, Toast.LENGTH_SHORT).show()
            return
        }

        // 完了メッセージ
        val template = if (f.viewModel.relationship.value?.isSourceWantRetweets == true) {
            R.string.hide_retweet_done
        } else {
            R.string.show_retweet_done
        }
        val screenName = f.paneInfo.param.screenName
        val msg = context.getString(template, screenName?.rawValue)
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()

        f.viewModel.relationship.value = relationshipUpdated

        // アクティビティが無いかバックグラウンドの場合は更新しない
        val fennoRiaActivity = f.fennoRiaActivity
        // The new relationship is already stored, but the view refresh and the unread count update
        // are skipped when there is no activity or it is in the background.
        if (fennoRiaActivity == null || !fennoRiaActivity.mIsForeground) {
            //--- バックグラウンドなので終了する
            logger.ww("バックグラウンドなので終了する")
            return
        }

        //--- Viewを設定する
        f.viewModel.user.value = f.viewModel.user.value

        f.mainActivityViewModel.unreadCountUpdated.call()
    }
}
