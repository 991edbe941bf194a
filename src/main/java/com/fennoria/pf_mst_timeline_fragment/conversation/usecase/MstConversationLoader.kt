/*
 * Loads a Mastodon conversation around one target status and shows it in the conversation
 * fragment's list. startAsync runs fetchConversations with the fragment's Mastodon client.
 * fetchConversations fetches the target and its context, keeps each context status's raw JSON by
 * id, stores those through saveToDatabase, and returns descendants, target and ancestors with ids
 * deduplicated. startAsync then caches the statuses, builds rows that indent statuses posted after
 * the target, and merges them into the list while keeping the scroll position.
 */
package com.fennoria.pf_mst_timeline_fragment.conversation.usecase

import android.annotation.SuppressLint
import com.fennoria.db_api.DBCache
import com.fennoria.db_api.JsonDumpDataByString
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.listdata.ListData
import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.domain.RowType
import com.fennoria.domain.ScrollPosAfterFetch
import com.fennoria.pf_mst_timeline_fragment.conversation.MstConversationTimelineFragment
import com.fennoria.pf_timeline_fragment_impl.reflector.MergedDataReflector
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineRunner
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.UsedPagerType
import com.fennoria.shared_core.util.collectJsonToByString
import com.fennoria.shared_core.util.safeGetContext
import com.fennoria.timeline_repository.merger.MergeResult
import mastodon4j.MastodonClient
import mastodon4j.api.entity.Context
import mastodon4j.api.entity.Status
import mastodon4j.api.exception.MastodonException
import org.json.JSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import java.util.LinkedList

