/*
 * Loads a user profile for the navigation drawer, preferring the local cache file and falling back
 * to the network. Both paths use the file "profile_" + screen name + ".json" under account index
 * -1. The network path writes that file, and the cache path also puts the parsed user into the
 * in-memory by-screen-name cache. When a user is obtained, the drawer's profile area is set up
 * again; the User itself is not passed on.
 */
package com.fennoria.ui.fragments.task;

import com.fennoria.core.AppCache;
import com.fennoria.core.util.TPCoreUtil;
import com.fennoria.domain.Stats;
import com.fennoria.ui.fragments.NavigationDrawerFragment;
import com.fennoria.util.AccountUtil;

import java.io.File;

import jp.quasatro.util.DebugLog;
import jp.quasatro.util.ParallelAsyncTask;

import twitter4a.Twitter;
import twitter4a.TwitterException;
import twitter4a.TwitterObjectFactory;
import twitter4a.User;

public class ProfileLoadTaskForNavigationDrawerFragment extends ParallelAsyncTask<String, Void, User> {
    private NavigationDrawerFragment mNavigationDrawerFragment;
    final String mScreenName;

    public ProfileLoadTaskForNavigationDrawerFragment(NavigationDrawerFragment navigationDrawerFragment, String screenName) {
        this.mNavigationDrawerFragment = navigationDrawerFragment;
        this.mScreenName = screenName;
    }

    private User loadProfile() {
        DebugLog.d("NavigationDrawerFragment.ProfileLoadTaskForNavigationDrawerFragment.loadProfile [" + mScreenName + "]");
        // A null Twitter instance skips the request, and loadProfile returns null.
        Twitter twitter = AccountUtil.getTwitterInstance(mNavigationDrawerFragment.getActivity());
        if (twitter != null) {
            try {
                // The open-connection counter is raised before the call, and the finally block
                // raises the closed counter, so both move even when the request throws.
                Stats.sNetworkConnections++;
                User user = twitter.showUser(mScreenName);

                String json = TwitterObjectFactory.getRawJSON(user);
                TPCoreUtil.dumpAccountCacheFile(mNavigationDrawerFragment.getActivity(), -1, "profile_" + mScreenName + ".json", json);

                return user;
            } catch (IllegalStateException e) {
                DebugLog.e(e);
            } catch (TwitterException e) {
                // Both caught exception types, like a missing Twitter instance, end in a null
                // return.
                DebugLog.e(e);
            } finally {
                Stats.incClosedNetworkConnections();
            }
        }
        return null;
    }

    private User loadProfileCacheFile() {
        String filename = "profile_" + mScreenName + ".json";
        DebugLog.d("NavigationDrawerFragment.ProfileLoadTaskForNavigationDrawerFragment: file[" + filename + "]");
        File cacheFile = TPCoreUtil.getAccountCacheFile(mNavigationDrawerFragment.getActivity(), -1, filename);
        if (cacheFile != null && cacheFile.exists()) {
            String rawJSON = TPCoreUtil.loadAccountCacheFile(mNavigationDrawerFragment.getActivity(), -1, filename);
            // A file that exists but reads as null, or JSON that fails to parse, returns null, and
            // doInBackground then tries the network.
            if (rawJSON != null) {
                try {
                    User user = TwitterObjectFactory.createUser(rawJSON);

                    // キャッシュに保持しておく
                    AppCache.sUserCacheByScreenName.put(mScreenName, user);

                    return user;
                } catch (TwitterException e) {
                    DebugLog.e(e);
                }
            }
        } else {
            DebugLog.d("NavigationDrawerFragment.ProfileLoadTaskForNavigationDrawerFragment: file not found");
        }
        return null;
    }

    @Override
    protected User doInBackground(String... params) {
        // Without an attached activity there is no context for the cache file or the Twitter
        // instance.
        if (mNavigationDrawerFragment.getActivity() == null) return null;

        User user = loadProfileCacheFile();
        if (user == null) {
            user = loadProfile();
        }

        return user;
    }

    @Override
    protected void onPostExecute(User user) {
        DebugLog.d("NavigationDrawerFragment.ProfileLoadTaskForNavigationDrawerFragment.onPostExecute");

        if (user != null) {
            // Skipped when both cache and network failed, leaving the drawer as it was.
            mNavigationDrawerFragment.setupProfileArea();
        }
    }
}
