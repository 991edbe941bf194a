/*
 * Loads a bitmap off the UI thread for a target view, optionally waiting first so that a request
 * which stops being needed can be dropped before any download starts. doInBackground opens a
 * performance log item, runs the delay and cancel checks, and has ImageLoadTaskDelegate fetch the
 * image. It then optionally crops the image with TPImageUtil and shrinks it to the viewable
 * maximum. Subclasses supply getTargetView, and the tag given at construction must still match
 * that view's tag after the delay, or the load is abandoned. Stats counts each construction and,
 * in a finally block, each finished doInBackground.
 */
package com.fennoria.core.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.View;

import com.fennoria.domain.Stats;
import com.fennoria.shared_core.util.ImageLoadTaskBaseThreadPool;
import com.fennoria.shared_core.util.ImageLoadTaskDelegate;
import com.fennoria.shared_core.util.PerfLogManager;
import com.fennoria.shared_core.util.TPImageUtil;

import java.lang.ref.WeakReference;

import jp.quasatro.util.MyLog;

abstract public class ImageLoadTaskBase extends ImageLoadTaskBaseThreadPool {

    public final ImageLoadTaskDelegate delegate;
    /**
     * Held weakly so a queued task does not keep its Context alive. It is read again when the
     * download starts and may be null by then.
     */
    public final WeakReference<Context> mContextRef;
    public final int mDelayLoadMsec;
    /**
     * Set at construction, not at execution, so time spent queued counts toward the delay.
     */
    public long mStartTime;
    public final String mTag;
    /**
     * When true, the loaded bitmap is replaced by TPImageUtil's inscribe-cut version before
     * resizing.
     */
    public boolean mInscribeCutMode = false;
    public String mPerfLogEventTitle;

    public ImageLoadTaskBase(Context context, String imageUrl, int heightPixel, int delayLoadMsec, String tag) {
        mContextRef = new WeakReference<>(context);
        this.mDelayLoadMsec = delayLoadMsec;
        // Defaults to the concrete subclass name; setPerfLogEventTitle can override it before the
        // task runs.
        this.mPerfLogEventTitle = this.getClass().getSimpleName();
        this.mStartTime = System.currentTimeMillis();
        this.mTag = tag;
        this.delegate = new ImageLoadTaskDelegate(context, heightPixel, imageUrl);
        Stats.INSTANCE.setSImageLoadTaskCount(Stats.INSTANCE.getSImageLoadTaskCount() + 1);
    }

    /**
     * Returns true when the load should stop. It sleeps in 300 ms steps until mDelayLoadMsec has
     * passed since construction and checks the delegate's cancel flag after each sleep, then
     * checks the view tag and the task's own cancellation. Example: with a delay of 900 and 100 ms
     * already spent queued, the first sleep is 200 ms and later sleeps are 300 ms while elapsed
     * time is under 900, over at most four passes (time 0, 300, 600, 900).
     */
    private boolean _doDelayLogic(PerfLogManager.LogItem logItem) {
        long start = System.currentTimeMillis();

        // Computed once, and only the first sleep uses it.
        long delta = start - mStartTime;

        for (int time = 0; time <= mDelayLoadMsec; time += 300) {
            // The loop ends as soon as the real elapsed time reaches the delay, so a task queued
            // longer than mDelayLoadMsec does not sleep here at all.
            if (System.currentTimeMillis() - mStartTime < mDelayLoadMsec) {

                // If delta is already 300 or more, left is not positive and a full 300 ms sleep is
                // used instead.
                long left = 300 - delta;
                if (time == 0 && left > 0) {
                    // 最初の呼び出しではdeltaで引いてなるべく本来のdelaymsec遅くなるように
                    SystemClock.sleep(left);
                } else {
                    SystemClock.sleep(300);
                }

                // 待ち時間後に再チェックして不要なら中断する
                if (delegate.isImageLoadCanceled()) {
                    MyLog.d("ImageLoadTaskForListView: load canceled(遅延後) time[" + time + "/" + mDelayLoadMsec + "]");
                    PerfLogManager.LogItem.Companion.addEvent(logItem, "X");
                    cancel(true);
                    return true;
                }

            } else {
                break;
            }
        }

        // A missing target view or a tag that no longer matches cancels the load; with a null
        // mTag, the view only has to exist.
        if (!isTagNullOrEquals()) {
            long now = System.currentTimeMillis();
            MyLog.d("ImageLoadTaskForListView: invalid tag after delay"
                    + ", elapsed[" + (now - mStartTime)+ "ms],[" + (now - start) + "ms]");
            PerfLogManager.LogItem.Companion.addEvent(logItem, "X");
            cancel(true);
            return true;
        }

        if (isCancelled()) {
            MyLog.dWithElapsedTime("ImageLoadTaskForListView: canceled(1: delaying[{elapsed}ms])[" + delegate.getMImageUrl() + "]", mStartTime);
            return true;
        }

        long elapsed = System.currentTimeMillis() - start;
        // Guarantees at least 10 ms in this method, even when the delay loop never slept.
        if (elapsed < 10) {
            long msec = 10 - elapsed;
            SystemClock.sleep(msec);
            MyLog.d("ImageLoadTaskForListView: tiny sleep[" + msec + "ms]");
        }

        if (isCancelled()) {
            MyLog.d("ImageLoadTaskForListView: canceled(2: after delay)[" + delegate.getMImageUrl() + "]");
            return true;
        }

        return false;
    }

