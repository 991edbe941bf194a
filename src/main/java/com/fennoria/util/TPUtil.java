/*
 * Static helpers for the Android UI of a Twitter client. They pull menu-sized icons from the
 * in-memory image cache, falling back to cache files on disk, and detect installed apps through
 * PackageManager lookups. Links go either to the official Twitter app, trying two activity
 * component names in turn, or to a browser. Other helpers format relative timestamps on a path
 * chosen by SDK level, show or hide the soft keyboard, pause or resume WebViews through
 * reflection, and build intents for replies, user pages and movie playback. The class has no
 * fields; its only side effects are one preference flag and entries put into AppCache's shared
 * user map.
 */
package com.fennoria.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.support.v4.content.FileProvider;
import android.text.ClipboardManager;
import android.text.format.DateFormat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.FennoRia;
import com.fennoria.common.ImageCache;
import com.fennoria.compose.TweetComposeActivity;
import com.fennoria.core.AppCache;
import com.fennoria.core.ui.ImageLoadTaskDelegate;
import com.fennoria.core.util.IconItem;
import com.fennoria.core.util.PrefUtil;
import com.fennoria.shared_core.util.TPImageUtil;
import com.fennoria.domain.ProfileImage;
import com.fennoria.ui.MoviePlayerActivity;

import java.io.File;
import java.util.Date;

import jp.quasatro.util.AppLog;
import jp.quasatro.util.StringUtil;
import jp.quasatro.ui.DialogHelper;

import twitter4a.Status;
import twitter4a.User;

public class TPUtil {
    /**
     * Returns null when the user has no profile image URL for the current quality setting.
     * Otherwise it works like any thumbnail lookup, so a cache miss also yields null and no
     * download is started.
     */
    public static Drawable getUserIconForMenuFromCache(Context context, User user) {
        String urlByQualitySetting = ProfileImage.getUrlByQualitySetting(user);
        if (urlByQualitySetting == null) {
            AppLog.debug("getUserIconForMenuFromCache: no image url");
            return null;
        }
        return getImageThumbnailIconForMenuFromCache(context, urlByQualitySetting);
    }

    /**
     * Looks the image up in the memory caches and then the disk cache, shrinks it with a size
     * argument of 32 to a menu-item icon, and wraps it for the app's resources. Returns null on a
     * cache miss or when resizing returns null. The debug messages reuse the name of the user-icon
     * method.
     */
    public static Drawable getImageThumbnailIconForMenuFromCache(Context context, String urlOriginal) {
        Bitmap _getImageFromMemoryOrFileCache = _getImageFromMemoryOrFileCache(context, urlOriginal);
        if (_getImageFromMemoryOrFileCache == null) {
            AppLog.debug("getUserIconForMenuFromCache: no cache found[" + urlOriginal + "]");
        } else {
            Bitmap resizedImageForMenuItemIcon = IconItem.getResizedImageForMenuItemIcon(context, _getImageFromMemoryOrFileCache, 32);
            if (resizedImageForMenuItemIcon != null) {
                AppLog.debug("getUserIconForMenuFromCache: found");
                return new BitmapDrawable(context.getResources(), resizedImageForMenuItemIcon);
            }
        }
        return null;
    }

    public static boolean isFennoRiaFreeEdition() {
        return true;
    }

    /**
     * Pulls the text of an HTML anchor. For "<a href=\"x\">Web</a>" the first '>' is at index 11,
     * the next '<' after index 12 is at 15, and substring(12, 15) gives "Web". Null, a string with
     * no '>', or a string with no later '<' is returned unchanged.
     */
    public static String getSourceName(String source) {
        if (source != null) {
            String tagEnd = ">";
            int indexOf = source.indexOf(tagEnd);
            if (indexOf != -1) {
                int closeIndex = source.indexOf("<", indexOf + tagEnd.length());
                if (closeIndex != -1) {
                    source = source.substring(tagEnd.length() + indexOf, closeIndex);
                }
            }
        }
        return source;
    }

    /**
     * API 21 and above get the full launcher icon, older levels get the mini variant.
     */
    public static int getNotificationIconRes() {
        return Build.VERSION.SDK_INT >= 21 ? R.drawable.ic_launcher : R.drawable.ic_launcher_mini;
    }

