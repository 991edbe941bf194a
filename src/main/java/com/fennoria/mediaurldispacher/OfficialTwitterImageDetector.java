/*
 * Rewrites twimg.com media URLs into a sized image URL, moving the file extension into a format
 * parameter and the size into a name parameter.
 */
package com.fennoria.mediaurldispacher;

import jp.quasatro.util.MyLog;

import kotlin.text.StringsKt;

public final class OfficialTwitterImageDetector implements ImageDetector {

    public static final OfficialTwitterImageDetector INSTANCE = new OfficialTwitterImageDetector();

    @Override
    public boolean isSupportedUrl(String url) {
        // g00.twimg.com ... など、ツイートオブジェクトのメディアデータ
        return StringsKt.contains(url, ".twimg.com/media/", false);
    }

    @Override
    public String toActualUrl(String url, boolean isLargeImage) {
        // This repeats the support check so that the method can be called directly and returns
        // null for URLs it does not handle.
        if (!isSupportedUrl(url)) {
            return null;
        }

        MyLog.d("getActualMediaUrl: twitter.twimg");

        String size = "small";
        if (isLargeImage) {
            size = "4096x4096";
        }

        // 拡張子があれば抜き出す
        // A size suffix after the file name (abc.jpg:large) is dropped first.
        String fileName = StringsKt.substringAfterLast(url, '/', url);
        String name = StringsKt.substringBefore(fileName, ':', fileName);
        // Example: ".../media/abc.jpg:large" gives name "abc.jpg" and base ".../media/abc.jpg",
        // and with isLargeImage the result is ".../media/abc?format=jpg&name=4096x4096";
        // ".../media/abc" instead becomes ".../media/abc:small".
        String base = url.substring(0, url.lastIndexOf('/') + 1) + name;
        String extension = StringsKt.substringAfterLast(name, '.', "");
        if (extension.length() == 0) {
            // 拡張子が無いときはサイズ指定を末尾に付ける
            return base + ":" + size;
        }

        // 拡張子を format パラメータ、サイズを name パラメータにする
        String baseUrl = base.substring(0, base.length() - extension.length() - 1);
        String result = baseUrl + "?format=" + extension + "&name=" + size;
        MyLog.dd("url[" + baseUrl + "][" + extension + "] -> [" + result + "]");
        return result;
    }
}