    /**
     * A crop failure is logged and the uncropped bitmap is kept.
     */
    private Bitmap getInscribeCutImageIfCutMode(Bitmap bmp) {
        Bitmap newBmp = bmp;

        if (mInscribeCutMode) {
            try {
                newBmp = TPImageUtil.INSTANCE.getInscribeCutImage(bmp);
            } catch (Throwable e) {
                MyLog.e(e);
            }
        }

        return newBmp;
    }

    /**
     * Scales down only when a side exceeds the viewable maximum, keeping the aspect ratio by using
     * the smaller of the two ratios. Example: with a maximum of 2048, 4096x1024 gives rw 0.5 and
     * rh 2.0, so r is 0.5 and the result is 2048x512. Returns null if the target view is gone or
     * scaling fails.
     */
    private Bitmap getMaxImageForHardwareLayerView(Bitmap bmp) {
        if (bmp == null) {
            return null;
        }
        if (getTargetView() == null) {
            return null;
        }

        int maxSize = TPImageUtil.INSTANCE.getViewableImageMaxSize();
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        if (w > maxSize || h > maxSize) {
            float rw = (float)maxSize / w;
            float rh = (float)maxSize / h;
            float r = rw > rh ? rh : rw;
            int dstW = (int)(w * r);
            int dstH = (int)(h * r);
            MyLog.d("getMaxImageForHardwareLayerView: resize [" + w + "," + h + "] => [" + dstW + "," + dstH + "]");
            // 縦横比を保ったまま最大サイズに収まるよう縮小する
            try {
                return Bitmap.createScaledBitmap(bmp, dstW, dstH, true);
            } catch (NullPointerException e) {
                MyLog.e(e);
                return null;
            } catch (OutOfMemoryError e) {
                MyLog.e(e);
                return null;
            }
        } else {
            return bmp;
        }
    }

    /**
     * 画像URLからBitmapを取得する。
     *  <pre>
     *      - delayMsec分遅延させる。
     *  </pre>
     */
    public Bitmap doImageLoadLogic(PerfLogManager.LogItem logItem) {
        // 遅延判定・ロジック
        if (mDelayLoadMsec > 0 && _doDelayLogic(logItem)) {
            return null;
        }

        PerfLogManager.LogItem.Companion.addEvent(logItem, "C");
        // mContextRef.get() may return null here if the Context has already been collected.
        Bitmap bmp = this.delegate.exec(mContextRef.get(), logItem, mStartTime);
        if (bmp == null) {
            // When the delegate reports it was canceled, the task is cancelled too, so AsyncTask
            // delivers onCancelled instead of onPostExecute.
            if (this.delegate.getMCanceled()) {
                cancel(true);
            }
            return null;
        }

        if (isCancelled()) {
            MyLog.d("ImageLoadTaskForListView: canceled(2:after dl)[" + delegate.getMImageUrl() + "]");
            return null;
        }
        return bmp;
    }

    @Override
    public final Bitmap doInBackground(String... params) {
        MyLog.dd("image load task start[" + delegate.getMImageUrl() + "]");
        // Event "I" opens the item, "C" marks the start of the download, and "X" marks a load
        // dropped during the delay phase.
        PerfLogManager.LogItem logItem = PerfLogManager.Companion.getSInstance().addLogItem(mPerfLogEventTitle, "I");
        try {
            // Covers tasks that were canceled while still queued in the executor.
            if (isCancelled()) {
                MyLog.dWithElapsedTime("ImageLoadTaskForListView: canceled(0: startup[{elapsed}ms])[" + delegate.getMImageUrl() + "]", mStartTime);
                return null;
            }

            Bitmap bmp;
            bmp = doImageLoadLogic(logItem);
            bmp = getInscribeCutImageIfCutMode(bmp);
            bmp = getMaxImageForHardwareLayerView(bmp);
            return bmp;
        } finally {
            if (logItem != null) {
                logItem.finish();
            }
            Stats.incClosedImageLoadTaskCount();
        }
    }

    abstract public View getTargetView();

    /**
     * Returns false when there is no target view, and true when mTag is null or equals the view's
     * tag.
     */
    public boolean isTagNullOrEquals() {
        final View target = getTargetView();
        if (target == null) {
            return false;
        }
        if (mTag == null || mTag.equals(target.getTag())) {
            return true;
        }
        return false;
    }

    public void setPerfLogEventTitle(String perfLogEventTitle) {
        mPerfLogEventTitle = perfLogEventTitle;
    }
}
