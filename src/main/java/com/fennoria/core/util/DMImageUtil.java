/*
 * Fetches direct-message images through the current account's twitter4j client. getDMImageAsStream
 * opens the stream and turns every failure into null, and downloadDMImage builds on it by decoding
 * that stream to a Bitmap and closing it. Callers therefore get null for a missing client, a
 * failed request or undecodable data, and the cause appears only in the log.
 */
package com.fennoria.core.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fennoria.auth_api.di.AuthInstanceProviderExtKt;

import kotlin.jvm.internal.Intrinsics;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.quasatro.util.MyLog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import twitter4j.api.DirectMessagesResources;

public final class DMImageUtil {
    public static final DMImageUtil INSTANCE = new DMImageUtil();

    private DMImageUtil() {
    }

    @Nullable
    public final Bitmap downloadDMImage(@NotNull Context context, @NotNull String imageUrl) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(imageUrl, "imageUrl");

        // Null here covers both a missing client and a failed request, so no decode is attempted.
        InputStream inputStream = getDMImageAsStream(context, imageUrl);
        if (inputStream == null) {
            return null;
        }

        // 画像のロード
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(new BufferedInputStream(inputStream));
        } finally {
            // The stream is closed whether or not decoding throws, and a failure to close is only
            // logged, so it does not replace the decoded bitmap.
            try {
                inputStream.close();
            } catch (IOException e) {
                MyLog.e(e);
            }
        }

        if (bitmap == null) {
            // 画像のロードでエラー(例：不正なフォーマット)
            MyLog.w(" download twitter image, image load error [" + imageUrl + "]");
            return null;
        }

        return bitmap;
    }

    @Nullable
    public final InputStream getDMImageAsStream(@NotNull Context context, @NotNull String imageUrl) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(imageUrl, "imageUrl");

        MyLog.dd("download image with twitter4j");

        DirectMessagesResources twitter = AuthInstanceProviderExtKt.asAuthInstanceProvider(context).accountProvider().getTwitterInstance();
        if (twitter == null) {
            MyLog.ww(" cannot get twitter instance");
            return null;
        }

        // Any Throwable, including runtime errors from the library, is logged and reported as null
        // instead of being propagated to the caller.
        try {
            return twitter.getDMImageAsStream(imageUrl);
        } catch (Throwable e) {
            MyLog.e(e);
        }

        return null;
    }
}
