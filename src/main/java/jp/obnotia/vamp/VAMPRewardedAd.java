/*
 * Wraps a VAMPManager for one placement as a rewarded ad: the constructor builds the manager with
 * an inner callback object, load or preload starts a request, and show plays the ad. Each manager
 * callback is re-posted through a Handler to the thread that constructed this object, logged, and
 * forwarded to the listener from setListener when that listener is non-null. The preloading flag,
 * set by the latest load or preload call, silences load-start, per-network result, received and
 * load-failure notifications. Opened, completed, closed, expired and show-failure events are
 * forwarded regardless of the flag.
 */
package jp.obnotia.vamp;

import android.app.Activity;
import android.os.Handler;

import jp.obnotia.vamp.core.error.AdditionalError;
import jp.obnotia.vamp.core.logging.Logger;
import jp.obnotia.vamp.mediation.common.MediationInitializer;
import jp.obnotia.vamp.report.PlacementReporter;

/**
 * このクラスは、リワード型の広告を読み込む手段や広告が再生されている際に発生したイベントを設定するリスナーを提供します。
 */
public class VAMPRewardedAd {
    /**
     * Handler for posting listener callbacks.
     */
    private Handler handler = new Handler();

    /**
     * VAMPManagerクラスのインスタンス
     */
    private VAMPManager manager;

    /**
     * The ad is requested by calling the preload method.
     */
    private boolean preloading = false;

    /**
     * VAMPListenerクラスのインスタンス
     */
    private VAMPListener listener;

