/*
 * Loads the relationship between the tab's account and a displayed Mastodon user for
 * MstProfileFragment. Every read goes through one repository bound to that account and user.
 * startAsync waits briefly, then loads inside the pager view model's DB-loading wrapper. It
 * prefers the stored relation and only calls the API when nothing is stored. It posts the result
 * to the fragment's view model, unless the account changed meanwhile.
 */
package com.fennoria.pf_fediverse.mst_profile.usecase

import androidx.lifecycle.viewModelScope
import com.fennoria.shared_core.util.AccountChangeDetector
import com.fennoria.pf_fediverse.mst_profile.MstProfileFragment
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.core_fediverse.repository.MstRelationshipRepository
import com.fennoria.domain.FediverseRelation
import com.fennoria.shared_core.util.CoroutineUtil
import jp.quasatro.util.MyLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mastodon4j.api.entity.Account
import mastodon4j.api.exception.MastodonException

/**
 * Relationship読み込み処理
 */
class MstRelationshipLoaderForProfileFragment(
    private val f: MstProfileFragment,
    private val targetUser: Account, // 表示対象のユーザー
) {
    private val logger = f.logger
    private val targetUserId = targetUser.id
    /**
     * Built once per loader, so each loader only ever reads and fetches the relation for this one
     * target user.
     */
    private val repository = MstRelationshipRepository(f.tabAccountIdWIN, targetUser, logger)

    companion object {
        // Returns null and logs an error when the fragment has no user; otherwise a throwaway
        // loader is built just to reach its repository.
        fun loadRelationshipFromDB(f: MstProfileFragment): FediverseRelation? {
            f.user?.let {
                return MstRelationshipLoaderForProfileFragment(f, it).repository.loadFromDB()
            } ?: run  { MyLog.ee("user id is null")}
            return null
        }
    }

    suspend fun loadRelationshipViaAPI(): FediverseRelation? {
        // An empty id means there is no target to query, so no network call is made.
        if (targetUserId == "") {
            logger.dd(MyLog.callerMethodName + " : no screenname (may be me?)")
            return null
        }

        var relationship: FediverseRelation? = null
        try {
            relationship = CoroutineUtil.withNetworkContext {
                repository.loadAsyncOrNull(true)
            }
            // The log and the unread-count notification run on the main thread, after the fetch
            // has finished on the network context.
            withContext(Dispatchers.Main) {
                logger.dd("relationship loaded, isFollowing[" + relationship?.isFollowing + ']')

                // MainActivityにも通知
                f.mainActivityViewModel.unreadCountUpdated.call()
            }
            return relationship
        } catch (e: MastodonException) {
            logger.ee(e)
            return null
        }
    }

    fun startAsync() {
        logger.dd("preparing..., job: " + f.jobStatus)
        f.viewModel.viewModelScope.launch {
            // Created before the delay so that an account switch during the wait or the load is
            // still detected.
            val changeDetector = AccountChangeDetector(f.accountProvider)

            logger.dd("delaying...")
            delay(300L)

            logger.dd("start")

            //----------------------------------------------------------------------------------
            // データ準備
            //----------------------------------------------------------------------------------
            FragmentCoroutineUtil.dbLoading(f.pagerFragmentViewModel, {
                logger.dd("キャンセルされた")
            }, {
                withContext(Dispatchers.Default) {
                    f.pagerFragmentViewModel.delayForInitialDBLoad(f.mainActivityViewModel)

                    // The stored relation is tried first. The API is called only when none is stored, and
                    // never for the home profile tab or for the user's own profile.
                    var r = repository.loadFromDB()
                    if (r == null) {
                        // 自分自身の場合 or ホームプロフィールタブの場合はAPIは呼ばない
                        if (f.viewModel.isHomeProfileTab.value == true || f.viewModel.isMe.value == true) {
                            // relationshipは処理しない
                            logger.dd("no screenname (may be me?)")
                        } else {
                            // Relationshipの読み込み
                            r = loadRelationshipViaAPI()
                        }
                    }
                    logger.dd("loaded: $r")
                    // Skips posting after an account switch, so the previous account's relation
                    // never reaches the view model.
                    if (!changeDetector.isAccountIdChanged()) {
                        f.viewModel.relationship.postValue(r)
                    }
                    // The relation, possibly null, is the block's result handed back to dbLoading.
                    r
                }
            })
            if (changeDetector.isAccountIdChanged()) {
                logger.dd("アカウント切替済みなので処理中断")
                return@launch
            }
        }
    }
}
