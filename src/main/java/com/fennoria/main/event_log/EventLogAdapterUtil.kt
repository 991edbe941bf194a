/*
 * Turns stored event log entries into display text with spans for the event log list.
 * typeToMessage is the entry point: it maps an event type either to a fixed string resource or to
 * one of two private formatters. Those formatters put a service-worded heading first and then read
 * the message as a JSON array, one smaller line per account result. The Context extension helpers
 * reword the shared strings for each service through the SSUtil replacers. appendLevelLabel
 * separately appends a colored level badge to a builder the caller owns.
 */
package com.fennoria.main.event_log

import android.content.Context
import android.text.SpannableStringBuilder
import androidx.annotation.StringRes
import androidx.core.content.res.ResourcesCompat
import com.fennoria.domain.AutoUpdaterErrorResult
import com.fennoria.domain.AutoUpdaterFetchResult
import com.fennoria.domain.EventLog
import com.fennoria.domain.ServiceType
import com.fennoria.main.R
import com.fennoria.mst_core.SSUtil
import com.fennoria.shared_core.getShortTitle
import com.fennoria.shared_core.util.appendWith
import jp.quasatro.util.MyLog
import jp.quasatro.util.TkConfig
import org.json.JSONArray
import org.json.JSONException

/**
 * Stateless object, so every function depends only on its arguments and the Context resources.
 */
internal object EventLogAdapterUtil {

    /**
     * Each service has two overloads: one rewords a string resource by id, and the other rewords
     * text that has already been built, such as a formatted tweet count.
     */
    private fun Context.replaceToMastodonStyleText(@StringRes stringId: Int): String {
        return SSUtil.replaceTootsBoostFavorites(this, stringId)
    }

    private fun Context.replaceToMastodonStyleText(text: String): String {
        return SSUtil.replaceTootsBoostFavorites(this, text)
    }

    private fun Context.replaceToMisskeyStyleText(@StringRes stringId: Int): String {
        return SSUtil.replaceNotesRenoteFavorites(this, stringId)
    }

    private fun Context.replaceToMisskeyStyleText(text: String): String {
        return SSUtil.replaceNotesRenoteFavorites(this, text)
    }

    private fun Context.replaceToBlueskyStyleText(@StringRes stringId: Int): String {
        return com.fennoria.shared_core.util.SSUtil.replaceToBlueskyStyle(this, stringId)
    }

    private fun Context.replaceToBlueskyStyleText(text: String): String {
        return com.fennoria.shared_core.util.SSUtil.replaceToBlueskyStyle(this, text)
    }

    /**
     * Builds the failure heading for the service, followed by either the raw message or one line
     * per failed account. If the JSON does not parse, it returns an empty string, which drops the
     * heading as well.
     */
    private fun errorResultToMessage(
        message: String,
        context: Context,
        serviceType: ServiceType
    ): CharSequence {
        val ssb = SpannableStringBuilder()

        val getNewTweetsFailedText = when (serviceType) {
            ServiceType.Twitter -> context.getString(R.string.event_log_message_new_tweets_failed)
            ServiceType.Mastodon -> context.replaceToMastodonStyleText(R.string.event_log_message_new_tweets_failed)
            ServiceType.Misskey -> context.replaceToMisskeyStyleText(R.string.event_log_message_new_tweets_failed)
            // Taittsuu has no wording here, so passing it throws IllegalStateException instead of
            // returning text.
            ServiceType.Taittsuu -> throw IllegalStateException("Taittsuu is not supported")
            ServiceType.Bluesky -> context.replaceToBlueskyStyleText(R.string.event_log_message_new_tweets_failed)
        }
        ssb.append(getNewTweetsFailedText)
        // Any '[' anywhere in the message sends it down the JSON path. A plain message that
        // happens to contain '[' then fails to parse, and the whole result becomes empty.
        if (!message.contains("[")) {
            // Not a JSON array: append the plain message
            if (message.isNotEmpty()) {
                ssb.append(": $message")
            }
            return ssb
        }

        // The newline separates the heading from the first account line. Later lines get their
        // newline before them (i >= 1), so the text never ends with a newline.
        ssb.append("\n")
        try {
            val jsonArray = JSONArray(message)
            for (i in 0 until jsonArray.length()) {
                if (i >= 1) {
                    ssb.append("\n")
                }
                val jsonObject = jsonArray.getJSONObject(i)
                val fetchErrorResult = AutoUpdaterErrorResult.fromJson(jsonObject)

                // e.g. "Home:A0C20797-2119-4BAB-A9A3-ED39ACB01E56: メッセージ (34567ms)"
                var fetchErrorMessage = fetchErrorResult.errorMessage
                // Caps very long errors, so a 1500-character message becomes its first 1000
                // characters plus "...", which is 1003 characters in total.
                if (fetchErrorMessage.length > 1000) {
                    fetchErrorMessage = fetchErrorMessage.substring(0, 1000) + "..."
                }
                val accountTitle = fetchErrorResult.shortTitle
                // relativeSize applies only to the text just appended, so each account line is
                // drawn at 0.8 of the heading size.
                ssb.appendWith(accountTitle + ": " + fetchErrorMessage + " (" + fetchErrorResult.elapsedMillis + "ms)")
                    .relativeSize(0.8f)
            }
        } catch (e: JSONException) {
            MyLog.ee(e)
            // The error is logged and the partly built builder is thrown away, so the entry shows
            // nothing.
            return ""
        }
        return ssb
    }

