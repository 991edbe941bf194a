/*
 * Fetches the relationship between the tab account and targetUserId on a background thread, saves
 * its raw JSON to the fragment's relationship cache file, and applies it to the fragment on
 * completion. The background step makes the request and writes the cache. The completion step
 * stores the result in f.relationship. When the activity is in the foreground, it also renders and
 * compares the result with AppCache's friend and follower IDs to decide on a forced reload.
 */
package com.fennoria.profile_fragment_impl.usecase

import android.content.Context
import android.widget.Toast
import com.fennoria.common.AppInjector
import com.fennoria.core.AppCache
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.main_usecase_api.MainUseCaseProvider
import com.fennoria.profile_fragment_impl.ProfileFragment
import com.fennoria.timeline_fragment_impl.R
import jp.quasatro.util.MyLog
import twitter4j.Relationship
import twitter4j.Twitter
import twitter4j.TwitterException
import twitter4j.TwitterObjectFactory

class RelationshipLoadTask(
    fragment: ProfileFragment,
    private val targetUserId: Long,
) : MyTwitterAsyncTaskWithInstanceFragment<String, Void, Relationship, ProfileFragment>(fragment) {
    /**
     * Filled by AppInjector in the init block, which runs during construction, so it is set before
     * any callback reads it.
     */
    lateinit var mainUseCaseProvider: MainUseCaseProvider

    @Throws(TwitterException::class)
    override fun doInBackgroundWithInstanceFragment(twitter: Twitter, f: ProfileFragment, vararg params: String): Relationship? {
        // 関係を取得する
        val paneInfo = f.paneInfo
        val screenName = paneInfo.getParam("SCREEN_NAME")
        if (screenName == null ||
            screenName == f.tabAccountScreenName
        ) {
            // If the screen name does not exist or is the same as the user, it will not be retrieved.
            MyLog.d("no screenname (may be me?)")
            // A null result here makes onPostExecuteWithContextFragment show the failure toast.
            return null
        }

        MyLog.dd("get target relationship")
        // Exceptions from showFriendship are not caught here; they leave through the @Throws
        // declaration to the base task.
        return f.withLastTwitterRequestProfile("showFriendship") {
            twitter.showFriendship(f.tabAccountUserId.value, targetUserId)
        }.also { relationship ->
            MyLog.dd("relationship => [$relationship]")

            // Profile Caching
            val cacheFilename = f.getRelationshipCacheFilename(paneInfo)
            // Written under the same name that ProfileRelationCacheFileLoadUseCase reads, which
            // also restarts that file's two-day age limit.
            if (cacheFilename != null) {
                val cacheFileContent = TwitterObjectFactory.getRawJSON(relationship)
                f.dumpTabAccountCacheFile(mContextRef.get(), cacheFilename, cacheFileContent)
                MyLog.dd("saved[$cacheFilename], wantRetweets[${relationship.isSourceWantRetweets}]")
            }
        }
    }

    /**
     * フレンド・フォロワーIDの再読み込みをかける。
     *
     * 関係に変化があったらフレンド一覧取得。
     */
    private fun loadFriendFollowerIdsIfChanged(f: ProfileFragment, relationship: Relationship) {
        val accountId = f.mTabAccountId
        val friendFollowerIds = AppCache.getFriendFollowerIds(accountId)
        val targetUserId = relationship.targetUserId
        MyLog.dd("source user id[" + relationship.sourceUserId + ":" + accountId
                + "] target user id[" + relationship.targetUserId
                + "] following[" + relationship.isSourceFollowingTarget + ":" + friendFollowerIds.isFollowing(targetUserId)
                + "] followed[" + relationship.isSourceFollowedByTarget + ":" + friendFollowerIds.isFollowed(targetUserId)
                + "]")
        // Any mismatch forces a reload. For example, it reloads when the relationship says
        // following is true but the cached IDs say false, or when the source user is not the tab
        // account.
        if (relationship.sourceUserId != accountId.value
            || relationship.isSourceFollowingTarget != friendFollowerIds.isFollowing(targetUserId)
            || relationship.isSourceFollowedByTarget != friendFollowerIds.isFollowed(targetUserId)) {

            MyLog.d("loadFriendFollowerIdsIfChanged: フォロー・フォロワー関係が内部一覧と異なるので強制リロードします")

            // If the activity is null, the thrown NullPointerException is caught and logged in
            // onPostExecuteWithContextFragment.
            mainUseCaseProvider.autoLoadFriendFollowerIds(
                f.fennoRiaActivity ?: throw NullPointerException(),
                true
            )
        }
    }

    override fun onPostExecuteWithContextFragment(relationship: Relationship?, context: Context, f: ProfileFragment) {
        // Returns before touching the fragment when the check reports the fragment dead or the
        // user changed.
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) return
        try {
            if (relationship == null) {
                Toast.makeText(context, R.string.common_failed_message, Toast.LENGTH_SHORT).show()
            } else {
                f.relationship = relationship
                MyLog.dd("relationship loaded, wantRetweets[${relationship.isSourceWantRetweets}]")
                // A null activity also counts as not in the foreground, so the relationship is
                // stored but not rendered.
                if (f.fennoRiaActivity?.mIsForeground != true) {
                    MyLog.w("バックグラウンドなので終了する")
                } else {
                    f.doRender()

                    // Refresh Unread Count
                    f.mainActivityViewModel.unreadCountUpdated.call()

                    // フレンド・フォロワーIDの再読み込みをかける
                    loadFriendFollowerIdsIfChanged(f, relationship)
                }
            }
        } catch (e: NullPointerException) {
            MyLog.e(e)
        }
    }

    init {
        // requireContext throws if the fragment is not attached, so the task must be built while
        // it is.
        AppInjector.inject(this, fragment.requireContext())
    }
}
