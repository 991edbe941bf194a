/*
 * Gathers, for the tab's account, the labelers listed in the user's preferences, each labeler's
 * profile and the labelers' detailed service views, and hands each stage to its own callback in
 * that order. Every repository load runs on Dispatchers.IO. When a preferences or services load
 * succeeds, a refresh is scheduled on viewModelScope if the cached data is expired, with
 * thresholds of 900 and 3600. onLabelers and onProfiles are called even with empty data, but
 * onServices only with a non-empty map.
 */
package com.fennoria.pf_bsky.usecase

import com.fennoria.core_bsky.gatherLabelers
import com.fennoria.core_bsky.repository.BsFileLabelerGetServicesDetailedRepository
import com.fennoria.core_bsky.repository.BsPreferencesRepository
import com.fennoria.core_bsky.repository.BsUserDetailedRepository
import com.fennoria.domain.AccountIdWIN
import com.fennoria.pf_api.PagerFragmentViewModel
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsPreferencesUnion
import work.socialhub.kbsky.model.app.bsky.labeler.LabelerViewDetailed
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewDetailed

class GatherLabelerInfoUseCase(
    private val viewModelScope: CoroutineScope,
    private val pagerFragmentViewModel: PagerFragmentViewModel,
) {
    private val logger: MyLogger = pagerFragmentViewModel.logger
    /**
     * Read once at construction, while the profile loop reads
     * pagerFragmentViewModel.tabAccountIdWIN each time it builds a repository.
     */
    val accountIdWIN: AccountIdWIN = pagerFragmentViewModel.tabAccountIdWIN

    suspend fun gatherLabelerInfoAsync(
        onLabelers: (List<String>) -> Unit,
        onProfiles: (Map<String, ActorDefsProfileViewDetailed>) -> Unit,
        onServices: (Map<String, LabelerViewDetailed>) -> Unit
    ) {
        logger.dd { "start" }
        // ラベラー取得
        val preferences: List<ActorDefsPreferencesUnion>? = withContext(Dispatchers.IO) {
            val repos = BsPreferencesRepository(accountIdWIN, logger)
            val res = repos.loadAsyncOrNull(false)
            val result = res?.preferences
            // The refresh is scheduled only when the load returned preferences, and it runs
            // outside this call.
            if (result != null) {
                // refresh
                repos.refreshOnAnotherCoroutineIfExpired(900, viewModelScope)
            }
            result
        }

        // Null preferences become an empty list, so the later steps run with no labelers.
        val labelers = preferences?.gatherLabelers() ?: emptyList()
        logger.dd { "表示用ラベラー: ${labelers.joinToString()}" }
        onLabelers(labelers)

        // プロフィール取得
        val labelerProfileMap = HashMap<String, ActorDefsProfileViewDetailed>()
        // With no labelers, the IO switch is skipped and an empty map is passed on.
        if (labelers.isNotEmpty()) {
            withContext(Dispatchers.IO) {
                // Profiles load one after another. A labeler whose load returns null is left out,
                // so the map can have fewer keys than labelers.
                labelers.forEach {
                    val userDetailedRepository = BsUserDetailedRepository(
                        accountIdWIN = pagerFragmentViewModel.tabAccountIdWIN,
                        logger = logger,
                        atpDidOrHandle = it,
                    )
                    userDetailedRepository
                        .loadAsyncOrNull(false)
                        ?.let { labelerProfile ->
                            logger.dd { "labelerProfile: ${labelerProfile.displayName} => ${labelerProfile.avatar}" }
                            // Keyed by the labeler string from the list, whereas services are
                            // keyed by the creator DID.
                            labelerProfileMap[it] = labelerProfile
                        }
                }
            }
        }
        onProfiles(labelerProfileMap)

        // サービス付きのラベラー取得
        val labelerServices = withContext(Dispatchers.IO) {
            // This runs even when labelers is empty.
            val repository = BsFileLabelerGetServicesDetailedRepository(accountIdWIN, logger, labelers)
            val res = repository.loadAsyncOrNull(false)
            if (res != null) {
                repository.refreshOnAnotherCoroutineIfExpired(3600, viewModelScope)
            }
            res
        }
        labelerServices?.let { res ->
            logger.dd { "services: ${res.views.size}" }
            // Views that are not LabelerViewDetailed are dropped. If two views share a creator
            // DID, toMap keeps the later one.
            res.views
                .mapNotNull { union -> union.asLabelerViewDetailed?.let { it.creator.did to it } }
                .toMap()
                .let {
                    // ラベラーからラベルの説明を登録
                    if (it.isNotEmpty()) {
                        onServices(it)
                    }
                }
        }

        logger.dd { "done" }
    }
}
