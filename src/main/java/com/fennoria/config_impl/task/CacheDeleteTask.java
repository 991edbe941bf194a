/*
 * Clears the app's caches on a background thread while a horizontal progress dialog with a maximum
 * of 7 tracks each step. It deletes cache files through a CacheFileDeleteDelegate and clears the
 * in-memory follower and no-retweet id collections, saving the emptied no-retweet lists. It then
 * clears the image caches and the HTTP client's cache, publishing progress 1 through 7 as it goes.
 * On the main thread the dialog is closed, the result text is toasted and the caller's callback
 * runs. The context is held weakly; once it is gone, background work returns null and the toast
 * and callback are skipped.
 */
package com.fennoria.config_impl.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.fennoria.core.AppCache;
import com.fennoria.core.util.NoRetweetsIdsManager;
import com.fennoria.domain.AccountId;
import com.fennoria.main_usecase_api.CacheFileDeleteDelegate;
import com.fennoria.main_usecase_api.MainUseCaseProvider;
import com.fennoria.shared_core.MainOkHttpClientProviderExtKt;

import d.ImageCacheSet;
import d.ImageCaches;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import jp.quasatro.util.DialogUtil;
import jp.quasatro.util.MyLog;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import org.koin.core.Koin;
import org.koin.core.KoinComponent;

/**
 * キャッシュ類の削除
 */
@SuppressWarnings({"PMD.AvoidFieldNameMatchingMethodName", "PMD.AvoidFieldNameMatchingTypeName"})
public final class CacheDeleteTask extends AsyncTask<Void, Integer, String> implements KoinComponent {
    // Held weakly so the task does not keep its Activity alive; every use re-reads it and checks
    // for null.
    private final WeakReference<Context> mContextRef;
    // Created in onPreExecute, then closed and set to null in onPostExecute.
    private ProgressDialog mDialog;
    private final Function0<Unit> mAfterLogic;
    // LazyThreadSafetyMode.NONE adds no locking, and the first access happens in doInBackground.
    // Resolution goes through the injector with a null qualifier and null parameters.
    private final Lazy<MainUseCaseProvider> mainUseCaseProviderLazy =
            LazyKt.lazy(LazyThreadSafetyMode.NONE, new CacheDeleteTaskMainUseCaseProviderInjector(this, null, null));

    private MainUseCaseProvider getMainUseCaseProvider() {
        return mainUseCaseProviderLazy.getValue();
    }

    public CacheDeleteTask(Context context, Function0<Unit> mAfterLogic) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(mAfterLogic, "mAfterLogic");
        this.mAfterLogic = mAfterLogic;
        mContextRef = new WeakReference<>(context);
    }

    @Override
    public String doInBackground(Void... params) {
        Intrinsics.checkNotNullParameter(params, "params");
        long startTime = System.currentTimeMillis();
        Context context = mContextRef.get();
        if (context == null) {
            return null;
        }
        MyLog.dd("start");
        int count = 0;
        // Must match the dialog maximum of 7 set in onPreExecute, so the final publish fills the
        // bar.
        int progressMax = 7;
        // The three delete calls below return ints that are summed into count, which picks the
        // result text at the end.
        CacheFileDeleteDelegate caches = getMainUseCaseProvider()
                .getCacheFileDeleteDelegate(context, 0L, false);

        // 内部ストレージ内にある画像キャッシュファイル
        count += caches.deleteInternalStorageAppImageCacheFiles();
        publishProgress(1);

        // 内部ストレージ内にあるその他のキャッシュファイル
        count += caches.deleteInternalStorageAppCacheFiles();
        publishProgress(2);

        // 内部キャッシュファイルを削除
        count += caches.deleteInternalCacheFiles();
        publishProgress(3);

        // フレンド/フォロワーIDキャッシュ（AppCache）のクリア
        for (int i = 0; i < AppCache.INSTANCE.getSFriendFollowerIdsForAccountId().size(); i++) {
            AppCache.INSTANCE.getSFriendFollowerIdsForAccountId().valueAt(i).clear();
        }
        publishProgress(4);
        MyLog.dWithElapsedTime("[{elapsed}ms] CacheDeleteTask: clear friend follower ids: done", startTime);

        // noRetweetsIds をクリアして保存する
        for (int i = 0; i < AppCache.INSTANCE.getSNoRetweetsIdsManagersForAccountId().size(); i++) {
            NoRetweetsIdsManager noRetweetsIdsManager = AppCache.INSTANCE.getSNoRetweetsIdsManagersForAccountId().valueAt(i);
            AccountId accountId = new AccountId(AppCache.INSTANCE.getSNoRetweetsIdsManagersForAccountId().keyAt(i));
            noRetweetsIdsManager.clear();
            noRetweetsIdsManager.saveBlocking(context, accountId);
        }
        publishProgress(5);
        MyLog.dWithElapsedTime("[{elapsed}ms] CacheDeleteTask: clear no retweets ids: done", startTime);

        // 画像キャッシュのクリア
        ImageCacheSet imageCaches = ImageCaches.a(context);
        imageCaches.c().clear();
        imageCaches.b().clear();
        MyLog.dWithElapsedTime("[{elapsed}ms] CacheDeleteTask: clear image cache: done", startTime);
        publishProgress(6);

        // OkHttp3 キャッシュクリア
        OkHttpClient httpClient = MainOkHttpClientProviderExtKt
                .asMainOkHttpClientProvider(context).getProvideOkHttpClient();
        // When no Cache object comes back, the null check skips this step.
        Cache cache = httpClient.d();
        if (cache != null) {
            cache.b();
        }
        MyLog.dWithElapsedTime("[{elapsed}ms] CacheDeleteTask: clear OkHttp3 and Coil cache: done", startTime);
        publishProgress(progressMax);

        // For example, a count of 0 gives "Cleared" and a count of 12 gives "12 files deleted.".
        if (count == 0) {
            return "Cleared";
        } else {
            return count + " " + "files deleted.";
        }
    }

    @SuppressWarnings("PMD.AvoidPrintStackTrace")
    @Override
    public void onPostExecute(String result) {
        // The dialog is closed before the context check, so it is handled even when the context is
        // gone.
        DialogUtil.INSTANCE.safeCloseDialog(mDialog);
        mDialog = null;

        Context context = mContextRef.get();
        if (context == null) {
            return;
        }

        // The result is null when doInBackground found no context; in that case only the callback
        // runs.
        if (result != null) {
            Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
        }

        // The callback runs only while the context is still reachable.
        mAfterLogic.invoke();

        super.onPostExecute(result);
    }

    @Override
    public void onPreExecute() {
        // This guard creates the dialog at most once, and only when a context exists; its maximum
        // of 7 matches progressMax.
        if (mDialog == null) {
            if (mContextRef.get() != null) {
                mDialog = DialogUtil.INSTANCE.showHorizontalProgressDialog(
                        mContextRef.get(), "Cleaning...", 7);
            }
        }

        super.onPreExecute();
    }

    @SuppressWarnings("PMD.CheckSkipResult")
    @Override
    public void onProgressUpdate(Integer... values) {
        Intrinsics.checkNotNullParameter(values, "values");
        // An empty array leaves the bar unchanged, and a null first value sets progress to 0.
        if (!(values.length == 0)) {
            mDialog.setProgress(values[0] != null ? values[0] : 0);
        }
        super.onProgressUpdate(Arrays.copyOf(values, values.length));
    }

    @Override
    public Koin getKoin() {
        return KoinComponent.DefaultImpls.getKoin(this);
    }
}
