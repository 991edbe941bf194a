/*
 * Finds one target tweet for a user's own-tweet tab. It first counts matching rows in the local
 * tab_record table. If none match, it pages backward through the user's timeline in requests of
 * 20, 50, 100 and 130 tweets, stopping when the target appears or a page comes back short, and
 * hands the fetched statuses to SaveStatusToDatabaseTask under the same tab key. mFound is set in
 * the background phase and read in onPostExecuteWithContextFragment, which then runs the caller's
 * afterLogic or shows a not-found dialog. Progress goes out as (max, value) pairs that
 * onProgressUpdate scales onto the 0–100 dialog built in onPreExecute.
 */
package com.fennoria.ui.fragments.task;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.widget.Toast;

import com.fennoria.App;
import com.fennoria.AppDebugDelegate;
import com.fennoria.PaneInfo;
import com.fennoria.R;
import com.fennoria.FennoRia;
import com.fennoria.core.db.MyDatabaseUtil;
import com.fennoria.core.util.Twitter4AUtil;
import com.fennoria.db.SQLiteUtil;
import com.fennoria.db.StatusDumpInfo;
import com.fennoria.domain.Stats;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.usecase.TwitterLoadUtil;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import java.util.ArrayList;
import java.util.Date;

import jp.quasatro.ui.DialogHelper;
import jp.quasatro.util.DebugSettings;
import jp.quasatro.util.MyLog;

import lombok.val;

import twitter4a.Paging;
import twitter4a.ResponseList;
import twitter4a.Status;
import twitter4a.Twitter;
import twitter4a.TwitterException;

public class SearchAroundTweetsTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Integer, Boolean, TimelineFragment> {
    private final long mUserId;
    private final String mScreenName;
    private final long mSearchTargetStatusId;
    /**
     * Written on the background thread by doSearchFromDB or by the timeline scan, then read on the
     * UI thread to choose between afterLogic and the not-found dialog.
     */
    private boolean mFound = false;

    /**
     * Page sizes are requested in this order. The array length (4) caps the number of timeline
     * requests, and their sum (300) is the tweet count shown in the not-found message and the
     * analytics label.
     */
    private final int[] mPageCounts = new int[]{
            20, 50, 100, 130
    };

    /**
     * Holds the last status of the merged result, set only when the scan ends without finding the
     * target; only the debug section of the not-found dialog reads it.
     */
    private Status mLastStatus;

    private final Runnable mAfterLogic;
    /**
     * Used only in the debug section of the not-found dialog, where it is shown next to the
     * creation time of mLastStatus.
     */
    private final Date mSearchTargetStatusCreatedAt;

    public SearchAroundTweetsTask(TimelineFragment fragment, long userId, String screenName, long searchTargetStatusId, Date searchTargetStatusCreatedAt, Runnable afterLogic) {
        super(fragment);

        mUserId = userId;
        mScreenName = screenName;
        mSearchTargetStatusId = searchTargetStatusId;
        mSearchTargetStatusCreatedAt = searchTargetStatusCreatedAt;
        mAfterLogic = afterLogic;
    }

