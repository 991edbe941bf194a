/*
 * Keeps a single user stream, its listener adapter and a connection status in static fields shared
 * across the process. Callers start a stream in two steps: prepareToStartUserStream builds the
 * stream and marks it CONNECTING, then startUserStream attaches listeners and opens it. stopSync
 * shuts the stream down on the calling thread. stopAsync does the shutdown on a background task
 * and reports DISCONNECTING meanwhile.
 */
package com.fennoria;

import com.fennoria.ui.MyUserStreamAdapter;

import jp.quasatro.util.AppLog;
import jp.quasatro.util.MyAsyncTask;

import twitter4a.ConnectionLifeCycleListener;
import twitter4a.TwitterStream;
import twitter4a.TwitterStreamFactory;
import twitter4a.conf.Configuration;
import twitter4a.conf.ConfigurationBuilder;

public class UserStreamManager {
    public enum UserStreamStatus {DISCONNECTING, DISCONNECTED, CONNECTING, CONNECTED}
    public static UserStreamStatus status = UserStreamStatus.DISCONNECTED;

    private static TwitterStream twitterStream = null;
    private static MyUserStreamAdapter userStreamAdapter = null;

    public static MyUserStreamAdapter getUserStreamAdapter() {
        return userStreamAdapter;
    }

    /**
     * Returns false while a connect or disconnect is pending. Otherwise it first tears down any
     * existing stream, so even a null builder leaves the status DISCONNECTED.
     */
    public static boolean prepareToStartUserStream(ConfigurationBuilder builder) {

        // 既に接続中・接続の解除中なら無視する
        if (status == UserStreamStatus.CONNECTING) {
            AppLog.warn("UserStream 接続待ちなので無視する");
            return false;
        } else if (status == UserStreamStatus.DISCONNECTING) {
            AppLog.warn("UserStream 接続解除待ちなので無視する");
            return false;
        }

        // Shutting down the old stream first keeps at most one stream alive in the static field.
        stopSync();

        if (builder == null) {
            AppLog.notice("startUserStream: builder is null");
            return false;
        }

        final Configuration conf = builder.build();
        TwitterStreamFactory factory = new TwitterStreamFactory(conf);
        twitterStream = factory.getInstance();
        // startUserStream must follow a true result, because it dereferences twitterStream without
        // a null check.
        status = UserStreamStatus.CONNECTING;

        return true;
    }

    public static void startUserStream(MyUserStreamAdapter userStreamAdapter, ConnectionLifeCycleListener connectionLifeCycleListener) {
        UserStreamManager.userStreamAdapter = userStreamAdapter;

        twitterStream.addListener(userStreamAdapter);
        twitterStream.addConnectionLifeCycleListener(connectionLifeCycleListener);

        twitterStream.user();
    }

    /**
     * Status switches to DISCONNECTING at once, before the background shutdown finishes. During
     * that time prepareToStartUserStream rejects new starts.
     */
    public static void stopAsync() {
        AppLog.debug("▼stopAsync[" + status + "]");
        if (twitterStream != null) {
            AppLog.debug("UserStream shutdown");
            new MyAsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... arg0) {
                    // Reading the static field once into a local means a concurrent stopSync
                    // nulling it cannot break the shutdown call.
                    final TwitterStream stream = twitterStream;
                    if (stream != null) {
                        stream.shutdown();
                        twitterStream = null;
                        userStreamAdapter = null;
                    }
                    return null;
                }
            }.parallelExecute();
            status = UserStreamStatus.DISCONNECTING;
        } else {
            status = UserStreamStatus.DISCONNECTED;
        }
    }

    /**
     * Blocks the caller until shutdown returns, then always reports DISCONNECTED.
     */
    public static void stopSync() {
        AppLog.debug("▼stopSync[" + status + "]");
        final TwitterStream stream = twitterStream;
        if (stream != null) {
            AppLog.debug("UserStream shutdown");
            stream.shutdown();
            twitterStream = null;
            userStreamAdapter = null;
        }
        status = UserStreamStatus.DISCONNECTED;
    }
}
