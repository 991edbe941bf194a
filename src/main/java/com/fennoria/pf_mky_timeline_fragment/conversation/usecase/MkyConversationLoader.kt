/*
 * Loads the Misskey conversation around one target note and shows it in the fragment's list.
 * startAsync runs fetchConversations with a Misskey instance. That method gets the target note,
 * its conversation notes and its replies (the last two in parallel), plus replies to up to 10 of
 * those replies. It saves every raw JSON dump and returns one deduplicated list: replies newest
 * first, then the target, then the conversation notes. startAsync then caches the notes, reverses
 * the list, indents notes newer than the target, merges them into the list and restores the scroll
 * position.
 */
package com.fennoria.pf_mky_timeline_fragment.conversation.usecase

import android.annotation.SuppressLint
import com.fennoria.db_api.DBCache
import com.fennoria.db_api.JsonDumpDataByString
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.MkyNoteListData
import com.fennoria.domain.RowType
import com.fennoria.domain.ScrollPosAfterFetch
import com.fennoria.domain_fediverse.getCreatedAtAsDate
import com.fennoria.pf_mky_timeline_fragment.conversation.MkyConversationTimelineFragment
import com.fennoria.pf_timeline_fragment_impl.reflector.MergedDataReflector
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineRunner
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.UsedPagerType
import com.fennoria.shared_core.util.safeGetContext
import com.fennoria.timeline_repository.merger.MergeResult
import com.fennoria.timeline_repository.repository_fediverse.MisskeyRepositoryUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import misskey4j.Misskey
import misskey4j.MisskeyException
import misskey4j.api.request.notes.NotesConversationRequest
import misskey4j.api.request.notes.NotesRepliesRequest
import misskey4j.api.request.notes.NotesShowRequest
import misskey4j.api.response.notes.NotesRepliesResponse
import misskey4j.entity.Note
import misskey4j.entity.share.Response
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import java.util.LinkedList

/**
 * Each loader serves one target note id and reads the fragment's view models and presenter.
 */
