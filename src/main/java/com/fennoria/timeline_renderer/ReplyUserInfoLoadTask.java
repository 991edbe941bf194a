/*
 * Finds a user by screen name on a background thread, trying three sources in order: the in-memory
 * cache keyed by screen name, a per-account profile cache file, and then the API. A hit from the
 * file is copied into memory, and an API hit is written both to a cache file and to memory, so
 * later lookups stop earlier. On the main thread the user's icon is drawn into the reply icon
 * view, but only while that view's tag still equals the screen name. That tag check keeps a reused
 * view that now belongs to another reply from getting the wrong icon.
 */
package com.fennoria.timeline_renderer;

import android.os.SystemClock;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.fennoria.auth_api.AccountProvider;
import com.fennoria.shared_core.TPConfig;
import com.fennoria.core.ui.adapter.MyRowAdapterUtil;
import com.fennoria.db_api.DBCache;
import com.fennoria.domain.Stats;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.lang.ref.WeakReference;

import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterObjectFactory;
import twitter4j.User;

public final class ReplyUserInfoLoadTask extends MyAsyncTask<Void, Void, User> {
    public final AccountProvider accountProvider;
    public final String mReplyToScreenName;
    public final TimelineRendererImpl timelineRenderer;
    /**
     * Weak, so a pending lookup does not keep a view alive after its row is gone.
     */
    public final WeakReference<ImageView> mReplyUserIconRef;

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
    public User doInBackground(Void... voids) {

        // Short pause before any lookup, so a cancel arriving right after start is caught by the
        // isCancelled check.
        SystemClock.sleep(300);

        MyLog.d("ReplyUserInfoLoadTask: start[" + mReplyToScreenName + "]");

        // キャンセルされていたら終了
        if (isCancelled()) {
            MyLog.d("ReplyUserInfoLoadTask: canceled[" + mReplyToScreenName + "]");
            return null;
        }

        // メモリキャッシュ
        User ret = DBCache.sUserCacheByScreenName.get(mReplyToScreenName);

        if (ret != null) {
            MyLog.d("ReplyUserInfoLoadTask: memory cache loaded[" + mReplyToScreenName + "]");
            return ret;
        }

        // キャッシュファイル
        ret = MyRowAdapterUtil.INSTANCE.loadProfileCacheFile(timelineRenderer.getMActivity(), timelineRenderer.getMAccountId(), mReplyToScreenName, accountProvider);
        if (ret != null) {
            // メモリキャッシュ
            DBCache.sUserCacheByScreenName.put(mReplyToScreenName, ret);
            return ret;
        }

        // APIから取得
        Twitter twitter = accountProvider.getTwitterInstance();
        // With no Twitter instance from the account provider, the API step is skipped and null is
        // returned.
        if (twitter != null) {
            try {
                final Twitter finalTwitter = twitter;
                // Local Function0 so the API call can be handed to
                // Stats.useNetworkConnectionNoSuspend. A TwitterException is logged and turned
                // into null, so an API failure is treated like a user that was not found.
                class ShowUserFunction extends Lambda<User> implements Function0<User> {
                    ShowUserFunction() {
                        super(0);
                    }

                    @Override
                    public User invoke() {
                        User user;
                        try {
                            user = finalTwitter.showUser(mReplyToScreenName);
                        } catch (TwitterException e) {
                            MyLog.e(e);
                            return null;
                        }
                        if (user != null) {
                            String json = TwitterObjectFactory.getRawJSON(user);
                            // The cache file name is built from the screen name, for example
                            // "profile_abc.json" for screen name abc, and written under the
                            // renderer's account id.
                            String filename = "profile_" + mReplyToScreenName + ".json";

                            // キャッシュファイルに保存
                            accountProvider.dumpAccountCacheFile(timelineRenderer.getMAccountId(), filename, json);

                            // メモリキャッシュ
                            DBCache.sUserCacheByScreenName.put(mReplyToScreenName, user);
                        }
                        MyLog.d("ReplyUserInfoLoadTask: show user[" + mReplyToScreenName + "]");
                        return user;
                    }
                }
                // An IllegalStateException thrown out of the network wrapper is logged, and
                // execution falls through to return null.
                return Stats.INSTANCE.useNetworkConnectionNoSuspend(new ShowUserFunction());
            } catch (IllegalStateException e) {
                MyLog.e(e);
            }
        }

        return null;
    }

    @Override
    public void onPostExecute(@Nullable User user) {
        if (user != null) {
            ImageView replyUserIcon = mReplyUserIconRef.get();
            if (replyUserIcon == null) return;
            // Intrinsics.areEqual is null-safe, so a view whose tag is null or a different screen
            // name is left untouched.
            if (Intrinsics.areEqual(mReplyToScreenName, replyUserIcon.getTag())) {
                MyLog.d("ReplyUserInfoLoadTask: render[" + mReplyToScreenName + "]");
                // The icon is drawn at half of TPConfig.thumbnailSizeDip.
                timelineRenderer.__prepareImageView$timeline_renderer_release(replyUserIcon, user, TPConfig.thumbnailSizeDip / 2, null);
            } else {
                MyLog.d("ReplyUserInfoLoadTask: another tag[" + mReplyToScreenName + ']');
            }
        } else {
            MyLog.d("ReplyUserInfoLoadTask: not found[" + mReplyToScreenName + ']');
        }
        // The superclass hook runs for every outcome, including not found and a cleared view.
        super.onPostExecute(user);
    }
}
