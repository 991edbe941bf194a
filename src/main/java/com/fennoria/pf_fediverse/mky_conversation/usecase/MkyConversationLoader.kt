/*
 * Loads the thread around one Misskey note and shows it in the conversation timeline fragment.
 * startAsync runs fetchConversations against a Misskey instance, then caches the returned notes,
 * turns them into list rows indented by age relative to the target, and reflects them into the
 * list while keeping the scroll position. fetchConversations fetches the target note, its
 * ancestors and direct replies in parallel, then one further level of replies, saves all raw JSON,
 * and returns a deduplicated list. A null result ends the load through handleException(null) with
 * nothing added.
 */
package com.fennoria.pf_fediverse.mky_conversation.usecase

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import com.fennoria.core.repository.MergeResult
import com.fennoria.db_api.listdata.MkyNoteListData
import com.fennoria.db_api.JsonDumpDataByString
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.RowType
import com.fennoria.domain.ScrollPosType
import com.fennoria.domain_fediverse.FediverseDBCache
import com.fennoria.domain_fediverse.getCreatedAtAsDate
import com.fennoria.pf_core.util.FragmentCoroutineRunner
import com.fennoria.pf_fediverse.runWithMisskeyInstance
import com.fennoria.pf_fediverse.mky_conversation.MkyConversationTimelineFragment
import com.fennoria.pf_legacy_timeline.reflector.MergedDataReflector
import com.fennoria.shared_core.util.UsedPagerType
import com.fennoria.shared_core.util.safeGetContext
import com.fennoria.timeline_repository.repository_fediverse.MisskeyRepositoryUtil
import kotlinx.coroutines.Dispatchers
import misskey4j.Misskey
import misskey4j.MisskeyException
import misskey4j.api.request.notes.NotesConversationRequest
import misskey4j.api.request.notes.NotesRepliesRequest
import misskey4j.api.request.notes.NotesShowRequest
import misskey4j.api.response.notes.NotesRepliesResponse
import misskey4j.api.response.notes.NotesShowResponse
import misskey4j.entity.Note
import misskey4j.entity.share.Response
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import java.util.HashSet
import java.util.LinkedList
import android.annotation.SuppressLint

/**
 * Loads the thread for the note whose id is mTargetNoteId, reading and updating state through the
 * given fragment's view models and presenters.
 */
