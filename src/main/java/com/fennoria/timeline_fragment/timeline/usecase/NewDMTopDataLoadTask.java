/*
 * Polls the newest direct message in the background to decide whether a new-DM notification is
 * due. The background step fetches one page of DMs, recording rate-limit status on failure and
 * request timing on success. While the fragment is alive and the activity is in the foreground,
 * the UI step compares the newest DM id with the shared last-seen id. A newer DM not sent by this
 * account leads to the notification path; otherwise the DM thread-list pane's load time is
 * refreshed. The activity is then told the page has loaded.
 */
package com.fennoria.timeline_fragment.timeline.usecase;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import com.fennoria.core.NotificationStaticData;
import com.fennoria.core.FennoRiaInterface;
import com.fennoria.core.ui.adapter.PaneFragmentPagerAdapter;
import com.fennoria.core.usecase.NotificationUseCase;
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment;
import com.fennoria.core.util.TPCoreUtil;
import com.fennoria.domain.PaneType;
import com.fennoria.timeline_fragment.timeline.TimelineFragment;

import jp.quasatro.util.MyLog;

import twitter4j.DirectMessage;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public final class NewDMTopDataLoadTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, ResponseList<DirectMessage>, TimelineFragment> {

    public NewDMTopDataLoadTask(TimelineFragment fragment) {
        super(fragment);
    }

    @Override
    public ResponseList<DirectMessage> doInBackgroundWithInstanceFragment(
            Twitter twitter,
            TimelineFragment f,
            String... params
    ) throws TwitterException {

        // get dm top data id
        MyLog.d("NewDMTopDataLoadTask, start");
        long start = System.currentTimeMillis();
        ResponseList<DirectMessage> result;
        try {
            // The argument is the page number, and only the first element of this page is used
            // later.
            result = twitter.getDirectMessages(1);
        } catch (TwitterException e) {
            // Rate-limit info is stored before rethrowing, so the fragment keeps it even though
            // the call failed.
            f.setLastRateLimitStatus(e.getRateLimitStatus());
            throw e;
        }
        // Timing is recorded only on success, because the failure path has already rethrown.
        f.setLastTwitterRequestProfile("getDirectMessages", start, false);
        if (result == null) {
            MyLog.i("result is null");
        }
        return result;
    }

    @Override
    public void onPostExecuteWithContextFragment(
            ResponseList<DirectMessage> result,
            Context context,
            TimelineFragment f
    ) {
        // Drops results for a fragment that has been destroyed or has switched accounts since the
        // task started.
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) return;

        FennoRiaInterface tpi = f.getFennoRiaActivity();
        if (tpi == null || !tpi.getMIsForeground()) {
            // バックグラウンドとなったので終了
            MyLog.w("バックグラウンドなので終了する");
            return;
        }
        String size = (result != null) ? String.valueOf(result.size()) : "-";
        MyLog.dd("size[" + size + "]");

        // A null or empty result skips the id check but still reaches the page-loaded callback
        // below.
        if (result != null && result.size() >= 1) {
            DirectMessage dm = result.get(0);
            checkDMTopDataId(tpi, dm.getId(), dm);
        }

        tpi.onFennoRiaPageLoaded();
    }

    private void checkDMTopDataId(FennoRiaInterface tpi, long topId, DirectMessage dm) {
        MyLog.dd("[" + topId + "][" + NotificationStaticData.sDMTopDataId + "]");
        // sDMTopDataId is a shared static value, and a DM counts as new only when its id is
        // strictly greater, e.g. 501 against a stored 500. This method never updates the stored
        // id.
        if (topId > NotificationStaticData.sDMTopDataId
        && !TPCoreUtil.INSTANCE.isSentFromMe(tpi, getMAccountId(), dm)) {
            MyLog.ii("found new DM[" + topId + "][" + NotificationStaticData.sDMTopDataId + "]");
            showNewDMNotificationIfPrefEnabled(tpi, dm);
        } else {

            // DM未読なし、リロード不要なのでDM画面のロード日時を更新する
            for (int paneIndex = 0; paneIndex < tpi.getMPaneInfoList().size(); paneIndex++) {
                // Only the first DM event thread-list pane is touched; the loop stops there
                // whether or not its fragment exists.
                if (tpi.getMPaneInfoList().get(paneIndex).getType() == PaneType.DM_EVENT_THREAD_LIST) {
                    PaneFragmentPagerAdapter pagerAdapter = tpi.getMFragmentPagerAdapter();
                    Fragment fragment = (pagerAdapter != null) ? pagerAdapter.getFragment(paneIndex) : null;
                    if (fragment instanceof TimelineFragment) {
                        ((TimelineFragment) fragment).setLastLoadedTime();
                    }
                    break;
                }
            }
        }
    }

    /**
     * The forced-reload flag is set before the preference is read, so the next store load
     * refreshes DMs even when the notification itself is turned off.
     */
    private void showNewDMNotificationIfPrefEnabled(FennoRiaInterface tpi, DirectMessage dm) {

        // 次回のDB読み込み時に強制的に最新DMをロードするようにする
        NotificationStaticData.sForceReloadDMAfterNextDBLoad = true;

        SharedPreferences preferenceManager = PreferenceManager.getDefaultSharedPreferences(tpi.getApplicationContext());
        // The notification defaults to on when the preference has never been saved.
        boolean showDMNotification = preferenceManager.getBoolean("ShowDMNotification", true);
        if (showDMNotification) {
            NotificationUseCase.INSTANCE.showNewDMNotification(tpi, tpi, dm, tpi.getRawDataRepository());
        }
    }
}
