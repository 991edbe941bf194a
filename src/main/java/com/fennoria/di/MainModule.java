package com.fennoria.di;

import android.content.Context;

import com.fennoria.common.FirebaseAnalyticsCompat;
import com.fennoria.main.FirebaseAnalyticsInstanceProvider;

import kotlin.jvm.internal.Intrinsics;

public final class MainModule {

    public final Context context;

    public MainModule(Context context) {
        Intrinsics.b(context, "context");
        this.context = context;
    }

    /**
     * Unlike the other modules, this does not construct anything. getInstance decides whether the
     * analytics object is shared.
     */
    public final FirebaseAnalyticsCompat provideFirebaseAnalyticsCompat() {
        return FirebaseAnalyticsInstanceProvider.INSTANCE.getInstance(context);
    }
}
