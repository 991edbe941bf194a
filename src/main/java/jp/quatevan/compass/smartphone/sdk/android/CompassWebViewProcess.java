/*
 * Prepares Compass ad requests and builds the page a WebView shows. callCompassApi gathers the
 * spot id, app package, WebView kind, optional coordinates and the WebView's user agent into a
 * Bundle. It then starts an HTTP task that reports to the caller's callback. createHtml turns a
 * returned Bundle into an HTML document. The class holds no fields, so the two methods share no
 * state.
 */
package jp.quatevan.compass.smartphone.sdk.android;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import jp.quatevan.compass.smartphone.sdk.android.toolbox.BaseAsyncTask;

/**
 * Compass WebViewの処理
 */
public class CompassWebViewProcess {

    /**
     * String.format
     * @param context コンテキスト
     * @param resId フォーマットのリソースID
     * @param format フォーマットの引数
     * @return 結果
     */
    private final String getString(Context context, int resId, Object... format) {
        // Resources.getString fills the resource's format string with the given arguments, the
        // same way String.format does.
        return context.getResources().getString(resId, format);
    }

    /**
     * CompassAPI使って広告枠タグ取得
     * @param webView CompassAPI使うwebView
     * @param spotID SpotID
     * @param webViewName WebViewの種類
     * @param location 位置情報
     * @param context コンテキスト
     * @param callback HttpリクエストのCallback
     */
    public void callCompassApi(WebView webView, String spotID, String webViewName, Location location, Context context, BaseAsyncTask.Callback<Bundle> callback) throws CompassSDKRuntimeException {
        // TextUtils.isEmpty covers both a null and an empty spot id; either one throws before any
        // request is built.
        if (TextUtils.isEmpty(spotID)) {
            throw new CompassSDKRuntimeException("CompassWebView must set spotID.");
        }

        Bundle bundle = new Bundle();
        //"spotID"
        bundle.putString("spotID", spotID);
        //"appID"
        bundle.putString("appID", context.getPackageName());
        // 広告種類
        bundle.putString("webView", webViewName);
        //緯度、経度
        if (location != null) {
            // Reached only with a location; without one the Bundle carries no geo key at all.
            String geo = getString(context, R.string.compass_format_request_geo, String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
            bundle.putString("geo", geo);
        }

        bundle.putString("userAgent", webView.getSettings().getUserAgentString());

        // The task is built with the WebView's own context, not the context argument.
        CompassHttpAsyncTask task = new CompassHttpAsyncTask(webView.getContext(), callback);
        task.execute(bundle);
    }

    /**
     * HtmlCreater
     * @param bundle compass serverからの戻り値(Json-Bundle)
     * @param scale 初期スケール
     * @return タグ
     */
    public String createHtml(Bundle bundle, float scale) {
        StringBuilder builder = new StringBuilder();
        builder.append("<html>");
        builder.append("<head>");
        // The scale goes straight into the viewport tag: for 1.5f, StringBuilder writes
        // initial-scale=1.5. user-scalable=no keeps the user from zooming.
        builder.append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=").append(scale).append(",minimum-scale=0.1,maximum-scale=5.0,user-scalable=no\">");
        builder.append("<style>\n");
        builder.append("*{margin:0; padding:0;}\n");
        builder.append(".ad_wrapper{text-align:center;}\n");
        builder.append("</style>");
        builder.append("</head>");
        builder.append("<body>");

        {
            //ユニタグ出力
            String adTag = bundle.getString("adtag");
            // A missing or empty adtag leaves the body without the centered wrapper div; a present
            // tag is appended as is.
            if (!TextUtils.isEmpty(adTag)) {
                builder.append("<div class=\"ad_wrapper\">");
                builder.append(adTag);
                builder.append("</div>");
            }
        }
        {
            //インプレッションカウントタグ
            String impTag = bundle.getString("imptag");
            // imptag and synctag follow the ad, outside the wrapper, and are likewise skipped when
            // they are absent or empty.
            if (!TextUtils.isEmpty(impTag)) {
                builder.append(impTag);
            }
        }
        {
            //広告IDの同期タグ
            String syncTag = bundle.getString("synctag");
            if (!TextUtils.isEmpty(syncTag)) {
                builder.append(syncTag);
            }
        }
        {
            //JavaScriptの出力
            builder.append("<script type='text/javascript'>\n");
            // Once the page has loaded, every anchor gets target _blank, so a link click asks for
            // a new window instead of navigating this page.
            builder.append("window.addEventListener('load', function(){\n");
            builder.append("  [].slice.call(document.getElementsByTagName(\"a\")).forEach(function(element){\n");
            builder.append("    element.target = \"_blank\";\n");
            builder.append("  });\n");
            builder.append("}, false);\n");


            builder.append("</script>\n");
        }

        builder.append("</body>");
        builder.append("</html>");
        return builder.toString();
    }
}
