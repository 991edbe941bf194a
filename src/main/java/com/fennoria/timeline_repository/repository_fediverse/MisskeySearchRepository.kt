/*
 * Runs a Misskey search for a pane and merges what it finds into the caller's shared statusList.
 * fetchAsync moves to the IO dispatcher, gets a client for the tab's account and picks one path. A
 * query that looks like an http(s) URL is resolved through ap/show into a single user or note
 * entry. Any other text goes through notes search or tag search paged by MkyPager, and the raw
 * response JSON is kept as dump records. For a named search, merged notes and their dumps are then
 * saved through MisskeyRepository via RepositoryUtil.runWhenAutoUpdateModeOrLaunch on the shared
 * coroutineScope.
 */
package com.fennoria.timeline_repository.repository_fediverse

import android.content.Context
import com.fennoria.core.repository.MergeResult
import com.fennoria.db_api.listdata.MkyNoteListData
import com.fennoria.db_api.listdata.MkyUserListData
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.core_fediverse.util.setPager
import com.fennoria.db_api.JsonDumpDataByString
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.SimpleLabelListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneInfo
import com.fennoria.domain_fediverse.MkyPager
import com.fennoria.shared_api.LastRequestDelegate
import com.fennoria.shared_core.util.RepositoryUtil
import com.fennoria.shared_core.util.SearchUtil
import com.fennoria.shared_core.util.UsedPagerType
import com.fennoria.timeline_repository.merger.MisskeyPagerNotesMerger
import java.util.ArrayList
import java.util.LinkedList
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import misskey4j.Misskey
import misskey4j.MisskeyException
import misskey4j.api.request.ApShowRequest
import misskey4j.api.request.notes.NotesSearchByTagRequest
import misskey4j.api.request.notes.NotesSearchRequest
import misskey4j.entity.Note

