/*
 * Pages through the lists a target user belongs to and collects their ids into a long array. It
 * also records request timing on the fragment. Back on the UI thread, it stores the ids on the
 * fragment and opens the list select-and-add menu for that user. A progress dialog is shown in
 * onPreExecute and closed in onPostExecuteWithContextFragment.
 */
package com.fennoria.timeline_fragment.timeline.usecase;

import android.content.Context;

import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment;
import com.fennoria.timeline_fragment.MyFragmentImpl;

import java.util.ArrayList;

import jp.quasatro.util.MyLog;

import twitter4j.PagableResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;
import twitter4j.UserList;

public class UserListOwnershipsLoadTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, long[], MyFragmentImpl> {

    public final User mTargetUser;

    public UserListOwnershipsLoadTask(MyFragmentImpl fragment, User targetUser) {
        super(fragment);

        mTargetUser = targetUser;
    }

    @Override
    public long[] doInBackgroundWithInstanceFragment(Twitter twitter, MyFragmentImpl fragment, String... strings) throws TwitterException {
        long startTime = System.currentTimeMillis();
        ArrayList<Long> idList = new ArrayList<Long>();
        // A cursor of -1 asks for the first page.
        long cursor = -1;
        do {
            MyLog.ii("getUserListMemberships[" + mTargetUser.getScreenName() + "] cursor[" + cursor + "]");
            // The true flag asks Twitter4J to keep only lists owned by the authenticating user.
            // Each page's list ids are appended in the order returned.
            final PagableResponseList<UserList> responseList = twitter.getUserListMemberships(mTargetUser.getId(), cursor, true);
            for (UserList userList : responseList) {
                idList.add(userList.getId());
            }
            cursor = responseList.getNextCursor();
            MyLog.ii(" getUserListMemberships, updated cursor[" + cursor + "]");
        } while (0 < cursor);
        // The recorded time spans every page, from before the first request to after the last.
        fragment.setLastTwitterRequestProfile("getUserListMemberships", startTime, false);

        long[] result = new long[idList.size()];
        for (int i = 0; i < idList.size(); i++) {
            result[i] = idList.get(i);
        }

        return result;
    }

    @Override
    public void onPostExecuteWithContextFragment(long[] response, Context context, MyFragmentImpl fragment) {
        myCloseProgressDialog();
        // A null result is treated as a failed load and only shows the common error toast.
        if (response == null) {
            showCommonTwitterErrorMessageToast();
        } else {
            // The ids must be stored before the menu opens, since the menu is built for the same
            // target user.
            fragment.setLastLoadedMembershipsOf(mTargetUser.getId(), response);
            new ListUseCase(fragment).showListSelectAndAddUserMenu(mTargetUser);
        }
    }

    @Override
    public void onPreExecute() {
        myShowProgressDialog(mContextRef.get(), "Loading ownerships...");
        super.onPreExecute();
    }
}
