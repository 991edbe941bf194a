/*
 * Loads the follow relation between the current account and one target user for a Misskey profile
 * screen. A cached JSON file is preferred, and the users.relation API is the fallback, which also
 * rewrites that cache. startAsync runs on the view model scope: it waits, reads the cache on the
 * IO dispatcher, calls the API only when the screen is neither the home profile tab nor the user's
 * own profile, and posts the result to f.viewModel.relation. An AccountChangeDetector created at
 * launch discards the result if the account was switched meanwhile.
 */
package com.fennoria.pf_mky_profile_fragment.usecase

import androidx.lifecycle.viewModelScope

import com.fennoria.shared_core.util.AccountChangeDetector
import com.fennoria.mst_core.MisskeyObjectFactory
import com.fennoria.pf_mky_profile_fragment.MkyProfileFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.Misskey4jUtil

import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import misskey4j.MisskeyException
import misskey4j.api.request.users.UsersRelationRequest
import misskey4j.entity.Relation

import org.json.JSONArray

class MkyRelationshipLoader(val f: MkyProfileFragment, private val targetUserId: String) {
    companion object {
        /**
         * Kept in the companion so it can be called without a loader. It returns null when no file
         * data is returned for the fragment's relationship cache name, or when parsing throws
         * MisskeyException, which is only logged.
         */
        fun loadRelationshipFromCacheFile(f: MkyProfileFragment): Relation? {
            // 読み込み対象ファイル
            val cacheFilename = f.getRelationshipCacheFilename()

            MyLog.dd("start[$cacheFilename]")

            // ファイル読み込み
            val jsonString = f.accountCacheFileDataStore.loadAsString(cacheFilename)
                ?: return null

            try {
                val relationship = MisskeyObjectFactory(MyLogger("")).createRelation(jsonString)
                MyLog.dd("loaded, isFollowing[${relationship.following}]")
                return relationship
            } catch (logOnly: MisskeyException) {
                MyLog.e(logOnly)
            }

            return null
        }
    }

    val logger: MyLogger = f.logger

    /**
     * Returns null for an empty targetUserId or on MisskeyException; otherwise it returns the
     * first Relation of the response after caching it.
     */
    suspend fun loadRelationshipViaAPI(): Relation? {
        if (targetUserId == "") {
            // 自分のプロフの場合には処理しない
            logger.dd("${MyLog.getCallerMethodName()} : no screenname (may be me?)")
            return null
        }
        try {
            return CoroutineUtil.withNetworkContext {
                val misskey = Misskey4jUtil.getMisskeyInstance(f.tabAccountIdWIN, logger)
                logger.dd("get target relationship")

                val apiUrl = "users.relation"
                // The request is wrapped by lastMisskeyRequestDelegate.withProfile with the API
                // name, and the request carries a list holding only targetUserId.
                val response = f.pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfile(null, apiUrl) {
                    misskey.users().relation(UsersRelationRequest.builder().userId(listOf(targetUserId)).build())
                }
                val relationship = response.get()
                logger.dd("relationship => [$relationship]")

                // キャッシュファイルに保存
                val cacheFilename = f.getRelationshipCacheFilename()
                // Only the first object of the raw JSON array is saved, matching the single id
                // sent and the single Relation that loadRelationshipFromCacheFile parses back.
                val jsonString = JSONArray(response.json).getJSONObject(0).toString() // 最初の要素を保存
                f.accountCacheFileDataStore.saveAsString(cacheFilename, jsonString)
                logger.dd("saved[$cacheFilename], isFollowing[${relationship.first().following}]")
                relationship.first()
            }.also {
                // Runs only on success, after the network context returns, and signals
                // unreadCountUpdated on the main thread.
                withContext(Dispatchers.Main) {
                    logger.dd("relationship loaded, isFollowing[${it.following}]")
                    f.mainActivityViewModel.unreadCountUpdated.call()
                }
            }
        } catch (e: MisskeyException) {
            logger.ee(e)
            return null
        }
    }

    fun startAsync() {
        logger.dd("preparing..., job: ${f.jobStatus}")
        f.viewModel.viewModelScope.launch {
            val accountChangeDetector = AccountChangeDetector(f.accountProvider)

            logger.dd("delaying...")
            delay(300)

            logger.dd("start")
            // The first lambda is the cancellation handler passed to dbLoading, and here it only
            // logs.
            FragmentCoroutineUtil.dbLoading(f.pagerFragmentViewModel, {
                    logger.dd("キャンセルされた")
                }) {
                    withContext(Dispatchers.IO) {
                        f.pagerFragmentViewModel.delayForInitialDBLoad(f.mainActivityViewModel)

                        var loadedRelationship: Relation? = null

                        // キャッシュファイルから読み込み
                        val relationshipFromFile = loadRelationshipFromCacheFile(f)
                        // Any cached relation is used as is, so the API is only called when the
                        // cache yields null.
                        if (relationshipFromFile != null) {
                            loadedRelationship = relationshipFromFile
                        } else {
                            // APIから取得
                            if (f.viewModel.isHomeProfileTab.value == true || f.viewModel.isMe.value == true) {
                                // 自分のプロフの場合はnop
                                logger.dd("no screenname (may be me?)")
                            } else {
                                loadedRelationship = loadRelationshipViaAPI()
                            }
                        }

                        logger.dd("loaded: $loadedRelationship")
                        // アカウント切り替え時の中断処理
                        if (accountChangeDetector.isAccountIdChanged()) {
                            logger.dd("アカウント切替済みなので処理中断")
                            return@withContext null
                        }
                        f.viewModel.relation.postValue(loadedRelationship)
                        loadedRelationship
                    }
                }

            // This second check after dbLoading only logs and changes nothing.
            if (accountChangeDetector.isAccountIdChanged()) {
                logger.dd("アカウント切替済みなので処理中断")
            }
        }
    }
}
