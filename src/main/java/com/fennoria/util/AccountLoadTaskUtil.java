/*
 * Static helpers that fetch an account's profile user and icon, trying cache layers before the
 * network. loadTwitterAccountUser reads a per-screen-name JSON cache file and falls back to
 * showUser. loadTwitterAccountIconDrawable builds on it: it looks the image up in memory, then in
 * storage, then downloads it, and finally scales it to a square drawable. Failures are logged and
 * yield null.
 */
package com.fennoria.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.fennoria.common.ImageCache;
import com.fennoria.core.util.TPCoreUtil;
import com.fennoria.shared_core.util.TPImageUtil;
import com.fennoria.domain.ProfileImage;

import java.io.File;

import jp.quasatro.util.Logger;
import jp.quasatro.util.StringResources;

import twitter4a.Twitter;
import twitter4a.TwitterException;
import twitter4a.TwitterObjectFactory;
import twitter4a.User;

public class AccountLoadTaskUtil {

    /**
     * Returns null when the user or the cache path cannot be found, or when any later step throws.
     * The listener runs only right before a download, never on a cache hit.
     */
    public static Drawable loadTwitterAccountIconDrawable(Context context, Twitter twitter, String screenName, int iconSizeDip, Runnable listener) {
        Drawable drawable = null;

        User user = loadTwitterAccountUser(context, twitter, screenName);
        if (user == null) {
            return null;
        }

        try {
            String urlString = ProfileImage.getUrl(user, ProfileImage.ThumbnailQuality.NORMAL);

            // Memory Cache からみる
            Bitmap bitmap = ImageCache.getImage(urlString);

            if (bitmap == null) {
                // Storage Cache からみる
                String fileName = TPImageUtil.getLocalImageCacheFilePath(context, urlString, 0);
                if(fileName == null) {
                    Logger.debug("path is null");
                    return null;
                }
                File file = new File(fileName);
                if (file.exists()) {
                    // Storage Cache Hit
                    bitmap = BitmapFactory.decodeFile(fileName);

                } else {
                    // 無い場合はダウンロードする(DB保存は行わない)
                    if(listener != null) {
                        listener.run();
                    }
                    bitmap = TPImageUtil.downloadImage(context, urlString);

                    if(bitmap != null) {
                        // 成功した場合は Storage Cache に保存
                        TPImageUtil.dumpImageToInternalStorageImageCache(file.getName(), bitmap, context);
                    }
                }

                // Memory Cache 保存
                ImageCache.setImage(urlString, bitmap);
            }

            int sizeInPixels = StringResources.dipToPixel(context, iconSizeDip);
            // Scales to a square of the requested dip size converted to pixels, without filtering.
            bitmap = Bitmap.createScaledBitmap(bitmap, sizeInPixels, sizeInPixels, false);

            drawable = new BitmapDrawable(context.getResources(), bitmap);

        } catch (Exception e) {
            Logger.error(e);
        }

        return drawable;
    }

    public static User loadTwitterAccountUser(Context context, Twitter twitter, String screenName) {
        User user = null;
        // With a null Twitter instance, the cache is not read and null is returned.
        if(twitter != null) {
            // showUser でユーザ情報を取得
            // ・前回取得済みならキャッシュファイルを使用するので負荷は低い
            // ・未取得の場合はネットから取得するので少し時間がかかる
            String cacheFileName = "profile_" + screenName + ".json";
            String json = TPCoreUtil.loadAccountCacheFile(context, -1L, cacheFileName);
            if (json == null) {
                Logger.warn("no json file:" + cacheFileName);
                try {
                    json = TwitterObjectFactory.getRawJSON(twitter.showUser(screenName));
                    TPCoreUtil.dumpAccountCacheFile(context, -1L, cacheFileName, json);
                } catch (TwitterException e) {
                    Logger.error(e);
                    // A failed fetch returns null and writes no cache file.
                    return null;
                }
            }
            try {
                user = TwitterObjectFactory.createUser(json);
            } catch (TwitterException e) {
                Logger.error(e);
            }
        }
        return user;
    }
}
