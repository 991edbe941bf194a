/*
 * Runs one tweet action (Retweet, RemoveRetweet, AddFavorite or RemoveFavorite) on mStatus in the
 * background, then reports the result and updates the owning TimelineFragment's list on the UI
 * thread. doInBackgroundWithInstanceFragment calls the matching twitter method, passes the start
 * time to setLastTwitterRequestProfile and hands the result to saveToDatabaseForCommonAction.
 * onPostExecuteWithContextFragment picks a toast and calls the static reflectToTimeline, which
 * edits mStatusList and mLoadedIdSet before notifying mAdapter. For the two undo actions, a
 * resourceNotFound error counts as already undone in both the database step and the UI step.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.TPAccount;
import com.fennoria.FennoRia;
import com.fennoria.domain.MenuAction;
import com.fennoria.core.data.ListData;
import com.fennoria.core.data.StatusListData;
import com.fennoria.core.util.FavLikeSelector;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import jp.quasatro.a.h;

import twitter4a.TwitterException;
import twitter4a.ah;
import twitter4a.at;

public class CommonActionTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, ah, TimelineFragment>
{
    private final ah mStatus;
    private final MenuAction mAction;
    private final TPAccount mAccount;

    public CommonActionTask(TimelineFragment fragment, ah status, MenuAction action, TPAccount account) {
        // The id passed to the base class is account.userId, or the fragment's pane account id
        // when no account is given.
        super(fragment, (account != null ? account.userId : fragment.getPaneAccountId()));
        mStatus = status;
        mAction = action;
        mAccount = account;
    }

    @Override
    protected ah doInBackgroundWithInstanceFragment(final at twitter, final TimelineFragment fragment, String... params) throws TwitterException {
        ah status = null;

        // A null mStatus ends the task with a null result, so the post step takes its error
        // branch.
        if (mStatus == null) {
            h.d("CommonActionTask: status is null");
            return status;
        }

        try {
            fragment.getFennoRiaActivity().getFirebaseAnalytics().selectContent("/twitter/" + mAction);

            // t is taken before the request so setLastTwitterRequestProfile receives the start
            // time of the call.
            long t = System.currentTimeMillis();
            switch (mAction) {
                case Retweet:
                    status = twitter.retweetStatus(mStatus.getId());
                    fragment.setLastTwitterRequestProfile("retweetStatus", t);
                    break;

                case RemoveRetweet:
                    // When getCurrentUserRetweetId returns anything but -1, that id is sent; at -1
                    // the request falls back to mStatus.getId().
                    if (mStatus.getCurrentUserRetweetId() != -1) {
                        h.e("unRetweetStatus, current_user_retweet.id[" + mStatus.getCurrentUserRetweetId() + "]");
                        status = twitter.unRetweetStatus(mStatus.getCurrentUserRetweetId());
                    } else {
                        h.e("unRetweetStatus, status.id[" + mStatus.getId() + "]");
                        status = twitter.unRetweetStatus(mStatus.getId());
                    }
                    fragment.setLastTwitterRequestProfile("unRetweetStatus", t);
                    break;

                case AddFavorite:
                    status = twitter.createFavorite(mStatus.getId());
                    fragment.setLastTwitterRequestProfile("createFavorite", t);
                    break;

                case RemoveFavorite:
                    status = twitter.destroyFavorite(mStatus.getId());
                    fragment.setLastTwitterRequestProfile("destroyFavorite", t);
                    break;

                // Other actions return null here without touching the database, so the post step
                // reports them through its error branch.
                default:
                    return status;
            }

            // 結果をDBに保存する
            fragment.saveToDatabaseForCommonAction(fragment.getActivity(), status, mAction);
        } catch (TwitterException e) {
            // When the action is not found, no API result exists, so the original mStatus is what
            // gets saved. The exception is rethrown in every case, and the post step checks
            // mTwitterException for the same not-found case.
            switch (mAction) {
                // RT解除、Favorite解除はresourceNotFoundなら解除済みとしてDBに反映する
                case RemoveRetweet:
                case RemoveFavorite:
                    if (e.resourceNotFound()) {
                        fragment.saveToDatabaseForCommonAction(fragment.getActivity(), mStatus, mAction);
                    }
                    break;
                default:
                    break;
            }
            throw e;
        }

        return status;
    }

    @Override
    protected void onPostExecuteWithContextFragment(final ah status, final Context context, final TimelineFragment fragment) {
        // If the fragment is gone or its account changed while the request ran, the task returns
        // without any UI work and without stopping the loading indicator.
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }

        // Everything below runs only when unsetCurrentTask accepts this task.
        if (fragment.unsetCurrentTask(this)) {
            boolean actionIgnored = false;
            switch (mAction) {
                case RemoveRetweet:
                case RemoveFavorite:
                    // actionIgnored marks an undo that failed only because its target was already
                    // gone; it is then reported like a success.
                    if (mTwitterException != null && mTwitterException.resourceNotFound()) {
                        actionIgnored = true;
                    }
                    break;
                default:
                    break;
            }
            // Example: RemoveFavorite failing with not-found gives a null status but actionIgnored
            // true, so the unfavorite toast shows and the list is updated from mStatus.
            if (status != null || actionIgnored) {
                if (context != null) {
                    switch (mAction) {
                        case Retweet:
                            Toast.makeText(context, R.string.retweeted_message, Toast.LENGTH_SHORT).show();
                            break;

                        case RemoveRetweet:
                            Toast.makeText(context, actionIgnored ? R.string.already_deleted_message : R.string.remove_retweeted_message, Toast.LENGTH_SHORT).show();
                            break;

                        case AddFavorite:
                            Toast.makeText(context, FavLikeSelector.favOrLike(R.string.created_favorite_message_favorite), Toast.LENGTH_SHORT).show();
                            break;

                        case RemoveFavorite:
                            Toast.makeText(context, FavLikeSelector.favOrLike(R.string.destroyed_favorite_message_favorite), Toast.LENGTH_SHORT).show();
                            break;

                        default:
                            break;
                    }
                }

                // リスト上のアイコンに反映する
                long tabAccountId = fragment.mTabAccountId;
                // The list is changed only when the action ran as the tab's own account; an action
                // made with another account leaves the displayed list alone.
                if (mAccount == null ||     // タブアカウントの場合（アカウントを特定しない場合）
                    mAccount.userId == tabAccountId) {  // タブアカウントの場合（自分のアカウントで特定の操作をした場合）

                    if (actionIgnored || mAction == MenuAction.RemoveRetweet) {
                        // 解除済み、またはRT解除の場合は元のツイートを反映する
                        reflectToTimeline(fragment, mStatus, mAction);
                    } else {
                        // APIの結果を反映する
                        reflectToTimeline(fragment, status, mAction);
                    }
                }
            } else {
                // With no result and no ignored undo, the 403 duplicate helper gets the first
                // chance to show a message, and the common toast appears only when it returns
                // false.
                if (!showDuplicateRetweetFavoriteErrorMessageIf403(mAction, true)) {
                    // 重複RT or Favorite 以外のエラーは共通のエラーメッセージ
                    showCommonTwitterErrorMessageToast();
                }
            }

            // 回転停止
            FennoRia activity = fragment.getFennoRiaActivity();
            if (activity != null) {
                activity.onFennoRiaPageLoaded();
            }
        }
    }

    /**
     * Any action can be passed in. List edits happen only for actions other than Retweet, and
     * mAdapter is refreshed in every case whenever it is set.
     */
    public static void reflectToTimeline(TimelineFragment fragment, ah statusToReflect, MenuAction action) {
        if (action == MenuAction.Retweet) {
            // RT完了
            h.a("reflectToTimeline: RT完了");
        } else {
            // リスト内の対象ツイートに操作結果を反映する
            int statusIndex = 0;
            // Linear scan over STATUS rows comparing ids. statusIndex ends equal to the size when
            // nothing matched, which is the miss test below; for example, with size 5 and no match
            // the index is 5 and the list is left unchanged.
            for (int m = fragment.mStatusList.size(); statusIndex < m; ++statusIndex) {
                ListData data = fragment.mStatusList.get(statusIndex);
                if (data.type != ListData.Type.STATUS) {
                    continue;
                }
                if (data.getId() == statusToReflect.getId()) {
                    break;  // hit
                }
            }
            if (statusIndex != fragment.mStatusList.size()) {
                // hit
                switch (action) {
                    case RemoveRetweet:
                    // Delete shares the removal path, and the id leaves mLoadedIdSet together with
                    // the row.
                    case Delete:
                        // RT解除、削除なので表示対象から除外する
                        fragment.mStatusList.remove(statusIndex);
                        fragment.mLoadedIdSet.remove(statusToReflect.getId());
                        break;
                    default:
                        // その他なら表示を更新する
                        fragment.mStatusList.set(statusIndex, new StatusListData(statusToReflect.getId(), statusToReflect));
                        break;
                }
            }

            // Favorite解除の場合はFavoriteタブからも除外する
            if (action == MenuAction.RemoveFavorite) {
                // This runs even when no row matched in this list.
                fragment.getFennoRiaActivity().removeFavoriteDataFromFavoriteTab(statusToReflect.getId());
            }
        }

        if (fragment.mAdapter != null) {
            fragment.mAdapter.notifyDataSetChanged();
        }
    }
}
