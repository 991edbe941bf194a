/*
 * Gives image-load tasks a thread pool of their own so they run in parallel. Sizes follow the CPU
 * count: with 4 cores there are 5 core threads and at most 9, and extra threads idle for 1 second
 * are let go. Because the work queue is bounded at 128, threads beyond the core count are added
 * only once that queue is full. parallelExecute turns any submission failure into a null return.
 */
package com.fennoria.core.ui;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;

/*
 * 画像読み込み専用のスレッドプールで実行するAsyncTask
 */
public abstract class ImageLoadTaskBaseThreadPool extends MyAsyncTask<String, Void, Bitmap> {
    public static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    public static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    public static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    public static final int KEEP_ALIVE = 1;

    public static final ThreadFactory sThreadFactory = new ThreadFactory() {
        // Numbers threads from 1, for the "ImageLoadTask #n" thread names.
        public final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "ImageLoadTask #" + mCount.getAndIncrement());
        }
    };

    public static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<Runnable>(128);

    /**
     * An {@link Executor} that can be used to execute tasks in parallel.
     */
    public static final Executor THREAD_POOL_EXECUTOR_FOR_IMAGE_LOADER
            = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
            TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);

    /**
     * API 13以降では専用スレッドプールで並列実行する。それ以前は通常のexecuteで実行する。
     * 実行に失敗した場合はnullを返す。
     */
    @SuppressWarnings("unchecked")
    @Override
    public final AsyncTask<String, Void, Bitmap> parallelExecute(String... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            try {
                // When the queue is full and every thread is busy, the executor rejects the task;
                // that exception is caught here, logged, and reported as null.
                return super.executeOnExecutor(THREAD_POOL_EXECUTOR_FOR_IMAGE_LOADER, params);
            } catch (Exception e) {
                MyLog.e(e);
            }
            return null;
        } else {
            try {
                // Older platforms fall back to the default execute and its executor.
                return super.execute(params);
            } catch (Exception e) {
                MyLog.e(e);
            }
            return null;
        }
    }
}
