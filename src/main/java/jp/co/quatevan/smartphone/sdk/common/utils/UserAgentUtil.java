/*
 * Builds a space-separated device description of the form "Android <release> <brand> <locale>
 * <model> ", ending with a space, with empty text in place of any null build field.
 */
package jp.co.quatevan.smartphone.sdk.common.utils;

import android.os.Build;

import java.util.Locale;

public class UserAgentUtil {
    public static String getUserAgent() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("Android").append(" ");

        String release = Build.VERSION.RELEASE;
        buffer.append(release != null ? release : "").append(" ");

        String brand = Build.BRAND;
        buffer.append(brand != null ? brand : "").append(" ");

        // Locale.toString gives forms such as "en_US".
        Locale locale = Locale.getDefault();
        buffer.append(locale.toString()).append(" ");

        String model = Build.MODEL;
        buffer.append(model != null ? model : "");
        buffer.append(" ");

        return buffer.toString();
    }
}
