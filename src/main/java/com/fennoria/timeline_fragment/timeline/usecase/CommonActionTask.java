/*
 * Runs retweet, un-retweet, favorite or unfavorite for one status through Twitter4J in the
 * background. On success, it saves the returned status through the fragment. On a not-found error
 * for a remove action, it saves the original status before rethrowing. Afterwards,
 * onPostExecuteWithContextFragment shows a toast. It treats a not-found remove as already done,
 * and updates the timeline through Companion.reflectToTimeline only when the acting account
 * matches the tab's. reflectToTimeline replaces or removes the matching status row in the
 * fragment's list, then refreshes the adapter.
 */
package com.fennoria.timeline_fragment.timeline.usecase;

import android.content.Context;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.fennoria.common.FirebaseAnalyticsCompat;
import com.fennoria.domain.MenuAction;
import com.fennoria.core.FennoRiaInterface;
import com.fennoria.core.util.FavLikeSelector;
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment;
import com.fennoria.db_api.listdata.ListData;
import com.fennoria.core_tw.listdata.StatusListData;
import com.fennoria.domain.AccountId;
import com.fennoria.domain.TPAccount;
import com.fennoria.timeline_fragment.R;
import com.fennoria.timeline_fragment.timeline.TimelineFragment;

import java.util.Objects;

