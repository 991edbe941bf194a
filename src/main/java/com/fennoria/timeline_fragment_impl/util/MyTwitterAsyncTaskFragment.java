/*
 * Runs an asynchronous Twitter task while holding its pager fragment only weakly, so the fragment
 * can be collected while the work is in progress. The background step and the post-execute step
 * each re-read the reference and pass the live fragment to a subclass hook. Once the fragment is
 * gone, the background step returns null and the post-execute step logs a warning instead.
 */
package com.fennoria.timeline_fragment_impl.util;

import android.content.Context;

import com.fennoria.core.util.MyTwitterAsyncTask;
import com.fennoria.pf_api.PagerFragment;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import jp.quasatro.util.MyLog;

public abstract class MyTwitterAsyncTaskFragment<Params, Progress, Result, TheFragment extends PagerFragment>
        extends MyTwitterAsyncTask<Params, Progress, Result> {

    private final WeakReference<TheFragment> mFragmentRef;

    public MyTwitterAsyncTaskFragment(TheFragment fragment) {
        // requireContext throws if the fragment is not attached, so build the task only from an
        // attached fragment.
        super(fragment.requireContext());
        mFragmentRef = new WeakReference<>(fragment);
    }

    public final WeakReference<TheFragment> getMFragmentRef() {
        return mFragmentRef;
    }

    public abstract Result doInBackgroundFragment(TheFragment fragment, Params... params);

    @Override
    public Result doInBackground(Params... params) {
        PagerFragment fm = mFragmentRef.get();
        if (fm == null) {
            return null;
        }

        // The hook gets a copy of the params array, so changes it makes do not touch the caller's
        // array.
        return doInBackgroundFragment((TheFragment) fm, Arrays.copyOf(params, params.length));
    }

    public abstract void onPostExecuteWithContextFragment(Result s, Context context, TheFragment fragment);

    @Override
    public void onPostExecuteWithContext(Result s, Context context) {
        PagerFragment fm = mFragmentRef.get();
        // The result is dropped without reaching the subclass hook.
        if (fm == null) {
            MyLog.w("MyTwitterAsyncTaskFragment.onPostExecuteWithContext: no fragment");
            return;
        }

        onPostExecuteWithContextFragment(s, context, (TheFragment) fm);
    }

}