    /**
     * Returns true when the target is found locally or the remote scan finishes, whether or not
     * the target was found. Returns false when the scan yields no list and null once cancelled. On
     * a TwitterException, the rate-limit status is stored on the fragment before the exception is
     * rethrown.
     */
    @Override
    protected Boolean doInBackgroundWithInstanceFragment(Twitter twitter, TimelineFragment fragment, String... args) throws TwitterException {

        if (DebugSettings.isDebug) {
            Twitter4AUtil.dumpHttp2Info(twitter);
        }

        val tabKey = PaneInfo.getMytweetTabKey(mScreenName);// mytweet::screen_name

        // DB に存在すれば、つまり取得済みのツイートなのでそのまま表示
        if (doSearchFromDB(fragment.getActivity(), fragment, tabKey)) {
            MyLog.dd("found in DB");
            // Reports 100 of 100 so the bar reads full before the dialog is closed.
            publishProgress(100, 100);// 終了状態
            return true;
        }

        // Returning null here skips the network scan once the user has cancelled from the dialog.
        if (isCancelled()) {
            MyLog.dd("cancel detected(after db load)");
            return null;
        }

        try {
            val dumpInfo = new ArrayList<StatusDumpInfo>();
            val statuses = doSearchFromUserTimelines(twitter, dumpInfo, tabKey, fragment);

            if (isCancelled()) {
                MyLog.dd("cancel detected(after search)");
                return null;
            }

            if (statuses == null) {
                return false;
            }

            publishProgress(100, 100);

            // ステータスを DB に保存
            val task = new SaveStatusToDatabaseTask(fragment.getActivity(), dumpInfo, statuses, tabKey, fragment.mTabAccountId);
            // The statuses and dump info gathered during the scan are passed on with the same tab
            // key that doSearchFromDB queries.
            task.execute(0L, 0L);

            if (isCancelled()) {
                MyLog.dd("cancel detected(after save db)");
                return null;
            }
        }catch(TwitterException e) {
            fragment.setLastRateLimitStatus(e.getRateLimitStatus());
            throw e;
        }
        return true;
    }

    /**
     * Resolves, or creates, the tab id for the account and tab key, then counts tab_record rows
     * whose did equals the target status id; any count above zero sets mFound. The access counter
     * is raised before the database is opened and the closed count is raised in finally, so the
     * two stay paired even if the query throws.
     */
    private boolean doSearchFromDB(Context context, TimelineFragment fragment, String tabKey) {
        long t1 = System.currentTimeMillis();
        try {
            Stats.sDBAccessingCount++;
            val db = MyDatabaseUtil.getReadableDatabase(context);
            val tabId = MyDatabaseUtil.getTabIdOrCreate(context, fragment.mTabAccountId, tabKey);
            String sql = "SELECT count(rid) FROM tab_record WHERE tabid=? AND did == ?";
            int count = SQLiteUtil.getIntVal(db, sql, new String[]{String.valueOf(tabId), mSearchTargetStatusId + ""}, 0);
            // 件数があれば取得済みということ
            mFound = (count > 0);
            MyLog.iWithElapsedTime("DB検索結果: [" + mFound + "], [" + tabKey + "] elapsed[{elapsed}ms]", t1);
        } finally {
            // カウンタのクローズ
            Stats.incClosedDBAccessCount();
        }

        return mFound;
    }

