/*
 * Re-fetches a set of tweets by ID in one lookup call and swaps the fresh copies into the timeline
 * for those whose media need it. The background step keeps a tweet when its media, or the media of
 * the tweet it retweets, holds two or more items or a single item whose type is not "photo". Those
 * statuses are held in mTargetStatuses, which the main-thread step then reads, so it must run
 * after the background step finishes. Each kept status replaces the row with the same ID in the
 * fragment's status list, and the adapter is notified if any row changed.
 */
package com.fennoria.timeline_fragment.usecase;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment;
import com.fennoria.db_api.listdata.ListData;
import com.fennoria.core_tw.listdata.StatusListData;
import com.fennoria.timeline_fragment.timeline.TimelineFragment;

import i.f.b.g_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.quasatro.util.MyLog;

import twitter4j.EntitySupport;
import twitter4j.MediaEntity;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public final class LookupTweetForMultiImageTask extends MyTwitterAsyncTaskWithInstanceFragment<Void, Void, Integer, TimelineFragment> {
    /**
     * IDs to look up; each element must be non-null because it is unboxed into a primitive array.
     */
    public final ArrayList<Long> mLookupTargetIds;
    /**
     * Written only in the background step and read only after it completes, in
     * onPostExecuteWithContextFragment.
     */
    private final ArrayList<twitter4j.Status> mTargetStatuses = new ArrayList<>();

    public LookupTweetForMultiImageTask(TimelineFragment timelineFragment, ArrayList<Long> lookupTargetIds) {
        super(timelineFragment);
        g_2.b(timelineFragment, "fragment");
        g_2.b(lookupTargetIds, "mLookupTargetIds");
        this.mLookupTargetIds = lookupTargetIds;
    }

    @Override // com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
    public Integer doInBackgroundWithInstanceFragment(Twitter twitter, TimelineFragment f, Void... params) {
        g_2.b(twitter, "twitter");
        g_2.b(f, "f");
        g_2.b(params, "params");
        try {
            f.getFirebaseAnalytics().selectContent("/twitter/lookup/");
            long currentTimeMillis = System.currentTimeMillis();
            long[] ids = new long[mLookupTargetIds.size()];
            int size = mLookupTargetIds.size();
            for (int i = 0; i < size; i++) {
                Long targetId = mLookupTargetIds.get(i);
                g_2.a(targetId, "mLookupTargetIds[i]");
                ids[i] = targetId.longValue();
            }
            // All IDs go out in a single lookup request; the copy has the same length and contents
            // as ids.
            List<twitter4j.Status> list = twitter.lookup(Arrays.copyOf(ids, ids.length));
            f.setLastTwitterRequestProfile("lookup", currentTimeMillis);
            // A null list makes the task return null, which the completion step treats as an error
            // and answers with a toast.
            if (list == null) {
                MyLog.ii("result is null");
                return null;
            }
            MyLog.dd("result:[" + list.size() + "]");
            for (twitter4j.Status status : list) {
                g_2.a(status, "status");
                EntitySupport s;
                // For a retweet the media check uses the original tweet's entities, but the outer
                // retweet status is what gets stored.
                if (status.isRetweet()) {
                    s = status.getRetweetedStatus();
                } else {
                    s = status;
                }
                g_2.a(s, "s");
                MediaEntity[] mediaEntities = s.getMediaEntities();
                // replace tweets with two or more media, or a single non-photo media
                boolean isTarget = true;
                // Examples: three media keep the tweet; one entity of type "photo" drops it; one
                // entity of any other type keeps it; no media drops it.
                if (mediaEntities.length < 2) {
                    g_2.a(mediaEntities, "mediaEntities");
                    if (mediaEntities.length != 0) {
                        MediaEntity entity = mediaEntities[0];
                        g_2.a(entity, "mediaEntities[0]");
                        if (g_2.a((Object) entity.getType(), (Object) "photo")) {
                            isTarget = false;
                        }
                    } else {
                        isTarget = false;
                    }
                }
                if (isTarget) {
                    mTargetStatuses.add(status);
                }
            }
            MyLog.dd("targets:[" + mTargetStatuses.size() + "]");
            // The count only marks success as non-null; the completion step replaces it with the
            // number of rows actually changed.
            return mTargetStatuses.size();
        } catch (TwitterException e) {
            throw rethrow$(e);
        }
    }

    @Override // com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
    public void onPostExecuteWithContextFragment(Integer updatedCount, Context context, TimelineFragment fragment) {
        g_2.b(context, "context");
        g_2.b(fragment, "f");
        if (!fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
            // A null count means the lookup produced no list, so nothing is replaced.
            if (updatedCount == null) {
                showCommonTwitterErrorMessageToast();
                return;
            }
            int updated = 0;
            for (twitter4j.Status status : mTargetStatuses) {
                long id = status.getId();
                // Membership in the loaded-ID set is checked first so IDs absent from the timeline
                // skip the linear scan.
                if (fragment.getMLoadedIdSet().contains(id)) {
                    int foundIndex = -1;
                    int statusCount = fragment.getMStatusList().size();
                    // Scans from the top and stops at the first row with a matching ID, so only
                    // one row per status is replaced.
                    for (int i = 0; i < statusCount; i++) {
                        ListData data = fragment.getMStatusList().get(i);
                        g_2.a(data, "f.mStatusList[i]");
                        if (data.getId() == id) {
                            foundIndex = i;
                            break;
                        }
                    }
                    if (foundIndex >= 0) {
                        // The row is swapped in place on the main thread, then the adapter is told.
                        fragment.getMStatusList().set(foundIndex, new StatusListData(id, status));
                        updated++;
                    }
                }
            }
            // Example: three target statuses of which two are found in the list give 2 here, and
            // the adapter is notified; zero found leaves the adapter untouched.
            updatedCount = updated;
            MyLog.dd("updated:[" + updatedCount + ']');
            if (updatedCount.intValue() >= 1) {
                RecyclerView.a_2 adapter = fragment.getMAdapter();
                // With no adapter the list is still updated but no redraw is requested.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
