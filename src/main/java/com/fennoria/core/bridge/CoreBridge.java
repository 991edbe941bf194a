/*
 * Reaches activities in other modules by class name through reflection, with no compile-time
 * reference to them. The image viewer helpers look up static methods on the viewer class and
 * invoke them with a null receiver. The FennoRia helpers build an explicit Intent for the class
 * found by name. Any lookup or invocation failure surfaces as an IllegalArgumentException that
 * wraps the cause.
 */
package com.fennoria.core.bridge;

import android.content.Context;
import android.content.Intent;

import com.fennoria.domain.AccountId;
import com.fennoria.domain.FennoRiaType;

import java.lang.reflect.Method;

import jp.quasatro.util.MyLog;

import twitter4j.MediaEntity;

public class CoreBridge {

    //
    // 外部ユーティリティ
    //

    public static Intent createImageViewerActivityIntent(Context context, String location, String title) {
        // Single-image shortcut. It wraps location in a one-element array, starts at index 0,
        // passes no media entities, passes title as the tweetUrl argument and asks for
        // non-original size.
        return createImageViewerActivityIntent(context, new String[] { location }, 0, null, title, false);
    }

    public static Intent createImageViewerActivityIntent(Context context, String[] images,
                                                         int startPos, MediaEntity[] media, String tweetUrl,
                                                         boolean isOriginalSize) {
        try {
            Class clazz = Class.forName("com.fennoria.imageviewer.ImageViewerActivity");
            // The parameter types must match the viewer's createIntent signature exactly,
            // including primitive int and boolean. Any mismatch throws NoSuchMethodException,
            // which is rethrown below.
            Method method = clazz.getMethod("createIntent", Context.class, String[].class, int.class, MediaEntity[].class, String.class, boolean.class);
            // The receiver is null because createIntent is invoked as a static method; reflection
            // unboxes the boxed startPos and isOriginalSize.
            Intent intent = (Intent) method.invoke(null, context, images, startPos, media, tweetUrl, isOriginalSize);
            MyLog.dd("ImageViewerActivity.createIntent invoked");
            return intent;
        } catch (Throwable e) {
            // Throwable is caught, so exceptions raised inside createIntent itself (wrapped in
            // InvocationTargetException) are also rethrown as IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    public static void ImageViewerActivity_setImageViewerActivityEnabledState(Context context, boolean isEnabled) {
        try {
            Class clazz = Class.forName("com.fennoria.imageviewer.ImageViewerActivity");
            Method method = clazz.getMethod("setImageViewerActivityEnabledState", Context.class, boolean.class);
            method.invoke(null, context, isEnabled);
        } catch (Throwable e) {
            throw new IllegalArgumentException(e);
        }
    }

    //
    // 外部コンポーネント起動
    //

    public static Intent createFennoRiaIntent(Context context) {
        // Defaults to the HOME type and the default account.
        return createFennoRiaIntent(context, FennoRiaType.HOME, AccountId.DEFAULT);
    }

    public static Intent createFennoRiaIntent(Context context, FennoRiaType type, AccountId accountId) {
        try {
            Class clazz = Class.forName("com.fennoria.FennoRia");
            Intent intent = new Intent(context, clazz);

            // Type and account travel as raw values, not as the enum or domain objects.
            intent.putExtra("FENNORIA_TYPE", type.getRawValue());
            intent.putExtra("ACCOUNT_ID", accountId.getValue());

            return intent;
        } catch (Throwable e) {
            // This path logs before rethrowing; the image viewer helpers do not.
            MyLog.ee(e);
            throw new IllegalArgumentException(e);
        }
    }

}
