/*
 * Loads the retweets of one status for a TimelineFragment, saves their raw data to the database
 * and then fills the fragment's list and the activity's pages with them. The status id is fixed
 * when the task is built. The background step sends an analytics event, makes the request, saves
 * the statuses and keeps the rate-limit status from either the result or the thrown exception. On
 * the main thread, the rest runs only if unsetCurrentTask accepts this task. The refresh spinner
 * then stops, and either the error toast and loader reset follow, or the list update and page
 * additions.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;

import com.fennoria.PaneInfo;
import com.fennoria.FennoRia;
import com.fennoria.core.data.ListData;
import com.fennoria.db.RawDataUtil;
import com.fennoria.db.StatusDumpInfo;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.usecase.TwitterLoadUtil;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import java.util.ArrayList;

import jp.quasatro.a.h;

import twitter4a.TwitterException;
import twitter4a.ad;
import twitter4a.ah;
import twitter4a.at;

public class RetweetedUsersLoadTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, ad<ah>, TimelineFragment> {

    /**
     * Id of the status whose retweets are requested; it is set once for each task.
     */
    final long mTargetStatusId;

    public RetweetedUsersLoadTask(TimelineFragment fragment, long targetStatusId) {
        super(fragment);
        mTargetStatusId = targetStatusId;
    }

    @Override
    protected ad<ah> doInBackgroundWithInstanceFragment(at twitter, TimelineFragment fragment, String... strings) throws
            TwitterException {
        ad<ah> result = null;

        // タブ設定情報
        PaneInfo paneInfo = fragment.getPaneInfo();
        if (paneInfo == null) {
            return result;
        }

        try {
            // Analytics
            fragment.getFennoRiaActivity().getFirebaseAnalytics().selectContent("/twitter/" + fragment.getPaneType());

            // リクエスト
            long start = System.currentTimeMillis();
            result = twitter.getRetweets(mTargetStatusId);
            fragment.setLastTwitterRequestProfile("getRetweets", start);
            // A null response ends the task with null and skips both the database save and the
            // rate-limit update.
            if (result == null) {
                h.b("result is null");
                return null;
            }

            // このタブ向けのデータを取得してDBに格納する
            saveToDatabase(fragment.getActivity(), result);

            fragment.setLastRateLimitStatus(result.getRateLimitStatus());
        } catch (TwitterException e) {
            // The rate limit from the failure is kept too, and the exception is then rethrown to
            // the caller.
            fragment.setLastRateLimitStatus(e.getRateLimitStatus());
            throw e;
        }
        return result;
    }

    private void saveToDatabase(Context context, ad<ah> statuses) {
        long profile = System.currentTimeMillis();
        ArrayList<StatusDumpInfo> dumpInfoList = new ArrayList<>();
        // Fills dumpInfoList from the statuses, and the filled list is then passed to saveRawData.
        TwitterLoadUtil.INSTANCE.gatherStatusDumpInfo(statuses, dumpInfoList);
        h.b("dumpInfo gathered [" + dumpInfoList.size() + "] elapsed[{elapsed}ms]", profile);
        RawDataUtil.saveRawData(context, dumpInfoList);
    }

    @Override
    protected void onPostExecuteWithContextFragment(ad<ah> result, Context context, TimelineFragment fragment) {
        // ロード中フラグをクリア（回転を止める等）
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this) == false) {
            // When unsetCurrentTask returns false, the whole step is skipped, including stopping
            // the spinner.
            if (fragment.unsetCurrentTask(this)) {
                if (result != null) {
                    // The last-loaded time moves only on success.
                    fragment.mLastLoadedTime = System.currentTimeMillis();
                    h.a(" LastLoadedTime updated[" + fragment.mLastLoadedTime + "] (RetweetedUsersLoadTask)");
                }

                fragment.setSwipeRefreshLayoutRefreshing(false);

                if (result == null) {
                    // 通信エラー等
                    showCommonTwitterErrorMessageToast();
                    // Clears the loading state of the pager objects of type ONE_STATUS_LOADER.
                    fragment.setAllPagerObjectsNotLoading(ListData.Type.ONE_STATUS_LOADER);
                } else {
                    // Viewに展開する

                    fragment.reflectRetweetedUsersToList(result);

                    FennoRia fennoRia = fragment.getFennoRiaActivity();
                    if (fennoRia != null) {
                        fennoRia.addPagesForRetweetedUsers(result);
                        fennoRia.onFennoRiaPageLoaded();
                    }
                }
            }
        }
    }
}
