/*
 * Loads the viewer's relationship with one Misskey user for the profile screen. The cache is tried
 * first: the relation JSON stored in the account cache data store under the fragment's
 * relationship cache filename. If there is no usable cache, the `users.relation` API is called,
 * unless the profile is the viewer's own or the home profile tab. The API path writes the same
 * cache file it later reads. `startAsync` runs this on the view model scope after a short delay
 * and the initial DB-load wait. It then posts the result to `f.viewModel.relation`, unless the
 * active account changed in the meantime.
 */
package com.fennoria.pf_fediverse.mky_profile.usecase

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.fennoria.core_fediverse.MisskeyObjectFactory
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.pf_fediverse.mky_profile.MkyProfileFragment
import com.fennoria.shared_core.util.AccountChangeDetector
import com.fennoria.shared_core.util.CoroutineUtil
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import misskey4j.api.request.users.UsersRelationRequest
import misskey4j.entity.Relation
import misskey4j.MisskeyException
import org.json.JSONArray

class MkyRelationshipLoaderForProfileFragment(private val f: MkyProfileFragment, private val targetUserId: String) {
    private val logger = f.logger

    companion object {
        /**
         * Returns null when no cache string exists or when parsing throws MisskeyException; the
         * exception is only logged, not rethrown.
         */
        fun loadRelationshipFromCacheFile(f: MkyProfileFragment): Relation? {
            // 該ユーザのキャッシュを読み込む
            val relationshipCacheFilename = f.getRelationshipCacheFilename()
            MyLog.dd("start[$relationshipCacheFilename]")
            val cacheString = f.accountCacheFileDataStore.loadAsString(relationshipCacheFilename)
            @Suppress("BlockingMethodInNonBlockingContext")
            if (cacheString != null) {
                // 読み込めた
                try {
                    // The cached text is a single relation object, the form that
                    // loadRelationshipViaAPI writes, so it is parsed directly rather than as an
                    // array.
                    val obj = MisskeyObjectFactory(MyLogger("")).createRelation(cacheString)
                    MyLog.dd("loaded, isFollowing[${obj.following}]")
                    return obj
                } catch (e: MisskeyException) {
                    MyLog.e(e)
                }
            }
            return null
        }
    }

    /**
     * Returns null for an empty targetUserId or on MisskeyException. Other exceptions, including
     * JSON parsing errors, propagate to the caller.
     */
    suspend fun loadRelationshipViaAPI(): Relation? {
        if (targetUserId == "") {
            logger.dd { MyLog.getCallerMethodName() + " : no screenname (may be me?)" }
            return null
        }
        try {
            // The block's last expression, the first relation, becomes userRelation. Writing the
            // cache happens inside the block as a side effect.
            val userRelation = CoroutineUtil.withNetworkContext {
                // MisskeyAPIから取得
                val mky = Misskey4jUtil.getMisskeyInstance(f.tabAccountIdWIN, logger)
                logger.dd { "get target relationship" }
                val response = f.pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfile(null, "users.relation") {
                    mky.users().relation(UsersRelationRequest.builder().userId(listOf(targetUserId)).build())
                }
                val relations = response.get()
                logger.dd { "relationship => [$relations]" }

                // 保存
                val relationshipCacheFilename = f.getRelationshipCacheFilename()
                // The request carries exactly one user id, so only element 0 of the response array
                // is saved. This keeps the cache in the single-object form that the companion
                // parser reads.
                val relation = JSONArray(response.json).getJSONObject(0).toString()
                f.accountCacheFileDataStore.saveAsString(relationshipCacheFilename, relation)
                logger.dd { "saved[$relationshipCacheFilename], isFollowing[${relations.first().following}]" }

                relations.first()
            }

            // 表示を更新(裏でゴリゴリ動いているのでメインスレッドへ戻す)
            @Suppress("BlockingMethodInNonBlockingContext")
            withContext(Dispatchers.Main) {
                logger.dd { "relationship loaded, isFollowing[${userRelation.following}]" }

                // Runs on the main dispatcher; the result itself is still returned from the IO
                // caller.
                f.mainActivityViewModel.unreadCountUpdated.call()
            }

            return userRelation
        } catch (e: MisskeyException) {
            logger.ee(e)
        }
        return null
    }

    fun startAsync() {
        logger.dd { "preparing..., job: ${f.jobStatus}" }
        f.viewModel.viewModelScope.launch {
            // Created before the delay, so it captures the account active when loading starts;
            // both later checks compare against that account.
            val accountChangeDetector = AccountChangeDetector(f.accountProvider)

            logger.dd { "delaying..." }
            // Loading starts 300 ms after startAsync is called.
            delay(300)

            logger.dd { "start" }
            FragmentCoroutineUtil.dbLoading(f.pagerFragmentViewModel, { logger.dd { "キャンセルされた" } }) {
                withContext(Dispatchers.IO) {
                    // 初期化待ち
                    f.pagerFragmentViewModel.delayForInitialDBLoad(f.mainActivityViewModel)

                    // キャッシュ
                    var loadedRelationship = loadRelationshipFromCacheFile(f)

                    // なければAPI
                    if (loadedRelationship == null) {
                        // このユーザが自分自身、または「ホーム」プロフィールのTabであればAPIでリレーションを取得する必要はない
                        if (f.viewModel.isHomeProfileTab.value == true || f.viewModel.isMe.value == true) {
                            logger.dd { "no screenname (may be me?)" }
                        } else {
                            // APIで取得
                            loadedRelationship = loadRelationshipViaAPI()
                        }
                    }

                    logger.dd { "loaded: $loadedRelationship" }

                    // アカウント切り替え時の中断処理
                    if (accountChangeDetector.isAccountIdChanged()) {
                        logger.dd { "アカウント切替済みなので処理中断" }
                        return@withContext null
                    }

                    // UI更新
                    @Suppress("BlockingMethodInNonBlockingContext")
                    (f.viewModel.relation as MutableLiveData<Relation?>).postValue(loadedRelationship)
                    loadedRelationship
                }
            }

            // アカウント切り替え時の中断処理
            if (accountChangeDetector.isAccountIdChanged()) {
                logger.dd { "アカウント切替済みなので処理中断" }
                return@launch
            }
        }
    }
}
