/*
 * JobScheduler version of the periodic notification check. If reply or DM notifications are on,
 * onStartJob starts CheckNewNotificationTask in parallel and returns true so the job stays open.
 * The task's callback then calls jobFinished and, when the interval is not periodic, schedules the
 * next run through NotificationUseCase. If both switches are off, it returns false and the job
 * ends right away.
 */
package com.fennoria;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fennoria.shared_core.TPConfig;
import com.fennoria.task.CheckNewNotificationTask;
import com.fennoria.usecase.NotificationUseCase;

import jp.quasatro.a.MyLog;

@TargetApi(21)
public class IntervalNotificationJobService extends JobService {
    /**
     * Kept so the completion callback, which runs after onStartJob has returned, finishes the same
     * job it started.
     */
    private JobParameters mParams;

    @Override
    public boolean onStartJob(JobParameters params) {
        mParams = params;

        long startTime = System.currentTimeMillis();
        TPConfig.load(this); // 設定の再読込

        MyLog.e("start");
        // REPLY か DM が有効なら通知チェック
        boolean required = false;
        {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            boolean isReplyNotification = pref.getBoolean("ShowReplyNotification", true);
            boolean isDmNotification = pref.getBoolean("ShowDMNotification", true);

            if (isReplyNotification || isDmNotification) {
                final IntervalNotificationJobService service = this;
                new CheckNewNotificationTask(this, () -> {
                    jobFinished(mParams, false);

                    // 周期モードでなければ再スケジュールする
                    long interval = NotificationUseCase.getNotificationIntervalMillis(service);
                    if (!NotificationUseCase.isPeriodicMode(interval)) {
                        MyLog.e("re-schedule (" + interval + "ms)");
                        // A non-periodic job does not repeat by itself, so each completed run
                        // schedules the next one here.
                        NotificationUseCase.startOrCancelIntervalNotification(service);
                    }
                }).parallelExecute();
                required = true;
            }
        }

        MyLog.b("done [{elapsed}ms]", startTime);
        // True tells the system that work is still running on another thread and that the job ends
        // only when jobFinished is called.
        return required;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        MyLog.e("called");

        jobFinished(params, false);
        return false;
    }
}
