/*
 * Tries to show trends from a cache file before loading them from the network. In the background
 * it waits through delayForTabLoad, reads the cache file for the tab account and, if the file was
 * read, sets mLastLoadedTime to the file's modification time. On the UI thread the cache is used
 * only when it was read and is at most 15 minutes old. Otherwise, or if the text cannot be parsed
 * into Trends, doReload is posted with a 100 ms delay.
 */
package com.fennoria.ui.fragments.task;

import com.fennoria.ui.fragments.TrendListFragment;

import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;

import lombok.val;

import twitter4a.Trends;
import twitter4a.TwitterException;
import twitter4a.TwitterObjectFactory;

public final class TrendCacheFileLoadTask extends MyAsyncTask<String, Void, String> {
    private final TrendListFragment mTrendListFragment;

    public TrendCacheFileLoadTask(TrendListFragment trendListFragment) {
        super();
        mTrendListFragment = trendListFragment;
    }

    @Override
    protected final String doInBackground(String... args) {
        String result = null;

        // Each break leaves result null, which makes onPostExecute schedule a reload.
        do {
            if (mTrendListFragment.getPaneInfo() == null) {
                break;
            }

            if (!mTrendListFragment.delayForTabLoad(getClass().getSimpleName())) {
                break;
            }

            val filename = mTrendListFragment.getCacheFilename();
            if (filename == null) {
                break;
            }

            result = mTrendListFragment.loadTabAccountCacheFile(filename);
            if (result != null) {
                val file = mTrendListFragment.getTabAccountCacheFile(filename);
                // The load time comes from the file's last-modified time rather than the current
                // time, so the age check measures how old the cache is.
                mTrendListFragment.mLastLoadedTime = file.lastModified();

                MyLog.d(" LastLoadedTime updated[" + mTrendListFragment.mLastLoadedTime + "] (TrendCacheFileLoadTask)");
            }
        } while (false);

        return result;
    }

    @Override
    protected final void onPostExecute(String result) {
        // 経過時間チェック

        val elapsedTimeSec = (System.currentTimeMillis() - mTrendListFragment.mLastLoadedTime) / 1000L;
        MyLog.d("TrendCacheFileLoadTask: elapsed[" + elapsedTimeSec + "sec]");

        // 15 * 60 is 900 seconds, so a file written 16 minutes ago (960 seconds) is ignored. A
        // null result always leads to a reload, whatever mLastLoadedTime holds.
        if (result != null && elapsedTimeSec <= 15 * 60) {
            MyLog.d("TrendCacheFileLoadTask: done : キャッシュファイルを採用する");

            try {
                Trends trends = TwitterObjectFactory.createTrends(result);
                mTrendListFragment.reflectTrendsToList(trends);
            } catch (TwitterException e) {
                // If the cached text cannot be parsed, the error is logged and a reload is started.
                MyLog.e(e);

                mTrendListFragment.mHandler.postDelayed((Runnable) (new Runnable() {
                    @Override
                    public final void run() {
                        mTrendListFragment.doReload();
                    }
                }), 100L);
            }
        } else {
            MyLog.d("TrendCacheFileLoadTask: done : キャッシュファイルがない(または一定時間経過した)ので自動ロードする");

            // リロード
            mTrendListFragment.mHandler.postDelayed((Runnable) (new Runnable() {
                @Override
                public final void run() {
                    mTrendListFragment.doReload();
                }
            }), 100L);
        }
    }
}
