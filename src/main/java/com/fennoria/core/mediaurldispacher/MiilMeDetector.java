/*
 * Accepts miil.me photo page URLs of the form /p/{alphanumeric id} and builds the image URL by
 * appending .jpg, adding a size=300 query for the small version.
 */
package com.fennoria.core.mediaurldispacher;

import kotlin.g.e_2;

/**
 * miil.me 関連
 */
public final class MiilMeDetector implements ImageDetector {
    private MiilMeDetector() {
    }

    @Override
    public boolean isSupportedUrl(String url) {

        if (kotlin.g.f.a((CharSequence) url, (CharSequence) "://miil.me/")) {
            //  http://miil.me/p/{id}
            if (new e_2("^https?://miil\\.me/p/[a-zA-Z0-9]+$").a(url)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String toActualUrl(String url, boolean useLarge) {

        if (!isSupportedUrl(url)) {
            return null;
        }

        if (useLarge) {
            // Because toActualUrl re-checks support first, other URLs give null. For example,
            // /p/abc becomes /p/abc.jpg, or /p/abc.jpg?size=300 when small.
            return url + ".jpg";
        } else {
            return url + ".jpg?size=300";
        }
    }

    public static final MiilMeDetector INSTANCE = new MiilMeDetector();
}
