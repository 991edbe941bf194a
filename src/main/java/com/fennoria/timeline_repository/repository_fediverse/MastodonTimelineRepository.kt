/*
 * Fetches one page of Mastodon statuses for a timeline pane, choosing the API call from the pane
 * type. Paging, merging and client setup are handed to MastodonPagerTweetsRepositoryDelegate,
 * which calls back with a client and expects the fetched page in return. Each branch wraps its
 * request in the rate-limit delegate under its own path and method name. It gathers JSON dump
 * entries into a fresh list by chaining collectJsonToByString before execute, and returns the page
 * and that list together as MstPageableResultWithJsonDumpList. Pane types with no branch throw.
 */
package com.fennoria.timeline_repository.repository_fediverse

import android.content.Context
import com.fennoria.db_api.JsonDumpDataByString
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain_fediverse.MstPager
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.shared_core.util.TPCalckeyUtil
import com.fennoria.shared_core.util.collectJsonToByString
import com.fennoria.shared_core.util.orMainAccountIdWIN
import com.fennoria.core.repository.MergeResult
import com.fennoria.core_fediverse.MstPageableResultWithJsonDumpList
import com.fennoria.shared_api.LastRequestDelegate
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CoroutineScope
import mastodon4j.api.entity.Status
import java.util.LinkedList

/**
 * Keeps no state between fetches; its constructor values are passed to a new delegate on every
 * call.
 */
