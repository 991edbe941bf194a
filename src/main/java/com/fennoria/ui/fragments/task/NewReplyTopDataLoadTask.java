/*
 * Requests only the single newest mention and, if the fragment is still valid and the activity in
 * the foreground, passes its id and object to the activity's checkReplyTopStatusId. It matches the
 * DM top check step for step, apart from the endpoint and the activity method called, and stores
 * nothing in the database.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;

import com.fennoria.FennoRia;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import jp.quasatro.a.h;

import twitter4a.Paging;
import twitter4a.TwitterException;
import twitter4a.ad;
import twitter4a.ah;
import twitter4a.at;

/**
 * Mentionの最新IDをチェックするためのタスク
 */
public class NewReplyTopDataLoadTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, ad<ah>, TimelineFragment> {

    public NewReplyTopDataLoadTask(TimelineFragment fragment) {
        super(fragment);
    }

    @Override
    protected twitter4a.ad<ah> doInBackgroundWithInstanceFragment(at twitter, TimelineFragment fragment, String... strings) throws TwitterException {
        try {
            h.a("NewReplyTopDataLoadTask, start");
            // Only the count is set, so the request has no max or since id and returns the newest
            // mention.
            Paging firstPaging = new Paging();
            firstPaging.setCount(1); // 1 件だけ取得する
            long apiBeginMsec = System.currentTimeMillis();
            ad<ah> result = twitter.getMentionsTimeline(firstPaging);
            fragment.setLastTwitterRequestProfile("getMentionsTimeline", apiBeginMsec, false);
            if (result == null) {
                h.b("result is null");
                return null;
            }
            return result;
        } catch (TwitterException e) {
            // update request status
            fragment.setLastRateLimitStatus(e.getRateLimitStatus());

            // Rate-limit info from the exception is stored before rethrowing.
            throw e;
        }
    }

    @Override
    protected void onPostExecuteWithContextFragment(ad<ah> result, Context context, TimelineFragment fragment) {
        // Returns without touching the activity; no current-task bookkeeping is done here.
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }

        FennoRia fennoRia = fragment.getFennoRiaActivity();
        if (fennoRia == null || ! fennoRia.mIsForeground) {
            h.c("バックグラウンドなので終了する");
            return;
        }

        h.a("NewReplyTopDataLoadTask size[" + (result == null ? "-" : result.size()) + "]");
        // A null or empty result leaves the top id unchanged, but onFennoRiaPageLoaded is still
        // called.
        if (result != null && result.size() > 0) {
            // 最新のID更新
            ah topData = result.get(0);
            // With a count of 1 the first element is the newest mention.
            fennoRia.checkReplyTopStatusId(topData.getId(), topData);
        }

        fennoRia.onFennoRiaPageLoaded();
    }
}
