/*
 * Fetches one status by id on a background thread, puts it in the in-memory status cache and saves
 * its raw JSON through the repository, then on the main thread redraws the quote area of a
 * timeline row or writes an error text into it. The view holder is held weakly, together with the
 * list position it showed when the task was built. The result is applied only if that holder still
 * exists and still shows the same position, because RecyclerView reuses holders for other rows.
 * Both phases stop early when the fragment's isFragmentDeadOrTwitterUserIdChanged check returns
 * true, and the main-thread phase also stops while the activity is not in the foreground.
 */
package com.fennoria.timeline_renderer;

import android.content.Context;
import android.os.SystemClock;

import androidx.fragment.app.FragmentActivity;

import com.fennoria.core.FennoRiaInterface;
import com.fennoria.core.ui.fragments.MyFragment;
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment;
import com.fennoria.db_api.DBCache;
import com.fennoria.db_api.RawDataRepository;
import com.fennoria.timeline_renderer_api.TimelineAdapterViewHolder;

import org.jetbrains.annotations.NotNull;

import java.lang.ref.WeakReference;

import jp.quasatro.util.MyLog;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterObjectFactory;

public final class QuoteStatusLoadTask extends MyTwitterAsyncTaskWithInstanceFragment<Void, Void, twitter4j.Status, MyFragment> {

    public final long mTargetStatusId;
    /**
     * Weak, so a pending task does not keep a recycled or discarded row alive; a cleared reference
     * makes the post phase do nothing.
     */
    public final WeakReference<TimelineAdapterViewHolder> mViewHolderWeakReference;
    /**
     * Position the holder had at construction; onPostExecuteWithContextFragment compares it with
     * holder.getCurrentPosition() to drop results meant for a row that has since been rebound.
     */
    public final int mCurrentPosition;
    public final QuoteTweetAreaRenderer quoteTweetAreaRenderer;
    public final RawDataRepository rawDataRepository;

    public QuoteStatusLoadTask(
            MyFragment fragment,
            long targetStatusId,
            TimelineAdapterViewHolder viewHolder,
            int currentPosition,
            QuoteTweetAreaRenderer quoteTweetAreaRenderer,
            RawDataRepository rawDataRepository
    ) {
        super(fragment);
        mTargetStatusId = targetStatusId;
        mCurrentPosition = currentPosition;
        this.quoteTweetAreaRenderer = quoteTweetAreaRenderer;
        this.rawDataRepository = rawDataRepository;

        mViewHolderWeakReference = new WeakReference<>(viewHolder);
    }

    @Override
    public twitter4j.Status doInBackgroundWithInstanceFragment(@NotNull Twitter twitter, @NotNull MyFragment fragment, @NotNull Void... voids) throws TwitterException {

        // Waits briefly before any request, so a cancel issued soon after the task starts is seen
        // by the isCancelled check below and no network call is made.
        SystemClock.sleep(300);

        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
            MyLog.w("QuoteStatusLoadTask: バックグラウンドなので終了する(1)");
            cancel(true);
            return null;
        }

        // キャンセルされていたら終了
        if (isCancelled()) {
            MyLog.d("QuoteStatusLoadTask: canceled[" + mTargetStatusId + "]");
            return null;
        }

        // status取得
        twitter4j.Status status = twitter.showStatus(mTargetStatusId);

        // DBに保存
        if (status != null) {
            // TwitterObjectFactory.getRawJSON yields null when no raw JSON was kept for this
            // object; the status is then neither cached nor returned, and the post phase takes its
            // null-status branch.
            String json = TwitterObjectFactory.getRawJSON(status);
            if (json == null) {
                MyLog.e("QuoteStatusLoadTask: json is null, status[" + mTargetStatusId + "]");
                return null;
            }

            // メモリキャッシュ
            DBCache.sStatusCache.put(mTargetStatusId, status);

            // DBに保存
            if (!saveToDatabase(fragment, json)) return null;
        }

        // Null here means showStatus returned null, a JSON or save step failed, or the task
        // stopped early; the post phase turns each of these into an error text.
        return status;
    }

    @Override
    public void onPostExecuteWithContextFragment(twitter4j.Status status, @NotNull Context context, @NotNull MyFragment fragment) {
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
            // 終了
            return;
        }

        FragmentActivity activity = fragment.getActivity();
        if (activity instanceof FennoRiaInterface && !((FennoRiaInterface) activity).getMIsForeground()) {
            // バックグラウンドなので終了する (2)
            MyLog.w("QuoteStatusLoadTask: バックグラウンドなので終了する(2)");
            return;
        }

        // 画面に表示する
        final TimelineAdapterViewHolder holder = mViewHolderWeakReference.get();
        if (holder == null) {
            return;
        }

        // A mismatch means the holder now shows another row, so a late result must not overwrite
        // it.
        if (holder.getCurrentPosition() != mCurrentPosition) {
            MyLog.w("QuoteStatusLoadTask: skip c/s changed pos[" + holder.getCurrentPosition() + "], [" + mCurrentPosition + "]");
            return;
        }

        if (status == null) {
            if (mTwitterException != null) {
                // HTTP 404 together with Twitter error code 144 is shown as a removed tweet; any
                // other exception shows its error message after an "[Error]" line.
                if (mTwitterException.getStatusCode() == 404 && mTwitterException.getErrorCode() == 144) {
                    MyLog.w("QuoteStatusLoadTask: user not found[" + mTargetStatusId + "]");
                    QuoteTweetAreaRenderer.Companion.setQuoteMessage(fragment, holder, "[Tweet Removed]");
                } else {
                    MyLog.w("QuoteStatusLoadTask: unknown error[" + mTargetStatusId + "]");
                    QuoteTweetAreaRenderer.Companion.setQuoteMessage(fragment, holder, "[Error]\n" + mTwitterException.getErrorMessage());
                }
            } else {
                MyLog.w("QuoteStatusLoadTask: another error[" + mTargetStatusId + "]");
                QuoteTweetAreaRenderer.Companion.setQuoteMessage(fragment, holder, "[Error]");
            }
        } else {
            MyLog.d("QuoteStatusLoadTask: found result, update quote area");

            // Only the id is passed; the fetched status reaches the renderer through the caches
            // filled in the background phase, not through this call.
            quoteTweetAreaRenderer.prepareQuoteTweetArea(
                    fragment,
                    false,
                    holder,
                    mTargetStatusId
            );
        }
    }

    /**
     * 取得したTwitterデータをDBに保存する
     *
     * @param fragment - コンテキスト
     * @param json     - 保存するJSONデータ
     * @return true-成功/false-失敗
     */
    private boolean saveToDatabase(MyFragment fragment, String json) {
        // Returns false only when the fragment has no activity. The outcome of saveStatusJson
        // changes only the logged record count (0 or 1), not the return value.
        long start = System.currentTimeMillis();
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) return false;

        int result = 0;
        if (rawDataRepository.saveStatusJson(mTargetStatusId, json)) {
            result = 1;
        }

        MyLog.dWithElapsedTime("QuoteStatusLoadTask: saved [" + result + "record] elapsed[{elapsed}ms]", start);

        return true;
    }
}
