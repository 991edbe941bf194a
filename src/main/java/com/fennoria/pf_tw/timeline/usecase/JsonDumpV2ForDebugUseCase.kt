/*
 * Fetches a single tweet through the Twitter API v2 with a broad set of fields and expansions,
 * then passes the raw JSON response to a dump helper for debugging. The dump method takes the
 * fragment's context and launches on the fragment's coroutine target. It shows a progress dialog
 * while the request runs on the network context, then logs the response length and writes the JSON
 * as output_v2.json. Any throwable raised inside the launched block ends up in one error message
 * for the user.
 */
package com.fennoria.pf_tw.timeline.usecase

import com.fennoria.domain.AccountId
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.JsonDumpUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import twitter4j.TwitterObjectFactory
import twitter4j.v2

/**
 * Holds only the fragment and account id, so separate dump calls share no request state.
 */
class JsonDumpV2ForDebugUseCase(
    private val f: PagerFragmentImpl,
    private val accountId: AccountId,
)
{
    /**
     * Borrowed from the fragment, so this use case's log lines go to the fragment's logger.
     */
    private val logger = f.logger

    fun dump(tweetId: Long) {
        // Taken before launch because requireContext throws once the fragment is detached; the
        // dialog, the dump and the error message all reuse this one context.
        val context = f.requireContext()
        f.coroutineTarget.launch {
            try {
                // The block's value, the raw JSON string, becomes jsonString once the dialog's
                // work completes; a failure inside skips the logging and dump and lands in the
                // catch.
                val jsonString = CoroutineUtil.progressDialog(context, "Loading...") {
                    CoroutineUtil.withNetworkContext {
                        // A v2 client is obtained for the account this use case was built with, on
                        // each dump call.
                        val twitterV2 = Twitter4JUtil.getTwitterInstance(accountId).v2
                        // Field lists are comma-joined with no spaces, one string per query
                        // parameter.
                        val tweetField =
                            "attachments,author_id,context_annotations,conversation_id,created_at,entities,geo,id," +
                                    "in_reply_to_user_id,lang,possibly_sensitive,referenced_tweets,reply_settings,source,text,withheld"
                        // Each expansion adds the referenced objects to the response's includes;
                        // the media, place, poll and user field lists below only show up for
                        // objects pulled in this way.
                        val expansions =
                            "attachments.poll_ids," +
                                    "attachments.media_keys," +
                                    "author_id," +
                                    "entities.mentions.username," +
                                    "geo.place_id," +
                                    "in_reply_to_user_id," +
                                    "referenced_tweets.id," +
                                    "referenced_tweets.id.author_id"
                        val mediaFields =
                            "duration_ms,height,media_key,preview_image_url,public_metrics,type,url,width,alt_text,variants"
                        val placeFields =
                            "contained_within,country,country_code,full_name,geo,id,name,place_type"
                        val pollFields =
                            "duration_minutes,end_datetime,id,options,voting_status"
                        val userFields =
                            "created_at,description,entities,id,location,name,pinned_tweet_id,profile_image_url,protected," +
                                    "public_metrics,url,username,verified,verified_type,withheld"
                        // Only one id is requested, so the raw JSON holds at most this tweet plus
                        // its includes.
                        TwitterObjectFactory.getRawJSON(
                            twitterV2.getTweets(
                                tweetId,
                                mediaFields = mediaFields,
                                placeFields = placeFields,
                                pollFields = pollFields,
                                tweetFields = tweetField,
                                userFields = userFields,
                                expansions = expansions,
                            )
                        )
                    }
                }
                // Only the size is logged, which keeps the possibly large JSON out of the log.
                logger.dd("result size[${jsonString.length}]")
                // The tweet id is passed as a string and the output name is fixed, so repeated
                // dumps reuse the same file name.
                JsonDumpUtil.doDump(jsonString, context, logger, tweetId.toString(), false, "", "output_v2.json")
            } catch (t: Throwable) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(context, t)
            }
        }
    }
}