import jp.quasatro.util.MyLog;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public final class CommonActionTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, Status, TimelineFragment> {
    /**
     * Single shared instance that holds reflectToTimeline, so it can also be called without a
     * task.
     */
    public static final Companion Companion = new Companion();

    public final Status mStatus;
    public final MenuAction mAction;
    public final TPAccount mAccount;
    public final FirebaseAnalyticsCompat firebaseAnalytics;

    public CommonActionTask(TimelineFragment f, Status status, MenuAction action, TPAccount tpAccount, FirebaseAnalyticsCompat firebaseAnalytics) {
        super(f, accountIdOf(f, tpAccount));
        mStatus = status;
        mAction = action;
        mAccount = tpAccount;
        this.firebaseAnalytics = firebaseAnalytics;
    }

    /**
     * Returns tpAccount's id when present. A null tpAccount, or an account with a null id, falls
     * back to the pane's account id.
     */
    private static AccountId accountIdOf(TimelineFragment f, TPAccount tpAccount) {
        // アカウントまたはそのIDが無ければペインのアカウントIDを利用
        AccountId accountId = tpAccount != null ? tpAccount.getAccountId() : null;
        return accountId != null ? accountId : f.getPaneAccountId();
    }

    @Override
    public Status doInBackgroundWithInstanceFragment(Twitter twitter, TimelineFragment f, String... params) {
        Status status = mStatus;
        if (status == null) {
            MyLog.e("CommonActionTask: status is null");
            return null;
        }

        try {
            // The analytics event is logged before the API call, so failed attempts are counted
            // too.
            firebaseAnalytics.selectContent("/twitter/" + mAction);

            String eventName;
            long start = System.currentTimeMillis();
            Status status2;

            switch (this.mAction) {
                case Retweet:
                    status2 = twitter.retweetStatus(status.getId());
                    eventName = "retweetStatus";
                    break;
                case RemoveRetweet:
                    // A value of -1 means no own-retweet id is known, so the original status id is
                    // passed instead.
                    if (status.getCurrentUserRetweetId() != -1) {
                        MyLog.dd("unRetweetStatus, current_user_retweet.id[" + status.getCurrentUserRetweetId() + "]");
                        status2 = twitter.unRetweetStatus(status.getCurrentUserRetweetId());
                    } else {
                        MyLog.dd("unRetweetStatus, status.id[" + status.getId() + "]");
                        status2 = twitter.unRetweetStatus(status.getId());
                    }
                    eventName = "unRetweetStatus";
                    break;
                case AddFavorite:
                    status2 = twitter.createFavorite(status.getId());
                    eventName = "createFavorite";
                    break;
                case RemoveFavorite:
                    status2 = twitter.destroyFavorite(status.getId());
                    eventName = "destroyFavorite";
                    break;
                // Any other action, for example Delete, makes no API call. It returns null, which
                // leads to the failure branch after execution.
                default:
                    return null;
            }
            // Timing and the database save happen only after a successful call.
            f.setLastTwitterRequestProfile(eventName, start);
            f.saveToDatabaseForCommonAction(f.getActivity(), status2, this.mAction);
            return status2;
        } catch (TwitterException e) {
            MenuAction menuAction = this.mAction;
            // For RemoveRetweet and RemoveFavorite, a not-found error still saves the original
            // status, so the database matches the server. The exception is rethrown in every case.
            switch (menuAction) {
                case RemoveRetweet:
                case RemoveFavorite:
                    // 削除アクションの場合で発生した Exception が NOT_FOUND エラーの場合
                    if (e.resourceNotFound()) {
                        // データベース上処理を続行
                        f.saveToDatabaseForCommonAction(f.getActivity(), this.mStatus, this.mAction);
                    }
                    break;
                default:
                    break;
            }
            // sneakyThrow always throws, so this return never completes. The throw form only
            // satisfies the compiler's flow check.
            throw sneakyThrow(e);
        }
    }

    @Override
    public void onPostExecuteWithContextFragment(Status result, Context context, TimelineFragment f) {
        // Results are dropped when the fragment is gone or the Twitter user changed. They are also
        // dropped when this task is no longer the fragment's current task.
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }

        if (!f.unsetCurrentTask(this)) {
            return;
        }

        // 取り消し系のアクションで対象が見つからなかった場合は「すでに削除済み」として扱う
        boolean alreadyDeleted = false;
        switch (mAction) {
            case RemoveRetweet:
            case RemoveFavorite:
                // Example: unfavoriting a tweet the server no longer has as a favorite gives a
                // not-found error. The result is null, but alreadyDeleted is true, so the success
                // path still runs.
                if (mTwitterException != null && mTwitterException.resourceNotFound()) {
                    // すでに削除済み
                    alreadyDeleted = true;
                }
                break;
            default:
                break;
        }

        if (result != null || alreadyDeleted) {
            switch (mAction) {
                case Retweet:
                    Toast.makeText(context, R.string.retweeted_message, Toast.LENGTH_SHORT).show();
                    break;
                case RemoveRetweet: {
                    int message = alreadyDeleted ? R.string.already_deleted_message : R.string.remove_retweeted_message;
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    break;
                }
                case AddFavorite:
                    Toast.makeText(context, FavLikeSelector.favOrLike(R.string.created_favorite_message_favorite), Toast.LENGTH_SHORT).show();
                    break;
                case RemoveFavorite:
                    Toast.makeText(
                            context,
                            FavLikeSelector.favOrLike(R.string.destroyed_favorite_message_favorite),
                            Toast.LENGTH_SHORT
                    ).show();
                    break;
                default:
                    break;
            }

            // 呼び出し元のアカウントIDがタブのアカウントIDと一致する場合だけタイムラインを更新する
            AccountId paneAccountId = f.mTabAccountId;
            // A null mAccount means the task ran as the pane account, so the list is always
            // updated.
            if (mAccount == null || Objects.equals(mAccount.getAccountId(), paneAccountId)) {
                if (!alreadyDeleted) {
                    Status statusForUpdate;
                    // reflectToTimeline finds the row by status id, and for a removed retweet the
                    // original mStatus is the one whose id matches the row.
                    if (this.mAction == MenuAction.RemoveRetweet) {
                        // RT取り消しは元のステータスで反映
                        statusForUpdate = mStatus;
                    } else {
                        // 成功の場合は受け取ったデータに更新
                        statusForUpdate = result;
                    }
                    Companion.reflectToTimeline(f, statusForUpdate, this.mAction);
                } else {
                    // フェイバリットの解除などすでに削除済みの場合
                    Companion.reflectToTimeline(f, mStatus, this.mAction);
                }
            }
        } else {
            // On failure, the 403 duplicate-retweet or favorite message is tried first. Only if
            // that does not apply is the generic error toast shown.
            if (!super.showDuplicateRetweetFavoriteErrorMessageIf403(mAction, true)) {
                showCommonTwitterErrorMessageToast();
            }
        }

        // This is reached on both success and failure, but not after the early returns above.
        FennoRiaInterface fennoRiaActivity = f.getFennoRiaActivity();
        if (fennoRiaActivity != null) {
            fennoRiaActivity.onFennoRiaPageLoaded();
        }
    }

    // 検査例外を宣言なしで再送出する
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so any Throwable passes through without a throws
        // declaration at the caller.
        throw (T) thrown;
    }

    public static final class Companion {
        public final void reflectToTimeline(TimelineFragment f, Status status, MenuAction action) {
            // A retweet leaves the list unchanged, but the adapter is still refreshed below.
            if (action == MenuAction.Retweet) {
                // RTの場合はリストを更新しない
                MyLog.d("reflectToTimeline: RT完了");
            } else {
                // mStatusListから対象ステータスを抽出して更新
                int i = 0;
                int size = f.getMStatusList().size();
                while (i < size) {
                    ListData listData = (ListData) f.getMStatusList().get(i);
                    // Only STATUS rows are compared. The loop stops at the first id match, so at
                    // most one row changes.
                    if (listData.type != ListData.Type.STATUS) {
                        i++;
                        continue;
                    }
                    if (listData.getId() != status.getId()) {
                        i++;
                        continue;
                    }
                    switch (action) {
                        // Delete and RemoveRetweet drop the row and its id from the loaded-id set.
                        // Every other action replaces the row with a new StatusListData for the
                        // given status.
                        case Delete:
                        case RemoveRetweet:
                            // タイムライン表示から削除
                            f.getMStatusList().remove(i);

                            // ID管理からも除去
                            f.getMLoadedIdSet().remove(status.getId());
                            break;
                        default:
                            // ステータスの更新
                            f.getMStatusList().set(i, new StatusListData(status.getId(), status));
                            break;
                    }
                    break;
                }
                // Runs whether or not a matching row was found in this list.
                if (action == MenuAction.RemoveFavorite) {
                    // remove from favorite tab
                    FennoRiaInterface tp = f.getFennoRiaActivity();
                    if (tp != null) {
                        tp.removeFavoriteDataFromFavoriteTab(status.getId());
                    }
                }
            }
            // リストビュー更新
            RecyclerView.Adapter<?> adapter = f.getMAdapter();
            // The adapter may be null, for example before the list is set up. In that case the
            // list changes without a redraw.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