    /**
     * Pages backward through the user timeline, appending each page to the first page's list and
     * gathering dump info for every page. Returns the merged list, or null if cancellation is seen
     * between requests.
     */
    private ResponseList<Status> doSearchFromUserTimelines(Twitter twitter, ArrayList<StatusDumpInfo> dumpInfo, String tabKey, TimelineFragment fragment) throws TwitterException {
        ResponseList<Status> resultStatuses = null;

        long tweetId = -1;

        for (int i = 0; i < mPageCounts.length; i++) {
            int pagingCount = mPageCounts[i];

            // 「はじめ」＋各ページ数
            val max = 1 + mPageCounts.length;
            // The maximum is 5: one step per request plus one for the start. Request i reports i+1
            // before its call and i+2 after it, so the last request (i=3) moves the bar from 80 to
            // 100.
            publishProgress(max, i + 1);

            // 取得

            val t1 = System.currentTimeMillis();

            // タイムライン取得
            val p = new Paging();
            p.setCount(pagingCount);
            // After the first page, only tweets older than the last one fetched are requested;
            // subtracting one keeps that tweet from coming back again.
            if (tweetId > 0) {
                p.setMaxId(tweetId - 1);
            }

            val statuses = twitter.getUserTimeline(mUserId, p);

            fragment.setLastTwitterRequestProfile("getUserTimeline", t1);

            MyLog.iWithElapsedTime("api call end [" + tabKey + "][" + statuses.size() + "] elapsed[{elapsed}ms]", t1);

            fragment.setLastRateLimitStatus(statuses.getRateLimitStatus());

            ////////////////////////////////////////////////////////////////////////
            // Debug
            ////////////////////////////////////////////////////////////////////////
            if (DebugSettings.isDebug) {
                // HTTP/2 の確認
                Twitter4AUtil.dumpHttp2Info(twitter);
                AppDebugDelegate.onTwitterConnectionEstablished(twitter);
            }

            ////////////////////////////////////////////////////////////////////////

            publishProgress(max, i + 2);

            if (isCancelled()) {
                MyLog.dd("cancel detected(after search)[" + (i + 1) + "/" + mPageCounts.length + "]");
                return null;
            }

            // 保存用にステータスを変換
            val fetchedSize = statuses.size();
            // The size and last id are taken before retweet filtering, so removing entries cannot
            // shift the paging cursor or make a full page look short.
            val fetchedLastId = fetchedSize > 0 ? statuses.get(fetchedSize - 1).getId() : -1L;
            App.removeRetweetsInNoRetweetsIds(statuses, fragment.getTabAccountUserId()); // retweet 除外リストに載っているIDを除去

            TwitterLoadUtil.INSTANCE.gatherStatusDumpInfo(statuses, dumpInfo);

            // マージ
            if (resultStatuses == null) {
                // The first page's list becomes the result and later pages are appended to it, so
                // statuses keep the order they were fetched in.
                resultStatuses = statuses;
            } else {
                resultStatuses.addAll(statuses);
            }

            MyLog.iWithElapsedTime("dumpInfo gathered [" + tabKey + "] elapsed[{elapsed}ms]", t1);

            // 各ツイートをチェックして見つかっているかを調べる
            for (val status : statuses) {
                if (status.getId() == mSearchTargetStatusId) {
                    mFound = true;
                    break;
                }
            }

            if (mFound) {
                MyLog.dd("found");
                // The label records which request found the target; a hit on the 50-tweet page
                // gives found_at_2_times.
                fragment.getFennoRiaActivity().getFirebaseAnalytics().selectContent("/twitter/search_around_tweets/found_at_" + (i + 1) + "_times");
                break; // 終了
            }

            // 続行チェック
            MyLog.dd("not found[" + i + "]");
            val size = statuses.size();
            // A page shorter than requested is treated as the end of the timeline; asking for 50
            // and receiving 37 ends the search without a third request.
            if (fetchedSize == 0 || fetchedSize < mPageCounts[i]) {
                MyLog.dd("件数が少ないので終了[" + size + "][" + mPageCounts[i] + "]");
                break; // もう持ってくるツイートが無い
            }
            tweetId = fetchedLastId; // 最後のツイートから続きを取得
        }

        if (!mFound) {
            // With the current sizes, this label reads not_found_in_4_times_300.
            fragment.getFennoRiaActivity().getFirebaseAnalytics().selectContent("/twitter/search_around_tweets/not_found_in_" + (mPageCounts.length) + "_times_" + sum(mPageCounts));
            // 見つからなかった場合は最後のツイートを保持
            if (resultStatuses != null && resultStatuses.size() > 0) {
                mLastStatus = resultStatuses.get(resultStatuses.size() - 1);
            }
        }
        return resultStatuses;
    }

    /**
     * Adds up the page sizes; for 20, 50, 100 and 130 the result is 300.
     */
    private int sum(int[] pageCounts) {
        int result = 0;
        for (val i : pageCounts) {
            result += i;
        }
        return result;
    }

