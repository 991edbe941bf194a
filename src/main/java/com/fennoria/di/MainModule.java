package com.fennoria.di;

import android.content.Context;

// Comes with ads (Firebase): import com.fennoria.common.FirebaseAnalyticsCompat;
// Comes with ads (Firebase): import com.fennoria.main.FirebaseAnalyticsInstanceProvider;

import kotlin.jvm.internal.Intrinsics;

public final class MainModule {

    public final Context context;

    public MainModule(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    /**
     * Unlike the other modules, this does not construct anything. getInstance decides whether the
     * analytics object is shared.
     */
    // Comes with ads (Firebase):
    // public final FirebaseAnalyticsCompat provideFirebaseAnalyticsCompat() {
    //     return FirebaseAnalyticsInstanceProvider.INSTANCE.getInstance(context);
    // }
}
