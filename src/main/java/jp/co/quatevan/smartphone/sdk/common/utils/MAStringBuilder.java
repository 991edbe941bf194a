/*
 * Wraps a StringBuilder so appends can be chained, with appendln adding the platform line
 * separator after each string and toString returning the text built so far.
 */
package jp.co.quatevan.smartphone.sdk.common.utils;

public class MAStringBuilder {
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    public final StringBuilder buffer = new StringBuilder();

    public MAStringBuilder append(String str) {
        buffer.append(str);
        return this;
    }

    public MAStringBuilder appendln(String str) {
        buffer.append(str).append(LINE_SEPARATOR);
        return this;
    }

    @Override
    public String toString() {
        return buffer.toString();
    }
}
