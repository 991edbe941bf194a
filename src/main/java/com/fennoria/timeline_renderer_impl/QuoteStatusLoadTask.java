/*
 * Fetches one quoted status in the background and, if the owning row still shows the same
 * position, redraws that row's quote area or writes an error label into it. The background step
 * waits briefly and stops when the fragment's isFragmentDeadOrTwitterUserIdChanged check is true.
 * It then calls showStatus, puts the result in the shared status cache and saves its raw JSON
 * through the repository. The post step repeats the fragment check, skips when the activity
 * reports it is not in the foreground, and compares the holder's position with the one captured at
 * construction.
 */
package com.fennoria.timeline_renderer_impl;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import com.fennoria.core.FennoRiaInterface;
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment;
import com.fennoria.db_api.DBCache;
import com.fennoria.db_api.RawDataRepository;
import com.fennoria.pf_api.PagerFragment;
import com.fennoria.timeline_renderer_api.TimelineAdapterViewHolder;

import java.lang.ref.WeakReference;

import jp.quasatro.util.MyLog;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterObjectFactory;

public final class QuoteStatusLoadTask extends MyTwitterAsyncTaskWithInstanceFragment<Void, Void, Status, PagerFragment> {
    /**
     * Held weakly so the task does not keep the row's holder alive; it can read back null by the
     * time the post step runs.
     */
    public final WeakReference<TimelineAdapterViewHolder> mViewHolderWeakReference;
    public final long mTargetStatusId;
    /**
     * Position captured at construction; the post step compares it with
     * holder.getCurrentPosition() to detect that the row has since been rebound.
     */
    public final int mCurrentPosition;
    public final QuoteTweetAreaRenderer quoteTweetAreaRenderer;
    public final RawDataRepository rawDataRepository;

    @Override
    public Status doInBackgroundWithInstanceFragment(Twitter twitter, PagerFragment f, Void... params) throws TwitterException {
        // The 300 ms wait comes before every check, so a cancel or fragment change during that
        // window stops the task before any network call.
        SystemClock.sleep(300);

        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            MyLog.w("QuoteStatusLoadTask: バックグラウンドなので終了する(1)");
            // Cancelling and returning null leaves the post step with no status to render.
            cancel(true);
            return null;
        }

        if (isCancelled()) {
            MyLog.d("QuoteStatusLoadTask: canceled[" + mTargetStatusId +"]");
            return null;
        }
        // A TwitterException is declared and leaves this method; the post step later reads the
        // failure through getMTwitterException.
        Status status = twitter.showStatus(mTargetStatusId);

        if (status != null) {
            String json = TwitterObjectFactory.getRawJSON(status);
            // Without raw JSON nothing is cached or saved, and the null result sends the post step
            // to its error branch.
            if (json == null) {
                MyLog.e("QuoteStatusLoadTask: json is null, status[" + mTargetStatusId + "]");
                return null;
            }
            // The memory cache is filled before the save, so it holds the status even when the
            // save below is skipped.
            DBCache.sStatusCache.put(mTargetStatusId, status);

            // A skipped save turns a fetched status into a null result, so nothing is rendered.
            boolean successfullySaved = saveToDatabase(f, json);
            if (!successfullySaved) {
                return null;
            }
        }

        return status;
    }

    /**
     * Returns true whenever the fragment has an activity, whatever saveStatusJson reports; its
     * boolean only sets the 1 or 0 record count in the log.
     */
    private boolean saveToDatabase(PagerFragment f, String json) {
        long startTime = System.currentTimeMillis();

        Activity activity = f.getActivity();
        if (activity != null) {
            int count = rawDataRepository.saveStatusJson(mTargetStatusId, json) ? 1 : 0;
            MyLog.dWithElapsedTime("QuoteStatusLoadTask: saved ["+count+"record] elapsed[{elapsed}ms]", startTime);
            return true;
        }
        return false;
    }

    public QuoteStatusLoadTask(
            PagerFragment fragment,
            long statusId,
            TimelineAdapterViewHolder holder,
            int currentPosition,
            QuoteTweetAreaRenderer quoteTweetAreaRenderer,
            RawDataRepository rawDataRepository
    ) {
        super(fragment);
        this.mTargetStatusId = statusId;
        this.mCurrentPosition = currentPosition;
        this.quoteTweetAreaRenderer = quoteTweetAreaRenderer;
        this.rawDataRepository = rawDataRepository;
        mViewHolderWeakReference = new WeakReference<>(holder);
    }

    @Override
    public void onPostExecuteWithContextFragment(Status status, Context context, PagerFragment f) {
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }

        Activity activity = f.getActivity();
        // Only activities implementing FennoRiaInterface are asked for their foreground state; any
        // other activity passes.
        if (activity != null && activity instanceof FennoRiaInterface) {
            if (!((FennoRiaInterface)activity).getMIsForeground()) {
                MyLog.w("QuoteStatusLoadTask: バックグラウンドなので終了する(2)");
                return;
            }
        }

        TimelineAdapterViewHolder holder = mViewHolderWeakReference.get();
        if (holder == null) return;
        // Example: a task built for position 12 whose holder now shows position 30 does nothing,
        // leaving the newer row untouched.
        if (holder.getCurrentPosition() != mCurrentPosition) {
            MyLog.w("QuoteStatusLoadTask: skip c/s changed pos[" + holder.getCurrentPosition() + "], [" + mCurrentPosition + "]");
            return;
        }

        if (status != null) {
            MyLog.d("QuoteStatusLoadTask: found result, update quote area");
            // The quote area is re-prepared by status id, so the renderer can now find the status
            // stored above.
            quoteTweetAreaRenderer.prepareQuoteTweetArea(f, false, holder, mTargetStatusId);
            return;
        }
        TwitterException te = getMTwitterException();
        // A null status with no recorded exception covers the JSON, save and cancel paths above.
        if (te == null) {
            MyLog.w("QuoteStatusLoadTask: another error[" + mTargetStatusId + "]");
            QuoteTweetAreaRenderer.Companion.setQuoteMessage(f, holder, "[Error]");
            return;
        }
        // 404 かつエラーコード 144 の場合は削除済みとみなす
        if (te.getStatusCode() == 404 && te.getErrorCode() == 144) {
            MyLog.w("QuoteStatusLoadTask: user not found[" + mTargetStatusId + "]");
            QuoteTweetAreaRenderer.Companion.setQuoteMessage(f, holder, "[Tweet Removed]");
            return;
        }
        MyLog.w("QuoteStatusLoadTask: unknown error[" + mTargetStatusId + "]");
        // Any other API failure shows its error message on a second line under the label.
        QuoteTweetAreaRenderer.Companion.setQuoteMessage(f, holder, "[Error]\n" + te.getErrorMessage());
    }
}
