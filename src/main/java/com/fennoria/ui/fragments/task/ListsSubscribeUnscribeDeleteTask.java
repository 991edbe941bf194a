/*
 * Deletes, unsubscribes from or subscribes to one user list, as chosen by a MenuAction, and then
 * updates the lists tab. The background step logs an analytics event, makes the matching API call
 * with the list's id and records its timing. The post-execute step ignores stale results and shows
 * a toast for the action. For Delete and Unscribe it also removes the first entry whose id matches
 * the returned list from fragment.mStatusList. The activity is told the page is loaded after both
 * success and failure.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.FennoRia;
import com.fennoria.domain.MenuAction;
import com.fennoria.core.data.ListData;
import com.fennoria.core.data.UserlistListData;
import com.fennoria.ui.fragments.ListsTimelineFragment;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import twitter4a.TwitterException;
import twitter4a.at;
import twitter4a.ba;

public class ListsSubscribeUnscribeDeleteTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, ba, ListsTimelineFragment> {
    /**
     * Only its id is sent to the API; the entry removed afterwards is matched by the id of the
     * returned object instead.
     */
    private final ba list;
    private final MenuAction action;

    public ListsSubscribeUnscribeDeleteTask(ListsTimelineFragment fragment, ba list, MenuAction action) {
        super(fragment);
        this.list = list;
        this.action = action;
    }

    @Override
    protected ba doInBackgroundWithInstanceFragment(at twitter, ListsTimelineFragment fragment, String... params) throws TwitterException {
        long startMsec = System.currentTimeMillis();
        ba result = null;

        // Any other MenuAction leaves result null, which the post-execute step reports as a
        // failure.
        switch (action) {
            case Delete:
                fragment.getFennoRiaActivity().getFirebaseAnalytics().selectContent("/twitter/DestroyUserList");
                result = twitter.destroyUserList(list.getId());
                fragment.setLastTwitterRequestProfile("destroyUserList", startMsec);
                break;
            case Unscribe:
                fragment.getFennoRiaActivity().getFirebaseAnalytics().selectContent("/twitter/UnscribeUserList");
                result = twitter.destroyUserListSubscription(list.getId());
                fragment.setLastTwitterRequestProfile("destroyUserListSubscription", startMsec);
                break;
            case Subscribe:
                fragment.getFennoRiaActivity().getFirebaseAnalytics().selectContent("/twitter/SubscribeUserList");
                result = twitter.createUserListSubscription(list.getId());
                fragment.setLastTwitterRequestProfile("createUserListSubscription", startMsec);
                break;
        }
        return result;
    }

    @Override
    protected void onPostExecuteWithContextFragment(ba result, Context context, ListsTimelineFragment fragment) {
        // A dead fragment or a changed account drops the result, and so does unsetCurrentTask
        // returning false, so the tab is touched only by the task it still holds.
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) return;
        if (!fragment.unsetCurrentTask(this)) return;

        if (result == null) {
            // 失敗時
            showCommonTwitterErrorMessageToast();
        } else {
            // 正常
            switch (action) {
                case Delete:
                    Toast.makeText(fragment.getActivity(), R.string.deleted_list, Toast.LENGTH_SHORT).show();
                    break;
                case Unscribe:
                    Toast.makeText(fragment.getActivity(), R.string.unscribed_list, Toast.LENGTH_SHORT).show();
                    break;
                case Subscribe:
                    Toast.makeText(fragment.getActivity(), R.string.subscribed_list, Toast.LENGTH_SHORT).show();
                    break;
            }

            // 削除・購読解除したリストを一覧から削除する
            if (action != MenuAction.Subscribe) {
                int count = fragment.mStatusList.size();
                for (int i = 0; i < count; i++) {
                    ListData listData = fragment.mStatusList.get(i);
                    // The cast is reached only for LIST entries, because && short-circuits.
                    if (listData.type == ListData.Type.LIST &&
                        ((UserlistListData)listData).list.getId() == result.getId())
                    {
                        // Breaking right after the remove stops at the first match and keeps the
                        // loop within the count read before the removal.
                        fragment.mStatusList.remove(i);
                        break;
                    }
                }
                // 一覧の更新
                if (fragment.mAdapter != null) {
                    fragment.mAdapter.notifyDataSetChanged();
                }
            }
        }

        // タブ準備更新
        FennoRia activity = fragment.getFennoRiaActivity();
        if (activity != null) {
            activity.onFennoRiaPageLoaded();
        }
    }
}
