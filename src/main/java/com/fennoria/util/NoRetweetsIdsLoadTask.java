/*
 * Fills the shared ID set of a NoRetweetsIdsManager for one account on a background thread. It
 * first tries a per-account cache file of raw longs. When that file is absent, stale or
 * force-reloaded, it calls the Twitter no-retweets friendships API instead and then writes the
 * fresh set back to the same file. Both load paths clear the manager's set before adding, so the
 * path that runs last decides its contents. The static sRunning flag is raised once background
 * work starts and lowered after the listener is notified.
 */
package com.fennoria.util;

import android.content.Context;
import android.os.SystemClock;

import com.fennoria.core.util.MyTwitterAsyncTask;
import com.fennoria.core.util.NoRetweetsIdsManager;
import com.fennoria.core.util.TPCoreUtil;
import com.fennoria.domain.Stats;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import jp.quasatro.a.d_2;
import jp.quasatro.a.h;

import twitter4a.TwitterException;
import twitter4a.at;

public class NoRetweetsIdsLoadTask extends MyTwitterAsyncTask<Void, Void, Boolean> {

    /**
     * Static, so all instances share one flag. It is true from just after the 200 ms start delay
     * until the listener has been called.
     */
    public static boolean sRunning = false;

    private NoRetweetsIdsManager mNoRetweetsIdsManager;

    private final long mAccountId;

    private final boolean mForceReload;

    private final NoRetweetsIdsManager.OnLoadedListener mOnLoadedListener;

    public NoRetweetsIdsLoadTask(NoRetweetsIdsManager noRetweetsIdsManager, Context context, long accountId, boolean forceReload, NoRetweetsIdsManager.OnLoadedListener onLoadedListener) {
        super(context);
        mNoRetweetsIdsManager = noRetweetsIdsManager;
        mAccountId = accountId;
        mForceReload = forceReload;
        mOnLoadedListener = onLoadedListener;
    }

    ////////////////////////////////////////////////////////////////////////
    // API
    private boolean loadFromAPI() {
        long t0 = System.currentTimeMillis();

        // Twitter インスタンスの作成
        at twitter = AccountUtil.getTwitterInstance(mContextRef.get());

        if (twitter == null) {
            // 設定が未完了のため処理不可
            return false;
        }

        try {
            // Cleared before the loop so IDs left by a half-read cache file do not mix with the
            // API result. If the call throws, the set is left empty and false is returned.
            mNoRetweetsIdsManager.mIds.clear();
            for (long id : twitter.getNoRetweetsFriendships().getIDs()) {
                mNoRetweetsIdsManager.mIds.add(id);
            }

            h.a("NoRetweetsIdsLoadTask.loadFromAPI: " + mNoRetweetsIdsManager.mIds.size() + " ids loaded [{elapsed}ms]", t0);
            return true;

        } catch (TwitterException e) {
            h.b(e);
        }

        return false;
    }

    ////////////////////////////////////////////////////////////////////////
    // Local Cache File


    private boolean loadFromLocalCacheFile() {
        // Must match the name built in saveToLocalCacheFile and NoRetweetsIdsSaveTask. For
        // example, account 12345 gives no_retweets_ids_12345.dat.
        final String fname = "no_retweets_ids_" + mAccountId + ".dat";
        return loadLocalCacheFile(fname);
    }

    /**
     * Local Cache ファイルの本体
     */
    private boolean loadLocalCacheFile(String fname) {
        final long t0 = System.currentTimeMillis();

        File file1 = TPCoreUtil.getAccountCacheFile(mContextRef.get(), mAccountId, fname);
        if (file1 == null || !file1.exists()) {
            h.a("NoRetweetsIdsLoadTask.loadFromLocalCacheFile: file not found[" + fname + "]");
            return false;
        }

        // A forced reload deletes the existing file and reports failure, so doInBackground falls
        // through to the API and rewrites the file.
        if (mForceReload) {
            h.a("NoRetweetsIdsLoadTask.loadFromLocalCacheFile: 強制リロードモードなので削除する[" + fname + "]");
            file1.delete();
            return false;
        }

        // 読み込み時間を確認
        long diffSec = (System.currentTimeMillis() - file1.lastModified()) / 1000;
        // 172800 s is 48 hours. A file written 50 hours ago gives diffSec 180000, so it is deleted
        // and the load goes to the API.
        if (diffSec > 172800) {
            // 数日以上経過している場合は削除する
            h.a("NoRetweetsIdsLoadTask.loadFromLocalCacheFile: キャッシュファイルが数日経過しているので削除する["+ fname +"] elapsed[" + diffSec + "s]");
            file1.delete();
            return false;
        }

        h.a("NoRetweetsIdsLoadTask.loadFromLocalCacheFile: cache file [" + fname + "] elapsed[" + diffSec + "s]");

        DataInputStream is = null;
        try {
            int count = 0;

            Stats.sLocalAccessingFiles++;
            is = new DataInputStream(new FileInputStream(file1));

            mNoRetweetsIdsManager.mIds.clear();

            // The file is a bare run of 8-byte big-endian longs with no header, so IDs are read
            // until available() reports nothing left. A trailing partial long makes readLong throw
            // EOFException, which is caught and yields false.
            while (is.available() > 0) {
                long id = is.readLong();
                mNoRetweetsIdsManager.mIds.add(id);
                ++count;
            }

            h.a("NoRetweetsIdsLoadTask.loadFromLocalCacheFile: cache file loaded " + count + " ids [{elapsed}ms]", t0);

            return true;
        } catch (Exception e) {
            h.b(e);
        } finally {
            if (is != null) {
                d_2.a((Closeable) is);
            }
            // Runs on every exit after the open counter above was raised, so the open and close
            // counts stay paired.
            Stats.incClosedLocalAccessingFiles();
        }

        return false;
    }

    private boolean saveToLocalCacheFile() {
        final String fname = "no_retweets_ids_" + mAccountId + ".dat";
        return mNoRetweetsIdsManager.saveLocalCacheFile(fname, mContextRef.get(), mAccountId);
    }

    @Override
    protected Boolean doInBackground(Void... arg0) {
        SystemClock.sleep(200);

        // ロード開始
        sRunning = true;

        // まずローカルキャッシュファイルからの復元を試みる
        if (loadFromLocalCacheFile()) {
            return true;
        }

        // 待ち時間
        SystemClock.sleep(1500);

        // ローカルキャッシュファイルからの復元に失敗した場合は Twitter へのアクセスを試みる
        if (!loadFromAPI()) {
            // アクセスに失敗したのでエラーとする
            return null;
        }

        // The save result is ignored, so true is returned even if writing the cache fails.
        saveToLocalCacheFile();
        return true;
    }

    @Override
    protected void onPostExecuteWithContext(Boolean result, Context context) {
        // A null result from a failed API load reaches the listener as false.
        mOnLoadedListener.onLoaded(result != null ? result : false);

        // ロード終了
        sRunning = false;
    }

}
