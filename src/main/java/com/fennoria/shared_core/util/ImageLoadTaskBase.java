/*
 * Base for image-loading tasks on the image thread pool. doInBackground optionally waits out a
 * configured delay, downloads through ImageLoadTaskDelegate, optionally inscribe-cuts the bitmap,
 * then shrinks it to the viewable maximum size. Between steps it checks cancellation and whether
 * the view from getTargetView still carries the task's tag, so a view reused for other content
 * stops the load. The constructor raises a global task counter; the finally block of
 * doInBackground raises a closed-task counter and finishes the perf log item.
 */
package com.fennoria.shared_core.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.View;

import com.fennoria.domain.Stats;
import com.fennoria.shared_api.ImageLoadTaskConfig;

import java.lang.ref.WeakReference;

import jp.quasatro.util.MyLog;

public abstract class ImageLoadTaskBase extends ImageLoadTaskBaseThreadPool {

    /**
     * Shared with the caller; the constructor may write a default perf log title into it.
     */
    public final ImageLoadTaskConfig config;
    public final ImageLoadTaskDelegate delegate;
    /**
     * Tag the target view must still carry for the load to continue; null skips the tag
     * comparison.
     */
    public final String mTag;
    public final WeakReference<Context> mContextRef;
    /**
     * Set at construction, so the delay and the elapsed times in logs include time spent waiting
     * in the pool queue.
     */
    public long mStartTime;

    public ImageLoadTaskBase(ImageLoadTaskConfig config, String tag) {
        super();
        this.config = config;
        this.mTag = tag;

        this.mContextRef = new WeakReference<>(this.config.getContext());
        // An empty perf log title is replaced by the concrete subclass's simple name, e.g. a
        // subclass Foo logs as "Foo".
        if (this.config.getPerfLogEventTitle().length() == 0) {
            String className = getClass().getSimpleName();
            this.config.setPerfLogEventTitle(className);
        }
        this.mStartTime = System.currentTimeMillis();
        this.delegate = new ImageLoadTaskDelegate(
                this.config.getContext(),
                this.config.getShrinkedImageSize(),
                this.config.getImageUrl());
        Stats.INSTANCE.setSImageLoadTaskCount(Stats.INSTANCE.getSImageLoadTaskCount() + 1);
    }

    /**
     * Returns true when the load must stop: the delegate's cancel flag was set while sleeping, the
     * view's tag no longer matches, or the task itself was cancelled. Sleeps in 300 ms steps until
     * getDelayLoadMsec has passed since construction, not since entry.
     */
    private boolean doDelayLogic(PerfLogManager.LogItem perfLogItem) {
        //------------------------------------
        // 指定時間まで待つ
        //------------------------------------
        long enteredAt = System.currentTimeMillis();
        long duration = enteredAt - mStartTime;
        // Example: delay 1000 and entry 100 ms after construction: sleep 200 (at 300), then 300
        // each to 600, 900 and 1200; i reaches 1200 and stops. The i bound caps the steps even if
        // the clock check alone would keep looping.
        for (int i = 0; i <= this.config.getDelayLoadMsec()
                && System.currentTimeMillis() - mStartTime < this.config.getDelayLoadMsec(); i += 300) {
            long sleepMsec = 300;
            if (i == 0) {
                // Subtracts queue time so the first step ends 300 ms after construction; if 300 ms
                // or more already passed, a full 300 ms is slept instead.
                sleepMsec = 300 - duration;  // 初回は経過済みの時間を差し引く
                if (sleepMsec <= 0) {
                    sleepMsec = 300;
                }
            }
            SystemClock.sleep(sleepMsec);

            // キャンセルされていたら抜ける
            if (delegate.isImageLoadCanceled()) {
                MyLog.d("ImageLoadTaskForListView: load canceled(遅延後) time[" + i + "/" + this.config.getDelayLoadMsec() + "]");
                PerfLogManager.LogItem.Companion.addEvent(perfLogItem, "X");
                cancel(true);
                return true;
            }
        }

        // 表示先と一致しなくなったら抜ける
        if (!isTagNullOrEquals()) {
            // invalidated
            long invalidatedAt = System.currentTimeMillis();
            MyLog.d("ImageLoadTaskForListView: invalid tag after delay, elapsed[" + (invalidatedAt - mStartTime) + "ms],[" + (invalidatedAt - enteredAt) + "ms]");
            PerfLogManager.LogItem.Companion.addEvent(perfLogItem, "X");
            cancel(true);
            return true;
        }

        // Already cancelled, so no cancel() call is needed before stopping.
        if (isCancelled()) {
            MyLog.dWithElapsedTime("ImageLoadTaskForListView: canceled(1: delaying[{elapsed}ms])[" + delegate.getMImageUrl() + "]", mStartTime);
            return true;
        }

        long afterDelay = System.currentTimeMillis();
        long tiny = afterDelay - enteredAt;
        long sleepTiny = 10;
        // Ensures at least 10 ms pass since entry, e.g. when queue time already exceeded the
        // delay, the loop was skipped and 3 ms elapsed, it sleeps 7 ms.
        if (tiny < sleepTiny) {
            SystemClock.sleep(sleepTiny - tiny);
            MyLog.d("ImageLoadTaskForListView: tiny sleep[" + (sleepTiny - tiny) + "ms]");
        }
        if (isCancelled()) {
            MyLog.d("ImageLoadTaskForListView: canceled(2: after delay)[" + delegate.getMImageUrl() + "]");
            return true;
        }
        return false;
    }

