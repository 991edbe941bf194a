/*
 * Static helpers around the Fabric kits. setupFabric builds a Twitter auth config and passes it,
 * with the context, to Fabric.a along with Twitter core, tweet UI and Crashlytics kit instances.
 * logToCrashlytics hands a message to CrashlyticsKit.a.
 */
package com.fennoria;

import android.content.Context;

import com.crashlytics.android.CrashlyticsKit;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCoreKit;
import com.twitter.sdk.android.tweetui.TweetUiKit;

import io.a.a.a.Fabric;

public class FabricCompat {

    public static void logToCrashlytics(String message) {
        // Every message is sent together with the fixed string "FennoRia".
        CrashlyticsKit.a("FennoRia", message);
    }

    public static void setupFabric(Context context) {
        // The auth config needs both a consumer key and a secret, and only the Twitter core kit
        // receives it.
        TwitterAuthConfig authConfig = new TwitterAuthConfig(
                "YOUR_TWITTER_CONSUMER_KEY",
                "YOUR_TWITTER_CONSUMER_SECRET");

        Fabric.a(context, new TwitterCoreKit(authConfig), new TweetUiKit(), new CrashlyticsKit());
    }
}
