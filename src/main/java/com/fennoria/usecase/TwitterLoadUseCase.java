/*
 * Loads one page of statuses for a timeline fragment's pane and applies it to the UI. load builds
 * a Single whose handler calls doLoadLogic with a Twitter instance. doLoadLogic picks the API call
 * from the pane type, records request timing and rate-limit status on the fragment, drops unwanted
 * retweets and starts the database cache save. The result consumer clears the loading state and
 * runs onPostExecute, and the error consumer runs onErrorLogic. Both of these act only when the
 * hosting activity is in the foreground. The fragment's running flag, set by the Disposable
 * consumer, is checked after the network call, so a cancelled job produces null instead of a
 * result.
 */
package com.fennoria.usecase;

import com.fennoria.App;
import com.fennoria.AppDebugDelegate;
import com.fennoria.PaneInfo;
import com.fennoria.FennoRia;
import com.fennoria.shared_core.TPConfig;
import com.fennoria.core.rx.TPRxUtil;
import com.fennoria.core.util.Twitter4AUtil;
import com.fennoria.domain.PaneType;
import com.fennoria.rx.SingleHandlerWithTwitterInstance;
import com.fennoria.rx.SingleWithTwitterInstanceFragment;
import com.fennoria.rx.TPRxTimelineUtil;
import com.fennoria.ui.fragments.NewDataReflector;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.ui.fragments.task.AutoCheckToDeleteOldTabRecordsTask;
import com.fennoria.ui.fragments.task.NewDMTopDataLoadTask;
import com.fennoria.util.TPUtil;

import io.reactivex.SingleEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import jp.quasatro.util.DebugLog;
import jp.quasatro.util.DebugSettings;

import twitter4a.Paging;
import twitter4a.ResponseList;
import twitter4a.Status;
import twitter4a.Twitter;
import twitter4a.TwitterException;

public final class TwitterLoadUseCase {
    /**
     * Returns null when the activity is gone, when the API gives null, or when the job stopped
     * running during the call. A TwitterException is rethrown after its rate-limit status is
     * recorded.
     */
    private ResponseList<Status> doLoadLogic(Twitter twitter, TimelineFragment fragment, Paging paging) throws Throwable {
        // In debug builds the HTTP info is dumped both before and after the API call.
        if (DebugSettings.enabled) {
            // httpのバージョンを出力
            Twitter4AUtil.dumpHttp2Info(twitter);
        }

        try {
            FennoRia tp = fragment.getFennoRiaActivity();
            if (tp == null) {
                return null;
            }

            //Firebase
            String itemPath = "/twitter/" + fragment.getPaneType();
            tp.getFirebaseAnalytics().selectContent(itemPath, tp);

            ResponseList<Status> result;
            PaneInfo paneInfo = fragment.getPaneInfo();
            // startTime is taken before the request. Each case passes it with the API name to
            // setLastTwitterRequestProfile, and the debug log uses it for elapsed time.
            long startTime = System.currentTimeMillis();
            PaneType paneType = fragment.getPaneType();
            // A null pane type is rejected here because a switch on a null enum would throw
            // NullPointerException instead.
            if (paneType == null) {
                throw new IllegalArgumentException("illegal paneType[" + fragment.getPaneType() + "]");
            }
            switch (paneType) {
                case MYTWEET: {
                    // A SCREEN_NAME parameter lets the pane show another user's tweets. Without
                    // it, the Twitter instance's own screen name is used.
                    String screenName = paneInfo.getParam("SCREEN_NAME");
                    if (screenName == null) {
                        screenName = twitter.getScreenName();
                    }
                    result = twitter.getUserTimeline(screenName, paging);
                    fragment.setLastTwitterRequestProfile("getUserTimeline", startTime);
                    break;
                }
                case RT_OF_ME:
                    result = twitter.getRetweetsOfMe(paging);
                    fragment.setLastTwitterRequestProfile("getRetweetsOfMe", startTime);
                    break;
                case FAVORITE: {
                    String screenName = paneInfo.getParam("SCREEN_NAME");
                    if (screenName == null) {
                        // With no SCREEN_NAME, the overload without a name is called.
                        result = twitter.getFavorites(paging);
                    } else {
                        result = twitter.getFavorites(screenName, paging);
                    }
                    fragment.setLastTwitterRequestProfile("getFavorites", startTime);
                    break;
                }
                case TIMELINE:
                    result = twitter.getHomeTimeline(paging);
                    fragment.setLastTwitterRequestProfile("getHomeTimeline", startTime);
                    break;
                case LIST: {
                    // A missing or non-numeric LIST_ID makes Long.valueOf throw
                    // NumberFormatException. That is not a TwitterException, so no rate-limit
                    // status is stored.
                    Long listId = Long.valueOf(paneInfo.getParam("LIST_ID"));
                    result = twitter.getUserListStatuses(listId, paging);
                    fragment.setLastTwitterRequestProfile("getUserListStatuses", startTime);
                    break;
                }
                case QUOTED_TWEETS: {
                    String screenName = paneInfo.getParam("SCREEN_NAME");
                    // With no SCREEN_NAME, this falls back to the tab account's name. If that is
                    // also null, a TwitterException is thrown inside the try, so it goes through
                    // the same catch as an API failure.
                    if (screenName == null) {
                        screenName = fragment.getTabAccountScreenName();
                        if (screenName == null) {
                            throw new TwitterException("Cannot get my screenname");
                        }
                    }
                    // This pane is served by search. Only the paging count is used, so the
                    // paging's since and max ids have no effect here.
                    result = TwitterLoadUtil.INSTANCE.getQuotedTweets(twitter, screenName, paging.getCount());
                    fragment.setLastTwitterRequestProfile("getQuotedTweets", startTime);
                    break;
                }
                case REPLY:
                    result = twitter.getMentionsTimeline(paging);
                    fragment.setLastTwitterRequestProfile("getMentionsTimeline", startTime);
                    break;
                default:
                    throw new IllegalArgumentException("illegal paneType[" + fragment.getPaneType() + "]");
            }

            DebugLog.log("api call end [" + paneInfo.getTabKey() + "][" + (result == null ? "-" : result.size()) + "] elapsed[{elapsed}ms]", startTime);

            if (result == null) {
                DebugLog.log("result is null");
                return null;
            }

            if (DebugSettings.enabled) {
                // httpのバージョンを出力
                Twitter4AUtil.dumpHttp2Info(twitter);

                // デバッグ出力
                AppDebugDelegate.onTwitterConnectionEstablished(twitter);
            }

            // This check comes after the network call, so a job stopped meanwhile skips the
            // retweet filtering, the cache save and the rate-limit update.
            if (fragment.isCurrentJobRunning() == false) {
                DebugLog.info("task canceled");
                return null;
            }

            // RTが無効のユーザのRTを除外する
            App.removeRetweetsInNoRetweetsIds(result, fragment.getTabAccountUserId());

            // DBキャッシュ処理
            TwitterLoadUtil.INSTANCE.saveToDatabase(fragment.getActivity(), paneInfo.getTabKey(), result, fragment.mTabAccountId, paneInfo.getCacheFilename());

            // レートリミット情報更新
            fragment.setLastRateLimitStatus(result.getRateLimitStatus());

            return result;
        } catch (TwitterException te) {
            // The exception's rate-limit status is stored before the same exception is rethrown to
            // the Rx error path.
            fragment.setLastRateLimitStatus(te.getRateLimitStatus());
            throw te;
        }
    }