    /**
     * Flag 128 is PackageManager.GET_META_DATA. The method returns 0 when the package is not
     * installed or the lookup returns null.
     */
    public static int getFreeEditionVersionCode(Activity activity) {
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo("com.fennoria", 128);
            if (packageInfo != null) {
                return packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.error(e);
        }
        return 0;
    }

    public static boolean isOfficialTwitterAppInstalled(Activity activity) {
        return TPUtil.isApplicationInstalled(activity, "com.twitter.android");
    }

    public static boolean isGoogleTranslateAppInstalled(Context context) {
        return _isAppInstalled(context.getPackageManager(), new String[]{"com.google.android.apps.translate"});
    }

    public static boolean isEmojiMushroomAppInstalled(Context context) {
        return _isAppInstalled(context.getPackageManager(), new String[]{"com.fennoria.emojipicker4t"});
    }

    /**
     * Returns true as soon as one package resolves. Lookup failures for the others are only logged
     * at debug level, and an empty array gives false.
     */
    private static boolean _isAppInstalled(PackageManager packageManager, String[] packageNames) {
        boolean installed = false;
        for (String packageName : packageNames) {
            try {
                packageManager.getApplicationInfo(packageName, 0);
                installed = true;
                break;
            } catch (PackageManager.NameNotFoundException e) {
                AppLog.debugWithThrowable(e.getMessage(), e);
            }
        }
        return installed;
    }

