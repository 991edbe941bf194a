/*
 * Rebuilds a tab's on-screen rows from its stored TabRecords, picking the row class by each
 * record's rowType. Content rows take their payload from the matching map of anyStatusMap and wrap
 * it together with the record's id. They copy rid into recordId, set a read state, and then pass
 * the shared loadedIdSet check. Misskey rows first parse their id out of the record data and skip
 * the record when that fails. Pager rows are restored from the record alone through each pager
 * class's loadRecordData, and they use neither anyStatusMap nor loadedIdSet. How complete the rows
 * are depends on anyStatusMap holding these records' payloads, because these lookups are the only
 * link between a record and its content.
 */
package com.fennoria.timeline_repository.converter

import com.fennoria.core_bsky.BsNotificationListData
import com.fennoria.core_bsky.BsPagerListData
import com.fennoria.core_bsky.BsStatusListData
import com.fennoria.db_api.AnyStatusMap
import com.fennoria.db_api.TabRecordToListDataConverter
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.MkyFavoriteListData
import com.fennoria.db_api.listdata.MkyNoteListData
import com.fennoria.db_api.listdata.MkyNotificationListData
import com.fennoria.db_api.listdata.MkyPagerListData
import com.fennoria.db_api.listdata.MkyUserReactionListData
import com.fennoria.core_tw.listdata.ModernPagingListData
import com.fennoria.db_api.listdata.MstConversationListData
import com.fennoria.core_fediverse.listdata.MstNotificationListData
import com.fennoria.core_fediverse.listdata.MstPagerListData
import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.core_tw.listdata.PagingListData
import com.fennoria.core_tw.listdata.QueryListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.core_tw.listdata.TokenPagingListData
import com.fennoria.core_tw.listdata.TweetListData
import com.fennoria.db_api.model.DataId
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.RowType
import com.fennoria.domain.TweetWrap

import java.util.HashSet
import java.util.LinkedList

import jp.quasatro.util.MyLog

import twitter4j.Status
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost
import work.socialhub.kbsky.model.app.bsky.notification.NotificationListNotificationsNotification

/**
 * Appends one row per record to statusList, in record order. loadedIdSet is read and updated
 * across all record types, so an id already present from an earlier call or an earlier record is
 * skipped. Nothing is returned; both collections are changed in place.
 */