class MstConversationLoader(
    private val f: MstConversationTimelineFragment,
    private val mTargetStatusId: String,
) : KoinComponent {
    private val logger = f.logger

    /**
     * Built through Koin with the fragment's logger passed as its parameter.
     */
    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }

    private suspend fun fetchConversations(
        client: MastodonClient,
    ): List<Status>? {
        val pagerFragmentViewModel = f.pagerFragmentViewModel
        logger.dd("target status [$mTargetStatusId]")
        // Both requests run inside this rate-limited block under the given keys, and the lambda's
        // last value, the ordered status list, becomes result.
        val result = pagerFragmentViewModel.lastMastodonRequestDelegate.withProfileRateLimit("/m/conversation", "getContext") {
            // コンテキスト取得
            val jsonMap = hashMapOf<String, String>() // id -> json
            val target: Status = client.statuses.getStatus(mTargetStatusId).collectJsonToByString(jsonMap).execute()
            client.statuses.getContext(mTargetStatusId)
                .doOnJson { jsonText, json ->
                    json as Context
                    // collect statuses json body
                    val jsonObject = JSONObject(jsonText)

                    // Raw JSON is keyed by id, so an id found in both arrays keeps the descendants
                    // entry, which is written last.
                    val ancestors = jsonObject.getJSONArray("ancestors")
                    for (i in 0 until ancestors.length()) {
                        val statusJson = ancestors.getJSONObject(i)
                        val id = statusJson.getString("id")
                        jsonMap[id] = statusJson.toString()
                    }

                    val descendants = jsonObject.getJSONArray("descendants")
                    for (i in 0 until descendants.length()) {
                        val statusJson = descendants.getJSONObject(i)
                        val id = statusJson.getString("id")
                        jsonMap[id] = statusJson.toString()
                    }
                }
                .execute().let { context ->
                logger.dd("context: descendants[${context.descendants.size}], ancestors[${context.ancestors.size}], map[${jsonMap.size}]")

                logger.dd(
                    "context: target[${target.id}], descendants[${context.descendants.joinToString { it.id }}], " +
                        "ancestors[${context.ancestors.joinToString { it.id }}], " +
                        "map[${jsonMap.size}]"
                )

                // save json raw data
                saveToDatabase(jsonMap)

                // 子孫側を時系列順に追加
                val statuses = arrayListOf<Status>()
                val idSet = hashSetOf<String>()
                // Order is descendants reversed, then the target, then ancestors reversed.
                // Descendants [d1,d2], target t and ancestors [a1,a2] give [d2,d1,t,a2,a1].
                context.descendants.reversed().forEach {
                    statuses.add(it)
                    idSet.add(it.id)
                }
                // 対象ツイートを追加
                if (!idSet.contains(target.id)) {
                    statuses.add(target)
                    idSet.add(target.id)
                }
                // 親側を時系列順に追加
                context.ancestors.reversed().forEach {
                    if (!idSet.contains(it.id)) {
                        statuses.add(it)
                        idSet.add(it.id)
                    }
                }

                logger.dd("result[${statuses.joinToString { it.id }}], idSet[${idSet.joinToString()}]")

                statuses
            }
        }
        // Checked after the request returns. A job that is no longer running yields null, which
        // startAsync reports as an error.
        if (!f.pagerFragmentViewModel.isCurrentJobRunning()) {
            logger.ii("task canceled")
            return null
        }
        return result
    }

    @SuppressLint("NotifyDataSetChanged")
    suspend fun startAsync() {
        logger.dd("start")
        // Returning here happens before the try, so the loading flag below is not cleared on this
        // path.
        val context = f.safeGetContext() ?: return

        val result = try {
            FragmentCoroutineRunner.runWithMastodonInstance(f, null) { client ->
                fetchConversations(client)
            }
        } catch (e: MastodonException) {
            logger.ee(e)
            CoroutineUtil.showCommonErrorMessageToastOrDialog(context, e)
            return
        } finally {
            // Runs on success and also after the MastodonException branch, so the loader stops
            // showing as loading either way.
            f.viewModel.setAllPagerObjectsNotLoading(ListData.Type.ONE_STATUS_LOADER)
        }

        if (result == null) {
            logger.ee("result is null")
            CoroutineUtil.showCommonErrorMessageToastOrDialog(context, null)
            return
        }

        logger.dd("result[${result.size}]")

        // Drops the trailing spacer and pager rows before the fetched rows are merged in.
        f.viewModel.statusListOperator.removeLastDummySpacerAndPager()

        // Database保存
        result.forEach {
            DBCache.sMstStatusCache.put(it.id, it)
        }

        // updateTimeline
        run {
            // save
            val scrollInfo = f.mRecyclerViewPresenter.getScrollInfo()
            logger.dd("getScrollInfo[$scrollInfo]")
            val statuses = result
            val statusListData = LinkedList<MstStatusListData>()
            // 日時比較用に対象ツイートをidから特定する
            val targetStatus = result.find { it.id == mTargetStatusId }
            // With no matching target or no date, this is 0, and every dated status then counts as
            // newer and is indented.
            val targetStatusTimeMs = targetStatus?.createdAtAsDate?.time ?: 0
            // Reversing again puts ancestors first: the earlier example becomes [a1,a2,t,d1,d2].
            statuses.reversed().forEach { status ->
                // BodyDataを取得
                val data = MstStatusListData(status)
                // 投稿日付で判定してツイートのインデントレベルを決める
                val statusTimeMs = data.status?.createdAtAsDate?.time ?: 0
                // With the target at 1000 ms, a reply at 1500 ms gets indent level 1. An ancestor
                // at 500 ms and the target itself keep the default level.
                if (statusTimeMs > targetStatusTimeMs) {
                    data.indentLevel = 1
                }

                statusListData.add(data)
            }

            // reflectMergedDataToList
            val result2 = MergeResult(0, result.size - 1, UsedPagerType.InitialOrFollowing, statuses)
            logger.dd("statusList= " + statusListData.joinToString { it.id })
            MergedDataReflector(f, f.viewModel, ScrollPosAfterFetch.Bottom).reflectMergedDataToList(result2, statusListData, scrollInfo)

            // Reapplies the scroll info captured before the merge, so the visible position
            // survives the inserted rows.
            f.mRecyclerViewPresenter.restoreScrollPos(context, scrollInfo)
            logger.dd("restored scroll pos")
        }
        f.mainActivityViewModel.unreadCountUpdated.call()
    }

    /**
     * Called inside the request block before the status list is built, so the raw JSON is stored
     * even if the list update fails later.
     */
    private fun saveToDatabase(jsonMap: HashMap<String, String>) {
        val jsonDumpData: ArrayList<JsonDumpDataByString> = ArrayList()
        jsonMap.forEach { (id, json) ->
            val jsonDump = JsonDumpDataByString(id, json)
            jsonDumpData.add(jsonDump)
        }
        // All entries go in one call as MST_STATUS rows, one per id from jsonMap.
        rawDataRepository.saveJsonDumpDataListByString(jsonDumpData, RowType.MST_STATUS)
    }
}
