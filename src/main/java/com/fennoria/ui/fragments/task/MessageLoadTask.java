/*
 * Loads one page of direct messages on a background thread, calling the received or sent endpoint
 * according to the fragment's pane type with the paging given at construction. The fetched list is
 * written to the tab_record table and to the raw JSON store before being returned, and rate-limit
 * status is recorded on both success and exception. On the UI thread the result is merged into the
 * fragment's list, and for the DM pane's top page the first item's id is kept in the activity.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.fennoria.FennoRia;
import com.fennoria.core.db.MessageDBUtil;
import com.fennoria.core.db.MyDatabaseUtil;
import com.fennoria.db.RawDataUtil;
import com.fennoria.domain.PaneType;
import com.fennoria.ui.fragments.MessageTimelineFragment;
import com.fennoria.ui.fragments.NewDataReflector;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;
import com.fennoria.util.TPUtil;

import java.util.List;

import jp.quasatro.a.h;

import twitter4a.Paging;
import twitter4a.TwitterException;
import twitter4a.ad;
import twitter4a.at;
import twitter4a.f;

public class MessageLoadTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, ad<f>, MessageTimelineFragment> {
    /**
     * Used for the API call and passed on to NewDataReflector; a max id of -1 marks a top-page
     * request, the only case where the DM top id is recorded.
     */
    final Paging mPaging;

    public MessageLoadTask(MessageTimelineFragment fragment, Paging paging) {
        super(fragment);
        mPaging = paging;
    }

    @Override
    protected twitter4a.ad<f> doInBackgroundWithInstanceFragment(at twitter, MessageTimelineFragment fragment, String... strings) throws TwitterException {
        ad<f> result = null;

        try {
            fragment.getFennoRiaActivity().getFirebaseAnalytics().selectContent("/twitter/" + fragment.getPaneType());

            // call api
            long apiBeginMsec = System.currentTimeMillis();
            // Only DM and SENT_DM are handled; any other pane type leaves result null, so nothing
            // is saved and the error toast is shown on the UI thread.
            switch (fragment.getPaneType()) {
                case DM:
                    result = twitter.getDirectMessages(mPaging);
                    fragment.setLastTwitterRequestProfile("getDirectMessages", apiBeginMsec);
                    break;

                case SENT_DM:
                    result = twitter.getSentDirectMessages(mPaging);
                    fragment.setLastTwitterRequestProfile("getSentDirectMessages", apiBeginMsec);
                    break;
            }

            if (result == null) {
                h.b("result is null");
            } else {
                // A load that is no longer the fragment's running job is dropped before saving, so
                // nothing is written and the rate-limit status is left as it was.
                if (! fragment.isCurrentJobRunning()) {
                    h.b("task canceled");
                    result = null;
                } else {
                    // to JSON string and save to database
                    saveToDatabase(fragment, fragment.getActivity(), fragment.getPaneInfo().getTabKey(), result);
                    // update request status
                    fragment.setLastRateLimitStatus(result.getRateLimitStatus());
                }
            }

            return result;
        } catch (TwitterException e) {
            // update request status
            fragment.setLastRateLimitStatus(e.getRateLimitStatus());

            // Rate-limit info carried by the exception is stored first so the fragment sees it
            // even on failure.
            throw e;
        }
    }

    @Override
    protected void onPostExecuteWithContextFragment(ad<f> result, Context context, MessageTimelineFragment fragment) {
        // A dead fragment, a changed user id or a false from unsetCurrentTask ends the callback
        // with no UI change and no timestamp update.
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
        } else if (fragment.unsetCurrentTask(this) == false) {
		    // already canceled
        } else {
            if (result != null) {
                // Only a successful load moves the last-loaded time; a null result keeps the
                // previous value.
                fragment.mLastLoadedTime = System.currentTimeMillis();
                h.a(" LastLoadedTime updated[" + fragment.mLastLoadedTime + "] (MessageLoadTask)");
            }

            FennoRia fennoRia = fragment.getFennoRiaActivity();
            // With no activity or one not in the foreground, the loader and list are left
            // untouched.
            if (fennoRia == null || ! fennoRia.mIsForeground) {
                h.c("バックグラウンドなので終了する");
            } else {
                if (result == null) {
                    showCommonTwitterErrorMessageToast();
                }

                // ローダー非表示
                fragment.setSwipeRefreshLayoutRefreshing(false);

                // リストに反映
                NewDataReflector reflector = new NewDataReflector(fragment);
                // The result may be null here; the reflector is called in both cases with the same
                // paging used for the request.
                reflector.reflectNewDataToList(result, mPaging, null);

                fennoRia.onFennoRiaPageLoaded();

                // DM で最上位データＩＤを覚えておく
                if (fragment.getPaneType() == PaneType.DM) {
                    // A later page has its max id set, and its first item is older than the top,
                    // so only the -1 case updates the stored top id.
                    if (mPaging.getMaxId() == -1) {
                        // 通常（最上位）ページの取得時のみ
                        if (result != null && result.size() > 0) {
                            f dm = result.get(0);
                            fennoRia.setDMTopDataId(dm.getId());
                        }
                    }
                }

                // Google Analytics のディスパッチ
                TPUtil.dispatchGATracker();
            }
        }
    }

    /**
     * Resolves the tab id, creating it if absent, then opens a writable database; when that yields
     * null both saves are skipped. The raw JSON save uses the fragment's activity rather than the
     * context argument.
     */
    private void saveToDatabase(MessageTimelineFragment fragment, Context context, String tabKey, List<f> records) {
        final long start = System.currentTimeMillis();
        long tabId = fragment.getTabIdOrCreate(context);

        SQLiteDatabase db = MyDatabaseUtil.getWritableDatabaseWithRetry(context);
        if (db != null) {
            // save to tab_record
            final long count = MessageDBUtil.saveDMTabRecords(db, tabId, records, fragment.getPaneInfo().type == PaneType.DM);
            h.b("saved(meta) [" + tabKey + "] tabid=[" + tabId + "][" + count + "records] elapsed[{elapsed}ms]", start);

            // save to realm
            final long realmStart = System.currentTimeMillis();
            final long realmCount = RawDataUtil.saveDMRawJson(fragment.getActivity(), records);
            h.b("saved(realm) [" + tabKey + "] tabid=[" + tabId + "][" + realmCount + "records] elapsed[{elapsed}ms]", realmStart);
        }
    }
}
