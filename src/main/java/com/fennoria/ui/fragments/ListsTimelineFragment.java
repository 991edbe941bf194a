/*
 * Shows the Twitter lists of a tab's account as a scrollable list and builds the tap menu for each
 * list. On activity creation, if nothing is shown yet, a ListsCacheFileLoadTask is started after a
 * short delay. A pull-to-refresh clears the rows and the loaded-id set and starts a
 * UserListsLoadTask, whose results come back through reflectNewUserListDataToList. That method
 * saves the scroll position, calls addNewUserListDataToList to sort, de-duplicate and insert rows,
 * and then restores the position. Tapping a row opens a menu whose entries lead to other screens
 * or to background tasks that subscribe, unsubscribe, delete or set colour labels.
 */
package com.fennoria.ui.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Toast;

import com.b.a.a.a.a_2;
import com.b.a.a.a.e_2;
import com.fennoria.App;
import com.fennoria.MyToolbarListener;
import com.fennoria.R;
import com.fennoria.ScreenNameUser;
import com.fennoria.FennoRia;
import com.fennoria.domain.MenuAction;
import com.fennoria.core.data.ListData;
import com.fennoria.core.data.UserlistListData;
import com.fennoria.core.ui.RecyclerViewUtil;
import com.fennoria.core.util.IconAlertDialogUtil;
import com.fennoria.core.util.IconItem;
import com.fennoria.core.util.IconUtil;
import com.fennoria.core.util.PrefUtil;
import com.fennoria.domain.FuncColor;
import com.fennoria.domain.LabelColor;
import com.fennoria.presenter.ListItemClickMenuManager;
import com.fennoria.presenter.ShowUserTimelinePresenter;
import com.fennoria.ui.ListEditActivity;
import com.fennoria.ui.fragments.task.ListsCacheFileLoadTask;
import com.fennoria.ui.fragments.task.ListsSubscribeUnscribeDeleteTask;
import com.fennoria.ui.fragments.task.SetAllListMemberColorLabelTask;
import com.fennoria.ui.fragments.task.UserListsLoadTask;
import com.fennoria.usecase.AddHomeTabUseCase;
import com.fennoria.util.OAuthUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.quasatro.util.Log;
import jp.quasatro.ui.DialogHelper;

import twitter4a.ResponseList;
import twitter4a.User;
import twitter4a.UserList;

public class ListsTimelineFragment extends TimelineFragment implements SwipeRefreshLayout.OnRefreshListener, MyToolbarListener {

    @Override
    public void onRefresh() {
        // Returns early when the fragment is detached, before any shared state is touched.
        Log.debug("ListsTimelineFragment.onRefresh [" + mPaneTitle + "]");

        if (getActivity() == null) {
            return;
        }

        // clear repository
        mStatusList.clear();
        // The id set must be cleared along with the rows; otherwise every list from the reload
        // would be treated as a duplicate and skipped by addNewUserListDataToList.
        mLoadedIdSet.clear();

        // update-view
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        // Only the two list pane types start a network load; for any other type the refresh just
        // leaves the list empty.
        switch (mPaneInfo.type) {
            case LISTS:
            case LISTS_SUBSCRIPTIONS:
                {
                    UserListsLoadTask task = new UserListsLoadTask(this);
                    task.parallelExecute();
                    // Records the running task as the fragment's current task; the subscribe,
                    // unsubscribe and delete dialogs check the current job before they start a
                    // task.
                    setCurrentTask(task);
                }
                break;
        }
    }

    /**
     * UserList を Twitter から読み込み完了して List に表示する
     */
    public synchronized void reflectNewUserListDataToList(ResponseList<UserList> result) {
        // Synchronized, so two loads finishing together cannot interleave their inserts into
        // mStatusList and mLoadedIdSet. A null result is ignored and leaves the current rows in
        // place.
        if (mAdapter == null) {
            Log.notice("reflectNewUserListDataToList: mAdapter is null");
            return;
        }

        if (result != null) {
            // 現在のポジションを記録
            RecyclerViewUtil.ScrollInfo scrollInfo = RecyclerViewUtil.getScrollInfo(mRecyclerView);

            // **リストに追加**
            addNewUserListDataToList(result, mStatusList.size());

            // UI更新
            if (mAdapter != null) {
                // The scroll position is captured before the insert and restored only after the
                // adapter has been notified, so the restore works against the new row layout.
                mAdapter.notifyDataSetChanged();
            }

            // 前回位置に戻す
            long t0 = System.currentTimeMillis();
            RecyclerViewUtil.restoreScrollPos(getActivity(), mRecyclerView, scrollInfo);
            Log.debugWithElapsed("reflectNewUserListDataToList, restored scroll pos elapsed[{elapsed}ms]", t0);
        }
    }

