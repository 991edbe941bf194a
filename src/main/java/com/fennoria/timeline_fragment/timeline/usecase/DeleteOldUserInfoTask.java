/*
 * Passes saveCount to the user-info repository's deleteOldUserInfo in the background. This happens
 * only after a three-second pause, and only while the fragment is still reachable and attached to
 * an activity. The task's name is kept in the shared running-task set from just before the
 * deletion until onPostExecute.
 */
package com.fennoria.timeline_fragment.timeline.usecase;

import android.app.Activity;
import android.os.SystemClock;

import com.fennoria.db_api.UserInfoRepository;
import com.fennoria.domain.Stats;
import com.fennoria.timeline_fragment.timeline.TimelineFragment;

import org.jetbrains.annotations.NotNull;

import java.lang.ref.WeakReference;

import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;

public final class DeleteOldUserInfoTask extends MyAsyncTask<Void, Void, Void> {

    public final long saveCount;
    /**
     * A weak reference lets the fragment be garbage-collected during the pause; if it has been
     * cleared, the task ends without deleting anything.
     */
    @NotNull public final WeakReference<TimelineFragment> mFragmentRef;
    @NotNull public final UserInfoRepository userInfoRepository;

    public DeleteOldUserInfoTask(@NotNull TimelineFragment fragment, long saveCount, @NotNull UserInfoRepository userInfoRepository) {
        this.saveCount = saveCount;
        this.userInfoRepository = userInfoRepository;
        mFragmentRef = new WeakReference<>(fragment);
    }

    @Override
    public Void doInBackground(@NotNull Void... params) {
        SystemClock.sleep(3000L);
        TimelineFragment f = this.mFragmentRef.get();
        if (f == null) {
            return null;
        }
        Activity activity = f.getActivity();
        if (activity == null) {
            MyLog.dd("abort");
            return null;
        }

        Stats.INSTANCE.getSRunningTaskSet().add("DeleteOldUserInfoTask");

        // The repository is held directly, so the fragment is needed only for the checks above.
        this.userInfoRepository.deleteOldUserInfo(this.saveCount);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Runs after every return path, including the early aborts that never added the name.
        Stats.INSTANCE.getSRunningTaskSet().remove("DeleteOldUserInfoTask");
    }
}
