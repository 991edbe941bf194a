/*
 * Resolves an account id to a usable one: an id that is already set passes through unchanged, and
 * otherwise the main account id is fetched from the auth instance provider reached through the
 * context.
 */
package com.fennoria.core.util;

import android.content.Context;

import com.fennoria.auth_api.di.AuthInstanceProviderExtKt;
import com.fennoria.domain.AccountId;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class AccountIdExtKt {
    /**
     * accountId が Null・未選択を示す値の場合にはメインアカウントを取得して返す
     */
    @NotNull
    public static final AccountId orMainAccountId(@NotNull AccountId accountId, @NotNull Context context) {
        // Both arguments are required, so a null passed from Java fails here before any lookup
        // happens.
        Intrinsics.checkNotNullParameter(accountId, "accountId");
        Intrinsics.checkNotNullParameter(context, "context");

        if (accountId.isNotDefaultAccountId()) {
            // アカウント指定済みならそのまま
            return accountId;
        }

        // アカウント未選択なのでメインアカウントを取得して使う
        return AuthInstanceProviderExtKt.asAuthInstanceProvider(context).getAccountProvider().getMainAccountId();
    }
}
