/*
 * Static helpers that classify the ad server's response bundle, read spot ids from the app's
 * manifest metadata, and turn response width and height into view sizes. calcCompassAdSize and
 * getScalingFactor both rely on getDisplayArea. It measures the decor view minus the content
 * child's padding, clamps each side between MIN_SIZE and MAX_SIZE times density, and caches the
 * result in the shared savePoint. Sizes arrive as strings and are parsed as floats, and a missing
 * or empty one counts as none.
 */
package jp.quatevan.compass.smartphone.sdk.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public final class CompassUtil {

    /**
     * Holds the last getDisplayArea result, which is reused when a later measurement comes back
     * negative. It is shared by all callers and stays null until the first call.
     */
    public static Point savePoint;

    // Response keys.
    public final static String COMPASS_RESPONSE_KEY_SPOT = "spot";
    public final static String COMPASS_RESPONSE_KEY_IMPTAG = "imptag";
    public final static String COMPASS_RESPONSE_KEY_SYNCTAG = "synctag";
    public final static String COMPASS_RESPONSE_KEY_ADTAG = "adtag";
    public final static String COMPASS_RESPONSE_KEY_DISPLAY = "display";
    public final static String COMPASS_RESPONSE_KEY_HEIGHT = "height";
    public final static String COMPASS_RESPONSE_KEY_WIDTH = "width";
    public final static String COMPASS_RESPONSE_KEY_ROTATION = "rotation";
    public final static String COMPASS_METADATA_KEY_INLINE_SPOT_ID = "CompassSDKInlineSpotID";
    public final static String COMPASS_METADATA_KEY_INTERSTITIAL_SPOT_ID = "CompassSDKInterstitialSpotID";
    public final static String COMPASS_METADATA_KEY_SCALABLE = "scalable";

    // Response display.
    public final static String COMPASS_RESPONSE_DISPLAY_INTERSTITIAL = "interstitial";
    public final static String COMPASS_RESPONSE_DISPLAY_INLINE = "inline";

    /**
     * These limits are in density-independent units and are multiplied by densityDpi wherever
     * pixels are compared.
     */
    public final static int MAX_SIZE = 414;
    public final static int MIN_SIZE = 320;

    /**
     * Returns null when the package can't be found, and ai.metaData itself is null when the
     * manifest declares no metadata, so callers must handle both.
     */
    public static Bundle getMetaData(Context context) {
        try {
            String packageName = context.getPackageName();
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            return ai.metaData;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return null;
    }

    public static boolean isNoAdResponse(Bundle bundle) {
        // A no-ad response has exactly the three keys spot, imptag and synctag; any extra key
        // makes it something else.
        return bundle.size() == 3 && bundle.containsKey(COMPASS_RESPONSE_KEY_SPOT)
                && bundle.containsKey(COMPASS_RESPONSE_KEY_IMPTAG)
                && bundle.containsKey(COMPASS_RESPONSE_KEY_SYNCTAG);
    }

    public static boolean isOnlySpotResponse(Bundle bundle) {
        return bundle.size() == 1 && bundle.containsKey(COMPASS_RESPONSE_KEY_SPOT);
    }

    public static boolean isEqualDisplay(Bundle bundle, String display) {
        // isDebug returns false, so this is a plain string match. A missing display key only
        // matches a null argument.
        return isDebug() || TextUtils.equals(bundle.getString(COMPASS_RESPONSE_KEY_DISPLAY), display);
    }

    public static boolean isAdHeightNone(Bundle bundle) {
        return !bundle.containsKey(CompassUtil.COMPASS_RESPONSE_KEY_HEIGHT) || TextUtils.isEmpty(bundle.getString(CompassUtil.COMPASS_RESPONSE_KEY_HEIGHT));
    }

    public static boolean isAdWidthNone(Bundle bundle) {
        return !bundle.containsKey(CompassUtil.COMPASS_RESPONSE_KEY_WIDTH) || TextUtils.isEmpty(bundle.getString(CompassUtil.COMPASS_RESPONSE_KEY_WIDTH));
    }

    public static boolean isAdHeightZero(Bundle bundle) {
        if (isAdHeightNone(bundle)) {
            return false;
        }
        // Float parsing makes "0" and "0.0" both count as zero; a non-numeric value throws
        // NumberFormatException.
        return Float.valueOf(bundle.getString(CompassUtil.COMPASS_RESPONSE_KEY_HEIGHT)) == 0;
    }

    public static boolean isAdWidthZero(Bundle bundle) {
        if (isAdWidthNone(bundle)) {
            return false;
        }
        return Float.valueOf(bundle.getString(CompassUtil.COMPASS_RESPONSE_KEY_WIDTH)) == 0;
    }

    public static boolean isScalable(Bundle bundle) {

        // A scalable response needs a height, plus a scalable value that is exactly "1".
        if (isAdHeightNone(bundle)) {
            return false;
        }
        String scalable = bundle.getString(CompassUtil.COMPASS_METADATA_KEY_SCALABLE);
        return scalable != null &&  scalable.equals("1");
    }

    public static boolean isDebug() {
        return false;
    }

    /**
     * Each axis takes one of three cases. For width, a missing value gives 1. A width of 0, or a
     * scalable response even with a given width, gives the smaller clamped display side in dp,
     * e.g. area 1080×1920 at 3.0 clamps to 1080×1242, which gives 1080/3 = 360. Otherwise the
     * parsed value is truncated.
     */
    public static Point calcCompassAdSize(Activity activity, Bundle bundle, float densityDpi) {
        Point size = new Point();
        if (CompassUtil.isAdWidthNone(bundle)) {
            // width is NONE
            size.x = 1;
        } else if (CompassUtil.isAdWidthZero(bundle) || CompassUtil.isScalable(bundle)) {
            // width is 0 or scalable
            Point maxWidthValue = getDisplayArea(activity, densityDpi);

            //:: inline用の最大幅を設定する
            float px = maxWidthValue.y >= maxWidthValue.x ? maxWidthValue.x : maxWidthValue.y;

            // change to dp
            px /= densityDpi;

            size.x = (int) px;
        } else {
            float width = Float.valueOf(bundle.getString(CompassUtil.COMPASS_RESPONSE_KEY_WIDTH));
            size.x = (int) width;
        }

        if (CompassUtil.isAdHeightNone(bundle)) {
            // height is NONE
            size.y = 1;
        } else if (CompassUtil.isAdHeightZero(bundle)) {
            // height is 0
            ViewGroup contentView = (ViewGroup) activity.findViewById(android.R.id.content);
            View internalView = contentView.getChildAt(0);
            // A zero height fills the content child's height minus its vertical padding, in dp.
            // Width and height are measured from different views.
            size.y = (int) ((internalView.getHeight() - internalView.getPaddingTop() - internalView.getPaddingBottom()) / densityDpi);
        } else {
            float height = Float.valueOf(bundle.getString(CompassUtil.COMPASS_RESPONSE_KEY_HEIGHT));
            size.y = (int) height;
        }

        return size;
    }

    /**
     * CompassWebViewのインライン広告用に縦横の表示可能な最大幅を取得する
     */
    public static Point getDisplayArea(Activity target, float densityDpi) {

        Point size = new Point();

        ViewGroup contentView = (ViewGroup) target.findViewById(android.R.id.content);
        View internalView = contentView.getChildAt(0);

        int height = target.getWindow().getDecorView().getHeight();
        int width = target.getWindow().getDecorView().getWidth();

        // The decor view's full size is reduced by the padding of the content view's first child,
        // not by the content view's own padding.
        int internalWidth = width - internalView.getPaddingLeft() - internalView.getPaddingRight();
        int internalHeight = height - internalView.getPaddingTop() - internalView.getPaddingBottom();

        size.x = internalWidth;
        size.y = internalHeight;

        //:: 縦横どちらかがマイナス値の場合、前回値から取得する
        if ((size.x < 0 || size.y < 0) && savePoint != null) {
            size = savePoint;
        }

        // Each side is clamped into the range MIN_SIZE to MAX_SIZE times density, e.g. [640, 828]
        // px at density 2.0.
        if (size.y > (MAX_SIZE * densityDpi)) {
            size.y = (int) (MAX_SIZE * densityDpi);
        }

        if (size.y < (MIN_SIZE * densityDpi)) {
            size.y = (int) (MIN_SIZE * densityDpi);
        }

        if (size.x > (MAX_SIZE * densityDpi)) {
            size.x = (int) (MAX_SIZE * densityDpi);
        }

        if (size.x < MIN_SIZE * densityDpi) {
            size.x = (int) (MIN_SIZE * densityDpi);
        }

        // The clamped result is cached for the next negative measurement.
        savePoint = size;

        return size;
    }

    public static Point getDisplaySize(Context context) {
        // Returns the whole default display's size in pixels from the window manager, with no
        // padding or clamping.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);

        return displaySize;
    }

    /**
     * A missing metadata bundle and an empty spot id both throw the same no-spot-id exception.
     */
    public static String getSpotId(Context context, boolean isInline) throws CompassSDKRuntimeException {
        Bundle bundle = CompassUtil.getMetaData(context);

        if (bundle == null) {
            throw new CompassSDKRuntimeException(context.getString(R.string.compass_error_no_spot_id));
        }

        String spotId = CompassUtil.getSpotId(bundle, isInline);

        if (TextUtils.isEmpty(spotId)) {
            throw new CompassSDKRuntimeException(context.getString(R.string.compass_error_no_spot_id));
        }

        return spotId;
    }

    public static String getSpotId(Bundle bundle, boolean isInline) {
        // isInline chooses between the inline and interstitial metadata keys.
        return bundle.getString(isInline ? COMPASS_METADATA_KEY_INLINE_SPOT_ID : COMPASS_METADATA_KEY_INTERSTITIAL_SPOT_ID);
    }

    /**
     * Returns the smaller of the two axis ratios, so the ad fits both ways. For example, in
     * portrait at 2.0 with a clamped area of 720×828 and a 320×50 response, X = 720/640 = 1.125
     * and Y = 828/100 = 8.28, so the result is 1.125.
     */
    public static float getScalingFactor(Activity activity, Bundle bundle, float densityDpi) {

        Point point = getDisplayArea(activity, densityDpi);

        // Height is required and must parse. A missing width leaves the X factor at 1, and a
        // height of 0 leaves the Y factor at 1.
        float heightdips = Float.valueOf(bundle.getString(COMPASS_RESPONSE_KEY_HEIGHT));
        float widthdips = 0;
        if (bundle.getString(COMPASS_RESPONSE_KEY_WIDTH) != null) {
            widthdips = Float.valueOf(bundle.getString(COMPASS_RESPONSE_KEY_WIDTH));
        }

        Configuration config = activity.getResources().getConfiguration();
        float scalingFactorX = 1;
        float scalingFactorY = 1;
        float maxSize = MAX_SIZE * densityDpi;
        if (point.y > (maxSize)) {
            point.y = (int) maxSize;
        }

        float minSize = MIN_SIZE * densityDpi;
        if (point.y < minSize) {
            point.y = (int) minSize;
        }

        if (point.x > maxSize) {
            point.x = (int) maxSize;
        }
        if (point.x < minSize) {
            point.x = (int) minSize;
        }
        // In landscape the axes are swapped: the response height is compared against the area's
        // width and the response width against its height.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (heightdips != 0) {
                scalingFactorY = point.x / (heightdips * densityDpi);
            }

            if (widthdips != 0) {
                scalingFactorX = point.y / (widthdips * densityDpi);
            }
        } else {
            if (heightdips != 0) {
                scalingFactorY = point.y / (heightdips * densityDpi);
            }

            if (widthdips != 0) {
                scalingFactorX = point.x / (widthdips * densityDpi);
            }
        }

        if (scalingFactorY > scalingFactorX) {
            return scalingFactorX;
        } else {
            return scalingFactorY;
        }
    }
}
