/*
 * Fetches one page of Misskey notes for a pane by choosing the API endpoint from the pane type.
 * fetchAsync hands a lambda to a new MisskeyPagerNotesRepositoryDelegate along with the pager,
 * diff list, coroutine scope, request delegate and context, and returns that delegate's
 * MergeResult. The lambda receives a Misskey client and must return the notes paired with a JSON
 * dump list. Most branches wrap a paged request in withProfileRateLimit, but pinned notes come
 * from a user lookup instead. Any other pane type throws IllegalArgumentException from inside the
 * lambda.
 */
package com.fennoria.timeline_repository.repository_fediverse

import android.content.Context
import com.fennoria.core.repository.MkyUserRepository
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain_fediverse.MkyPager
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.shared_api.LastRequestDelegate
import com.fennoria.shared_core.util.orMainAccountIdWIN
import com.fennoria.shared_core.util.setPager
import com.fennoria.core.repository.MergeResult
import kotlinx.coroutines.CoroutineScope
import java.util.LinkedList
import jp.quasatro.util.MyLogger
import misskey4j.api.request.AntennasNotesRequest
import misskey4j.api.request.ChannelsTimelineRequest
import misskey4j.api.request.clips.ClipsNotesRequest
import misskey4j.api.request.notes.NotesGlobalTimelineRequest
import misskey4j.api.request.notes.NotesHybridTimelineRequest
import misskey4j.api.request.notes.NotesLocalTimelineRequest
import misskey4j.api.request.notes.NotesMentionsRequest
import misskey4j.api.request.notes.NotesTimelineRequest
import misskey4j.api.request.notes.NotesUserListTimelineRequest
import misskey4j.api.request.notes.UsersNotesRequest
import misskey4j.entity.Note

/**
 * Holds only the logger, the request delegate and the coroutine scope, and builds a new pager
 * delegate on every fetchAsync call, so no paging state is kept here between fetches.
 */