internal class MastodonTimelineRepository(
    val logger: MyLogger,
    val lastMastodonRequestDelegate: LastRequestDelegate,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
) {
    /**
     * The pager's range bounds every request below, and fav is passed to the delegate without
     * being read here.
     */
    suspend fun fetchAsync(
        paneInfo: PaneInfo,
        pager: MstPager,
        tabAccountIdWIN: AccountIdWIN,
        fav: LinkedList<ListData>
    ): MergeResult<Status> {
        // The trailing lambda runs once the delegate has a client, and its result is what the
        // delegate turns into the MergeResult.
        return MastodonPagerTweetsRepositoryDelegate(logger, context).fetchAsync(
            paneInfo,
            pager,
            tabAccountIdWIN,
            fav,
            coroutineScope,
            lastMastodonRequestDelegate
        ) { client ->
            when (paneInfo.type) {
                PaneType.MST_HOME_TIMELINE -> {
                    // The path and name strings label the rate-limit bookkeeping, so each endpoint
                    // is tracked separately, for example home under "/m/timelines/home".
                    lastMastodonRequestDelegate.withProfileRateLimit("/m/timelines/home", "getHome") {
                        val list = ArrayList<JsonDumpDataByString>()
                        // collectJsonToByString must come before execute so the list is filled
                        // during the request and is complete when it is paired with the page.
                        val pageable = client.timelines.getHome(pager.range).collectJsonToByString(list).execute()
                        MstPageableResultWithJsonDumpList(pageable, list)
                    }
                }

                PaneType.MST_PUBLIC_TIMELINE -> {
                    lastMastodonRequestDelegate.withProfileRateLimit("/m/federated", "getFederatedPublic") {
                        val list = ArrayList<JsonDumpDataByString>()
                        val pageable = client.public.getFederatedPublic(pager.range).collectJsonToByString(list).execute()
                        MstPageableResultWithJsonDumpList(pageable, list)
                    }
                }

                PaneType.MST_LOCAL_TIMELINE -> {
                    lastMastodonRequestDelegate.withProfileRateLimit("/m/local", "getLocalPublic") {
                        val list = ArrayList<JsonDumpDataByString>()
                        // A virtual account pane reads the local timeline through a public client
                        // built from the instance name instead of the account's client.
                        val publicClient = if (paneInfo.isMastodonVirtualAccount){
                            // The !! requires a non-null instance name for virtual accounts; if it
                            // is null, this throws NullPointerException before any request.
                            val instanceName = paneInfo.tabAccountInstanceName!!
                            Mastodon4jUtil.getMastodonPublicClient(instanceName.rawValue)
                        } else {
                            client
                        }
                        val pageable = publicClient.public.getLocalPublic(pager.range).collectJsonToByString(list).execute()
                        MstPageableResultWithJsonDumpList(pageable, list)
                    }
                }

                PaneType.MST_USER_PINNED_TOOTS -> {
                    lastMastodonRequestDelegate.withProfileRateLimit("/m/toots/pinned", "getStatuses") {
                        val list = ArrayList<JsonDumpDataByString>()
                        val userIdFromPaneInfo = paneInfo.param.userId
                        // An empty user id means the pane shows the tab's own account, falling
                        // back to the main account id through orMainAccountIdWIN.
                        val targetUserId = if (userIdFromPaneInfo == "") {
                            tabAccountIdWIN.orMainAccountIdWIN().accountId.value  // set My Id
                        } else {
                            // A given user id is passed through TPCalckeyUtil together with the
                            // tab's instance name, which may convert it for Calckey instances.
                            TPCalckeyUtil.aidToCalckeyIdIfCalckeyInstance(userIdFromPaneInfo, tabAccountIdWIN.instanceName)
                        }
                        logger.dd("targetUserId[${targetUserId}]")
                        // Unlike the user toots call, the first flag is fixed to false and the
                        // third is true here.
                        val pageable = client.accounts.getStatuses(targetUserId, false, false, true, pager.range).collectJsonToByString(list).execute()
                        MstPageableResultWithJsonDumpList(pageable, list)
                    }
                }

                PaneType.MST_USER_TOOTS -> {
                    lastMastodonRequestDelegate.withProfileRateLimit("/m/toots", "getStatuses") {
                        val list = ArrayList<JsonDumpDataByString>()
                        val userIdFromPaneInfo = paneInfo.param.userId
                        val targetUserId = if (userIdFromPaneInfo == "") {
                            tabAccountIdWIN.orMainAccountIdWIN().accountId.value  // set My Id
                        } else {
                            TPCalckeyUtil.aidToCalckeyIdIfCalckeyInstance(userIdFromPaneInfo, tabAccountIdWIN.instanceName)
                        }
                        // The media tab setting becomes the first boolean flag of getStatuses,
                        // where the pinned call above always passes false.
                        val onlyMedia = paneInfo.param.isUserTweetMediaTab
                        logger.dd("targetUserId[${targetUserId}], onlyMedia[${onlyMedia}]")
                        val pageable = client.accounts.getStatuses(targetUserId, onlyMedia, false, false, pager.range).collectJsonToByString(list).execute()
                        MstPageableResultWithJsonDumpList(pageable, list)
                    }
                }

                PaneType.MST_PERSONAL_TIMELINE -> {
                    // Same request pattern as home, with no extra parameters beyond the range.
                    lastMastodonRequestDelegate.withProfileRateLimit("/m/personal_timelines", "getPersonalTimelines") {
                        val list = ArrayList<JsonDumpDataByString>()
                        val pageable = client.timelines.getPersonalTimelines(pager.range).collectJsonToByString(list).execute()
                        MstPageableResultWithJsonDumpList(pageable, list)
                    }
                }

                PaneType.MST_EMOJI_REACTIONS -> {
                    lastMastodonRequestDelegate.withProfileRateLimit("/m/emoji_reactions", "getEmojiReactions") {
                        val list = ArrayList<JsonDumpDataByString>()
                        // Emoji reactions are read from the statuses API rather than timelines,
                        // but are collected and paged the same way.
                        val pageable = client.statuses.getEmojiReactions(pager.range).collectJsonToByString(list).execute()
                        MstPageableResultWithJsonDumpList(pageable, list)
                    }
                }

                PaneType.MST_LIST -> {
                    lastMastodonRequestDelegate.withProfileRateLimit("/m/list_timeline", "getListTimeLine") {
                        val list = ArrayList<JsonDumpDataByString>()
                        // The list id comes from the pane parameters as a Long, so each list pane
                        // pages only its own list.
                        val pageable = client.lists.getListTimeLine(paneInfo.param.listIdAsLong, pager.range).collectJsonToByString(list).execute()
                        MstPageableResultWithJsonDumpList(pageable, list)
                    }
                }

                PaneType.MST_BOOKMARK -> {
                    // Bookmarks and favourites below need only the range, like home.
                    lastMastodonRequestDelegate.withProfileRateLimit("/m/bookmarks", "getBookmarks") {
                        val list = ArrayList<JsonDumpDataByString>()
                        val pageable = client.bookmarks.getBookmarks(pager.range).collectJsonToByString(list).execute()
                        MstPageableResultWithJsonDumpList(pageable, list)
                    }
                }

                PaneType.MST_FAVORITE -> {
                    lastMastodonRequestDelegate.withProfileRateLimit("/m/favourites", "getFavourites") {
                        val list = ArrayList<JsonDumpDataByString>()
                        val pageable = client.favourites.getFavourites(pager.range).collectJsonToByString(list).execute()
                        MstPageableResultWithJsonDumpList(pageable, list)
                    }
                }

                else -> {
                    // Any pane type without a branch, including non-Mastodon ones, is rejected,
                    // and the message names the type.
                    throw IllegalArgumentException("illegal paneType[${paneInfo.type}]")
                }
            }
        }
    }
}
