/*
 * Loads a user profile on a background task, then launches one twicca user-action plugin activity
 * with that user's details. The background step first tries a cached JSON file named after the
 * screen name. If that fails, it calls the API and writes the raw JSON back to the same file. The
 * post-execute step builds an ACTION_SHOW_USER intent aimed at the given ResolveInfo. It tags the
 * intent as owner or user and fills the profile and owner extras. Both the task and the cache
 * calls use account id -1L.
 */
package com.fennoria.presenter;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.FennoRia;
import com.fennoria.core.util.TPCoreUtil;
import com.fennoria.util.MyTwitterAsyncTaskWithInstance;
import com.fennoria.util.ProfileUtil;

import jp.quasatro.util.MyLog;

import twitter4a.Twitter;
import twitter4a.TwitterException;
import twitter4a.TwitterObjectFactory;
import twitter4a.User;

class ShowTwiccaUserActionPluginPresenter {
    private final FennoRia tp;

    public ShowTwiccaUserActionPluginPresenter(FennoRia tp) {
        this.tp = tp;
    }

    /**
     * fResolveInfo is the plugin activity to launch; screenName may be null, in which case the
     * cache name becomes "profile_null.json" and the API lookup uses the signed-in account's own
     * screen name.
     */
    public void show(final ResolveInfo fResolveInfo, final String screenName) {
        final Activity activity = tp;
        new MyTwitterAsyncTaskWithInstance<String, Void, User>(activity, -1L) {
            @Override
            protected User doInBackgroundWithInstance(Twitter twitter, String... params) throws TwitterException {
                MyLog.d("showTwiccaUserActionPlugin: start[" + screenName + "]");
                final String cacheFile = "profile_" + screenName + ".json";

                // A null result means no cached file; a cached file that fails to parse is logged
                // and falls through to the API rather than failing the task.
                String json = TPCoreUtil.loadAccountCacheFile(activity, -1L, cacheFile);
                if (json != null) {
                    MyLog.d("showTwiccaUserActionPlugin: local file loaded[" + cacheFile + "]");

                    try {
                        User user = TwitterObjectFactory.createUser(json);
                        MyLog.d("showTwiccaUserActionPlugin: user found[" + user.getId() + "]");
                        return user;
                    } catch (Throwable e) {
                        MyLog.e(e);
                        // ignore
                    }
                }

                // show profile
                MyLog.d("showTwiccaUserActionPlugin: load from API[" + screenName + "]");
                User user = twitter.showUser(screenName != null ? screenName : twitter.getScreenName());
                // The raw JSON the user was parsed from is saved under the same file name, so the
                // next request for this screen name can skip the network.
                json = TwitterObjectFactory.getRawJSON(user);
                TPCoreUtil.dumpAccountCacheFile(activity, -1L, cacheFile, json);
                return user;
            }

            @Override
            protected void onPostExecuteWithContext(User user, Context context) {
                // A null user means no profile was obtained; the user gets a generic failure toast
                // and no plugin is started.
                if (user == null) {
                    MyLog.w("showTwiccaUserActionPlugin: user is null");
                    Toast.makeText(activity, R.string.common_failed_message, Toast.LENGTH_SHORT).show();
                    return;
                }

                MyLog.d("showTwiccaUserActionPlugin: onPostExecute: [" + user.getScreenName() + "]");

                Intent intent = new Intent("jp.r246.twicca.ACTION_SHOW_USER");
                intent.setComponent(new ComponentName(fResolveInfo.activityInfo.applicationInfo.packageName, fResolveInfo.activityInfo.name));

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
                String ownerScreenName = pref.getString("TwitterScreenName", null);
                // ownerUserId defaults to 0 when nothing is stored, so owner_id is then sent as
                // "0".
                long ownerUserId = pref.getLong("TwitterUserId", 0L);
                // The owner category needs an exact, case-sensitive match with the stored screen
                // name, e.g. stored "alice" and loaded "Alice" gives the USER category.
                if (ownerScreenName != null && ownerScreenName.equals(user.getScreenName())) {
                    intent.addCategory("jp.r246.twicca.category.OWNER");
                } else {
                    intent.addCategory("jp.r246.twicca.category.USER");
                }

                intent.putExtra(Intent.EXTRA_TEXT, user.getScreenName());
                intent.putExtra("name", user.getName());
                intent.putExtra("id", String.valueOf(user.getId()));
                intent.putExtra("location", user.getLocation());
                // The url extra is left out entirely when the profile has no URL entity.
                if (user.getURLEntity() != null) {
                    intent.putExtra("url", user.getURLEntity().getExpandedURL());
                }
                intent.putExtra("description", ProfileUtil.getDescriptionWithExpandedUrls(user));
                intent.putExtra("profile_image_url", user.getProfileImageURLHttps());
                intent.putExtra("profile_image_url_mini", user.getMiniProfileImageURLHttps());
                // The "normal" size reuses the same URL as profile_image_url.
                intent.putExtra("profile_image_url_normal", user.getProfileImageURLHttps());
                intent.putExtra("profile_image_url_bigger", user.getBiggerProfileImageURLHttps());


                // オーナ-ユーザ情報(どのアカウントでみているTLか)
                intent.putExtra("owner_screen_name", ownerScreenName);
                // owner_name gets the screen name too, since only the screen name and id are read
                // from preferences.
                intent.putExtra("owner_name", ownerScreenName);
                intent.putExtra("owner_id", String.valueOf(ownerUserId));

                // The remaining owner fields are sent as empty strings rather than left out.
                intent.putExtra("owner_location", "");
                intent.putExtra("owner_url", "");
                intent.putExtra("owner_description", "");
                intent.putExtra("owner_profile_image_url", "");
                intent.putExtra("owner_profile_image_url_mini", "");
                intent.putExtra("owner_profile_image_url_normal", "");
                intent.putExtra("owner_profile_image_url_bigger", "");

                tp.startActivity(intent);
            }
        }.parallelExecute();
    }
}
