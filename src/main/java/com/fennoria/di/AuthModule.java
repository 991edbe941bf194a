/*
 * Holds an Android Context and builds the account objects from it. Each provide call returns a new
 * AccountProviderImpl or AccountRepositoryImpl given the same stored context, and the two
 * AuthModule factory classes call these methods.
 */
package com.fennoria.di;

import android.content.Context;

import com.fennoria.auth_api.AccountProvider;
import com.fennoria.auth_api.AccountRepository;
import com.fennoria.auth_impl.AccountProviderImpl;
import com.fennoria.auth_impl.AccountRepositoryImpl;

import kotlin.jvm.internal.Intrinsics;

public final class AuthModule {

    public final Context context;

    public AuthModule(Context context) {
        // A null context fails here at construction instead of later inside a provider call.
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    public final AccountProvider provideAccountProvider() {
        return new AccountProviderImpl(context);
    }

    public final AccountRepository provideAccountRepository() {
        return new AccountRepositoryImpl(context);
    }
}
