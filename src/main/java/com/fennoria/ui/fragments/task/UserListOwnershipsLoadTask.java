/*
 * Collects the IDs of every list the target user is a member of, reading all cursor pages in the
 * background while a progress dialog is shown. The IDs are stored on the fragment for that user,
 * and then the select-and-add-to-list menu opens. A null result means the load failed and only
 * shows the error toast.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.support.annotation.NonNull;

import com.fennoria.ui.fragments.MyFragmentImpl;
import com.fennoria.usecase.ListUseCase;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import java.util.ArrayList;

import jp.quasatro.util.MyLog;

import twitter4a.PagableResponseList;
import twitter4a.Twitter;
import twitter4a.TwitterException;
import twitter4a.User;
import twitter4a.UserList;

public class UserListOwnershipsLoadTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, long[], MyFragmentImpl> {

    private final User mTargetUser;

    public UserListOwnershipsLoadTask(MyFragmentImpl f, User targetUser) {
        super(f);
        mTargetUser = targetUser;
    }

    @Override
    protected long[] doInBackgroundWithInstanceFragment(@NonNull Twitter twitter, @NonNull MyFragmentImpl f, @NonNull String... params) throws TwitterException {
        long triedMillis = System.currentTimeMillis();

        ArrayList<Long> listIdList = new ArrayList<>();
        PagableResponseList<UserList> userListMemberships;
        // A cursor of -1 asks for the first page. The loop stops when the next cursor is 0 or
        // less. For example, if the pages return next cursors 42 and then 0, two requests are
        // made.
        long cursor = -1;
        do {
            MyLog.trace("getUserListMemberships[" + mTargetUser.getScreenName() + "] cursor[" + cursor + "]");
            userListMemberships = twitter.getUserListMemberships(mTargetUser.getId(),
                    cursor,
                    true
            );
            for (UserList item : userListMemberships) {
                listIdList.add(item.getId());
            }
            cursor = userListMemberships.getNextCursor();
            MyLog.trace(" getUserListMemberships, updated cursor[" + cursor + "]");
        } while (cursor > 0);
        // The profile is recorded once, after all pages, with the start time of the first request.
        f.setLastTwitterRequestProfile("getUserListMemberships", triedMillis, false);

        // The IDs are copied into a primitive array. With no memberships the array has length
        // zero, which is not null, so the menu still opens.
        long[] result_uids = new long[listIdList.size()];
        for (int i = 0; i < listIdList.size(); ++i) {
            result_uids[i] = listIdList.get(i);
        }
        return result_uids;
    }

    @Override
    protected void onPostExecuteWithContextFragment(long[] result_uids, @NonNull Context context, @NonNull MyFragmentImpl f) {
        // The dialog is closed before the null check, so it closes on both success and failure.
        myCloseProgressDialog();

        if (result_uids == null) {
            showCommonTwitterErrorMessageToast();
            return;
        }

        f.setLastLoadedMembershipsOf(mTargetUser.getId(), result_uids);

        // リストメンバーシップが読み込まれたらすぐにAddToList画面を表示する
        new ListUseCase(f).showListSelectAndAddUserMenu(mTargetUser);
    }

    @Override
    protected void onPreExecute() {
        // The dialog opens on the context held by mContextRef before the base pre-execute step
        // runs.
        myShowProgressDialog(mContextRef.get(), "Loading ownerships...");
        super.onPreExecute();
    }
}