class MisskeyTimelineRepository(
    private val logger: MyLogger,
    private val lastMisskeyRequestDelegate: LastRequestDelegate,
    private val coroutineScope: CoroutineScope,
) {
    /**
     * The pager and listAllDiffMax pass through unchanged to the delegate, which decides how the
     * fetched notes become the MergeResult; this method only picks which request the delegate
     * runs.
     */
    suspend fun fetchAsync(
        paneInfo: PaneInfo,
        pager: MkyPager,
        tabAccountIdWIN: AccountIdWIN,
        listAllDiffMax: LinkedList<ListData>,
        context: Context,
    ): MergeResult<Note> {
        // The trailing lambda gets the client from the delegate, and each branch must yield a Pair
        // of notes and JSON dumps, since the delegate takes that pair as the lambda's result.
        return MisskeyPagerNotesRepositoryDelegate(logger).fetchAsync(
            paneInfo,
            pager,
            tabAccountIdWIN,
            listAllDiffMax,
            coroutineScope,
            lastMisskeyRequestDelegate,
            context
        ) { misskey ->
            when (paneInfo.type) {
                PaneType.MKY_HOME_TIMELINE -> {
                    // Every rate-limited branch passes its own pair of path and endpoint-name
                    // strings, so a new pane type needs a distinct pair rather than reusing
                    // another branch's keys.
                    lastMisskeyRequestDelegate.withProfileRateLimit("/mk/timelines/home", "notes.timeline") {
                        val resource = misskey.notes()
                        val request = NotesTimelineRequest.builder().also {
                            // Every paged branch applies the same pager to its builder, so the
                            // page fetched follows the position held by the pager passed into
                            // fetchAsync.
                            it.setPager(pager)
                        }.build()
                        val response = resource.timeline(request)
                        // The dumps come from the same response as the notes, so both halves of
                        // the returned pair describe one server reply.
                        val jsonDumpList = MisskeyRepositoryUtil.convertToJsonDumpList(response.json)
                        // toList turns whatever response.get() returns into a Kotlin List for the
                        // pair's first element.
                        response.get().toList() to jsonDumpList
                    }
                }
                PaneType.MKY_REPLY -> {
                    lastMisskeyRequestDelegate.withProfileRateLimit("/mk/notes/mentions", "notes.mentions") {
                        val resource = misskey.notes()
                        val request = NotesMentionsRequest.builder().also {
                            it.setPager(pager)
                        }.build()
                        val response = resource.mentions(request)
                        val jsonDumpList = MisskeyRepositoryUtil.convertToJsonDumpList(response.json)
                        response.get().toList() to jsonDumpList
                    }
                }
                PaneType.MKY_LOCAL_TIMELINE -> {
                    lastMisskeyRequestDelegate.withProfileRateLimit("/mk/timelines/local", "notes.local") {
                        val resource = misskey.notes()
                        val request = NotesLocalTimelineRequest.builder().also {
                            it.setPager(pager)
                        }.build()
                        val response = resource.localTimeline(request)
                        val jsonDumpList = MisskeyRepositoryUtil.convertToJsonDumpList(response.json)
                        response.get().toList() to jsonDumpList
                    }
                }
                PaneType.MKY_GLOBAL_TIMELINE -> {
                    lastMisskeyRequestDelegate.withProfileRateLimit("/mk/timelines/global", "notes.global") {
                        val resource = misskey.notes()
                        val request = NotesGlobalTimelineRequest.builder().also {
                            it.setPager(pager)
                        }.build()
                        val response = resource.globalTimeline(request)
                        val jsonDumpList = MisskeyRepositoryUtil.convertToJsonDumpList(response.json)
                        response.get().toList() to jsonDumpList
                    }
                }
                // The social pane is served by the hybrid timeline request, not by a request with
                // social in its name.
                PaneType.MKY_SOCIAL_TIMELINE -> {
                    lastMisskeyRequestDelegate.withProfileRateLimit("/mk/timelines/social", "notes.social") {
                        val resource = misskey.notes()
                        val request = NotesHybridTimelineRequest.builder().also {
                            it.setPager(pager)
                        }.build()
                        val response = resource.hybridTimeline(request)
                        val jsonDumpList = MisskeyRepositoryUtil.convertToJsonDumpList(response.json)
                        response.get().toList() to jsonDumpList
                    }
                }
                PaneType.MKY_USER_NOTES -> {
                    lastMisskeyRequestDelegate.withProfileRateLimit("/mk/timelines/user", "notes.user") {
                        // An empty userId in the pane params means the pane shows the tab's own
                        // account; the id then comes from tabAccountIdWIN via orMainAccountIdWIN,
                        // so a tab with no account set still resolves to an id.
                        val targetUserId = paneInfo.param.userId.ifEmpty { tabAccountIdWIN.orMainAccountIdWIN().accountId.value }
                        // Only the user-notes branch reads this flag, so it has no effect on any
                        // other pane type.
                        val onlyMedia = paneInfo.param.isUserTweetMediaTab
                        logger.dd("targetUserId[$targetUserId], onlyMedia[$onlyMedia]")
                        val resource = misskey.notes()
                        val req = UsersNotesRequest.builder().userId(targetUserId)
                        req.setPager(pager)
                        // withFiles is set only for the media tab; otherwise it is left unset on
                        // the builder and the server default applies.
                        if (onlyMedia) req.withFiles(true)
                        val response = resource.users(req.build())
                        val jsonDumpList = MisskeyRepositoryUtil.convertToJsonDumpList(response.json)
                        response.get().toList() to jsonDumpList
                    }
                }
                // This branch has no withProfileRateLimit wrapper and never applies the pager, so
                // every page request returns the same full pinned list for the user.
                PaneType.MKY_USER_PINNED_NOTES -> {
                    // Pinned Notes
                    val targetUserId = paneInfo.param.userId.ifEmpty { tabAccountIdWIN.orMainAccountIdWIN().accountId.value }
                    logger.dd("targetUserId[$targetUserId]")
                    val dataSource = MkyUserRepository(logger, tabAccountIdWIN)
                    // getAsync runs on a new MkyUserRepository built for the tab account, so the
                    // lookup goes through that account rather than the client handed to the
                    // lambda.
                    val user = dataSource.getAsync(targetUserId)
                    // A null user yields an empty list, so a failed lookup shows an empty pane
                    // instead of throwing here.
                    val pinnedNotes = user?.pinnedNotes ?: emptyList()
                    // The JSON half is an empty list because no raw response is kept for pinned
                    // notes, yet the pair must still match the type the other branches return.
                    Pair(pinnedNotes, emptyList())
                }
                PaneType.MKY_LIST -> {
                    lastMisskeyRequestDelegate.withProfileRateLimit("/mk/list.timeline", "notes.userListTimeline") {
                        val resource = misskey.notes()
                        val request = NotesUserListTimelineRequest.builder().also {
                            // The list id is sent in its string form from the pane params, before
                            // the pager is applied to the same builder.
                            it.listId(paneInfo.param.listIdAsString)
                            it.setPager(pager)
                        }.build()
                        val response = resource.userListTimeline(request)
                        val jsonDumpList = MisskeyRepositoryUtil.convertToJsonDumpList(response.json)
                        response.get().toList() to jsonDumpList
                    }
                }
                PaneType.MKY_CHANNEL -> {
                    lastMisskeyRequestDelegate.withProfileRateLimit("/mk/channels.timeline", "channels.timeline") {
                        // Channel timelines go through the channels resource, not notes, so the
                        // timeline call below belongs to a different resource than the home
                        // branch's timeline call.
                        val resource = misskey.channels()
                        val request = ChannelsTimelineRequest.builder().also {
                            it.channelId(paneInfo.param.channelId)
                            it.setPager(pager)
                        }.build()
                        val response = resource.timeline(request)
                        val jsonDumpList = MisskeyRepositoryUtil.convertToJsonDumpList(response.json)
                        response.get().toList() to jsonDumpList
                    }
                }
                PaneType.MKY_ANTENNA -> {
                    lastMisskeyRequestDelegate.withProfileRateLimit("/mk/antennas.notes", "antennas.notes") {
                        val resource = misskey.antennas()
                        val request = AntennasNotesRequest.builder().also {
                            // The antenna id comes from the pane params, and the notes come from
                            // the antennas resource.
                            it.antennaId(paneInfo.param.antennaId)
                            it.setPager(pager)
                        }.build()
                        val response = resource.notes(request)
                        val jsonDumpList = MisskeyRepositoryUtil.convertToJsonDumpList(response.json)
                        response.get().toList() to jsonDumpList
                    }
                }
                PaneType.MKY_CLIP -> {
                    lastMisskeyRequestDelegate.withProfileRateLimit("/mk/clips.notes", "clips.notes") {
                        val resource = misskey.clips()
                        val request = ClipsNotesRequest.builder().also {
                            // The clip id comes from the pane params; like the other id-based
                            // branches, the id is set before the pager is applied to the same
                            // builder.
                            it.clipId(paneInfo.param.clipId)
                            it.setPager(pager)
                        }.build()
                        val response = resource.notes(request)
                        val jsonDumpList = MisskeyRepositoryUtil.convertToJsonDumpList(response.json)
                        response.get().toList() to jsonDumpList
                    }
                }
                else -> throw IllegalArgumentException("illegal paneType[${paneInfo.type}]")
            }
        }
    }
}