    /**
     * The Yes button opens the Twitter app's store page. If no activity handles market: URIs, it
     * falls back to the web store page and then records the confirmation flag. The No button just
     * dismisses the dialog and stores nothing.
     */
    public static void confirmTwitterAppInstall(Activity activity) {
        DialogHelper.Builder builder = new DialogHelper.Builder(activity);
        builder.setTitle(R.string.show_favorited_users_by_twitter_app_confirm_title);
        builder.setMessage(R.string.show_favorited_users_by_twitter_app_install_message);
        builder.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.twitter.android"));
                    activity.startActivity(marketIntent);
                } catch (ActivityNotFoundException e) {
                    Intent webIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.twitter.android"));
                    activity.startActivity(webIntent);
                }
                // Reached only after one of the two store launches returned without throwing.
                SharedPreferences.Editor editor = PrefUtil.getSharedPreferences(activity).edit();
                editor.putBoolean("ShowFavoritedUsersByTwitterAppConfirmed", true);
                editor.apply();
            }
        });
        builder.setNegativeButton(R.string.common_no, null);
        builder.show();
    }

    /**
     * Flag 0 requests no extra show behaviour. Any failure, including a missing service, is logged
     * instead of thrown.
     */
    public static void showSoftKeyboard(Context context, View view) {
        try {
            ((InputMethodManager) context.getSystemService("input_method")).showSoftInput(view, 0);
        } catch (Throwable e) {
            AppLog.error(e);
        }
    }

    public static void hideSoftKeyboard(Context context, View view) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService("input_method");
            // Two hide requests are made, with flags 1 (HIDE_IMPLICIT_ONLY) and then 2
            // (HIDE_NOT_ALWAYS).
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 1);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 2);
        } catch (Throwable e) {
            AppLog.error(e);
        }
    }

    /**
     * A null context gives false. The result is true only when an active network exists, reports
     * available, and is connected or connecting.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
        return activeNetworkInfo == null ? false : activeNetworkInfo.isAvailable() ? activeNetworkInfo.isConnectedOrConnecting() : false;
    }

    /**
     * Only builds the string under the app's data directory. It does not check or create the file
     * or the "files" directory.
     */
    public static String makeInternalDataFileFullPath(Context context, String tempName) {
        return context.getApplicationInfo().dataDir + "/files/" + tempName;
    }

    /**
     * The authority has to match a provider declared for the app. FileProvider throws
     * IllegalArgumentException for paths outside its configured roots.
     */
    public static Uri getUriForFileProvider(Context context, String intentTempFileFullPath) {
        return FileProvider.getUriForFile(context, "com.fennoria.fileprovider", new File(intentTempFileFullPath));
    }

    /**
     * All figures are in KB through integer division. The percentage is taken against maxMemory,
     * not totalMemory: 24576 KB used of a 196608 KB max logs 12%.
     */
    public static void dumpMemoryUsageLog(String tag) {
        Runtime runtime = Runtime.getRuntime();
        int totalMemory = (int) (runtime.totalMemory() / 1024);
        int freeMemory = (int) (runtime.freeMemory() / 1024);
        int used = totalMemory - freeMemory;
        int maxMemory = (int) (runtime.maxMemory() / 1024);
        AppLog.debug(tag + " mem(d): used[" + used + "KB] total[" + totalMemory + "KB] max[" + maxMemory + "KB] (" + ((int) ((100.0d * ((double) used)) / ((double) maxMemory))) + "%)");
        AppLog.debug(tag + " mem(n): alloc[" + ((int) (Debug.getNativeHeapAllocatedSize() / 1024)) + "KB] heap[" + ((int) (Debug.getNativeHeapSize() / 1024)) + "KB] free[" + ((int) (Debug.getNativeHeapFreeSize() / 1024)) + "KB]");
    }

    /**
     * Any package counts as installed unless PackageManager throws NameNotFoundException.
     */
    public static boolean isApplicationInstalled(Activity activity, String packageName) {
        boolean installed = true;
        try {
            activity.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public static void setViewLayerTypeToSoftware(View view) {
        try {
            // Called through reflection with 1 (View.LAYER_TYPE_SOFTWARE) and a null Paint. A
            // failed lookup or invoke is logged, not thrown.
            view.getClass().getMethod("setLayerType", new Class[]{Integer.TYPE, Paint.class}).invoke(view, new Object[]{Integer.valueOf(1), null});
        } catch (Throwable e) {
            AppLog.error(e);
        }
    }

    public static void setTextViewStyleCompat(TextView textView) {
        // Only on API 10 and below; -1 as an ARGB int is opaque white.
        if (Build.VERSION.SDK_INT <= 10) {
            textView.setTextColor(-1);
        }
    }

    public static void setEditTextStyleCompat(EditText editText) {
        // The negative ints are opaque ARGB colours for text and hint, applied only on API 10 and
        // below.
        if (Build.VERSION.SDK_INT <= 10) {
            editText.setTextColor(-6250336);
            editText.setHintTextColor(-10461088);
        }
    }

    public static boolean isApiLevelModern() {
        return true;
    }

    /**
     * Returns null when all three sources miss; nothing is fetched from the network. A hit from
     * the cache file is returned without being stored in ImageCache here.
     */
    private static Bitmap _getImageFromMemoryOrFileCache(Context context, String imageUrl) {
        // 切り抜き版の画像があればこっちを優先して読み込む
        Bitmap image = ImageCache.getImage(imageUrl + ":cut");
        if (image == null) {
            // 無ければオリジナル版を調べる
            image = ImageCache.getImage(imageUrl);
        }

        if (image == null) {
            // 無ければキャッシュファイル版を調べる
            TPImageUtil.LoadImageResult result = ImageLoadTaskDelegate.loadLocalImageCacheFile(TPImageUtil.getLocalImageCacheFilePath(context, imageUrl, 0));
            if (result != null) {
                image = result.image;
            }
        }
        return image;
    }

    /**
     * A null mp4 URL shows a short toast (duration 0 is LENGTH_SHORT) when there is an activity,
     * and returns. On API 10 and below the landing page is opened outside the app instead of in
     * the player. The title is the lazy match after <title> up to the next '<', HTML-unescaped.
     */
    public static void openMoviePlayerOrBrowserForMP4(Activity activity, String mediaLandingPageUrl, String mp4Url, String webViewContentsHtml) {
        if (mp4Url == null) {
            if (activity != null) {
                Toast.makeText(activity, "Cannot get Movie URL", 0).show();
            }
            return;
        }
        if (Build.VERSION.SDK_INT <= 10) {
            openOfficialAppOrExternalBrowser(activity, mediaLandingPageUrl);
            return;
        }
        String title = "";
        if (webViewContentsHtml != null) {
            String found = StringUtil.extractMatch("<title>(.*?)<", webViewContentsHtml, null);
            if (found != null) {
                found = StringUtil.unescapeHtml(found);
            }
            // When HTML is given but has no title match, the title passed on becomes null rather
            // than the empty default.
            title = found;
            AppLog.debug("title[" + title + "]");
        }
        activity.startActivity(MoviePlayerActivity.createIntent(activity, mediaLandingPageUrl, mp4Url, title));
    }

    public static void setTextToClipboard(Activity activity, String text) {
        // On API 11 and above this service is android.content.ClipboardManager, which extends the
        // older text ClipboardManager, so the cast and setText work.
        ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService("clipboard");
        clipboardManager.setText(text);
    }

    /**
     * A null date gives an empty string. A future date clamps the age to 0 seconds, so it shows as
     * zero minutes ago. The formatter is chosen by API level 21.
     */
    public static CharSequence myFormatDateText(Context context, Date createdDate) {
        CharSequence formatted;
        if (createdDate == null) {
            return "";
        }
        long time = createdDate.getTime();
        long diffSec = (System.currentTimeMillis() - time) / 1000;
        if (diffSec < 0) {
            diffSec = 0;
        }
        if (Build.VERSION.SDK_INT >= 21) {
            formatted = formatDateTextAfterL(context, createdDate, diffSec);
        } else {
            formatted = formatDateTextPreL(context, createdDate, diffSec);
        }
        return formatted;
    }

    /**
     * Under 24 hours, the clock time is followed by a relative age. Up to 3600 seconds it is given
     * in minutes: 90 s gives 1 with the singular string, 150 s gives 2 with the plural, and
     * exactly 3600 s gives 60 minutes. From 3601 to 7199 s the singular hour string is used, and
     * from 7200 s the plural. At 86400 s and above, the medium date and the time are shown.
     */
    private static CharSequence formatDateTextAfterL(Context context, Date createdDate, long diffSec) {
        CharSequence format;
        if (diffSec < 86400) {
            String timeText = DateFormat.getTimeFormat(context).format(createdDate);
            if (diffSec <= 3600) {
                format = timeText + " " + context.getString(diffSec / 60 <= 1 ? R.string.view_date_minute_ago : R.string.view_date_minutes_ago, new Object[]{Long.valueOf(diffSec / 60)});
            } else if ((diffSec / 3600) == 1) {
                format = timeText + " " + context.getString(R.string.view_date_hour_ago, new Object[]{Long.valueOf(diffSec / 3600)});
            } else {
                format = timeText + " " + context.getString(R.string.view_date_hours_ago, new Object[]{Long.valueOf(diffSec / 3600)});
            }
        } else {
            // Both formats follow the device's locale and its 12/24-hour setting, because the
            // android.text.format.DateFormat factories are used.
            format = DateFormat.getMediumDateFormat(context).format(createdDate) + " " + DateFormat.getTimeFormat(context).format(createdDate);
        }
        return format;
    }

    /**
     * Uses the same thresholds as the L path, but with java.text formats. Style 3 is SHORT and 2
     * is MEDIUM, and these follow the default locale only, not the device's 24-hour setting.
     */
    private static CharSequence formatDateTextPreL(Context context, Date createdDate, long diffSec) {
        if (diffSec < 86400) {
            String timeText = java.text.DateFormat.getTimeInstance(3).format(createdDate);
            if (diffSec <= 3600) {
                return timeText + " " + context.getString(diffSec / 60 <= 1 ? R.string.view_date_minute_ago : R.string.view_date_minutes_ago, new Object[]{Long.valueOf(diffSec / 60)});
            } else if ((diffSec / 3600) == 1) {
                return timeText + " " + context.getString(R.string.view_date_hour_ago, new Object[]{Long.valueOf(diffSec / 3600)});
            } else {
                return timeText + " " + context.getString(R.string.view_date_hours_ago, new Object[]{Long.valueOf(diffSec / 3600)});
            }
        }
        return java.text.DateFormat.getDateTimeInstance(2, 3).format(createdDate);
    }

    /**
     * Chosen purely by whether the Twitter package resolves. Handing off to the official app does
     * not check which URL is given.
     */
    public static void openOfficialAppOrExternalBrowser(Activity activity, String url) {
        AppLog.debug("openOfficialAppOrExternalBrowser: [" + url + "]");
        if (isOfficialTwitterAppInstalled(activity)) {
            openOfficialTwitterApp(activity, url);
        } else {
            openExternalBrowser(activity, url);
        }
    }

    /**
     * Tries each component name in turn and returns on the first start that does not throw. The
     * loop only ends after every attempt has failed, so the exception is non-null when the error
     * dialog is built. The dialog shows the localized message followed by the last exception's
     * message in brackets.
     */
    public static void openOfficialTwitterApp(Context context, String url) {
        Intent intent = new Intent("android.intent.action.VIEW");
        ComponentName[] componentNames = new ComponentName[]{new ComponentName("com.twitter.android", "com.twitter.android.UrlInterpreterActivity"), new ComponentName("com.twitter.android", "com.twitter.applib.UrlInterpreterActivity")};
        intent.setData(Uri.parse(url));
        String errorText;
        Exception exception = null;
        int i = 0;
        while (i < componentNames.length) {
            try {
                ComponentName componentName = componentNames[i];
                intent.setComponent(componentName);
                context.startActivity(intent);
                return;
            } catch (Exception e) {
                exception = e;
                i++;
                AppLog.debugThrowable(exception);
            }
        }
        AppLog.error(exception);
        DialogHelper.Builder builder = new DialogHelper.Builder(context);
        errorText = "[" + exception.getMessage() + "]";
        StringBuilder sb = new StringBuilder();
        sb.append(context.getString(R.string.cannot_launch_official_twitter_app));
        sb.append("\n\n");
        sb.append(errorText);
        builder.setMessageText(sb.toString());
        builder.show();
    }

    /**
     * Fills in the extras expected by the intent that FennoRia.createIntent builds for this user
     * ID.
     */
    public static void showUser(Context context, long userId, String data, boolean showProfile) {
        Intent intent = FennoRia.createIntent(context, 1, userId);
        intent.putExtra("SHOW_PROFILE", showProfile);
        intent.putExtra("TARGET_DATA", data);
        context.startActivity(intent);
    }

    /**
     * A status already flagged as retweeted by me returns true, and a non-retweet returns its own
     * flag. For a retweet that is not flagged, the status's own user, the retweeter, is compared
     * with meUserId. For example, a retweet posted by account 42 returns true when meUserId is 42.
     */
    public static boolean isRetweetedByMe(Status status, long meUserId) {
        if (status == null) {
            return false;
        }
        boolean isRetweetedByMe = status.isRetweetedByMe();
        if (isRetweetedByMe || !status.isRetweet()) {
            return isRetweetedByMe;
        }
        User user = status.getUser();
        if (user != null && meUserId == user.getId()) {
            return true;
        }
        return isRetweetedByMe;
    }

    /**
     * Any failure to launch, such as a missing handler or a malformed URI, is logged and
     * swallowed.
     */
    public static void openExternalBrowser(Activity activity, String url) {
        try {
            AppLog.debug("openExternalBrowser[" + url + "]");
            activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
        } catch (Exception e) {
            AppLog.error(e);
        }
    }

    public static void updateWebViewResumeState(WebView webView, boolean isResume) {
        if (isResume) {
            AppLog.debug("webview resume");
            try {
                // onResume and onPause are invoked through reflection, and any exception is
                // ignored. resumeTimers and pauseTimers act on every WebView in the process, not
                // just this one.
                Class.forName("android.webkit.WebView").getMethod("onResume", new Class[0]).invoke(webView, new Object[0]);
            } catch (Exception e) {
            }
            webView.resumeTimers();
            return;
        }
        AppLog.debug("webview pause");
        try {
            Class.forName("android.webkit.WebView").getMethod("onPause", new Class[0]).invoke(webView, new Object[0]);
        } catch (Exception e) {
        }
        webView.pauseTimers();
    }

    public static void dispatchGATracker() {
    }

    public static Intent makeReplyIntent(Context context, Status status, User statusUser, long accountId) {
        Intent intent = TweetComposeActivity.createIntent(context, accountId);
        intent.putExtra("IN_REPLY_TO_STATUS_ID", status.getId());
        if (statusUser != null) {
            intent.putExtra("BODY", "@" + statusUser.getScreenName() + " ");
            if (status.getUser() == null) {
                AppCache.sUserCacheByUserId.put(statusUser.getId(), statusUser);
                intent.putExtra("IN_REPLY_TO_USER_ID", statusUser.getId());
            }
        }
        return intent;
    }
}