    /**
     * Does nothing but log when the activity is missing or in the background.
     */
    private void onErrorLogic(TimelineFragment fragment, Throwable throwable) {
        FennoRia tp = fragment.getFennoRiaActivity();
        if (tp != null && tp.mIsForeground) {
            // Only a MYTWEET pane failing with a TwitterException can take the private-account
            // branch. There, a true result from the helper skips the generic error toast.
            if (fragment.getPaneInfo().type == PaneType.MYTWEET && throwable instanceof TwitterException) {
                if (TPRxUtil.showPrivateAccountTimelineWarningToast(tp, (TwitterException)throwable)) {
                    DebugLog.log("private のTLは見れなくて当然なので無視する");

                    if (tp.getFennoRiaType() == 1) {
                        // プロフィールなら自分のプロフィールに戻る
                        tp.moveToProfilePage();
                    }
                    return ;
                }
            }

            // 汎用エラー処理
            TPRxUtil.showCommonTwitterErrorMessageToast(fragment.getActivity(), throwable);
        } else {
            DebugLog.error("バックグラウンドなので終了する");
        }
    }

    /**
     * Runs in the result consumer after the loading state is cleared.
     */
    private void onPostExecute(ResponseList<Status> result, TimelineFragment fragment, Paging paging) {

        final long startTime = System.currentTimeMillis();
        PaneInfo paneInfo = fragment.getPaneInfo();
        String tabKey = paneInfo.getTabKey();
        // The load time is updated before the foreground check, so background loads also count as
        // loaded.
        fragment.mLastLoadedTime = System.currentTimeMillis();
        DebugLog.verbose(" LastLoadedTime updated[" + fragment.mLastLoadedTime + "] (TwitterLoadTask)");

        FennoRia tp = fragment.getFennoRiaActivity();
        if (tp != null && tp.mIsForeground) {
            // ステータス一覧に反映
            NewDataReflector newDataReflector = new NewDataReflector(fragment);
            // The new statuses are put into the list before the activity is told the page has
            // loaded.
            newDataReflector.reflectNewDataToList(result, paging, null);

            tp.onFennoRiaPageLoaded();

            DebugLog.log("UI Updated [" + tabKey + "] elapsed[{elapsed}ms]", startTime);

            if (paneInfo.type == PaneType.REPLY) {
                // Only on the REPLY pane, for a request whose max id is -1 and which returned at
                // least one status, is the first status's id stored as the reply top id. An empty
                // page leaves it unchanged.
                if (paging.getMaxId() == -1 && result.size() > 0) {
                    // 最初のリプライ受信時は topStatusId を更新する
                    tp.setReplyTopStatusId(result.get(0).getId());

                    if (TPConfig.useIntervalNotification) {
                        // 新着チェックの開始
                        NotificationUseCase.startOrCancelIntervalNotification(tp);
                    }
                }
            } else {
                // Panes other than REPLY, when the FennoRia type is 0, let the fragment start a
                // reply top load if its own interval has passed.
                if (tp.getFennoRiaType() == 0) {
                    fragment.startNewReplyTopDataLoadTaskIfTimeHasElapsed();
                }
            }

            if (tp.getFennoRiaType() == 0) {
                // 最低間隔を過ぎた場合のみ更新する
                long now = System.currentTimeMillis();
                // Integer division gives whole seconds. For example, 90,500 ms since the last load
                // gives 90, which runs the task; 60,999 ms gives 60, which does not pass the
                // greater-than-60 test.
                long elapsedSec = (now - App.sDMTopMessageLoadedTime)/ 1000;    // sec
                DebugLog.debug("NewDMTopDataLoadTask, before elapsed[" + elapsedSec + "sec]");
                if (elapsedSec > 60) {
                    // 実行
                    NewDMTopDataLoadTask dmTask = new NewDMTopDataLoadTask(fragment);

                    // The DM task waits 500 ms before it runs.
                    dmTask.setSleepTimeBeforeRun(500);

                    // After the task starts, the shared load time is set to the now taken above,
                    // so the next 60-second window starts from this decision.
                    dmTask.parallelExecute();

                    // 実行時刻を更新
                    App.sDMTopMessageLoadedTime = now;
                }
            }

            // The old-record cleanup task starts after every foreground load, whatever the pane
            // type.
            new AutoCheckToDeleteOldTabRecordsTask(fragment, tp, tabKey).parallelExecute();

            DebugLog.log("done [" + tabKey + "] elapsed[{elapsed}ms]", startTime);

            TPUtil.dispatchGATracker();
        } else {
            DebugLog.error("バックグラウンドなので終了する");
        }
    }

