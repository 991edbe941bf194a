/*
 * Polls for the newest mention and, on the UI thread, decides whether it is a new reply. The
 * background step fetches one mention through the fragment's request delegate and records the
 * rate-limit status on the fragment when the call fails. The post step stops if the fragment is
 * dead, the account changed, or the activity is not in the foreground. Otherwise it compares the
 * top mention's id with the shared stored reply top id. A higher id turns the reply-new button on,
 * forces a reply reload and may show a notification. An id that is not higher turns the button off
 * and stamps the REPLY pane's last-loaded time. An unread-count update follows either way.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase;

import android.content.Context;
import android.content.SharedPreferences;

import c.x.j_2;

import com.fennoria.core.NotificationStaticData;
import com.fennoria.core.FennoRiaInterface;
import com.fennoria.core.usecase.NotificationUseCase;
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment;
import com.fennoria.domain.PaneType;
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment;

import jp.quasatro.util.MyLogger;

import k.c0.c.a;
import k.c0.d.k_2;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public final class NewReplyTopDataLoadTask extends
        MyTwitterAsyncTaskWithInstanceFragment<String, Void, ResponseList<Status>, TimelineFragment> {
    private final MyLogger logger;

    public NewReplyTopDataLoadTask(TimelineFragment fragment) {
        super(fragment);
        k_2.e(fragment, "fragment");

        logger = fragment.getLogger();
    }

    /**
     * Example: stored id 200 and fetched id 201 enable the new-reply button and take the
     * notification path; a fetched id of 200 or lower disables the button and sets the REPLY
     * last-loaded time. Unlike the DM check, the sender is not examined, and the stored id is not
     * changed here.
     */
    private void checkReplyTopStatusId(FennoRiaInterface fennoRiaActivity, long replyTopStatusId,
                                                 Status replyTopStatus) {
        logger.d("checkReplyTopStatusId[" + replyTopStatusId + "][" + NotificationStaticData.INSTANCE.getSReplyTopStatusId() + "]");
        if (replyTopStatusId > NotificationStaticData.INSTANCE.getSReplyTopStatusId()) {
            // detected new reply
            fennoRiaActivity.getViewModel().getEnableReplyNewButton().setValue(true);
            showNewReplyNotificationIfPrefEnabled(fennoRiaActivity, replyTopStatus);
        } else {
            fennoRiaActivity.getViewModel().getEnableReplyNewButton().setValue(false);

            // 新着がないので更新日時を更新
            fennoRiaActivity.getViewModel().getSetLastLoadedTimeTo().setValue(PaneType.REPLY);
        }
    }

    /**
     * Returns the result of showNewReplyNotification when the preference is on, and false when it
     * is off; a missing preference counts as on.
     */
    private boolean showNewReplyNotificationIfPrefEnabled(FennoRiaInterface fennoRiaActivity,
                                                                    Status replyTopStatus) {
        // Set before the preference is read, so the reply reload is forced even when notifications
        // are off.
        NotificationStaticData.INSTANCE.setSForceReloadReplyAfterNextDBLoad(true);

        SharedPreferences pref = j_2.c(fennoRiaActivity.getApplicationContext());
        boolean showNotification = pref.getBoolean("ShowReplyNotification", true);
        if (showNotification) {
            return NotificationUseCase.INSTANCE.showNewReplyNotification(fennoRiaActivity, fennoRiaActivity,
                    replyTopStatus, false);
        }
        return false;
    }

    @Override
    public ResponseList<Status> doInBackgroundWithInstanceFragment(final Twitter twitter,
                                                                   TimelineFragment f,
                                                                   String... params)
            throws TwitterException {
        k_2.e(twitter, "twitter");
        k_2.e(f, "f");
        k_2.e(params, "params");
        try {
            logger.d("NewReplyTopDataLoadTask, start");
            // A page size of one fetches only the newest mention, which is the only one compared.
            final Paging paging = new Paging();
            paging.setCount(1);
            // The request runs inside a delegate callback that cannot declare TwitterException, so
            // invoke rethrows it through sneakyThrow and the catch below receives the original
            // exception.
            ResponseList<Status> result = f.getLastTwitterRequestDelegate().withProfile(
                    "getMentionsTimeline",
                    false,
                    new a<ResponseList<Status>>() {
                        @Override
                        public ResponseList<Status> invoke() {
                            try {
                                return twitter.getMentionsTimeline(paging);
                            } catch (TwitterException e) {
                                throw sneakyThrow(e);
                            }
                        }
                    });
            if (result == null) {
                logger.i("result is null");
                result = null;
            }
            return result;
        } catch (Exception e) {
            // TwitterException is rethrown unchecked from invoke()
            if (e instanceof TwitterException) {
                // The exception's rate-limit status is copied onto the fragment before rethrowing,
                // so a failed poll still updates it.
                f.setLastRateLimitStatus(((TwitterException) e).getRateLimitStatus());
            }
            throw e;
        }
    }

    /**
     * Throws a checked exception from code that cannot declare it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    @Override
    public void onPostExecuteWithContextFragment(ResponseList<Status> replyTopDataList, Context context,
                                                 TimelineFragment f) {
        k_2.e(context, "context");
        k_2.e(f, "f");

        // Stops if the fragment is gone or the account has changed since the task started, so a
        // mention is never compared against another account's stored id.
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }

        FennoRiaInterface fennoRiaActivity = f.getFennoRiaActivity();
        // A null activity also takes the skip branch, so the calls below always get a present
        // activity.
        if (fennoRiaActivity != null && fennoRiaActivity.getMIsForeground()) {
            // 前面表示中
        } else {
            // バックグラウンドなので今回は処理スキップ
            logger.w("バックグラウンドなので終了する");
            return;
        }

        logger.d("NewReplyTopDataLoadTask size[" + (replyTopDataList != null ? replyTopDataList.size() : "-") + "]");

        if (replyTopDataList != null) {
            // 通知は１件だけ
            if (replyTopDataList.size() >= 1) {
                // Only the first mention is examined.
                Status replyTopData = replyTopDataList.get(0);
                checkReplyTopStatusId(fennoRiaActivity, replyTopData.getId(), replyTopData);
            }
        }

        // Runs whenever the foreground check passes, even for a null or empty result.
        f.getMainActivityViewModel().getUnreadCountUpdated().call();
    }
}
