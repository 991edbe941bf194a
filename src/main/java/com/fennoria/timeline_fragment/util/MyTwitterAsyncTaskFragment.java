/*
 * Base for Twitter async tasks tied to a fragment. The fragment is held only through a weak
 * reference, so a pending task does not keep it reachable. doInBackground resolves the fragment
 * and passes a copy of the params to doInBackgroundFragment. onPostExecuteWithContext resolves the
 * fragment again and only then calls onPostExecuteWithContextFragment. Subclasses therefore never
 * see a null fragment.
 */
package com.fennoria.timeline_fragment.util;

import android.content.Context;

import com.fennoria.core.ui.fragments.MyFragment;
import com.fennoria.core.util.MyTwitterAsyncTask;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import jp.quasatro.util.MyLog;

public abstract class MyTwitterAsyncTaskFragment<Params,Progress,Result,TheFragment extends MyFragment>
        extends MyTwitterAsyncTask<Params,Progress,Result> {

    public final WeakReference<TheFragment> mFragmentRef;

    public final WeakReference<TheFragment> getMFragmentRef() {
        return mFragmentRef;
    }

    public abstract Result doInBackgroundFragment(TheFragment mytwitterfragment, Params... params);

    @Override
    public Result doInBackground(Params... params) {
        MyFragment fragment = mFragmentRef.get();
        if (fragment != null) {
            // If the fragment has been collected, the background work is skipped and null becomes
            // the result, which later reaches onPostExecuteWithContext.
            return doInBackgroundFragment((TheFragment) fragment, Arrays.copyOf(params, params.length));
        }
        return null;
    }

    @Override
    public void onPostExecuteWithContext(Result result, Context context) {
        // The fragment is read again here because it may have been collected after the background
        // step ran.
        TheFragment fragment = mFragmentRef.get();
        if (fragment == null) {
            // Fragmentが破棄されると通信がキャンセルされるわけではないので
            // onPOstExecute()が呼ばれる場合があり得る。その場合、nullになるので
            // ログだけ出して終わる
            MyLog.w("MyTwitterAsyncTaskFragment.onPostExecuteWithContext: no fragment");
            return;
        }

        // ここで context は確定する
        onPostExecuteWithContextFragment(result, context, fragment);
    }

    public abstract void onPostExecuteWithContextFragment(Result result, Context context, TheFragment mytwitterfragment);

    public MyTwitterAsyncTaskFragment(TheFragment fragment) {
        // The fragment's activity is captured at construction and handed to the base task.
        super(fragment.getActivity());

        mFragmentRef = new WeakReference<>(fragment);
    }
}
