/*
 * Builds the display text for event-log rows. typeToMessage maps each event type to a string
 * resource. For feed-updater events it passes the stored message to fetchResultToMessage or
 * errorResultToMessage, which parse it as a JSON array of per-account results and add one smaller
 * line per entry under a service-specific header. The replaceTo…Text helpers send header and count
 * strings through SSUtil for the non-Twitter services. appendLevelLabel stands apart and appends a
 * colored level badge to a SpannableStringBuilder owned by the caller.
 */
package com.fennoria.core.event_log

import android.content.Context
import android.text.SpannableStringBuilder
import androidx.annotation.StringRes
import androidx.core.content.res.ResourcesCompat
import com.fennoria.domain.AutoUpdaterErrorResult
import com.fennoria.domain.AutoUpdaterFetchResult
import com.fennoria.domain.EventLog
import com.fennoria.domain.ServiceType
import com.fennoria.public_resource.R.string
import com.fennoria.shared_core.getShortTitle
import com.fennoria.shared_core.util.SSUtil
import com.fennoria.shared_core.util.appendWith
import jp.quasatro.util.MyLog
import jp.quasatro.util.TkConfig
import org.json.JSONArray
import org.json.JSONException

object EventLogAdapterUtil {

    // ログ：種別とメッセージの変換
    fun typeToMessage(type: EventLog.EventType, message: String, context: Context): CharSequence {
        // Compose and notifier events ignore message and return a plain resource string; only the
        // updater events read it. Toot and note updater events share ServiceType.Mastodon.
        return when (type) {

            // tweet compose
            EventLog.EventType.TweetComposeSuccess -> context.getString(string.event_log_message_tweet_compose_success)
            EventLog.EventType.TweetComposeFailed -> context.getString(string.event_log_message_tweet_compose_failed)

            // toot compose
            EventLog.EventType.TootComposeSuccess -> context.getString(string.event_log_message_toot_compose_success)
            EventLog.EventType.TootComposeFailed -> context.getString(string.event_log_message_toot_compose_failed)

            // note compose
            EventLog.EventType.NoteComposeSuccess -> context.getString(string.event_log_message_note_compose_success)
            EventLog.EventType.NoteComposeFailed -> context.getString(string.event_log_message_note_compose_failed)

            // bsPost compose
            EventLog.EventType.BsPostComposeSuccess -> context.getString(string.event_log_message_bs_post_compose_success)
            EventLog.EventType.BsPostComposeFailed -> context.getString(string.event_log_message_bs_post_compose_failed)

            // reply notifier
            EventLog.EventType.NewReply -> context.getString(string.event_log_message_new_reply)
            EventLog.EventType.NoNewReply -> context.getString(string.event_log_message_no_new_reply)

            // message notifier
            EventLog.EventType.NewMessage -> context.getString(string.event_log_message_new_message)
            EventLog.EventType.NoNewMessage -> context.getString(string.event_log_message_no_new_message)

            // tweet updater
            EventLog.EventType.NewTweets -> {
                // hasNew picks the new-items or no-new-items header; the per-entry parsing of
                // message runs either way.
                fetchResultToMessage(message, hasNew = true, tpaContext = context, serviceType = ServiceType.Twitter)
            }
            EventLog.EventType.NoNewTweets -> {
                fetchResultToMessage(message, hasNew = false, tpaContext = context, serviceType = ServiceType.Twitter)
            }
            // Failure messages hold either a JSON array of error results or plain text, and
            // errorResultToMessage handles both forms.
            EventLog.EventType.NewTweetsFailed -> errorResultToMessage(message, context, ServiceType.Twitter)

            // toot(misskey note) updater
            EventLog.EventType.NewTootsOrNotes -> {
                fetchResultToMessage(message, hasNew = true, tpaContext = context, serviceType = ServiceType.Mastodon)
            }
            EventLog.EventType.NoNewTootsOrNotes -> {
                fetchResultToMessage(message, hasNew = false, tpaContext = context, serviceType = ServiceType.Mastodon)
            }
            EventLog.EventType.NewTootsOrNotesFailed -> errorResultToMessage(message, context, ServiceType.Mastodon)

            // bsPost updater
            EventLog.EventType.NewBsPosts -> {
                fetchResultToMessage(message, hasNew = true, tpaContext = context, serviceType = ServiceType.Bluesky)
            }
            EventLog.EventType.NoNewBsPosts -> {
                fetchResultToMessage(message, hasNew = false, tpaContext = context, serviceType = ServiceType.Bluesky)
            }
            EventLog.EventType.NewBsPostsFailed -> errorResultToMessage(message, context, ServiceType.Bluesky)

            // Unknown returns a fixed literal instead of a string resource.
            EventLog.EventType.Unknown -> "unknown event"
        }
    }

