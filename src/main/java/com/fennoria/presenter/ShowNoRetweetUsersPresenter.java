/*
 * Shows, in a list dialog that grows page by page, the users whose IDs NoRetweetsIdsManager holds
 * for the main account. show() loads that ID set, copies it into noRetweetUserIds and calls
 * doLookup(0). Each doLookup resolves up to 50 IDs through SingleWithTwitterInstance, and
 * appendUsers adds the results to userInfoList, the list the dialog's adapter displays. While IDs
 * remain, a trailing placeholder row stores the next start index, and tapping it removes that row
 * and fetches the next page. The dialog is created after the first successful page; later pages
 * only refresh its adapter.
 */
package com.fennoria.presenter;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.FennoRia;
import com.fennoria.core.AppCache;
import com.fennoria.core.db.UserInfo;
import com.fennoria.core.rx.TPRxUtil;
import com.fennoria.core.util.NoRetweetsIdsManager;
import com.fennoria.rx.SingleWithTwitterInstance;
import com.fennoria.ui.adapter.MyRowAdapterForScreenNameSelectDialog;
import com.fennoria.util.AccountUtil;

import io.b.b.b_2;
import io.b.d.e_2;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import jp.quasatro.util.Logger;
import jp.quasatro.util.StringResources;
import jp.quasatro.ui.DialogHelper;

import twitter4a.ResponseList;
import twitter4a.User;

public final class ShowNoRetweetUsersPresenter {
    private final FennoRia mActivity;
    private DialogHelper mDialog;
    /**
     * Shared with the dialog's adapter, so rows added here appear after notifyDataSetChanged.
     * After appendUsers it ends with at most one placeholder row whose userId is 0.
     */
    private final LinkedList<UserInfo> userInfoList = new LinkedList<>();
    private MyRowAdapterForScreenNameSelectDialog mAdapter;
    private ProgressDialog mProgressDialog;
    /**
     * Every ID to show, in the set's iteration order. Assigned in show() before the first
     * doLookup; doLookup and appendUsers use its length for page bounds.
     */
    private long[] noRetweetUserIds;

    /**
     * Number of IDs requested per lookup call.
     */
    private static final int PAGE_SIZE = 50;

    /**
     * Set in show() and used by every lookup this presenter makes.
     */
    private long accountId;

    /**
     * nextPos is the index of the first ID not yet requested. A placeholder row is added only
     * while that index is still inside noRetweetUserIds.
     */
    private void appendUsers(List<? extends User> users, int nextPos) {
        Logger.debug("nextPos[" + nextPos+ "]");

        // 現在時刻
        long nowTime = System.currentTimeMillis();

        for (User user : users) {
            UserInfo info = new UserInfo();
            info.userId = user.getId();
            info.screenName = user.getScreenName();
            info.name = user.getName();
            info.profileUrl = user.getBiggerProfileImageURLHttps();

            info.lastMentionedAt = 0;
            info.createdAt = nowTime;
            info.updatedAt = nowTime;
            userInfoList.add(info);
        }
        // 次のページがあれば追加
        if (nextPos < noRetweetUserIds.length) {
            UserInfo info = new UserInfo();
            info.userId = 0;// 続き取得用の項目であることを示す
            info.screenName = "";
            info.name = "...";
            info.profileUrl = "";
            info.lastMentionedAt = 0;
            // createdAt carries the start index that the item click handler reads back and casts
            // to int.
            info.createdAt = nextPos;// nextPos を設定
            info.updatedAt = nowTime;
            userInfoList.add(info);
        }
    }

    public ShowNoRetweetUsersPresenter(FennoRia activity) {
        mActivity = activity;
    }

    @SuppressLint("StaticFieldLeak")
    private void doLookup(int nextStartPos) {
        // Inclusive end of the page. With 120 IDs, start 0 gives 49 (50 IDs), and start 100 gives
        // min(119, 149) = 119 (20 IDs).
        int nextEndPos = Math.min(noRetweetUserIds.length - 1, nextStartPos + PAGE_SIZE - 1);
        // A start past the last index yields an empty lookup instead of calling copyOfRange with
        // an out-of-range start.
        long[] lookupTargetUserIds = nextEndPos < nextStartPos ? new long[0]
                : Arrays.copyOfRange(noRetweetUserIds, nextStartPos, nextEndPos + 1);

        Logger.debug("range:["+nextStartPos+","+nextEndPos+"], ids[" + lookupTargetUserIds.length + "], size[" + noRetweetUserIds.length + "]");
        new SingleWithTwitterInstance(mActivity)
                .create(accountId, new LookupUsersHandler(lookupTargetUserIds))
                .b(io.b.g.a_2.b())
                .a(new e_2<b_2>() {
                    @Override
                    public void accept(b_2 disposable) throws Exception {
                        // Runs when the request is subscribed; the helper keeps this to a single
                        // progress dialog.
                        showProgressDialogIfNotShowing();
                    }
                })
                .a(io.b.a.b.a_2.a())
                .a(new e_2<ResponseList<User>>() {
                    @Override
                    public void accept(ResponseList<User> users) throws Exception {
                        closeProgressDialog();

                        // The next page starts right after the inclusive end index.
                        appendUsers(users, nextEndPos + 1);

                        // mDialog stays null until the first successful page, which builds and
                        // shows the dialog. Later pages only refresh the adapter.
                        if (mDialog == null) {
                            showNoRetweetsUsers(mActivity);
                        } else {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }, new e_2<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        Logger.error("onError");
                        Logger.logException(e);

                        closeProgressDialog();

                        // Puts a placeholder back at the failed start index so the user can tap it
                        // to retry. The empty list means only that row is added, and only if the
                        // index is in range. If the first page fails, no dialog exists and nothing
                        // is added.
                        if (mDialog != null) {
                            appendUsers(new LinkedList<User>(), nextStartPos);
                            mAdapter.notifyDataSetChanged();
                        }

                        TPRxUtil.showCommonTwitterErrorMessageToast(mActivity, e);
                    }
                });
    }

