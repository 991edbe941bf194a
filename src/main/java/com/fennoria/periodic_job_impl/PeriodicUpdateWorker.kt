/*
 * Runs one periodic background update pass under WorkManager. doWork loads settings, then fetches
 * replies, then direct messages, then runs the tab auto-updater, posting progress text through the
 * event bus around the steps. Each fetch helper checks the edition and notification settings, and
 * the message helper also checks the main account service. When a check fails, the helper returns
 * false without running an updater. Their results are OR-ed into one flag that only the final log
 * line reports, and when periodic updating is enabled the worker enqueues its own next run before
 * finishing.
 */
package com.fennoria.periodic_job_impl

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.fennoria.auth_api.AccountProvider
import com.fennoria.core.NotificationConfig
import com.fennoria.domain.EditionType
import com.fennoria.domain.ServiceType
import com.fennoria.main_usecase_api.EditionDetector
import com.fennoria.public_resource.R
import com.fennoria.shared_core.EventBus
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

@Suppress("SpellCheckingInspection")
class PeriodicUpdateWorker(
    private val context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params), KoinComponent {
    /**
     * These dependencies are resolved from Koin on first use, so the Koin container must be
     * started before doWork runs.
     */
    private val editionDetector: EditionDetector by inject()
    private val accountProvider: AccountProvider by inject()
    private val eventBus: EventBus by inject()
    companion object {
        // Process-wide counter raised once per worker instance, so each instance gets a distinct
        // number for its log prefix; it starts again from 0 when the process restarts.
        private var sWorkerNumber: Int = 0
    }
    /**
     * The first instance in a process gets 1 and the second gets 2, giving log prefixes such as
     * "[PeriodicUpdateWorker#2]: ".
     */
    private val workerNumber: Int = ++sWorkerNumber
    private val logger: MyLogger by lazy {
        MyLogger("[PeriodicUpdateWorker#$workerNumber]: ")
    }

    /**
     * Direct messages are fetched only when the main account is Twitter or Mastodon, the edition
     * is ぞーぺん and the DM setting is on. Every other combination returns false before any progress
     * message is sent; otherwise the result is whatever the message updater reports.
     */
    private suspend fun fetchMessages(config: NotificationConfig, startTimeMillis: Long): Boolean {
        // ダイレクトメッセージの取得 (ぞーぺんのみ)
        when (accountProvider.mainAccountServiceType) {
            ServiceType.Twitter, ServiceType.Mastodon -> {
                when (editionDetector.getEditionType()) {
                    EditionType.FullFree, EditionType.FullPremium, EditionType.FullKindle -> {
                        return false
                    }
                    EditionType.ぞーぺん -> {
                        // 設定(ダイレクトメッセージ取得)がオフなら無視
                        if (!config.showDmNotification) {
                            logger.dd { "設定がオフなので返信取得は行わない" }
                            return false
                        }

                        // アップデート中のお知らせ
                        eventBus.sendAutoUpdateMessage(context.getString(R.string.periodic_update_worker_message_updating))
                    }
                    else -> {
                        logger.dd { "ぞーぺん、フル版以外なのでDM取得は行わない" }
                        return false
                    }
                }
            }
            else -> {
                logger.dd { "Twitter, Mastodon 以外は未対応" }
                return false
            }
        }

        // DM取得実行
        val updater = MessageTabUpdater(context, logger)
        val success = updater.startUpdateMessageWithNotifyAsync()

        // アップデート完了のお知らせ
        eventBus.sendAutoUpdateMessage(context.getString(R.string.periodic_update_worker_message_updated))

        // Elapsed time is measured from the start of doWork, so it also includes the reply step
        // that ran before this one.
        logger.ddWithElapsedTime("message tab updater done [{elapsed}ms]", startTimeMillis)
        return success
    }

    /**
     * The edition check comes before the setting check, so an edition rejected by isぞーぺんorFull
     * returns false without reading showReplyNotification.
     */
    private suspend fun fetchReplies(config: NotificationConfig, startTimeMillis: Long): Boolean {
        // 返信の取得 (ぞーぺんおよびフル版のみ)
        if (!editionDetector.getEditionType().isぞーぺんorFull()) {
            logger.dd { "ぞーぺん、フル版以外なので返信取得は行わない" }
            return false
        }

        // 設定(返信取得)がオフなら無視
        if (!config.showReplyNotification) {
            logger.dd { "設定がオフなので返信取得は行わない" }
            return false
        }

        // アップデート中のお知らせ
        eventBus.sendAutoUpdateMessage(context.getString(R.string.periodic_update_worker_replies_retrieving))

        // 返信取得実行
        val updater = ReplyTabUpdater(context, logger)
        val success = updater.startUpdateRepliesWithNotifyAsync()

        logger.ddWithElapsedTime("reply tab updater done [{elapsed}ms]", startTimeMillis)

        // アップデート完了のお知らせ
        eventBus.sendAutoUpdateMessage(context.getString(R.string.periodic_update_worker_replies_retrieved))

        return success
    }

    /**
     * All steps share startTimeMillis, so each logged elapsed value is cumulative. For example, a
     * reply step ending at 800 ms and a DM step ending at 1500 ms log 800 and 1500, not 700 for
     * the DMs.
     */
    override suspend fun doWork(): Result {
        val startTimeMillis = System.currentTimeMillis()
        // Settings are loaded before NotificationConfig is built and before any step starts.
        TPConfig(logger).load()
        logger.dd { "start" }

        // アップデート開始のお知らせ
        eventBus.sendAutoUpdateMessage(context.getString(R.string.periodic_update_worker_start))

        val config = NotificationConfig()
        // The non-short-circuit or below means each step still runs after an earlier one returned
        // true.
        var notified = false

        // 返信取得
        notified = notified or fetchReplies(config, startTimeMillis)

        // ダイレクトメッセージ取得
        notified = notified or fetchMessages(config, startTimeMillis)

        // タブの自動更新
        val autoUpdater = TabAutoUpdater(context, logger)
        notified =  notified or autoUpdater.startAsync(config)

        logger.ddWithElapsedTime("auto update done [{elapsed}ms]", startTimeMillis)

        // 再登録
        if (config.usePeriodicUpdater) {
            logger.dd { "re-schedule" }
            // The next run uses the interval from the settings; when usePeriodicUpdater is off,
            // this worker schedules nothing further.
            val intervalMillis = config.notificationIntervalMillis
            PeriodicJobUseCase(logger, context).enqueuePeriodicUpdateWorker(intervalMillis)
        }

        // アップデート完了のお知らせ
        eventBus.sendAutoUpdateMessage(context.getString(R.string.periodic_update_worker_complete))

        logger.ddWithElapsedTime("done: success[$notified] [{elapsed}ms]", startTimeMillis)

        // Success is returned whatever notified holds, so WorkManager does not retry a pass in
        // which nothing was fetched.
        return Result.success()
    }
}
