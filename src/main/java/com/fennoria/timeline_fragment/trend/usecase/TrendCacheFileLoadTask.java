/*
 * Reads the trends JSON cached for this fragment's tab off the main thread, then either shows it
 * or schedules a fresh load. The background step gives up with null when the tab-load delay
 * reports failure, when the fragment has no cache filename, or when no cached content comes back.
 * On success it copies the cache file's modification time into the fragment's last-loaded time.
 * The completion step reads that shared time to judge the cache's age, so the two steps must run
 * in this order.
 */
package com.fennoria.timeline_fragment.trend.usecase;

import com.fennoria.timeline_fragment.trend.TrendListFragment;

import i.f.b.g_2;

import java.io.File;

import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;

import twitter4j.TwitterException;
import twitter4j.TwitterObjectFactory;

public final class TrendCacheFileLoadTask extends MyAsyncTask<String, Void, String> {
    public final TrendListFragment mTrendListFragment;

    public TrendCacheFileLoadTask(TrendListFragment trendListFragment) {
        g_2.b(trendListFragment, "mTrendListFragment");
        this.mTrendListFragment = trendListFragment;
    }

    @Override // jp.quasatro.util.MyAsyncTask
    public String doInBackground(String... params) {
        g_2.b(params, "params");
        TrendListFragment trendListFragment = this.mTrendListFragment;
        String simpleName = TrendCacheFileLoadTask.class.getSimpleName();
        g_2.a((Object) simpleName, "this.javaClass.simpleName");
        // A false result abandons the load before any file access; the class's simple name is what
        // the fragment receives as the caller's label.
        if (!trendListFragment.delayForTabLoad(simpleName)) {
            return null;
        }
        String cacheFilename = this.mTrendListFragment.getCacheFilename();
        if (cacheFilename == null) {
            return null;
        }
        String loadTabAccountCacheFile = this.mTrendListFragment.loadTabAccountCacheFile(cacheFilename);
        if (loadTabAccountCacheFile == null) {
            return loadTabAccountCacheFile;
        }
        File tabAccountCacheFile = this.mTrendListFragment.getTabAccountCacheFile(cacheFilename);
        TrendListFragment fragment = this.mTrendListFragment;
        if (tabAccountCacheFile != null) {
            // The file's modification time, not the current time, becomes the last-loaded time, so
            // a cache written long ago still counts as old.
            fragment.setMLastLoadedTime(tabAccountCacheFile.lastModified());
            MyLog.d(" LastLoadedTime updated[" + this.mTrendListFragment.getMLastLoadedTime() + "] (TrendCacheFileLoadTask)");
            return loadTabAccountCacheFile;
        }
        g_2.a();
        throw null;
    }

    @Override // jp.quasatro.util.MyAsyncTask
    public void onPostExecute(String json) {
        // Example: a file modified ten minutes earlier gives 600 seconds and the cache is used;
        // twenty minutes gives 1200, which exceeds 900 and triggers a reload.
        long elapsedSec = (System.currentTimeMillis() - this.mTrendListFragment.getMLastLoadedTime()) / 1000;
        MyLog.d("TrendCacheFileLoadTask: elapsed[" + elapsedSec + "sec]");
        // use the cache only if it exists and is at most 15 minutes old
        if (json == null || elapsedSec > 900) {
            MyLog.d("TrendCacheFileLoadTask: done : キャッシュファイルがない(または一定時間経過した)ので自動ロードする");
            // The reload is posted through the fragment's handler with a 100 ms delay instead of
            // being called directly from this callback.
            this.mTrendListFragment.getMHandler().postDelayed(new Runnable() {
                @Override // java.lang.Runnable
                public final void run() {
                    TrendCacheFileLoadTask.this.mTrendListFragment.doReload();
                }
            }, 100);
            return;
        }
        MyLog.d("TrendCacheFileLoadTask: done : キャッシュファイルを採用する");
        try {
            this.mTrendListFragment.reflectTrendsToList(TwitterObjectFactory.createTrends(json));
        } catch (TwitterException e) {
            MyLog.e(e);
            // JSON that cannot be parsed into trends falls back to the same delayed reload as a
            // missing or stale cache.
            this.mTrendListFragment.getMHandler().postDelayed(new Runnable() {
                @Override // java.lang.Runnable
                public final void run() {
                    TrendCacheFileLoadTask.this.mTrendListFragment.doReload();
                }
            }, 100);
        }
    }
}
