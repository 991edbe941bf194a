/*
 * Bridges an ad SDK's interstitial into the ADG mediation child interface. loadProcess reads the
 * zone from the JSON param, passes test mode and the event listener to b_2, and arms a Timer whose
 * CheckStatusTask reports receive or failure. The listener's h callback can report a load earlier
 * and cancel that timer, while g reports load failures. All three paths share the adResultReported
 * flag, so only the first of them to run after a load calls onReceiveAd or onFailedToReceiveAd.
 */
package com.socdm.d.adgeneration.adapter.maio;

import Ga.a_2;
import Ga.b_2;
import Ga.e_2;

import android.app.Activity;
import android.os.Handler;

import com.socdm.d.adgeneration.mediation.ADGNativeInterfaceChild;
import com.socdm.d.adgeneration.mediation.ADGNativeInterfaceChildListener;
import com.socdm.d.adgeneration.utils.JsonUtils;
import com.socdm.d.adgeneration.utils.LogUtils;
import com.socdm.d.adgeneration.utils.TimerUtils;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MaioInterstitialMediation extends ADGNativeInterfaceChild {
    /**
     * Holds at most one pending CheckStatusTask; it is replaced on each load and cleared when h
     * reports a load.
     */
    private Timer timer = null;
    private String zoneId;
    /**
     * Reset to false on every load and set true by whichever path reports first. Each later path
     * checks it and then does nothing.
     */
    private Boolean adResultReported = false;
    /**
     * Static, so it is shared by every instance. Only the listener's i() sets it, and it decides
     * whether loadProcess calls b_2.A with the activity and adId or only b_2.H.
     */
    private static boolean sdkInitialized = false;
    /**
     * Created once per instance, so the same listener object is handed to b_2 on every load.
     */
    private final MaioAdEventListener adEventListener;

    public MaioInterstitialMediation() {
        super();
        isOriginInterstitial = true;
        this.adEventListener = new MaioAdEventListener();
    }

    @Override
    public boolean loadProcess() {
        if (adId == null) {
            LogUtils.w("mediaId is not found.");
            return false;
        }

        try {
            // param must be JSON holding a "zone" string. If the key is missing, a JSONException
            // is thrown, false is returned, and no timer is armed.
            final JSONObject jsonObject = JsonUtils.fromJson(this.param);
            zoneId = jsonObject.getString("zone");
        } catch (final JSONException e) {
            e.printStackTrace();
            LogUtils.w("not found zoneId.");
            return false;
        }

        // Cleared before any callback can fire, so a result already reported for a previous load
        // does not block this one.
        adResultReported = false;
        b_2.G(enableTestMode);

        if (!sdkInitialized) {
            // ct must be an Activity, or this cast throws ClassCastException.
            b_2.A((Activity) ct, adId, adEventListener);
        } else {
            b_2.H(adEventListener);
        }
        // Cancels any timer left from an earlier load, so two tasks never race to report.
        clearTimer();
        timer = new Timer();
        // If b_2.o(zoneId) is already true, the task runs after 1 ms and reports almost at once.
        // Otherwise it waits 7500 ms for h. If h does not fire first, the task then checks b_2.o
        // again and, still false, reports onFailedToReceiveAd.
        if (b_2.o(zoneId)) {
            timer.schedule(new CheckStatusTask(listener, zoneId), 1L);
        } else {
            final int timeout = 7500;
            timer.schedule(new CheckStatusTask(listener, zoneId), timeout);
        }

        return true;
    }

    @Override
    public boolean checkOSVersion() {
        return true;
    }

    @Override
    public void startProcess() {
        // When b_2.o(zoneId) is false, nothing is shown and no callback fires. onShowInterstitial
        // is reported before b_2.I is called.
        if (b_2.o(zoneId)) {
            listener.onShowInterstitial();
            b_2.I(zoneId);
        }
    }

    @Override
    public void stopProcess() {

    }

    @Override
    public void finishProcess() {

    }

    /**
     * Inner class that reaches the outer instance through the helper methods below. e, d and h
     * forward to the listener only for the zone this instance loaded, while g does not compare
     * zones.
     */
    public class MaioAdEventListener implements e_2 {
        @Override
        public void b(final String zoneId) {
            LogUtils.d("onStartedAd zoneId=" + (zoneId == null ? "" : zoneId));
        }

        @Override
        public void a(final int playtime, final boolean skipped, final int duration, final String zoneId) {
            LogUtils.d(
                "onFinishedAd"
                    + " playtime=" + playtime
                    + ", skipped=" + skipped
                    + ", duration=" + duration
                    + ", zoneId=" + (zoneId == null ? "" : zoneId)
            );
        }

        @Override
        public void f(final String zoneId) {
            LogUtils.d("onOpenAd zoneId=" + (zoneId == null ? "" : zoneId));
        }

        @Override
        public void e(final String zoneId) {
            LogUtils.d("onClosedAd zoneId=" + (zoneId == null ? "" : zoneId));

            // If either zone is null, or they differ, the close is logged but not forwarded.
            if (zoneId != null && getZoneIdFrom(MaioInterstitialMediation.this) != null) {
                if (zoneId.equals(getZoneIdFrom(MaioInterstitialMediation.this))) {
                    getListenerForClose(MaioInterstitialMediation.this).onCloseInterstitial();
                }
            }
        }

        @Override
        public void d(final String zoneId) {
            LogUtils.d("onClickedAd zoneId=" + (zoneId != null ? zoneId : ""));

            if (zoneId != null && getZoneIdFrom(MaioInterstitialMediation.this) != null) {
                if (zoneId.equals(getZoneIdFrom(MaioInterstitialMediation.this))) {
                    getListenerForClick(MaioInterstitialMediation.this).onClickAd();
                }
            }
        }

        @Override
        public void g(final a_2 reason, final String zoneId) {
            // The five listed reasons report a failure at most once, guarded by the shared flag.
            // VIDEO and any other reason only log or are ignored, so they never call the listener.
            switch (reason) {
                case AD_STOCK_OUT:
                case RESPONSE:
                case NETWORK_NOT_READY:
                case NETWORK:
                case UNKNOWN:
                    if (!getAdResultReported(MaioInterstitialMediation.this)) {
                        LogUtils.d("Interstitial failed to load with error code " + reason);
                        // g leaves the timer running, but setting the flag here makes the later
                        // CheckStatusTask do nothing.
                        setAdResultReported(MaioInterstitialMediation.this, true);
                        getListenerForFailure(MaioInterstitialMediation.this).onFailedToReceiveAd();
                    }
                    break;

                case VIDEO:
                    LogUtils.d("Interstitial failed to play with error code " + reason);
                    break;

                default:
                    break;
            }
        }

        @Override
        public void h(final String zoneId, final boolean changedTo) {
            // アドレスポンスを受信した後にタイマースレッドがすでに判定を行なっている場合は何もしない
            if (!getAdResultReported(MaioInterstitialMediation.this)) {
                // ロード完了
                if (getZoneIdFrom(MaioInterstitialMediation.this) != null &&
                    getZoneIdFrom(MaioInterstitialMediation.this).equals(zoneId) &&
                    changedTo) {
                    // Reached only when changedTo is true and the zone matches. A false value or a
                    // different zone leaves the decision to the timer task.
                    LogUtils.d("Interstitial Loaded");
                    // タイマーを停止して早い方で判定する
                    clearTimerOf(MaioInterstitialMediation.this);
                    setAdResultReported(MaioInterstitialMediation.this, true);
                    getListenerForReceive(MaioInterstitialMediation.this).onReceiveAd();
                }
            }
        }

        @Override
        public void i() {
            // After this, loads in every instance take the b_2.H branch.
            setSdkInitialized(true);
        }
    }

    /**
     * run executes on the Timer's thread and hops to a Handler created with the constructing
     * thread's Looper. new Handler() throws if that thread has no Looper.
     */
    public class CheckStatusTask extends TimerTask {
        /**
         * If the listener has been garbage-collected, the posted runnable logs a cancel and
         * reports nothing.
         */
        public WeakReference<ADGNativeInterfaceChildListener> listenerRef;
        public WeakReference<String> zoneIdRef;
        public Handler handler = new Handler();

        public CheckStatusTask(final ADGNativeInterfaceChildListener listener, final String zoneId) {
            this.listenerRef = new WeakReference<>(listener);
            this.zoneIdRef = new WeakReference<>(zoneId);
        }

        @Override
        public void run() {
            this.handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.d("CheckStatusTask is running.");
                        if (listenerRef == null || listenerRef.get() == null || zoneIdRef == null || zoneIdRef.get() == null) {
                            LogUtils.d("Canceled CheckStatusTask.");
                            return;
                        }

                        final ADGNativeInterfaceChildListener listener = listenerRef.get();
                        String zoneId = zoneIdRef.get();
                        // The result is a receive if b_2.o(zoneId) is true at this moment and a
                        // failure otherwise. Either one is reported only if no other path has
                        // reported yet.
                        if (b_2.o(zoneId) && !getAdResultReported(MaioInterstitialMediation.this)) {
                            setAdResultReported(MaioInterstitialMediation.this, true);
                            listener.onReceiveAd();
                        } else if (!getAdResultReported(MaioInterstitialMediation.this)) {
                            setAdResultReported(MaioInterstitialMediation.this, true);
                            listener.onFailedToReceiveAd();
                        }
                    }
                }
            );

        }

    }

    /**
     * The field is nulled after stopping, so the next load starts from an empty timer.
     */
    private void clearTimer() {
        TimerUtils.stopTimer(timer);
        timer = null;
    }

    private String getZoneId() { return zoneId; }

    /**
     * These helpers take the instance explicitly. Callers always pass
     * MaioInterstitialMediation.this, so they read and write this instance's own fields.
     */
    private Boolean getAdResultReported(final MaioInterstitialMediation instance) {
        return instance.adResultReported;
    }

    private Boolean setAdResultReported(final MaioInterstitialMediation instance, final Boolean value) {
        return instance.adResultReported = value;
    }

    /**
     * Writes the static field and returns the assigned value.
     */
    private boolean setSdkInitialized(final boolean value) {
        return MaioInterstitialMediation.sdkInitialized = value;
    }

    private void clearTimerOf(final MaioInterstitialMediation instance) {
        instance.clearTimer();
    }

    private String getZoneIdFrom(final MaioInterstitialMediation instance) { return instance.getZoneId(); }

    /**
     * All four listener getters return the same listener field; they differ only in name.
     */
    private ADGNativeInterfaceChildListener getListenerForReceive(final MaioInterstitialMediation instance) { return instance.listener; }

    private ADGNativeInterfaceChildListener getListenerForClose(final MaioInterstitialMediation instance) { return instance.listener; }

    private ADGNativeInterfaceChildListener getListenerForClick(final MaioInterstitialMediation instance) { return instance.listener; }

    private ADGNativeInterfaceChildListener getListenerForFailure(final MaioInterstitialMediation instance) { return instance.listener; }
}
