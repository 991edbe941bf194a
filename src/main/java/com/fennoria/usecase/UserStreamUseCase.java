/*
 * Starts, stops and toggles the user stream for the FennoRia activity held in tp, and keeps its
 * title and action bar in step with the stream state. Starting goes through UserStreamManager's
 * static prepare and start calls with a MyUserStreamAdapter bound to a timeline fragment. The
 * connection listener writes UserStreamManager.status and posts UI refreshes through tp.mHandler.
 * Stopping hands the shutdown to a background TwitterStreamShutdownTask, and switchUserStream
 * chooses between the two by reading the shared status.
 */
package com.fennoria.usecase;

import android.support.v4.app.Fragment;
import android.view.Window;
import android.view.WindowManager;

import com.fennoria.FennoRia;
import com.fennoria.UserStreamManager;
import com.fennoria.shared_core.TPConfig;
import com.fennoria.task.TwitterStreamShutdownTask;
import com.fennoria.ui.MyUserStreamAdapter;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.util.OAuthUtil;

import jp.quasatro.util.Logger;

import twitter4a.ConnectionLifeCycleListener;

public class UserStreamUseCase {
    private final FennoRia tp;

    public UserStreamUseCase(FennoRia tp) {
        this.tp = tp;
    }

    public void startUserStream(TimelineFragment f) {
        Logger.info("▼startUserStream[" + UserStreamManager.status + "]");
        // If the manager declines to prepare, nothing else runs: the screen flag, the adapter and
        // the listener are all skipped.
        if (!UserStreamManager.prepareToStartUserStream(OAuthUtil.getTwitterConfigurationBuilder(tp))) {
            return;
        }

        if (TPConfig.keepScreenOnUserStream) {
            Logger.info("startUserStream: keepScreenOn");
            final Window w = tp.getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        final MyUserStreamAdapter streamAdapter = new MyUserStreamAdapter(tp, f);
        UserStreamManager.startUserStream(streamAdapter, new ConnectionLifeCycleListener() {
            // Listener callbacks do not refresh the UI directly; they post the refresh through
            // tp.mHandler, so it runs on that handler's thread rather than inside the stream
            // callback.
            private void myUpdateTitleAndActionBarIcon() {
                tp.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateTitleAndIconForUserStreamStateChange();
                    }
                });
            }

            @Override
            public void onCleanUp() {
                Logger.warn("UserStream: onCleanUp");
            }

            @Override
            public void onConnect() {
                Logger.info("UserStream: onConnect");
                UserStreamManager.status = UserStreamManager.UserStreamStatus.CONNECTED;
                myUpdateTitleAndActionBarIcon();

                // Set on every connect callback, on the adapter the manager currently returns
                // rather than on the local streamAdapter variable.
                UserStreamManager.getUserStreamAdapter().mMakeGapAtNextStreamReceived = true;
            }

            @Override
            public void onDisconnect() {
                Logger.warn("UserStream: onDisconnect");
                UserStreamManager.stopSync();
                myUpdateTitleAndActionBarIcon();
            }
        });
        // Refreshes once right away, before any connection callback can arrive.
        updateTitleAndIconForUserStreamStateChange();
    }

    public void stopUserStream() {
        // Returns as soon as the shutdown task is queued; the status is not changed here.
        Logger.info("▼stopUserStream[" + UserStreamManager.status + "]");

        // UserStream停止処理(in background)
        new TwitterStreamShutdownTask(tp).parallelExecute();
    }

    /**
     * UseStream を ON/OFF する.
     *
     * @return 停止または開始したとき true、ホームタブが無く開始できなかったとき false
     */
    public boolean switchUserStream() {
        // Any status other than CONNECTED counts as off, so the toggle then tries to start.
        if (UserStreamManager.status == UserStreamManager.UserStreamStatus.CONNECTED) {
            // On to Off
            stopUserStream();
            return true;
        } else {
            // Off to On
            for (int i = 0; i< tp.mPaneInfoList.size(); i++) {
                // Uses the first default-account timeline pane whose fragment is a
                // TimelineFragment. A pane whose fragment is missing or of another type is passed
                // over, and the search goes on.
                if (tp.mPaneInfoList.get(i).isDefaultAccountTimeline()) {
                    // この PaneInfo に対応する Fragment を検索
                    Fragment f = tp.mSectionsPagerAdapter.getFragment(i);
                    if (f instanceof TimelineFragment) {
                        startUserStream((TimelineFragment) f);
                        return true;
                    }
                }
            }

            Logger.warn("switchUserStream: ホームタブがないため開始できません");
            return false;
        }
    }

    public void updateTitleAndIconForUserStreamStateChange() {
        tp.onFennoRiaPageLoaded();
        tp.myUpdateActionBarIcons();
    }
}
