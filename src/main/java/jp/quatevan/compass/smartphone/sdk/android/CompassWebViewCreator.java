/*
 * Loads ads into WebViews supplied by the caller rather than into a CompassWebView. displayAds
 * configures the view and registers it in webViewHashMap under a key made from the view id and
 * adSpotNumber. It then starts the API call with that key as the request code. When a response
 * arrives, apiCallback looks the view up by the response's "webView" string, loads the generated
 * HTML and removes the entry. Pop-ups get a fresh WebView whose navigations open the system
 * browser, and the optional forwarder hears onShow and onAdClick.
 */
package jp.quatevan.compass.smartphone.sdk.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

import jp.quatevan.compass.smartphone.sdk.android.toolbox.BaseAsyncTask;
import jp.quatevan.compass.smartphone.sdk.android.toolbox.CompassWebViewHelper;

/**
 * 直接バナーとして広告表示を行う際に使用します
 */
public class CompassWebViewCreator {
    public final static String COMPASS_NAME   = "COMPASS";
    public final static String COMPASS_ENCODING = "utf-8";
    public final static String COMPASS_MIME_TYPE = "text/html";
    /**
     * Replaced on each displayAds call and used for pop-up creation and browser launches, so the
     * most recent call's context serves every registered view.
     */
    public Context context;
    /**
     * Holds views waiting for a response; entries leave once loaded, and a repeat key replaces the
     * earlier view.
     */
    public HashMap<String, WebView> webViewHashMap = new HashMap<>();
    public CompassWebViewProcess compassWebViewProcess = new CompassWebViewProcess();
    public BaseAsyncTask.Callback<Bundle> apiCallback;
    /**
     * Holds only the most recently created pop-up view.
     */
    public WebView iframeWebView;
    public CompassAdListenerForwarder compassAdListenerForwarder;

    public void setForwarder(final CompassAdListenerForwarder forwarder) {
        this.compassAdListenerForwarder = forwarder;
    }

    /**
     * Runs on every displayAds call and replaces apiCallback; API failures are ignored without
     * notice.
     */
    private void initialize() {
        apiCallback = new BaseAsyncTask.Callback<Bundle>() {
            @Override
            public void onPostExecute(Bundle response) {
                String webViewID = response.getString("webView");
                // A response whose "webView" value matches no pending key is ignored, including a
                // second response for an entry already loaded and removed.
                if (!webViewHashMap.containsKey(webViewID)) {
                    return;
                }

                // Unlike CompassWebView.loadHTML, the HTML content is not checked; only SDK levels
                // below KitKat use the localhost base URL.
                String baseUrl = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
                        ? CompassWebView.LOCALHOST_BASE_URL : CompassWebView.ASSETS_BASE_URL;
                webViewHashMap.get(webViewID).loadDataWithBaseURL(baseUrl,
                        createHtml(response), COMPASS_MIME_TYPE, COMPASS_ENCODING, null);
                webViewHashMap.remove(webViewID);
            }

            // アクションを行わない
            @Override
            public void onException(Throwable e) {
            }

            // アクションを行わない
            @Override
            public void onFinally() {
            }
        };
    }

    private String createHtml(final Bundle response) {
        // The scaling factor is fixed at 1, so responses are never scaled here.
        return compassWebViewProcess.createHtml(response, 1);
    }
    
    /**
     * 広告表示を行う
     * @param webView 広告表示を行うWebView
     * @param adSpotNumber Java側でWebViewを管理するための番号
     * @param context Context
     * @param spotID 広告表示を行う枠のSpotID
     */
    public void displayAds(final WebView webView, final int adSpotNumber, final Context context, final String spotID) {
        displayAds(webView, adSpotNumber, context, spotID, null);
    }

    /**
     * @param webView Banner用のWebView
     * @param adSpotNumber リクエストのID
     * @param context コンテキスト
     * @param spotID SpotID
     * @param location 位置情報を追加する場合はこちらを渡す
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void displayAds(final WebView webView, final int adSpotNumber,
                           final Context context, final String spotID, final Location location) {
        // initialize comes first so apiCallback exists before callCompassApi receives it, and
        // context is set before getString needs it.
        initialize();
        this.context = context;

        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setJavaScriptEnabled(true);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setSupportMultipleWindows(true);
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(false);

        webView.setVisibility(View.VISIBLE);
        String userAgent = settings.getUserAgentString();
        if (TextUtils.indexOf(userAgent, COMPASS_NAME) == -1) {
            userAgent = userAgent + CompassWebView.WHITESPACE_CHAR + getString(R.string.compass_user_agent_format, "3.2.1");
            settings.setUserAgentString(userAgent);
        }

        // webViewをhashMapに登録
        StringBuilder builder = new StringBuilder();
        // The key is the view id and adSpotNumber as text joined by "_", for example id 12 and
        // spot 3 give "12_3". It doubles as the request code.
        builder.append(String.valueOf(webView.getId()));
        builder.append('_');
        builder.append(String.valueOf(adSpotNumber));
        webViewHashMap.put(builder.toString(), webView);


        compassWebViewProcess.callCompassApi(webView, spotID, builder.toString(), location, context, apiCallback);

        // onShow fires as soon as the request is started, before any response or page load.
        if (compassAdListenerForwarder != null) {
            compassAdListenerForwarder.onShow();
        }
        webView.setWebViewClient(new WebViewClient() {
            @TargetApi(21)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return CompassWebViewHelper.interceptWebResourceRequest(request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return CompassWebViewHelper.interceptUrlRequest(url);
            }

        });

        // Each pop-up window gets its own new WebView with JavaScript on, and the ad click is
        // reported after the pop-up message is sent.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                iframeWebView = new WebView(CompassWebViewCreator.this.context);
                iframeWebView.setWebViewClient(new WebViewClient() {

                    @TargetApi(24)
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView iframeView, WebResourceRequest request) {
                        // Every navigation in the pop-up, including redirects, launches the
                        // browser and is cancelled in the pop-up.
                        launchBrowserByIntent(request.getUrl().toString());
                        return true;
                    }

                    @SuppressWarnings("deprecation")
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView iframeView, String url) {
                        launchBrowserByIntent(url);
                        return true;
                    }
                });
                iframeWebView.getSettings().setJavaScriptEnabled(true);
                iframeWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
                iframeWebView.getSettings().setAllowFileAccessFromFileURLs(false);
                // Setting the view on the transport before sendToTarget is what lets WebView load
                // the pop-up into it.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(iframeWebView);

                resultMsg.sendToTarget();

                if (compassAdListenerForwarder != null) {
                    compassAdListenerForwarder.onAdClick();
                }
                return true;
            }
        });
    }

    private void launchBrowserByIntent(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
    }
    
    /**
     * Reads resources from the stored context, so it works only after displayAds has set context.
     */
    private final String getString(final int resId, final Object... formatArgs) {
        final Resources resources = context.getResources();
        return resources.getString(resId, formatArgs);
    }
}
