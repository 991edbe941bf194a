/*
 * Opens a tweet in the official Twitter app from a timeline fragment, resolving a retweet to the
 * original tweet's URL. The confirmed entry point first checks that the app is installed and
 * offers its installation if not. It then shows a one-time yes/no dialog; Yes opens the app and
 * records the confirmation in preferences, so later calls open directly.
 */
package com.fennoria.usecase;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;

import com.fennoria.R;
import com.fennoria.core.util.PrefUtil;
import com.fennoria.core.util.Twitter4AUtil;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.util.TPUtil;

import jp.quasatro.ui.DialogHelper;
import jp.quasatro.util.MyLog;

import twitter4a.Status;

public class OpenOfficialAppUseCase {
    private final TimelineFragment timelineFragment;

    public OpenOfficialAppUseCase(TimelineFragment timelineFragment) {
        this.timelineFragment = timelineFragment;
    }

    /**
     * A retweet opens the retweeted original; when no URL can be made, nothing happens.
     */
    protected void openTwitterApp(Status status) {
        // Twitterアプリ起動
        Status origStatus = status;
        if (status.isRetweet()) {
            origStatus = status.getRetweetedStatus();
        }
        String url = Twitter4AUtil.makeStatusUrl(origStatus, origStatus.getUser());
        if (url != null) {
            TPUtil.openOfficialTwitterApp(timelineFragment.getActivity(), url);
        }
    }

    public void openTwitterAppWithConfirm(final Status status) {
        final FragmentActivity activity = timelineFragment.getActivity();

        // Twitterアプリの存在確認
        long now = System.currentTimeMillis();
        // The install check is timed from now, and the elapsed ms is logged either way.
        boolean isInstalled = TPUtil.isOfficialTwitterAppInstalled(activity);
        if (isInstalled) {
            MyLog.dWithElapsedTime("setupDelayed2: 公式アプリチェック[インストール済], [{elapsed}ms]", now);
        } else {
            MyLog.dWithElapsedTime("setupDelayed2: 公式アプリチェック[未インストール], [{elapsed}ms]", now);
        }
        if (!isInstalled) {
            // 未インストールなら推奨メッセージを出す
            TPUtil.confirmTwitterAppInstall(activity);
            return;
        }

        // 実行前に注意メッセージを出す
        final SharedPreferences pref = PrefUtil.getSharedPreferences(activity);
        // The flag starts false and only the dialog's Yes sets it; No leaves it unset, so the
        // dialog appears again next time.
        if (pref.getBoolean("ShowFavoritedUsersByTwitterAppConfirmed", false)) {
            // 確認済みなのでそのまま実行
            openTwitterApp(status);
        } else {
            // 未確認なので確認メッセージを出す
            DialogHelper.Builder builder = new DialogHelper.Builder(activity);
            builder.setTitle(R.string.show_favorited_users_by_twitter_app_confirm_title);
            builder.setMessage(R.string.show_favorited_users_by_twitter_app_run_message);
            builder.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openTwitterApp(status);
                    // 確認済み設定の保存
                    SharedPreferences.Editor ed = pref.edit();
                    ed.putBoolean("ShowFavoritedUsersByTwitterAppConfirmed", true);
                    // apply saves in the background, after the app has already been asked to open.
                    ed.apply();
                }
            });
            builder.setNegativeButton(R.string.common_no, null);
            builder.show();
        }
    }
}
