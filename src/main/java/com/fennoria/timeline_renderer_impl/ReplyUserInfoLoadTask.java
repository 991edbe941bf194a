/*
 * Resolves a user by screen name for a reply icon and draws that icon once the user is known. It
 * looks in three places in order: the in-memory cache keyed by screen name, then a per-account
 * profile cache file, then the network. A hit in either of the later two is written back to the
 * memory cache, and the network result is also dumped as raw JSON to an account cache file. The
 * post step draws only while the ImageView still exists and its tag still equals the screen name,
 * so a view reused for another row is left alone.
 */
package com.fennoria.timeline_renderer_impl;

import android.os.SystemClock;
import android.widget.ImageView;

import com.fennoria.auth_api.AccountProvider;
import com.fennoria.core.ui.adapter.MyRowAdapterUtil;
import com.fennoria.db_api.DBCache;
import com.fennoria.domain.Stats;
import com.fennoria.shared_core.TPConfig;

import java.lang.ref.WeakReference;

import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterObjectFactory;
import twitter4j.User;

public final class ReplyUserInfoLoadTask extends MyAsyncTask<Void, Void, User> {
    /**
     * Weak so a recycled or destroyed view is not kept alive by the task.
     */
    public final WeakReference<ImageView> mReplyUserIconRef;
    public final String mReplyToScreenName;
    public final TimelineRendererImpl timelineRenderer;
    public final AccountProvider accountProvider;

    public ReplyUserInfoLoadTask(
            ImageView replyUserIcon,
            String replyToScreenName,
            TimelineRendererImpl timelineRenderer,
            AccountProvider accountProvider
    ) {
        super();
        mReplyToScreenName = replyToScreenName;
        this.timelineRenderer = timelineRenderer;
        this.accountProvider = accountProvider;
        mReplyUserIconRef = new WeakReference<>(replyUserIcon);
    }

    @Override
    public User doInBackground(Void... params) {
        // The 300 ms wait comes before the cancel check, so a cancel issued during it skips all
        // three lookups.
        SystemClock.sleep(300);

        MyLog.d("ReplyUserInfoLoadTask: start[" + mReplyToScreenName + "]");

        if (isCancelled()) {
            MyLog.d("ReplyUserInfoLoadTask: canceled[" + mReplyToScreenName + "]");
            return null;
        }

        // メモリキャッシュの参照
        User cachedUser = DBCache.sUserCacheByScreenName.get(mReplyToScreenName);
        if (cachedUser != null) {
            MyLog.d("ReplyUserInfoLoadTask: memory cache loaded[" + mReplyToScreenName +"]");
            return cachedUser;
        }

        // プロフィールキャッシュを読み込み
        User user = MyRowAdapterUtil.INSTANCE.loadProfileCacheFile(
                timelineRenderer.getMActivity(),
                timelineRenderer.getMAccountId(),
                mReplyToScreenName,
                accountProvider
        );
        // Filling the memory cache here lets the next lookup for this name stop at the first step.
        if (user != null) {
            DBCache.sUserCacheByScreenName.put(mReplyToScreenName, user);
            return user;
        }

        // ユーザー情報を取得
        Twitter twitter = accountProvider.getTwitterInstance();
        // Without a Twitter instance the result is null and the post step only logs not found.
        if (twitter == null) {
            return null;
        }
        try {
            // 下のラムダは TwitterException を検査なしで投げるため、ここで catch できるようにする
            if (false) {
                throw (TwitterException) null;
            }
            return Stats.INSTANCE.useNetworkConnectionNoSuspend(() -> {
                try {
                    User data = twitter.showUser(mReplyToScreenName);
                    if (data != null) {
                        String json = TwitterObjectFactory.getRawJSON(data);
                        String fileName = "profile_" + mReplyToScreenName + ".json";
                        // The file name is built from the screen name, e.g. "alice" gives
                        // "profile_alice.json", stored under the current account id.
                        accountProvider.dumpAccountCacheFile(timelineRenderer.getMAccountId(), fileName, json);
                        DBCache.sUserCacheByScreenName.put(mReplyToScreenName, data);
                    }
                    MyLog.d("ReplyUserInfoLoadTask: show user[" + mReplyToScreenName + "]");
                    return data;
                } catch (TwitterException e) {
                    // rethrow always throws, so this throw is never reached; the RuntimeException
                    // return type only lets the statement compile while the original
                    // TwitterException escapes the lambda.
                    throw rethrow(e);
                }
            });
        } catch (IllegalStateException e) {
            // Both catch branches log and fall through to the null result.
            MyLog.e(e);
        } catch (TwitterException e) {
            MyLog.e(e);
        }
        return null;
    }

    // 検査例外を宣言なしでそのまま投げ直す
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type parameter is erased and unchecked, so the same exception object is
        // thrown unchanged with no ClassCastException.
        throw (T) thrown;
    }

    @Override
    public void onPostExecute(User user) {
        if (user != null) {
            ImageView iv = mReplyUserIconRef.get();
            if (iv == null) return;
            // A null or different tag means the view now belongs to another row, so the icon is
            // not drawn.
            if (!mReplyToScreenName.equals(iv.getTag())) {
                MyLog.d("ReplyUserInfoLoadTask: another tag[" + mReplyToScreenName + "]");
                super.onPostExecute(user);
                return;
            }
            MyLog.d("ReplyUserInfoLoadTask: render[" + mReplyToScreenName + "]");
            int width = TPConfig.INSTANCE.getThumbnailSizeDip().getValue();
            // The icon is half the thumbnail size setting, e.g. 48 dip gives 24.
            int size = width / 2;
            timelineRenderer.__prepareImageView$timeline_renderer_impl_release(iv, user, size);
        } else {
            MyLog.d("ReplyUserInfoLoadTask: not found[" + mReplyToScreenName + "]");
        }
        super.onPostExecute(user);
    }
}
