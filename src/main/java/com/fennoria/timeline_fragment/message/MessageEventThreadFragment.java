/*
 * Shows one direct-message thread as a list and keeps it current by reloading from the local
 * database, not by pushing network results into the list. A refresh or a pager row starts a load
 * task through MessageEventFragmentUtil, passing this fragment as the callback. A non-null result
 * in onPostExecuteThreadLoadTask then starts the DB load task, which rebuilds the list. A return
 * with request code 101 and RESULT_OK sets mReloadDBAfterNextResume, so the next doResumeLogic
 * runs one DB load and clears the flag. Taps and long taps on thread rows open DM menus; other
 * rows fall back to TimelineFragment.
 */
package com.fennoria.timeline_fragment.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fennoria.core.FennoRiaInterface;
import com.fennoria.db_api.listdata.DMEventThreadData;
import com.fennoria.db_api.listdata.DMPagingListData;
import com.fennoria.db_api.listdata.ListData;
import com.fennoria.timeline_fragment.message.presenter.ShowDirectMessageClickMenuPresenter;
import com.fennoria.timeline_fragment.message.usecase.DBLoadTaskForMessageEventThread;
import com.fennoria.timeline_fragment.message.usecase.MessageEventThreadLoadTask;
import com.fennoria.timeline_fragment.message.usecase.ReplyMessageUseCase;
import com.fennoria.timeline_fragment.message.usecase.ShowDirectMessageLongClickMenuPresenter;
import com.fennoria.timeline_fragment.message.util.MessageEventFragmentUtil;
import com.fennoria.timeline_fragment.timeline.TimelineFragment;

import jp.quasatro.util.MyLog;

// ユーザダイレクトメッセージのスレッド表示
public final class MessageEventThreadFragment extends TimelineFragment
        implements MessageEventThreadLoadTaskCallback {

    /**
     * Set by onActivityResult on a 101/RESULT_OK return and cleared by doResumeLogic after
     * starting one DB reload, so each such return causes a single reload.
     */
    public boolean mReloadDBAfterNextResume = false;

    @Override
    public void resetLastPager() {
    }

    @Override
    public void onRefresh() {
        MyLog.dd("onRefresh [" + mPaneTitle + "]");
        // The fragment is passed both as the owner and as the callback, so the load result comes
        // back to onPostExecuteThreadLoadTask.
        new MessageEventFragmentUtil(this).startLoadTask(this);
    }

    // pager
    @Override
    public void firePager(@NonNull ListData data, int position) {
        MyLog.dd("** ページャ発動, id[" + data.getId() + "]");
        ListData.Type type = data.type;
        // Rows with no type are ignored and start no paging.
        if (type == null) {
            return;
        }
        switch (type) {
            case DM_PAGER: {
                // The row's position goes along so the utility can update that pager row; this
                // fragment again receives the result as callback.
                new MessageEventFragmentUtil(this).startPager(
                        (DMPagingListData) data.castAs(DMPagingListData.class), position, this);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean doForceReload() {
        // Always reports false, so the base timeline never forces a reload for this pane.
        return false;
    }

    @Override
    public void doStartInitialDBLoadTask() {
        // Skips while a DB load is running or preparing, so a load result arriving together with a
        // resume reload does not start two loads.
        if (getDbLoadTaskState().isRunningOrPreparing()) {
            return;
        }
        // タブ情報をもとに DB 読み込み、ListData へ変換、リスト更新
        new DBLoadTaskForMessageEventThread(this, getMPaneInfo()).parallelExecute();
    }

    @Override
    public void doResumeLogic(boolean firstResume) {
        super.doResumeLogic(firstResume);
        // DMイベントスレッドスクリーンからのリターンはDB再読込のみを行う
        if (mReloadDBAfterNextResume) {
            // Reload first, then clear the flag, so the flag stays set if doStartInitialDBLoadTask
            // returns early only for the running case and still is cleared afterwards.
            doStartInitialDBLoadTask();
            mReloadDBAfterNextResume = false;
        }
    }

    @Override
    public void onPostExecuteThreadLoadTask(@Nullable MessageEventThreadLoadTask.Result result, @NonNull FennoRiaInterface tp) {
        // A null result starts no reload, so the current list stays as it is.
        if (result != null) {
            // ロードしたデータをDB読み込みをトリガに反映する
            //      ここでは画面更新不要。DB読み込み完了後に更新する
            //
            // DB読み込みタスクから更新
            doStartInitialDBLoadTask();
        }
    }

    @Override
    public void onListItemClickLogic(@NonNull ListData data, @NonNull View view, int position) {
        ListData.Type type = data.type;
        if (type != null) {
            switch (type) {
                case DM_EVENT_THREAD_DATA: {
                    // Thread rows open the DM click menu and return, skipping the base click
                    // handling.
                    new ShowDirectMessageClickMenuPresenter(this).show(((DMEventThreadData) data).getDM());
                    return;
                }
                default:
                    break;
            }
        }
        super.onListItemClickLogic(data, view, position);
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean onListItemLongClickLogic(@NonNull ListData data, @NonNull View view, int position) {
        // マルチタッチズーム中はロングタップを無視する
        if (mMultiTouchZoomingFlag) {
            // Returning false reports the long tap as not handled while a zoom is in progress.
            return false;
        }
        ListData.Type type = data.type;
        if (type != null) {
            switch (type) {
                case DM_EVENT_THREAD_DATA:
                    // The presenter's return value is passed on as whether the long tap was
                    // handled.
                    return new ShowDirectMessageLongClickMenuPresenter(this).show(((DMEventThreadData) data).getDM());
                default:
                    break;
            }
        }
        return super.onListItemLongClickLogic(data, view, position);
    }

    // スレッド画面からのリターンで再描画する必要がある
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 101 with RESULT_OK marks a reload; a cancelled return leaves the list
        // untouched.
        if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                // DB再読込のみを行う
                mReloadDBAfterNextResume = true;
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    // DMの新規作成
    @Override
    public void onClickToolbarNewTweetButton() {
        // The toolbar's new-post button starts the DM reply flow instead of a normal post.
        new ReplyMessageUseCase(this).replyMessage();
    }
}
