/*
 * Fetches follow and block relations in one pass for a batch of reserved users and stores them.
 * Reservations are grouped by owning account, and each group goes to the Mastodon or Misskey
 * relationships repository. Results are written to the data store and then to the in-memory
 * relation cache, and users the server did not return get placeholder relations. After every group
 * is handled, the open timeline is told to redraw those users and the
 * "FediverseRelationAsyncFetcher.loading" entry is removed from the running-task set.
 */
package com.fennoria.main_usecase_impl

import com.fennoria.auth_api.AccountRepository
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.core.FennoRiaInterface
import com.fennoria.core_fediverse.AppCacheFediverse
import com.fennoria.core_fediverse.repository.MkyRelationshipsRepository
import com.fennoria.core_fediverse.repository.MstRelationshipsRepository
import com.fennoria.db_api.FediverseRelationDataStore
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.FediverseRelation
import com.fennoria.domain.ServiceType
import com.fennoria.domain.Stats
import com.fennoria.domain.TPAccount
import com.fennoria.main_usecase_api.FediverseRelationAsyncFetcher
import com.fennoria.pf_api.LegacyTimelineFragmentInterface
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

class FediverseRelationOneTimeFetcher(private val activity: FennoRiaInterface) : KoinComponent {
    private val firebaseAnalytics: FirebaseAnalyticsCompat by inject()
    private val parent: FediverseRelationAsyncFetcher by inject()
    private val accountRepository: AccountRepository by inject()
    /**
     * Koin's inject resolves lazily, so parametersOf(logger) runs at first use of the store, after
     * runCount is assigned; the store's logger therefore carries this instance's number.
     */
    private val fediverseRelationDataStore: FediverseRelationDataStore by inject { parametersOf(logger) }

    companion object {
        private var sRunCount = 0
    }
    /**
     * The counter is shared by all instances, so each new fetcher takes the next number: the first
     * gets 1, the second 2.
     */
    private val runCount = ++sRunCount
    private val logger by lazy { MyLogger("[FediverseRelationOneTimeFetcher#${runCount}]: ") }

    private suspend fun fetchMastodonRelations(account: TPAccount, list: List<FediverseRelationAsyncFetcher.ReserveInfo>): List<FediverseRelation> {
        firebaseAnalytics.selectItem("/mst/relationships")
        return MstRelationshipsRepository(account.accountIdWIN, logger).loadAsync(list)
    }

    private suspend fun fetchMisskeyRelations(account: TPAccount, list: List<FediverseRelationAsyncFetcher.ReserveInfo>): List<FediverseRelation> {
        firebaseAnalytics.selectItem("/mky/relationships")
        return MkyRelationshipsRepository(account.accountIdWIN, logger).loadAsync(list)
    }

    /**
     * The database write finishes on the IO dispatcher before the cache is updated, so the cache
     * never holds relations the store has not yet been given.
     */
    private suspend fun saveDBAndCache(accountIdWIN: AccountIdWIN, relations: List<FediverseRelation>) {
        withContext(Dispatchers.IO) {
            fediverseRelationDataStore.saveRelations(relations)
        }
        val relationRepository = AppCacheFediverse.getFediverseFollowRelationRepository(accountIdWIN)
        relationRepository.updateByFediverseRelations(relations)
    }

    /**
     * An empty list returns at once, so neither the timeline refresh nor the removal of the
     * running-task entry happens on that path.
     */
    suspend fun fetchOneTime(list: List<FediverseRelationAsyncFetcher.ReserveInfo>) {
        if (list.isEmpty()) {
            return
        }
        logger.dd { "===== start : ${list.size}件" }
        // Reservations are grouped by account so each account makes one request. For example,
        // reservations r1(A), r2(B), r3(A) become A→[r1, r3] and B→[r2].
        val reserveMap = hashMapOf<AccountIdWIN, ArrayList<FediverseRelationAsyncFetcher.ReserveInfo>>()
        list.forEach {
            reserveMap.getOrPut(it.accountIdWIN) { arrayListOf() }.add(it)
        }
        reserveMap.forEach {
            val accountIdWIN = it.key
            val reserveList = it.value
            logger.dd { "[$accountIdWIN] : reserves=${reserveList.size}" }
            val account = accountRepository.getAccountByAccountId(accountIdWIN)
            if (account == null) {
                logger.ee("アカウント取得失敗: $accountIdWIN")
                // Only this account's group is skipped. Its users get no relations, but they are
                // still included in the timeline notification below.
                return@forEach
            }
            val start = System.currentTimeMillis()
            val relations = when (account.serviceType) {
                ServiceType.Mastodon -> fetchMastodonRelations(account, reserveList)
                ServiceType.Misskey -> fetchMisskeyRelations(account, reserveList)
                // Only Mastodon and Misskey accounts have a relationships fetch here, so groups
                // for other service types are logged and skipped.
                ServiceType.Twitter, ServiceType.Bluesky, ServiceType.Taittsuu -> {
                    logger.ee("アカウント種別不正: $accountIdWIN, ${account.serviceType}")
                    return@forEach
                }
            }
            logger.ddWithElapsedTime("save relations: ${relations.size}, elapsed[{elapsed}ms]", start)
            saveDBAndCache(accountIdWIN, relations)
            val validAcctCount = relations.size
            // With 5 reservations and 3 returned relations, deltaCount is 2. If the server returns
            // as many relations as were reserved, or more, no placeholders are made.
            val deltaCount = reserveList.size - validAcctCount
            if (deltaCount > 0) {
                // Users missing from the response get empty relations saved
                logger.ww("取得できなかったユーザーあり: $deltaCount")
                // Missing users are found by matching userFullAcct, not by count. The list of
                // placeholders can therefore differ in size from deltaCount.
                val acctSet = relations.map { item -> item.userFullAcct }.toSet()
                val diff = reserveList.filterNot { item -> acctSet.contains(item.userFullAcct) }
                val dummyRelations = arrayListOf<FediverseRelation>()
                diff.forEach { item ->
                    val now = System.currentTimeMillis()
                    // The placeholder has every flag false and its times set to now, so the user
                    // gets a stored relation like any fetched one.
                    val r = FediverseRelation(
                        account.accountId.rawValue,
                        account.instanceName.rawValue,
                        item.userFullAcct,
                        isFollowing = false,
                        isFollowed = false,
                        isBlocking = false,
                        isBlocked = false,
                        isShowBoost = false,
                        createdAt = now,
                        updatedAt = now
                    )
                    dummyRelations.add(r)
                }
                logger.dd { "save dummy relations: ${dummyRelations.size}" }
                saveDBAndCache(accountIdWIN, dummyRelations)
            }
        }

        // The pause comes after every group has been saved and before the UI is notified.
        delay(500)
        // タイムライン更新
        val fragment = activity.getCurrentFragmentAs(LegacyTimelineFragmentInterface::class.java)
        // If the current fragment is not a legacy timeline, or it has no view model, the safe
        // calls skip the notification.
        fragment?.viewModel?.notifyListDataChangedOfUserIds(list.map { it.userId })

        // The entry is removed only when the list was non-empty, because the early return above
        // skips this line.
        Stats.sRunningTaskSet.remove("FediverseRelationAsyncFetcher.loading")
        logger.dd { "===== done[next reserved=${parent.targetIdsCount}]" }
    }
}
