/*
 * Background check for a new reply and a new direct message. doInBackgroundWithInstance fetches
 * the newest mention and the newest DM, one item each, only when that notification preference is
 * on, and stores them in a CheckResult. onPostExecuteWithContext passes each first item to
 * NotificationUseCase. When that returns true, it sets App's matching force-reload flag and
 * records the item's id and the current time. The onSucessLogic callback runs after both checks,
 * whether or not anything was shown.
 */
package com.fennoria.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.fennoria.App;
import com.fennoria.usecase.NotificationUseCase;
import com.fennoria.util.MyTwitterAsyncTaskWithInstance;

import jp.quasatro.util.Logger;

import twitter4a.DirectMessage;
import twitter4a.Paging;
import twitter4a.ResponseList;
import twitter4a.Status;
import twitter4a.Twitter;
import twitter4a.TwitterException;

public final class CheckNewNotificationTask extends MyTwitterAsyncTaskWithInstance<String, Void, CheckNewNotificationTask.CheckResult> {

    /**
     * Runs at the end of every onPostExecuteWithContext call, including when the result is null.
     */
    private final Runnable onSucessLogic;

    public CheckNewNotificationTask(Context context, Runnable onSucessLogic) {
        super(context, -1L);
        this.onSucessLogic = onSucessLogic;
    }

    private ResponseList<Status> checkReplies(Twitter twitter) throws TwitterException {
        Paging paging = new Paging();
        // A page size of 1 fetches only the newest item, which is all that
        // onPostExecuteWithContext looks at.
        paging.setCount(1);

        long t0 = System.currentTimeMillis();
        ResponseList<Status> result = twitter.getMentionsTimeline(paging);
        Logger.warn("[RequestProfile] twitter.getMentionsTimeline, [{elapsed}ms]", t0);

        if (result == null) {
            Logger.warn("result is null");
            result = null;
        }

        return result;
    }

    private ResponseList<DirectMessage> checkMessages(Twitter twitter) throws TwitterException {
        Paging paging = new Paging();
        paging.setCount(1);

        long t0 = System.currentTimeMillis();
        ResponseList<DirectMessage> result = twitter.getDirectMessages(paging);
        Logger.warn("[RequestProfile] twitter.getDirectMessages, [{elapsed}ms]", t0);

        if (result == null) {
            Logger.warn("result is null");
            result = null;
        }

        return result;
    }

    @Override
    protected CheckResult doInBackgroundWithInstance(Twitter twitter, String... params) throws TwitterException {
        Logger.trace("start");
        CheckResult result = new CheckResult();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.mContextRef.get());
        // Both preferences default to true, so a missing setting still runs the check.
        boolean isReplyEnabled = pref.getBoolean("ShowReplyNotification", true);
        if (isReplyEnabled) {
            result.setReplies(this.checkReplies(twitter));
        }

        boolean isDMEnabled = pref.getBoolean("ShowDMNotification", true);
        if (isDMEnabled) {
            result.setMessages(this.checkMessages(twitter));
        }

        return result;
    }

    /**
     * Tries to create a restricted context for the com.fennoria package; if that package is not
     * found, the passed context is returned unchanged.
     */
    private Context makeApplicationContext(Context context) {
        try {
            context = context.createPackageContext("com.fennoria", Context.CONTEXT_RESTRICTED);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn(e);
        }

        return context;
    }


    @Override
    protected void onPostExecuteWithContext(CheckResult result, Context context) {
        // A null result, or a check turned off by preference, leaves the matching list null and
        // skips that notification.
        ResponseList<Status> replies = result != null ? result.getReplies() : null;
        ResponseList<DirectMessage> messages = result != null ? result.getMessages() : null;
        Logger.trace("done: replies[" + (replies != null ? replies.size() : "-") + "] messages[" + (messages != null ? messages.size() : "-") + "]");
        if (replies != null && replies.size() > 0) {
            Status tweet = replies.get(0);
            // A separate package context is created for each notification call.
            if (NotificationUseCase.showNewReplyNotification(context, this.makeApplicationContext(context), tweet, false)) {
                Logger.debug("CheckNewNotificationTask: new reply tweet![" + tweet.getId() + "][" + tweet.getText() + "]");
                App.sForceReloadReplyAfterNextDBLoad = true;
                App.sReplyTopStatusId = tweet.getId();
                App.sReplyTopStatusLoadedTime = System.currentTimeMillis();
            }
        }

        if (messages != null && messages.size() > 0) {
            DirectMessage dm = messages.get(0);
            if (NotificationUseCase.showNewDMNotification(context, this.makeApplicationContext(context), dm)) {
                Logger.debug("CheckNewNotificationTask: new dm!");
                App.sForceReloadDMAfterNextDBLoad = true;
                App.sDMTopDataId = dm.getId();
                App.sDMTopMessageLoadedTime = System.currentTimeMillis();
            }
        }
        this.onSucessLogic.run();
    }

    /**
     * Holds both fetch results; a field stays null when its check was turned off.
     */
    public static final class CheckResult {
        private ResponseList<Status> replies;
        private ResponseList<DirectMessage> messages;

        public final ResponseList<Status> getReplies() {
            return this.replies;
        }

        public final void setReplies(ResponseList<Status> replies) {
            this.replies = replies;
        }

        public final ResponseList<DirectMessage> getMessages() {
            return this.messages;
        }

        public final void setMessages(ResponseList<DirectMessage> messages) {
            this.messages = messages;
        }
    }
}
