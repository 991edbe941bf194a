/*
 * Recognises Instagram post links on three hosts and serves two paths. toActualUrl only rewrites
 * the post URL into its media endpoint, with no network access. getMovieUrl loads the post page
 * through the JsonLoader, cached under a name built from the URL, and reports either the og:video
 * URL for the internal player or, failing that, an image result carrying the URLs of every slide
 * found in the page's embedded JSON.
 */
package com.fennoria.mediaurldispacher;

import android.content.Context;
import android.net.Uri;

import com.fennoria.mediaurldispatcher_api.MediaUrlType;
import com.fennoria.mediaurldispatcher_api.MovieUrlWithType;

import i.f.b.g_2;
import i.j.s;

import java.util.ArrayList;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InstagramDetector implements ImageDetector, MovieUrlExtractor {
    public static final InstagramDetector INSTANCE = new InstagramDetector();

    @Override
    public MovieUrlWithType getMovieUrl(String movieUrl, Context context, JsonLoader jsonLoader) {
        g_2.b(movieUrl, "url");
        g_2.b(context, "context");
        g_2.b(jsonLoader, "jsonLoader");

        // Unsupported URLs return null before any page load or cache access.
        if (!isSupportedUrl(movieUrl)) {
            return null;
        }

        String tag = movieUrl;
        MyLog.dd("[" + tag + ']');

        // The cache file name embeds StringUtil.md5 of the exact URL string, so each distinct
        // spelling of a post link gets its own entry; a null result from the loader makes the
        // method return null.
        String html = jsonLoader.loadCacheFileOrDownload("instagram_cache_" + StringUtil.md5(tag) + ".html", movieUrl);
        if (html != null) {
            // Instagram のビデオURLを取得
            String videoUrl = StringUtil.extractMatchString("<meta.*?property=\"og:video\" content=\"(.*?)\"", html, null);
            MyLog.dd("video url[" + videoUrl + ']');
            if (videoUrl != null) {
                // Instagram
                //   ${movieUrl} => ${videoUrl}
                // に変換
                return new MovieUrlWithType(MediaUrlType.MOVIE_INTERNAL_PLAYER, videoUrl);
            }

            // With no video tag the result is still typed IMAGE even when extractImageUrls returns
            // null, so setImageUrls may be handed null.
            String[] imageUrlList = extractImageUrls(html);
            return new MovieUrlWithType(MediaUrlType.IMAGE, null).setImageUrls(imageUrlList);
        }

        return null;
    }


    @Override
    public boolean isSupportedUrl(String url) {
        g_2.b(url, "url");

        if (s.a((CharSequence)url, (CharSequence)"://www.instagram.com/p/", false, 2, (Object)null)) {
            // instagramダイレクトリンクチェック
            //  https://www.instagram.com/p/BSabXJshOIQ/
            return true;
        }
        if (s.a((CharSequence)url, (CharSequence)"://instagram.com/p/", false, 2, (Object)null)) {
            // instagramダイレクトリンクチェック
            //  http://instagram.com/p/BSabXJshOIQ/ ... www がない場合
            return true;
        }
        if (s.a((CharSequence)url, (CharSequence)"://instagr.am/p/", false, 2, (Object)null)) {
            // instagramダイレクトリンクチェック
            //  http://instagr.am/p/BSabXJshOIQ/ ... instagr.am
            return true;
        }

        return false;
    }

    /**
     * Walks entry_data.PostPage[0].graphql.shortcode_media.edge_sidecar_to_children.edges and
     * collects each node's display_url in order. A missing key or wrong type throws JSONException,
     * which is logged and becomes null, so a post whose data lacks edge_sidecar_to_children also
     * gives null; an empty edges array gives an empty array.
     */
    private String[] extractImageUrls(String html) {
        String jsonString = StringUtil.extractMatchString("window._sharedData = (\\{.*?\\});", html, null);
        if (jsonString != null) {
            try {
                JSONObject entryData = new JSONObject(jsonString).getJSONObject("entry_data");
                JSONObject postPage = entryData.getJSONArray("PostPage").getJSONObject(0);
                JSONObject graphql = postPage.getJSONObject("graphql");
                JSONObject shortcodeMedia = graphql.getJSONObject("shortcode_media");
                JSONObject edgeSidecarToChildren = shortcodeMedia.getJSONObject("edge_sidecar_to_children");
                JSONArray edges = edgeSidecarToChildren.getJSONArray("edges");
                ArrayList<String> list = new ArrayList<>();
                MyLog.dd(" found edges:" + edges.length());
                // numEdges is the last index; the do-while runs from 0 through it inclusive, so
                // three edges visit 0, 1 and 2, and a negative value skips the loop.
                int numEdges = edges.length() - 1;
                if (numEdges >= 0) {
                    int i = 0;
                    do {
                        JSONObject jsonObjectI = edges.getJSONObject(i);                // edges[i]
                        JSONObject jsonObjectNode = jsonObjectI.getJSONObject("node");  // edges[i].node
                        String displayUrl = jsonObjectNode.getString("display_url");    // edges[i].node.display_url
                        MyLog.dd(" edge[" + i + "]=[" + displayUrl + ']');
                        list.add(displayUrl);
                        if (i != numEdges) {
                            ++i;
                        } else {
                            break;
                        }
                    } while (true);
                }
                return list.toArray(new String[0]);
            } catch (JSONException e) {
                MyLog.i((String)"json parse error", (Throwable)e);
            }
        }
        return null;
    }

    @Override
    public String toActualUrl(String url, boolean isLargeImage) {
        g_2.b(url, "url");

        if (!isSupportedUrl(url)) {
            return null;
        }

        // The post URL is extended rather than rebuilt: a media path segment goes after its
        // existing path, then size=l for large or size=t otherwise, and any query already present
        // is kept.
        MyLog.d("getActualMediaUrl: instagram");

        //  https://www.instagram.com/p/BSabXJshOIQ/media/?size=l     // 記事の画像表示・大サイズ
        //  https://www.instagram.com/p/BSabXJshOIQ/media/?size=t     // 記事の画像表示・サムネイルサイズ

        Uri.Builder instagramBuilder = Uri.parse(url).buildUpon()
                .appendPath("media");

        String size = isLargeImage ? "l" : "t";
        instagramBuilder.appendQueryParameter("size", size);

        return instagramBuilder.build().toString();
    }

}
