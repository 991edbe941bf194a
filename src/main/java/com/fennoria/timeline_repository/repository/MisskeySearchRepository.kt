/*
 * Runs a Misskey search for a pane and puts the results into the caller's list in place. A query
 * matching the URL pattern is resolved through ap/show into one user or note row. Any other query
 * goes to the note search, or to the hashtag search when it starts with '#', and the returned
 * notes are merged by the pager merger. Every API call goes through the profile rate-limit
 * delegate. For panes with a search name, the merged notes and their raw JSON are saved in a
 * separate coroutine.
 */
package com.fennoria.timeline_repository.repository

import android.content.Context
import com.fennoria.db_api.JsonDumpDataByString
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.MkyNoteListData
import com.fennoria.db_api.listdata.MkyUserListData
import com.fennoria.db_api.listdata.SimpleLabelListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain_fediverse.MkyPager
import com.fennoria.domain.PaneInfo
import com.fennoria.shared_core.LastMisskeyRequestDelegate
import com.fennoria.shared_core.util.Misskey4jUtil
import com.fennoria.shared_core.util.UsedPagerType
import com.fennoria.shared_core.util.setPager
import com.fennoria.timeline_repository.merger.MergeResult
import com.fennoria.timeline_repository.merger.MisskeyPagerNotesMerger
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import misskey4j.Misskey
import misskey4j.MisskeyException
import misskey4j.api.request.ApShowRequest
import misskey4j.api.request.notes.NotesSearchByTagRequest
import misskey4j.api.request.notes.NotesSearchRequest
import misskey4j.entity.Note
import misskey4j.entity.share.Response
import java.util.ArrayList
import java.util.LinkedList

class MisskeySearchRepository(
    val logger: MyLogger,
    private val lastMisskeyRequestDelegate: LastMisskeyRequestDelegate,
    private val coroutineScope: CoroutineScope,
) {
    suspend fun fetchAsync(
        paneInfo: PaneInfo,
        tabAccountIdWIN: AccountIdWIN,
        queryText: String,
        pager: MkyPager,
        statusList: LinkedList<ListData>,
        context: Context
    ): MergeResult<out Any> {
        return withContext(Dispatchers.Default) {
            logger.dd("query[$queryText]")
            val misskey = Misskey4jUtil.getMisskeyInstance(tabAccountIdWIN, logger)
            // A URL query is resolved via ap/show, anything else goes to the note search
            val pattern = Regex("^https?://[-_.!~*'()a-zA-Z0-9;/?:@&=+$,%#]+$")
            val mergeResult = if (pattern.matches(queryText)) {
                fetchByAPShowAPI(misskey, queryText, statusList)
            } else {

                // Filled by fetchBySearchAPI with the raw JSON of the response and used only by
                // the save below.
                val dumpInfoList = ArrayList<JsonDumpDataByString>()
                val result = fetchBySearchAPI(misskey, queryText, pager, statusList, dumpInfoList, paneInfo, context)
                // The save is launched on the injected scope and not awaited, so fetchAsync
                // returns its result without waiting for the save to finish.
                if (paneInfo.param.searchName != null) {
                    coroutineScope.launch(Dispatchers.Default) {
                        MisskeyRepository(paneInfo.tabKey, tabAccountIdWIN, logger)
                            .saveMergedNoteData(result.newTweets, statusList, dumpInfoList)
                    }
                }
                result
            }.also {
                logger.dd("done")
            }
            // Gives other coroutines a turn and observes cancellation before the result is handed
            // back.
            yield()
            mergeResult
        }
    }

    private suspend fun fetchByAPShowAPI(
        misskey: Misskey,
        queryText: String,
        listData: LinkedList<ListData>
    ): MergeResult<Any> {

        return try {
            // The call is keyed by a path and endpoint name for rate limiting, and get() unwraps
            // the response body.
            val response = lastMisskeyRequestDelegate.withProfileRateLimit(
                "/mk/ap/show",
                "ap.show"
            ) {
                val request = ApShowRequest.builder()
                    .uri(queryText)
                    .build()
                misskey.ap().show(request)
            }.get()
            logger.dd("result: type[${response.type}], noteId[${response.note?.id}], userId[${response.user?.id}]")
            // The user is checked first, so a response carrying both a user and a note yields only
            // the user row. Either branch adds exactly one row and reports zero counts.
            when {
                response.user != null -> {
                    val user = response.user
                    listData.add(MkyUserListData(user))
                    MergeResult<Any>(0, 0, UsedPagerType.InitialOrFollowing, listOf(user))
                }
                response.note != null -> {
                    val note = response.note
                    listData.add(MkyNoteListData(note))
                    MergeResult<Any>(0, 0, UsedPagerType.InitialOrFollowing, listOf(note))
                }
                else -> {
                    // Throws IllegalStateException, which the MisskeyException handler below does
                    // not catch, so it reaches the caller.
                    error("ap/show result is invalid.[${response.type}]")
                }
            }
        }catch (e: MisskeyException) {
            logger.ee(e)
            // Only a message containing ENOTFOUND becomes a "Not Found" label row with an empty
            // result. Every other MisskeyException is logged and rethrown.
            if (e.message?.contains("ENOTFOUND") == true) {
                listData.add(SimpleLabelListData("Not Found", -1))
                MergeResult(0, 0, UsedPagerType.InitialOrFollowing, emptyList())
            } else {
                throw e
            }
        }
    }

    private suspend fun fetchBySearchAPI(
        misskey: Misskey,
        queryText: String,
        pager: MkyPager,
        listData: LinkedList<ListData>,
        dumpList: ArrayList<JsonDumpDataByString>,
        paneInfo: PaneInfo,
        context: Context
    ): MergeResult<Note> {
        val response: Response<Array<Note>> = lastMisskeyRequestDelegate.withProfileRateLimit(
            "/mk/search",
            "notes.search"
        ) {
            // A leading '#' searches by hashtag
            if (queryText.startsWith("#")) {
                logger.dd("searchByTag: $queryText")
                val searchBuilder = NotesSearchByTagRequest.builder()
                    .tag(queryText.substring(1))
                searchBuilder.setPager(pager)
                misskey.notes().searchByTag(searchBuilder.build())
            } else {
                logger.dd("search: $queryText")
                val searchBuilder = NotesSearchRequest.builder()
                    .query(queryText)
                searchBuilder.setPager(pager)
                misskey.notes().search(searchBuilder.build())
            }
        }
        val responseJson = response.json
        // The raw JSON is split into dump entries before the typed notes are read. Both lists are
        // logged with their sizes, so a mismatch is visible.
        val responseList = MisskeyRepositoryUtil.convertToJsonDumpList(responseJson)
        dumpList.addAll(responseList)
        val baseList = response.get().toList()
        logger.dd("result: [${baseList.size}, ${responseList.size}]")
        // The merger places the new notes into listData according to the pager direction. The
        // MergeResult it returns supplies the newTweets that fetchAsync saves.
        return MisskeyPagerNotesMerger(logger).merge(listData, pager, baseList, paneInfo, context)
    }
}
