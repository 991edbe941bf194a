/*
 * Pulls twitter4j objects out of timeline list rows and fetches cached user icons for menus. Both
 * extractor methods switch on the row's type tag, cast the row to the matching list-data class and
 * unwrap a retweet to its original status. The icon path runs from getUserIconForMenuFromCache
 * through getImageThumbnailIconForMenuFromCache to _getImageFromMemoryOrFileCache. It looks only
 * in the in-memory ImageCache and then a local cache file, and resizes whatever it finds to the
 * default menu icon size. isRetweetedByMe combines the status's own flag with a comparison of the
 * retweet's author id against the account id.
 */
package com.fennoria.timeline_fragment.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.fennoria.common.ImageCache;
import com.fennoria.core.ui.ImageLoadTaskDelegate;
import com.fennoria.shared_core.util.TPImageUtil;
import com.fennoria.db_api.listdata.DMEventListData;
import com.fennoria.db_api.listdata.DMEventThreadData;
import com.fennoria.db_api.listdata.DMEventThreadListData;
import com.fennoria.db_api.listdata.ListData;
import com.fennoria.core_tw.listdata.StatusListData;
import com.fennoria.db_api.listdata.UserListData;
import com.fennoria.domain.AccountId;
import com.fennoria.domain.IconSize;
import com.fennoria.domain.ProfileImage;

import jp.quasatro.util.ImageUtil;
import jp.quasatro.util.MyLog;

import twitter4j.DirectMessage;
import twitter4j.EntitySupport;
import twitter4j.Status;
import twitter4j.User;

public final class FragmentUtil {

    public static final FragmentUtil INSTANCE = new FragmentUtil();

    /**
     * data must be non-null, and its type tag must match its class or the cast fails. A null type,
     * a type not listed, or a row whose inner object is null all give null. For USER rows the
     * result is the user's own attached status.
     */
    public final EntitySupport getEntitySupportFromListData(ListData data) {
        Status status;
        ListData.Type type = data.type;
        if (type != null) {
            switch (type) {
                case STATUS: {
                    StatusListData data2;
                    data2 = (StatusListData)data;
                    status = data2.getStatus();
                    if (status != null) {
                        // The retweeted original is returned, so callers get that tweet's entities
                        // rather than the wrapper's.
                        return status.isRetweet() ? status.getRetweetedStatus() : status;
                    }
                    break;
                }
                case DM_EVENT: {
                    DMEventListData data2;
                    data2 = (DMEventListData)data;
                    DirectMessage dMEvent = data2.getDMEvent();
                    if (dMEvent != null) {
                        return dMEvent;
                    }
                    break;
                }
                case USER: {
                    UserListData data2;
                    data2 = (UserListData)data;
                    User user = data2.user;
                    if (user != null) {
                        Status user1 = user.getStatus();
                        if (user1 != null) {
                            return user1;
                        }
                    }
                    break;
                }
                case DM_EVENT_THREAD_DATA: {
                    DMEventThreadData data2;
                    data2 = (DMEventThreadData)data;
                    DirectMessage dM = data2.getDM();
                    if (dM != null) {
                        return dM;
                    }
                    break;
                }
                case DM_EVENT_THREAD_LIST: {
                    DMEventThreadListData data2;
                    data2 = (DMEventThreadListData)data;
                    DirectMessage dM = data2.getDM();
                    if (dM != null) {
                        return dM;
                    }
                    break;
                }
            }
        }
        return null;
    }

    private Bitmap _getImageFromMemoryOrFileCache(Context context, String profileImageUrl) {
        // An entry stored under the URL with ":cut" appended is preferred, and the plain URL entry
        // is the fallback.
        Bitmap cachedBmp = ImageCache.getImage(profileImageUrl + ":cut");
        if (cachedBmp == null) {
            cachedBmp = ImageCache.getImage(profileImageUrl);
        }

        if (cachedBmp == null) {
            // This is reached only when both memory lookups miss. A null load result leaves
            // cachedBmp null, and the caller treats that as no cache.
            String cachePath = TPImageUtil.getLocalImageCacheFilePath(context, profileImageUrl, 0);
            ImageUtil.LoadImageResult r = ImageLoadTaskDelegate.Companion.loadLocalImageCacheFile(cachePath);
            if (r != null) {
                cachedBmp = r.image;
            }
        }
        return cachedBmp;
    }

    /**
     * A null context returns null before any cache lookup. The URL depends on the image-quality
     * setting, and when it yields no URL the method logs and returns null.
     */
    public final Drawable getUserIconForMenuFromCache(Context context, User targetUser) {
        if (context == null) {
            return null;
        }

        String url = ProfileImage.getUrlByQualitySetting(targetUser);
        if (url == null) {
            MyLog.d("getUserIconForMenuFromCache: no image url");
            return null;
        }

        return getImageThumbnailIconForMenuFromCache(context, url);
    }

    private Drawable getImageThumbnailIconForMenuFromCache(Context context, String url) {
        // キャッシュからアイコン画像を取得する
        Bitmap cachedBmp = _getImageFromMemoryOrFileCache(context, url);

        if (cachedBmp == null) {
            MyLog.d("getUserIconForMenuFromCache: no cache found[" + url + "]");
            return null;
        }

        // If resizing fails the method returns null rather than the unresized bitmap, so callers
        // only ever get a menu-sized drawable or nothing.
        Bitmap resizedBmp = TPImageUtil.getResizedImageForMenuItemIcon(context, cachedBmp, IconSize.DEFAULT_DIP);
        if (resizedBmp == null) {
            return null;
        }

        MyLog.d("getUserIconForMenuFromCache: found");
        return new BitmapDrawable(context.getResources(), resizedBmp);
    }

    /**
     * Unlike getEntitySupportFromListData, this accepts null, handles only STATUS rows and casts
     * through castAs.
     */
    public final Status getActualStatusFromListData(ListData data) {
        Status data1;
        if (data == null) {
            return null;
        }
        if (data.type == ListData.Type.STATUS) {
            StatusListData data2;
            data2 = (StatusListData) data.castAs(StatusListData.class);
            data1 = data2.getStatus();
            if (data1 != null) {
                return data1.isRetweet() ? data1.getRetweetedStatus() : data1;
            }
        }
        return null;
    }

    /**
     * The status's own flag can be false on a retweet the account itself posted, so a retweet
     * whose author id equals the account id also counts. For example, a retweet by user 123
     * checked with account 123 gives true. myUserId must be non-null once that fallback is
     * reached.
     */
    public final boolean isRetweetedByMe(Status status, AccountId myUserId) {
        if (status == null) {
            return false;
        }
        boolean retweetedByMe = status.isRetweetedByMe();
        if (!retweetedByMe &&
                status.isRetweet() &&
                status.getUser() != null &&
                myUserId.getValue() == status.getUser().getId()) {
            retweetedByMe = true;
        }
        return retweetedByMe;
    }

}
