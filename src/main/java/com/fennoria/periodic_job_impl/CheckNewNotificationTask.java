/*
 * Checks Twitter for the newest mention and the newest direct message and shows a notification for
 * each if it is new. The background step reads two preference switches and fetches one item for
 * each enabled kind into a CheckResult. The post-execute step passes the first item of each list
 * to NotificationUseCase. When a notification is reported shown, it records the item id and load
 * time in NotificationStaticData and sets a flag that forces a reload after the next DB load. The
 * caller's callback runs at the end of every post-execute call.
 */
package com.fennoria.periodic_job_impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import c.x.PreferenceManager;

import com.fennoria.core.NotificationStaticData;
import com.fennoria.core.usecase.NotificationUseCase;
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstance;
import com.fennoria.db_api.RawDataRepository;
import com.fennoria.domain.AccountId;
import com.fennoria.shared_core.util.Twitter4JUtil;

import java.util.List;

import jp.quasatro.util.MyLog;

import k.Lazy;
import k.LazyKt;
import k.LazyThreadSafetyMode;
import k.Unit;
import k.c0.c.Function0;
import k.c0.d.Reflection;

import o.a.b.Koin;
import o.a.b.KoinComponent;

import twitter4j.DirectMessageList;
import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public final class CheckNewNotificationTask extends MyTwitterAsyncTaskWithInstance<String, Void, CheckNewNotificationTask.CheckResult>
        implements KoinComponent {

    /**
     * Invoked as the last step of onPostExecuteWithContext, whether or not anything was found or
     * notified.
     */
    private final Function0<Unit> onSuccessLogic;

    public CheckNewNotificationTask(
            Context context,
            Function0<Unit> onSuccessLogic) {
        // Always bound to the default account id; the caller cannot choose an account.
        super(context, AccountId.Companion.getDEFAULT());
        this.onSuccessLogic = onSuccessLogic;
    }

    /**
     * Either list stays null when its preference switch is off or when the API returned null. The
     * post step treats null the same as an empty list.
     */
    public static final class CheckResult {
        private ResponseList<twitter4j.DirectMessage> messages;
        private ResponseList<twitter4j.Status> replies;

        public final ResponseList<twitter4j.DirectMessage> getMessages() {
            return this.messages;
        }

        public final ResponseList<twitter4j.Status> getReplies() {
            return this.replies;
        }

        public final void setMessages(ResponseList<twitter4j.DirectMessage> messages) {
            this.messages = messages;
        }

        public final void setReplies(ResponseList<twitter4j.Status> replies) {
            this.replies = replies;
        }
    }

    private ResponseList<twitter4j.DirectMessage> checkMessages(Twitter twitter) throws TwitterException {
        long start = System.currentTimeMillis();
        // Asks for one message. A null result is only logged and returned as is.
        DirectMessageList result = twitter.getDirectMessages(1);
        MyLog.ddWithElapsedTime("[RequestProfile] twitter.getDirectMessages, [{elapsed}ms]", start);
        if (result == null) {
            MyLog.i("result is null");
        }
        return result;
    }

    private ResponseList<twitter4j.Status> checkReplies(Twitter twitter) throws TwitterException {
        Paging paging = new Paging();
        // A count of 1 is enough because the post step only looks at index 0.
        paging.setCount(1);

        long start = System.currentTimeMillis();
        ResponseList<twitter4j.Status> result = twitter.getMentionsTimeline(paging);
        MyLog.ddWithElapsedTime("[RequestProfile] twitter.getMentionsTimeline, [{elapsed}ms]", start);
        if (result == null) {
            MyLog.i("result is null");
        }
        return result;
    }

    private final Lazy rawDataRepositoryDelegate =
            LazyKt.lazy(LazyThreadSafetyMode.NONE, () -> getKoin().get_scopeRegistry().getRootScope()
                    .get(Reflection.getOrCreateKotlinClass(RawDataRepository.class), null, null));

    private RawDataRepository getRawDataRepository() {
        return (RawDataRepository) rawDataRepositoryDelegate.getValue();
    }

    /**
     * Builds a restricted context for the app's own package. If the package cannot be found, it
     * logs the error and falls back to the given context, so the notification calls still receive
     * a context.
     */
    private Context makeApplicationContext(Context context) {
        Context applicationContext = context;
        try {
            applicationContext = context.createPackageContext(context.getPackageName(),
                    Context.CONTEXT_RESTRICTED);
        } catch (PackageManager.NameNotFoundException e) {
            MyLog.e(e);
        }
        return applicationContext;
    }


    @Override
    public Koin getKoin() {
        return KoinComponent.DefaultImpls.getKoin(this);
    }

    @Override
    public CheckResult doInBackgroundWithInstance(Twitter twitter, String... params) throws TwitterException {
        MyLog.dd("start");
        CheckResult checkResult = new CheckResult();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getMContextRef().get());

        // 返信をチェック
        if (pref.getBoolean("ShowReplyNotification", true)) {
            ResponseList<twitter4j.Status> replies = checkReplies(twitter);
            checkResult.setReplies(replies);
        }

        // メッセージをチェック
        if (pref.getBoolean("ShowDMNotification", true)) {
            ResponseList<twitter4j.DirectMessage> messages = checkMessages(twitter);
            checkResult.setMessages(messages);
        }
        return checkResult;
    }

    @Override
    public void onPostExecuteWithContext(CheckResult result, Context context) {

        // A null result yields null lists, which are logged as "-" instead of a size.
        List<twitter4j.Status> replies = result != null ? result.getReplies() : null;
        List<twitter4j.DirectMessage> messages = result != null ? result.getMessages() : null;
        MyLog.dd("done: replies[" + (replies != null ? replies.size() : "-") + "]" +
                " messages[" + (messages != null ? messages.size() : "-") + "]");

        if (replies != null && replies.size() >= 1) {
            twitter4j.Status tweet = replies.get(0);
            Context applicationContext = makeApplicationContext(context);
            // The static reply state is updated only when this call returns true.
            if (NotificationUseCase.INSTANCE.showNewReplyNotification(context, applicationContext, tweet, false)) {

                MyLog.d("CheckNewNotificationTask: new reply tweet![" + tweet.getId() + "][" +
                        tweet.getText() + "]");

                NotificationStaticData.INSTANCE.setSForceReloadReplyAfterNextDBLoad(true);
                NotificationStaticData.INSTANCE.setSReplyTopStatusId(tweet.getId());
                NotificationStaticData.INSTANCE.setSReplyTopStatusLoadedTime(System.currentTimeMillis());
            }
        }
        if (messages != null && messages.size() >= 1) {
            twitter4j.DirectMessage dm = messages.get(0);
            // Messages that Twitter4JUtil reports as sent by this account are skipped, so no
            // notification is shown for them.
            if (!Twitter4JUtil.INSTANCE.isSentFromMe(context, getMAccountId(), dm)) {
                Context applicationContext = makeApplicationContext(context);
                if (NotificationUseCase.INSTANCE.showNewDMNotification(context, applicationContext, dm,
                        getRawDataRepository())) {

                    MyLog.dd("new dm!");
                    NotificationStaticData.INSTANCE.setSForceReloadDMAfterNextDBLoad(true);
                    NotificationStaticData.INSTANCE.setSDMTopDataId(dm.getId());
                    NotificationStaticData.INSTANCE.setSDMTopMessageLoadedTime(System.currentTimeMillis());
                }
            }
        }
        // Runs even when both lists were null or empty, or when no notification was shown.
        onSuccessLogic.invoke();
    }
}
