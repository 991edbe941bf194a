/*
 * Looks up, in batches of at most 100, the users stored under the color label chosen by the pane's
 * COLOR_ID parameter, and hands them to FriendTimelineFragment. The background method resolves the
 * color, sorts its user IDs from largest to smallest, takes the slice starting at mStartIndex, and
 * calls lookupUsers. The post-execute method resolves the color again and passes the result with
 * the slice bounds to the fragment. mRequestSize is written on the background side and read on the
 * UI side, so it stays 0 when the color is not found.
 */
package com.fennoria.timeline_fragment.friend.usecase;

import android.content.Context;

import com.fennoria.common.FirebaseAnalyticsCompat;
import com.fennoria.core.FennoRiaInterface;
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment;
import com.fennoria.domain.LabelColor;
import com.fennoria.timeline_fragment.friend.FriendTimelineFragment;

import java.util.Arrays;
import java.util.Comparator;

import jp.quasatro.util.MyLog;

import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

public final class ColorLabelMemberLoadTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, ResponseList<User>, FriendTimelineFragment> {

    public final FirebaseAnalyticsCompat firebaseAnalytics;
    /**
     * Number of IDs sent in this task's lookup, from 0 to 100; set by the background step and
     * later handed to the fragment as the batch size.
     */
    public int mRequestSize;
    /**
     * Offset into the sorted ID array where this batch begins; it is assumed to be no greater than
     * the label's user count.
     */
    public final int mStartIndex;


    public ColorLabelMemberLoadTask(
            FriendTimelineFragment friendTimelineFragment,
            int startIndex,
            FirebaseAnalyticsCompat firebaseAnalytics
    ) {
        super(friendTimelineFragment);
        this.mStartIndex = startIndex;
        this.firebaseAnalytics = firebaseAnalytics;
    }

    @Override
    public ResponseList<User> doInBackgroundWithInstanceFragment(Twitter twitter, FriendTimelineFragment f, String... params) {
        // Start time given to setLastTwitterRequestProfile for lookupUsers; it is taken before the
        // color lookup and the sort, so their time is counted too.
        long lastTwitterRequest = 0;
        try {
            // 色指定ラベルに含まれるユーザIDを取得してlookupする
            firebaseAnalytics.selectContent("/twitter/" + f.getPaneType());

            // データ取得
            lastTwitterRequest = System.currentTimeMillis();
            LabelColor.ColorInfo targetColorInfo = getTargetColorInfo(f.getPaneInfo().getParamAsLong("COLOR_ID", -1L));
            // An unknown color ID yields a null result, which the UI step handles like a network
            // error.
            if (targetColorInfo == null) {
                return null;
            }

            // Copies the label's users into a boxed array so it can be sorted with a Comparator.
            Long[] userIdArray = new Long[targetColorInfo.getUsers().size()];

            {
                int index = 0;
                for (Long userId : targetColorInfo.getUsers()) {
                    userIdArray[index++] = userId;
                }
            }

            // userId順でソートする
            Arrays.sort(userIdArray, new Comparator<Long>() {
                @Override
                public int compare(Long lhs, Long rhs) {
                    // Negating the ascending comparison sorts IDs from largest to smallest, e.g.
                    // [5, 9, 2] becomes [9, 5, 2]; batch offsets index into this order.
                    return -((lhs < rhs) ? -1 : ((lhs.longValue() == rhs.longValue()) ? 0 : 1));
                }
            });

            // 取得リクエスト数をセット
            if (targetColorInfo.getUsers().size() - mStartIndex <= 100) {
                mRequestSize = targetColorInfo.getUsers().size() - mStartIndex;
            } else {
                mRequestSize = 100;
            }

            // mRequestSize caps each request at 100 IDs: with 250 users, a start of 0 or 100 gives
            // 100, and a start of 200 gives 50.
            long[] targetIdArray = new long[mRequestSize];

            for (int i = 0; i < mRequestSize; i++) {
                targetIdArray[i] = userIdArray[i + mStartIndex];
            }

            ResponseList<User> result = twitter.lookupUsers(targetIdArray);

            f.setLastTwitterRequestProfile("lookupUsers", lastTwitterRequest);

            if (result == null) {
                MyLog.i("result is null");
                return null;
            }

            // A response that arrives after the fragment's job has stopped is dropped, and its
            // rate-limit status is not recorded.
            if (!f.isCurrentJobRunning()) {
                MyLog.i("task canceled");
                return null;
            }

            f.setLastRateLimitStatus(result.getRateLimitStatus());

            return result;
        } catch (TwitterException e) {
            // Keeps the rate-limit status carried by the exception before the exception propagates
            // unchecked.
            f.setLastRateLimitStatus(e.getRateLimitStatus());
            throw sneakyThrow(e);
        }
    }

    /**
     * Linear scan over every known color; returns null when none matches, which includes the -1
     * default for a missing COLOR_ID parameter.
     */
    private LabelColor.ColorInfo getTargetColorInfo(long lColorId) {
        for (LabelColor.ColorInfo colorInfo : LabelColor.INSTANCE.getAllColorInfo() ) {
            if (colorInfo.getColorId() == lColorId) {
                return colorInfo;
            }
        }


        MyLog.ee("color id not found[" + lColorId + "]");
        return null;
    }

    @Override
    public void onPostExecuteWithContextFragment(ResponseList<User> result, Context context, FriendTimelineFragment f) {

        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }
        // Only the task that the fragment still accepts as current may update the list.
        if (!f.unsetCurrentTask(this)) {
            return;
        }

        if (result != null) {
            f.setMLastLoadedTime(System.currentTimeMillis());
            MyLog.d(" LastLoadedTime updated[" + f.getMLastLoadedTime() + "] (ColorLabelMemberLoadTask)");
        }

        FennoRiaInterface fennoRiaActivity = f.getFennoRiaActivity();

        // Activityがすでに終わってる場合はそのまま終了する
        boolean isForeground = false;
        if (fennoRiaActivity != null) {
            isForeground = fennoRiaActivity.getMIsForeground();
        }
        if (!isForeground) {
            MyLog.w("バックグラウンドなので終了する");
            return;
        }
        // Reached only in the foreground; after the toast the method carries on, so the spinner
        // still stops and the fragment still receives the null result.
        if (result == null) {
            // 通信エラー
            showCommonTwitterErrorMessageToast();
        }

        // 自動更新を解除
        f.setSwipeRefreshLayoutRefreshing(false);

        // Resolved again on the UI thread because the background step keeps no reference; the
        // total user count passed on comes from this second lookup.
        LabelColor.ColorInfo targetColorInfo = getTargetColorInfo(f.getPaneInfo().getParamAsLong("COLOR_ID", -1L));
        if (targetColorInfo != null) {
            // tab page clear/add items/notify

            f.reflectNewUserDataToListForColorLabel(
                    result,
                    mStartIndex,
                    targetColorInfo.getUsers().size(),
                    mRequestSize
                    );

            if (fennoRiaActivity != null) {
                fennoRiaActivity.onFennoRiaPageLoaded();
            }
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original exception object is thrown unchanged; the
        // RuntimeException return type lets callers write throw so the compiler treats the path as
        // ending.
        throw (T) thrown;
    }
}