    /**
     * Returns a header line, then for a non-empty message one line per JSON array entry, all in a
     * SpannableStringBuilder.
     */
    private fun fetchResultToMessage(message: String, hasNew: Boolean, tpaContext: Context, serviceType: ServiceType): CharSequence {
        val ssb = SpannableStringBuilder()
        if (hasNew) {
            // Twitter uses the resource text as is; the other services pass the resource id to
            // SSUtil through the @StringRes helpers, and one service type throws
            // IllegalStateException.
            val t = when (serviceType) {
                ServiceType.Twitter -> tpaContext.getString(string.event_log_message_new_tweets)
                ServiceType.Mastodon -> replaceToMastodonStyleText(tpaContext, string.event_log_message_new_tweets)
                ServiceType.Misskey -> replaceToMisskeyStyleText(tpaContext, string.event_log_message_new_tweets)
                ServiceType.Taittsuu -> throw IllegalStateException("Taittsuu is not supported")
                ServiceType.Bluesky -> replaceToBlueskyStyleText(tpaContext, string.event_log_message_new_tweets)
            }
            ssb.append(t)
        } else {
            val t = when (serviceType) {
                ServiceType.Twitter -> tpaContext.getString(string.event_log_message_no_new_tweets)
                ServiceType.Mastodon -> replaceToMastodonStyleText(tpaContext, string.event_log_message_no_new_tweets)
                ServiceType.Misskey -> replaceToMisskeyStyleText(tpaContext, string.event_log_message_no_new_tweets)
                ServiceType.Taittsuu -> throw IllegalStateException("Taittsuu is not supported")
                ServiceType.Bluesky -> replaceToBlueskyStyleText(tpaContext, string.event_log_message_no_new_tweets)
            }
            ssb.append(t)
        }
        // 追加メッセージがないときは戻る
        if (message.isEmpty()) {
            return ssb
        }

        // This newline separates the header from the first entry; later entries get their own
        // newline at the start of each loop pass, so the text never ends with one.
        ssb.append("\n")
        // Any JSONException, including one from an entry that is not an object, is logged and
        // turns the whole result into an empty string, so the header is dropped too.
        try {
            val array = JSONArray(message)
            for (i in 0 until array.length()) {
                if (i >= 1) {
                    ssb.append("\n")
                }
                val json = array.getJSONObject(i)
                val result = AutoUpdaterFetchResult.fromJson(json)
                result.run {
                    // This local shadows the result's elapsedTime and holds the total minus
                    // fetchTime: elapsedTime 1500 and fetchTime 1200 give 300, shown in debug mode
                    // as "300+1200ms".
                    val elapsedTime = elapsedTime - fetchTime

                    if (hasNew) {
                        // A count of exactly 1 uses the singular resource; any other count,
                        // including 0, is formatted into the plural resource.
                        var newTweetsString = if (insertedCount == 1) {
                            tpaContext.getString(string.event_log_message_1_tweet)
                        } else {
                            tpaContext.getString(string.event_log_message_n_tweets, insertedCount)
                        }

                        // The count text gets the same per-service rewrite as the header, this
                        // time through the String overloads, since it is already formatted.
                        when (serviceType) {
                            ServiceType.Twitter -> {
                                // 変換なし
                            }
                            ServiceType.Mastodon -> {
                                newTweetsString = replaceToMastodonStyleText(tpaContext, newTweetsString)
                            }
                            ServiceType.Misskey -> {
                                newTweetsString = replaceToMisskeyStyleText(tpaContext, newTweetsString)
                            }
                            ServiceType.Taittsuu -> {
                                error("Taittsuu is not supported")
                            }
                            ServiceType.Bluesky ->
                                newTweetsString = replaceToBlueskyStyleText(tpaContext, newTweetsString)
                        }

                        // The notifiable count is shown only when it is known and differs from
                        // insertedCount. With 3 notifiable out of 5 inserted, "3/" goes before the
                        // count text; with -1 or 5, nothing is added.
                        val classificationCount = if (notifiableTweetsCount == -1 ||
                            notifiableTweetsCount == insertedCount
                        ) {
                            ""
                        } else {
                            "$notifiableTweetsCount/"
                        }
                        // The entry line is the short title, a colon, the optional classification
                        // prefix and the count text, drawn at 0.8 relative size.
                        val title = result.getShortTitle() + ": $classificationCount$newTweetsString"
                        ssb.appendWith(title).relativeSize(0.8f)
                    } else {
                        // With no new items, only the account's short title is listed for the
                        // entry.
                        ssb.appendWith(result.getShortTitle()).relativeSize(0.8f)
                    }
                    // In debug mode the rate limit and the two timing parts follow the entry at
                    // 0.6 relative size.
                    if (TkConfig.debugMode) {
                        ssb.appendWith(" (API=$rateLimit, $elapsedTime+${fetchTime}ms)")
                            .relativeSize(0.6f)
                    }
                }
            }
        } catch (e: JSONException) {
            MyLog.ee(e)
            return ""
        }
        return ssb
    }

