/*
 * Loads the relationship between the tab's account and targetUserId and publishes it to the
 * fragment's view model. startAsync waits 300 ms, then works on the IO dispatcher inside
 * FragmentCoroutineUtil.dbLoading. It reads the cached JSON file first and calls the API only when
 * no cache exists and the tab is neither the home profile nor the user's own profile. A successful
 * API result is written back to the same cache file. It is then checked against the
 * follow/follower ID repository, and any mismatch triggers a forced reload of those IDs.
 */
package com.fennoria.pf_tw.profile.usecase

import androidx.lifecycle.viewModelScope
import com.fennoria.core.AppCache
import com.fennoria.shared_core.util.AccountChangeDetector
import com.fennoria.main_usecase_api.MainUseCaseProvider
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.pf_tw.profile.TwProfileFragment
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import jp.quasatro.util.MyLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.inject
import twitter4j.Relationship
import twitter4j.TwitterException
import twitter4j.TwitterObjectFactory

class RelationshipLoader(
    private val f: TwProfileFragment,
    private val targetUserId: Long
) {
    companion object {
        /**
         * Returns null if the cache file has no data or if its JSON fails to parse. A parse
         * failure is only logged.
         */
        fun loadRelationshipFromCacheFile(f: TwProfileFragment): Relationship? {
            val filename = f.relationshipCacheFilename
            MyLog.dd("start[$filename]")
            val json = f.accountCacheFileDataStore.loadAsString(filename)
            if (json != null) {
                try {
                    return TwitterObjectFactory.createRelationship(json).also {
                        MyLog.dd("loaded, wantRetweets[" + it.isSourceWantRetweets + "]")
                    }
                } catch (e: TwitterException) {
                    MyLog.e(e)
                }
            }
            return null
        }
    }

    // properties
    private val mainUseCaseProvider by f.inject<MainUseCaseProvider>()
    private val logger = f.logger

    // functions
    fun startAsync() {
        logger.dd("preparing..., job: " + f.jobStatus)

        // ローダースレッド開始
        f.viewModel.viewModelScope.launch {
            // The detector is created when the coroutine starts, before the delay and the load.
            // The checks below can then tell whether the account switched while the load was
            // running.
            val accountChangeDetector = AccountChangeDetector(f.accountProvider)

            logger.dd("delaying...")
            delay(300)
            logger.dd("start")

            // The first lambda only logs. The second does the load and returns the relationship it
            // found.
            FragmentCoroutineUtil.dbLoading(
                f.pagerFragmentViewModel,
                {
                    logger.dd("キャンセルされた")
                },
                {
                    withContext(Dispatchers.IO) {
                        f.pagerFragmentViewModel.delayForInitialDBLoad(f.mainActivityViewModel)

                        // A cached relationship is always used if present. Without one, the home
                        // profile tab and the own-profile case yield null without a network call.
                        // Example: no cache file with isMe == true posts null.
                        val loadedReltaionship =
                            loadRelationshipFromCacheFile(f)
                                ?: if (f.viewModel.isHomeProfileTab.value == true || f.viewModel.isMe.value == true) {
                                    logger.dd("no screenname (may be me?)")
                                    null
                                } else {
                                    loadRelationshipViaAPI()
                                }

                        // 結果を通知
                        logger.dd("loaded: $loadedReltaionship")
                        // If the account changed during loading, the result is dropped, so the new
                        // account never sees the previous account's relationship.
                        if (!accountChangeDetector.isAccountIdChanged()) {
                            f.viewModel.relationship.postValue(loadedReltaionship)
                        }
                        return@withContext loadedReltaionship
                    }
                }
            )

            // アカウントが切り替わっていれば処理を中断する
            if (accountChangeDetector.isAccountIdChanged()) {
                logger.dd("アカウント切替済みなので処理中断")
                return@launch
            }
        }
    }

    suspend fun loadRelationshipViaAPI(): Relationship? {
        // フォロー状態を取得する
        val targetScreenNameWithTwitterInstance =
            f.paneInfo.param.screenName?.withTwitterInstance
        // Both a missing screen name and the tab account's own screen name return null without any
        // request.
        if (targetScreenNameWithTwitterInstance == null ||
            targetScreenNameWithTwitterInstance == f.pagerFragmentViewModel.tabAccountScreenNameWIN
        ) {
            //-------------------------------------
            // no screenname (may be me?)
            //-------------------------------------
            logger.dd(MyLog.callerMethodName + " : no screenname (may be me?)")
            return null
        }

        // 関係を取得
        return try {
            // The request runs in the network context. The returned relationship is then handled
            // on the Main dispatcher before it is returned.
            CoroutineUtil.withNetworkContext {
                val twitter = Twitter4JUtil.getTwitterInstance(f.tabAccountId)

                logger.dd("get target relationship")
                val relationship = f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile(
                    null,
                    "showFriendship"
                ) {
                    twitter.showFriendship(f.tabAccountId.valueAsLong, targetUserId)
                }
                logger.dd("relationship => [$relationship]")

                // ファイルへ保存
                val filename = f.relationshipCacheFilename
                // Saving the raw JSON lets loadRelationshipFromCacheFile rebuild the object later.
                // Later startAsync calls therefore use the cache and skip the API.
                val json = TwitterObjectFactory.getRawJSON(relationship)
                f.accountCacheFileDataStore.saveAsString(filename, json!!)
                logger.dd("saved[$filename], wantRetweets[" + relationship.isSourceWantRetweets + "]")

                return@withNetworkContext relationship
            }.let { relationship ->
                withContext(Dispatchers.Main) {
                    logger.dd("relationship loaded, wantRetweets[" + relationship.isSourceWantRetweets + "]")

                    f.mainActivityViewModel.unreadCountUpdated.call()

                    // 計算に使用したリレーショナルシップ情報が壊れていないかだけこの時点でチェック
                    loadFollowFollowerIdsIfChanged(f, relationship)
                }
                return relationship
            }
        } catch (e: TwitterException) {
            logger.ee(e)
            null
        }
    }

    /**
     * Compares the server relationship with the locally stored follow/follower IDs for the tab
     * account and may start a forced reload.
     */
    private fun loadFollowFollowerIdsIfChanged(fragment: TwProfileFragment, relationship: Relationship) {
        // 計算に使用したリレーショナルシップ情報が壊れていないかだけこの時点でチェック
        val tabAccountId = fragment.tabAccountId
        val repository = AppCache.getTwFollowFollowerIdsRepository(tabAccountId)
        val targetUserId = relationship.targetUserId

        logger.dd(
            "source user id[" + relationship.sourceUserId + ":" + tabAccountId + "]" +
                " target user id[" + relationship.targetUserId + "]" +
                " following[" + relationship.isSourceFollowingTarget + ":" + repository.isFollowing(targetUserId) + "]" +
                " followed[" + relationship.isSourceFollowedByTarget + ":" + repository.isFollowed(targetUserId) + "]"
        )

        // Relationship 情報が内部のフォロー・フォロワー情報（＝DBの情報）と異なるなら、その情報は誤っているかもしれないので
        // いったんリロードする
        if (relationship.sourceUserId != tabAccountId.valueAsLong ||
            relationship.isSourceFollowingTarget != repository.isFollowing(targetUserId) ||
            relationship.isSourceFollowedByTarget != repository.isFollowed(targetUserId)
        ) {
            logger.dd("フォロー・フォロワー関係が内部一覧と異なるので強制リロードします")
            // The reload is launched separately in the view model scope, so this method returns
            // without waiting for it.
            fragment.viewModel.viewModelScope.launch {
                mainUseCaseProvider.autoLoadFollowFollowerIdsAsync(
                    fragment.fennoRiaActivity!!,
                    true
                )
            }
        }
    }
}
