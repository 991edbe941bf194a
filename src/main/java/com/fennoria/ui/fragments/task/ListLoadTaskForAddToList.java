/*
 * Loads the signed-in account's lists so the target user can be added to one of them. The
 * background step calls getUserLists with the client's own screen name and records request timing
 * on the fragment. The post-execute step keeps only lists owned by the tab account and sorts them
 * in reverse. It stores a copy in fragment.mLastLoadedList and then starts
 * UserListOwnershipsLoadTask for the same target user. A progress dialog is shown in onPreExecute
 * and closed first in onPostExecuteWithContextFragment.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;

import com.fennoria.ui.fragments.MyFragmentImpl;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import jp.quasatro.a.h;

import twitter4a.TwitterException;
import twitter4a.ad;
import twitter4a.at;
import twitter4a.az;
import twitter4a.ba;

public class ListLoadTaskForAddToList extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, ad<ba>, MyFragmentImpl> {
    /**
     * Not used by this task's own calls; it is only handed on to UserListOwnershipsLoadTask.
     */
    private final az mTargetUser;

    public ListLoadTaskForAddToList(MyFragmentImpl fragment, az targetUser) {
        super(fragment);
        this.mTargetUser = targetUser;
    }

    @Override
    protected ad<ba> doInBackgroundWithInstanceFragment(at twitter, MyFragmentImpl fragment, String... params) throws TwitterException {
        // 通信を実行する
        long startMsec = System.currentTimeMillis();

        ad<ba> lists = twitter.getUserLists(twitter.getScreenName()); // 自分のリスト一覧を取得
        fragment.setLastTwitterRequestProfile("getUserLists", startMsec, false);

        return lists;
    }

    @Override
    protected void onPostExecuteWithContextFragment(ad<ba> result, Context context, MyFragmentImpl fragment) {
        myCloseProgressDialog();

        if (result == null) {
            showCommonTwitterErrorMessageToast();
        } else {
            // 指定アカウントの所有リストに絞る
            String screenName = fragment.getTabAccountScreenName();
            if (screenName != null) {
                // The index advances only when nothing is removed, so after remove(i) the element
                // that moved into slot i is checked too. Lists with a null owner are kept.
                for (int i = 0; i < result.size(); ) {
                    ba userList = result.get(i);

                    az owner = userList.getUser();
                    if (owner != null && !screenName.equals(owner.getScreenName())) {
                        result.remove(i);
                    } else {
                        i++;
                    }
                }
            }

            // 降順にソートし直す
            Collections.sort(result, new Comparator<ba>() {
                @Override
                public int compare(ba tweetList, ba tweetList2) {
                    return tweetList2.compareTo(tweetList);
                }
            });

            // The list is sized to the filtered result and filled from it, so the fragment holds
            // its own list of the kept entries.
            fragment.mLastLoadedList = new ArrayList<ba>(result.size());
            fragment.mLastLoadedList.addAll(result);

            h.e("該当ユーザーが含まれているリスト一覧を取得する");
            // Started only on the success path, after mLastLoadedList has been set.
            new UserListOwnershipsLoadTask(fragment, mTargetUser).parallelExecute();
        }
    }

    @Override
    protected void onPreExecute() {
        myShowProgressDialog(mContextRef.get(), "Loading lists...");
        super.onPreExecute();
    }
}
