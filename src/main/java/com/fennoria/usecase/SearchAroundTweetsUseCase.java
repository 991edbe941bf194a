/*
 * Starts a search for the tweets around a chosen tweet in a timeline pane, after deciding which
 * user and status to search around. searchAroundTweets sorts the tweet into one of four kinds: a
 * plain tweet, a tweet that quotes another, a retweet, or a retweet of a quoting tweet. It then
 * either runs the search at once or hands parallel users/statuses arrays to
 * _selectSearchAroundTweetsUser, which removes duplicate users by id and shows a picker when more
 * than one is left. startSearchAroundTweetsTask runs a SearchAroundTweetsTask whose callback opens
 * a result screen. startPager reuses the same task type for a pager row and reloads the pane from
 * the database afterwards. Each task started here is stored on the fragment as its current task,
 * and searchAroundTweets and startPager both stop while a job is running.
 */
package com.fennoria.usecase;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.FennoRia;
import com.fennoria.core.data.SearchAroundTweetsPagerListData;
import com.fennoria.domain.PaneType;
import com.fennoria.ui.UserSelectDialog;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.ui.fragments.task.DBLoadTask;
import com.fennoria.ui.fragments.task.SearchAroundTweetsTask;
import com.fennoria.util.OAuthUtil;
import com.fennoria.util.TPUtil;

import java.util.ArrayList;

import jp.quasatro.log.AppLog;

import twitter4a.Status;
import twitter4a.User;

public class SearchAroundTweetsUseCase {
    /**
     * Every step goes through this fragment: it supplies the activity, the pane info, the
     * running-job state, and the status list and adapter that the pager callback clears.
     */
    private final TimelineFragment timelineFragment;

    public SearchAroundTweetsUseCase(TimelineFragment timelineFragment) {
        this.timelineFragment = timelineFragment;
    }

    // 周辺ツイート検索
    public void searchAroundTweets(final User user, final Status status, final User currentUser) {
        // With no user there is nothing to search around, so the call ends after logging, before
        // any task or toast.
        if (user == null) {
            AppLog.info("user is null");
            return;
        }

        // ConsumerKey チェック
        final FragmentActivity activity = timelineFragment.getActivity();
        // A failed consumer key check ends the call with only a log entry and no message to the
        // user.
        if (!OAuthUtil.isValidConsumerKey(activity)) {
            AppLog.error("ConsumerKeyが不正なので続行不可");
            return;
        }

        // メインタスク実行中は処理させない
        if (timelineFragment.isCurrentJobRunning()) {
            Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show();
            return;
        }

        // 引用RT等の場合アカウントを選択させる
        if (status.isRetweet()) {
            // リツイートの場合
            Status retweetedStatus = status.getRetweetedStatus();
            // For a retweet, the wrapped original decides the branch: if that original quotes
            // another tweet, three candidates are offered instead of two.
            final Status quotedStatus = retweetedStatus.getQuotedStatus();
            if (quotedStatus == null) {
                AppLog.debug("ツイート分類: リツイート");

                // リツイート元とリツイートしたユーザーから選択させる
                AppLog.debug("[@" + user.getScreenName() + "] or [@" + currentUser.getScreenName() + "]");

                // On a MYTWEET pane whose SCREEN_NAME parameter equals user's screen name, no
                // choice is shown and the search runs for currentUser around the retweeted
                // original.
                if (timelineFragment.mPaneInfo.type == PaneType.MYTWEET &&
                        user.getScreenName().equals(timelineFragment.mPaneInfo.getParam("SCREEN_NAME"))) {
                    AppLog.debug("RTしたユーザーのタイムラインなので選択不要。");
                    startSearchAroundTweetsTask(currentUser, retweetedStatus);
                } else {
                    AppLog.debug("ユーザー選択");
                    // Index i of users pairs with index i of statuses: currentUser goes with the
                    // retweeted original, and user goes with the retweet itself.
                    _selectSearchAroundTweetsUser(new User[]{currentUser, user}, new Status[]{retweetedStatus, status});
                }
            } else {
                AppLog.debug("ツイート分類: 引用ツイートのリツイート");

                // リツイート元、引用元、リツイートしたユーザーから選択させる
                User quotedStatusUser = quotedStatus.getUser();

                AppLog.debug("[@" + user.getScreenName() + "] or [@" + currentUser.getScreenName() + "] or [" + quotedStatusUser.getScreenName() + "]");
                // Three pairs: currentUser with the retweeted original, the quoted tweet's author
                // with the quoted tweet, and user with the retweet.
                _selectSearchAroundTweetsUser(
                        new User[]{currentUser, quotedStatusUser, user},
                        new Status[]{retweetedStatus, quotedStatus, status});
            }
        } else {
            // ツイートの場合
            final Status quotedStatus = status.getQuotedStatus();
            // A tweet that quotes nothing has a single candidate, so the search starts without a
            // dialog.
            if (quotedStatus == null) {
                AppLog.debug("ツイート分類: 単独ツイート");

                // そのまま実行
                startSearchAroundTweetsTask(user, status);
            } else {
                AppLog.debug("ツイート分類: ツイート、引用ツイート");

                // [@statusUser] or [@quotedStatusUser]
                final User quotedStatusUser = quotedStatus.getUser();
                AppLog.debug("[@" + user.getScreenName() + "] or [@" + quotedStatusUser.getScreenName() + "]");
                // If user also wrote the quoted tweet, both entries share an id, so the duplicate
                // removal leaves one user and the search runs around status without a dialog.
                _selectSearchAroundTweetsUser(new User[]{user, quotedStatusUser}, new Status[]{status, quotedStatus});
            }
        }
    }

