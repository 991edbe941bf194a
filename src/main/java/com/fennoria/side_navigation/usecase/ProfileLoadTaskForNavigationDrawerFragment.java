/*
 * Loads the Twitter user for one screen name, first from a per-account JSON cache file and then
 * from the network if that fails. doInBackground tries loadProfileCacheFile, then calls
 * loadProfile only when the cache gave nothing. onPostExecute passes the result, possibly null, to
 * the callback. Both paths share the file name profile_<screenName>.json under AccountId.DEFAULT:
 * a cache hit is parsed from it and also put in DBCache.sUserCacheByScreenName, and a network hit
 * rewrites it. When the fragment has no activity, every path returns null.
 */
package com.fennoria.side_navigation.usecase;

import androidx.fragment.app.Fragment;

import com.fennoria.auth_api.AccountProvider;
import com.fennoria.db_api.DBCache;
import com.fennoria.domain.AccountId;
import com.fennoria.domain.ScreenName;
import com.fennoria.domain.Stats;

import java.io.File;

import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterObjectFactory;
import twitter4j.User;

/**
 * The screen name comes from the constructor; the String values passed to execute are only
 * null-checked and never read.
 */
public final class ProfileLoadTaskForNavigationDrawerFragment extends MyAsyncTask<String, Void, User> {
    public final Fragment mFragment;
    public final String mScreenName;
    public final @NotNull AccountProvider accountProvider;
    /**
     * Receives the loaded User, or null when neither the cache nor the network produced one.
     */
    public final Function1<User, Unit> mPostAction;

    @SuppressWarnings("unchecked")
    public ProfileLoadTaskForNavigationDrawerFragment(@NotNull Fragment mFragment, @NotNull String mScreenName, @NotNull AccountProvider accountProvider, @NotNull Function1<? super User, Unit> mPostAction) {
        Intrinsics.checkParameterIsNotNull(mFragment, "mFragment");
        Intrinsics.checkParameterIsNotNull(mScreenName, "mScreenName");
        Intrinsics.checkParameterIsNotNull(accountProvider, "accountProvider");
        Intrinsics.checkParameterIsNotNull(mPostAction, "mPostAction");
        this.mFragment = mFragment;
        this.mScreenName = mScreenName;
        this.accountProvider = accountProvider;
        // The wildcard can be dropped because a function that accepts a supertype of User also
        // accepts a User; this cast is why the unchecked warning is suppressed.
        this.mPostAction = (Function1<User, Unit>) mPostAction;
    }

    @Nullable
    @Override
    public User doInBackground(@NotNull String... params) {
        Intrinsics.checkParameterIsNotNull(params, "params");
        User user = null;
        // A detached fragment skips both loads, so the callback gets null.
        if (mFragment.getActivity() != null) {
            // ローカルキャッシュから取得を試みる
            user = loadProfileCacheFile();

            // The network is used only on a cache miss, so an existing cache file is never
            // refreshed by this task.
            if (user == null) {
                // なければ取得
                user = loadProfile();
            }
        }
        return user;
    }

    @Override
    public void onPostExecute(@Nullable User user) {
        // The callback runs even for a null result, so it must handle the failure case itself.
        mPostAction.invoke(user);
    }

    @Nullable
    private User loadProfileCacheFile() {
        // For example, screen name "alice" gives "profile_alice.json", the same name ProfileLoader
        // writes to.
        String file = "profile_" + mScreenName + ".json";
        MyLog.d("NavigationDrawerFragment.ProfileLoadTaskForNavigationDrawerFragment: file[" + file + "]");

        if (mFragment.getActivity() == null) return null;

        // ファイルが存在すればそれを使う
        File tpExternalCacheDir = accountProvider.getAccountCacheFile(AccountId.DEFAULT, file);
        // A null handle or a missing file counts as a cache miss and leads to the network load.
        if (tpExternalCacheDir == null || !tpExternalCacheDir.exists()) {
            MyLog.d("NavigationDrawerFragment.ProfileLoadTaskForNavigationDrawerFragment: file not found");
            return null;
        }

        // A null read falls through to the final return null.
        String json = accountProvider.loadAccountCacheFile(AccountId.DEFAULT, file);
        if (json != null) {
            try {
                // From JSON string
                User user = TwitterObjectFactory.createUser(json);

                // A parsed user is also shared through DBCache, keyed by screen name.
                DBCache.sUserCacheByScreenName.put(new ScreenName(mScreenName), user);
                return user;
            } catch (TwitterException e) {
                // Unparseable JSON is logged and treated as a miss, which leads to a network
                // fetch.
                MyLog.e(e);
            }
        }

        return null;
    }

    @Nullable
    private User loadProfile() {
        MyLog.d("NavigationDrawerFragment.ProfileLoadTaskForNavigationDrawerFragment.loadProfile [" + mScreenName + "]");
        if (mFragment.getActivity() != null) {
            // If the provider gives no Twitter instance, the method returns null without any
            // request.
            Twitter twitter = accountProvider.getTwitterInstance();
            if (twitter != null) {
                try {
                    // ProfileLoader runs through Stats.useNetworkConnectionNoSuspend and its
                    // result is returned; an IllegalStateException from that call is logged and
                    // turns into null.
                    return Stats.INSTANCE.useNetworkConnectionNoSuspend(
                            new ProfileLoader(twitter)
                    );
                } catch (IllegalStateException e) {
                    MyLog.e(e);
                }
            }
        }
        return null;
    }

    /**
     * Fetches the user with showUser and writes its raw JSON to the cache file, so the next run
     * can take the cache path.
     */
    private final class ProfileLoader extends Lambda<User> implements Function0<User> {
        private final Twitter twitter;

        public ProfileLoader(Twitter twitter) {
            super(0);
            this.twitter = twitter;
        }

        @Override
        public User invoke() {
            User user;
            try {
                // On a TwitterException nothing is written to the cache and null is returned.
                user = this.twitter.showUser(mScreenName);
            } catch (TwitterException e) {
                MyLog.e(e);
                return null;
            }
            // Output JSON string
            String json = TwitterObjectFactory.getRawJSON(user);

            // アカウントごとのキャッシュファイルに保存しておく
            accountProvider.dumpAccountCacheFile(AccountId.DEFAULT, "profile_" + mScreenName + ".json", json);
            // The cache is written before returning, so the file exists by the time the callback
            // runs.
            return user;
        }
    }
}