    /**
     * UserList データをリストに追加
     */
    public void addNewUserListDataToList(List<UserList> result, int position) {
        // Sorts the incoming lists in place and then inserts each new one at consecutive indexes
        // from position, skipping any id already in mLoadedIdSet. The trailing loading spacer is
        // removed first and added back after. An empty result changes nothing.
        long t0 = System.currentTimeMillis();

        int dup=0;

        Log.info("addNewUserListDataToList: result[" + result.size() + "]");

        if (result.size() > 0) {

            // 先にソートしておく
            final String myScreenName = getTabAccountScreenName();
            try {
                Collections.sort(result, new Comparator<UserList>() {
                    @Override
                    public int compare(UserList lhs, UserList rhs) {
                        // 自分のユーザ情報が設定されている場合は、自分の作ったリストを優先する

                        boolean lhsIsMine = false;
                        User lhsUser = lhs.getUser();
                        if (lhsUser != null && myScreenName != null) {
                            if (myScreenName.equals(lhsUser.getScreenName())) {
                                lhsIsMine = true;
                            }
                        }

                        boolean rhsIsMine = false;
                        User rhsUser = rhs.getUser();
                        if (rhsUser != null && myScreenName != null) {
                            if (myScreenName.equals(rhsUser.getScreenName())) {
                                rhsIsMine = true;
                            }
                        }

                        int ret;
                        // Lists owned by the tab account sort before all others (-1 or 1). Within
                        // each group, comparing rhs to lhs reverses UserList's natural order.
                        if (lhsIsMine) {
                            if (rhsIsMine) {
                                ret = rhs.compareTo(lhs);
                            } else {
                                ret = -1;
                            }
                        } else {
                            if (rhsIsMine) {
                                ret = 1;
                            } else {
                                ret = rhs.compareTo(lhs);
                            }
                        }
                        return ret;
                    }
                });
            } catch (IllegalArgumentException e) {
                // sort fails:  java.lang.IllegalArgumentException: Comparison method violates its general contract!
                Log.error(e.getLocalizedMessage(), e);

                // Before rethrowing, each list's owner, id and full name are logged in their
                // current order, so the pair that broke the ordering can be traced. The exception
                // still reaches the caller.
                Log.errorDetail("myScreenName[" + myScreenName + "]");
                for (int i=0; i<result.size(); ++i) {
                    UserList userList = result.get(i);
                    Log.errorDetail("[" + i + "]:[" + userList.getUser() + "][" + userList.getId() + "][" + userList.getFullName() + "]");
                }

                throw e;
            }

            // ダミー読み込み中アイテム削除
            removeLastDummySpacer();
            // Removing the spacer can leave the list shorter than the position the caller computed
            // earlier. For example, 5 rows plus a spacer gives position 6, but only 5 rows remain.
            // Clamping keeps add(position, …) within bounds.
            position = Math.min(position, mStatusList.size());

            for (UserList userList : result) {
                Log.debug("sorted userlist: [" + userList.getId() + "]");
                // A duplicate is counted but does not advance position. For example, with position
                // 5 and ids A, B(dup), C, rows A and C land at indexes 5 and 6.
                if (mLoadedIdSet.contains(userList.getId())) {
                    // 重複
                    Log.debug("addNewUserListDataToList 重複:" + userList.getName());
                    dup ++;
                } else {
                    // 指定位置から順に挿入する
                    mStatusList.add(position, new UserlistListData(userList));
                    mLoadedIdSet.add(userList.getId());
                    position ++;
                }
            }

            // ダミー読み込み中アイテム追加
            addDummySpacer();
        }

        // The log reports the raw result size, the resulting list size and the number of skipped
        // duplicates.
        Log.debugWithElapsed("addNewUserListDataToList loaded: new[" + result.size() + "] size[" + mStatusList.size() + "][" + dup + "] elapsed[{elapsed}ms]", t0);
    }

    private void doShowListSubscribers(UserList list) {
        // Opens the subscriber screen for this list. The list owner's screen name and the list id
        // are passed, and the result comes back to onActivityResult under request code 108.
        Intent intent = FennoRia.createIntent(getActivity(), 19, mPaneInfo.getAccountId());
        intent.putExtra("SCREEN_NAME", list.getUser().getScreenName());
        intent.putExtra("LIST_ID", list.getId());
        startActivityForResult(intent, 108);
    }

