/*
 * Registers the app's notification channels on Android 8.0 (API 26) and later, and returns
 * notification icon resource ids through an injected SharedUtilProvider.
 * createNotificationChannels first reads the ids already registered. For each channel the current
 * edition allows, it creates the channel only if it is missing, reading LED and vibration settings
 * from NotificationRepository at creation time. For the ぞーぺん edition it deletes two Twitter
 * channels if they already existed. Both Koin dependencies resolve lazily on first access.
 */
package com.fennoria.shared_core.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.fennoria.domain.NotificationIconType
import com.fennoria.domain.TPColor
import com.fennoria.main_usecase_api.EditionDetector
import com.fennoria.public_resource.R
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_core.repository.NotificationRepository
import jp.quasatro.util.MyLog
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object NotificationUtil : KoinComponent {
    private val sharedUtilProvider: SharedUtilProvider by inject()
    private val editionDetector: EditionDetector by inject()

    /**
     * Builds one channel and registers it. Lights are on only when the repository flag is set, and
     * vibration follows its own flag. These settings are read only when the channel is created,
     * because ensureCreateNotification skips ids that already exist, so later repository changes
     * do not reach an existing channel.
     */
    private fun createNotificationChannel(
        manager: NotificationManager,
        notificationRepository: NotificationRepository,
        channelId: String,
        channelName: String,
        importance: Int = NotificationManager.IMPORTANCE_HIGH
    ) {
        val channel = NotificationChannel(channelId, channelName, importance)

        // LEDを点灯させる
        val useNotificationLED = notificationRepository.isUseNotificationLED()
        if (useNotificationLED) {
            channel.enableLights(true)
            val notificationLEDColor = notificationRepository.getNotificationLEDColor()
            // A transparent color is never used as the light color, and a fixed value is used
            // instead.
            if (notificationLEDColor == TPColor.COLOR_TRANSPARENT) {
                // 透明の場合は固定値を設定する
                channel.lightColor = 4
            } else {
                // The stored color's int value becomes the channel's light color.
                channel.lightColor = notificationLEDColor.value
            }
        } else {
            channel.enableLights(false)
        }

        // 通知時にバイブ
        channel.enableVibration(notificationRepository.isUseNotificationVibration())

        // ロック画面における通知表示
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE

        // Every setting has to be on the channel object before this call, because it is registered
        // as it stands here.
        manager.createNotificationChannel(channel)
    }

    /**
     * Creates the channel only when its id is absent from channels, which holds the ids registered
     * before createNotificationChannels began. The set is not updated here; each id is passed at
     * most once per call, so nothing is created twice. The name is read from the string resource
     * only when a channel is created.
     */
    private fun ensureCreateNotification(
        channels: MutableSet<String>,
        manager: NotificationManager,
        notificationRepository: NotificationRepository,
        context: Context,
        channelId: String,
        stringResId: Int,
        notificationImportance: Int
    ) {
        if (!channels.contains(channelId)) {
            val name = context.getString(stringResId)
            createNotificationChannel(manager, notificationRepository, channelId, name, notificationImportance)
        }
    }

    /**
     * Does nothing below API 26. The reply, DM and download channels are created for every
     * edition, and the others depend on the edition flags. Importance is DEFAULT for the new-item
     * channels, HIGH for reply and DM, and LOW for the per-pane channels. Calling this again
     * creates only the channels that are still missing.
     */
    fun createNotificationChannels(context: Context, notificationRepository: NotificationRepository) {
        val editionType = editionDetector.getEditionType()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channels = manager.notificationChannels
            MyLog.dd("channels:" + channels.size)
            // Holds the ids registered before this call, and every existence check and deletion
            // below uses this set.
            val importNecessaryChannelIds = mutableSetOf<String>()
            for (channel in channels) {
                MyLog.dd(" channel:[" + channel.id + "][" + channel.name + "]")
                importNecessaryChannelIds.add(channel.id)
            }

            // Twitter
            if (editionType.hasTwitterSupport) {
                ensureCreateNotification(
                    importNecessaryChannelIds,
                    manager,
                    notificationRepository,
                    context,
                    "new_tweets",
                    R.string.new_tweets,
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            }
            // The check reads the set from before this call, so only a "new_tweets" channel that
            // already existed is deleted, and one created just above in the same call is kept.
            run {
                // ぞーぺんの場合は Twitter の通知チャンネルを削除
                if (editionType.isぞーぺん()) {
                    if (importNecessaryChannelIds.contains("new_tweets")) {
                        manager.deleteNotificationChannel("new_tweets")
                    }
                }
            }

            // Mastodon
            if (editionType.hasFediverseSupport) {
                // Mastodon and Misskey share the hasFediverseSupport flag, so their channels are
                // always created together.
                ensureCreateNotification(
                    importNecessaryChannelIds,
                    manager,
                    notificationRepository,
                    context,
                    "new_toots",
                    R.string.new_toots,
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            }

            // Misskey
            if (editionType.hasFediverseSupport) {
                ensureCreateNotification(
                    importNecessaryChannelIds,
                    manager,
                    notificationRepository,
                    context,
                    "new_notes",
                    R.string.new_notes,
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            }

            // Bluesky
            if (editionType.hasBlueskySupport) {
                ensureCreateNotification(
                    importNecessaryChannelIds,
                    manager,
                    notificationRepository,
                    context,
                    "new_posts",
                    R.string.new_posts,
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            }

            // Reply
            ensureCreateNotification(
                importNecessaryChannelIds,
                manager,
                notificationRepository,
                context,
                "channel_reply",
                R.string.pane_name_reply,
                NotificationManager.IMPORTANCE_HIGH
            )

            // DM
            ensureCreateNotification(
                importNecessaryChannelIds,
                manager,
                notificationRepository,
                context,
                "channel_dm",
                R.string.pane_name_thread_list,
                NotificationManager.IMPORTANCE_HIGH
            )

            // Twitter
            if (editionType.hasTwitterSupport) {
                ensureCreateNotification(
                    importNecessaryChannelIds,
                    manager,
                    notificationRepository,
                    context,
                    "channel_tweet",
                    R.string.pane_name_tweet,
                    NotificationManager.IMPORTANCE_LOW
                )
            }
            // Works like the earlier deletion block: only a "channel_tweet" that existed before
            // this call is removed.
            run {
                // ぞーぺんの場合は Twitter の通知チャンネルを削除
                if (editionType.isぞーぺん()) {
                    if (importNecessaryChannelIds.contains("channel_tweet")) {
                        manager.deleteNotificationChannel("channel_tweet")
                    }
                }
            }

            // Mastodon
            if (editionType.hasFediverseSupport) {
                ensureCreateNotification(
                    importNecessaryChannelIds,
                    manager,
                    notificationRepository,
                    context,
                    "channel_toot",
                    R.string.pane_name_toots,
                    NotificationManager.IMPORTANCE_LOW
                )
            }

            // Misskey
            if (editionType.hasFediverseSupport) {
                ensureCreateNotification(
                    importNecessaryChannelIds,
                    manager,
                    notificationRepository,
                    context,
                    "channel_note",
                    R.string.mastodon_replace_keyword_note,
                    NotificationManager.IMPORTANCE_LOW
                )
            }

            // DL
            ensureCreateNotification(
                importNecessaryChannelIds,
                manager,
                notificationRepository,
                context,
                "channel_download",
                R.string.emojipicker_guide_dialog_download,
                NotificationManager.IMPORTANCE_LOW
            )
        }
    }

    /**
     * Delegates to the injected provider, and the first call is where Koin resolves
     * sharedUtilProvider.
     */
    fun getNotificationIconRes(notificationIconType: NotificationIconType): Int {
        return sharedUtilProvider.getNotificationIconRes(notificationIconType)
    }
}
