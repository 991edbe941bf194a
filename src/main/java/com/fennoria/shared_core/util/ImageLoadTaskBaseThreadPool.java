/*
 * Gives image load tasks their own thread pool instead of AsyncTask's default executor. The pool
 * keeps CPU count + 1 core threads, grows to 2 × CPU + 1, lets extra idle threads die after 1
 * second and queues up to 128 tasks. parallelExecute submits to this pool on SDK 13 and above and
 * falls back to plain execute below, e.g. 4 CPUs give 5 core and 9 maximum threads.
 */
package com.fennoria.shared_core.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;

import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;

public abstract class ImageLoadTaskBaseThreadPool extends MyAsyncTask<String, Void, Bitmap> {
    public static final Companion Companion = new Companion();
    public static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    public static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    public static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    public static final int KEEP_ALIVE = 1;
    /**
     * Threads beyond the core count start only once these 128 slots are full; when the queue and
     * the maximum threads are both exhausted, the executor rejects the task with an exception.
     */
    public static final LinkedBlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue(128);
    public static final ThreadFactory sThreadFactory = new ThreadFactory() {
        public final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            // Threads are numbered from 1 in creation order, which helps tell pool threads apart
            // in logs.
            return new Thread(r, "ImageLoadTask #" + this.mCount.getAndIncrement());
        }
    };
    public static final Executor THREAD_POOL_EXECUTOR_FOR_IMAGE_LOADER;

    @Override // MyAsyncTask
    @SuppressLint({"ObsoleteSdkInt"})
    public AsyncTask<String, Void, Bitmap> parallelExecute(String... params) {
        // Stays null when submission throws, such as on a rejected task, so callers must handle a
        // null return.
        AsyncTask<String, Void, Bitmap> asyncTask = null;
        int sdk = Build.VERSION.SDK_INT;
        try {
            if (sdk >= 13) {// HONEYCOMB_MR2
                asyncTask = super.executeOnExecutor(ImageLoadTaskBaseThreadPool.THREAD_POOL_EXECUTOR_FOR_IMAGE_LOADER, Arrays.copyOf(params, params.length));
            } else {
                asyncTask = super.execute(Arrays.copyOf(params, params.length));
            }
        } catch (Exception ex) {
            MyLog.e(ex);
        }
        return asyncTask;
    }

    public static final class Companion {
        public Companion() {
        }

        public final Executor getTHREAD_POOL_EXECUTOR_FOR_IMAGE_LOADER() {
            return ImageLoadTaskBaseThreadPool.THREAD_POOL_EXECUTOR_FOR_IMAGE_LOADER;
        }
    }

    static {
        THREAD_POOL_EXECUTOR_FOR_IMAGE_LOADER = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 1, TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);
    }
}