class TabRecordToListDataConverterImpl : TabRecordToListDataConverter {
    /**
     * anyStatusMap is only read. Each branch casts its map value to the payload type it expects,
     * so a value of another type under a matching key throws ClassCastException and ends the
     * conversion, with the rows added so far left in statusList.
     */
    override fun convert(
        tabRecords: List<TabRecord>,
        statusList: LinkedList<ListData>,
        loadedIdSet: HashSet<String>,
        anyStatusMap: AnyStatusMap
    ) {
        // Each record is handled on its own. The return@forEach in the Misskey branches ends only
        // the current record's lambda call, so later records are still converted and earlier
        // additions stay.
        tabRecords.forEach { paneRecord ->
            when (paneRecord.rowType) {
                // The map lookup just below runs even for a record that the loadedIdSet check then
                // skips, so a skipped duplicate costs a lookup but adds nothing.
                RowType.STATUS -> {
                    // A missing map entry gives null, and the row is still added with a null
                    // status rather than dropped.
                    val status = anyStatusMap.statusMap[paneRecord.didAsLong] as Status?
                    if (!loadedIdSet.contains(paneRecord.did.did)) {
                        // New rows go to the end of statusList, after whatever it already holds.
                        statusList.add(
                            StatusListData(paneRecord.didAsLong, status)
                                .apply {
                                    // Rows rebuilt from stored records start as read.
                                    readStatus = ListData.ReadStatus.Read
                                    // recordId is set from rid on every content row, while pager
                                    // rows carry only what their loadRecordData restores.
                                    recordId = paneRecord.rid
                                    // pinnedTweet is carried over only in the STATUS, TW2_TWEET
                                    // and BS_STATUS branches; the other branches leave the row's
                                    // own default.
                                    pinnedTweet = paneRecord.pinnedTweet
                                }
                        )
                        // A pinned tweet's id is never added to loadedIdSet, so the same tweet can
                        // still come in later as a normal row. The pinned row itself is still
                        // skipped if its id was already loaded.
                        if (!paneRecord.pinnedTweet) {
                            // 固定ツイートは重複してもよい
                            loadedIdSet.add(paneRecord.did.did)
                        }
                    }
                }
                // These are the same steps as STATUS, but the TweetWrap comes from tweetWrapMap
                // and is wrapped in TweetListData; a missing entry again gives a row with a null
                // payload.
                RowType.TW2_TWEET -> {
                    val ts = anyStatusMap.tweetWrapMap[paneRecord.didAsLong] as TweetWrap?
                    if (!loadedIdSet.contains(paneRecord.did.did)) {
                        statusList.add(
                            TweetListData(paneRecord.didAsLong, ts)
                                .apply {
                                    readStatus = ListData.ReadStatus.Read
                                    recordId = paneRecord.rid
                                    pinnedTweet = paneRecord.pinnedTweet
                                }
                        )
                        // This is the same pinned rule as STATUS. For example, a pinned record for
                        // id "5" followed by a normal record for "5" gives two rows, while the
                        // reverse order gives one, because the normal row records "5" first.
                        if (!paneRecord.pinnedTweet) {
                            // 固定ツイートは重複してもよい
                            loadedIdSet.add(paneRecord.did.did)
                        }
                    }
                }
                RowType.MST_STATUS -> {
                    // Mastodon maps are keyed by the string id, while the Twitter maps use
                    // didAsLong. Both branches check loadedIdSet with the same string.
                    val status = anyStatusMap.mstStatusMap[paneRecord.did.did] as mastodon4j.api.entity.Status?
                    if (!loadedIdSet.contains(paneRecord.did.did)) {
                        // MstStatusListData gets the record's DataId as it is, where the Twitter
                        // rows get the Long from didAsLong.
                        statusList.add(
                            MstStatusListData(paneRecord.did, status)
                                .apply {
                                    // Mastodon status rows never take the record's pinned flag,
                                    // which fits the branch always recording the id below.
                                    readStatus = ListData.ReadStatus.Read
                                    recordId = paneRecord.rid
                                }
                        )
                        // Unlike STATUS and TW2_TWEET, there is no pinned exception here. Every
                        // added id is recorded, so any repeat is skipped.
                        loadedIdSet.add(paneRecord.did.did)
                    }
                }
                RowType.MKY_NOTE -> {
                    // Misskey ids are parsed from the record data, not taken from paneRecord.did.
                    // The parsed id is used both as the map key and for loadedIdSet.
                    val id = MkyNoteListData.parseDidFromRecordData(paneRecord)?.did
                    // A null here covers both a record whose data cannot be parsed and parsed data
                    // without a did. Either way, nothing is added to statusList or loadedIdSet.
                    if (id == null) {
                        // The log shows paneRecord.did, the record's own id, because no parsed id
                        // exists at this point.
                        MyLog.ee("invalid id[${paneRecord.did}]")
                        // Works like a continue: an unparsable record is logged and skipped, and
                        // the remaining records are still converted.
                        return@forEach
                    }

                    val status = anyStatusMap.mkyNoteMap[id] as misskey4j.entity.Note?
                    if (!loadedIdSet.contains(id)) {
                        // A fresh DataId is built from the parsed string, so the row's id is the
                        // parsed one, not paneRecord.did.
                        statusList.add(
                            MkyNoteListData(
                                DataId(id),
                                status
                            )
                                .apply {
                                    readStatus = ListData.ReadStatus.Read
                                    recordId = paneRecord.rid
                                }
                        )
                        loadedIdSet.add(id)
                    }
                }
                // Favorites are parsed with the note parser, and their ids share loadedIdSet with
                // every other type. A favorite whose parsed id equals an already loaded note id,
                // say "abc", gets no row.
                RowType.MKY_FAVORITE -> {
                    val id = MkyNoteListData.parseDidFromRecordData(paneRecord)?.did
                    if (id == null) {
                        MyLog.ee("invalid id[${paneRecord.did}]")
                        return@forEach
                    }

                    val status = anyStatusMap.mkyFavoriteMap[id] as misskey4j.api.response.i.IFavoritesResponse?
                    if (!loadedIdSet.contains(id)) {
                        statusList.add(
                            MkyFavoriteListData(
                                DataId(id),
                                status
                            )
                                .apply {
                                    readStatus = ListData.ReadStatus.Read
                                    recordId = paneRecord.rid
                                }
                        )
                        loadedIdSet.add(id)
                    }
                }
                // Reactions use MkyUserReactionListData's own parser and mkyUserReactionMap;
                // otherwise the steps match MKY_NOTE.
                RowType.MKY_USER_REACTION -> {
                    val id = MkyUserReactionListData.parseDidFromRecordData(paneRecord)?.did
                    if (id == null) {
                        MyLog.ee("invalid id[${paneRecord.did}]")
                        return@forEach
                    }

                    val status = anyStatusMap.mkyUserReactionMap[id] as misskey4j.api.response.notes.UsersReactionsResponse?
                    if (!loadedIdSet.contains(id)) {
                        statusList.add(
                            MkyUserReactionListData(
                                DataId(id),
                                status
                            )
                                .apply {
                                    readStatus = ListData.ReadStatus.Read
                                    recordId = paneRecord.rid
                                }
                        )
                        loadedIdSet.add(id)
                    }
                }
                RowType.MKY_PAGER -> {
                    // Pager rows bypass loadedIdSet, so they are never deduplicated. A record that
                    // fails to load is dropped without logging.
                    MkyPagerListData.loadRecordData(paneRecord)?.let { statusList.add(it) }
                }
                // Mastodon notifications follow MST_STATUS: a lookup keyed by the string did, a
                // row marked read, and the id always recorded.
                RowType.MST_NOTIFICATION -> {
                    val status =
                        anyStatusMap.mstNotificationMap[paneRecord.did.did] as mastodon4j.api.entity.Notification?
                    if (!loadedIdSet.contains(paneRecord.did.did)) {
                        statusList.add(
                            MstNotificationListData(paneRecord.did, status)
                                .apply {
                                    readStatus = ListData.ReadStatus.Read
                                    recordId = paneRecord.rid
                                }
                        )
                        loadedIdSet.add(paneRecord.did.did)
                    }
                }
                // These are the same steps as MKY_NOTE, with MkyNotificationListData's parser and
                // mkyNotificationMap.
                RowType.MKY_NOTIFICATION -> {
                    val id = MkyNotificationListData.parseDidFromRecordData(paneRecord)?.did
                    if (id == null) {
                        MyLog.ee("invalid id[${paneRecord.did}]")
                        return@forEach
                    }

                    val status = anyStatusMap.mkyNotificationMap[id] as misskey4j.entity.Notification?
                    if (!loadedIdSet.contains(id)) {
                        statusList.add(
                            MkyNotificationListData(
                                DataId(id),
                                status
                            )
                                .apply {
                                    readStatus = ListData.ReadStatus.Read
                                    recordId = paneRecord.rid
                                }
                        )
                        loadedIdSet.add(id)
                    }
                }
                RowType.MST_CONVERSATION -> {
                    val status =
                        anyStatusMap.mstConversationMap[paneRecord.did.did] as mastodon4j.api.entity.Conversation?
                    if (!loadedIdSet.contains(paneRecord.did.did)) {
                        statusList.add(
                            MstConversationListData(paneRecord.did, status)
                                .apply {
                                    // Conversations take their read state from the server's unread
                                    // flag. A missing conversation (null) counts as read.
                                    readStatus = if (status?.unread == true) {
                                        ListData.ReadStatus.Unread
                                    } else {
                                        ListData.ReadStatus.Read
                                    }
                                    recordId = paneRecord.rid
                                }
                        )
                        loadedIdSet.add(paneRecord.did.did)
                    }
                }
                // Bluesky posts follow STATUS, including the pinned exception below. They look up
                // bsStatusMap by the string did and keep the record's DataId.
                RowType.BS_STATUS -> {
                    val status = anyStatusMap.bsStatusMap[paneRecord.did.did] as FeedDefsFeedViewPost?
                    if (!loadedIdSet.contains(paneRecord.did.did)) {
                        statusList.add(
                            BsStatusListData(paneRecord.did, status)
                                .apply {
                                    readStatus = ListData.ReadStatus.Read
                                    recordId = paneRecord.rid
                                    pinnedTweet = paneRecord.pinnedTweet
                                }
                        )
                        if (!paneRecord.pinnedTweet) {
                            loadedIdSet.add(paneRecord.did.did)
                        }
                    }
                }
                // Bluesky notifications get no pinned flag and always record their id, like
                // MST_NOTIFICATION.
                RowType.BS_NOTIFICATION -> {
                    val notification =
                        anyStatusMap.bsNotificationMap[paneRecord.did.did] as NotificationListNotificationsNotification?
                    if (!loadedIdSet.contains(paneRecord.did.did)) {
                        statusList.add(
                            BsNotificationListData(paneRecord.did, notification)
                                .apply {
                                    readStatus = ListData.ReadStatus.Read
                                    recordId = paneRecord.rid
                                }
                        )
                        loadedIdSet.add(paneRecord.did.did)
                    }
                }
                // This branch and the Mastodon, modern, Bluesky, token and query pager branches
                // below all follow MKY_PAGER. Each class rebuilds its row from the record, and a
                // null result adds nothing. readStatus and recordId are not set here, and
                // loadedIdSet is not touched.
                RowType.PAGER -> {
                    PagingListData.loadRecordData(paneRecord)?.let {
                        statusList.add(it)
                    }
                }
                RowType.MST_PAGER -> {
                    MstPagerListData.loadRecordData(paneRecord)?.let {
                        statusList.add(it)
                    }
                }
                RowType.MODERN_PAGER -> {
                    ModernPagingListData.loadRecordData(paneRecord)?.let {
                        statusList.add(it)
                    }
                }
                RowType.BS_PAGER -> {
                    BsPagerListData.loadRecordData(paneRecord)?.let {
                        statusList.add(it)
                    }
                }
                RowType.TOKEN_PAGER -> {
                    TokenPagingListData.loadRecordData(paneRecord)?.let {
                        statusList.add(it)
                    }
                }
                RowType.QUERY_PAGER -> {
                    QueryListData.loadRecordData(paneRecord)?.let {
                        statusList.add(it)
                    }
                }
                else -> {
                    // Row types without a branch are logged and produce no row. The list then has
                    // fewer rows than there were records.
                    MyLog.ww("unknown row type [${paneRecord.rowType}]")
                }
            }
        }
    }
}
