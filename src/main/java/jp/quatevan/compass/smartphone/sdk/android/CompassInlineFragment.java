/*
 * Inline ad fragment that creates a CompassInlineView on its first view creation and can reload it
 * later through redraw. Location, the loading activity and per-slot spot id overrides are static,
 * so all instances share them; load stores them before replacing the container's fragment. Its own
 * isLoading, set in redraw and cleared by either load result, keeps redraw from overlapping
 * requests.
 */
package jp.quatevan.compass.smartphone.sdk.android;

import android.app.Activity;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.quatevan.compass.smartphone.sdk.android.toolbox.FragmentUtil;

@SuppressWarnings({"WeakerAccess", "unused", "SameParameterValue"})
public final class CompassInlineFragment extends CompassFragment<CompassInternalInlineViewCallBack> {

    // Fallback view ids used below API 17, indexed by inlineFragmentNo, which must therefore be
    // between 0 and 9.
    public static final int[] INLINE_FRAGMENT_IDS =
            {
                    R.id.compassInlineView1, R.id.compassInlineView2,
                    R.id.compassInlineView3, R.id.compassInlineView4,
                    R.id.compassInlineView5, R.id.compassInlineView6,
                    R.id.compassInlineView7, R.id.compassInlineView8,
                    R.id.compassInlineView9, R.id.compassInlineView10
            };

    public static Location mLocation;
    public static Activity mActivity;
    public int compassInlineViewId;
    public int rotationSecond;
    // Declared here as well as in CompassFragment: redraw and these load callbacks use this field,
    // while onStart's load guard uses the parent's.
    public boolean isLoading = false;
    public static SparseArray<String> sparseArray = new SparseArray<>();

    public CompassInlineFragment() {
        super();
    }

    public static CompassInlineFragment load(Activity activity, int fragmentId, Location location) {
        mLocation = location;
        Bundle args = new Bundle();
        mActivity = activity;
        // The spot id comes from CompassUtil rather than the slot table, and no inline fragment
        // number is added to the arguments, so onCreate reads 0.
        String spotId = CompassUtil.getSpotId(activity, true);
        args.putString(CompassFragment.ARGUMENT_KEY_SPOT_ID, spotId);
        return FragmentUtil.replace(activity, fragmentId, CompassInlineFragment.class, args);
    }

    public static CompassInlineFragment load(Activity activity, int fragmentId) {
        return load(activity, fragmentId, null);
    }

    public static void setSpotId(int inlineFragmentNo, String spotID) {
        sparseArray.put(inlineFragmentNo, spotID);
    }

    public static String getSpotId(int inlineFragmentNo, Activity activity) {
        String spotID = sparseArray.get(inlineFragmentNo);
        // An override set for the slot wins; otherwise the spot id from CompassUtil is used.
        if (spotID != null) {
            return spotID;
        }

        String metaSpotId = CompassUtil.getSpotId(activity, true);
        return metaSpotId;
    }

    public static void clearSpotId(int inlineFragmentNo) {
        // Storing null, rather than removing the entry, still makes getSpotId fall back to
        // CompassUtil.
        sparseArray.put(inlineFragmentNo, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The retained instance keeps its web view, so a recreated view reuses it instead of
        // building another.
        if (getCompassWebView() == null) {
            CompassInlineView inlineView = new CompassInlineView(getActivity());
            setCompassWebView(inlineView, mLocation);
        }
        if (Build.VERSION.SDK_INT >= 17) {
            compassInlineViewId = View.generateViewId();
        } else {
            int inlineFragmentNo = super.getInlineFragmentNo();
            compassInlineViewId = INLINE_FRAGMENT_IDS[inlineFragmentNo];
        }

        CompassWebView<CompassInternalInlineViewCallBack> webView = getCompassWebView();
        webView.setId(compassInlineViewId);
        rotationSecond = webView.getRotationSecond();
        Activity activity = getActivity();
        if (activity != null) {
            webView.setActivity(activity);
        }
        return webView;
    }

    @Override
    public void onDetach() {
        // Clears the static activity only when it is the one this fragment is leaving, so one
        // stored by a later load stays.
        if (mActivity == getActivity()) {
            mActivity = null;
        }
        super.onDetach();
    }

    public void redraw(Activity activity, int inlineFragmentNo) {

        if (activity == null) {
            return;
        }

        // Finds the view by the id assigned in onCreateView; nothing happens if it is absent or a
        // redraw is still loading.
        CompassWebView inlineView = (CompassWebView) activity.findViewById(compassInlineViewId);
        if (inlineView == null) {
            return;
        }
        if (isLoading) {
            return;
        }

        isLoading = true;
        inlineView.setLocation(mLocation);
        String spotID = getSpotId(inlineFragmentNo, activity);
        inlineView.setSpotID(spotID);
        // Location and spot id are refreshed first, so the request uses the current static values.
        inlineView.callCompassAPI(false);
        rotationSecond = inlineView.getRotationSecond();
    }

    public int getRotationSecond() {
        return rotationSecond;
    }

    @Override
    public void onAdClick() {
    }

    @Override
    public void onAdClosed() {
    }

    @Override
    public void onLoadSuccess(int viewId, boolean hasUrl) {
        // hasUrl is ignored, and the result is handled as a plain success.
        onLoadSuccess(viewId);
    }

    @Override
    public void onLoadFailure(int viewId, CompassError.Code code, Throwable t) {
        isLoading = false;
        super.onLoadFailure(viewId, code, t);
    }

    @Override
    public void onLoadSuccess(int viewId) {
        isLoading = false;
        super.onLoadSuccess(viewId);
    }
}
