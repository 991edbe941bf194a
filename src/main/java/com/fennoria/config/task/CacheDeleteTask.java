/*
 * Wipes caches on a background thread while a horizontal progress dialog counts six steps. The
 * constructor injects mainUseCaseProvider and keeps the Context only weakly. onPreExecute opens
 * the dialog, and doInBackground deletes cache files through the injected delegate, clears
 * in-memory id caches and the image cache, and publishes steps 1 to 6. onPostExecute closes the
 * dialog, shows the result as a toast and runs the follow-up callback. The UI-thread callbacks
 * share the mDialog field.
 */
package com.fennoria.config.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.fennoria.common.AppInjector;
import com.fennoria.common.ImageCache;
import com.fennoria.core.AppCache;
import com.fennoria.core.util.NoRetweetsIdsManager;
import com.fennoria.domain.AccountId;
import com.fennoria.main_usecase_api.CacheFileDeleteDelegate;
import com.fennoria.main_usecase_api.MainUseCaseProvider;

import org.jetbrains.annotations.NotNull;

import java.lang.ref.WeakReference;

import javax.inject.Inject;

import jp.quasatro.util.DialogUtil;
import jp.quasatro.util.MyLog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * キャッシュ削除実行AsyncTask
 */
public final class CacheDeleteTask extends AsyncTask<Void, Integer, String> {

    /**
     * キャッシュ削除以外の操作
     */
    public final Function0<Unit> mAfterLogic;

    /**
     * Held weakly so a running task does not keep the Activity alive; each phase re-reads it and
     * skips its work once it is gone.
     */
    public final WeakReference<Context> mContextRef;

    public ProgressDialog mDialog;

    @Inject
    public MainUseCaseProvider mainUseCaseProvider;

    public CacheDeleteTask(@NonNull Context context, @NonNull Function0<Unit> afterLogic) {
        mAfterLogic = afterLogic;
        mContextRef = new WeakReference<>(context);
        // Injection has to happen here, before execute, because doInBackground reads
        // mainUseCaseProvider through a getter that throws while the field is unset.
        AppInjector.INSTANCE.inject(this, context);
    }

    @Override
    public void onPreExecute() {
        // ダイアログ作成
        if (mDialog == null && mContextRef.get() != null) {
            // The maximum of 6 matches the six publishProgress calls in doInBackground, so the bar
            // is full after the last step.
            mDialog =
                DialogUtil.INSTANCE.showHorizontalProgressDialog(mContextRef.get(), "Cleaning...", 6);
        }
        super.onPreExecute();
    }

    @Override
    public String doInBackground(Void... args) {
        long t1 = System.currentTimeMillis();
        int deleteFileCount = 0;

        Context context = mContextRef.get();
        // A null result makes onPostExecute skip the toast.
        if (context == null) return null;

        MyLog.dd("start");

        // 保存用キャッシュ（internal storage app_cache）
        CacheFileDeleteDelegate cacheFileDeleteDelegate =
            getMainUseCaseProvider().getCacheFileDeleteDelegate(context, 0, false);
        //noinspection ConstantConditions
        deleteFileCount += cacheFileDeleteDelegate.deleteInternalStorageAppImageCacheFiles();
        publishProgress(1);

        //noinspection ConstantConditions
        deleteFileCount += cacheFileDeleteDelegate.deleteInternalStorageAppCacheFiles();
        publishProgress(2);

        // キャッシュ（internal storage cache）
        //noinspection ConstantConditions
        deleteFileCount += cacheFileDeleteDelegate.deleteInternalCacheFiles();
        publishProgress(3);

        for (int i = 0, size = AppCache.INSTANCE.getSFriendFollowerIdsForAccountId().c(); i< size; ++i) {
            AppCache.INSTANCE.getSFriendFollowerIdsForAccountId().c(i).clear();
        }
        publishProgress(4);
        // Every elapsed time is measured from t1, so each log shows the total time since the
        // start, not the length of that step.
        MyLog.dWithElapsedTime("[{elapsed}ms] CacheDeleteTask: clear friend follower ids: done", t1);

        for (int i = 0, size = AppCache.INSTANCE.getSNoRetweetsIdsManagersForAccountId().c(); i< size; ++i) {
            NoRetweetsIdsManager no_rt_ids = AppCache.INSTANCE.getSNoRetweetsIdsManagersForAccountId().c(i);
            long accountId = AppCache.INSTANCE.getSNoRetweetsIdsManagersForAccountId().a(i);
            no_rt_ids.clear();
            // The cleared state is saved for the account id read alongside it; a blocking save is
            // acceptable because this runs off the UI thread.
            no_rt_ids.saveBlocking(context, new AccountId(accountId));
        }
        publishProgress(5);
        MyLog.dWithElapsedTime("[{elapsed}ms] CacheDeleteTask: clear no retweets ids: done", t1);

        // ImageCacheのキャッシュもクリア
        ImageCache.clear();
        MyLog.dWithElapsedTime("[{elapsed}ms] CacheDeleteTask: clear image cache: done", t1);
        publishProgress(6);

        // For example, 12 deleted files gives "12 files deleted.", and 0 gives "Cleared".
        return deleteFileCount == 0 ? "Cleared" : deleteFileCount + " files deleted.";
    }

    @NotNull
    public final MainUseCaseProvider getMainUseCaseProvider() {
        MainUseCaseProvider mainUseCaseProvider = this.mainUseCaseProvider;
        if (mainUseCaseProvider != null) {
            return mainUseCaseProvider;
        }
        // Throws instead of returning null when the field was never injected.
        Intrinsics.throwUninitializedPropertyAccessException("mainUseCaseProvider");
        throw null;
    }

    public final void setMainUseCaseProvider(@NotNull MainUseCaseProvider mainUseCaseProvider) {
        Intrinsics.checkNotNullParameter(mainUseCaseProvider, "<set-?>");
        this.mainUseCaseProvider = mainUseCaseProvider;
    }

    @Override
    public void onProgressUpdate(final Integer... progress) {
        if (progress.length >= 1) {
            //noinspection ConstantConditions
            mDialog.setProgress(progress[0] != null ? progress[0] : 0);
        }
        super.onProgressUpdate(progress);
    }

    @Override
    public void onPostExecute(String result) {
        DialogUtil.INSTANCE.safeCloseDialog(mDialog);
        mDialog = null;

        Context context = mContextRef.get();
        // The toast, the callback and the super call run only while the Context is still
        // reachable; otherwise the task ends once the dialog is closed.
        if (context != null) {
            if (result != null) {
                Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
            }

            //noinspection ConstantConditions
            mAfterLogic.invoke();

            //noinspection ConstantConditions
            super.onPostExecute(result);
        }
    }

}