    /**
     * Returns null whenever loading stops: delay aborted, download returned nothing, or the task
     * was cancelled during download.
     */
    private Bitmap doImageLoadLogic(PerfLogManager.LogItem perfLogItem) {
        //------------------------------------
        // 遅延
        //------------------------------------
        if (this.config.getDelayLoadMsec() > 0) {
            if (doDelayLogic(perfLogItem)) {
                return null;
            }
        }

        //------------------------------------
        // 通信
        //------------------------------------
        PerfLogManager.LogItem.Companion.addEvent(perfLogItem, "C");

        // Passes null if the context has been garbage collected.
        Bitmap image = delegate.exec(mContextRef.get(), perfLogItem, mStartTime);
        if (image == null) {
            // Mirrors the delegate's own cancellation onto the AsyncTask, so the onCancelled path
            // runs rather than onPostExecute.
            if (delegate.getMCanceled()) {
                cancel(true);
            }
            return null;
        }

        if (isCancelled()) {
            MyLog.d("ImageLoadTaskForListView: canceled(2:after dl)[" + delegate.getMImageUrl() + "]");
            return null;
        }

        return image;
    }

    /**
     * On any throwable from the cut, the uncut bitmap is returned.
     */
    private Bitmap getInscribeCutImageIfCutMode(Bitmap image) {
        if (this.config.getInscribeCutMode()) {
            // InscribeCutMode ならカットする
            try {
                image = TPImageUtil.INSTANCE.getInscribeCutImage(image);
            } catch (Throwable t) {
                MyLog.e(t);
            }
        }
        return image;
    }

    /**
     * Returns null when the image or the target view is null, so a load whose view is gone
     * delivers nothing.
     */
    private Bitmap getMaxImageForHardwareLayerView(Bitmap image) {
        //------------------------------------
        // 表示可能画像サイズ以下にシュリンクする
        //------------------------------------
        if (image == null) {
            return null;
        }
        View view = getTargetView();
        if (view == null) {
            return null;
        }

        int limit = TPImageUtil.INSTANCE.getViewableImageMaxSize();
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        if (imageWidth <= limit && imageHeight <= limit) {
            return image;
        }

        int resizeWidth, resizeHeight;
        // 縦横のうち小さい方の縮小率を使う
        float rateX = limit / (float) imageWidth;
        float rateY = limit / (float) imageHeight;
        float rate;
        if (rateX > rateY) {
            rate = rateY;
        } else {
            rate = rateX;
        }
        resizeWidth = (int) (imageWidth * rate);
        resizeHeight = (int) (imageHeight * rate);
        MyLog.d("getMaxImageForHardwareLayerView: resize [" + imageWidth + "," + imageHeight + "] => [" + resizeWidth + "," + resizeHeight + "]");

        Bitmap resizedImage = null;
        try {
            resizedImage = Bitmap.createScaledBitmap(image, resizeWidth, resizeHeight, true);
        } catch (NullPointerException | OutOfMemoryError e) {
            MyLog.e(e);
        }
        return resizedImage;
    }

    /**
     * Implemented by subclasses; may return null, which both the tag check and the size step treat
     * as the view being gone.
     */
    public abstract View getTargetView();

    @Override
    public Bitmap doInBackground(String... params) {
        MyLog.dd("image load task start[" + delegate.getMImageUrl() + "]");

        // Events appended to this item: "C" before the download and "X" when the delay step
        // aborts.
        PerfLogManager.LogItem perfLogItem = PerfLogManager.Companion.getSInstance().addLogItem(this.config.getPerfLogEventTitle(), "I");
        Bitmap image = null;
        try {
            //------------------------------------
            // 起動時キャンセルチェック
            //------------------------------------
            if (isCancelled()) {
                MyLog.dWithElapsedTime("ImageLoadTaskForListView: canceled(0: startup[{elapsed}ms])[" + delegate.getMImageUrl() + "]", mStartTime);
                return null;
            }

            //------------------------------------
            // イメージロード
            //------------------------------------
            image = doImageLoadLogic(perfLogItem);

            //------------------------------------
            // InscribeCutMode ならカットする
            //------------------------------------
            image = getInscribeCutImageIfCutMode(image);

            //------------------------------------
            // 表示可能画像サイズ以下にシュリンクする
            //------------------------------------
            image = getMaxImageForHardwareLayerView(image);

            return image;
        } finally {
            if (perfLogItem != null) {
                perfLogItem.finish();
            }
            Stats.INSTANCE.incClosedImageLoadTaskCount();
        }
    }

    /**
     * False whenever the target view is null, even when mTag is null; otherwise true if mTag is
     * null or equals the view's tag.
     */
    public final boolean isTagNullOrEquals() {
        View view = getTargetView();
        if (view != null) {
            if (mTag == null || mTag.equals(view.getTag())) {
                return true;
            }
        }
        return false;
    }

    public final ImageLoadTaskDelegate getDelegate() {
        return this.delegate;
    }

    public final WeakReference<Context> getMContextRef() {
        return this.mContextRef;
    }

    public final String getMTag() {
        return this.mTag;
    }
}
