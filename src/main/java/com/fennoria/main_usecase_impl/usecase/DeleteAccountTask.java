/*
 * Deletes one account in the background. It first removes the account record through the account
 * repository, keyed by its WIN id, then removes its tab records, keyed by its account id. When the
 * work completes, it asks the app to restart after one second. The context is held strongly for
 * the task's whole lifetime, which is what the lint suppression covers.
 */
package com.fennoria.main_usecase_impl.usecase;

import android.annotation.SuppressLint;
import android.content.Context;

import com.fennoria.auth_api.AccountRepository;
import com.fennoria.db_api.TabRepository;
import com.fennoria.domain.TPAccount;
import com.fennoria.shared_core.util.SharedUtil;

import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;

/**
 * アカウント削除処理
 */
@SuppressLint("StaticFieldLeak")
public final class DeleteAccountTask extends MyAsyncTask<Void, Void, Void> {

    private final TPAccount mAccount;
    private final Context mContext;
    private final TabRepository tabRepository;
    private final AccountRepository accountRepository;

    public DeleteAccountTask(
            TPAccount account,
            Context context,
            TabRepository tabRepository,
            AccountRepository accountRepository) {
        this.mAccount = account;
        this.mContext = context;
        this.tabRepository = tabRepository;
        this.accountRepository = accountRepository;
    }

    @Override
    public Void doInBackground(Void... params) {

        MyLog.d("DeleteAccountTask: start");

        long start = System.currentTimeMillis();

        // アカウントのレコードを削除する
        accountRepository.deleteAccount(mAccount.getAccountIdWIN());

        // This elapsed time covers only the account record deletion, not the tab deletion that
        // follows.
        MyLog.dWithElapsedTime("DeleteAccountTask: accounts deleted. elapsed[{elapsed}ms]", start);

        // タブのレコードを削除する
        tabRepository.deleteAccount(mAccount.getAccountId());

        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);

        // The restart is requested only from here, after both deletions have returned.
        SharedUtil.INSTANCE.doRestartAfter1Second(mContext);
    }
}
