/*
 * Loads cached trends for a TrendListFragment, reading the cache in the background and deciding in
 * onPostExecute whether to show it or reload. doInBackground waits on delayForTabLoad, reads the
 * file named by getCacheFilename, and when content comes back stores the file's modification time
 * as the fragment's last-loaded time. onPostExecute measures the age from that time: no content,
 * or an age over 900 seconds, schedules doReload on the fragment's handler after 100 ms. Otherwise
 * the text is parsed with TwitterObjectFactory.createTrends and handed to reflectTrendsToList. The
 * fragment is the state both methods share.
 */
package com.fennoria.timeline_fragment_impl.trend.usecase;

import com.fennoria.timeline_fragment_impl.MyFragmentImpl;
import com.fennoria.timeline_fragment_impl.trend.TrendListFragment;

import java.io.File;

import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;

import k.v.d.j_2;

import twitter4j.Trends;
import twitter4j.TwitterException;
import twitter4j.TwitterObjectFactory;

public final class TrendCacheFileLoadTask extends MyAsyncTask<String, Void, String> {
    public final TrendListFragment mTrendListFragment;

    public TrendCacheFileLoadTask(TrendListFragment trendListFragment) {
        j_2.b(trendListFragment, "mTrendListFragment");
        this.mTrendListFragment = trendListFragment;
    }

    @Override // jp.quasatro.util.MyAsyncTask
    public String doInBackground(String... params) {
        j_2.b(params, "params");
        TrendListFragment trendListFragment = this.mTrendListFragment;
        String simpleName = TrendCacheFileLoadTask.class.getSimpleName();
        j_2.a((Object) simpleName, "this.javaClass.simpleName");
        // A false result returns null, which onPostExecute treats like a missing cache and so
        // schedules a reload.
        if (!trendListFragment.delayForTabLoad(simpleName)) {
            return null;
        }
        String cacheFilename = this.mTrendListFragment.getCacheFilename();
        if (cacheFilename == null) {
            return null;
        }
        String loadTabAccountCacheFile = this.mTrendListFragment.loadTabAccountCacheFile(cacheFilename);
        // The last-loaded time changes only when cache content was read; otherwise the fragment
        // keeps its earlier value.
        if (loadTabAccountCacheFile != null) {
            File tabAccountCacheFile = this.mTrendListFragment.getTabAccountCacheFile(cacheFilename);
            MyFragmentImpl myFragmentImpl = this.mTrendListFragment;
            if (tabAccountCacheFile != null) {
                myFragmentImpl.setMLastLoadedTime(tabAccountCacheFile.lastModified());
                MyLog.d(" LastLoadedTime updated[" + this.mTrendListFragment.getMLastLoadedTime() + "] (TrendCacheFileLoadTask)");
            } else {
                j_2.a();
                throw null;
            }
        }
        return loadTabAccountCacheFile;
    }

    @Override // jp.quasatro.util.MyAsyncTask
    public void onPostExecute(String str) {
        Trends trends;
        // Integer division truncates, so 900,999 ms gives 900 s, which is not over the limit,
        // while 901,000 ms gives 901 s and forces a reload.
        long elapsedSec = (System.currentTimeMillis() - this.mTrendListFragment.getMLastLoadedTime()) / 1000;
        MyLog.d("TrendCacheFileLoadTask: elapsed[" + elapsedSec + "sec]");
        if (str == null || elapsedSec > ((long) 900)) {
            MyLog.d("TrendCacheFileLoadTask: done : キャッシュファイルがない(または一定時間経過した)ので自動ロードする");
            // The reload is posted rather than run directly, so doReload runs about 100 ms later
            // on the handler's thread.
            this.mTrendListFragment.getMHandler().postDelayed(new Runnable() {

                @Override // java.lang.Runnable
                public final void run() {
                    TrendCacheFileLoadTask.this.mTrendListFragment.doReload();
                }
            }, 100);
            return;
        }
        MyLog.d("TrendCacheFileLoadTask: done : キャッシュファイルを採用する");
        // If the cache fails to parse, the error is logged and a reload is scheduled as for a
        // missing cache.
        try {
            trends = TwitterObjectFactory.createTrends(str);
            // Reached only when parsing succeeded, so the list is updated only from a valid cache.
            this.mTrendListFragment.reflectTrendsToList(trends);
        } catch (TwitterException e) {
            MyLog.e(e);
            this.mTrendListFragment.getMHandler().postDelayed(new Runnable() {

                @Override // java.lang.Runnable
                public final void run() {
                    TrendCacheFileLoadTask.this.mTrendListFragment.doReload();
                }
            }, 100);
        }
    }
}