    /**
     * Closes the dialog first. Inside the do/while(false) block, each break skips the rest:
     * nothing more happens if the fragment is gone or its account changed, if this is no longer
     * the fragment's current task, or if the activity is not in the foreground.
     */
    @Override
    protected void onPostExecuteWithContextFragment(Boolean result, final Context context, final TimelineFragment fragment) {
        myCloseProgressDialog();
        val countMs = System.currentTimeMillis();
        val tabKey = fragment.getPaneInfo().getTabKey();

        do {
            if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
                break;
            }
            if (!fragment.unsetCurrentTask(this)) {
                break;
            }

            val tpa = fragment.getFennoRiaActivity();
            // バックグラウンドなら更新しない
            if (tpa == null || !tpa.mIsForeground) {
                MyLog.w("バックグラウンドなので終了する");
                break;
            }

            // Only a true result reaches the found or not-found handling; false and null both lead
            // to a toast.
            if (result != null && result) {
                if (!mFound) {
                    // 見つからなかった場合の処理
                    showNotFoundDialog(context);
                } else {
                    mAfterLogic.run();
                }

                MyLog.iWithElapsedTime("UI Updated [" + tabKey + "] elapsed[{elapsed}ms]", countMs);
            } else {
                // 非公開ユーザのタイムラインを取得しようとした場合
                if (showPrivateAccountTimelineWarningToast()) {
                    MyLog.i("private のTLは見れなくて当然なので無視する");
                } else {
                    showCommonTwitterErrorMessageToast();
                }
            }

        } while (false);
    }

    /**
     * Joins the device's medium date format and its time format with one space, so the text
     * follows the user's locale and 12/24-hour setting.
     */
    private CharSequence formatDateText(Context context, Date date) {
        val dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
        val timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        val dateText = dateFormat.format(date);
        val timeText = timeFormat.format(date);
        return dateText + " " + timeText;
    }

    /**
     * The message takes the screen name and the total of 300 tweets searched. In debug builds it
     * also appends the last fetched and target creation times at 80% text size, so the two can be
     * compared.
     */
    @SuppressLint("StringFormatMatches")
    private void showNotFoundDialog(Context context) {
        val builder = new DialogHelper.Builder(context);
        val sb = new SpannableStringBuilder();
        sb.append(context.getString(R.string.search_around_tweets_not_found_message, mScreenName, sum(mPageCounts)));
        if (DebugSettings.isDebug) {
            int s1 = sb.length();
            sb.append("\n");
            if (mLastStatus != null) {
                sb.append("last:  \t").append(formatDateText(context, mLastStatus.getCreatedAt())).append("\n");
            }
            sb.append("target:\t").append(formatDateText(context, mSearchTargetStatusCreatedAt)).append("\n");
            // The span runs from the first appended newline to the end, covering only the debug
            // lines.
            sb.setSpan(new RelativeSizeSpan(0.80f), s1, sb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        builder.setMessage(sb);
        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The dialog is given a fixed maximum of 100; onProgressUpdate converts each (max, value)
        // pair to that scale.
        mDialog = new ProgressDialog(mContextRef.get());
        mDialog.setMessage("Searching for @" + mScreenName + " tweets...");
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDialog.setMax(100);
        mDialog.setIndeterminate(false);
        mDialog.setCancelable(true);
        // Cancelling the dialog calls cancel(true), which lets the isCancelled checks in the
        // background phase stop between requests. It also releases the task from the fragment and
        // stops its refresh spinner right away.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                MyLog.dd("canceled");
                cancel(true);

                TimelineFragment fragment = mFragmentRef.get();
                if (fragment != null) {
                    fragment.unsetCurrentTask(SearchAroundTweetsTask.this);
                    fragment.setSwipeRefreshLayoutRefreshing(false);
                }

                Context context = mContextRef.get();
                if (context != null) {
                    Toast.makeText(mContextRef.get(), "Cancelled", Toast.LENGTH_SHORT).show();
                    if (context instanceof FennoRia) {
                        ((FennoRia) context).myUpdateToolbars();
                    }
                }
            }
        });
        mDialog.show();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Calls with fewer than two values are ignored; for example, (5, 3) sets the bar to 60.
        if (values.length >= 2) {
            int max = values[0];
            int value = values[1];
            mDialog.setMax(100);
            mDialog.setProgress((int) (100.0 * value / max));
        }

        super.onProgressUpdate(values);
    }
}
