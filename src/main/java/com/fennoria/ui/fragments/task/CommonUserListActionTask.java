/*
 * Adds the user mTargetUserId to the list mTargetListId, or removes them from it, with a progress
 * dialog shown while the request runs. After a non-null result, the post step shows a toast and
 * updates the fragment's cached memberships for that user through getLastLoadedMembershipsOf and
 * setLastLoadedMembershipsOf. On removal it also drops the user's rows, and in every success case
 * it replaces matching entries in mLastLoadedList with the returned list. The cached array is not
 * edited in place: a new array is built and set, and nothing happens when no cache exists.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.FennoRia;
import com.fennoria.domain.MenuAction;
import com.fennoria.ui.fragments.MyFragmentImpl;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import java.util.Arrays;

import jp.quasatro.a.h;

import twitter4a.TwitterException;
import twitter4a.at;
import twitter4a.ba;

public class CommonUserListActionTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, ba, MyFragmentImpl> {

    private final MenuAction mAction;
    private final long mTargetUserId;
    private final long mTargetListId;

    public CommonUserListActionTask(final MyFragmentImpl fragment, final long listId, final long userId, final MenuAction action) {
        super(fragment);
        mTargetListId = listId;
        mTargetUserId = userId;
        mAction = action;
    }

    private void addLastLoadedMembershipsOf(MyFragmentImpl fragment) {
        // 直前に読み込んだリスト所属情報に「リストに追加した」情報を複製する
        long[] membershipLists = fragment.getLastLoadedMembershipsOf(mTargetUserId);
        if (membershipLists != null) {

            // The copy is one slot longer so the new id fits at the end; for example, {10, 20}
            // plus 30 becomes {10, 20, 30}.
            long[] newLists = new long[membershipLists.length + 1];

            for (int i=0;i<membershipLists.length;++i) {
                // If the id is already present, the copy is abandoned and the cache stays as it
                // was, so a repeated add does not append the id twice.
                if (membershipLists[i] == mTargetListId) {
                    // 既存
                    h.g("already added");
                    return;
                } else {
                    newLists[i] = membershipLists[i];
                }
            }

            newLists[newLists.length - 1] = mTargetListId;

            fragment.setLastLoadedMembershipsOf(mTargetUserId, newLists);
        }
    }

    /**
     * Builds a copy without mTargetListId, e.g. {10, 20, 30} minus 20 becomes {10, 30}. Every
     * occurrence of the target id is dropped; if it is absent, the copy equals the cache.
     */
    private void removeLastLoadedMembershipsOf(MyFragmentImpl fragment) {
        // 直前に読み込んだリスト所属情報に「リストを解除した」情報を複製して削除する
        long[] membershipLists = fragment.getLastLoadedMembershipsOf(mTargetUserId);
        if (membershipLists != null) {
            long[] newLists = new long[membershipLists.length];

            int newLen = 0;
            for (long listId : membershipLists) {
                if (listId == mTargetListId) {
                    // 既存データの場合は削除
                    h.e("already added, skip to remove");
                } else {
                    // 既存
                    newLists[newLen] = listId;
                    ++newLen;
                }
            }

            // copyOf trims the unused tail, so the stored array holds exactly the kept ids.
            fragment.setLastLoadedMembershipsOf(mTargetUserId, Arrays.copyOf(newLists, newLen));
        }
    }

    @Override
    protected ba doInBackgroundWithInstanceFragment(final at twitter, final MyFragmentImpl fragment, final String... params) throws TwitterException {
        ba userList = null;

        long t = System.currentTimeMillis();
        // Each case sends its own fixed analytics path; any other action sends nothing and returns
        // null.
        switch (mAction) {
            case AddToList:
                // メンバーを追加する
                fragment.getFennoRiaActivity().getFirebaseAnalytics().selectContent("/twitter/CreateUserListMember");
                h.a("CommonUserListActionTask, AddMember: listId["+mTargetListId+"], userId["+mTargetUserId+"]");
                userList = twitter.createUserListMember(mTargetListId, mTargetUserId);
                fragment.setLastTwitterRequestProfile("createUserListMember", t);
                break;

            case DestroyFromList:
                // メンバーから削除する
                fragment.getFennoRiaActivity().getFirebaseAnalytics().selectContent("/twitter/DestroyUserListMember");
                h.a("CommonUserListActionTask, DestroyMember: listId["+mTargetListId+"], userId["+mTargetUserId+"]");
                userList = twitter.destroyUserListMember(mTargetListId, mTargetUserId);
                fragment.setLastTwitterRequestProfile("destroyUserListMember", t);
                break;

            default:
                break;
        }

        return userList;
    }

    @Override
    protected void onPostExecuteWithContextFragment(final ba userList, final Context context, final MyFragmentImpl fragment) {
        // The member count logs as null when the request gave no result.
        h.a("CommonUserListActionTask.onPostExecute: ["+mAction+"]["+(userList==null ? null : userList.getMemberCount())+"]");

        // 非同期処理中のダイアログを閉じる
        myCloseProgressDialog();

        // The dialog opened in onPreExecute is closed before unsetCurrentTask is checked, so it
        // closes even when this task is no longer the fragment's current one.
        if (fragment.unsetCurrentTask(this)) {
            if (userList != null) {
                switch (mAction) {
                    case AddToList:
                        Toast.makeText(context, R.string.list_member_added, Toast.LENGTH_SHORT).show();
                        // Cached memberships change only after a non-null result, so a failed
                        // request leaves the cache untouched.
                        addLastLoadedMembershipsOf(fragment);
                        break;

                    case DestroyFromList:
                        // リスト所属情報を更新する
                        Toast.makeText(context, R.string.list_member_destroyed, Toast.LENGTH_SHORT).show();
                        fragment.deleteFromStatusList(mTargetUserId);
                        removeLastLoadedMembershipsOf(fragment);
                        break;

                    default:
                        // その他の操作では何もしない
                        break;
                }

                // 結果をlistに反映する
                if (fragment.mLastLoadedList != null) {
                    // Every entry whose id matches the returned list is replaced by the response
                    // object, not only the first match.
                    for (int i = 0; i< fragment.mLastLoadedList.size(); ++i) {
                        if (fragment.mLastLoadedList.get(i).getId() == userList.getId()) {
                            fragment.mLastLoadedList.set(i, userList);
                        }
                    }
                }
            } else {
                showCommonTwitterErrorMessageToast();
            }

            FennoRia activity = fragment.getFennoRiaActivity();
            if (activity != null) {
                activity.onFennoRiaPageLoaded();
            }
        }
    }

    @Override
    protected void onPreExecute() {
        // The context is read before the base onPreExecute runs, and the dialog text is a fixed
        // string rather than a resource.
        Context context = mContextRef.get();
        myShowProgressDialog(context, "Loading...");
        super.onPreExecute();
    }
}
