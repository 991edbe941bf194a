/*
 * Shows a single ad in a WebView. The ad response is fetched for the view's spot ID, turned into
 * HTML and loaded, and results go to a callback held only weakly. Work is routed through
 * CompassWebViewHandler: callCompassAPI posts MESSAGE_CALL_API, a successful API result goes
 * through updateHTML, which stores the response and posts MESSAGE_LOAD_HTML, and loadHTML gates on
 * canShowAd before building and loading the page. The page client, chrome client and pop-up client
 * each hold the handler weakly and post page-finish, pop-up creation and link-open messages back
 * to it. Subclasses supply getDisplayType and may override the empty hooks for size checks, HTML
 * creation, page finish and extra callback methods.
 */
package jp.quatevan.compass.smartphone.sdk.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;

import jp.quatevan.compass.smartphone.sdk.android.toolbox.BaseAsyncTask;
import jp.quatevan.compass.smartphone.sdk.android.toolbox.CompassWebViewHelper;

/**
 * T is the callback type handed back by getCallback; the cast there is unchecked, so setCallback
 * must be given an object of the subclass's T.
 */
public abstract class CompassWebView<T extends CompassInternalCallback> extends WebView {
    
    /**
     * callback() handles LOAD_SUCCESS, SHOW, LOAD_FAILURE and ADCLICK itself; DISMISS has no case
     * there and goes to onCallbackDefault.
     */
    public enum CallbackMethod {
        LOAD_SUCCESS, SHOW, LOAD_FAILURE, ADCLICK, DISMISS;
    }
    
    public static String WHITESPACE_CHAR   = " ";
    /**
     * The two base URLs are chosen per load in loadHTML; they are static but not final.
     */
    public static String ASSETS_BASE_URL   = "file:///android_asset/";
    public static String LOCALHOST_BASE_URL    = "http://localhost";
    public static final String COMPASS_NAME   = "COMPASS";
    public final static String COMPASS_ENCODING = "utf-8";
    public final static String COMPASS_MIME_TYPE = "text/html";
    public final static String TAG = "CompassWebView";

