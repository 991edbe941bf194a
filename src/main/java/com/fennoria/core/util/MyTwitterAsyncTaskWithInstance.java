/*
 * Adds an account id to MyTwitterAsyncTask and runs the subclass's network work with that
 * account's Twitter instance. doInBackground gets the instance, opens a perf log item, and calls
 * doInBackgroundWithInstance inside Stats.useNetworkConnectionNoSuspend after an optional sleep.
 * The checked TwitterException is rethrown unwrapped through sneakyThrow and caught here, stored
 * for the toast helpers, and turned into a null result. NullPointerException, OutOfMemoryError and
 * IllegalStateException are logged and also give null; any other exception passes through.
 */
package com.fennoria.core.util;

import android.content.Context;
import android.os.SystemClock;

import com.fennoria.domain.AccountId;
import com.fennoria.domain.Stats;
import com.fennoria.shared_core.util.PerfLogManager;

import java.util.Arrays;

import jp.quasatro.util.MyLog;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Twitterインスタンス付き非同期タスクの基底クラス
 */
public abstract class MyTwitterAsyncTaskWithInstance<Params, Progress, Result>
        extends MyTwitterAsyncTask<Params, Progress, Result> {

    private final AccountId mAccountId;

    public final AccountId getMAccountId() {
        return mAccountId;
    }

    /**
     * Delay in milliseconds before the subclass call; zero or a negative value skips the sleep.
     */
    private long mSleepTimeBeforeRun;

    public final void setSleepTimeBeforeRun(long sleepTimeBeforeRun) {
        mSleepTimeBeforeRun = sleepTimeBeforeRun;
    }

    public MyTwitterAsyncTaskWithInstance(Context context, AccountId mAccountId) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(mAccountId, "mAccountId");
        this.mAccountId = mAccountId;
    }

    @Override
    public Result doInBackground(Params... params) {
        Intrinsics.checkNotNullParameter(params, "params");
        MyLog.d(this.getClass().getSimpleName() + ": start");
        Twitter twitter = getAccountProvider().getTwitterInstanceByAccountId(mAccountId);
        // With no instance for the account the task returns null at once, before any log item is
        // created.
        if (twitter == null) {
            return null;
        }

        PerfLogManager.LogItem logItem = PerfLogManager.Companion.getSInstance()
                .addLogItem(this.getClass().getSimpleName(), "I");
        try {
            // TwitterException は下の関数内から送出される
            if (false) {
                throw (TwitterException) null;
            }
            return Stats.INSTANCE.useNetworkConnectionNoSuspend(
                    new Function0<Result>() {
                        @Override
                        public Result invoke() {
                            try {
                                // sleep at first
                                if (mSleepTimeBeforeRun > 0) {
                                    SystemClock.sleep(mSleepTimeBeforeRun);
                                }

                                // addLogItem may return null, so every use of the item is guarded.
                                if (logItem != null) {
                                    logItem.addEvent("T");
                                }

                                return doInBackgroundWithInstance(twitter, Arrays.copyOf(params, params.length));
                            } catch (Throwable t) {
                                // The Throwable is rethrown as is, without wrapping, so a
                                // TwitterException can leave invoke even though Function0 declares
                                // none.
                                throw sneakyThrow(t);
                            }
                        }
                    }
            );
        } catch (NullPointerException e) {
            MyLog.e(e);
            return null;
        } catch (OutOfMemoryError e) {
            MyLog.e(e);
            return null;
        } catch (IllegalStateException e) {
            MyLog.w(e);
            return null;
        } catch (TwitterException e) {
            MyLog.e(e);
            setMTwitterException(e);
            return null;
        } finally {
            if (logItem != null) {
                logItem.finish();
            }
        }
    }

    // 検査例外をそのまま送出する
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public abstract Result doInBackgroundWithInstance(Twitter twitter, Params... params) throws TwitterException;
}
