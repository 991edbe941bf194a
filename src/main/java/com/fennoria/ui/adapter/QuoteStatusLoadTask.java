/*
 * Loads one quoted tweet by id off the UI thread and redraws the quote area of a timeline row once
 * it arrives. The background step waits 300 ms and stops if the fragment is gone or the account
 * changed. It then fetches the status and stores it in AppCache.sStatusCache and the status table.
 * The UI step checks the fragment, the host's foreground flag and that the held row still shows
 * the same position. Only then does it render the quote or an error text.
 */
package com.fennoria.ui.adapter;

import android.os.SystemClock;
import android.support.v4.app.i;

import com.fennoria.FennoRia;
import com.fennoria.core.AppCache;
import com.fennoria.core.ui.adapter.MyRowAdapterForTimeline;
import com.fennoria.core.ui.fragments.MyFragment;
import com.fennoria.db.RawDataUtil;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import java.lang.ref.WeakReference;

import jp.quasatro.a.h;

import twitter4a.TwitterException;
import twitter4a.TwitterObjectFactory;
import twitter4a.ah;
import twitter4a.at;

/**
 * 引用ツイートを非同期で読み込むタスク
 */
public final class QuoteStatusLoadTask extends MyTwitterAsyncTaskWithInstanceFragment<Void, Void, ah, MyFragment> {
    /**
     * Id of the quoted tweet. It is the fetch key, the cache and database key, and the id the
     * quote area is rendered from.
     */
    private final long mTargetStatusId;
    /**
     * Row position captured at creation. It is compared later with the holder's current position,
     * so a recycled row is not drawn with another row's quote.
     */
    private final int mCurrentPosition;
    /**
     * Held weakly so the task does not keep a discarded row view alive; a cleared reference ends
     * the UI step silently.
     */
    private final WeakReference<MyRowAdapterForTimeline.ViewHolder> mViewHolderWeakReference;

    public QuoteStatusLoadTask(
            MyFragment fragment,
            long targetStatusId,
            MyRowAdapterForTimeline.ViewHolder viewHolder,
            int currentPosition) {
        super(fragment);
        kotlin.c.b.f.b(fragment, "fragment");
        kotlin.c.b.f.b(viewHolder, "holder");

        mTargetStatusId = targetStatusId;
        mCurrentPosition = currentPosition;

        mViewHolderWeakReference = new WeakReference<>(viewHolder);
    }

    @Override
    protected ah doInBackgroundWithInstanceFragment(at twitter, MyFragment f, Void... params) throws TwitterException {
        // 少し待ってから読み込む
        SystemClock.sleep(300);

        // Checked after the delay, so a fragment closed or switched to another account during the
        // wait makes no network call; cancel(true) also marks the task cancelled.
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            h.c("QuoteStatusLoadTask: バックグラウンドなので終了する(1)");
            cancel(true);
            return null;
        }
        if (isCancelled()) {
            h.a("QuoteStatusLoadTask: canceled[" + mTargetStatusId + "]");
            return null;
        }

        // Not caught in this method; a TwitterException propagates out through the throws clause.
        ah targetStatus = twitter.showStatus(mTargetStatusId);

        if (targetStatus == null) {
            return null;
        }

        // Without raw JSON nothing is cached or saved, and the null result goes to the UI step's
        // null branch.
        String jsonToSave = TwitterObjectFactory.getRawJSON(targetStatus);
        if (jsonToSave == null) {
            h.d("QuoteStatusLoadTask: json is null, status[" + mTargetStatusId + "]");
            return null;
        }

        // キャッシュに入れる
        AppCache.sStatusCache.put(mTargetStatusId, targetStatus);

        // statusテーブル保存
        if (!saveToDatabase(f, jsonToSave)) {
            // Reached when the fragment has no activity; the memory cache entry made above stays
            // in place.
            return null;
        }

        return targetStatus;
    }

    /**
     * Reports success whenever the fragment has an activity; the result of RawDataUtil.saveRawJson
     * only goes into the log.
     */
    private boolean saveToDatabase(MyFragment f, String jsonText) {
        long t = System.currentTimeMillis();
        android.content.Context context = f.getActivity();
        if (context != null) {
            boolean ret = RawDataUtil.saveRawJson(context, 0, mTargetStatusId, jsonText);
            h.a("QuoteStatusLoadTask: saved [" + (ret ? 1 : 0) + "record] elapsed[{elapsed}ms]", t);
            return true;
        }
        return false;
    }

    @Override
    protected void onPostExecuteWithContextFragment(ah quotedStatus, android.content.Context context, MyFragment f) {
        kotlin.c.b.f.b(context, "context");
        kotlin.c.b.f.b(f, "f");

        // Results are dropped, not drawn, when the fragment died or the account changed while
        // loading, or when a FennoRia host is in the background. Other host types pass this check.
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }
        if (f.getActivity() != null) {
            i host = f.getActivity();
            if (host instanceof FennoRia) {
                FennoRia activity
                        = (FennoRia) f.getActivity();
                if (!activity.mIsForeground) {
                    h.c("QuoteStatusLoadTask: バックグラウンドなので終了する(2)");
                    return;
                }
            }
        }

        MyRowAdapterForTimeline.ViewHolder viewHolder = mViewHolderWeakReference.get();
        if (viewHolder == null) {
            // 対象のViewがもう無い
            return;
        }

        if (viewHolder.getCurrentPosition() != mCurrentPosition) {
            // 別Statusが表示されるようになったのでスキップ
            h.c("QuoteStatusLoadTask: skip c/s changed pos[" + viewHolder.getCurrentPosition()
                    + "], [" + mCurrentPosition + "]");
            return;
        }

        // A null result picks its message from mTwitterException, an inherited field. A 404 with
        // error code 144 shows a removed-tweet text, any other exception shows its error message,
        // and no exception shows a bare error.
        if (quotedStatus == null) {
            if (mTwitterException != null) {
                // 404 かつ errorCode=144 -> ツイートが存在しない
                if (mTwitterException.getStatusCode() == 404
                        && mTwitterException.getErrorCode() == 144) {
                    h.c("QuoteStatusLoadTask: user not found[" + mTargetStatusId + "]");
                    QuoteTweetAreaRenderer.INSTANCE.setQuoteMessage(f, viewHolder, "[Tweet Removed]");
                } else {
                    h.c("QuoteStatusLoadTask: unknown error[" + mTargetStatusId + "]");
                    QuoteTweetAreaRenderer.INSTANCE.setQuoteMessage(f, viewHolder, "[Error]\n" + mTwitterException.getErrorMessage());
                }
            } else {
                h.c("QuoteStatusLoadTask: another error[" + mTargetStatusId + "]");
                QuoteTweetAreaRenderer.INSTANCE.setQuoteMessage(f, viewHolder, "[Error]");
            }
            return;
        }

        // 画面再度設定
        h.a("QuoteStatusLoadTask: found result, update quote area");

        // Only the id is passed to the renderer, not quotedStatus; the background step already put
        // the status into AppCache.sStatusCache under this id.
        QuoteTweetAreaRenderer.INSTANCE.prepareQuoteTweetArea(f, false, viewHolder, mTargetStatusId);
    }
}
