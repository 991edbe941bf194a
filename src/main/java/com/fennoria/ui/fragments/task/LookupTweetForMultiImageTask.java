/*
 * Re-fetches a batch of tweets by id and replaces timeline entries whose media go beyond a single
 * photo. The background step copies the ids into a long array and calls lookup once. It collects
 * into mMultiMediaStatuses each result whose media, or its retweeted tweet's media, has two or
 * more entities or a first entity that is not a photo. The post-execute step replaces each
 * matching entry still in fragment.mStatusList with a new StatusListData. It notifies the adapter
 * when at least one entry changed.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;

import com.fennoria.core.data.ListData;
import com.fennoria.core.data.StatusListData;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import java.util.ArrayList;

import jp.quasatro.a.h;

import twitter4a.MediaEntity;
import twitter4a.TwitterException;
import twitter4a.ad;
import twitter4a.ah;
import twitter4a.at;

public class LookupTweetForMultiImageTask
        extends MyTwitterAsyncTaskWithInstanceFragment<Void, Void, Integer, TimelineFragment> {

    private final ArrayList<Long> mLookupTargetIds;
    /**
     * Filled on the background thread and read in onPostExecuteWithContextFragment. It carries the
     * statuses between the two steps, while the returned Integer only signals success or failure.
     */
    private final ArrayList<ah> mMultiMediaStatuses = new ArrayList<>();

    public LookupTweetForMultiImageTask(TimelineFragment fragment, ArrayList<Long> lookupTargetIds) {
        super(fragment);
        mLookupTargetIds = lookupTargetIds;
    }

    @Override
    protected Integer doInBackgroundWithInstanceFragment(at twitter, TimelineFragment fragment, Void... params)
            throws TwitterException
    {
        if (fragment.getPaneInfo() != null) {
            fragment.getFennoRiaActivity().getFirebaseAnalytics().selectContent("/twitter/lookup/");
        }
        long startMsec = System.currentTimeMillis();
        // Unboxed into a primitive array because lookup is called with a long[].
        long[] ids = new long[mLookupTargetIds.size()];
        for (int i = 0; i < mLookupTargetIds.size(); i++) {
            ids[i] = mLookupTargetIds.get(i);
        }
        ad results = twitter.lookup(ids);
        fragment.setLastTwitterRequestProfile("lookup", startMsec);
        if (results == null) {
            // 失敗
            h.f("result is null");
            return null;
        }

        // 更新
        h.e("result:[" + results.size() + "]");
        for (Object obj : results) {
            ah status = (ah) obj;
            // RTの場合はRT元のメディアで判定する
            ah mediaStatus = status;
            // Only the media test uses the retweeted tweet; the outer retweet is what gets stored.
            if (status.isRetweet()) {
                mediaStatus = status.getRetweetedStatus();
            }
            MediaEntity[] mediaEntities = mediaStatus.getMediaEntities();
            // For example, two photos give true, a single entity of another type gives true, and a
            // single photo or no media gives false.
            boolean isMultiMedia =
                    mediaEntities.length >= 2 ||
                            (mediaEntities.length > 0 && !mediaEntities[0].getType().equals("photo"));
            if (!isMultiMedia) {
                continue;
            }
            mMultiMediaStatuses.add(status);
        }
        h.e("multi media:[" + mMultiMediaStatuses.size() + "]");

        return mMultiMediaStatuses.size();
    }

    @Override
    protected void onPostExecuteWithContextFragment(
            Integer updateCount,
            Context context,
            TimelineFragment fragment
    ) {
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) return;

        if (updateCount == null) {
            // エラー
            showCommonTwitterErrorMessageToast();
        } else {
            // The count is reset here and reused to count actual replacements rather than lookup
            // hits.
            updateCount = 0;
            for (ah status : mMultiMediaStatuses) {
                long targetId = status.getId();
                // mLoadedIdSet is checked first, so the linear scan of mStatusList runs only for
                // ids the fragment has loaded.
                if (!fragment.mLoadedIdSet.contains(targetId)) {
                    continue;
                }
                int index = -1;
                for (int i = 0; i < fragment.mStatusList.size(); ++i) {
                    ListData listData = fragment.mStatusList.get(i);
                    if (listData.getId() == targetId) {
                        index = i;
                        break;
                    }
                }
                if (index >= 0) {
                    // 更新
                    fragment.mStatusList.set(index, new StatusListData(targetId, status));
                    updateCount++;
                }
            }
            h.e("updated:[" + updateCount + "]");

            // 更新があれば、データ更新
            if (updateCount > 0) {
                if (fragment.mAdapter != null) {
                    h.e("notify");
                    fragment.mAdapter.notifyDataSetChanged();
                } else {
                    h.g("mAdapter is null");
                }
            }
        }
    }
}
