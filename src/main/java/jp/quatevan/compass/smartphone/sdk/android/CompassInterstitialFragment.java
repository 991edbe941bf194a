/*
 * Loads an interstitial ad inside a fragment but shows it in a popup window, not in the fragment's
 * own view. showAd sets static loading flags and swaps this fragment into the activity's content
 * container. onCreateView builds the popup content once and returns no view, and a successful load
 * then shows the popup from onLoadSuccess. Most state is static and shared across instances and
 * activities: the popup helper, its content view, the forwarder, the location and the loading
 * flags. onSaveInstanceState closes any showing popup and records whether to restore it, and
 * onResume posts that restore once.
 */
package jp.quatevan.compass.smartphone.sdk.android;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import jp.quatevan.compass.smartphone.sdk.android.AdMob.CompassAdMobInterstitialForwarder;
import jp.quatevan.compass.smartphone.sdk.android.toolbox.FragmentUtil;
import jp.quatevan.compass.smartphone.sdk.android.toolbox.PopupWindowHelper;

public class CompassInterstitialFragment extends CompassFragment<CompassInternalInterstitialViewCallBack>
    implements View.OnClickListener, CompassInternalInterstitialViewCallBack {

    public final static String TAG = "CompassInterstitialF";

    /**
     * Bundle key under which shouldRestorePopup survives a saved instance state.
     */
    public final static String SAVED_RESTORE_POPUP = "saved_restore_popup";

    /**
     * These statics outlive any one fragment. popupContentView is only rebuilt after onDestroyView
     * sets it to null, and mActivity is cleared there only when it still belongs to the fragment
     * being destroyed.
     */
    public static Activity mActivity;
    public static String spotId = null;
    public static PopupWindowHelper popupWindowHelper;
    public static View popupContentView;
    public static CompassAdListenerForwarder mCompassAdListenerForwarder;
    public static Location mLocation;
    public static CompassInterstitialFragment compassInterstitialFragment;
    public static int rotationSecond;
    /**
     * Set by load and cleared by either load callback. While it is true, showAd returns the
     * pending fragment instead of starting another load.
     */
    public static boolean isLoading;
    /**
     * Starts true but is set false at the start of every showAd load, so show() refuses to display
     * until onLoadSuccess sets it back.
     */
    public static boolean isLoadSuccess = true;

    //インタースティシャルの広告をポップアップでバックグラウンドから復帰したときに再表示するかどうかのフラグ
    public boolean shouldRestorePopup;
    /**
     * Created in onActivityCreated. restorePopup posts the runnable instead of running it, so the
     * popup comes back on a later pass of the handler's message loop and not inside onResume
     * itself.
     */
    public Handler handler;
    public Runnable runnableRestorePopup;

    /**
     * インタースティシャルAPIを利用して広告をダウンロードし、表示をします。
     * @param activity 表示先のActivity
     * @param location 位置情報
     * @return CompassInterstitialFragmentインスタンス
     */
    public static CompassInterstitialFragment showAd (Activity activity, Location... location) {
        // A popup that is already showing blocks a new request, and the method returns null, so
        // callers must allow for a null result.
        if (popupContentView != null && popupWindowHelper.isShowing()) {
            return null;
        }

        // A load already in flight returns the same fragment, so repeated calls don't stack
        // fragment replacements.
        if (isLoading) {
            return compassInterstitialFragment;
        }
        isLoadSuccess = false;
        // Only the first location argument is used; with none, the web view gets a null location.
        compassInterstitialFragment =
                load(activity, android.R.id.content, location.length > 0 ? location[0] : null);
        // load has just set mActivity, so for a non-null activity this reloads an existing popup
        // web view. On the first call prepare returns early because no popup content exists yet.
        if (mActivity != null) {
            prepare(activity);
        }

        return compassInterstitialFragment;
    }

    // Activity間のFragmentの差し替え
    public static CompassInterstitialFragment load(Activity activity, int containerViewId, Location location) {
        mLocation = location;
        isLoading = true;
        Bundle args = new Bundle();
        // The spot id comes from setSpotId when one was set, and otherwise from the manifest's
        // interstitial metadata key, where a missing id throws CompassSDKRuntimeException.
        args.putString("argument_key_spot_id", getSpotId(activity));
        mActivity = activity;

        return FragmentUtil.replace(activity, containerViewId, CompassInterstitialFragment.class, args);
    }

    // 表示させたいActivityの差し替え
    public static void prepare (Activity activity) {
        if (popupContentView == null) {
            return;
        }
        // The web view is found by the id createContentView gave it. It gets the current location
        // and spot id before the API is called again, and the cached rotation seconds are then
        // refreshed.
        CompassWebView view = (CompassWebView) popupContentView.findViewById(R.id.compassInterstatialView);
        if (view == null) {
            return;
        }
        view.setLocation(mLocation);
        view.setSpotID(getSpotId(activity));
        view.callCompassAPI(false);
        rotationSecond = view.getRotationSecond();
    }

    private void show() {
        // Only a load that succeeded in the current showAd cycle may be displayed.
        if (!isLoadSuccess) {
            Log.w(TAG, "Interstitial ad isn't loaded yet.");
            return;
        }
        // The popup takes its size from the web view's stored view size. CompassInterstitialView
        // stores that size in onCheckViewSize only when a scaling factor is in effect.
        popupWindowHelper.show(popupContentView, getCompassWebView().getViewSize());
        if (mCompassAdListenerForwarder != null) {
            mCompassAdListenerForwarder.onShow();
        }
        onShow(getId());
    }

    public static void clearSpotId() {
        spotId = null;
    }

    public static void setSpotId(String spotId) {
        CompassInterstitialFragment.spotId = spotId;
    }

    public static String getSpotId(Activity activity) {
        if (spotId != null) {
            return spotId;
        }
        return CompassUtil.getSpotId(activity, false);
    }

    public static void setCompassAdListenerForwarder(CompassAdListenerForwarder forwarder) {
        mCompassAdListenerForwarder = forwarder;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The content view is inflated only while the static reference is empty. Returning null
        // gives the fragment no view of its own, because the ad appears in the popup.
        if (popupContentView == null) {
            popupContentView = createContentView(container);
        }

        return null;
    }

    private View createContentView (ViewGroup container) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_compass_interstitial, container, false);
        view.findViewById(R.id.button_close_compass_interstitial).setOnClickListener(this);
        if (getCompassWebView() == null) {
            // A web view is created only if the base fragment doesn't already hold one. It then
            // gets the fixed id that prepare looks up and is added to the popup's relative layout.
            setCompassWebView(new CompassInterstitialView(getActivity()), mLocation);
        }

        CompassWebView<CompassInternalInterstitialViewCallBack> compassWeb = getCompassWebView();
        compassWeb.setId(R.id.compassInterstatialView);
        ((RelativeLayout) view.findViewById(R.id.relative_ad)).addView(compassWeb);
        if (getActivity() != null) {
            compassWeb.setActivity(getActivity());
        }

        // Cached statically so that getRotationSecond can answer without a view.
        rotationSecond = compassWeb.getRotationSecond();

        return view;
    }

    @Override
    public void onDestroyView() {
        // Teardown detaches the web view from the popup layout, clears the forwarder, cancels any
        // pending restore and destroys the static popup helper, so the next onCreateView starts
        // from fresh static state.
        CompassWebView<CompassInternalInterstitialViewCallBack> compassWeb = getCompassWebView();
        mCompassAdListenerForwarder = null;
        if (compassWeb != null) {
            ((RelativeLayout) popupContentView.findViewById(R.id.relative_ad)).removeView(compassWeb);
        }

        // Fragment自身のLifecycleを破棄
        handler.removeCallbacks(runnableRestorePopup);
        if (popupWindowHelper != null) {
            popupWindowHelper.destroy();
            popupWindowHelper = null;
        }

        /*
         * Fragmentが保持するViewを破棄
         */
        popupContentView = null;
        // mActivity is cleared only when it belongs to this fragment, so an activity set by a
        // newer load is kept.
        if (mActivity == getActivity()) {
            mActivity = null;
        }
        super.onDestroyView();
    }

    public void dismiss() {
        // The forwarder is cleared before dismissing, so the callbacks in this class stop
        // forwarding to it once the user closes the ad.
        mCompassAdListenerForwarder = null;
        popupWindowHelper.dismiss();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The restore flag comes back from saved state, and each activity creation builds a new
        // popup helper that receives the current static forwarder.
        if (savedInstanceState != null) {
            shouldRestorePopup = savedInstanceState.getBoolean(SAVED_RESTORE_POPUP);
        }

        popupWindowHelper = new PopupWindowHelper(getActivity());
        popupWindowHelper.setCompassAdListenerForwarder(mCompassAdListenerForwarder);
        handler = new Handler();
        runnableRestorePopup = createRunnableRestorePopup();
    }

    @Override
    public void onResume() {
        //:: pause中にpopupの親がnullになっているので1度だけ行う
        if (popupContentView.getParent() == null) {
            // The content view has no parent after a pause, so this is the point where a popup
            // saved as showing is restored.
            restorePopup();
        }

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A popup that is showing at save time is marked for restore, and then every open popup is
        // stopped.
        if (popupWindowHelper.isShowing()) {
            shouldRestorePopup = true;
        }
        outState.putBoolean(SAVED_RESTORE_POPUP, shouldRestorePopup);

        //:: 表示されているPopUpは全て閉じる
        stopPopup();
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View view) {
        // The close button inside the popup dismisses the ad.
        dismiss();
    }

    @Override
    public void onDismiss(int id) {
        if (mCompassAdListenerForwarder != null) {
            mCompassAdListenerForwarder.onAdClosed();
        }

        CompassCallback callback = getCompassCallback();
        if (callback != null) {
            ((CompassInterstitialViewCallback) callback).onDismiss(getId());
        }
    }

    @Override
    public void onLoadFailure(int id, CompassError.Code errorCode, Throwable error) {
        // A failure clears isLoading but leaves isLoadSuccess false, so show() stays blocked until
        // a later load succeeds.
        isLoading = false;
        if (mCompassAdListenerForwarder != null) {
            mCompassAdListenerForwarder.onLoadFailure(errorCode, error);
        }
        super.onLoadFailure(id, errorCode, error);
    }

    @Override
    public void onLoadSuccess(int id) {
        if (mCompassAdListenerForwarder != null) {
            mCompassAdListenerForwarder.onLoadSuccess();
        }
        // The one-argument callback forwards to the listener and then delegates with isAdmobLoaded
        // false, so an ad loaded by Compass is shown at once.
        onLoadSuccess(id, false);
    }

    @Override
    public void onLoadSuccess(int id, boolean isAdmobLoaded) {
        isLoadSuccess = true;
        isLoading = false;
        // When the AdMob path reports the load, the flags are updated but the popup is not shown
        // here.
        if (!isAdmobLoaded) {
            show();
        }
        // This calls the base fragment's one-argument handler, not this class's override, so the
        // forwarder is not notified a second time.
        super.onLoadSuccess(id);
    }

    @Override
    public void onAdClosed() {
        if (mCompassAdListenerForwarder != null) {
            mCompassAdListenerForwarder.onAdClosed();
        }
    }

    @Override
    public void onAdClick() {
        if (mCompassAdListenerForwarder != null) {
            mCompassAdListenerForwarder.onAdClick();
        }
    }

    private void restorePopup() {
        // This is one-shot: the flag is cleared before posting, so repeated resumes restore at
        // most once per saved state.
        if (!shouldRestorePopup) {
            return;
        }

        shouldRestorePopup = false;
        handler.post(runnableRestorePopup);
    }

    private void stopPopup() {
        popupWindowHelper.stop();
    }

    private Runnable createRunnableRestorePopup() {
        return new Runnable() {
            @Override
            public void run() {
                // The runnable reads the static content view and the current view size when it
                // runs, not when it was created.
                popupWindowHelper.restore(popupContentView, getCompassWebView().getViewSize());
            }
        };
    }

    public void setForwarder(CompassAdMobInterstitialForwarder forwarder) {
        super.setForwarder(forwarder);
    }

    public int getRotationSecond() {
        // Returns the value cached by the last createContentView or prepare call.
        return rotationSecond;
    }
}
