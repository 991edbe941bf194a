/*
 * Runs an automatic cleanup in the background. After a half-second pause it deletes cached files
 * through a delegate from the main use case provider, removes unused old tab records for the main
 * account, and saves the run time in shared preferences. Dependencies are resolved lazily from the
 * Koin root scope on first use. The task name sits in a shared running-task set from the start of
 * the work until the task finishes or is cancelled. If the weakly held context has been collected,
 * the task does nothing.
 */
package com.fennoria.main_usecase_impl.usecase;

import android.content.Context;
import android.os.SystemClock;

import com.fennoria.auth_api.AccountProvider;
import com.fennoria.common.util.PrefUtil;
import com.fennoria.core.PaneInfoFactory;
import com.fennoria.db_api.TabRepository;
import com.fennoria.domain.AccountId;
import com.fennoria.domain.AutoCacheDelete;
import com.fennoria.domain.Stats;
import com.fennoria.main_usecase_api.CacheFileDeleteDelegate;
import com.fennoria.main_usecase_api.MainUseCaseProvider;

import java.lang.ref.WeakReference;

import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;

import k.Lazy;
import k.LazyKt;
import k.LazyThreadSafetyMode;
import k.c0.d.Reflection;

import o.a.b.Koin;
import o.a.b.KoinComponent;

public final class AutoCacheDeleteTask extends MyAsyncTask<Void, Void, Void> implements KoinComponent {

    /**
     * Held weakly so a pending task does not keep the context alive; doInBackground returns early
     * once it has been collected.
     */
    private final WeakReference<Context> mContextRef;

    public AutoCacheDeleteTask(Context context) {
        this.mContextRef = new WeakReference<>(context);
    }

    /**
     * LazyThreadSafetyMode.NONE skips locking; in this class the three getters are only called
     * from doInBackground.
     */
    private final Lazy mainUseCaseProviderDelegate =
            LazyKt.lazy(LazyThreadSafetyMode.NONE, () -> getKoin().get_scopeRegistry().getRootScope()
                    .get(Reflection.getOrCreateKotlinClass(MainUseCaseProvider.class), null, null));
    private MainUseCaseProvider getMainUseCaseProvider() {
        return (MainUseCaseProvider) mainUseCaseProviderDelegate.getValue();
    }

    private final Lazy tabRepositoryDelegate =
            LazyKt.lazy(LazyThreadSafetyMode.NONE, () -> getKoin().get_scopeRegistry().getRootScope()
                    .get(Reflection.getOrCreateKotlinClass(TabRepository.class), null, null));
    private TabRepository getTabRepository() {
        return (TabRepository) tabRepositoryDelegate.getValue();
    }

    private final Lazy accountProviderDelegate =
            LazyKt.lazy(LazyThreadSafetyMode.NONE, () -> getKoin().get_scopeRegistry().getRootScope()
                    .get(Reflection.getOrCreateKotlinClass(AccountProvider.class), null, null));
    private AccountProvider getAccountProvider() {
        return (AccountProvider) accountProviderDelegate.getValue();
    }

    @Override
    public Koin getKoin() {
        return KoinComponent.DefaultImpls.getKoin(this);
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // Removal happens both here and in onCancelled, so the entry does not linger whichever way
        // the task ends. Removing a name that was never added, after the early return, leaves the
        // set unchanged.
        Stats.INSTANCE.getSRunningTaskSet().remove("AutoCacheDeleteTask");
    }

    @Override
    public void onCancelled() {
        super.onCancelled();

        Stats.INSTANCE.getSRunningTaskSet().remove("AutoCacheDeleteTask");
    }

    @Override
    public Void doInBackground(Void... voids) {
        long startTime = System.currentTimeMillis();

        // startTime is taken before this pause, so the elapsed time logged at the end includes
        // these 500 ms.
        SystemClock.sleep(500L);

        Context context = mContextRef.get();
        if (context == null) {
            return null;
        }

        MyLog.dd("start");
        // Added only after the context check, so a task whose context is gone never appears in the
        // set.
        Stats.INSTANCE.getSRunningTaskSet().add("AutoCacheDeleteTask");

        // 削除の実行
        CacheFileDeleteDelegate cacheFileDeleteDelegate = getMainUseCaseProvider().getCacheFileDeleteDelegate(
                context, AutoCacheDelete.INSTANCE.getAUTO_CACHE_DELETE_TIME(), true);
        // The delegate is built with the configured auto-delete time and a true flag. The three
        // deletions run in order: image cache, then app cache, then internal cache.
        cacheFileDeleteDelegate.deleteInternalStorageAppImageCacheFiles();
        cacheFileDeleteDelegate.deleteInternalStorageAppCacheFiles();
        cacheFileDeleteDelegate.deleteInternalCacheFiles();

        // 未使用の古いタブデータを削除
        AccountId mainAccountId = getAccountProvider().getMainAccountId();
        getTabRepository().deleteUnusedOldTabRecords(mainAccountId, new PaneInfoFactory(context));

        // 削除処理実行時刻を保存
        AutoCacheDelete autoCacheDelete = AutoCacheDelete.INSTANCE;
        // Saved only after every deletion step has returned, so a step that throws leaves the
        // previous time in place.
        autoCacheDelete.saveLastAutoCacheDeleteTime(PrefUtil.INSTANCE.getSharedPreferences(context));

        MyLog.iiWithElapsedTime("[{elapsed}ms] auto delete: done", startTime);

        return null;
    }
}
