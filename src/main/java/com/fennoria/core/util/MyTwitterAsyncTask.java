/*
 * Base for Twitter tasks that need a context, an AccountProvider and error reporting. The context
 * is held weakly, and the provider and an AccountChangeDetector come from it at construction.
 * Subclasses store a TwitterException through setMTwitterException; the toast helpers read it
 * later on the main thread. onPreExecute posts a loading-state update 10 ms later when the context
 * is a FennoRiaInterface. onPostExecute runs at most once: it calls super, then the abstract
 * onPostExecuteWithContext, then the loading-state update again, but only while the context is
 * alive.
 */
package com.fennoria.core.util;

import android.content.Context;
import android.os.Handler;

import com.fennoria.auth_api.AccountProvider;
import com.fennoria.auth_api.di.AuthInstanceProviderExtKt;
import com.fennoria.core.FennoRiaInterface;
import com.fennoria.core.presenter.ShowTwitterExceptionMessagePresenter;
import com.fennoria.shared_core.util.AccountChangeDetector;
import com.fennoria.shared_core.util.SharedUtil;

import java.lang.ref.WeakReference;

import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;

import kotlin.jvm.internal.Intrinsics;

import twitter4j.TwitterException;

/**
 * Twitter系タスクの基底クラス
 */
@SuppressWarnings("PMD.AvoidFieldNameMatchingMethodName")
public abstract class MyTwitterAsyncTask<Params, Progress, Result> extends MyAsyncTask<Params, Progress, Result> {
    private final WeakReference<Context> mContextRef;
    /**
     * Null until a subclass records a failure; the converter and SharedUtil read it for their
     * messages.
     */
    private TwitterException mTwitterException;

    private final AccountProvider accountProvider;
    private final AccountChangeDetector accountChangeDetector;
    /**
     * Set on the first onPostExecute call; later calls return at once.
     */
    private boolean alreadyCalledOnPostExecute;

    public final AccountProvider getAccountProvider() {
        return accountProvider;
    }

    public final WeakReference<Context> getMContextRef() {
        return mContextRef;
    }

    public final TwitterException getMTwitterException() {
        return mTwitterException;
    }

    public final void setMTwitterException(TwitterException twitterException) {
        mTwitterException = twitterException;
    }

    public MyTwitterAsyncTask(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        mContextRef = new WeakReference<>(context);
        accountProvider = AuthInstanceProviderExtKt
                .asAuthInstanceProvider(context).getAccountProvider();
        // Built from the same provider; isTwitterUserIdChanged delegates to it.
        accountChangeDetector = new AccountChangeDetector(accountProvider);
    }

    public final void showCommonTwitterErrorMessageToast() {
        if (mContextRef.get() == null) {
            MyLog.dd("context is null");
            return;
        }
        // Turns the stored exception into a message-and-code Result for the presenter.
        TwitterExceptionToMessageConverter converter = new TwitterExceptionToMessageConverter();
        TwitterExceptionToMessageConverter.Result messageAndCode =
                converter.convert(mContextRef.get(), mTwitterException);
        showErrorMessage(mContextRef.get(), messageAndCode);
    }

    /**
     * Returns false without a context; otherwise returns whatever SharedUtil reports.
     */
    public final boolean showPrivateAccountTimelineWarningToast() {
        Context context = mContextRef.get();
        if (context == null) {
            MyLog.dd("context is null");
            return false;
        }
        return SharedUtil.INSTANCE.showPrivateAccountTimelineWarningToast(context, mTwitterException);
    }

    private void showErrorMessage(Context context, TwitterExceptionToMessageConverter.Result messageAndCode) {
        if (context == null) {
            MyLog.ww("context is null");
            return;
        }
        ShowTwitterExceptionMessagePresenter.showErrorMessage(context, messageAndCode);
    }

    /**
     * Returns false when the context is gone, so callers treat it as unchanged.
     */
    public final boolean isTwitterUserIdChanged() {
        Context context = mContextRef.get();
        if (context == null) {
            MyLog.ww("no context");
            return false;
        }
        return accountChangeDetector.isAccountIdChanged();
    }

    @Override
    public void onPreExecute() {
        final Context context = mContextRef.get();
        // Without a context, super.onPreExecute is skipped as well.
        if (context == null) {
            MyLog.ww("no context");
            return;
        }
        if (context instanceof FennoRiaInterface) {
            try {
                // new Handler() binds to the calling thread's Looper. The update runs 10 ms later,
                // and a RuntimeException from scheduling is only logged, so it does not stop the
                // task.
                new Handler().postDelayed(
                        () -> ((FennoRiaInterface) context).getViewModel().getBottomToolbarLoadingStateUpdated().call(),
                        10);
            } catch (RuntimeException e) {
                MyLog.e(e);
            }
        }
        super.onPreExecute();
    }

    @Override
    public void onPostExecute(Result result) {
        // The flag is set before the context check, so a call that finds no context still uses up
        // the one allowed run.
        if (alreadyCalledOnPostExecute) {
            // 複数回呼ばれるのを回避
            return;
        }
        alreadyCalledOnPostExecute = true;

        Context context = mContextRef.get();
        if (context == null) {
            MyLog.ww("no context");
            return;
        }

        // The superclass step runs before the subclass hook, and the loading-state update runs
        // after it.
        super.onPostExecute(result);

        onPostExecuteWithContext(result, context);

        if (context instanceof FennoRiaInterface) {
            ((FennoRiaInterface) context).getViewModel().getBottomToolbarLoadingStateUpdated().call();
        }
    }

    /**
     * Called on the main thread only while the context is alive, and at most once per task.
     */
    public abstract void onPostExecuteWithContext(Result result, Context context);
}
