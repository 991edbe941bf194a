/*
 * Creates and tunes the app's notification channels from notification preferences: LED, LED
 * colour, vibration and ringtone. createNotificationChannels compares the channels already
 * registered with the known ids, creates only the missing ones and deletes an obsolete tweet
 * channel. The four-argument _createNotificationChannel derives importance from the ringtone
 * setting. Both overloads then configure the channel in the six-argument one. Callers such as
 * MediaDownloadSaveTask run createNotificationChannels before posting so that the channel they
 * target exists.
 */
package com.fennoria.core.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build

import com.fennoria.core.R
import com.fennoria.domain.TPColor

import jp.quasatro.util.MyLog

object NotificationUtil {
    const val NOTIFICATION_CHANNEL_DOWNLOAD = "channel_download"
    /**
     * Kept only so that a leftover channel with this id can be found and deleted.
     */
    const val NOTIFICATION_CHANNEL_TWEET_OLD = "channel_compose"
    const val NOTIFICATION_CHANNEL_TWEET = "channel_tweet"
    const val NOTIFICATION_CHANNEL_REPLY = "channel_reply"
    const val NOTIFICATION_CHANNEL_DM = "channel_dm"

    /**
     * A missing or empty stored string both mean silent, and the method returns null for either.
     */
    fun getNotificationRingtoneUrl(pref: SharedPreferences): Uri? {
        val ringtoneStr = pref.getString("NotificationRingtone", null)
        return if (ringtoneStr == null || ringtoneStr.isEmpty()) {
            null // 無音
        } else {
            Uri.parse(ringtoneStr)
        }
    }

    /**
     * Applies the preferences to a new channel and registers it.
     */
    private fun _createNotificationChannel(
        manager: NotificationManager,
        pref: SharedPreferences,
        channelId: String,
        channelName: String,
        importance: Int,
        soundUri: Uri?
    ) {
        val channel = NotificationChannel(
            channelId,
            channelName,
            importance
        )
        if (isUseNotificationLED(pref)) {
            channel.enableLights(true)
            val c = getNotificationLEDColor(pref)
            // The transparent value is also the default stored value, so it means no colour was
            // chosen and a fixed value is used instead.
            if (c.value == TPColor.COLOR_TRANSPARENT.value) {
                channel.lightColor = 4
            } else {
                channel.lightColor = c.value
            }
        } else {
            channel.enableLights(false)
        }
        channel.enableVibration(isUseNotificationVibration(pref))
        // Passing null for both sound and attributes makes the channel silent.
        if (soundUri == null) {
            channel.setSound(null, null) // 無音
        } else {
            channel.setSound(
                soundUri,
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build()
            )
        }
        // The lock screen shows the notification without its contents.
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        manager.createNotificationChannel(channel)
    }

    /**
     * A ringtone makes the channel high importance, while a silent channel gets low importance.
     */
    private fun _createNotificationChannel(
        manager: NotificationManager,
        pref: SharedPreferences,
        channelId: String,
        channelName: String
    ) {
        val soundUri = getNotificationRingtoneUrl(pref)
        val importance = if (soundUri == null) {
            NotificationManager.IMPORTANCE_LOW
        } else {
            NotificationManager.IMPORTANCE_HIGH
        }

        _createNotificationChannel(manager, pref, channelId, channelName, importance, soundUri)
    }

    /**
     * With null preferences nothing is created; this is logged only.
     */
    fun createNotificationChannels(context: Context, prefForNotification: SharedPreferences?) {
        if (prefForNotification == null) {
            MyLog.ee("prefForNotification is null")
            return
        }
        // Channels exist only from Android O on, so on older versions this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
// チャンネルの作成
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channels = manager.notificationChannels
            MyLog.dd("channels:" + channels.size)
            var replyFound = false
            var dmFound = false
            var tweetFound = false
            var oldFound = false
            var downloadFound = false
            for (channel in channels) {
                MyLog.dd(" channel:[" + channel.id + "][" + channel.name + "]")
                // Channels with a null id are skipped.
                when (channel.id ?: continue) {
                    NOTIFICATION_CHANNEL_REPLY -> {
                        replyFound = true
                    }
                    NOTIFICATION_CHANNEL_DM -> {
                        dmFound = true
                    }
                    NOTIFICATION_CHANNEL_TWEET -> {
                        tweetFound = true
                    }
                    NOTIFICATION_CHANNEL_TWEET_OLD -> {
                        oldFound = true
                    }
                    NOTIFICATION_CHANNEL_DOWNLOAD -> {
                        downloadFound = true
                    }
                }
            }
            // Only missing channels are created. Existing ones keep their settings, so preference
            // changes reach only channels created later.
            if (!replyFound) {
                val channelName = context.getString(R.string.pane_name_reply)
                _createNotificationChannel(manager, prefForNotification, NOTIFICATION_CHANNEL_REPLY, channelName)
            }
            if (!dmFound) {
                val channelName = context.getString(R.string.pane_name_thread_list)
                _createNotificationChannel(manager, prefForNotification, NOTIFICATION_CHANNEL_DM, channelName)
            }
            // Tweet notifications are always low importance and silent, whatever ringtone is set.
            if (!tweetFound) {
                val channelName = context.getString(R.string.pane_name_tweet)
                _createNotificationChannel(
                    manager,
                    prefForNotification,
                    NOTIFICATION_CHANNEL_TWEET,
                    channelName,
                    NotificationManager.IMPORTANCE_LOW,
                    null
                )
            }
            // The old channel is removed whenever it is found.
            if (oldFound) {
                MyLog.ii("found old notification channel for tweet")
                manager.deleteNotificationChannel(NOTIFICATION_CHANNEL_TWEET_OLD)
            }
            // The download channel is low importance and silent, so frequent progress updates make
            // no sound.
            if (!downloadFound) {
                val channelName = context.getString(R.string.emojipicker_guide_dialog_download)
                _createNotificationChannel(
                    manager,
                    prefForNotification,
                    NOTIFICATION_CHANNEL_DOWNLOAD,
                    channelName,
                    NotificationManager.IMPORTANCE_LOW,
                    null
                )
            }
        }
    }

    /**
     * Off unless it has been enabled in preferences.
     */
    fun isUseNotificationLED(prefForNotification: SharedPreferences): Boolean {
        return prefForNotification.getBoolean("NotificationLED", false)
    }

    fun isUseNotificationVibration(prefForNotification: SharedPreferences): Boolean {
        return prefForNotification.getBoolean("NotificationVibration", false)
    }

    /**
     * Defaults to the transparent value when no colour has been stored.
     */
    fun getNotificationLEDColor(prefForNotification: SharedPreferences): TPColor {
        return TPColor(
            prefForNotification.getInt("NotificationLEDColor", TPColor.COLOR_TRANSPARENT.value)
        )
    }

    /**
     * From Lollipop on, the full launcher icon is used; earlier versions get the mini variant.
     */
    fun getNotificationIconRes(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            R.drawable.ic_launcher
        } else R.drawable.ic_launcher_mini
    }
}
