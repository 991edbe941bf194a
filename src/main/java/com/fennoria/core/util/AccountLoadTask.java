/*
 * Loads the Twitter user for each selectable account on a background thread and passes the account
 * list and the collected users to a callback. The constructor picks the account list: it uses the
 * one given, or all accounts from the repository when none is given. It throws
 * IllegalStateException when the list is empty, so that failure happens before the task starts.
 * Users are keyed by account id value in a UserMap, which onPostExecute passes together with the
 * list.
 */
package com.fennoria.core.util;

import android.content.Context;

import androidx.annotation.NonNull;

import c.f.UserMap;

import com.fennoria.auth_api.AccountProvider;
import com.fennoria.auth_api.AccountRepository;
import com.fennoria.auth_api.di.AuthInstanceProviderExtKt;
import com.fennoria.domain.AccountId;
import com.fennoria.domain.TPAccount;

import java.util.List;

import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import twitter4j.Twitter;
import twitter4j.User;

/**
 * アカウント情報の読み込み
 */
public final class AccountLoadTask extends MyAsyncTask<Void, Void, Void> {
    private final List<TPAccount> mSelectableAccounts;
    private final UserMap<User> mUserMap;
    private final AccountProvider accountProvider;
    private final Function2<List<TPAccount>, UserMap<User>, Unit> onSuccessLogic;
    private final AccountRepository accountRepository;

    public AccountLoadTask(
            @NonNull Context context,
            List<TPAccount> selectableAccounts,
            @NonNull Function2<? super List<TPAccount>, ? super UserMap<User>, Unit> onSuccessLogic
    ) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(onSuccessLogic, "onSuccessLogic");
        // The wildcard-typed callback is cast to the exact parameter types so it can be stored and
        // invoked with this task's list and map.
        this.onSuccessLogic = (Function2<List<TPAccount>, UserMap<User>, Unit>) (Function2) onSuccessLogic;
        accountProvider = AuthInstanceProviderExtKt.asAuthInstanceProvider(context).getAccountProvider();
        accountRepository = AuthInstanceProviderExtKt.asAuthInstanceProvider(context).getAccountRepository();
        mUserMap = new UserMap<>();

        // A null list means all accounts from the repository.
        if (selectableAccounts == null) {
            mSelectableAccounts = accountRepository.getAccounts();
        } else {
            mSelectableAccounts = selectableAccounts;
        }

        MyLog.dd("accounts: " + mSelectableAccounts.size());

        // Throwing here stops an empty list from reaching doInBackground and the callback.
        if (mSelectableAccounts.isEmpty()) {
            throw new IllegalStateException("アカウント一覧がありません");
        }
    }

    @Override
    public Void doInBackground(Void... params) {
        Intrinsics.checkNotNullParameter(params, "params");
        // One Twitter instance serves all lookups in the loop.
        Twitter twitter = accountProvider.getTwitterInstance();

        for (TPAccount item : mSelectableAccounts) {
            // ユーザ情報を読み込む
            final AccountId tcAccountId = item.component3();
            final String accountName = item.component4();
            User user = AccountLoadTaskUtil.INSTANCE.loadTwitterAccountUser(twitter, accountName, accountProvider);
            // Users that come back null are left out, so the map can hold fewer entries than the
            // list.
            if (user != null) {
                mUserMap.put(tcAccountId.getValue(), user);
            }
        }

        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        //------------------------------------------------------------------------------------------
        // 読み込み完了後処理
        //------------------------------------------------------------------------------------------
        MyLog.dd("invoke");
        // The callback receives the same list instance used for the lookups.
        onSuccessLogic.invoke(mSelectableAccounts, mUserMap);
    }
}
