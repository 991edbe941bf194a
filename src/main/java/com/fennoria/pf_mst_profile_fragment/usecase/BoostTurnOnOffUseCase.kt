/*
 * Toggles whether boosts from the profile's user are shown, then reports the outcome. startAsync
 * gets a Mastodon client through FragmentCoroutineRunner and runs the background step, which flips
 * isShowingReblogs with postFollow and caches the returned JSON. It then shows a toast and stores
 * the new relationship in the view model. Only while the activity is in the foreground does it
 * also refresh the user display and signal an unread-count update.
 */
package com.fennoria.pf_mst_profile_fragment.usecase

import android.widget.Toast
import androidx.annotation.StringRes
import com.fennoria.pf_mst_profile_fragment.MstProfileFragment
import com.fennoria.pf_mst_profile_fragment.R
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineRunner
import com.fennoria.shared_core.repository.MstRelationshipRepository
import com.fennoria.shared_core.util.collectJsonToByString
import com.fennoria.shared_core.util.safeGetContext
import mastodon4j.MastodonClient
import mastodon4j.api.entity.Relationship

class BoostTurnOnOffUseCase(private val f: MstProfileFragment) {
    suspend fun startAsync() {
        val relationshipRet = FragmentCoroutineRunner.runWithMastodonInstance(f, null) {
            doInBackgroundWithInstanceFragment(it, f)
        }
        val context = f.safeGetContext() ?: return
        // A null result covers every early exit of the background step, such as a missing
        // relationship or user, so all of them end in the same failure toast.
        if (relationshipRet == null) {
            Toast.makeText(context, R.string.common_failed_message, Toast.LENGTH_SHORT).show()
            return
        }
        val screenName = f.paneInfo.param.screenName
        // The relationship here is still the value from before the toggle, because it is replaced
        // only below; if it was showing boosts (true), the request hid them, so the hide message
        // is chosen.
        @StringRes val msgId =
            if (f.viewModel.relationship.value?.isShowingReblogs == true) R.string.hide_retweet_done else R.string.show_retweet_done
        val msg = context.getString(msgId, screenName?.rawValue)
        val msg2 = f.replaceTootsBoostFavorites(msg)
        Toast.makeText(context, msg2, Toast.LENGTH_SHORT).show()

        // 表示を更新する
        // (1)uiストアを更新
        f.viewModel.relationship.value = relationshipRet
        // (2)再描画
        val fennoRiaActivity = f.fennoRiaActivity
        if (fennoRiaActivity?.mIsForeground == true) {
            // Assigning the same value again re-notifies observers.
            f.viewModel.user.value = f.viewModel.user.value // ここでユーザー情報のトグルボタンも更新
            f.mainActivityViewModel.unreadCountUpdated.call()
        } else {
            logger.ww("バックグラウンドなので終了する")
        }
    }

    // ブーストON/OFF切り替えのバックグランド処理
    private suspend fun doInBackgroundWithInstanceFragment(
        client: MastodonClient,
        fragment: MstProfileFragment
    ): Relationship? {
        val relationship = fragment.viewModel.relationship.value
        if (relationship == null) {
            logger.ee("relationship is null")
            return null
        }
        if (fragment.user == null) {
            logger.ee("user is null")
            return null
        }
        val userId = fragment.user?.id ?: return null
        val brDic: HashMap<String, String> = HashMap()
        // The request sets the opposite of the current state, e.g. isShowingReblogs true gives
        // setTo false.
        val setTo = !relationship.isShowingReblogs
        val relationshipNew = fragment.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile(null, "updateFriendship") {
            client.accounts.postFollow(userId, setTo).collectJsonToByString(brDic).execute()
        }

        // 取得したJSONをキャッシュに保存する
        val json = brDic[userId]
        // The raw response JSON is collected into brDic and looked up by userId, and it is cached
        // only when it is present.
        if (json != null) {
            val saved2 = MstRelationshipRepository(fragment.tabAccountIdWIN, userId, logger).store.let {
                it.saveAsString(json)
                it
            }
            logger.dd("saved[" + saved2.cacheFilename + "], isShowingReblogs[" + relationshipNew.isShowingReblogs + "]")
        }
        return relationshipNew
    }

    private val logger = f.logger
}