    /**
     * Shows a confirmation dialog first. On "yes", if a job is already running, it only shows a
     * toast; otherwise it starts a delete task and records it as the current task.
     */
    protected void doDeleteUserList(final UserList list) {
        // 確認Dialogを表示する
        new DialogHelper.Builder(getActivity())
                .setMessage(R.string.delete_list_confirm_message)
                .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (isCurrentJobRunning()) {
                            Toast.makeText(getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
                        } else {
                            ListsSubscribeUnscribeDeleteTask task = new ListsSubscribeUnscribeDeleteTask(ListsTimelineFragment.this, list, MenuAction.Delete);
                            task.parallelExecute();
                            setCurrentTask(task);
                        }
                    }
                })
                .setNegativeButton(R.string.common_no, null)
                .show();
    }

    protected void doOpenUserList(UserList list) {
        // Opens the list timeline, passing the list id, the list name and the owner's screen name.
        // The result is returned under request code 104.
        Intent intent = FennoRia.createIntent(getActivity(), 6, mPaneInfo.getAccountId());
        intent.putExtra("LIST_ID", list.getId());
        intent.putExtra("LIST_NAME", list.getName());
        intent.putExtra("TARGET_DATA", list.getUser().getScreenName());
        startActivityForResult(intent, 104);
    }

    protected void doShowListMembers(UserList list) {
        // Opens the member screen for this list. The result is returned under request code 107.
        Intent intent = FennoRia.createIntent(getActivity(), 11, mPaneInfo.getAccountId());
        intent.putExtra("SCREEN_NAME", list.getUser().getScreenName());
        intent.putExtra("LIST_ID", list.getId());
        startActivityForResult(intent, 107);
    }

    /**
     * Works like doDeleteUserList but with the Subscribe action and its own confirmation message.
     */
    protected void doSubscribeUserList(final UserList list) {
        // 確認Dialogを表示する
        new DialogHelper.Builder(getActivity())
                .setMessage(R.string.subscribe_list_confirm_message)
                .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (isCurrentJobRunning()) {
                            Toast.makeText(getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
                        } else {
                            ListsSubscribeUnscribeDeleteTask task = new ListsSubscribeUnscribeDeleteTask(ListsTimelineFragment.this, list, MenuAction.Subscribe);
                            task.parallelExecute();
                            setCurrentTask(task);
                        }
                    }
                })
                .setNegativeButton(R.string.common_no, null)
                .show();
    }

    /**
     * Works like doDeleteUserList but with the Unscribe action and its own confirmation message.
     */
    protected void doUnscribeUserList(final UserList list) {
        // 確認Dialogを表示する
        new DialogHelper.Builder(getActivity())
                .setMessage(R.string.unscribe_list_confirm_message)
                .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (isCurrentJobRunning()) {
                            Toast.makeText(getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
                        } else {
                            ListsSubscribeUnscribeDeleteTask task = new ListsSubscribeUnscribeDeleteTask(ListsTimelineFragment.this, list, MenuAction.Unscribe);
                            task.parallelExecute();
                            setCurrentTask(task);
                        }
                    }
                })
                .setNegativeButton(R.string.common_no, null)
                .show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.debug("ListsTimelineFragment.onActivityCreated [" + mPaneTitle + "], mStatusList[" + getStatusListSize() + "]");
        super.onActivityCreated(savedInstanceState);

        // load lists from cache file
        if (mPaneInfo != null && OAuthUtil.getCurrentToken(getActivity()) != null) {
            if (mStatusList.size() == 0) {
                // データ表示がまだ表示されていない場合は読み込み開始する

                // 現在のタブ以外は読み込み開始を遅らせる
                long delayedTime = isCurrentFragment() ? 10 : 300;

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The pane type is read when the runnable runs, after the delay, and only
                        // the two list types start a cache load.
                        switch (mPaneInfo.type) {
                            case LISTS:
                            case LISTS_SUBSCRIPTIONS:
                                ListsCacheFileLoadTask task = new ListsCacheFileLoadTask(ListsTimelineFragment.this, getActivity(), mPaneInfo);
                                task.parallelExecute();
                                break;
                        }
                    }
                }, delayedTime);
            }
        }
        Log.noticeWithElapsed("startupseq[{elapsed}ms] ListsTimelineFragment.onActivityCreated done [" + mPositionInViewPager + "][" + mPaneTitle + "]", App.sStartedAt);
    }

    @Override
    protected void onListItemClickLogic(ListData statusData, View v, int position) {
        // リストの項目をクリック

        switch(statusData.type) {
        // Only LIST rows react to a tap; every other row type is ignored here.
        case LIST:
            onListItemUserListClickLogic(((UserlistListData) statusData).list, v, position);
            break;
        }
    }

    /**
     * UserList がクリックされた
     */
    protected void onListItemUserListClickLogic(final UserList userList, View v, int position) {
        Log.debug("ListsTimelineFragment.onListItemUserListClickLogic[" + position + "]");

        // リストのオーナー
        final User user = userList.getUser();

        // When the list has no owner, no menu is shown at all.
        if (user != null) {
            // リスト名をタイトルに表示する
            final DialogHelper.Builder builder = new DialogHelper.Builder(getActivity());
            builder.setTitle(userList.getFullName());

            // The two lists are kept in parallel: the index of a tapped menu row is looked up in
            // actionList. Every icon added here must therefore be matched by exactly one action
            // added in the same order.
            final ArrayList<IconItem> list = new ArrayList<IconItem>();
            final ArrayList<MenuAction> actionList = new ArrayList<MenuAction>();

            final FragmentActivity activity = getActivity();
            list.add(IconUtil.createIconItem(activity, userList.getName(), a_2.NUMBERED_LIST, FuncColor.view));
            actionList.add(MenuAction.OpenList);
            list.add(IconUtil.createIconItem(activity, R.string.menu_show_list_member, a_2.USERS, FuncColor.view));
            actionList.add(MenuAction.ShowListMembers);
            // リストのサブスクライバーが1以上のときのみメニューを追加する
            if (userList.getSubscriberCount() > 0) {
                list.add(IconUtil.createIconItem(activity, R.string.menu_show_list_subscribers, a_2.USERS, FuncColor.view));
                actionList.add(MenuAction.ShowListSubscribers);
            }
            try {
                String tabAccountScreenName = getTabAccountScreenName();
                // Lists owned by the tab account get Edit and Delete. Other lists get Unscribe if
                // already followed, or Subscribe if not. If the owner's screen name is null, the
                // exception is logged and none of these entries are added, while the rest of the
                // menu is still built.
                if (user.getScreenName().equals(tabAccountScreenName)) {
                    list.add(IconUtil.createIconItem(activity, R.string.menu_list_edit, a_2.PENCIL, FuncColor.twitterAction));
                    actionList.add(MenuAction.Edit);
                    list.add(IconUtil.createIconItem(activity, R.string.menu_list_delete, a_2.TRASH, FuncColor.twitterActionDelete));
                    actionList.add(MenuAction.Delete);
                } else {
                    if (userList.isFollowing()) {
                        list.add(IconUtil.createIconItem(activity, R.string.menu_list_unscribe, a_2.STAR_EMPTY, FuncColor.twitterActionDelete));
                        actionList.add(MenuAction.Unscribe);
                    } else {
                        list.add(IconUtil.createIconItem(activity, R.string.menu_list_subscribe, a_2.STAR, FuncColor.twitterAction));
                        actionList.add(MenuAction.Subscribe);
                    }
                }
            } catch (Exception e) {
                Log.logException(e);
            }
            ListItemClickMenuManager presenter = new ListItemClickMenuManager(this);
            // addUserMenu is given both the icon list and the action list, so any entries it adds
            // must stay paired by index.
            presenter.addUserMenu(activity, list, actionList, user, presenter.getUserMenuRightIconClickListener());
            // Share, Add to Home and the colour-label entry are always appended last, after any
            // user entries.
            list.add(IconUtil.createIconItem(activity, R.string.menu_share_lists, a_2.SHARE, FuncColor.share));
            actionList.add(MenuAction.Share);
            list.add(IconUtil.createIconItem(getActivity(), R.string.menu_add_user_list_to_home, a_2.ADD_TO_LIST, FuncColor.config));
            actionList.add(MenuAction.AddUserListToHome);
            // 色分け機能設定
            list.add(IconUtil.createIconItem(activity, R.string.menu_set_all_color_label, a_2.LAYOUT, 0xFF009944));
            actionList.add(MenuAction.SetColorLabel);

            // アイテムがクリックされたときの処理
            final DialogInterface.OnClickListener onClickItemListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // Maps the tapped row index back to its action through the parallel
                    // actionList.
                    MenuAction action = actionList.get(item);
                    switch (action) {
                    case User:
                        new ShowUserTimelinePresenter(ListsTimelineFragment.this).showUserTimeline(new ScreenNameUser(user));
                        break;

                    case Edit:
                        {
                            Intent intent = new Intent(getActivity(), ListEditActivity.class);
                            intent.putExtra("TARGET_LIST_ID", userList.getId());
                            startActivityForResult(intent, 106);
                        }
                        break;

                    case Delete:
                        doDeleteUserList(userList);
                        break;
                    case OpenList:
                        doOpenUserList(userList);
                        break;
                    case ShowListMembers:
                        doShowListMembers(userList);
                        break;
                    case ShowListSubscribers:
                        doShowListSubscribers(userList);
                        break;
                    case Subscribe:
                        doSubscribeUserList(userList);
                        break;
                    case Unscribe:
                        doUnscribeUserList(userList);
                        break;
                    case Share:
                        // The share link is built by prefixing the Twitter site to the list's URI
                        // path and opening it in an external browser.
                        getFennoRiaActivity().openExternalBrowser("https://twitter.com" + userList.getURI().toString());
                        break;
                    case AddUserListToHome:
                        // The list is added as a home tab, passing -1 as the position argument.
                        new AddHomeTabUseCase(getFennoRiaActivity()).addUserListToHome(userList, -1);
                        break;
                    case SetColorLabel:
                        showColorLabelSettingForAllListMember(userList);
                        break;
                    default:
                        break;
                    }
                    // After any action, including unknown ones, the menu dialog is closed.
                    safeCloseCurrentDialog();
                }
            };

            builder.setAdapter(IconAlertDialogUtil.createAdapter(getActivity(), list, onClickItemListener), onClickItemListener);

            final DialogHelper dialog = builder.create();

            dialog.show();

            // The dialog is stored as the current dialog so that safeCloseCurrentDialog can close
            // it later.
            setCurrentDialog(dialog);
        }
    }

    /**
     * A null colorInfo means all colour labels are removed; the message then omits a colour name.
     * On OK, a task is started for the list id with that colorInfo, which may be null. This task
     * is not recorded as the current task.
     */
    protected void showColorLabelConfirmDialog(final UserList list, final LabelColor.ColorInfo colorInfo) {
        final FragmentActivity activity = getActivity();
        final SharedPreferences pref = PrefUtil.getSharedPreferences(activity);

        final String message;
        if (colorInfo == null) {
            message = getString(R.string.cancel_all_color_labels_in_list, "" + list.getMemberCount());
        } else {
            message = getString(R.string.set_all_color_labels_in_list, "" + list.getMemberCount(), colorInfo.getColorName(activity, pref));
        }

        // 確認Dialogを表示する
        new DialogHelper.Builder(getActivity())
                .setTitle(list.getFullName())
                .setMessageText(message)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        SetAllListMemberColorLabelTask task = new SetAllListMemberColorLabelTask(ListsTimelineFragment.this, colorInfo, list.getId());
                        task.parallelExecute();
                    }
                })
                .setNegativeButton(R.string.common_cancel, null)
                .show();
    }

    /**
     * Row 0 is the cancel-label entry. Each following row shows one colour from
     * LabelColor.getAllColorInfo() in array order.
     */
    protected void showColorLabelSettingForAllListMember(final UserList list) {

        // リスト名をタイトルに表示する
        final DialogHelper.Builder builder = new DialogHelper.Builder(getActivity());
        builder.setTitle(list.getFullName());

        final ArrayList<IconItem> items = new ArrayList<>();

        // 項目を追加する
        final FragmentActivity activity = getActivity();
        items.add(IconUtil.createIconItem(activity, R.string.menu_cancel_color_label_short, e_2.STOP, 0));
        SharedPreferences pref = PrefUtil.getSharedPreferences(activity);
        final LabelColor.ColorInfo[] colors = LabelColor.getAllColorInfo();
        for (LabelColor.ColorInfo info : colors) {
            items.add(IconUtil.createIconItem(activity, info.getColorName(activity, pref), e_2.STOP, info.getColor()));
        }

        // アイテム表示
        builder.setAdapter(IconAlertDialogUtil.createAdapter(activity, items), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                if (item == 0) {
                    showColorLabelConfirmDialog(list, null);
                    return;
                }

                // Rows after 0 are shifted by one. For example, tapping row 3 selects colors[2].
                final LabelColor.ColorInfo colorInfo = colors[item - 1];
                showColorLabelConfirmDialog(list, colorInfo);
            }
        });

        builder.create().show();
    }
}
