/*
 * Fetches the signed-in account's reverse-chronological home timeline through the v2 API and
 * returns the delegate's merge result. Each call builds a fresh delegate and hands it a block that
 * performs the request. The delegate supplies the Twitter client to that block and receives back
 * the raw TweetsResponse. The block runs the call under withProfileRateLimit and logs its
 * duration.
 */
package com.fennoria.timeline_repository.repository_tw

import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.ModernPager
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.TweetWrap
import com.fennoria.core.repository.MergeResult
import com.fennoria.shared_api.LastRequestDelegate
import java.util.LinkedList
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CoroutineScope
import twitter4j.TweetsResponse
import twitter4j.Twitter
import twitter4j.v2

/**
 * Fetches the v2 reverse-chronological home timeline and merges it into the pane's list through
 * ModernPagingTweetsRepositoryDelegate2.
 */
class NativeV2HomeTimelineRepository(
    private val logger: MyLogger,
    private val lastTwitterRequestDelegate: LastRequestDelegate,
    private val coroutineScope: CoroutineScope
) {
    /**
     * The result is whatever the delegate's fetchAsync returns for this pane, pager and list; this
     * class adds only the request itself.
     */
    suspend fun fetchAsync(
        info: PaneInfo,
        pager: ModernPager,
        id: AccountId,
        list: LinkedList<ListData>
    ): MergeResult<TweetWrap> {

        // The delegate is created per call, so this class keeps no paging or merge state between
        // fetches beyond its constructor fields.
        val delegate = ModernPagingTweetsRepositoryDelegate2(logger)
        return delegate.fetchAsync(info, pager, id, list, coroutineScope, lastTwitterRequestDelegate) { twitter: Twitter ->
            val start = System.currentTimeMillis()
            // The request runs inside withProfileRateLimit under these two keys, so it is recorded
            // as the last Twitter request.
            val response: TweetsResponse = lastTwitterRequestDelegate.withProfileRateLimit(
                "/twitter/TIMELINE2",
                "getReverseChronologicalTimeline"
            ) {
                // maxResults is clamped to 1..100, so 0 becomes 1 and 200 becomes 100. A sinceId
                // or untilId of -1 is passed as null instead of -1.
                twitter.v2.getReverseChronologicalTimeline(
                    userId = id.valueAsLong,
                    expansions =
                        "attachments.poll_ids,attachments.media_keys,author_id,entities.mentions.username,geo.place_id,in_reply_to_user_id,referenced_tweets.id,referenced_tweets.id.author_id",
                    maxResults = pager.maxResults.coerceIn(1, 100),
                    mediaFields =
                        "duration_ms,height,media_key,preview_image_url,public_metrics,type,url,width,alt_text,variants",
                    placeFields =
                        "contained_within,country,country_code,full_name,geo,id,name,place_type",
                    pollFields =
                        "duration_minutes,end_datetime,id,options,voting_status",
                    sinceId = pager.sinceId.takeIf { it != -1L },
                    tweetFields =
                        "attachments,author_id,context_annotations,conversation_id,created_at,edit_controls,entities,geo,id,in_reply_to_user_id,lang,public_metrics,possibly_sensitive,referenced_tweets,reply_settings,source,text,withheld",
                    untilId = pager.untilId.takeIf { it != -1L },
                    userFields =
                        "created_at,description,entities,id,location,name,pinned_tweet_id,profile_image_url,protected,public_metrics,url,username,verified,verified_type,withheld",
                )
            }
            // This elapsed time covers only the API call, not parsing, merging or saving.
            logger.ddWithElapsedTime(" home timeline fetch done, elapsed[{elapsed}ms], [${response.tweets.size}]", start)

            // The label resolves to the innermost lambda, the one given to delegate.fetchAsync, so
            // this hands the response back to the delegate rather than leaving the outer function.
            return@fetchAsync response
        }
    }
}
