/*
 * Background task that waits three seconds and then calls the user-info repository's
 * deleteOldUserInfo with the saveCount given at construction. It holds the fragment only weakly,
 * so the task does not keep it alive. If the fragment has been collected or has lost its activity
 * by then, the task skips the delete. While the delete runs, the task's name sits in the shared
 * running-task set, and onPostExecute removes it.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase;

import android.os.SystemClock;
import android.text.format.DateUtils;

import com.fennoria.db_api.UserInfoRepository;
import com.fennoria.domain.Stats;
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment;

import java.lang.ref.WeakReference;

import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLogger;

import k.c0.d.k_2;

public final class DeleteOldUserInfoTask extends MyAsyncTask<Void, Void, Void> {
    private final UserInfoRepository userInfoRepository;
    /**
     * A weak reference, so a fragment that is gone by the time the sleep ends can be garbage
     * collected; doInBackground then returns without deleting.
     */
    private final WeakReference<TimelineFragment> mFragmentRef;
    private final long saveCount;
    private final MyLogger logger;

    public DeleteOldUserInfoTask(TimelineFragment fragment, long saveCount, UserInfoRepository userInfoRepository) {
        super();
        k_2.e(fragment, "fragment");
        k_2.e(userInfoRepository, "userInfoRepository");

        this.saveCount = saveCount;
        this.userInfoRepository = userInfoRepository;
        this.mFragmentRef = new WeakReference<TimelineFragment>(fragment);

        // The logger is taken here, while the fragment is certainly present, so it can still be
        // used after the weak reference clears.
        this.logger = fragment.getLogger();
    }

    @Override
    public Void doInBackground(Void... params) {
        k_2.e(params, "params");
        // 3秒待ってから削除する
        SystemClock.sleep(3 * DateUtils.SECOND_IN_MILLIS);

        // Checked after the sleep, not before, because the fragment may have been collected during
        // the wait.
        TimelineFragment f = mFragmentRef.get();
        if (f == null) {
            return null;
        }

        if (f.getActivity() == null) {
            logger.dd("abort");
            return null;
        }

        // This string must match the one removed in onPostExecute, or the entry would stay in the
        // shared set.
        Stats.INSTANCE.getSRunningTaskSet().add("DeleteOldUserInfoTask");

        userInfoRepository.deleteOldUserInfo(saveCount);
        return null;
    }

    @Override
    public void onPostExecute(Void o) {
        super.onPostExecute(o);

        Stats.INSTANCE.getSRunningTaskSet().remove("DeleteOldUserInfoTask");
    }
}
