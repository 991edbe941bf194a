/*
 * Reads an installed package's version code through the Activity's PackageManager, returning 0
 * when the package is not found or no info comes back.
 */
package com.fennoria.core.util;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import kotlin.jvm.internal.Intrinsics;

@SuppressWarnings({"PMD.AvoidFieldNameMatchingMethodName", "PMD.AvoidFieldNameMatchingTypeName"})
public final class AppUtil {

    private AppUtil() {
    }
    public static final AppUtil INSTANCE = new AppUtil();

    @SuppressWarnings("PMD.AvoidCatchingGenericException")
    public final int getApplicationVersionCode(Activity activity, String packageName) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        try {
            // GET_META_DATA is passed, but only versionCode is read from the result.
            PackageInfo pi = activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            if (pi != null) {
                return pi.versionCode;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // 0 covers both a missing package and a null PackageInfo, so callers cannot tell these
        // apart from a real 0.
        return 0;
    }
}
