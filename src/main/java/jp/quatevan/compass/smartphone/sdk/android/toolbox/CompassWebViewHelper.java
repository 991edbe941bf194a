package jp.quatevan.compass.smartphone.sdk.android.toolbox;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class CompassWebViewHelper
{
    //HTMLのファイルの設定アドレス埋め込み
    public static final String FILE_SCHEME = "file";
    public static final String URL_SCHEME_SEARCH = "file://";
    public static final String URL_SCHEME_REPLACEMENT = "https://";
    /**
     * This header's value becomes the response encoding; if the server sends no such header,
     * getHeaderField gives null.
     */
    public static final String URL_ENCODING_HEADER = "encoding";

    public static WebResourceResponse interceptUrlRequest(String url)
    {
        if (!TextUtils.isEmpty(url) && Uri.parse(url).getScheme() != null)
        {
            // The scheme is trimmed and compared ignoring case, so FILE matches as well.
            if (!Uri.parse(url).getScheme().trim().equalsIgnoreCase(FILE_SCHEME))
                return null;

            try
            {
                String fileUrl = url.replace(URL_SCHEME_SEARCH, URL_SCHEME_REPLACEMENT);
                URL resourceUrl = new URL(fileUrl);
                URLConnection urlConnection = resourceUrl.openConnection();
                return new WebResourceResponse(urlConnection.getContentType(), urlConnection.getHeaderField(URL_ENCODING_HEADER), urlConnection.getInputStream());
            }
            catch (IOException e)
            {
                Log.d(CompassWebViewHelper.class.getName(), e.getMessage());
                return null;
            }
        }
        return null;
    }

    /**
     * WebResourceRequest exists only from API 21, hence the target annotation; the steps mirror
     * interceptUrlRequest.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static WebResourceResponse interceptWebResourceRequest(WebResourceRequest request)
    {
        if (request != null && request.getUrl() != null)
        {
            if (!request.getUrl().getScheme().trim().equalsIgnoreCase(FILE_SCHEME))
                return null;

            try
            {
                String fileUrl = request.getUrl().toString().replace(URL_SCHEME_SEARCH, URL_SCHEME_REPLACEMENT);
                URL resourceUrl = new URL(fileUrl);
                URLConnection urlConnection = resourceUrl.openConnection();
                return new WebResourceResponse(urlConnection.getContentType(), urlConnection.getHeaderField(URL_ENCODING_HEADER), urlConnection.getInputStream());
            }
            catch (IOException e)
            {
                Log.d(CompassWebViewHelper.class.getName(), e.getMessage());
                return null;
            }
        }
        return null;
    }
}
