/*
 * Polls for the newest direct message and, on the UI thread, decides whether it is new. The
 * background step asks for a single message through the fragment's request delegate and records
 * the rate-limit status on the fragment when the call fails. The post step stops if the fragment
 * is dead, the account changed, or the activity is not in the foreground. Otherwise it compares
 * the top message's id with the shared stored DM top id. A higher id from someone else forces a DM
 * reload and may show a notification; any other top message stamps the DM pane's last-loaded time.
 * Afterwards an unread-count update is signalled.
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
import com.fennoria.shared_core.util.Twitter4JUtil;
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment;

import jp.quasatro.util.MyLogger;

import k.c0.c.a;
import k.c0.d.k_2;

import twitter4j.DirectMessage;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public final class NewDMTopDataLoadTask extends
        MyTwitterAsyncTaskWithInstanceFragment<String, Void, ResponseList<DirectMessage>, TimelineFragment> {
    private final MyLogger logger;

    public NewDMTopDataLoadTask(TimelineFragment fragment) {
        super(fragment);
        k_2.e(fragment, "fragment");

        logger = fragment.getLogger();
    }

    /**
     * Example: stored top id 100, fetched id 105 sent by another account, so the notification path
     * runs. With a fetched id of 100, or 105 sent by this account, the last-loaded time of
     * DM_EVENT_THREAD_LIST is set instead. This method does not change the stored id.
     */
    private void checkDMTopDataId(FennoRiaInterface fennoRiaActivity, long dmTopDataId, DirectMessage dmTopData) {
        logger.dd("[" + dmTopDataId + "][" + NotificationStaticData.INSTANCE.getSDMTopDataId() + "]");
        if (dmTopDataId > NotificationStaticData.INSTANCE.getSDMTopDataId()) {
            // Without this check the account's own sent messages, which also appear in the list,
            // would raise a new-DM notification.
            if (!Twitter4JUtil.INSTANCE.isSentFromMe(fennoRiaActivity, getMAccountId(), dmTopData)) {
                // detected new DM
                logger.ii("found new DM[" + dmTopDataId + "][" + NotificationStaticData.INSTANCE.getSDMTopDataId() + "]");

                showNewDMNotificationIfPrefEnabled(fennoRiaActivity, dmTopData);
                return;
            }
        }

        // 新着がないので更新日時を更新
        fennoRiaActivity.getViewModel().getSetLastLoadedTimeTo().setValue(PaneType.DM_EVENT_THREAD_LIST);
    }

    private void showNewDMNotificationIfPrefEnabled(FennoRiaInterface fennoRiaActivity, DirectMessage dmTopData) {
        // Set before the preference is read, so the DM list reload is forced even when
        // notifications are turned off.
        NotificationStaticData.INSTANCE.setSForceReloadDMAfterNextDBLoad(true);
        SharedPreferences pref = j_2.c(fennoRiaActivity.getApplicationContext());
        // A missing preference counts as enabled.
        boolean showNotification = pref.getBoolean("ShowDMNotification", true);
        if (showNotification) {
            NotificationUseCase.INSTANCE.showNewDMNotification(fennoRiaActivity, fennoRiaActivity, dmTopData,
                    fennoRiaActivity.getRawDataRepository());
        }
    }

    @Override
    public ResponseList<DirectMessage> doInBackgroundWithInstanceFragment(final Twitter twitter,
                                                                          TimelineFragment f,
                                                                          String... params)
            throws TwitterException {
        k_2.e(twitter, "twitter");
        k_2.e(f, "f");
        k_2.e(params, "params");
        try {
            logger.d("NewDMTopDataLoadTask, start");
            // The delegate runs the request through a callback whose invoke cannot declare
            // TwitterException, so the callback throws it through sneakyThrow and the catch below
            // sees it unchanged.
            ResponseList<DirectMessage> result = f.getLastTwitterRequestDelegate().withProfile(
                    "getDirectMessages", false,
                    new a<ResponseList<DirectMessage>>() {
                        @Override
                        public ResponseList<DirectMessage> invoke() {
                            try {
                                // Only one message is requested, since only the newest one is
                                // compared.
                                return twitter.getDirectMessages(1);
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
                // The exception's rate-limit status is stored on the fragment before rethrowing,
                // so failed polls also update it.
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
    public void onPostExecuteWithContextFragment(ResponseList<DirectMessage> dmTopDataList, Context context,
                                                 TimelineFragment f) {
        k_2.e(context, "context");
        k_2.e(f, "f");

        // Stops if the fragment is gone or the account changed since the task began, so one
        // account's result is never compared against another's stored id.
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }


        FennoRiaInterface fennoRiaActivity = f.getFennoRiaActivity();
        // A null activity also takes the skip branch, which keeps the later uses of
        // fennoRiaActivity from seeing null.
        if (fennoRiaActivity != null && fennoRiaActivity.getMIsForeground()) {
            // 前面表示中
        } else {
            // バックグラウンドなので今回は処理スキップ
            logger.w("バックグラウンドなので終了する");
            return;
        }

        logger.dd("size[" + (dmTopDataList != null ? dmTopDataList.size() : "-") + "]");

        if (dmTopDataList != null) {
            // 通知は１件だけ
            if (dmTopDataList.size() >= 1) {
                // Only the first element is examined.
                DirectMessage dmTopData = dmTopDataList.get(0);
                checkDMTopDataId(fennoRiaActivity, dmTopData.getId(), dmTopData);
            }
        }

        // Reached whenever the foreground check passes, including for a null or empty list.
        f.getMainActivityViewModel().getUnreadCountUpdated().call();
    }
}
