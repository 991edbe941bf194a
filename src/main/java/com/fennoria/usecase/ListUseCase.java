/*
 * Adds a user to, or removes a user from, lists, using caches kept on the fragment. addToList
 * works out what is missing: with no cached lists it starts ListLoadTaskForAddToList; with stale
 * or absent membership data for the user it starts UserListOwnershipsLoadTask; otherwise it shows
 * the selection menu. In that menu, a list that already holds the user leads to a removal
 * confirmation, any other list to an add task, and the positive button to the list editor. Add and
 * remove tasks run in parallel and are registered through fragment.setCurrentTask.
 */
package com.fennoria.usecase;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.domain.MenuAction;
import com.fennoria.core.util.IconAlertDialogUtil;
import com.fennoria.core.util.IconUtil;
import com.fennoria.ui.ListEditActivity;
import com.fennoria.ui.fragments.MyFragmentImpl;
import com.fennoria.ui.fragments.task.CommonUserListActionTask;
import com.fennoria.ui.fragments.task.ListLoadTaskForAddToList;
import com.fennoria.ui.fragments.task.UserListOwnershipsLoadTask;

import java.util.ArrayList;
import java.util.List;

import jp.quasatro.util.Log;
import jp.quasatro.ui.DialogHelper;

import twitter4a.User;
import twitter4a.UserList;

public class ListUseCase {
    /**
     * Supplies the activity, strings and pane info, and holds the shared caches mLastLoadedList,
     * mLastLoadedMembershipsOf and mLastMembershipsLoadedTime.
     */
    private final MyFragmentImpl fragment;

    public ListUseCase(MyFragmentImpl fragment) {
        this.fragment = fragment;
    }

    /**
     * Tests whether id is among ownedListIds by linear scan; an empty array gives false, and ids
     * {10, 42} with id 42 give true.
     */
    private boolean isAlreadyOwnedUser(final long[] ownedListIds, final long id) {
        boolean alreadyOwnedList = false;
        for (long ownedId : ownedListIds) {
            if (ownedId == id) {
                alreadyOwnedList = true;
                break;
            }
        }
        return alreadyOwnedList;
    }

