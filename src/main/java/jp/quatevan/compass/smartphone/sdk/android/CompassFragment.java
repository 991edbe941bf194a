/*
 * Hosts a CompassWebView in a retained platform fragment and relays its load results to the host.
 * The attached context becomes the CompassCallback when it implements that interface, and a
 * forwarder can be added separately. Load results from the web view reach both, tagged with this
 * fragment's id. onStart starts a load once a subclass has supplied the web view, and isLoading
 * blocks a second load until a result arrives.
 */
package jp.quatevan.compass.smartphone.sdk.android;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

@SuppressWarnings({"unused", "FieldCanBeLocal"})
public abstract class CompassFragment<T extends CompassInternalCallback> extends Fragment implements CompassInternalCallback {

    // Does nothing while no web view is set or a load is in flight; only onLoadSuccess or
    // onLoadFailure clear the flag.
    private void callCompassAPI() {
        if(compassWebView == null || isLoading) {
            return;
        }
        isLoading = true;
        compassWebView.callCompassAPI(true);
    }

    public enum LocationStatus{NONE, CONNECTED, CANCELED, DISCONNECTED, DISABLED}

    public final static String TAG ="CompassFragment";
    public static final int REQUEST_CODE_ASK_FOR_PERMISSION = 0xff;

    public final static String CLASS_CAST_EXCEPTION_MSG = "Context does not implement CompassCallback.";

    public final static String SAVED_KEY_REQUEST_PERMISSIONS = "saved_key_request_permissions";

    public final static String ARGUMENT_KEY_SPOT_ID = "argument_key_spot_id";
    public final static String ARGUMENT_KEY_INLINE_FRAGMENT_NO = "argument_key_inline_fragment_no";

    public String spotID;
    public LocationStatus locationStatus;

    public CompassCallback compassCallback;
    public CompassAdListenerForwarder compassAdListenerForwarder;

    public CompassWebView<T> compassWebView;
    public String[] requestPermissions;
    public int inlineFragmentNo;

    public boolean isLoading;

    public CompassFragment() {
        // Retained across configuration changes, so the web view, callbacks and flags of this
        // instance survive activity recreation.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Both attach variants do the same thing, so the callback is picked up whichever one the
        // platform calls.
        initializeCompassCallback(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        initializeCompassCallback(context);
    }

    public void onRequestPermissionsFinally() {
        setRequestPermissions(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only this fragment's own request code is handled; any outcome simply forgets the pending
        // permission list.
        switch (requestCode) {
            case REQUEST_CODE_ASK_FOR_PERMISSION:
                onRequestPermissionsFinally();
                break;
        }
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onLoadFailure(int viewId, CompassError.Code code, Throwable t) {

        if (compassCallback != null) {
            // Reports this fragment's own id to the host, not the viewId passed in; clearing
            // isLoading afterwards lets the next onStart load again.
            compassCallback.onLoadFailure(this.getId(), code, t);
        }

        if (compassAdListenerForwarder != null) {
            compassAdListenerForwarder.onLoadFailure(code, t);
        }
        isLoading = false;
    }

    @Override
    public void onLoadSuccess(int viewId) {

        if (compassCallback != null) {
            compassCallback.onLoadSuccess(this.getId());
        }

        if (compassAdListenerForwarder != null) {
            compassAdListenerForwarder.onLoadSuccess();
        }
        isLoading = false;
    }

    @Override
    public void onShow(int viewId) {
        if (compassCallback != null) {
            compassCallback.onShow(this.getId());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, spotID stays null and inlineFragmentNo stays 0; a missing number key
        // also yields 0.
        Bundle arg = getArguments();
        if (arg != null) {
            spotID = arg.getString(ARGUMENT_KEY_SPOT_ID);
            inlineFragmentNo = arg.getInt(ARGUMENT_KEY_INLINE_FRAGMENT_NO);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            setRequestPermissions(savedInstanceState.getStringArray(SAVED_KEY_REQUEST_PERMISSIONS));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putStringArray(SAVED_KEY_REQUEST_PERMISSIONS, requestPermissions);
    }

    @Override
    public void onStart() {
        // The load starts before super.onStart, and only after a subclass has set the web view,
        // which normally happens in onCreateView.
        callCompassAPI();
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requires setCompassWebView to have run before this point, and the same holds for
        // onPause.
        compassWebView.onResume();
    }

    @Override
    public void onPause() {
        compassWebView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (compassWebView != null) {
            compassWebView.destroy();
            compassWebView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Drops the host callback so a detached fragment no longer reaches the old context; the
        // forwarder is kept.
        compassCallback = null;
        super.onDetach();
    }

    private void callbackLoadFailure(CompassError.Code code, Throwable... t) {
        if(compassWebView == null) {
            return;
        }
        compassWebView.callbackLoadFailure(code, t);
    }

    // If the target does not implement CompassCallback, the cast fails, only a log line results
    // and both fields keep their previous values. On success the forwarder is reset, so
    // setForwarder only takes effect when called after attach.
    private void initializeCompassCallback(Object target) {
        try {
            compassCallback = (CompassCallback) target;
            compassAdListenerForwarder = null;
        } catch (ClassCastException e) {
            Log.i(TAG, CLASS_CAST_EXCEPTION_MSG);
        }
    }

    private void setRequestPermissions(String[] requestPermissions) {
        this.requestPermissions = requestPermissions;
    }

    // Copies the current spotID into the view, so onCreate must already have read the arguments.
    // It also registers this fragment as the view's callback so results come back through
    // onLoadSuccess and onLoadFailure.
    public void setCompassWebView(CompassWebView<T> view,Location mLocation) {
        compassWebView = view;
        compassWebView.setLocation(mLocation);
        compassWebView.setSpotID(this.spotID);
        compassWebView.setCallback(this);
    }

    public int getInlineFragmentNo() {
        return inlineFragmentNo;
    }

    public CompassWebView<T> getCompassWebView() {
        return compassWebView;
    }

    public CompassCallback getCompassCallback() {
        return compassCallback;
    }

    public void setLocation(Location location) {
        compassWebView.setLocation(location);
    }

    public void setForwarder(CompassAdListenerForwarder forwarder) {
        this.compassAdListenerForwarder = forwarder;
    }
}
