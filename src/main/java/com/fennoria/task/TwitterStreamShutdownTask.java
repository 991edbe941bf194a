/*
 * Stops the user stream. When the stream status is CONNECTED, onPreExecute clears the
 * keep-screen-on window flag, sets the status to DISCONNECTING and refreshes the title and icon.
 * doInBackground calls UserStreamManager.stopSync. onPostExecute calls onFennoRiaPageLoaded on the
 * activity.
 */
package com.fennoria.task;

import com.fennoria.FennoRia;
import com.fennoria.UserStreamManager;
import com.fennoria.usecase.UserStreamUseCase;

import jp.quasatro.a.g;
import jp.quasatro.a.h;

public class TwitterStreamShutdownTask extends g<Void, Void, Void> {

    private final FennoRia mFennoRia;

    public TwitterStreamShutdownTask(FennoRia fennoRia) {
        super();
        this.mFennoRia = fennoRia;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // 作成済みの TwitterStream を破棄する
        UserStreamManager.stopSync();

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Same null check as onPreExecute; the page-loaded callback fires whatever the stream
        // status was.
        if (mFennoRia != null) {
            mFennoRia.onFennoRiaPageLoaded();
        }

        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        if (mFennoRia == null) {
            h.d("TwitterStreamShutdownTask: tp is null");
            return;
        }

        // Any status other than CONNECTED, including DISCONNECTING, skips the window flag, the
        // status change, the UI refresh and the super call.
        if (UserStreamManager.status != com.fennoria.UserStreamManager.UserStreamStatus.CONNECTED) {
            h.c("UserStream 接続済みじゃないので無視する[" + UserStreamManager.status + "]");
            return;
        }

        h.a("TwitterStreamShutdownTask: keepScreenOn");

        mFennoRia.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);



        // The status is set here on the pre step, before stopSync runs in doInBackground.
        UserStreamManager.status = com.fennoria.UserStreamManager.UserStreamStatus.DISCONNECTING;

        // UI表示を更新
        new UserStreamUseCase(mFennoRia).updateTitleAndIconForUserStreamStateChange();

        super.onPreExecute();
    }
}