    /**
     * Removal needs a second confirmation: Yes runs DestroyFromList for this list and user in
     * parallel and makes it the fragment's current task, while Cancel does nothing.
     */
    private void showRemoveFromListConfirmDialog(final UserList list, final User user) {
        FragmentActivity activity = fragment.getActivity();
        DialogHelper.Builder builder = new DialogHelper.Builder(activity);
        builder.setMessage(fragment.getString(R.string.remove_from_list_confirm,
                user.getScreenName(),
                list.getName()));
        builder.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CommonUserListActionTask task = new CommonUserListActionTask(fragment, list.getId(), user.getId(), MenuAction.DestroyFromList);
                task.parallelExecute();
                fragment.setCurrentTask(task);
            }
        })
                .setNegativeButton(R.string.common_cancel, null)
                .show();
    }

    public void addToList(final User user) {
        Log.debugWithCaller("");

        // A null user returns before any loading starts.
        if (user == null) {
            return;
        }

        // Without cached lists, only the loader task is started with the user; this call does not
        // show the menu in that case.
        if (fragment.mLastLoadedList == null) {
            // リストの取得
            Log.debugWithCaller("リスト一覧を取得する");
            new ListLoadTaskForAddToList(fragment, user).parallelExecute();
        } else {
            // 所属リストの取得
            if (fragment.mLastLoadedMembershipsOf == null) {
                Log.warnWithCaller("mLastLoadedMembershipsOf is null");
                return;
            }

            Log.debugWithCaller("time[" + fragment.mLastMembershipsLoadedTime + "], [" + System.currentTimeMillis() + "]");
            // Membership data older than 300000 ms is discarded: loaded at 1,000,000 and checked
            // at 1,300,001 it is cleared, but checked at 1,300,000 it is kept. Clearing empties
            // the whole map, not just this user's entry, and sets the time to -1.
            if (fragment.mLastMembershipsLoadedTime + 300000L < System.currentTimeMillis()) {
                Log.debugWithCaller(" clear lastLoadedMembershipsOf");
                fragment.mLastLoadedMembershipsOf.clear();
                fragment.mLastMembershipsLoadedTime = -1;
            }

            // A missing entry for the user, including one just cleared above, triggers a reload of
            // the lists containing that user instead of the menu.
            long[] membershipLists = fragment.mLastLoadedMembershipsOf.get(user.getId());
            if (membershipLists == null) {
                // 該当ユーザーが含まれているリスト一覧を取得する
                Log.debugWithCaller("該当ユーザーが含まれているリスト一覧を取得する");
                new UserListOwnershipsLoadTask(fragment, user).parallelExecute();
            } else {
                // リスト一覧および該当ユーザーが含まれているリスト一覧があるので表示する
                Log.debugWithCaller("リスト一覧および該当ユーザーが含まれているリスト一覧があるので表示する");
                showListSelectAndAddUserMenu(fragment.mLastLoadedList, user, membershipLists);
            }
        }
    }

    // ユーザーのリストからの削除メニュー表示
    public void confirmDestroyFromList(final User user) {
        new DialogHelper.Builder(fragment.getActivity())
                .setTitle("@" + user.getScreenName())
                .setMessage(R.string.destroy_from_list_confirm_message)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only one job at a time: while one is running, the tap shows a toast and
                        // nothing starts.
                        if (fragment.isCurrentJobRunning()) {
                            Toast.makeText(fragment.getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The list comes from the pane's LIST_ID param, which must be a decimal
                        // long, or Long.parseLong throws.
                        long listId = Long.parseLong(fragment.mPaneInfo.getParam("LIST_ID"));
                        CommonUserListActionTask task = new CommonUserListActionTask(fragment, listId, user.getId(), MenuAction.DestroyFromList);
                        task.parallelExecute();
                        fragment.setCurrentTask(task);
                    }
                })
                .setNegativeButton(R.string.common_cancel, null)
                .show();
    }

    // ユーザーをリストに追加メニュー表示
    protected void showListSelectAndAddUserMenu(final List<UserList> lists, final User user, final long[]userOwnedListIds) {
        final Activity activity = fragment.getActivity();
        // getActivity() is null when the fragment is not attached; then no menu is built.
        if( activity == null ) {
            return;
        }

        Log.debugWithCaller("lists["+ lists.size()+"], user["+ user.getScreenName()+"]["+ user.getId()+"], owned ids["+ userOwnedListIds.length+"]");

        final DialogHelper.Builder builder = new DialogHelper.Builder(activity);
        builder.setTitle("@"+ user.getScreenName());

        // リスト選択メニュー
        final ArrayList items = new ArrayList<>();

        // Row 0 is a header item, so dialog positions are one ahead of indexes into lists.
        items.add(IconUtil.createIconItem(activity,
                R.string.select_list_to_add_the_member,
                com.b.a.a.a.a_2.INFO));

        // リスト一覧
        for (final UserList list : lists) {
            // Public and non-public lists get different icon colors, and a list that already
            // contains the user gets the CHECK icon instead of NUMBERED_LIST.
            final int listIconColor = list.isPublic() ? -7303024 : -48060;

            // 既に登録済みのリストだけ別表示
            com.b.a.a.a.a_2 iconType = com.b.a.a.a.a_2.NUMBERED_LIST;
            if (isAlreadyOwnedUser(userOwnedListIds, list.getId())) {
                iconType = com.b.a.a.a.a_2.CHECK;
            }

            items.add(
                    IconUtil.createIconItem(activity,
                            list.getName() + " (" + list.getMemberCount() + ")",
                            iconType,
                            listIconColor) );
        }

        builder.setAdapter(IconAlertDialogUtil.createAdapter(fragment.getActivity(), items)
                , new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                // Position 0 is the header and is ignored; otherwise position p maps to
                // lists.get(p - 1), so position 3 is lists.get(2).
                if (position == 0) {
                    // 先頭行は無視
                    return;
                }
                UserList selectedList = lists.get(position-1);
                // Membership decides the action: a list that already holds the user offers
                // removal, and any other list gets the user added at once, without confirmation.
                if (isAlreadyOwnedUser(userOwnedListIds, selectedList.getId())) {
                    // 所属リストから削除
                    showRemoveFromListConfirmDialog(selectedList, user);
                } else {
                    // リストへ追加
                    CommonUserListActionTask task = new CommonUserListActionTask(fragment, selectedList.getId(), user.getId(), MenuAction.AddToList);
                    task.parallelExecute();
                    fragment.setCurrentTask(task);
                }
            }
        });

        builder.setPositiveButton(R.string.menu_create_list
                , new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // リスト追加
                Intent intent = new Intent(activity, ListEditActivity.class);
                // ListEditActivity is started with TARGET_LIST_ID -1 and the pane's account id
                // under request code 207, and the user's id is then stored in mUserIdForAddList.
                intent.putExtra("TARGET_LIST_ID", -1L);
                intent.putExtra("ACCOUNT_ID", fragment.mPaneInfo.getAccountId());
                fragment.startActivityForResult(intent, 207);
                fragment.mUserIdForAddList = user.getId();
            }
        });
        builder.setNegativeButton(R.string.common_cancel, null);
        builder.create().show();
    }

    // リストへの追加
    public void showListSelectAndAddUserMenu(final User user) {
        // Shows the menu from cached data only when the memberships map exists, and otherwise does
        // nothing; the user's cached membership ids go straight to the three-argument overload.
        if (fragment.mLastLoadedMembershipsOf != null) {
            long[] userOwnedLists = fragment.mLastLoadedMembershipsOf.get(user.getId());
            showListSelectAndAddUserMenu(fragment.mLastLoadedList, user, userOwnedLists);
        }

    }
}
