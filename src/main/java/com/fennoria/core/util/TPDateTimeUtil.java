/*
 * Formats a Date for display, either as an absolute date and time or, when it is less than a day
 * old, as the clock time followed by text like "N minutes ago" or "N hours ago". Each path
 * branches on API level 21. Below it, java.text formats in the default locale are used; from 21
 * on, the formats come from android.text.format.DateFormat for the given context. Both relative
 * paths fall back to the absolute form after a day. A separate method parses a compact UTC
 * timestamp string and reformats it.
 */
package com.fennoria.core.util;

import android.content.Context;
import android.os.Build;

import com.fennoria.core.R;

import kotlin.jvm.internal.Intrinsics;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class TPDateTimeUtil {

    public static final TPDateTimeUtil INSTANCE = new TPDateTimeUtil();

    private TPDateTimeUtil() {
    }

    private final CharSequence formatDateTextPreL(Date date) {
        // MEDIUM for the date and SHORT for the time, both in the default locale.
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        String result = format.format(date);
        Intrinsics.checkExpressionValueIsNotNull(result, "format.format(date)");
        return result;
    }

    private final CharSequence formatDateTextAfterL(Context context, Date date) {
        DateFormat dateFormatter = android.text.format.DateFormat.getMediumDateFormat(context);
        DateFormat timeFormatter = android.text.format.DateFormat.getTimeFormat(context);
        String dateText = dateFormatter.format(date);
        String timeText = timeFormatter.format(date);
        StringBuilder dateTimeTextBuilder = new StringBuilder();
        dateTimeTextBuilder.append(dateText);
        dateTimeTextBuilder.append(" ");
        dateTimeTextBuilder.append(timeText);
        return dateTimeTextBuilder.toString();
    }

    /**
     * elapsedSeconds is non-negative, because the public caller clamps it.
     */
    private final CharSequence formatDateTextOrElapsedTimePreL(Context context, Date date, long elapsedSeconds) {
        // Under 86400 seconds (one day) the time is shown as relative; at exactly 86400 or more,
        // the absolute form is returned.
        if (elapsedSeconds < 86400) {
            String timeText;
            String rel;
            DateFormat timeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT);
            String clockText = timeFormatter.format(date);
            // Up to and including 3600 seconds, minutes are shown, so 3600 gives "60 minutes".
            // From 3601 to 86399, whole hours are shown by integer division, so 7199 gives 1 and
            // 7200 gives 2.
            if (elapsedSeconds <= 3600) {
                long minutes = elapsedSeconds / 60;
                // Minutes of 0 and 1 both use the singular string, which covers 0 to 119 seconds.
                if (minutes <= 1) {
                    rel = context.getString(R.string.view_date_minute_ago, Long.valueOf(minutes));
                } else {
                    rel = context.getString(R.string.view_date_minutes_ago, Long.valueOf(minutes));
                }
                StringBuilder relTimeTextBuilder = new StringBuilder();
                relTimeTextBuilder.append(clockText);
                relTimeTextBuilder.append(' ');
                relTimeTextBuilder.append(rel);
                timeText = relTimeTextBuilder.toString();
            } else {
                long hours = elapsedSeconds / 3600;
                if (hours == 1) {
                    rel = context.getString(R.string.view_date_hour_ago, Long.valueOf(hours));
                } else {
                    rel = context.getString(R.string.view_date_hours_ago, Long.valueOf(hours));
                }
                StringBuilder relTimeTextBuilder = new StringBuilder();
                relTimeTextBuilder.append(clockText);
                relTimeTextBuilder.append(' ');
                relTimeTextBuilder.append(rel);
                timeText = relTimeTextBuilder.toString();
            }
            return timeText;
        }
        return formatDateTextPreL(date);
    }

    private final CharSequence formatDateTextOrElapsedTimeAfterL(Context context, Date date, long elapsedSeconds) {
        // The same thresholds and strings as the pre-21 path, but the clock text comes from the
        // context-aware time format.
        if (elapsedSeconds < 86400) {
            String rel;
            DateFormat timeFormatter = android.text.format.DateFormat.getTimeFormat(context);
            String timeText = timeFormatter.format(date);
            if (elapsedSeconds <= 3600) {
                long minutes = elapsedSeconds / 60;
                if (minutes <= 1) {
                    rel = context.getString(R.string.view_date_minute_ago, Long.valueOf(minutes));
                } else {
                    rel = context.getString(R.string.view_date_minutes_ago, Long.valueOf(minutes));
                }
                StringBuilder relTimeTextBuilder = new StringBuilder();
                relTimeTextBuilder.append(timeText);
                relTimeTextBuilder.append(' ');
                relTimeTextBuilder.append(rel);
                return relTimeTextBuilder.toString();
            }
            long hours = elapsedSeconds / 3600;
            if (hours == 1) {
                rel = context.getString(R.string.view_date_hour_ago, Long.valueOf(hours));
            } else {
                rel = context.getString(R.string.view_date_hours_ago, Long.valueOf(hours));
            }
            StringBuilder relTimeTextBuilder = new StringBuilder();
            relTimeTextBuilder.append(timeText);
            relTimeTextBuilder.append(' ');
            relTimeTextBuilder.append(rel);
            return relTimeTextBuilder.toString();
        }
        return formatDateTextAfterL(context, date);
    }

    public final CharSequence formatDateTextOrElapsedTime(Context context, Date date) {
        if (context == null || date == null) {
            return "";
        }
        long time = date.getTime();
        // Integer division drops partial seconds. A future date gives a negative value and is
        // clamped to 0, so it shows as 0 minutes ago.
        long diffSeconds = (System.currentTimeMillis() - time) / 1000;
        if (diffSeconds < 0) {
            diffSeconds = 0;
        }
        // API 21 divides the two formatting families; every branch returns non-null text.
        if (Build.VERSION.SDK_INT < 21) {
            return formatDateTextOrElapsedTimePreL(context, date, diffSeconds);
        }
        return formatDateTextOrElapsedTimeAfterL(context, date, diffSeconds);
    }

    public final CharSequence formatMoviePropertyDate(String dateText) throws ParseException {
        Intrinsics.checkParameterIsNotNull(dateText, "dateText");
        // Expects an 8-digit date, a literal T, a 6-digit time, a dot, 3-digit milliseconds and a
        // literal Z. The time is parsed as GMT, and Locale.US keeps parsing independent of the
        // device locale. Input that does not match throws ParseException to the caller.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date date = sdf.parse(dateText);
        // The parsed instant is reformatted with a fixed slash-and-colon pattern.
        return android.text.format.DateFormat.format("yyyy/MM/dd kk:mm:ss", date);
    }

    /**
     * Static, so it can be called without INSTANCE. The context must not be null, but a null date
     * gives an empty string instead of an error.
     */
    public static final CharSequence formatDateText(Context context, Date date) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        if (date == null) {
            return "";
        }
        if (Build.VERSION.SDK_INT < 21) {
            return INSTANCE.formatDateTextPreL(date);
        }
        return INSTANCE.formatDateTextAfterL(context, date);
    }
}