    /**
     * Returns the failure header, then either the raw message or one line per parsed
     * AutoUpdaterErrorResult.
     */
    private fun errorResultToMessage(
        message: String,
        tpaContext: Context,
        serviceType: ServiceType
    ): CharSequence {
        val ssb = SpannableStringBuilder()
        // Headers follow the same per-service choice as fetchResultToMessage, including the branch
        // that throws.
        val t = when (serviceType) {
            ServiceType.Twitter -> tpaContext.getString(string.event_log_message_new_tweets_failed)
            ServiceType.Mastodon -> replaceToMastodonStyleText(tpaContext, string.event_log_message_new_tweets_failed)
            ServiceType.Misskey -> replaceToMisskeyStyleText(tpaContext, string.event_log_message_new_tweets_failed)
            ServiceType.Taittsuu -> throw IllegalStateException("Taittsuu is not supported")
            ServiceType.Bluesky -> replaceToBlueskyStyleText(tpaContext, string.event_log_message_new_tweets_failed)
        }
        ssb.append(t)

        // Only a leading "[" triggers JSON parsing; any other message is treated as plain text and
        // appended after ": ", or left out when it is empty.
        if (!message.startsWith("[")) {
            // JSON配列でなければそのまま付加する
            if (message.isNotEmpty()) {
                ssb.append(": $message")
            }
            return ssb
        }
        ssb.append("\n")
        // A malformed array or an entry that is not an object is logged and yields an empty
        // string, dropping the header as well.
        try {
            val array = JSONArray(message)
            for (i in 0 until array.length()) {
                if (i >= 1) {
                    ssb.append("\n")
                }
                val json = array.getJSONObject(i)
                val result = AutoUpdaterErrorResult.fromJson(json)
                result.run {
                    // 長すぎるエラーメッセージは切り詰める
                    val shortErrorMessage = if (errorMessage.length > 1000) {
                        errorMessage.substring(0, 1000) + "..."
                    } else {
                        errorMessage
                    }
                    // Each line is the short title, the error text and the elapsed milliseconds in
                    // parentheses, at 0.8 relative size.
                    val title = result.shortTitle + ": $shortErrorMessage" + " (${elapsedMillis}ms)"
                    ssb.appendWith(title).relativeSize(0.8f)
                }
            }
        } catch (e: JSONException) {
            MyLog.ee(e)
            return ""
        }
        return ssb
    }

    private fun replaceToMastodonStyleText(tpaContext: Context, text: String): String {
        return SSUtil.replaceToMastodonStyle(tpaContext, text)
    }

    private fun replaceToMastodonStyleText(tpaContext: Context, @StringRes textResId: Int): String {
        return SSUtil.replaceToMastodonStyle(tpaContext, textResId)
    }

    private fun replaceToMisskeyStyleText(tpaContext: Context, text: String): String {
        return SSUtil.replaceToMisskeyStyle(tpaContext, text)
    }

    private fun replaceToMisskeyStyleText(tpaContext: Context, @StringRes textResId: Int): String {
        return SSUtil.replaceToMisskeyStyle(tpaContext, textResId)
    }

    private fun replaceToBlueskyStyleText(tpaContext: Context, text: String): String {
        return SSUtil.replaceToBlueskyStyle(tpaContext, text)
    }

    private fun replaceToBlueskyStyleText(tpaContext: Context, @StringRes textResId: Int): String {
        return SSUtil.replaceToBlueskyStyle(tpaContext, textResId)
    }

    // レベル：種別と背景色の変換
    fun appendLevelLabel(ssb: SpannableStringBuilder, level: EventLog.Level, context: Context) {
        // The when covers every Level constant, so a new level needs its own background color
        // here; colors come from framework resources resolved against the context theme.
        val backColor: Int = when (level) {
            EventLog.Level.Error -> {
                ResourcesCompat.getColor(context.resources, android.R.color.holo_red_dark, context.theme)
            }
            EventLog.Level.Warn -> {
                ResourcesCompat.getColor(context.resources, android.R.color.holo_purple, context.theme)
            }
            EventLog.Level.Info -> {
                ResourcesCompat.getColor(context.resources, android.R.color.holo_green_dark, context.theme)
            }
            EventLog.Level.Debug -> {
                ResourcesCompat.getColor(context.resources, android.R.color.darker_gray, context.theme)
            }
        }
        // The foreground is white for every level, so the badge text contrasts with each dark
        // background.
        val foreColor = ResourcesCompat.getColor(context.resources, android.R.color.white, context.theme)

        // The badge is drawn at half size relative to the surrounding text, on a block 0.7 of the
        // line high with corners rounded by 0.3.
        ssb.appendWith(level.toString()).relativeSize(0.5f)
            .roundedBackground(context.resources, backColor, foreColor, 0.7f, 0.3f)
    }
}
