/*
 * Finds replies posted after a tweet shown in a ConversationTimelineFragment and puts them at the
 * top of its list. The background step looks up the original tweet in AppCache, runs a "to:"
 * search for its author, and reads the author's timeline since that tweet. It then indexes every
 * fetched reply by the id it answers and walks that index from the original tweet with
 * addTweetsRecursive. onPreExecute shows the activity progress bar. onPostExecute hides it, drops
 * the result unless this task is still the fragment's mFutureReplySearchTask, and passes a
 * non-empty result to reflectNewDataToListTop with a count toast.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.FennoRia;
import com.fennoria.core.AppCache;
import com.fennoria.core.data.StatusListData;
import com.fennoria.core.ui.RecyclerViewUtil;
import com.fennoria.ui.fragments.ConversationTimelineFragment;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import java.util.ArrayList;
import java.util.HashMap;

import jp.quasatro.a.Logger;

import twitter4a.Paging;
import twitter4a.Query;
import twitter4a.SearchResult;
import twitter4a.Status;
import twitter4a.StatusList;
import twitter4a.Twitter;
import twitter4a.TwitterException;
import twitter4a.User;

// 未来返信検索タスク
public class FutureReplySearchTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, ArrayList<Status>, ConversationTimelineFragment> {

    /**
     * Id of the tweet whose replies are searched; it is both the AppCache key and the since-id for
     * the timeline request.
     */
    private final long mStatusId;

    public FutureReplySearchTask(ConversationTimelineFragment fragment, long statusId) {
        super(fragment);

        mStatusId = statusId;
    }

    /**
     * Prepends the replies to statusId to statuses, placing each reply's own replies ahead of it,
     * by walking the list backwards and inserting at index 0. Example: the seed has replies [A, B]
     * and A has reply [C]. B is inserted, giving [B]. A is inserted, giving [A, B]. The recursion
     * then inserts C, giving [C, A, B]. recursiveCount only feeds the log line.
     */
    private void addTweetsRecursive(ArrayList<Status> statuses, HashMap<Long, ArrayList<Status>> mapStatus, long statusId, int recursiveCount) {
        Logger.debug("FutureReplySearchTask.addTweetsRecursive[" + recursiveCount + "] [" + statusId + "]");

        ArrayList<Status> list = mapStatus.get(statusId);
        // A tweet with no entry in the map has no known replies, which ends this branch of the
        // recursion.
        if (list == null) {
            return;
        }

        // そのツイートへの返信一覧を追加する
        for (int i = list.size() - 1; i >= 0; --i) {
            Status status = list.get(i);
            statuses.add(0, status);

            // さらにそのステータスへの返信があれば再帰的に展開する
            if (mapStatus.containsKey(status.getId())) {
                addTweetsRecursive(statuses, mapStatus, status.getId(), recursiveCount + 1);
            }
        }
    }

    /**
     * Inserts the found tweets at the top of the fragment's list in their given order, skips any
     * id already in mLoadedIdSet, and keeps the view where the user was. Each insert goes at
     * position cur, which advances only on an insert: for adds [C, A, B] with A already loaded,
     * the list starts C, B.
     */
    private void reflectNewDataToListTop(ConversationTimelineFragment instanceFragment, ArrayList<Status> adds) {
        if (instanceFragment.mAdapter == null) {
            Logger.warn("reflectNewDataToListTop: mAdapter is null");
            return;
        }
        if (adds == null) {
            Logger.warn("reflectNewDataToListTop: result is null");
            return;
        }

        // 現在のスクロール状態を取得
        RecyclerViewUtil.ScrollInfo old_scroll_info = RecyclerViewUtil.getScrollInfo(instanceFragment.mRecyclerView);

        // 最後尾のダミースペーサを除去
        instanceFragment.removeLastDummySpacer();

        long t = System.currentTimeMillis();

        // リストに反映
        Logger.debug("reflectNewDataToListTop[{elapsed}ms]: insert pos[0]", t);
        int duplicatedCount = 0;
        int cur = 0;
        if (adds.size() > 0) {
            for (Status status : adds) {
                // 重複チェック
                if (instanceFragment.mLoadedIdSet.contains(status.getId())) {
                    ++duplicatedCount;
                    Logger.debug("reflectNewDataToListTop: 重複[" + status.getText() + "][" + status.getId() + "]");
                    continue;
                }

                // リストに反映
                instanceFragment.mStatusList.add(cur, new StatusListData(status.getId(), status));
                instanceFragment.mLoadedIdSet.add(status.getId()); // IDをセットに追加
                ++cur;
            }
        }

        Logger.debug("reflectNewDataToListTop[{elapsed}ms]: loaded, new[" + adds.size() + "]" +
                " size[" + instanceFragment.mStatusList.size() + "]" +
                " skipped[" + duplicatedCount + "]", t);
        
        // 最後尾にダミースペーサ追加
        instanceFragment.addDummySpacer();

        // 画面描画
        if (instanceFragment.mAdapter != null) {
            instanceFragment.mAdapter.notifyDataSetChanged();
        }

        // スクロール状態を戻す
        RecyclerViewUtil.restoreScrollPos(instanceFragment.getActivity(), instanceFragment.mRecyclerView, old_scroll_info);
        Logger.debug("reflectNewDataToListTop[{elapsed}ms]: restored scroll pos", t);
    }

    // バックグラウンド処理
    @Override
    protected ArrayList<twitter4a.Status> doInBackgroundWithInstanceFragment(Twitter twitter, ConversationTimelineFragment instanceFragment, String... args) throws TwitterException {

        // 元ツイの取得を試す
        Status curStatus = AppCache.sStatusCache.get(mStatusId);
        if (curStatus == null) {
            Logger.warn("FutureReplySearchTask: cannot get original status[" + mStatusId + "]");
            return null;
        }

        try {
            User user = curStatus.getUser();
            if (user != null) {
                String screenName = user.getScreenName();

                // 以下の2本立てで取得する
                // 1) to:screen_nameで検索して取得
                // 2) screen_nameのユーザTLを取得して、返信ツイートを抽出

                {
                    // to:screen_nameで「未来返信」を検索
                    String query = "to:" + screenName;

                    // リクエスト送信
                    final int TWEET_COUNT = 50;
                    // The search asks for up to 50 tweets addressed to the author; only those that
                    // reply to a tweet are kept below.
                    Query q = new Query(query);
                    q.setCount(TWEET_COUNT);

                    long t = System.currentTimeMillis();
                    SearchResult searchResult = twitter.search(q);
                    instanceFragment.setLastTwitterRequestProfile("search", t);

                    // Page 1 of up to 30 timeline tweets, limited by setSinceId to tweets newer
                    // than the original, to catch the author's own follow-up replies.
                    Paging paging = new Paging(1, 30);
                    paging.setSinceId(mStatusId);

                    t = System.currentTimeMillis();
                    StatusList<Status> statuses = twitter.getUserTimeline(user.getId(), paging);
                    instanceFragment.setLastTwitterRequestProfile("getUserTimeline", t);

                    Logger.debug("FutureReplySearchTask: 検索結果[" + searchResult.getCount() + "], ユーザーTL[" + statuses.size() + "]");

                    t = System.currentTimeMillis();
                    // Maps an in-reply-to status id to the fetched tweets that answer it, search
                    // results first and then timeline tweets; tweets whose in-reply-to id is 0 or
                    // less are not replies and are left out.
                    HashMap<Long, ArrayList<Status>> mapStatus = new HashMap<Long, ArrayList<Status>>();

                    // 検索結果を登録
                    for (Status s : searchResult.getTweets()) {
                        long inReplyToStatusId = s.getInReplyToStatusId();
                        if (inReplyToStatusId > 0) {
                            ArrayList<Status> list = mapStatus.get(inReplyToStatusId);
                            if (list == null) {
                                list = new ArrayList<Status>();
                                mapStatus.put(inReplyToStatusId, list);
                            }
                            list.add(s);
                        }
                    }

                    // ユーザーTLを登録
                    for (Status s : statuses) {
                        long inReplyToStatusId = s.getInReplyToStatusId();
                        if (inReplyToStatusId > 0) {
                            ArrayList<Status> list = mapStatus.get(inReplyToStatusId);
                            if (list == null) {
                                list = new ArrayList<Status>();
                                mapStatus.put(inReplyToStatusId, list);
                            }
                            list.add(s);
                        }
                    }

                    Logger.debug("FutureReplySearchTask: inReplyToStatusId map[" + mapStatus.size() + "] elapsed[{elapsed}ms]", t);

                    // 種となるステータスからそのツイートに対する返信を再帰的に登録する
                    ArrayList<Status> returnStatus = new ArrayList<Status>();
                    // The walk starts at the original tweet, so only reply chains that lead back
                    // to it are returned; other entries in the map are dropped.
                    addTweetsRecursive(returnStatus, mapStatus, mStatusId, 0);

                    Logger.debug("FutureReplySearchTask: 未来返信の探索結果[" + returnStatus.size() + "] elapsed[{elapsed}ms]", t);

                    // 値を返す
                    instanceFragment.setLastRateLimitStatus(searchResult.getRateLimitStatus());
                    return returnStatus;
                }
            }
            
            // Reached when the cached tweet has no user; null makes onPostExecute stop after
            // clearing the task field.
            Logger.warn("FutureReplySearchTask: user 取得失敗[" + mStatusId + "]");
            return null;

        } catch (TwitterException e) {
            instanceFragment.setLastRateLimitStatus(e.getRateLimitStatus());
            throw e;
        }
    }

    @Override
    protected void onPostExecuteWithContextFragment(ArrayList<Status> result, Context context, ConversationTimelineFragment instanceFragment) {
        if (instanceFragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }

        final FennoRia fennoRia = instanceFragment.getFennoRiaActivity();

        // Hidden before the current-task check, so a superseded task still clears the bar shown in
        // onPreExecute.
        if(fennoRia != null) {
            fennoRia.setMyProgressBarVisibility(false);
        }

        if (instanceFragment.mFutureReplySearchTask != this) {
            // 呼び出し元ではないタスクが残っていれば何もしない
            return;
        }

        // Cleared only by the task the field refers to, so the fragment no longer holds this
        // finished task.
        instanceFragment.mFutureReplySearchTask = null;

        if (result == null) {
            // なにもしない
            return;
        }

        // リストに反映して表示
        if (result.size() > 0) {
            // Runs only for a non-empty result; an empty list changes nothing and shows no toast.
            Logger.debug("FutureReplySearchTask.onPostExecute: リスト反映");
            reflectNewDataToListTop(instanceFragment, result);

            // 件数表示
            Toast.makeText(instanceFragment.getActivity(), instanceFragment.getString(R.string.found_new_reply_tweets, "" + result.size()), Toast.LENGTH_SHORT).show();
        }

        if (fennoRia != null) {
            fennoRia.onFennoRiaPageLoaded();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Skipped when the fragment reference has already been cleared.
        if (mFragmentRef.get() != null) {
            mFragmentRef.get().getFennoRiaActivity().setMyProgressBarVisibility(true);
        }
    }
}
