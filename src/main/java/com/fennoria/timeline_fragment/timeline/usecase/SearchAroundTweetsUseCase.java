/*
 * Works out which users and tweets a search-around jump can target from a tapped tweet, lets the
 * person pick one when more than one user applies, and starts a SearchAroundTweetsTask for the
 * choice. gatherAroundSearchTarget builds an AroundSearchTarget of parallel user and status lists,
 * depending on whether the tweet is a retweet, a quote, or both. searchAroundTweets then either
 * starts at once for a single user or goes through a user selection dialog that removes
 * duplicates. When the task completes, it opens a user timeline screen with the target status id.
 * startPager instead reruns the search for a pager row, and on completion clears the loaded list
 * and reloads it from the database.
 */
package com.fennoria.timeline_fragment.timeline.usecase;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.fennoria.core.bridge.CoreBridge;
import com.fennoria.db_api.listdata.SearchAroundTweetsPagerListData;
import com.fennoria.domain.PaneType;
import com.fennoria.domain.FennoRiaType;
import com.fennoria.timeline_fragment.UserSelectDialog;
import com.fennoria.timeline_fragment.timeline.TimelineFragment;

import java.util.ArrayList;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.TkUtil;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import twitter4j.Status;
import twitter4j.User;

public final class SearchAroundTweetsUseCase {
    public final TimelineFragment f;

    public SearchAroundTweetsUseCase(TimelineFragment f) {
        this.f = f;
    }

    /**
     * Each add appends a user and a status at the same index, so the order of the add calls
     * decides which pair is first; only index 0 is used when a single user is started directly.
     */
    public final AroundSearchTarget gatherAroundSearchTarget(Status data, User user) {


//                    ツイートの種類 (タイトル、リツイートユーザー、RT削除)   引数user                       引数status   ＞  検索対象
//                    1)リツイート          リツイートのツイート主（タイトル）→ リツイートしたユーザー   リツイートしたツイート  ＞  リツイートされたツイートの主とリツイートしたユーザー
//                    2)引用ツイートのリツイート  リツイートのツイート主（タイトル）→ リツイートしたユーザー   引用ツイートのツイート → 引用ツイートの主へのリツイートのリツイートしたユーザー
//                    3)引用ツイート         リンクelse処理                引用ツイート               ＞  引用ツイートの主と引用ツイート
//                    4)本物            リンクelse処理                本物               ＞  本物の主と本物
//                    5)自分のリツイート        リンクelse処理                リツイート            ＞  リツイートされたツイートの主のみ

        AroundSearchTarget target = new AroundSearchTarget();

        // If the tweet's own author or the given user is null, the method logs an error and
        // returns the empty target.
        User user1 = data.getUser();
        if (user1 == null) {
            MyLog.ee("user is null");
            return target;
        }
        if (user == null) {
            MyLog.ee("retweetedUser is null");
            return target;
        }
        // リツイートか否かで処理分け
        if (data.isRetweet()) {
            // リツイート(2種類)
            {
                // For a retweet, the original tweet comes from getRetweetedStatus(), and it is
                // read without a null check.
                Status status = data.getRetweetedStatus();
                Status quotedStatus = status.getQuotedStatus();
                if (quotedStatus != null) {
                    MyLog.dd("ツイート分類: 引用ツイートのリツイート");
                    User quotedUser = quotedStatus.getUser();
                    MyLog.dd("[@" + user1.getScreenName() + "] or [@" + user.getScreenName() + "] or [" + quotedUser.getScreenName() + "]");

                    // Three pairs are added in this order: the given user with the original tweet,
                    // the quoted tweet's author with the quoted tweet, and data's own author with
                    // data itself.
                    target.add(user, status);
                    target.add(quotedUser, quotedStatus);
                    target.add(user1, data);
                } else {
                    MyLog.dd("ツイート分類: リツイート");
                    MyLog.dd("[@" + user1.getScreenName() + "] or [@" + user.getScreenName() + "]");
                    // On a MYTWEET pane whose SCREEN_NAME parameter equals data's author, only the
                    // given user's pair is added. A single pair means searchAroundTweets starts
                    // without a dialog.
                    if (f.getPaneInfo().getType() == PaneType.MYTWEET && TextUtils.equals(user1.getScreenName(), f.getPaneInfo().getParam("SCREEN_NAME"))) {
                        MyLog.dd("RTしたユーザーのタイムラインなので選択不要。");
                        target.add(user, status);
                    } else {
                        MyLog.dd("ユーザー選択");
                        target.add(user, status);
                        target.add(user1, data);
                    }
                }
            }
        } else {
            // リツイートしていない
            {
                // When data is not a retweet, a quote yields two pairs (data's author first, then
                // the quoted author) and a plain tweet yields exactly one pair.
                Status status = data.getQuotedStatus();
                if (status != null) {
                    MyLog.dd("ツイート分類: ツイート、引用ツイート");
                    // statusはdataの引用ツイート
                    User quotedUser = status.getUser();
                    MyLog.dd("[@" + user1.getScreenName() + "] or [@" + quotedUser.getScreenName() + "]");

                    // ツイートと引用ツイート
                    target.add(user1, data);
                    target.add(quotedUser, status);
                } else {
                    MyLog.dd("ツイート分類: 単独ツイート");
                    target.add(user1, data);
                }
            }
        }
        return target;
    }


