/*
 * Deletes a tweet after confirmation, using an RxJava Single that makes the API call on the io
 * scheduler and reports back on the main thread. deleteTweet guards against a running job and
 * shows the dialog. doDeleteTweet builds the Single, marks the fragment's job as running on
 * subscribe and clears it on either outcome. It then updates the timeline and shows a toast or an
 * error message. A tweet the server reports as not found counts as a success.
 */
package com.fennoria.usecase;

import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.FennoRia;
import com.fennoria.domain.MenuAction;
import com.fennoria.core.presenter.ShowTwitterExceptionMessagePresenter;
import com.fennoria.core.rx.TPRxUtil;
import com.fennoria.rx.SingleWithTwitterInstanceFragment;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.ui.fragments.task.CommonActionTask;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import jp.quasatro.util.Logger;
import jp.quasatro.ui.DialogHelper;

import twitter4a.TwitterException;
import twitter4a.Status;

public class DeleteTweetUseCase {
    /**
     * Result handed from the io thread to the main thread: either the status returned by the
     * delete call, or null with alreadyDeleted true when the server reports the tweet missing.
     */
    private class StatusWithAlreadyDeletedFlag {
        Status status;
        boolean alreadyDeleted;
        public StatusWithAlreadyDeletedFlag(Status status, boolean alreadyDeleted) {
            this.status = status;
            this.alreadyDeleted = alreadyDeleted;
        }
    }

    private final TimelineFragment timelineFragment;

    public DeleteTweetUseCase(TimelineFragment timelineFragment) {
        this.timelineFragment = timelineFragment;
    }

    /**
     * Runs only after confirmation; the resulting Disposable is added to the fragment with
     * addDisposable.
     */
    private void doDeleteTweet(final Status status) {
        final Disposable disposable = new SingleWithTwitterInstanceFragment(timelineFragment).create((emitter, twitter) -> {
            // A null status ends in an error before any request is made.
            if (status == null) {
                emitter.onError(new IllegalArgumentException("status is null"));
                return;
            }
            try {
                if (timelineFragment.getFennoRiaActivity() != null) {
                    timelineFragment.getFennoRiaActivity().getFirebaseAnalytics().selectContent("/twitter/Delete");
                }
                // The time taken before the request is passed, with the method name, to
                // setLastTwitterRequestProfile.
                long beforeMsec = System.currentTimeMillis();
                final Status status1 = twitter.destroyStatus(status.getId());
                timelineFragment.setLastTwitterRequestProfile("destroyStatus", beforeMsec);

                // このステータスを含む履歴を更新（Delete）
                timelineFragment.saveToDatabaseForCommonAction(timelineFragment.getActivity(), status1, MenuAction.Delete);

                emitter.onSuccess(new StatusWithAlreadyDeletedFlag(status1, false));
            } catch(TwitterException e) {
                // Any TwitterException other than not-found is rethrown out of the emitter lambda,
                // and its handling is left to SingleWithTwitterInstanceFragment.
                if (e.resourceNotFound()) {
                    // すでに削除済みの場合も成功とする（その場合のステータスは null）
                    timelineFragment.saveToDatabaseForCommonAction(timelineFragment.getActivity(), status, MenuAction.Delete);
                    emitter.onSuccess(new StatusWithAlreadyDeletedFlag(null, true));
                } else {
                    throw e;
                }
            }
        })
            .subscribeOn(Schedulers.io())
            .doOnSubscribe((disposable1) -> {
                // doOnSubscribe sits after subscribeOn, so it runs on the thread that subscribes,
                // here the dialog's click handler, before the request starts.
                timelineFragment.setCurrentJobRunning();
                TPRxUtil.updateMainToolbar(timelineFragment);
            })
            .observeOn(AndroidSchedulers.mainThread())
            .doOnEvent((statusWithAlreadyDeletedFlag, throwable) -> {
                // Runs on the main thread for both success and error, before the consumers below,
                // so the job flag is cleared on either path.
                timelineFragment.clearCurrentJobInfo();
                TPRxUtil.updateMainToolbar(timelineFragment);
            })
            .subscribe((flag) -> {
                    Logger.info("deleted");

                    final FragmentActivity activity = timelineFragment.getActivity();
                    if (activity != null) {
                        // Toast
                        Toast.makeText(activity, flag.alreadyDeleted ? R.string.already_deleted_message : R.string.deleted_message, Toast.LENGTH_SHORT).show();
                    }

                    // When alreadyDeleted is set, flag.status is null, so the originally passed
                    // status is reflected instead.
                    if (flag.alreadyDeleted) {
                        // すでに削除済みの場合は、とりあえず操作対象のツイートを消す
                        CommonActionTask.reflectToTimeline(timelineFragment, status, MenuAction.Delete);
                    } else {
                        // 成功した場合は対象ステータス
                        CommonActionTask.reflectToTimeline(timelineFragment, flag.status, MenuAction.Delete);
                    }

                    FennoRia tp = timelineFragment.getFennoRiaActivity();
                    if (tp != null) {
                        tp.onFennoRiaPageLoaded();
                    }
                },(throwable) -> {
                    Logger.error(throwable);

                    // The error message is shown only while TPRxUtil.checkAlive accepts the
                    // fragment. The 403-specific message is tried first, and the generic toast is
                    // the fallback.
                    if (TPRxUtil.checkAlive(timelineFragment)) {
                        if (!ShowTwitterExceptionMessagePresenter.showDuplicateRetweetFavoriteErrorMessageIf403(timelineFragment.getActivity(),throwable, MenuAction.Delete, true)) {
                            TPRxUtil.showCommonTwitterErrorMessageToast(timelineFragment.getActivity(), throwable);
                        }
                    }
                });
        timelineFragment.addDisposable(disposable);
    }

    /**
     * Checks for a running job twice, before showing the dialog and again on Yes, because a job
     * may start while the dialog is open.
     */
    public void deleteTweet(final Status status) {
        if (timelineFragment.isCurrentJobRunning()) {
            Toast.makeText(timelineFragment.getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
        } else {
            new DialogHelper.Builder(timelineFragment.getActivity())
                    .setMessage(R.string.delete_confirm_message)
                    .setPositiveButton(R.string.common_yes, (di, i) -> {
                        // 確認後にもう一度チェックする
                        if (timelineFragment.isCurrentJobRunning()) {
                            Toast.makeText(timelineFragment.getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        doDeleteTweet(status);
                    })
                    .setNegativeButton(R.string.common_no, null)
                    .show();
        }
    }
}
