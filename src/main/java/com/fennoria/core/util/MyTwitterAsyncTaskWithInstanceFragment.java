/*
 * Binds MyTwitterAsyncTaskWithInstance to a PagerFragment held by a WeakReference. The context
 * and, by default, the account id come from the fragment when the task is built. Both the
 * background step and the post step look up the fragment first. They call the fragment-specific
 * abstract hooks only while it is still reachable: the background step returns null without it,
 * and the post step logs and skips.
 */
package com.fennoria.core.util;

import android.content.Context;

import com.fennoria.domain.AccountId;
import com.fennoria.pf_api.PagerFragment;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import jp.quasatro.util.MyLog;

import kotlin.jvm.internal.Intrinsics;

import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Fragment付きTwitterインスタンス付き非同期タスクの基底クラス
 */
@SuppressWarnings("PMD.AvoidFieldNameMatchingMethodName")
public abstract class MyTwitterAsyncTaskWithInstanceFragment<Params, Progress, Result, TheFragment extends PagerFragment>
        extends MyTwitterAsyncTaskWithInstance<Params, Progress, Result> {

    private final WeakReference<TheFragment> mFragmentRef;

    public final WeakReference<TheFragment> getMFragmentRef() {
        return mFragmentRef;
    }

    public MyTwitterAsyncTaskWithInstanceFragment(TheFragment fragment) {
        // requireContext throws IllegalStateException when the fragment has no context, so the
        // task must be built while the fragment is attached.
        super(fragment.requireContext(), fragment.getTabAccountId());
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        mFragmentRef = new WeakReference<>(fragment);
    }

    @SuppressWarnings("unused")
    public MyTwitterAsyncTaskWithInstanceFragment(TheFragment fragment, AccountId accountId) {
        super(fragment.requireContext(), accountId);
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        Intrinsics.checkNotNullParameter(accountId, "accountId");
        mFragmentRef = new WeakReference<>(fragment);
    }

    @SuppressWarnings("unchecked")
	@Override
    public Result doInBackgroundWithInstance(Twitter twitter, Params... params) throws TwitterException {
        Intrinsics.checkNotNullParameter(twitter, "twitter");
        Intrinsics.checkNotNullParameter(params, "params");
        TheFragment fragment = mFragmentRef.get();
        // A collected fragment gives a null result without setting a TwitterException, so no error
        // toast follows.
        if (fragment == null) {
            return null;
        }
        return doInBackgroundWithInstanceFragment(twitter, fragment, Arrays.copyOf(params, params.length));
    }

    public abstract Result doInBackgroundWithInstanceFragment(Twitter twitter, TheFragment fragment, Params... params) throws TwitterException;

    @Override
    public void onPostExecuteWithContext(Result result, Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        TheFragment fragment = mFragmentRef.get();
        // Only the subclass hook is skipped; the base class still runs its loading-state update
        // afterwards.
        if (fragment == null) {
            MyLog.w("MyTwitterAsyncTaskWithInstanceFragment.onPostExecuteWithContext: no fragment");
            return;
        }

        onPostExecuteWithContextFragment(result, context, fragment);
    }

    public abstract void onPostExecuteWithContextFragment(Result result, Context context, TheFragment fragment);
}
