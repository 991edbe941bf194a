/*
 * Formats dates as display text using Android's DateFormat with the Context's locale and
 * 12/24-hour settings, plus two fixed-pattern formatters. formatDateTextOrElapsedTime turns the
 * date into whole seconds of age and passes them to the private helper. For ages under one day,
 * the helper shows the time of day with an hours-ago or minutes-ago string; otherwise it falls
 * back to formatDateTimeText. Where a parameter is nullable, null gives an empty string.
 */
package com.fennoria.shared_core.util

import android.annotation.SuppressLint
import android.content.Context
import android.text.format.DateFormat
import com.fennoria.public_resource.R
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object TPDateTimeUtil {
    private fun formatDateTextOrElapsedTimeAfterL(
        context: Context,
        date: Date,
        l: Long
    ): CharSequence {
        // 秒単位の経過時間のうち、1日未満の古さのものだけ整形する。1日以上古いものは日時表示に任せる。
        if (l < 60 * 60 * 24) {
            val dateFormatText = DateFormat.getTimeFormat(context).format(date)
            // Exactly 3600 seconds takes the minute branch and shows 60 minutes; 7200 gives hours
            // = 2 and the plural string.
            return if (l > 60 * 60) {
                val hours = l / (60 * 60)
                dateFormatText + " " + context.getString(
                    if (hours == 1L) {
                        R.string.view_date_hour_ago
                    } else {
                        R.string.view_date_hours_ago
                    },
                    hours
                )
            } else {
                // Integer division truncates, so 59 seconds gives 0 minutes, which still picks the
                // singular string because the check is <= 1.
                val minutes = l / 60
                dateFormatText + " " + context.getString(
                    if (minutes <= 1) {
                        R.string.view_date_minute_ago
                    } else {
                        R.string.view_date_minutes_ago
                    },
                    minutes
                )
            }
        } else {
            return formatDateTimeText(context, date)
        }
    }

    fun formatDateText(context: Context, date: Date?): CharSequence {
        date ?: return ""

        val dateFormat = DateFormat.getMediumDateFormat(context)
        val dateFormatText = dateFormat.format(date)
        return dateFormatText
    }

    fun formatDateTextOrElapsedTime(context: Context?, date: Date?): CharSequence {
        context ?: return ""
        date ?: return ""

        val nowTime = System.currentTimeMillis()
        // Milliseconds to whole seconds, truncated; a date 90 minutes old gives 5400, so hours = 1
        // and the singular hour string is used.
        val deltaInSec = (nowTime - date.time) / 1000
        // A date in the future gives a negative delta, which is clamped to 0 and shown as 0
        // minutes.
        val deltaSinceOneFullDay = if (deltaInSec >= 0) {
            deltaInSec
        } else {
            0L
        }
        return formatDateTextOrElapsedTimeAfterL(
            context,
            date,
            deltaSinceOneFullDay
        )
    }

    fun formatDateTimeText(context: Context, date: Date?): CharSequence {
        date ?: return ""

        val dateFormat = DateFormat.getMediumDateFormat(context)
        val timeFormat = DateFormat.getTimeFormat(context)
        val dateFormatText = dateFormat.format(date)
        val timeFormatText = timeFormat.format(date)
        val builder = StringBuilder()
        builder.append(dateFormatText)
        builder.append(" ")
        builder.append(timeFormatText)
        return builder.toString()
    }

    @SuppressLint("SimpleDateFormat")
    fun formatHmsText(date: Date): CharSequence {
        // Created on each call with the default locale and time zone; HH gives 24-hour output.
        val format = SimpleDateFormat("HH:mm:ss")
        return format.format(date)
    }

    @Throws(ParseException::class)
    fun formatMoviePropertyDate(dateText: String): CharSequence {
        // The pattern ends in a literal 'Z', so the zone is set to GMT explicitly; text that does
        // not match makes parse throw ParseException.
        val DATE_FORMAT = SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.US)
        DATE_FORMAT.timeZone = TimeZone.getTimeZone("GMT")
        val date = DATE_FORMAT.parse(dateText)
        // kk is the 1-24 hour field, so midnight prints as 24.
        return DateFormat.format("yyyy/MM/dd kk:mm:ss", date)
    }
}