class MkyConversationLoader(
    private val f: MkyConversationTimelineFragment,
    private val mTargetNoteId: String,
) : KoinComponent {
    /**
     * Koin's inject is lazy, so the parametersOf(logger) lambda runs on first use, after logger
     * below has been set.
     */
    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }
    val logger: MyLogger = f.logger

    /**
     * The whole fetch runs inside withProfileRateLimit under the "/mk/conversation" key. It
     * returns null when the pager job has stopped running by the time the fetch finishes.
     */
    private suspend fun fetchConversations(misskey: Misskey): List<Note>? {
        val pagerFragmentViewModel = f.pagerFragmentViewModel
        logger.dd("target status [$mTargetNoteId]")
        val result = pagerFragmentViewModel.lastMastodonRequestDelegate.withProfileRateLimit(
            "/mk/conversation",
            "getContext"
        ) {
            // ターゲット Note の取得
            val noteShow = misskey.notes().show(NotesShowRequest.builder().noteId(mTargetNoteId).build())
            // Dumps collect here in order (target, conversation, replies, grandchildren), and all
            // of them are written in a single save further down.
            val mkNoteJsonObjectList = ArrayList<JsonDumpDataByString>()
            mkNoteJsonObjectList.add(JsonDumpDataByString(mTargetNoteId, noteShow.json))

            val targetNote = noteShow.get()
            logger.dd("祖先検索、子孫検索を実行: ${targetNote.id}")

            // 並行で処理する
            val (conversationResponse, repliesResponse) = coroutineScope {
                // Both requests run on Dispatchers.IO, and coroutineScope waits for both before
                // the destructuring assignment. Each request asks for at most 30 notes.
                val conversationResponseDeferred = async(Dispatchers.IO) {
                    misskey.notes().conversation(
                        NotesConversationRequest.builder().noteId(mTargetNoteId).limit(30L).build()
                    )
                }
                val repliesResponseDeferred = async(Dispatchers.IO) {
                    // When the target has no replies, an empty response is built locally, so the
                    // code below can call get() and json the same way in both branches.
                    if (targetNote.repliesCount != 0L) {
                        logger.dd("replies があるので replies をリクエストする[${targetNote.repliesCount}]")
                        misskey.notes().replies(
                            NotesRepliesRequest.builder().noteId(mTargetNoteId).limit(30L).build()
                        )
                    } else {
                        // 子がいない場合は空のリストをセット
                        logger.dd("子がいないので空のリストを返す")
                        Response<Array<NotesRepliesResponse>>().also {
                            it.set(emptyArray())
                            it.json = ""
                        }
                    }
                }

                // await
                Pair(conversationResponseDeferred.await(), repliesResponseDeferred.await())
            }

            // json dump
            mkNoteJsonObjectList.addAll(
                MisskeyRepositoryUtil.convertToJsonDumpList(conversationResponse.json)
            )
            mkNoteJsonObjectList.addAll(
                MisskeyRepositoryUtil.convertToJsonDumpList(repliesResponse.json)
            )

            // 取得した祖先孫子を合わせる
            val idSet = mutableSetOf<String>() // 重複回避用のIDセット
            val result = mutableListOf<Note>() // 最終的なリスト
            val repliesList: MutableList<Note> = ArrayList()
            // repliesList starts with the direct replies and then grows with each grandchild
            // batch.
            repliesList.addAll(repliesResponse.get())

            if (repliesResponse.get().isNotEmpty()) {
                logger.dd("replies があるので replies をリクエストする[${repliesResponse.get().size}]")
                val repliesListCurrent = repliesResponse.get()
                var grandReplyCount = 0
                for (replies in repliesListCurrent) {
                    // grandReplyCount only goes up for children that actually triggered a request,
                    // and those requests run one after another. With 15 children that all have
                    // replies, only the first 10 are fetched, and the loop still walks the other 5
                    // without doing anything.
                    if (grandReplyCount < 10) {
                        if (replies.repliesCount != 0L) {
                            logger.dd("replies があるので replies をリクエストする[${replies.repliesCount}]")
                            val grandChildrenResponse = misskey.notes().replies(
                                NotesRepliesRequest.builder().noteId(replies.id).limit(30L).build()
                            )
                            logger.dd("grandChildren: ${grandChildrenResponse.get()?.size} from ${replies.id}")
                            repliesList.addAll(grandChildrenResponse.get())
                            mkNoteJsonObjectList.addAll(
                                MisskeyRepositoryUtil.convertToJsonDumpList(grandChildrenResponse.json)
                            )
                            grandReplyCount++
                        } else {
                            logger.dd("no replies, skip: ${replies.id}")
                        }
                    }
                }
            }


            logger.dd(
                "会話検索完了: ${targetNote.id}, conversation=${conversationResponse.get()?.size}, replies=${repliesList.size}"
            )

            // json dump をDBに保存
            logger.dd("json dump(${mkNoteJsonObjectList.size})")
            // All dumps are written before the result list is put together, so the raw data is
            // stored even for notes that deduplication later drops.
            rawDataRepository.saveJsonDumpDataListByString(mkNoteJsonObjectList, RowType.MKY_NOTE)

            // 返信の最後に対象のを保存する
            repliesList.sortedByDescending { it.getCreatedAtAsDate()?.time ?: 0L }.forEach { note ->
                if (!idSet.contains(note.id)) {
                    // Replies are sorted newest first, and undated notes count as time 0, so they
                    // end up last. idSet keeps the first copy of each id.
                    result.add(note)
                    idSet.add(note.id)
                }
            }
            // The target goes after all replies, unless it already appeared among them.
            if (!idSet.contains(targetNote.id)) {
                result.add(targetNote)
                idSet.add(targetNote.id)
            }
            // Conversation notes follow in the order the API returned them. For example, replies
            // R2 (newer) and R1, target T and conversation notes C1 and C2 give [R2, R1, T, C1,
            // C2].
            conversationResponse.get()?.forEach { note ->
                if (!idSet.contains(note.id)) {
                    result.add(note)
                    idSet.add(note.id)
                }
            }

            logger.dd("result[${result.joinToString { it.id }}]," + " idSet[${idSet.joinToString { it }}]")

            result
        }

        // A stopped job throws the fetched list away, and startAsync reports the null as a common
        // error.
        if (!f.pagerFragmentViewModel.isCurrentJobRunning()) {
            logger.ii("task canceled")
            return null
        }

        return result
    }

    @SuppressLint("NotifyDataSetChanged")
    suspend fun startAsync() {
        logger.dd("start")

        // Without a context the method returns before the try, so the finally that clears the
        // loading state does not run.
        val context = safeGetContext(f) ?: return

        // 処理開始
        val result = try {
            // Only MisskeyException is caught here and other exceptions propagate. The finally
            // clears the ONE_STATUS_LOADER loading flag on success, on the caught error and on a
            // propagated exception.
            FragmentCoroutineRunner.runWithMisskeyInstance(f, null) { misskey -> fetchConversations(misskey) }
        } catch (e: MisskeyException) {
            logger.ee(e)
            CoroutineUtil.showCommonErrorMessageToastOrDialog(context, e)
            return
        } finally {
            f.viewModel.setAllPagerObjectsNotLoading(ListData.Type.ONE_STATUS_LOADER)
        }

        // エラーだった場合
        if (result == null) {
            // Null also comes from the cancellation check in fetchConversations, so a cancelled
            // load shows the same common error, with no exception attached.
            logger.ee("result is null")
            CoroutineUtil.showCommonErrorMessageToastOrDialog(context, null)
            return
        }
        logger.dd("result[${result.size}]")

        // アダプタに入れる
        f.viewModel.statusListOperator.removeLastDummySpacerAndPager()

        // キャッシュの更新
        result.forEach {
            // The cache is keyed by note id, so a note fetched again replaces the cached one.
            DBCache.sMkyNoteCache.put(it.id, it)
        }

        // 現在の選択位置の調整(再取得関連)
        val restoringPos = f.mRecyclerViewPresenter.getScrollInfo()
        logger.dd("getScrollInfo[$restoringPos]")

        // 反映
        val convertedList = LinkedList<ListData>()
        // If the target is missing from the result or has no date, targetAt is 0, so every dated
        // note gets indented.
        val target = result.find { it.id == mTargetNoteId }
        val targetAt = target?.getCreatedAtAsDate()?.time ?: 0L

        // Reversing puts the conversation notes first, then the target, then the replies oldest
        // first. With the target at time 1000, a reply at 1500 gets indentLevel 1 and a
        // conversation note at 800 keeps level 0.
        result.reversed().forEach {
            val mkNoteListData = MkyNoteListData(it)
            val mkNoteListDataAt = mkNoteListData.note?.getCreatedAtAsDate()?.time ?: 0L
            if (mkNoteListDataAt > targetAt) {
                // 対象ステータスより新しいステータスは子孫としてインデントをつける
                mkNoteListData.indentLevel = 1
            }
            convertedList.add(mkNoteListData)
        }

        // The merge range covers the whole result, from index 0 to its last index, as a
        // follow-type fetch.
        val mergeResult = MergeResult(0, result.size - 1, UsedPagerType.InitialOrFollowing, result)
        logger.dd("statusList= " + convertedList.joinToString { it.id })
        // ScrollPosAfterFetch.Bottom is passed along with the saved restoringPos for reflecting
        // the converted rows.
        MergedDataReflector(f, f.viewModel, ScrollPosAfterFetch.Bottom)
            .reflectMergedDataToList(mergeResult, convertedList, restoringPos)

        // 保存されていた位置へスクロール
        f.mRecyclerViewPresenter.restoreScrollPos(context, restoringPos)
        logger.dd("restored scroll pos")

        // 未読数を更新
        f.mainActivityViewModel.unreadCountUpdated.call()
    }
}
