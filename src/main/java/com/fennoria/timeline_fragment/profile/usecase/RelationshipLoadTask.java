/*
 * Loads the follow relationship between the tab's account and the profile's user, caches its raw
 * JSON and shows it on the profile fragment. The background step reads the SCREEN_NAME pane
 * parameter. It skips the request and yields null when that parameter is missing or equals the tab
 * account's own screen name; otherwise it calls showFriendship and rewrites the cache file. The
 * post-execute step shows the common failure toast on null. A loaded relationship is stored on the
 * fragment and, only while the activity is in the foreground, rendered and then checked against
 * the cached friend and follower ids, which can force a reload of those lists. The constructor
 * injects the MainUseCaseProvider field that this reload needs.
 */
package com.fennoria.timeline_fragment.profile.usecase;

import android.content.Context;
import android.widget.Toast;

import com.fennoria.common.AppInjector;
import com.fennoria.core.AppCache;
import com.fennoria.core.FennoRiaInterface;
import com.fennoria.core.util.FriendFollowerIds;
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment;
import com.fennoria.domain.AccountId;
import com.fennoria.domain.PaneInfo;
import com.fennoria.main_usecase_api.MainUseCaseProvider;
import com.fennoria.timeline_fragment.R;
import com.fennoria.timeline_fragment.profile.ProfileFragment;

import jp.quasatro.util.MyLog;

import twitter4j.Relationship;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterObjectFactory;

public final class RelationshipLoadTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, Relationship, ProfileFragment> {
    /**
     * Assigned directly by RelationshipLoadTask_MembersInjector; it is read only when the follow
     * state disagrees with the cached id lists.
     */
    public MainUseCaseProvider mainUseCaseProvider;

    public RelationshipLoadTask(ProfileFragment fragment) {
        super(fragment);
        // Injection happens while the task is built, so the provider is in place before any result
        // arrives; requireContext throws if the fragment has no context yet.
        AppInjector.INSTANCE.inject(this, fragment.requireContext());
    }

    @Override
    public Relationship doInBackgroundWithInstanceFragment(Twitter twitter, ProfileFragment f, String... params) {
        try {
            PaneInfo paneInfo = f.getPaneInfo();
            String screenName = paneInfo.getParam("SCREEN_NAME");
            // Viewing your own profile, for example, makes both names equal, so no request is sent
            // and the result is null.
            if (screenName != null && !screenName.equals(f.getTabAccountScreenName())) {
                long startTime = System.currentTimeMillis();
                // The source is the account bound to this Twitter instance and the target is the
                // profile user.
                Relationship relationship = twitter.showFriendship(twitter.getScreenName(), screenName);
                // The label and the start time taken before the call are handed to the fragment,
                // so the recorded span covers only this request.
                f.setLastTwitterRequestProfile("showFriendship", startTime);

                String filename = f.getRelationshipCacheFilename(paneInfo);
                // A null filename skips the cache write, but the relationship is still returned.
                if (filename != null) {
                    // 常にキャッシュ更新
                    String json = TwitterObjectFactory.getRawJSON(relationship);
                    f.dumpTabAccountCacheFile(mContextRef.get(), filename, json);
                    MyLog.dd("saved[" + filename + "]" +
                            ", wantRetweets[" + relationship.isSourceWantRetweets() + "]");
                }
                return relationship;
            } else {
                MyLog.d("no screenname (may be me?)");
                return null;
            }
        } catch (TwitterException e) {
            // TwitterException is checked and this override cannot declare it, so it is rethrown
            // unchanged and propagates out of the background step.
            throw sneakyThrow(e);
        }
    }

    @Override
    public void onPostExecuteWithContextFragment(Relationship relationship, Context context, ProfileFragment f) {
        // When the fragment reports that it can no longer take this task's result, nothing is
        // stored, shown or reloaded.
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }

        try {
            if (relationship == null) {
                Toast.makeText(context, R.string.common_failed_message, Toast.LENGTH_SHORT).show();
            } else {
                // Stored before the foreground check, so a later render can use it even if this
                // one is skipped.
                f.setRelationship(relationship);
                MyLog.dd("relationship loaded" +
                        ", wantRetweets[" + relationship.isSourceWantRetweets() + "]");

                FennoRiaInterface activity = f.getFennoRiaActivity();
                if (activity == null || !activity.getMIsForeground()) {
                    MyLog.w("バックグラウンドなので終了する");
                    return;
                }

                // 描画
                f.doRender();
                activity.onFennoRiaPageLoaded();

                // Runs only after a foreground render, so the id-list comparison never happens
                // while the app is in the background.
                loadFriendFollowerIdsIfChanged(f, relationship);
            }
        } catch (NullPointerException e) {
            MyLog.e(e);
        }
    }

    /**
     * Compares the relationship with the cached FriendFollowerIds of the tab account. For example,
     * if the relationship says the source follows the target but ids.isFollowing(target) is false,
     * the lists count as stale and a forced reload starts; if all three checks match, nothing
     * happens.
     */
    private void loadFriendFollowerIdsIfChanged(ProfileFragment f, Relationship relationship) {
        // プロフィールタブアカウントの情報
        AccountId accountId = f.mTabAccountId;
        FriendFollowerIds ids = AppCache.getFriendFollowerIds(accountId);

        long relationshipTargetUserId = relationship.getTargetUserId();
        MyLog.dd(
            "source user id[" + relationship.getSourceUserId() + ":" + accountId + "]" +
                    " target user id[" + relationship.getTargetUserId() + "]" +
                    " following[" + relationship.isSourceFollowingTarget() + ":" + ids.isFollowing(relationshipTargetUserId) + "]" +
                    " followed[" + relationship.isSourceFollowedByTarget() + ":" + ids.isFollowed(relationshipTargetUserId) + "]"
        );

        // 取得情報で変化があるかで判断する
        if (
            relationship.getSourceUserId() != accountId.getValue() ||
            relationship.isSourceFollowingTarget() != ids.isFollowing(relationshipTargetUserId) ||
                    relationship.isSourceFollowedByTarget() != ids.isFollowed(relationshipTargetUserId)
        ) {
            MyLog.d("loadFriendFollowerIdsIfChanged: フォロー・フォロワー関係が内部一覧と異なるので強制リロードします");
            // The true argument asks for a forced reload instead of an ordinary automatic one, as
            // the log line above states.
            mainUseCaseProvider.autoLoadFriendFollowerIds(f.getFennoRiaActivity(), true);
        }
    }

    public final MainUseCaseProvider getMainUseCaseProvider() {
        return mainUseCaseProvider;
    }

    public final void setMainUseCaseProvider(MainUseCaseProvider mainUseCaseProvider) {
        this.mainUseCaseProvider = mainUseCaseProvider;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generics are erased, so the cast does nothing at run time and the original exception is
        // thrown as is; the RuntimeException return type only lets callers write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }
}
