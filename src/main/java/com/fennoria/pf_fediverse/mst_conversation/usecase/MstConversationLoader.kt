/*
 * Loads the Mastodon conversation around one target status and shows it in the fragment's
 * timeline. startAsync runs fetchConversations with a Mastodon client, which fetches the target
 * status and its context and stores every status's raw JSON by id in the raw data repository. It
 * returns the statuses as reversed descendants, then the target, then reversed ancestors, with
 * repeated ids dropped. startAsync then caches each status, builds list items in the opposite
 * order, indents items newer than the target and hands them to MergedDataReflector, restoring the
 * scroll position afterwards. The loading state is cleared whether the fetch succeeds, fails or is
 * cancelled.
 */
package com.fennoria.pf_fediverse.mst_conversation.usecase

import android.annotation.SuppressLint
import com.fennoria.core.repository.MergeResult
import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.core_fediverse.util.collectJsonToByString
import com.fennoria.db_api.JsonDumpDataByString
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.RowType
import com.fennoria.domain.ScrollPosType
import com.fennoria.domain_fediverse.FediverseDBCache
import com.fennoria.pf_core.util.FragmentCoroutineRunner
import com.fennoria.pf_fediverse.mst_conversation.MstConversationTimelineFragment
import com.fennoria.pf_fediverse.runWithMastodonInstance
import com.fennoria.pf_legacy_timeline.reflector.MergedDataReflector
import com.fennoria.shared_core.util.UsedPagerType
import com.fennoria.shared_core.util.safeGetContext
import java.util.HashMap
import java.util.LinkedList
import mastodon4j.MastodonClient
import mastodon4j.api.entity.Context
import mastodon4j.api.entity.Status
import mastodon4j.api.exception.MastodonException
import org.json.JSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