    public final void searchAroundTweets(AroundSearchTarget target) {
        // A null target is ignored, and the running-job toast is shown before any task or dialog
        // can start.
        if (target != null) {
            FragmentActivity activity = f.getActivity();
            if (f.isCurrentJobRunning()) {
                Toast.makeText(activity, com.fennoria.timeline_fragment.R.string.already_task_running, Toast.LENGTH_SHORT).show();
                return;
            }
            // Exactly one user starts at once. Any other count goes through selection, which
            // collapses pairs that share a user id.
            if (target.getUsers().size() == 1) {
                startSearchAroundTweetsTask(target);
            } else {
                // 複数ユーザーから選択させる
                selectSearchAroundTweetsUser(target.getUsers(), target.getStatuses());
            }
        }
    }

    public final void startSearchAroundTweetsTask(final AroundSearchTarget target) {
        // This guards against empty lists, such as the empty target returned when a user is null.
        // Only the first pair is used.
        if (target.getUsers().isEmpty() || target.getStatuses().isEmpty()) {
            MyLog.ee("empty[" + target.getUsers() + "][" + target.getStatuses() + "]");
            return;
        }
        User user = target.getUsers().get(0);

        Status searchTargetStatus = target.getStatuses().get(0);

        startSearchAroundTweetsTask(user, searchTargetStatus);
    }

    private final void selectSearchAroundTweetsUser(final ArrayList<User> users, final ArrayList<Status> statuses) {
        // The lists must be the same length, because the dialog callback maps the chosen user back
        // to a status by index.
        if (users.size() != statuses.size()) {
            throw new IllegalArgumentException("users.length!=statuses.length(" + users.size() + "," + statuses.size() + ")");
        }

        // 重複ユーザーを除去
        ArrayList<User> removedUsers = new ArrayList<User>();
        // The first occurrence of each user id is kept, in input order, by a nested scan; for
        // example, ids [1,2,1] give [1,2].
        for (User user : users) {
            boolean duplicated = false;
            for (User uu : removedUsers) {
                if (user.getId() == uu.getId()) {
                    duplicated = true;
                    break;
                }
            }
            if (!duplicated) {
                removedUsers.add(user);
            }
        }

        // When every pair has the same user id, the first pair starts directly; for example, ids
        // [7,7] start with statuses[0] and no dialog appears.
        if (removedUsers.size() == 1) {
            // 1人のみの場合はダイアログ不要
            startSearchAroundTweetsTask(users.get(0), statuses.get(0));
            return;
        }

        // ユーザー選択ダイアログの表示
        UserSelectDialog dialog = new UserSelectDialog();
        dialog.show(f.getActivity(), removedUsers, f.getIconProvider(), new SelectSearchAroundTweetsUserListener(users, statuses));
    }