    /**
     * The adapter is built over userInfoList itself, so later appends show up after
     * notifyDataSetChanged.
     */
    private void showNoRetweetsUsers(final Context activity) {
        DialogHelper.Builder builder = new DialogHelper.Builder(activity);

        builder.setTitle(R.string.menu_show_no_retweet_users);

        // ListView を使用
        mAdapter = new MyRowAdapterForScreenNameSelectDialog(activity, android.R.layout.simple_list_item_1, userInfoList);
        builder.setAdapter(mAdapter, null);

        builder.setPositiveButton(R.string.common_ok, null);

        mDialog = builder.create();
        if (mDialog != null) {
            ListView listView = mDialog.getListView();
            if (listView != null) {
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // ユーザー取得ボタンを押したかどうかをチェック
                        UserInfo info = userInfoList.get(position);
                        // userId 0 marks the placeholder. Removing it before fetching keeps a
                        // single placeholder, since appendUsers adds a new one if IDs remain.
                        if (info.userId == 0) {
                            // ボタンを削除
                            userInfoList.remove(position);
                            mAdapter.notifyDataSetChanged();

                            // 次のスタートポジションを取得
                            int nextStartPos = (int) info.createdAt;

                            Logger.debug("new lookup [" + nextStartPos + "], [" + position + "]");

                            // 次を取得する
                            doLookup(nextStartPos);

                        } else {
                            // ユーザー画面を表示する
                            mActivity.showUser(info.screenName, true);
                        }
                    }
                });
            }
            mDialog.show();
        }
    }

    private void showProgressDialogIfNotShowing() {
        // Reuses an existing dialog, so the calls from show() and from each lookup subscription
        // don't stack dialogs.
        if (mProgressDialog == null) {
            mProgressDialog = StringResources.showProgressDialog(mActivity, "Loading...", false);
        }
    }

    private void closeProgressDialog() {
        StringResources.dismissDialog(mProgressDialog);

        // Cleared so that the next showProgressDialogIfNotShowing creates a fresh dialog.
        mProgressDialog = null;
    }

    /**
     * Entry point: resolves the account, shows progress, loads the ID set and starts paging at
     * index 0.
     */
    public final void show() {
        final ShowNoRetweetUsersPresenter that = this;

        accountId = AccountUtil.getMainAccountId(mActivity);
        final NoRetweetsIdsManager manager = AppCache.getNoRetweetsIdsManager(accountId);

        showProgressDialogIfNotShowing();
        manager.load(mActivity, accountId, true, new NoRetweetsIdsManager.OnLoadedListener() {
            @Override
            public void onLoaded(boolean result) {
                Logger.info("loadNoRetweetsIds: onLoaded[" + result + "]");

                if (result) {
                    final HashSet<Long> hash = manager.getRawHash();

                    // Nothing to look up, so the user gets a toast and only the progress dialog
                    // opened above is dismissed.
                    if (hash.size() == 0) {
                        Toast.makeText(that.mActivity, "no users", Toast.LENGTH_SHORT).show();

                        StringResources.dismissDialog(that.mProgressDialog);
                    } else {
                        noRetweetUserIds = new long[hash.size()];

                        // noRetweetUserIds を作成
                        int index = 0;
                        // Copies in the set's iteration order; pages are cut from this order.
                        for (Long userId : hash) {
                            noRetweetUserIds[index] = userId;
                            index++;
                        }

                        // ユーザー情報を取得
                        doLookup(0);
                    }
                } else {
                    // On a failed load, only the progress dialog is dismissed.
                    StringResources.dismissDialog(that.mProgressDialog);
                }
            }
        });
    }

    public static final Companion Companion = new Companion();

    /**
     * Has no members; the single instance is exposed through the Companion field.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
