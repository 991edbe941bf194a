/*
 * Finds the user behind a reply's screen name and draws that user's icon into an ImageView. After
 * a 300 ms wait, the background step tries AppCache.sUserCacheByScreenName, then the account's
 * profile cache file, then the network. A storage hit is copied into memory, and a network hit is
 * written both to a profile file and to memory. The UI step draws only while the ImageView still
 * exists and its tag equals the screen name.
 */
package com.fennoria.ui.adapter;

import android.os.SystemClock;
import android.widget.ImageView;

import com.fennoria.core.AppCache;
import com.fennoria.shared_core.TPConfig;
import com.fennoria.core.ui.adapter.MyRowAdapterUtil;
import com.fennoria.core.util.TPCoreUtil;
import com.fennoria.domain.Stats;
import com.fennoria.util.AccountUtil;

import java.lang.ref.WeakReference;

import jp.quasatro.a.g;
import jp.quasatro.a.h;

import twitter4a.TwitterException;
import twitter4a.TwitterObjectFactory;
import twitter4a.at;
import twitter4a.az;

public final class ReplyUserInfoLoadTask extends g<Void, Void, az> {

    /**
     * Weak so a row view dropped during the load is not kept alive; onPostExecute then does
     * nothing.
     */
    private final WeakReference<ImageView> mReplyUserIconRef;
    private final String mReplyToScreenName;
    /**
     * Supplies the activity and account id for the file caches and the Twitter instance, and does
     * the final image drawing.
     */
    private final TimelineRendererImpl timelineRenderer;

    public ReplyUserInfoLoadTask(ImageView replyUserIcon, String replyToScreenName, TimelineRendererImpl timelineRenderer) {
        kotlin.c.b.f.b(replyUserIcon, "replyUserIcon");
        kotlin.c.b.f.b(replyToScreenName, "mReplyToScreenName");
        kotlin.c.b.f.b(timelineRenderer, "timelineRenderer");

        this.mReplyToScreenName = replyToScreenName;
        this.timelineRenderer = timelineRenderer;

        this.mReplyUserIconRef = new WeakReference<>(replyUserIcon);
    }

    @Override
    protected az doInBackground(Void... params) {
        kotlin.c.b.f.b(params, "params");

        // wait
        SystemClock.sleep(300);

        h.a("ReplyUserInfoLoadTask: start[" + mReplyToScreenName + "]");

        // Checked once, after the delay, so a task cancelled while waiting touches neither the
        // caches nor the network.
        if (isCancelled()) {
            h.a("ReplyUserInfoLoadTask: canceled[" + mReplyToScreenName + "]");
            return null;
        }

        // 1. メモリキャッシュ
        az cached = AppCache.sUserCacheByScreenName.get(mReplyToScreenName);
        if (cached != null) {
            h.a("ReplyUserInfoLoadTask: memory cache loaded[" + mReplyToScreenName + "]");
            return cached;
        }

        // 2. ストレージキャッシュ。ただしメモリにはない
        az loaded = MyRowAdapterUtil.loadProfileCacheFile(
                (android.content.Context) timelineRenderer.getMActivity(),
                timelineRenderer.getMAccountId(),
                mReplyToScreenName
        );
        if (loaded != null) {
            AppCache.sUserCacheByScreenName.put(mReplyToScreenName, loaded);
            return loaded;
        }

        // 3. ストレージにもないので、リモートから取得
        at twitter = AccountUtil.getTwitterInstance((android.content.Context) timelineRenderer.getMActivity());
        // With no Twitter instance for the activity there is no lookup and the result is null; the
        // connection counters are left untouched.
        if (twitter == null) {
            return null;
        }
        try {
            // Each network attempt increments the open counter, and the finally block calls the
            // close counterpart, so the two stay paired even when showUser throws.
            Stats.sNetworkConnections++;

            az remote = twitter.showUser(mReplyToScreenName);
            if (remote != null) {
                // ストレージキャッシュ保存
                String jsonText = TwitterObjectFactory.getRawJSON(remote);
                // Example: screen name alice gives profile_alice.json, written with the account id
                // beside the raw JSON.
                String fileName = "profile_" + mReplyToScreenName + ".json";
                TPCoreUtil.dumpAccountCacheFile(
                        (android.content.Context) timelineRenderer.getMActivity(),
                        timelineRenderer.getMAccountId(),
                        fileName,
                        jsonText
                );

                // メモリキャッシュ保存
                AppCache.sUserCacheByScreenName.put(mReplyToScreenName, remote);
            }
            h.a("ReplyUserInfoLoadTask: show user[" + mReplyToScreenName + "]");
            return remote;

        } catch (IllegalStateException e) {
            h.b(e);
            return null;

        } catch (TwitterException te) {
            h.b(te);
            return null;

        } finally {
            Stats.incClosedNetworkConnections();
        }
    }

    @Override
    protected void onPostExecute(az user) {
        if (user != null) {
            ImageView replyUserIcon1 = mReplyUserIconRef.get();
            if (replyUserIcon1 == null) {
                return;
            }
            // reply user icon
            if (! kotlin.c.b.f.a((Object) mReplyToScreenName, replyUserIcon1.getTag())) {
                h.a("ReplyUserInfoLoadTask: another tag[" + mReplyToScreenName + "]");
            } else {
                h.a("ReplyUserInfoLoadTask: render[" + mReplyToScreenName + "]");
                timelineRenderer.__prepareImageView$fennoRia_freeRelease(replyUserIcon1, user, TPConfig.thumbnailSizeDip/2,null);
            }
        } else {
            h.a("ReplyUserInfoLoadTask: not found[" + mReplyToScreenName + "]");
        }
        super.onPostExecute(user);
    }
}
