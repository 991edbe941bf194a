/*
 * Turns event-log entries into styled display text. typeToMessage picks the text for each event
 * type. It sends fetch outcomes to fetchResultToMessage and failures to errorResultToMessage, and
 * both of those parse the message as a JSON array of per-source results, appending one smaller
 * line per element. appendLevelLabel separately appends the level name as a small rounded badge
 * whose background color follows the level. The class keeps no state beyond the shared INSTANCE,
 * so each call depends only on its arguments.
 */
package com.fennoria.main.event_log;

import ab.i_2;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableStringBuilder;

import c0.h_2;

import com.fennoria.domain.AutoUpdaterErrorResult;
import com.fennoria.domain.AutoUpdaterFetchResult;
import com.fennoria.domain.EventLog;
import com.fennoria.main.R;
import com.fennoria.main.ui.RoundedBackgroundSpan;
import com.fennoria.shared_core.AutoUpdaterFetchResultExKt;
import com.fennoria.shared_core.util.SpannableStringBuilderExKt;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.TkConfig;

import nb.k_2;

import org.json.JSONArray;
import org.json.JSONException;

import vb.t_2;

public final class EventLogUtil {
    public static final EventLogUtil INSTANCE = new EventLogUtil();

    private EventLogUtil() {
    }

    /**
     * Builds the failure text as the localized heading followed by either the raw message after a
     * colon or one line per JSON error object. Malformed JSON is logged and yields an empty
     * string, which drops even the heading.
     */
    private final CharSequence errorResultToMessage(String message, Context context) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(context.getString(R.string.event_log_message_new_tweets_failed));

        // Only messages that pass this check against "[" are parsed as JSON; any other message is
        // shown as plain text after the heading, and an empty one leaves the heading alone.
        if (!t_2.E(message, "[", false, 2, null)) {
            if (message.length() > 0) {
                ssb.append(": " + message);
            }
            return ssb;
        }

        // Puts the first parsed result on its own line below the heading.
        ssb.append("\n");

