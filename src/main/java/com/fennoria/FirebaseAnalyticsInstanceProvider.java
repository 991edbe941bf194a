/*
 * Gives the app FirebaseAnalytics through its own FirebaseAnalyticsCompat type. getInstance asks
 * the library for its shared analytics object for the context and wraps it in a new
 * FirebaseAnalyticsCompatInstance on every call. The class holds no state, and INSTANCE is its
 * only object because the constructor is private.
 */
package com.fennoria;

import android.annotation.SuppressLint;
import android.content.Context;

import com.fennoria.core.util.FirebaseAnalyticsCompat;
import com.fennoria.util.FirebaseAnalyticsCompatInstance;

import kotlin.c.b.Intrinsics;

public final class FirebaseAnalyticsInstanceProvider {
    public static final FirebaseAnalyticsInstanceProvider INSTANCE = new FirebaseAnalyticsInstanceProvider();

    @SuppressLint("MissingPermission")
    public static final FirebaseAnalyticsCompat getInstance(Context context) {
        Intrinsics.b(context, "context");
        com.google.firebase.analytics.FirebaseAnalytics firebaseAnalytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(context);
        Intrinsics.a(firebaseAnalytics, "firebaseAnalytics");
        // A new wrapper is made on each call, but every wrapper holds the same app-wide analytics
        // object.
        return new FirebaseAnalyticsCompatInstance(firebaseAnalytics);
    }

    private FirebaseAnalyticsInstanceProvider() { }
}
