/*
 * Opens a tweet in the official Twitter app, guarding the launch with an install check and a
 * one-time confirmation. openTwitterAppWithConfirm asks the user to install the app when it is
 * missing. It shows a yes/no dialog until the user accepts once, which is remembered in the
 * ShowFavoritedUsersByTwitterAppConfirmed preference, and then calls openTwitterApp. That method
 * builds the tweet URL and hands it to OfficialAppUtil.
 */
package com.fennoria.timeline_fragment.timeline.usecase;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import b.m.a.FragmentActivity;

import com.fennoria.common.util.PrefUtil;
import com.fennoria.core.util.OfficialAppUtil;
import com.fennoria.shared_core.util.Twitter4JUtil;
import com.fennoria.timeline_fragment.R;
import com.fennoria.timeline_fragment.timeline.TimelineFragment;

import jp.quasatro.ui.MyAlertDialog;
import jp.quasatro.util.MyLog;

import twitter4j.Status;

public class OpenOfficialAppUseCase {

    public final TimelineFragment f;

    public OpenOfficialAppUseCase(final TimelineFragment f) {
        this.f = f;
    }

    public void openTwitterApp(final Status status) {
        // A retweet is opened as the original tweet, with the original author used to build the
        // URL.
        Status targetStatus = status.isRetweet() ? status.getRetweetedStatus() : status;

        String statusUrl = Twitter4JUtil.makeStatusUrl(targetStatus, targetStatus.getUser());
        // When no URL can be built, nothing is launched and the user sees no message.
        if (statusUrl == null) return;

        OfficialAppUtil.openOfficialTwitterApp(f.getActivity(), statusUrl);
    }

    /**
     * 公式アプリの存在チェックと実行
     */
    public void openTwitterAppWithConfirm(final Status status) {
        final FragmentActivity activity = f.getActivity();
        long startTime = System.currentTimeMillis();
        // The install check is timed only so the log line can report how long it took.
        boolean official_installed = OfficialAppUtil.isOfficialTwitterAppInstalled(activity);
        MyLog.dWithElapsedTime(official_installed ?
                        "setupDelayed2: 公式アプリチェック[インストール済], [{elapsed}ms]" :
                        "setupDelayed2: 公式アプリチェック[未インストール], [{elapsed}ms]"
                , startTime);
        if (!official_installed) {
            OfficialAppUtil.confirmTwitterAppInstall(activity);
        } else {
            final SharedPreferences pref = PrefUtil.getSharedPreferences(activity);
            boolean confirmed = pref.getBoolean("ShowFavoritedUsersByTwitterAppConfirmed", false);
            // The flag is written only from the Yes handler, so pressing No or dismissing the
            // dialog leaves it false and the dialog appears again next time.
            if (!confirmed) {
                // 確認後、実行
                MyAlertDialog.Builder dlg_builder = new MyAlertDialog.Builder(activity);
                dlg_builder.setTitle(R.string.show_favorited_users_by_twitter_app_confirm_title);
                dlg_builder.setMessage(R.string.show_favorited_users_by_twitter_app_run_message);
                dlg_builder.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The app is opened before the flag is saved; both happen only on Yes.
                        openTwitterApp(status);

                        // 確認済みフラグON
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putBoolean("ShowFavoritedUsersByTwitterAppConfirmed", true);
                        editor.apply();
                    }
                });
                dlg_builder.setNegativeButton(R.string.common_no);
                dlg_builder.show();
            } else {
                // そのまま実行
                openTwitterApp(status);
            }
        }
    }

}