    /**
     * updated chooses between the new-items and no-new-items headings. When updated is true, each
     * account line also shows how many items were inserted.
     */
    private fun fetchResultToMessage(
        message: String,
        updated: Boolean,
        context: Context,
        serviceType: ServiceType
    ): CharSequence {
        val ssb = SpannableStringBuilder()

        val getNewTweetsText = if (updated) {
            // updated
            when (serviceType) {
                ServiceType.Twitter -> context.getString(R.string.event_log_message_new_tweets)
                ServiceType.Mastodon -> context.replaceToMastodonStyleText(R.string.event_log_message_new_tweets)
                ServiceType.Misskey -> context.replaceToMisskeyStyleText(R.string.event_log_message_new_tweets)
                ServiceType.Taittsuu -> throw IllegalStateException("Taittsuu is not supported")
                ServiceType.Bluesky -> context.replaceToBlueskyStyleText(R.string.event_log_message_new_tweets)
            }
        } else {
            // none
            when (serviceType) {
                ServiceType.Twitter -> context.getString(R.string.event_log_message_no_new_tweets)
                ServiceType.Mastodon -> context.replaceToMastodonStyleText(R.string.event_log_message_no_new_tweets)
                ServiceType.Misskey -> context.replaceToMisskeyStyleText(R.string.event_log_message_no_new_tweets)
                ServiceType.Taittsuu -> throw IllegalStateException("Taittsuu is not supported")
                ServiceType.Bluesky -> context.replaceToBlueskyStyleText(R.string.event_log_message_no_new_tweets)
            }
        }
        ssb.append(getNewTweetsText)
        // An empty message yields just the heading, without the trailing newline.
        if (message.isEmpty()) {
            return ssb
        }

        // message is a JSON array of fetch results
        ssb.append("\n")
        try {
            val jsonArray = JSONArray(message)
            for (i in 0 until jsonArray.length()) {
                if (i >= 1) {
                    ssb.append("\n")
                }
                val jsonObject = jsonArray.getJSONObject(i)
                val fetchResult = AutoUpdaterFetchResult.fromJson(jsonObject)
                // Example: elapsedTime 7000 and fetchTime 6485 give spentTime 515, which the debug
                // suffix shows as "515+6485ms".
                val spentTime = fetchResult.elapsedTime - fetchResult.fetchTime
                if (updated) {
                    // e.g. "Home:A0C20797-2119-4BAB-A9A3-ED39ACB01E56: NN ツイート (API=177, 1560369112699+6485ms)"
                    val accountTitle = fetchResult.getShortTitle()
                    // Exactly one inserted item uses the singular string. Every other count, 0
                    // included, goes through the formatted plural string.
                    val fetchedCountMessage = if (fetchResult.insertedCount == 1) {
                        context.getString(R.string.event_log_message_1_tweet)
                    } else {
                        context.getString(
                            R.string.event_log_message_n_tweets,
                            fetchResult.insertedCount
                        )
                    }.let {
                        // The count text is reworded for the service too, so its item noun matches
                        // the heading.
                        when (serviceType) {
                            ServiceType.Twitter -> it // as is
                            ServiceType.Mastodon -> context.replaceToMastodonStyleText(it)
                            ServiceType.Misskey -> context.replaceToMisskeyStyleText(it)
                            ServiceType.Taittsuu -> error("Taittsuu is not supported")
                            ServiceType.Bluesky -> context.replaceToBlueskyStyleText(it)
                        }
                    }
                    // The prefix is left out when the notifiable count is -1 or equals the
                    // inserted count. For example, 2 notifiable out of 5 inserted gives "2/" in
                    // front of the count text.
                    val notifiableTweetsCount =
                        if (fetchResult.notifiableTweetsCount == -1 || fetchResult.notifiableTweetsCount == fetchResult.insertedCount) {
                            ""
                        } else {
                            "${fetchResult.notifiableTweetsCount}/"
                        }
                    // The result reads as account title, optional prefix, then count text, e.g.
                    // "Home: 2/" followed by the five-item string.
                    ssb.appendWith("$accountTitle: $notifiableTweetsCount$fetchedCountMessage")
                        .relativeSize(0.8f)
                } else {
                    // update無しの場合はアカウント情報のみ表示
                    val accountTitle = fetchResult.getShortTitle()
                    // When nothing was updated, the line shows only the account title.
                    ssb.appendWith("$accountTitle").relativeSize(0.8f)
                }
                // In debug mode, every account line gets the rate-limit value and timings at 0.6
                // size, whether or not it was updated.
                if (TkConfig.debugMode) {
                    val stat = fetchResult.rateLimit
                    ssb.appendWith(" (API=$stat, ${spentTime}+${fetchResult.fetchTime}ms)")
                        .relativeSize(0.6f)
                }
            }
        } catch (e: JSONException) {
            MyLog.ee(e)
            return ""
        }
        return ssb
    }

