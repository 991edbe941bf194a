/*
 * Writes the manager's current IDs for one account to the same per-account cache file that
 * NoRetweetsIdsLoadTask reads. The write runs on a background thread after a 300 ms delay, and its
 * result is not used on completion.
 */
package com.fennoria.util;

import android.content.Context;
import android.os.SystemClock;

import com.fennoria.core.util.MyTwitterAsyncTask;
import com.fennoria.core.util.NoRetweetsIdsManager;

public class NoRetweetsIdsSaveTask extends MyTwitterAsyncTask<Void, Void, Boolean> {
    private NoRetweetsIdsManager mNoRetweetsIdsManager;

    private final long mAccountId;

    public NoRetweetsIdsSaveTask(NoRetweetsIdsManager noRetweetsIdsManager, Context context, long accountId) {
        super(context);
        mNoRetweetsIdsManager = noRetweetsIdsManager;
        mAccountId = accountId;
    }

    @Override
    protected Boolean doInBackground(Void... arg0) {
        SystemClock.sleep(300);
        // Must stay identical to the loader's name. For example, account 12345 maps to
        // no_retweets_ids_12345.dat.
        final String fname = "no_retweets_ids_" + mAccountId + ".dat";
        return mNoRetweetsIdsManager.saveLocalCacheFile(fname, mContextRef.get(), mAccountId);
    }

    @Override
    protected void onPostExecuteWithContext(Boolean result, Context context) {
    }

}