    /**
     * Holds the pop-up WebView made in createIframeWebView; it is null when no pop-up exists or
     * after destroyIframeWebView.
     */
    public WebView iframeWebView;
    public CompassIframeWebViewClient compassIframeWebViewClient;
    public CompassWebViewProcess compassWebViewProcess = new CompassWebViewProcess();
    public Activity activity;
    public String spotID;
    public CompassWebViewHandler compassWebViewHandler;
    public BaseAsyncTask.Callback<Bundle> apiCallback;
    public Location mLocation;
    /**
     * Last API response; a non-null value makes callCompassAPI(true) a no-op and lets onResume
     * re-check visibility.
     */
    public Bundle response;
    /**
     * Reset to false on each canShowAd call and set to true only for a no-ad response of another
     * display type; it stays null until canShowAd first runs.
     */
    public Boolean isAdInvisibility;
    public WeakReference<CompassInternalCallback> callbackReference;
    public int rotationSecond;
    public float density;
    /**
     * Updated only when a response is scalable, so otherwise it keeps the factor from the previous
     * scalable load.
     */
    public float mScalingFactor;
    public CompassWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initializeAttrs(context, attrs, defStyle, 0);
        initialize();
    }
    
    @Deprecated
    @SuppressWarnings("deprecation")
    public CompassWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);

        initializeAttrs(context, attrs, defStyle, 0);
        initialize();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CompassWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initializeAttrs(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    public CompassWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initializeAttrs(context, attrs, 0, 0);
        initialize();
    }

    /**
     * The only constructor without an attribute set, so spotID stays null until setSpotID is
     * called.
     */
    public CompassWebView(Context context) {
        super(context);

        initialize();
    }

    public abstract String getDisplayType();
    
    private void initialize() {
        // The handler is created first because the page, chrome and pop-up clients and the API
        // callback all post through it.
        compassWebViewHandler = new CompassWebViewHandler(this);
        compassIframeWebViewClient = new CompassIframeWebViewClient(compassWebViewHandler);

        // A failed API call reports ERROR_SYSTEM with its throwable and hides the view; a success
        // goes through updateHTML onto the handler's queue.
        apiCallback = new BaseAsyncTask.Callback<Bundle>() {
            @Override
            public void onException(Throwable e) {
                callbackLoadFailure(CompassError.Code.ERROR_SYSTEM, e);
                CompassWebView.this.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPostExecute(Bundle response) {
                updateHTML(response);
            }

            @Override
            public void onFinally() {
            }
        };

        setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        setScrollbarFadingEnabled(false);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        setWebViewClient(new CompassWebViewClient(compassWebViewHandler));
        setWebChromeClient(new CompassWebChromeClient(compassWebViewHandler));

        DisplayMetrics dm = getResources().getDisplayMetrics();
        density = dm.density;

        // skipped in the layout editor preview
        if (!isInEditMode()) {
            initializeSettings();
        }
        // The view starts INVISIBLE; in this file only onResume makes it visible, when a response
        // is held and the size check passes.
        setVisibility(View.INVISIBLE);

        // Runs from the superclass constructor, so an override executes before the subclass's own
        // field initializers and sees those fields at their default values.
        initializeDefault();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initializeSettings() {
        getSettings().setBuiltInZoomControls(false);
        getSettings().setDisplayZoomControls(false);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setAllowUniversalAccessFromFileURLs(false);
        getSettings().setAllowFileAccessFromFileURLs(false);
        // Multiple windows let window.open and target=_blank reach onCreateWindow in
        // CompassWebChromeClient, which builds the pop-up view.
        getSettings().setSupportMultipleWindows(true);
        getSettings().setLoadWithOverviewMode(false);
        getSettings().setUseWideViewPort(false);

        String userAgent = getSettings().getUserAgentString();
        // The suffix is appended only when the current agent string lacks COMPASS_NAME.
        if (TextUtils.indexOf(userAgent, COMPASS_NAME) == -1) {
            userAgent += WHITESPACE_CHAR + getString(R.string.compass_user_agent_format, "3.2.1");
            getSettings().setUserAgentString(userAgent);
        }
    }

    public void initializeDefault() {
    }

    /**
     * Clears the callback first so nothing is reported during teardown, then disposes of the
     * pop-up view and detaches this view's clients before the platform destroy.
     */
    @Override
    public void destroy() {
        if (callbackReference != null) {
            callbackReference.clear();
            callbackReference = null;
        }

        destroyIframeWebView();
        stopLoading();
        setWebViewClient(null);
        setWebChromeClient(null);
        super.destroy();
    }

    private void initializeAttrs(Context context, AttributeSet attrs, int defStyleAttr,
                                 int defStyleRes) {
        // TypedArray must be recycled after reading, so the spot ID is copied out before recycle.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CompassWebView, defStyleAttr, defStyleRes);
        initializeAttrs(typedArray);
        typedArray.recycle();
    }
    
    private void initializeAttrs(TypedArray typedArray) {
        // This is null when the layout does not set the attribute.
        spotID = typedArray.getString(R.styleable.CompassWebView_spotID);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return this.activity;
    }

    public void setSpotID(String spotID) {
        this.spotID = spotID;
    }

    public void setLocation(Location location) {
        this.mLocation = location;
    }

    /**
     * Visibility is re-evaluated only once a response exists; a failing size check hides the view
     * again.
     */
    @Override
    public void onResume() {
        if (response != null) {
            setVisibility(checkViewSize() ? View.VISIBLE : View.INVISIBLE);
        }
        super.onResume();
    }

    /**
     * Goes through the handler, so the API call runs on the handler's looper; with
     * isOnlyIfNoResponse true, nothing is posted once a response is stored.
     */
    public void callCompassAPI(boolean isOnlyIfNoResponse) {
        sendEmptyMessage(CompassWebViewHandler.MESSAGE_CALL_API, isOnlyIfNoResponse);
    }

    private void callCompassApi() throws CompassSDKRuntimeException {
        // The request code is the view id as text, for example id 12 gives "12".
        String requestCode = String.valueOf(getId());
        
        compassWebViewProcess.callCompassApi(this, spotID, requestCode, mLocation, getContext(), apiCallback);
    }

    /**
     * The load is posted with the flag false, so it is queued even though a response is now
     * stored.
     */
    public final void updateHTML(final Bundle response) {
        this.response = response;
        setRotationSecond(this.response);
        sendEmptyMessage(CompassWebViewHandler.MESSAGE_LOAD_HTML, false);
    }

    /**
     * Decides in order: no response fails with RESPONSE_IS_NULL, a spot-only response fails with
     * FAILURE_RTB, and a display type other than getDisplayType fails with INVALID_AD_TYPE unless
     * it is a no-ad response, which sets isAdInvisibility and goes on. Only responses that pass
     * these checks reach the size check.
     */
    private boolean canShowAd() {
        isAdInvisibility = false;

        if (response == null) {
            callbackLoadFailure(CompassError.Code.RESPONSE_IS_NULL);
            return false;
        } else if (CompassUtil.isOnlySpotResponse(response)) {
            callbackLoadFailure(CompassError.Code.FAILURE_RTB);
            return false;
        } else if (!CompassUtil.isEqualDisplay(response, getDisplayType())) {
            if (CompassUtil.isNoAdResponse(response)) {
                isAdInvisibility = true;
            } else {
                callbackLoadFailure(CompassError.Code.INVALID_AD_TYPE);
                return false;
            }
        }

        return checkViewSize();
    }

    private boolean checkViewSize() {
        // The hook gets a new Bundle built from response, so an override that adds or removes keys
        // leaves the stored response unchanged. Both callers reach this only with a non-null
        // response.
        return onCheckViewSize(deepCopyOfResponseBundle(), density);
    }

    /**
     * The default accepts any size; override to return false and keep the ad hidden.
     */
    public boolean onCheckViewSize(final Bundle response, final float density) {
        return true;
    }

    /**
     * The HTML is built before onHtmlCreated runs, so the hook sees mScalingFactor already updated
     * for this response.
     */
    private void loadHTML() {
        if (!canShowAd()) {
            return;
        }

        String html = createHtml(response);
        onHtmlCreated(deepCopyOfResponseBundle());

        // localhost base URL for the ad script or before KitKat, assets base URL otherwise
        loadDataWithBaseURL(
                html.contains("cdn.adcdn.example/sdk/ajart-v") || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
                        ? LOCALHOST_BASE_URL : ASSETS_BASE_URL,
                html,
                COMPASS_MIME_TYPE,
                COMPASS_ENCODING,
                null);
    }

    private String createHtml(final Bundle response) {
        // A scalable response gets a factor from the activity, response and density; any other
        // response uses 1.
        final float scalingFactor;
        if (CompassUtil.isScalable(response)) {
            scalingFactor = CompassUtil.getScalingFactor(getActivity(), response, density);
            mScalingFactor = scalingFactor;
        } else {
            scalingFactor = 1;
        }

        return compassWebViewProcess.createHtml(response, scalingFactor);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void createIframeWebView(Message resultMsg) {
        iframeWebView = new WebView(getContext());
        iframeWebView.setWebViewClient(compassIframeWebViewClient);
        iframeWebView.getSettings().setJavaScriptEnabled(true);
        iframeWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        iframeWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        WebViewTransport transport = (WebViewTransport) resultMsg.obj;
        transport.setWebView(iframeWebView);
        // ADCLICK is reported before the pop-up message is sent.
        callback(CallbackMethod.ADCLICK);
        resultMsg.sendToTarget();
    }

    /**
     * Does nothing when no pop-up exists, and nulls the field so a repeat call is harmless.
     */
    private void destroyIframeWebView() {
        if (iframeWebView != null) {
            iframeWebView.stopLoading();
            iframeWebView.setWebViewClient(null);
            iframeWebView.setWebChromeClient(null);
            iframeWebView.destroy();
            iframeWebView = null;
        }
    }
    
    private void openBrowser(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        getContext().startActivity(intent);
    }

    public void onPageFinish(String url) {
    }

    public void onHtmlCreated(final Bundle response) {
    }

    /**
     * The handler is static and refers to the view only weakly, so queued messages do not keep the
     * view alive; once the view is collected, messages are dropped.
     */
    public static final class CompassWebViewHandler extends Handler {

        public static final int MESSAGE_LOAD_HTML  = 0;
        public static final int MESSAGE_CALL_API   = 1;
        public static final int MESSAGE_OPEN_BROWSER = 2;
        public static final int MESSAGE_CREATE_IFRAME_VIEW = 3;
        public static final int MESSAGE_DESTROY_IFRAME_VIEW = 4;
        public static final int MESSAGE_LOAD_FINISH = 5;

        public final WeakReference<CompassWebView> webViewReference;
        /**
         * Set when a pop-up is created and cleared after its first browser launch, so only one URL
         * per pop-up opens the browser. Example: pop-up created, flag true; first URL opens the
         * browser and clears the flag; a redirect in the same pop-up is then swallowed, since the
         * pop-up client has already cancelled it.
         */
        public boolean firstFlg = false;

        private CompassWebViewHandler(final CompassWebView webView) {
            webViewReference = new WeakReference<>(webView);
        }

        private void sendMessage(int what, Object data) {
            // Takes a pooled message that targets this handler.
            Message message = Message.obtain(this);
            message.what = what;
            message.obj = data;
            message.sendToTarget();
        }
        
        @Override
        public final void handleMessage(final Message msg) {
            final CompassWebView webView = webViewReference.get();
            if (webView == null) {
                return;
            }

            switch (msg.what) {
                case MESSAGE_LOAD_HTML:
                    webView.loadHTML();
                    break;
                    
                case MESSAGE_CALL_API:
                    webView.callCompassApi();
                    break;

                case MESSAGE_OPEN_BROWSER:
                    if (msg.obj != null) {
                        final String url = String.valueOf(msg.obj);
                        if (!TextUtils.isEmpty(url) && firstFlg) {
                            webView.openBrowser(url);
                            firstFlg = false;
                        }
                    }
                    break;

                case MESSAGE_CREATE_IFRAME_VIEW:
                    if (msg.obj != null) {
                        firstFlg = true;
                        webView.createIframeWebView((Message) msg.obj);
                    }
                    break;

                case MESSAGE_DESTROY_IFRAME_VIEW:
                    webView.destroyIframeWebView();
                    break;

                case MESSAGE_LOAD_FINISH:
                    // CompassWebViewClient posts this message without an object, so url is null on
                    // that path.
                    final String url = msg.obj != null ? String.valueOf(msg.obj) : null;
                    webView.onPageFinish(url);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * A null handler is ignored, and only the first of several objects is sent; with none, an
     * empty message is posted.
     */
    public static void callbackFromHandler(final CompassWebViewHandler handler, final int what, final Object... object) {
        if (handler == null) {
            return;
        }

        if (object == null || object.length == 0) {
            handler.sendEmptyMessage(what);
        } else {
            handler.sendMessage(what, object[0]);
        }
    }
    
    /**
     * Every request passes through the helper; a null result lets WebView load the request itself.
     */
    public static class CompassWebViewClient extends WebViewClient {

        public final WeakReference<CompassWebViewHandler> handlerReference;
        public CompassWebViewClient(final CompassWebViewHandler handler) {
            handlerReference = new WeakReference<>(handler);
        }

        @TargetApi(21)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return CompassWebViewHelper.interceptWebResourceRequest(request);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return CompassWebViewHelper.interceptUrlRequest(url);
        }
        
        @Override
        public void onPageFinished(final WebView view, final String url) {
            // The finished URL is not passed on, so onPageFinish receives null from this path.
            callbackFromHandler(handlerReference.get(), CompassWebViewHandler.MESSAGE_LOAD_FINISH);
        }
    }

    /**
     * Every navigation inside a pop-up is posted as MESSAGE_OPEN_BROWSER and cancelled by
     * returning true; once the handler is gone, WebView's default handling applies.
     */
    public static class CompassIframeWebViewClient extends WebViewClient {

        public final WeakReference<CompassWebViewHandler> handlerReference;
        public CompassIframeWebViewClient(final CompassWebViewHandler handler) {
            handlerReference = new WeakReference<>(handler);
        }

        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            final CompassWebViewHandler handler = handlerReference.get();
            if (handler != null) {
                handler.sendMessage(CompassWebViewHandler.MESSAGE_OPEN_BROWSER, request.getUrl().toString());
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, request);
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            final CompassWebViewHandler handler = handlerReference.get();
            if (handler != null) {
                handler.sendMessage(CompassWebViewHandler.MESSAGE_OPEN_BROWSER, url);
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }
    }

    public static class CompassWebChromeClient extends WebChromeClient {

        public final WeakReference<CompassWebViewHandler> handlerReference;
        public CompassWebChromeClient(final CompassWebViewHandler handler) {
            handlerReference = new WeakReference<>(handler);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            final CompassWebViewHandler handler = handlerReference.get();
            if (handler == null) {
                return true;
            }

            handler.sendMessage(CompassWebViewHandler.MESSAGE_CREATE_IFRAME_VIEW, resultMsg);
            return true;
        }
    }

    /**
     * Returns quietly when no callback is set or it was collected. LOAD_FAILURE reads errors[0],
     * so it needs at least one error, which callbackLoadFailure always supplies.
     */
    public final void callback(CallbackMethod method, CompassError... errors) {
        final T callback = getCallback();
        if (callback == null) {
            return;
        }

        switch (method) {
            case LOAD_SUCCESS:
                callback.onLoadSuccess(getId(), isAdInvisibility);
                break;
            case SHOW:
                callback.onShow(getId());
                break;
            case LOAD_FAILURE:
                CompassError error = errors[0];
                callback.onLoadFailure(getId(), error.getErrorCode(), error.getThrowable());
                break;
            case ADCLICK:
                callback.onAdClick();
                break;
            default:
                onCallbackDefault(callback, method, errors);
                break;
        }
    }

    public void onCallbackDefault(final T callback, final CallbackMethod method, final CompassError... errors) {
    }

    /**
     * Only ERROR_SYSTEM reads throwable[0], so callers must pass a throwable with that code, as
     * the API callback's onException does.
     */
    public final void callbackLoadFailure(final CompassError.Code errorCode, final Throwable... throwable) {
        if (errorCode == CompassError.Code.ERROR_SYSTEM) {
            callback(CallbackMethod.LOAD_FAILURE, new CompassError(errorCode, throwable[0]));
        } else {
            callback(CallbackMethod.LOAD_FAILURE, new CompassError(errorCode));
        }
    }

    public final CompassWebViewHandler getCompassWebViewHandler() {
        return compassWebViewHandler;
    }

    /**
     * Returns null in two cases, each logged differently: no callback was ever set, or the one set
     * has been garbage collected.
     */
    public final T getCallback() {
        if (callbackReference == null) {
            Log.d(TAG, "CompassCallback isn't set.");
            return null;
        }
        CompassCallback callback = callbackReference.get();
        if (callback == null) {
            Log.w(TAG, "CompassCallback is null.");
            return null;
        }
        //noinspection unchecked
        return (T) callback;
    }

    /**
     * Only a weak reference is kept, so the caller must hold the callback strongly for events to
     * arrive.
     */
    public void setCallback(final CompassInternalCallback callback) {
        callbackReference = new WeakReference<>(callback);
    }

    private Bundle deepCopyOfResponseBundle() {
        return new Bundle(response);
    }

    public Point getViewSize() {
        return viewSize;
    }

    public void setViewSize(Point size) {
        this.viewSize = size;
    }

    public float getDensity() { return density; }
    public float getScalingFactor() { return mScalingFactor; }

    public Point viewSize;

    private void sendEmptyMessage(final int what, final boolean isOnlyIfNoResponse) {
        sendMessage(what, null, isOnlyIfNoResponse);
    }

    /**
     * With the flag set and a response already stored, the message is dropped; otherwise it goes
     * to the handler.
     */
    private void sendMessage(final int what, final Object obj, boolean isOnlyIfNoResponse) {
        if (isOnlyIfNoResponse && this.response != null) {
            return;
        }
        compassWebViewHandler.sendMessage(what, obj);
    }
    
    public final String getString(final int resId) {
        final Resources resources = getResources();
        return resources.getString(resId);
    }

    public final String getString(final int resId, final Object... formatArgs) {
        final Resources resources = getResources();
        return resources.getString(resId, formatArgs);
    }

    public int getRotationSecond() {
        return rotationSecond;
    }

    /**
     * A null bundle keeps the previous value. A missing or empty "rotation" gives 0, "30" gives
     * 30, and a value such as "30s" fails to parse and also gives 0.
     */
    private void setRotationSecond(final Bundle response) {
        if (response == null) {
            return;
        }

        String rotationStr = response.getString("rotation");
        if (rotationStr == null || rotationStr.isEmpty()) {
            rotationSecond = 0;
            return;
        }
        try {
            rotationSecond = Integer.parseInt(rotationStr);
        } catch (NumberFormatException e) {
            rotationSecond = 0;
        } catch (Exception e) {
            Log.d(TAG, "setRotationSecond: " + e.getMessage());
            rotationSecond = 0;
        }
    }
}