    /**
     * Mutates the given builder in place and appends the badge at its current end, so call it at
     * the point where the label should appear.
     */
    fun appendLevelLabel(ssb: SpannableStringBuilder, level: EventLog.Level, context: Context) {
        // Badge of the Level in the summary
        // e.g.
        //  [Info] ツイート更新: あ (0:55:12)
        val colorInt = ResourcesCompat.getColor(
            context.resources, when (level) {
                // The when covers all four levels, so adding a Level value will not compile until
                // it has a color here.
                EventLog.Level.Error -> android.R.color.holo_red_dark
                EventLog.Level.Warn -> android.R.color.holo_purple
                EventLog.Level.Info -> android.R.color.holo_green_dark
                EventLog.Level.Debug -> android.R.color.darker_gray
            }, context.theme
        )

        // The badge text is always white, drawn over the level color.
        val textColorInt =
            ResourcesCompat.getColor(context.resources, android.R.color.white, context.theme)

        // The badge shows the enum name at half size, and roundedBackground paints the background
        // color behind it.
        ssb.appendWith(level.toString())
            .relativeSize(0.5f)
            .roundedBackground(
                context.resources,
                colorInt,
                textColorInt,
                0.7f,
                0.3f
            )
    }

    /**
     * Fixed-text events set resId and fall through to the lookup at the end. Fetch and error
     * events return early with text built from message, and Unknown returns a literal.
     */
    fun typeToMessage(
        type: EventLog.EventType,
        message: String,
        context: Context
    ): CharSequence {
        val resId = when (type) {
            EventLog.EventType.TweetComposeSuccess -> R.string.event_log_message_tweet_compose_success
            EventLog.EventType.TweetComposeFailed -> R.string.event_log_message_tweet_compose_failed
            EventLog.EventType.TootComposeSuccess -> R.string.event_log_message_toot_compose_success
            EventLog.EventType.TootComposeFailed -> R.string.event_log_message_toot_compose_failed
            EventLog.EventType.NoteComposeSuccess -> R.string.event_log_message_note_compose_success
            EventLog.EventType.NoteComposeFailed -> R.string.event_log_message_note_compose_failed
            EventLog.EventType.BsPostComposeSuccess -> R.string.event_log_message_bs_post_compose_success
            EventLog.EventType.BsPostComposeFailed -> R.string.event_log_message_bs_post_compose_failed
            EventLog.EventType.NewReply -> R.string.event_log_message_new_reply
            EventLog.EventType.NoNewReply -> R.string.event_log_message_no_new_reply
            EventLog.EventType.NewMessage -> R.string.event_log_message_new_message
            EventLog.EventType.NoNewMessage -> R.string.event_log_message_no_new_message
            EventLog.EventType.Unknown -> return "unknown event"
            EventLog.EventType.NewTweets -> {
                return fetchResultToMessage(message, true, context, ServiceType.Twitter)
            }
            // Toot and note events are both formatted with Mastodon wording, so the Misskey
            // replacer is never chosen from here.
            EventLog.EventType.NewTootsOrNotes -> {
                return fetchResultToMessage(message, true, context, ServiceType.Mastodon)
            }
            // Failure events pass the raw message on. It may be plain text or a JSON array of
            // per-account errors.
            EventLog.EventType.NewTweetsFailed -> {
                return errorResultToMessage(message, context, ServiceType.Twitter)
            }
            EventLog.EventType.NewTootsOrNotesFailed -> {
                return errorResultToMessage(message, context, ServiceType.Mastodon)
            }
            EventLog.EventType.NoNewTweets -> {
                return fetchResultToMessage(message, false, context, ServiceType.Twitter)
            }
            EventLog.EventType.NoNewTootsOrNotes -> {
                return fetchResultToMessage(message, false, context, ServiceType.Mastodon)
            }
            // Bluesky events follow the same split as the other services: updated, not updated,
            // and failed.
            EventLog.EventType.NewBsPosts -> {
                return fetchResultToMessage(message, true, context, ServiceType.Bluesky)
            }
            EventLog.EventType.NoNewBsPosts -> {
                return fetchResultToMessage(message, false, context, ServiceType.Bluesky)
            }
            EventLog.EventType.NewBsPostsFailed -> {
                return errorResultToMessage(message, context, ServiceType.Bluesky)
            }
        }
        // Reached only by the fixed-string types, which ignore message entirely.
        return context.getString(resId)
    }
}