class MisskeySearchRepository(
    private val logger: MyLogger,
    private val lastRequestDelegate: LastRequestDelegate,
    private val coroutineScope: CoroutineScope
) {

    /**
     * Resolves one URL to a remote user or note and appends a single entry to statusList; the user
     * is checked first, so when both are present only the user is added.
     */
    private suspend fun fetchByAPShowAPI(
        misskey: Misskey,
        queryText: String,
        statusList: LinkedList<ListData>
    ): MergeResult<Any> {
        try {
            // The call runs inside the delegate's rate-limit wrapper, keyed by the given path and
            // API name.
            val res = lastRequestDelegate.withProfileRateLimit("/mk/ap/show", "ap.show") {
                misskey.ap().show(ApShowRequest.builder().uri(queryText).build())
            }
            val apShowResponse = res.get()

            logger.dd {
                "result: type[" + apShowResponse.type + "], noteId[" + apShowResponse.note?.id + "], userId[" + apShowResponse.user?.id + "]"
            }
            if (apShowResponse.user != null) {
                statusList.add(MkyUserListData(apShowResponse.user))
                return MergeResult(
                    0,
                    0,
                    1,
                    UsedPagerType.InitialOrFollowing,
                    listOf(apShowResponse.user)
                )
            } else if (apShowResponse.note != null) {
                statusList.add(MkyNoteListData(apShowResponse.note))
                return MergeResult(
                    0,
                    0,
                    1,
                    UsedPagerType.InitialOrFollowing,
                    listOf(apShowResponse.note)
                )
            } else {
                // This exception is not a MisskeyException, so the catch below does not handle it
                // and it leaves fetchAsync.
                throw IllegalStateException("ap/show result is invalid.[" + apShowResponse.type + "]")
            }
        } catch (e: MisskeyException) {
            // an ENOTFOUND error is shown as a "Not Found" label, any other error is rethrown
            logger.ee(e)
            // The "Not Found" label with id -1 gives the pane a visible entry instead of an empty
            // list, and the result's third count is 0 rather than 1.
            if (e.message != null && e.message!!.contains("ENOTFOUND")) {
                statusList.add(SimpleLabelListData("Not Found", -1L))
                return MergeResult(
                    0,
                    0,
                    0,
                    UsedPagerType.InitialOrFollowing,
                    emptyList()
                )
            } else {
                throw e
            }
        }
    }

    /**
     * Runs a paged text or tag search, records each response's JSON in dumpInfoList, and merges
     * the notes into statusList relative to the pager.
     */
    private suspend fun fetchBySearchAPI(
        misskey: Misskey,
        queryText: String,
        pager: MkyPager,
        statusList: LinkedList<ListData>,
        dumpInfoList: ArrayList<JsonDumpDataByString>,
        paneInfo: PaneInfo,
        context: Context
    ): MergeResult<Note> {
        val paginationResponse = lastRequestDelegate.withProfileRateLimit(
            "/mk/search",
            "notes.search"
        ) {
            if (SearchUtil.isHashtagSearchQuery(queryText)) {
                logger.dd { "searchByTag: $queryText" }
                val requestBuilder = NotesSearchByTagRequest.builder()
                    .tag(queryText.substring(1))
                requestBuilder.setPager(pager)
                misskey.notes().searchByTag(requestBuilder.build())
            } else {
                logger.dd { "search: $queryText" }
                val requestBuilder = NotesSearchRequest.builder()
                    .query(queryText)
                requestBuilder.setPager(pager)
                misskey.notes().search(requestBuilder.build())
            }
        }
        val rawJson = paginationResponse.json
        // The dumps are collected before the merge so that the later save can store raw JSON
        // alongside the merged notes.
        val infoList = MisskeyRepositoryUtil.convertToJsonDumpList(rawJson)
        dumpInfoList.addAll(infoList)
        val responseList = paginationResponse.get().toList()

        logger.dd { "result: [" + responseList.size + ", " + infoList.size + "]" }

        // Merge
        val startTime = System.currentTimeMillis()
        val result = MisskeyPagerNotesMerger(logger).merge(
            statusList,
            pager,
            responseList,
            paneInfo,
            context
        )
        // Only the merge is timed, not the network request.
        lastRequestDelegate.elapsedTimeOfMerge = System.currentTimeMillis() - startTime

        return result
    }

    suspend fun fetchAsync(
        paneInfo: PaneInfo,
        tabAccountIdWIN: AccountIdWIN,
        queryText: String,
        pager: MkyPager,
        statusList: LinkedList<ListData>,
        context: Context
    ): MergeResult<*> {
        return withContext(Dispatchers.IO) {
            logger.dd {
                "query[$queryText]"
            }

            val misskey = Misskey4jUtil.getMisskeyInstance(tabAccountIdWIN, logger)

            // get timeline
            val result: MergeResult<*> = if (queryText.matches("^https?://[-_.!~*'()a-zA-Z0-9;/?:@&=+$,%#]+$".toRegex())) {
                fetchByAPShowAPI(
                    misskey = misskey,
                    queryText = queryText,
                    statusList = statusList
                )
            } else {
                val dumpInfoList = ArrayList<JsonDumpDataByString>()
                val searchResult = fetchBySearchAPI(
                    misskey = misskey,
                    queryText = queryText,
                    pager = pager,
                    statusList = statusList,
                    dumpInfoList = dumpInfoList,
                    paneInfo = paneInfo,
                    context = context
                )

                // save
                if (paneInfo.param.searchName != null) {
                    // search result
                    RepositoryUtil.runWhenAutoUpdateModeOrLaunch(
                        coroutineScope,
                        lastRequestDelegate.autoUpdateMode
                    ) {
                        MisskeyRepository(
                            paneInfo.tabKey,
                            tabAccountIdWIN,
                            logger,
                            lastRequestDelegate
                        ).saveMergedNoteData(searchResult.newTweets, statusList, dumpInfoList)
                    }
                }

                searchResult
            }

            logger.dd {
                "done"
            }
            // Gives the coroutine a cancellation point, so a cancelled request throws here instead
            // of returning its result.
            yield()

            result
        }
    }
}