        try {
            JSONArray jsonArray = new JSONArray(message);

            int size = jsonArray.length();
            for (int i = 0; i < size; ++i) {
                // Separators go only between entries, so three results add two newlines inside the
                // loop and none at the end.
                if (i >= 1) {
                    ssb.append("\n");
                }

                AutoUpdaterErrorResult errorResult = AutoUpdaterErrorResult.Companion.fromJson(jsonArray.getJSONObject(i));
                // Each line holds the short title, a colon, the error message and the elapsed
                // milliseconds in parentheses, drawn at 80% of the surrounding text size.
                SpannableStringBuilderExKt.appendWith(ssb, AutoUpdaterFetchResultExKt.getShortTitle(errorResult) + ": " + errorResult.getErrorMessage() + " (" + errorResult.getElapsedMillis() + "ms)")
                        .relativeSize(0.8f);
            }
            return ssb;
        } catch (JSONException e) {
            MyLog.ee(e);
            // The partly built text is discarded, so the caller gets nothing rather than a heading
            // with half its entries.
            return "";
        }
    }

    /**
     * Unlike the error path, any non-empty message is parsed as JSON; hasNew selects both the
     * heading and whether each line shows an inserted count.
     */
    private final CharSequence fetchResultToMessage(String message, boolean hasNew, Context context) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(context.getString(
                hasNew ? R.string.event_log_message_new_tweets : R.string.event_log_message_no_new_tweets
        ));

        // An empty message stops after the heading, with no newline appended.
        if (message.length() == 0) {
            return ssb;
        }

        ssb.append("\n");

        try {
            JSONArray jsonArray = new JSONArray(message);

            int size = jsonArray.length();
            for (int i = 0; i < size; ++i) {
                if (i >= 1) {
                    ssb.append("\n");
                }

                AutoUpdaterFetchResult fetchResult = AutoUpdaterFetchResult.Companion.fromJson(jsonArray.getJSONObject(i));
                // Time spent beyond the fetch itself: with an elapsed time of 1500 and a fetch
                // time of 1200, the debug suffix reads 1200+300ms.
                long timeDiff = fetchResult.getElapsedTime() - fetchResult.getFetchTime();

                if (hasNew) {
                    String insertedText;
                    // A count of exactly one uses the singular string; every other count, zero
                    // included, goes through the formatted string with the number.
                    if (fetchResult.getInsertedCount() == 1) {
                        insertedText = context.getString(R.string.event_log_message_1_tweet);
                    } else {
                        insertedText = context.getString(R.string.event_log_message_n_tweets, fetchResult.getInsertedCount());
                    }
                    SpannableStringBuilderExKt.appendWith(ssb,
                            AutoUpdaterFetchResultExKt.getShortTitle(fetchResult) + ": " + insertedText
                    ).relativeSize(0.8f);
                } else {
                    SpannableStringBuilderExKt.appendWith(ssb,
                            AutoUpdaterFetchResultExKt.getShortTitle(fetchResult)
                    ).relativeSize(0.8f);
                }

                // デバッグモードのときのみ表示
                if ((Boolean) TkConfig.INSTANCE.getDebugMode().getValue()) {
                    // The suffix is drawn smaller still, at 60% size, and shows the rate limit
                    // plus the fetch time and the remaining time.
                    SpannableStringBuilderExKt.appendWith(ssb, " (API=" + fetchResult.getRateLimit() + ", " + fetchResult.getFetchTime() + "+" + timeDiff + "ms)")
                            .relativeSize(0.6f);
                }
            }
            return ssb;
        } catch (JSONException e) {
            MyLog.ee(e);
            // As in the error path, a parse failure is logged and replaces the whole text, heading
            // included, with an empty string.
            return "";
        }
    }

    /**
     * Appends the level name at half size wrapped in a RoundedBackgroundSpan, which gets the
     * level's background color, white text, a 0.7 text size ratio and a 0.3 padding ratio.
     */
    public final void appendLevelLabel(SpannableStringBuilder ssb, EventLog.Level level, Context context) {
        k_2.f(ssb, "ssb");
        k_2.f(level, "level");
        k_2.f(context, "context");

        final int backgroundColor;
        // Debug maps to dark gray, Info to green, Warn to purple and Error to red; the default
        // branch throws for any other value.
        switch (level) {
            case Debug:
                backgroundColor = h_2.c(context.getResources(), android.R.color.darker_gray, context.getTheme());
                break;
            case Info:
                backgroundColor = h_2.c(context.getResources(), android.R.color.holo_green_dark, context.getTheme());
                break;
            case Warn:
                backgroundColor = h_2.c(context.getResources(), android.R.color.holo_purple, context.getTheme());
                break;
            case Error:
                backgroundColor = h_2.c(context.getResources(), android.R.color.holo_red_dark, context.getTheme());
                break;
            default:
                throw new i_2();
        }
        final float paddingRatio = 0.3f;
        final int textColor = h_2.c(context.getResources(), android.R.color.white, context.getTheme());
        final float textSizeRatio = 0.7f;
        Resources resources = context.getResources();
        // The visible label comes from the enum's toString, so renaming a level constant changes
        // the badge text.
        SpannableStringBuilderExKt.appendWith(ssb, level.toString())
                .relativeSize(0.5f)
                .apply(new RoundedBackgroundSpan(resources, backgroundColor, textColor, textSizeRatio, paddingRatio));
    }

    /**
     * The three tweet-fetch types produce multi-line spans from the JSON message. The six reply,
     * message and compose types ignore the message and return a fixed localized string, and
     * Unknown returns a literal that is not localized.
     */
    public final CharSequence typeToMessage(EventLog.EventType type, String message, Context context) {
        k_2.f(type, "type");
        k_2.f(message, "message");
        k_2.f(context, "context");
        switch (type) {
            case NewTweets:
                return fetchResultToMessage(message, true, context);

            case NewTweetsFailed:
                return errorResultToMessage(message, context);

            case NoNewTweets:
                return fetchResultToMessage(message, false, context);

            case NewReply: {
                String newReply = context.getString(R.string.event_log_message_new_reply);
                k_2.e(newReply, "context.getString(R.stri…nt_log_message_new_reply)");
                return newReply;
            }
            case NoNewReply: {
                String noNewReply = context.getString(R.string.event_log_message_no_new_reply);
                k_2.e(noNewReply, "context.getString(R.stri…log_message_no_new_reply)");
                return noNewReply;
            }
            case NewMessage: {
                String newMessage = context.getString(R.string.event_log_message_new_message);
                k_2.e(newMessage, "context.getString(R.stri…_log_message_new_message)");
                return newMessage;
            }
            case NoNewMessage: {
                String noNewMessage = context.getString(R.string.event_log_message_no_new_message);
                k_2.e(noNewMessage, "context.getString(R.stri…g_message_no_new_message)");
                return noNewMessage;
            }
            case TweetComposeSuccess: {
                String tweetComposeSuccess =
                        context.getString(R.string.event_log_message_tweet_compose_success);
                k_2.e(tweetComposeSuccess, "context.getString(R.stri…ge_tweet_compose_success)");
                return tweetComposeSuccess;
            }
            case TweetComposeFailed: {
                String tweetComposeFailed =
                        context.getString(R.string.event_log_message_tweet_compose_failed);
                k_2.e(tweetComposeFailed, "context.getString(R.stri…age_tweet_compose_failed)");
                return tweetComposeFailed;
            }
            case Unknown:
                return "unknown event";
            default:
                // Reached only by a type outside the listed constants, which throws instead of
                // returning text.
                throw new i_2();
        }
    }
}