    /**
     * The Disposable is handed to the fragment so its lifetime is tied to the fragment.
     */
    public final void load(TimelineFragment fragment, Paging paging) {

        TimelineFragment f = fragment;
        Disposable d;

        d = new SingleWithTwitterInstanceFragment(f).create(new SingleHandlerWithTwitterInstance<ResponseList<Status>>() {
            @Override
            public final void handle(SingleEmitter<ResponseList<Status>> e, Twitter twitter) throws Throwable {
                ResponseList<Status> statuses;

                statuses = doLoadLogic(twitter, fragment, paging);

                // When the fragment is no longer alive, the emitter gets neither a value nor an
                // exception.
                if (TPRxUtil.checkAlive(f)) {
                    if (statuses == null) {
                        // A null from doLoadLogic (activity gone, null response or cancelled job)
                        // reaches the emitter as an IllegalArgumentException, not as a value.
                        e.a(new IllegalArgumentException("status is null"));
                    } else {
                        e.onSuccess(statuses);
                    }
                }
            }
        }).b(Schedulers.b()).a(new Consumer<Disposable>() {
            @Override
            public final void accept(Disposable disposable) {
                // This sets the running flag that doLoadLogic checks after its API call, then
                // updates the main toolbar to show the job is running.
                f.setCurrentJobRunning();
                DebugLog.debug("updateMainToolbar(running)");
                TPRxUtil.updateMainToolbar(f);
            }
        }).a(AndroidSchedulers.mainThread()).a(new Consumer<ResponseList<Status>>() {
            @Override
            public final void accept(ResponseList<Status> statuses) {

                DebugLog.debug("done, start after logic");

                // The loading state is cleared before onPostExecute, so it is cleared even when
                // onPostExecute returns early because the activity is in the background.
                TPRxTimelineUtil.INSTANCE.clearLoadingState(f);

                TwitterLoadUseCase twitterLoadUseCase;
                twitterLoadUseCase = TwitterLoadUseCase.this;

                twitterLoadUseCase.onPostExecute(statuses, fragment, paging);
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable throwable) {

                DebugLog.logError("onError");
                DebugLog.error(throwable);

                // The error is always logged. The loading state is cleared and the error UI shown
                // only while the fragment is alive.
                if (TPRxUtil.checkAlive(f)) {
                    TPRxTimelineUtil.INSTANCE.clearLoadingState(f);

                    TwitterLoadUseCase twitterLoadUseCase;
                    twitterLoadUseCase = TwitterLoadUseCase.this;
                    twitterLoadUseCase.onErrorLogic(f, throwable);
                }
            }
        });

        fragment.addDisposable(d);
    }
}