    /**
     * Kotlin Function1 callback for UserSelectDialog. super(1) declares arity one, and the
     * bridging invoke(Object) casts to User and returns Unit.INSTANCE.
     */
    private final class SelectSearchAroundTweetsUserListener extends Lambda implements Function1 {
        final ArrayList users;
        final ArrayList statuses;

        public SelectSearchAroundTweetsUserListener(ArrayList users, ArrayList statuses) {
            super(1);
            this.users = users;
            this.statuses = statuses;
        }

        @Override
        public Object invoke(Object obj) {
            invoke((User) obj);
            return Unit.INSTANCE;
        }

        public final void invoke(User user) {
            // The scan runs over the full, non-deduplicated lists and stops at the first matching
            // id, so for a repeated user the earlier status wins. If the id is not found, nothing
            // starts.
            int size = users.size();
            for (int i = 0; i < size; ++i) {
                if (user.getId() == ((User) users.get(i)).getId()) {
                    startSearchAroundTweetsTask((User) users.get(i), (Status) statuses.get(i));
                    break;
                }
            }
        }
    }

    public final void startSearchAroundTweetsTask(final User user, final Status searchTargetStatus) {
        // With no network the method only logs and returns, and it makes no running-job check of
        // its own.
        if (!TkUtil.isNetworkAvailable(f.getActivity())) {
            // ネットワーク利用不可
            MyLog.ww("network unavailable");
            return;
        }

        // データを取得して、ユーザータイムラインとして表示する
        SearchAroundTweetsTask task = new SearchAroundTweetsTask(f, user.getId(), user.getScreenName(), searchTargetStatus.getId(),
                searchTargetStatus.getCreatedAt(),
                () -> {
                    Intent intent = CoreBridge.createFennoRiaIntent(f.getActivity(), FennoRiaType.USERTIMELINE, f.getPaneInfo().getAccountId());
                    intent.putExtra("TARGET_DATA", user.getScreenName());
                    intent.putExtra("SHOW_PROFILE", false);
                    intent.putExtra("SEARCH_TARGET_STATUS_ID", searchTargetStatus.getId());
                    f.startActivityForResult(intent, 102);
                });
        task.parallelExecute();
        f.setCurrentTask(task);
    }

    /**
     * Reruns the search from the user and status stored in a pager row, after the same running-job
     * and network checks as searchAroundTweets.
     */
    public final void startPager(SearchAroundTweetsPagerListData data, final int itemPosition) {
        MyLog.dd(" [" + f.getPaneTitle() + "]");
        FragmentActivity activity = f.getActivity();
        if (f.isCurrentJobRunning()) {
            // 重複防止
            Toast.makeText(activity, com.fennoria.timeline_fragment.R.string.already_task_running, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!TkUtil.isNetworkAvailable(activity)) {
            MyLog.ww("network unavailable");
            return;
        }
        SearchAroundTweetsTask task = new SearchAroundTweetsTask(
                f,
                data.userId,
                data.screenName,
                data.targetStatusId,
                data.targetStatusCreatedAt,
                () -> {
                    // On completion, both the status list and the loaded-id set are emptied, so
                    // they stay consistent before DBLoadTask refills the list from the database.
                    f.getMStatusList().clear();
                    f.getMLoadedIdSet().clear();

                    // リフレッシュ終了
                    f.setSwipeRefreshLayoutRefreshing(false);

                    // アダプタに反映
                    RecyclerView.Adapter adapter = f.getMAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    // 初期ＤＢ読み込みからやり直し
                    DBLoadTask task1 = new DBLoadTask(f, f.getPaneInfo());
                    // The reload task is started but is not passed to setCurrentTask.
                    task1.parallelExecute();
                }
        );
        task.parallelExecute();
        f.setCurrentTask(task);

        // The row's pagerLoading flag is set after the task starts, and only that one adapter
        // position is redrawn.
        data.pagerLoading = true;
        f.notifyAdapterItemChanged(itemPosition);
    }
}