class MkyConversationLoader(
    private val f: MkyConversationTimelineFragment,
    private val mTargetNoteId: String,
) : KoinComponent {

    private val pagerFragmentViewModel = f.pagerFragmentViewModel

    private val logger = pagerFragmentViewModel.logger
    /**
     * Resolved through Koin, with the pager's logger passed as the injection parameter.
     */
    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }

    @SuppressLint("NotifyDataSetChanged")
    suspend fun startAsync() {
        logger.dd { "start" }

        // 会話取得
        val statusList = try {

            // A MisskeyException stops the load and is passed to the pager view model's exception
            // handler.
            FragmentCoroutineRunner(pagerFragmentViewModel).runWithMisskeyInstance(null) { misskey ->
                fetchConversations(misskey)
            }

        } catch (e: MisskeyException) {
            pagerFragmentViewModel.handleException(e)
            return
        } finally {
            // The finally block runs on every path, including the early return, so the loading
            // state of ONE_STATUS_LOADER pager objects is cleared whether or not the fetch
            // succeeded.
            f.viewModel.setAllPagerObjectsNotLoading(ListData.Type.ONE_STATUS_LOADER)
        }

        // A null result, such as the one fetchConversations returns once the current job has
        // stopped, goes to handleException with no exception, and the list is left as it was.
        if (statusList == null) {
            pagerFragmentViewModel.handleException(null)
            return
        }

        logger.dd { "result[${statusList.size}]" }

        // ローダーを除去
        f.viewModel.statusListOperator.removeLastDummySpacerAndPager()

        // キャッシュに status を登録
        statusList.forEach { status ->
            FediverseDBCache.sMkyNoteCache.put(status.id, status)
        }

        // スクロール位置を退避
        val scrollInfo = f.mRecyclerViewPresenter.getScrollInfo()
        logger.dd { "getScrollInfo[$scrollInfo]" }

        // リストに追加
        val statusListDataList = LinkedList<ListData>()
        // If no note matches the target id, the reference time falls back to 0.
        val mTargetStatus = statusList.firstOrNull {
            it.id == mTargetNoteId
        }
        // This is the creation time in milliseconds that the indent decision below compares each
        // note against.
        val mTargetStatusCreatedAtLong = mTargetStatus?.getCreatedAtAsDate()?.time ?: 0
        // The fetched list holds the sorted replies first, then the target, then the ancestors.
        // Reversing it therefore places the ancestors first, then the target, then the replies
        // from oldest to newest.
        statusList.reversed().forEach { status ->
            val statusListData = MkyNoteListData(status)

            // インデント量を決める
            val statusCreatedAtLong = statusListData.note?.getCreatedAtAsDate()?.time ?: 0
            // Example: if the target was created at 1000 ms, a reply at 1500 ms gets indentLevel
            // 1, while an ancestor at 800 ms stays at 0. A note without a date counts as 0 and is
            // never indented.
            if (statusCreatedAtLong > mTargetStatusCreatedAtLong) {
                // ターゲットツイートの古さよりも新しければ、インデントを入れる（会話）
                statusListData.indentLevel = 1

            }
            statusListDataList.add(statusListData)
        }
        val mergeResult = MergeResult(
            0,
            statusList.size - 1,
            statusList.size,
            UsedPagerType.InitialOrFollowing,
            statusList,
        )
        logger.dd { "statusList= ${statusListDataList.joinToString { it.id }}" }

        // リストに反映
        MergedDataReflector(f, f.viewModel, ScrollPosType.Bottom)
            .reflectMergedDataToList(mergeResult, statusListDataList, scrollInfo)

        // スクロール位置を復元
        f.mRecyclerViewPresenter.restoreScrollPos(f.safeGetContext(), scrollInfo)
        logger.dd { "restored scroll pos" }

        // 未読数へ反映
        f.mainActivityViewModel.unreadCountUpdated.call()
    }

    /**
     * Does all Misskey requests under the profile rate limit for this endpoint. Returns null if
     * the pager's current job is no longer running once the work finishes.
     */
    private suspend fun fetchConversations(misskey: Misskey): List<Note>? {
        logger.dd { "target status [$mTargetNoteId]" }

        val result = pagerFragmentViewModel.lastMisskeyRequestDelegate
            .withProfileRateLimit(
                "/mk/conversation",
                "getContext",
            ) {
                val jsonDumpList = ArrayList<JsonDumpDataByString>()

                // target status
                val response = misskey.notes().show(
                    NotesShowRequest.builder()
                        .noteId(mTargetNoteId)
                        .build()
                )
                // The target's raw JSON is stored under its id, ahead of the ancestor and reply
                // dumps.
                jsonDumpList.add(JsonDumpDataByString(mTargetNoteId, response.json))

                val targetNote = response.get() as NotesShowResponse

                // 祖先検索と子孫検索を並列実行
                logger.dd { "祖先検索、子孫検索を実行: ${targetNote.id}" }
                // coroutineScope waits for both requests. If either throws, the other is cancelled
                // and the exception leaves this function.
                val (conversationResponse, repliesResponse) = coroutineScope {
                    val conversationAsync = async(Dispatchers.IO) {
                        misskey.notes().conversation(
                            NotesConversationRequest.builder()
                                .noteId(mTargetNoteId)
                                .limit(30L)
                                .build()
                        )
                    }
                    val repliesAsync = async(Dispatchers.IO) {
                        // Replies are requested unless repliesCount is exactly 0. An unknown
                        // (null) count still triggers the request.
                        if (targetNote.repliesCount == null ||
                            targetNote.repliesCount != 0L
                        ) {
                            logger.dd { "replies があるので replies をリクエストする[${targetNote.repliesCount}]" }
                            misskey.notes().replies(
                                NotesRepliesRequest.builder()
                                    .noteId(mTargetNoteId)
                                    .limit(30L)
                                    .build()
                            )
                        } else {
                            logger.dd { "子がいないので空のリストを返す" }
                            // When no request is needed, an empty response stands in, so the code
                            // below can treat both branches the same way.
                            Response<Array<NotesRepliesResponse>>().apply {
                                set(emptyArray()) // 空の配列
                                json = ""
                            }
                        }
                    }
                    Pair(conversationAsync.await(), repliesAsync.await())
                }

                jsonDumpList.addAll(MisskeyRepositoryUtil.convertToJsonDumpList(conversationResponse.json))
                jsonDumpList.addAll(MisskeyRepositoryUtil.convertToJsonDumpList(repliesResponse.json))

                val statusList = ArrayList<Note>()
                // The replies response must carry a body; a null body throws here.
                statusList.addAll(repliesResponse.get()!!.toList())
                val replies = repliesResponse.get()!!
                if (replies.isNotEmpty()) {
                    logger.dd { "replies があるので replies をリクエストする[${replies.size}]" }

                    // replies をもう一段階検索する（最大10件）
                    var count = 0
                    // count rises only for replies that were actually requested, so at most 10
                    // grandchild requests run, one after another. Replies with a zero count are
                    // skipped without using up a slot.
                    replies.forEach { status ->
                        if (count < 10) {
                            if (status.repliesCount == null || status.repliesCount != 0L) {
                                logger.dd { "replies があるので replies をリクエストする[${status.repliesCount}]" }

                                val data = misskey.notes().replies(
                                    NotesRepliesRequest.builder()
                                        .noteId(status.id)
                                        .limit(30L)
                                        .build()
                                )
                                logger.dd { "grandChildren: ${data.get()?.size} from ${status.id}" }
                                statusList.addAll(data.get()!!.toList())
                                jsonDumpList.addAll(MisskeyRepositoryUtil.convertToJsonDumpList(data.json))
                                count++
                            } else {
                                logger.dd { "no replies, skip: ${status.id}" }
                            }
                        }
                    }
                }
                logger.dd {
                    "会話検索完了: ${targetNote.id}, conversation=${conversationResponse.get()?.size}, replies=${statusList.size}"
                }

                logger.dd { "json dump(${jsonDumpList.size})" }
                // The dump is saved before deduplication, so a note returned by several requests
                // is dumped more than once.
                rawDataRepository.saveJsonDumpDataListByString(jsonDumpList, RowType.MKY_NOTE)


                // 日時順にソートする（新しい->古い）
                val sortedStatusList = ArrayList<Note>()
                val statusListIdSet = HashSet<String>()
                // Replies and grandchildren are sorted newest first, with undated notes treated as
                // 0 and placed last. The id set keeps only the first copy of each note.
                statusList.sortedByDescending {
                    it.getCreatedAtAsDate()?.time ?: 0
                }.forEach { status ->
                    if (!statusListIdSet.contains(status.id)) {
                        sortedStatusList.add(status)
                        statusListIdSet.add(status.id)
                    }
                }
                // 念のためターゲットも追加する
                if (!statusListIdSet.contains(targetNote.id)) {
                    sortedStatusList.add(targetNote)
                    statusListIdSet.add(targetNote.id)
                }
                conversationResponse.get()?.let { responses ->
                    for (status in responses) {
                        if (!statusListIdSet.contains(status.id)) {
                            sortedStatusList.add(status)
                            statusListIdSet.add(status.id)
                        }
                    }
                }

                logger.dd { "result[${sortedStatusList.joinToString { it.id }}], idSet[${statusListIdSet.joinToString { it }}]" }

                sortedStatusList
            }

        // This check runs only after the whole fetch has finished, so a stopped job throws its
        // results away rather than returning them.
        if (!pagerFragmentViewModel.isCurrentJobRunning()) {
            logger.ii("task canceled")
            return null
        }
        return result
    }


}