    /**
     * Runs the search again from a pager row's stored user id, screen name, target id and creation
     * time, not from a live Status. Its callback empties the list and the loaded-id set, stops the
     * refresh indicator, refreshes the adapter if there is one, and then runs a DBLoadTask to
     * rebuild the pane.
     */
    public void startPager(final SearchAroundTweetsPagerListData item, final int adapterIndex) {
        AppLog.debug(" [" + timelineFragment.getPaneTitle() + "]");
        final Context context = timelineFragment.getActivity();

        if (timelineFragment.isCurrentJobRunning()) {
            // ジョブ実行中は開始させない
            Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show();
            return;
        }

        // Without a network the call ends with only a log entry, and the row's loading label is
        // left unchanged.
        if (!TPUtil.isNetworkAvailable(context)) {
            AppLog.warn("network unavailable");
            return;
        }

        // pagerAsyncTask
        SearchAroundTweetsTask searchAroundTweetsTask = new SearchAroundTweetsTask(timelineFragment, item.userId, item.screenName, item.targetStatusId, item.targetStatusCreatedAt, new Runnable() {
            @Override
            public void run() {
                // リストを一旦クリアする
                timelineFragment.mStatusList.clear();
                // The id set is cleared along with the list, so DBLoadTask starts filling both
                // from empty.
                timelineFragment.mLoadedIdSet.clear();
                timelineFragment.setSwipeRefreshLayoutRefreshing(false);

                // The adapter may not exist yet, so it is only notified when present.
                if (timelineFragment.mAdapter != null) {
                    timelineFragment.mAdapter.notifyDataSetChanged();
                }

                // リロードタスク実行
                new DBLoadTask(timelineFragment, context, timelineFragment.getPaneInfo()).parallelExecute();
            }
        });
        searchAroundTweetsTask.parallelExecute();

        // The task is started first and then stored as the fragment's current task.
        timelineFragment.setCurrentTask(searchAroundTweetsTask);

        // ラベル更新
        item.pagerLoading = true;
        // Rebinds only the row at adapterIndex, so the pagerLoading flag set just above shows in
        // its label.
        timelineFragment.notifyAdapterItemChanged(adapterIndex);
    }

    /**
     * Takes parallel arrays and throws IllegalArgumentException if their lengths differ. Users are
     * made unique by id, keeping the first copy and the original order. With one unique user the
     * first pair runs at once. Otherwise the dialog lists the unique users, and the choice is
     * mapped back to the first index in users with that id, so for duplicates the earlier status
     * wins. For example, users {A, B, A} gives the list [A, B], and picking A runs statuses[0].
     */
    private void _selectSearchAroundTweetsUser(
            final User[] users, final Status[] statuses) {

        if (users.length != statuses.length) {
            throw new IllegalArgumentException("users.length!=statuses.length(" + users.length + "," + statuses.length + ")");
        }

        // ユーザーリストから重複を除去
        ArrayList<User> uniqueList = new ArrayList<>();
        // A nested linear scan is enough here, because callers pass at most three users.
        for (User user : users) {
            boolean found = false;
            for (User u : uniqueList) {
                if (user.getId() == u.getId()) {
                    // 既に存在するので登録済み
                    found = true;
                    break;
                }
            }
            if (!found) {
                uniqueList.add(user);
            }
        }

        // Using index 0 holds because, when only one user is unique, users[0] is that user.
        if (uniqueList.size() == 1) {
            // only one candidate. skip selection.
            startSearchAroundTweetsTask(users[0], statuses[0]);
        } else {
            // show dialog
            UserSelectDialog.show(timelineFragment.getActivity(), uniqueList, new UserSelectDialog.OnSelectListener() {
                @Override
                public void onSelected(User selectedUser) {
                    // search selected user in users
                    for (int i = 0; i < users.length; ++i) {
                        // The loop stops at the first match, so only one task starts per
                        // selection.
                        if (selectedUser.getId() == users[i].getId()) {
                            startSearchAroundTweetsTask(users[i], statuses[i]);
                            break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Checks only the network. The running-job check is left to the callers, and
     * startSearchAroundTweetsTask skips it when called directly. When the task finishes, its
     * callback opens the result screen with the pane's account id, the screen name as TARGET_DATA,
     * SHOW_PROFILE set to false and the target status id, under request code 102.
     */
    public void startSearchAroundTweetsTask(final User user, final Status searchTargetStatus) {
        // ネットワークチェック
        Context context = timelineFragment.getActivity();
        if (!TPUtil.isNetworkAvailable(context)) {
            AppLog.warn("network unavailable");
            return;
        }

        // SearchAroundTweetsTask
        SearchAroundTweetsTask asyncTask = new SearchAroundTweetsTask(timelineFragment, user.getId(), user.getScreenName(), searchTargetStatus.getId(), searchTargetStatus.getCreatedAt(), new Runnable() {
            @Override
            public void run() {
                // 検索結果を表示する画面を開く
                int requestCode = 102;
                FragmentActivity activity = timelineFragment.getActivity();
                Intent intent = FennoRia.createIntent(activity, 1, timelineFragment.mPaneInfo.getAccountId());
                intent.putExtra("TARGET_DATA", user.getScreenName());
                intent.putExtra("SHOW_PROFILE", false);
                intent.putExtra("SEARCH_TARGET_STATUS_ID", searchTargetStatus.getId());

                timelineFragment.startActivityForResult(intent, requestCode);
            }
        });
        asyncTask.parallelExecute();
        // As in startPager, the task is stored on the fragment only after execution begins.
        timelineFragment.setCurrentTask(asyncTask);
    }
}
