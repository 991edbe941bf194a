package com.fennoria.main;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;

import f.k.e.a.a.l_2;

import io.fabric.sdk.android.Fabric;

/**
 * Stateless helper reached through INSTANCE.
 */
public final class FabricCompat {
    public static final FabricCompat INSTANCE = new FabricCompat();

    public final void logToCrashlytics(String message) {
        // Messages go to Crashlytics at error level under the fixed tag "FennoRia".
        Crashlytics.log(Log.ERROR, "FennoRia", message);
    }

    public final void setupFabric(Context context) {
        // Crashlytics is registered with Fabric before the Twitter config is built, and this order
        // should be kept.
        Fabric.with(context, new Crashlytics());

        TwitterConfig config = new TwitterConfig.Builder(context)
            .twitterAuthConfig(new TwitterAuthConfig("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET"))
            .build();
        // hand the built config over to the Twitter kit
        l_2.g.b(config);
    }
}