    /**
     * VAMPManagerListenerを実装したコールバック用のインスタンス
     */
    private final VAMPManager.VAMPManagerListener managerListener = new VAMPManager.VAMPManagerListener() {

        @Override
        public void onClosed(final boolean willReward) {
            // Posting instead of calling directly runs the listener later on the handler's thread,
            // so listener and preloading are read when the task runs, not when the manager
            // reported the event.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.log("onClosed(" + willReward + ")");
                    // With no listener set the event is only logged and then dropped.
                    if (listener != null) {
                        listener.onClosed(willReward);
                    }
                }
            });
        }

        @Override
        public void onCompleted() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.log("onCompleted()");
                    if (listener != null) {
                        listener.onCompleted();
                    }
                }
            });
        }

        @Override
        public void onExpired() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.log("onExpired()");
                    if(listener != null) {
                        listener.onExpired();
                    }
                }
            });
        }

        @Override
        public void onFailedToLoad(final VAMPError vampError, final AdditionalError additionalError) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.log("onLoadFailure(all adnetwork)");
                    if (additionalError != null) {
                        additionalError.toString();
                    }

                    // Suppressed while preloading, since a preload promises no listener
                    // notification; the failure is then only logged.
                    if (!preloading && listener != null) {
                        listener.onFailedToLoad(vampError);
                    }
                }
            });
        }

        @Override
        public void onFailedToShow(final VAMPError vampError, final AdditionalError additionalError) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // An absent additional error logs as empty parentheses, e.g. "onShowFailed()".
                    String message = (additionalError != null) ? additionalError.toString() : "";
                    Logger.log("onShowFailed(" + message + ")");
                    if(listener != null) {
                        listener.onFailedToShow(vampError);
                    }
                }
            });
        }

        @Override
        public void onLoaded(final String adNetworkKey, final VAMPError vampError, final AdditionalError additionalError) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A null vampError marks success for this ad network.
                    if (vampError == null) {
                        Logger.log("onLoaded(" + adNetworkKey + ") Success.");
                        if (!preloading) {
                            String message = "success";

                            // An advanced listener hears the per-network result first, so
                            // onLoadResult(key, true, "success") comes before onReceived.
                            if (listener instanceof VAMPAdvancedListener) {
                                ((VAMPAdvancedListener) listener).onLoadResult(adNetworkKey, true, message);
                            }
                            if (listener != null) {
                                listener.onReceived();
                            }
                        }
                    } else {
                        Logger.log("onLoaded(" + adNetworkKey + ", failure)");
                        final String additionalErrorText = (additionalError != null) ? additionalError.toString() : "";
                        // Example: error text E with additional text A gives "failed E(A)"; with
                        // no additional error the message is just "failed E".
                        final String message = "failed " + vampError + (additionalErrorText != null && additionalErrorText.length() > 0 ? "(" + additionalErrorText + ")" : "");
                        // A single network's failure reaches only advanced listeners; a plain
                        // listener learns of overall failure through onFailedToLoad.
                        if (!preloading && listener instanceof VAMPAdvancedListener) {
                            ((VAMPAdvancedListener) listener).onLoadResult(adNetworkKey, false, message);
                        }
                    }
                }
            });
        }

        @Override
        public void onOpened() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.log("onOpened()");
                    if (listener != null) {
                        listener.onOpened();
                    }
                }
            });
        }

        @Override
        public void onStartedLoading(final String adNetworkKey) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.log("onStartLoading(" + adNetworkKey + ")");
                    // Load-start notices exist only on the advanced listener and are skipped while
                    // preloading.
                    if (!preloading && listener instanceof VAMPAdvancedListener) {
                        ((VAMPAdvancedListener) listener).onLoadStart(adNetworkKey);
                    }
                }
            });
        }
    };

    /**
     * VAMPRewardedAdクラスのインスタンスを生成
     * @param activity アクティビティ
     * @param placementID プレースメントID
     */
    public VAMPRewardedAd(Activity activity, String placementID){
        // trim throws NullPointerException on a null ID; the trimmed value is the one stored by
        // the manager, reported, and returned by getPlacementID.
        placementID = placementID.trim();
        manager = new VAMPManager(activity, placementID, managerListener);

        // The application context is passed so the reporter does not depend on this activity.
        final PlacementReporter reporter = PlacementReporter.getInstance(activity.getApplicationContext());
        reporter.report(placementID);

        Logger.init(activity);

        MediationInitializer.initialize();
    }

    /**
     * プレースメントIDを取得
     * @return プレースメントID
     */
    public String getPlacementID() {
        // Returns the ID as trimmed in the constructor, e.g. " abc " comes back as "abc".
        return manager.placementID;
    }

    /**
     * ResponseInfoを取得
     * @return ResponseInfo
     * @see VAMPResponseInfo
     */
    public VAMPResponseInfo getResponseInfo() {
        return manager.getResponseInfo();
    }

    /**
     * 再生可能な広告の有無を取得
     * @return 再生可能な広告があるか
     */
    public boolean isReady() {
        return manager.isReady();
    }

    /**
     * リクエストされた広告を読み込みます。
     * 広告が読み込まれたかエラーがあった場合には、VAMPListenerが呼ばれます。
     * @param request リクエスト情報
     */
    public void load(VAMPRequest request) {
        // Clearing the flag before requesting lets the callbacks for this request reach the
        // listener.
        preloading = false;
        manager.load(request);
    }

    /**
     * プリロードを行います。読み込みの結果はVAMPListenerに通知されません。
     * @param request リクエスト情報
     */
    public void preload(VAMPRequest request) {
        // load and preload share manager.load; only this flag, read as each posted callback runs,
        // tells them apart, so a later load call before those callbacks run makes them notify the
        // listener.
        preloading = true;
        manager.load(request);
    }

    /**
     * 広告が再生されている際に発生したイベントを設定するリスナーの設定
     * @param listener VAMPListener
     */
    public void setListener(VAMPListener listener) {
        // A null listener stops notifications, because every callback checks for null before
        // forwarding.
        this.listener = listener;
    }

    /**
     * 広告の再生
     * @param activity アクティビティ
     */
    public void show(Activity activity) {
        // Playback events come back through managerListener and are forwarded whether the ad was
        // loaded by load or preload.
        manager.show(activity);
    }
}
