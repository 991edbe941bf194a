/*
 * Builds the five database repositories, each from the stored Context plus a freshly made
 * MyLogger. Nothing is cached: every provide call, and so every get on the matching DbModule
 * factory classes, constructs a new repository and a new logger. The methods share only the
 * context and can be called in any order.
 */
package com.fennoria.di;

import android.content.Context;

import com.fennoria.db_api.DatabaseRepository;
import com.fennoria.db_api.MessageRepository;
import com.fennoria.db_api.RawDataRepository;
import com.fennoria.db_api.TabRepository;
import com.fennoria.db_api.UserInfoRepository;
import com.fennoria.db_impl.DatabaseRepositoryImpl;
import com.fennoria.db_impl.MessageRepositoryImpl;
import com.fennoria.db_impl.RawDataRepositoryImpl;
import com.fennoria.db_impl.TabRepositoryImpl;
import com.fennoria.db_impl.UserInfoRepositoryImpl;

import jp.quasatro.util.MyLogger;

import kotlin.jvm.internal.Intrinsics;

public final class DbModule {

    public final Context context;

    public DbModule(Context context) {
        // Rejects a null context up front so no repository is ever constructed without one.
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    public final DatabaseRepository provideDatabaseRepository() {
        // A logger is created per repository, so no logger is shared between repositories or
        // between calls.
        return new DatabaseRepositoryImpl(context, new MyLogger(""));
    }

    public final MessageRepository provideMessageRepository() {
        return new MessageRepositoryImpl(context, new MyLogger(""));
    }

    public final RawDataRepository provideRawDataRepository() {
        return new RawDataRepositoryImpl(context, new MyLogger(""));
    }

    public final TabRepository provideTabRepository() {
        return new TabRepositoryImpl(context, new MyLogger(""));
    }

    public final UserInfoRepository provideUserInfoRepository() {
        return new UserInfoRepositoryImpl(context, new MyLogger(""));
    }
}