class MstConversationLoader(
    private val f: MstConversationTimelineFragment,
    private val mTargetStatusId: String
) : KoinComponent {
    private val pagerFragmentViewModel = f.pagerFragmentViewModel
    private val logger = pagerFragmentViewModel.logger

    /**
     * Resolved lazily through Koin, with this loader's logger passed as the injection parameter.
     */
    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }

    /**
     * Returns null only when the pager job has stopped running by the end; the JSON is saved to
     * the database before that check, so a cancelled load still persists what it fetched.
     */
    private suspend fun fetchConversations(mastodonClient: MastodonClient): List<Status>? {
        logger.dd { "target status [$mTargetStatusId]" }

        // 保存用Jsonマップ
        val jsonMap = HashMap<String, String>()

        // Status 取得
        val status = pagerFragmentViewModel.lastMastodonRequestDelegate.withProfileRateLimit(null, "getStatus") {
            mastodonClient.statuses.getStatus(mTargetStatusId)
                .collectJsonToByString(jsonMap)
                .execute()
        }.value

        // Context 取得
        val context = pagerFragmentViewModel.lastMastodonRequestDelegate.withProfileRateLimit("/m/conversation", "getContext") {
            mastodonClient.statuses.getContext(mTargetStatusId)
                .doOnJson { jsonString, value ->
                    // 型チェック
                    value as Context

                    // RawJSONも解析
                    val jsonObject = JSONObject(jsonString)
                    // The raw body is parsed again so that each ancestor and descendant keeps its
                    // own JSON text under its id; with org.json, a missing array makes
                    // getJSONArray throw JSONException.
                    val ancestors = jsonObject.getJSONArray("ancestors")
                    for (i in 0 until ancestors.length()) {
                        val item = ancestors.getJSONObject(i)
                        val id = item.getString("id")
                        jsonMap[id] = item.toString()
                    }
                    val descendants = jsonObject.getJSONArray("descendants")
                    for (i in 0 until descendants.length()) {
                        val item = descendants.getJSONObject(i)
                        val id = item.getString("id")
                        jsonMap[id] = item.toString()
                    }
                }.execute()
        }.value

        logger.dd {
            "context: descendants[${context.descendants.size}]," +
                " ancestors[${context.ancestors.size}]," +
                " map[${jsonMap.size}]"
        }
        logger.dd {
            "context: target[${status.id}]," +
                " descendants[${context.descendants.joinToString { it.id }}]," +
                " ancestors[${context.ancestors.joinToString { it.id }}]," +
                " map[${jsonMap.size}]"
        }

        // DBに保存
        saveToDatabase(jsonMap)

        // リストを生成し、順に追加
        val result = mutableListOf<Status>()
        // idSet removes duplicates: the target is added only if it is not already among the
        // descendants, and ancestors already present are skipped. For descendants [d1,d2], target
        // t and ancestors [a1,a2], the result is [d2,d1,t,a2,a1].
        val idSet = mutableSetOf<String>()
        context.descendants.reversed().forEach {
            // descendants
            result.add(it)
            idSet.add(it.id)
        }
        if (!idSet.contains(status.id)) {
            // targetId
            result.add(status)
            idSet.add(status.id)
        }
        context.ancestors.reversed().forEach {
            // ancestors
            if (!idSet.contains(it.id)) {
                result.add(it)
                idSet.add(it.id)
            }
        }

        logger.dd { "result[${result.joinToString { it.id }}], idSet[${idSet.joinToString { it }}]" }

        if (!pagerFragmentViewModel.isCurrentJobRunning()) {
            logger.ii("task canceled")
            return null
        }

        return result
    }

    private fun saveToDatabase(jsonMap: HashMap<String, String>) {
        rawDataRepository.saveJsonDumpDataListByString(
            jsonMap.map { JsonDumpDataByString(it.key, it.value) },
            RowType.MST_STATUS,
        )
    }

    @SuppressLint("NotifyDataSetChanged")
    suspend fun startAsync() {
        logger.dd { "start" }
        // The finally block clears the ONE_STATUS_LOADER loading flag on success, on a
        // MastodonException and on any other exception, which still propagates to the caller.
        val result = try {
            FragmentCoroutineRunner(pagerFragmentViewModel).runWithMastodonInstance(null) { client ->
                fetchConversations(client)
            }
        } catch (e: MastodonException) {
            pagerFragmentViewModel.handleException(e)
            return
        } finally {
            f.viewModel.setAllPagerObjectsNotLoading(ListData.Type.ONE_STATUS_LOADER)
        }

        // A null result means fetchConversations saw the job stop, so handleException is called
        // with null.
        if (result == null) {
            // cancel
            pagerFragmentViewModel.handleException(null)
            return
        }

        logger.dd { "result[${result.size}]" }

        // 下部ダミーの削除
        f.viewModel.statusListOperator.removeLastDummySpacerAndPager()

        // TL に反映
        result.forEach {
            // Each fetched status is stored in the shared status cache under its id.
            FediverseDBCache.sMstStatusCache.put(it.id, it)
        }
        val scrollInfo = f.mRecyclerViewPresenter.getScrollInfo()
        logger.dd { "getScrollInfo[$scrollInfo]" }
        val statusList = LinkedList<ListData>()
        // If the target is missing from the result or has no date, this falls back to 0L, and then
        // every status with a positive time gets indent level 1.
        val targetCreatedAt = result.find { it.id == mTargetStatusId }?.createdAtAsDate?.time ?: 0L
        // Reversing again puts the list in ancestors-first order: [d2,d1,t,a2,a1] becomes
        // [a1,a2,t,d1,d2].
        result.reversed().forEach {
            // とりあえずインデントレベル0で
            val data = MstStatusListData(it)
            val sec = data.status?.createdAtAsDate?.time ?: 0L
            if (sec > targetCreatedAt) {
                data.indentLevel = 1 // 対象より新しい投稿はインデント下げておく
            }
            statusList.add(data)
        }
        val mergeResult = MergeResult(0, result.size - 1, result.size, UsedPagerType.InitialOrFollowing, result)
        logger.dd { "statusList= ${statusList.joinToString { it.id }}" }
        MergedDataReflector(f, f.viewModel, ScrollPosType.Bottom)
            .reflectMergedDataToList(mergeResult, statusList, scrollInfo)
        // The position is restored only after the merged items are in the list, using the scroll
        // info captured before the merge.
        f.mRecyclerViewPresenter.restoreScrollPos(f.safeGetContext(), scrollInfo)
        logger.dd { "restored scroll pos" }
        f.mainActivityViewModel.unreadCountUpdated.call()
    }
}
