/*
 * Fetches the retweets of one status through Twitter4J, stores them in the fragment's raw data
 * repository, and merges them into the timeline list. doInBackgroundWithInstanceFragment sends the
 * request and saves the results off the UI thread, and it records request timing and rate-limit
 * status on the fragment on both the success and the TwitterException path.
 * onPostExecuteWithContextFragment goes no further unless the fragment is alive, its account is
 * unchanged, and unsetCurrentTask accepts this task. A null result shows an error toast and clears
 * the loading state instead of updating the list.
 */
package com.fennoria.timeline_fragment.timeline.usecase;

import android.content.Context;

import com.fennoria.core.FennoRiaInterface;
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment;
import com.fennoria.db_api.listdata.ListData;
import com.fennoria.timeline_fragment.timeline.TimelineFragment;

import java.util.ArrayList;

import jp.quasatro.util.MyLog;

import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public final class RetweetedUsersLoadTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, ResponseList<twitter4j.Status>, TimelineFragment> {
    public final TimelineFragment f;
    public final long mTargetStatusId;

    public RetweetedUsersLoadTask(TimelineFragment f, long targetStatusId) {
        super(f);
        this.f = f;
        this.mTargetStatusId = targetStatusId;
    }

    /**
     * TwitterLoadUtil flattens the statuses into dump records, the count and time taken are
     * logged, and everything is saved in a single saveStatuses call.
     */
    private final void saveToDatabase(final ResponseList<twitter4j.Status> statusList) {
        long start = System.currentTimeMillis();
        ArrayList dumpInfoList = new ArrayList<>();
        TwitterLoadUtil.INSTANCE.gatherStatusDumpInfo(statusList, dumpInfoList);
        MyLog.ddWithElapsedTime("dumpInfo gathered [" + dumpInfoList.size() + "] elapsed[{elapsed}ms]", start);

        f.getRawDataRepository().saveStatuses(dumpInfoList);
    }

    @Override
    public ResponseList<twitter4j.Status> doInBackgroundWithInstanceFragment(Twitter twitter, TimelineFragment f, String... params) {
        MyLog.dd("start");
        try {
            f.getFirebaseAnalytics().selectContent("/twitter/" + f.getPaneType());
            long t = System.currentTimeMillis();
            ResponseList<twitter4j.Status> result = twitter.getRetweets(mTargetStatusId);
            // The request is profiled from t, which is taken just before getRetweets, so the
            // timing covers only the network call.
            f.setLastTwitterRequestProfile("getRetweets", t);
            if (result == null) {
                MyLog.i("result is null");
                return null;
            }
            saveToDatabase(result);
            // The rate limit is taken from the response here and from the exception below, so the
            // fragment gets the newest value on either path.
            f.setLastRateLimitStatus(result.getRateLimitStatus());
            return result;
        } catch (TwitterException e) {
            f.setLastRateLimitStatus(e.getRateLimitStatus());
            // sneakyThrow rethrows the checked TwitterException unchanged, without wrapping it.
            // Because the method never returns, the throw keyword only satisfies the compiler.
            throw sneakyThrow(e);
        }
    }

    @Override
    public void onPostExecuteWithContextFragment(ResponseList<twitter4j.Status> result, Context context, TimelineFragment f) {
        MyLog.dd("result[" + (result == null ? null : result.size()) + "]");
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }

        // A false return from unsetCurrentTask ends handling here, which leaves the refresh
        // indicator and the list untouched.
        if (!f.unsetCurrentTask(this)) {
            return;
        }

        if (result != null) {
            // Only a successful load moves the last-loaded time forward.
            f.setMLastLoadedTime(System.currentTimeMillis());
            MyLog.d(" LastLoadedTime updated[" + f.getMLastLoadedTime() + "] (RetweetedUsersLoadTask)");
        }

        // リフレッシュ終了
        f.setSwipeRefreshLayoutRefreshing(false);

        if (result == null) {
            showCommonTwitterErrorMessageToast();
            // On failure, pager items of type ONE_STATUS_LOADER are set back to not loading, so
            // the list does not keep showing a spinner.
            f.setAllPagerObjectsNotLoading(ListData.Type.ONE_STATUS_LOADER);
            return;
        }

        f.reflectRetweetedUsersToList(result);

        // 仮想カラム更新
        FennoRiaInterface fennoRiaActivity = f.getFennoRiaActivity();
        if (fennoRiaActivity != null) {
            fennoRiaActivity.addPagesForRetweetedUsers(result);
            fennoRiaActivity.onFennoRiaPageLoaded();
        }
    }

    // チェック例外を宣言なしでそのまま投げ直す
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so any Throwable gets past the checked-exception
        // rule without being declared.
        throw (T) thrown;
    }
}
