/*
 * Reaches classes in the application module by looking them up by fully qualified name at run time
 * and invoking their static methods or public constructors through reflection. Code in this
 * package can therefore call them without a compile-time dependency. Each method resolves one
 * class, finds one method or constructor by its exact parameter types, and calls it with the
 * arguments it received. Most methods wrap any failure, including a missing class or an exception
 * thrown inside the target, in an IllegalArgumentException, some after reporting it through
 * Logger.report. getAccountUtilTwitterInstance instead reports four checked reflection exceptions
 * and returns null.
 */
package com.fennoria.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.fennoria.core.data.ListData;
import com.fennoria.core.ui.adapter.MyRowAdapterForTimeline;
import com.fennoria.core.ui.adapter.TimelineRenderer;
import com.fennoria.core.ui.fragments.MyFragment;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;

import jp.quasatro.util.Logger;

import twitter4a.Twitter;
import twitter4a.conf.ConfigurationBuilder;

/**
 * アプリ本体側のクラスをリフレクション経由で呼び出すブリッジ
 */
public class CoreBridge {

    /**
     * Returns whether context is an instance of the named activity class; if that class cannot be
     * loaded, the call throws instead of returning false.
     */
    public static boolean isDataManagementActivityInstance(Context context) {
        try {
            Class c = Class.forName("com.fennoria.DataManagementActivity");
            return c.isInstance(context);
        } catch (Throwable e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Calls a static getInstance(Context) on the provider class and casts the result, so the
     * provider must return a FirebaseAnalyticsCompat or a subtype; any other type ends up as a
     * ClassCastException wrapped in IllegalArgumentException.
     */
    public static FirebaseAnalyticsCompat getFirebaseAnalyticsInstance(Context context) {
        try {
            Class<?> c = Class.forName("com.fennoria.FirebaseAnalyticsInstanceProvider");
            Method method = c.getMethod("getInstance", Context.class);
            return (FirebaseAnalyticsCompat) method.invoke(null, context);
        } catch (Throwable e) {
            Logger.report(e);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Hands the builder to a static method of the same name; nothing is returned, so any effect
     * must be made on the builder itself.
     */
    public static void setOAuthConsumerKeySecret(ConfigurationBuilder configurationBuilder) {
        try {
            Class<?> c = Class.forName("com.fennoria.util.OAuthUtil");
            Method method = c.getMethod("setOAuthConsumerKeySecret", ConfigurationBuilder.class);
            method.invoke(null, configurationBuilder);
        } catch (Throwable e) {
            Logger.report(e);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Builds the task through its public five-argument constructor; the primitive parameters are
     * looked up as long.class and boolean.class, and newInstance unboxes the boxed accountId and
     * silentMode to match.
     */
    public static void executeFriendFollowerIdsLoadTask(FriendFollowerIds obj, Context context, long accountId, boolean silentMode, FriendFollowerIds.OnLoadedListener onLoadedListener) {
        try {
            Class<?> c = Class.forName("com.fennoria.util.FriendFollowerIdsLoadTask");
            Constructor<?> constructor = c.getConstructor(new Class[]{FriendFollowerIds.class, Context.class, long.class, boolean.class, FriendFollowerIds.OnLoadedListener.class});
            Object instance = constructor.newInstance(obj, context, accountId, silentMode, onLoadedListener);

            // parallelExecute をリフレクションで呼び出す
            Method method = instance.getClass().getMethod("parallelExecute", Object[].class);
            // Casting the empty array to Object makes invoke pass it as the single Object[]
            // argument of the varargs parallelExecute; uncast, invoke would treat it as its own
            // argument list, see zero arguments and fail.
            method.invoke(instance, (Object) new Void[0]);
            Logger.info("FriendFollowerIdsLoadTask.parallelExecute invoked");

        } catch (Throwable e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Same construct-then-parallelExecute pattern as the friend/follower loader, with
     * periodicRetrieval in the boolean slot; errors are wrapped without being reported.
     */
    public static void executeNoRetweetsIdsLoadTask(NoRetweetsIdsManager obj, Context context, long accountId, boolean periodicRetrieval, NoRetweetsIdsManager.OnLoadedListener onLoadedListener) {
        try {
            Class<?> c = Class.forName("com.fennoria.util.NoRetweetsIdsLoadTask");
            Constructor<?> constructor = c.getConstructor(new Class[]{NoRetweetsIdsManager.class, Context.class, long.class, boolean.class, NoRetweetsIdsManager.OnLoadedListener.class});
            Object instance = constructor.newInstance(obj, context, accountId, periodicRetrieval, onLoadedListener);

            // parallelExecute をリフレクションで呼び出す
            Method method = instance.getClass().getMethod("parallelExecute", Object[].class);
            method.invoke(instance, (Object) new Void[0]);
            Logger.info("NoRetweetsIdsLoadTask.parallelExecute invoked");

        } catch (Throwable e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static void executeNoRetweetsIdsSaveTask(NoRetweetsIdsManager obj, Context context, long accountId) {
        try {
            Class<?> c = Class.forName("com.fennoria.util.NoRetweetsIdsSaveTask");
            Constructor<?> constructor = c.getConstructor(new Class[]{NoRetweetsIdsManager.class, Context.class, long.class});
            Object instance = constructor.newInstance(obj, context, accountId);

            // parallelExecute をリフレクションで呼び出す
            Method method = instance.getClass().getMethod("parallelExecute", Object[].class);
            method.invoke(instance, (Object) new Void[0]);
            Logger.info("NoRetweetsIdsSaveTask.parallelExecute invoked");

        } catch (Throwable e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Forwards the account data unchanged to a static five-parameter method; failures are reported
     * before being wrapped.
     */
    public static void addNewAccount(Context context, long accountId, String type, String token, String tokenSecret) {
        try {
            Class<?> c = Class.forName("com.fennoria.util.AccountUtil");
            Method method = c.getMethod("addNewAccount", new Class[]{Context.class, long.class, String.class, String.class, String.class});
            method.invoke(null, context, accountId, type, token, tokenSecret);
        } catch (Throwable e) {
            Logger.report(e);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Returns the Intent built by the compose activity's static createIntent(Context, long).
     */
    public static Intent createTweetComposeActivityIntent(Context context, long accountId) {
        try {
            Class<?> c = Class.forName("com.fennoria.compose.TweetComposeActivity");
            Method method = c.getMethod("createIntent", Context.class, long.class);
            Intent intent = (Intent) method.invoke(null, context, accountId);
            Logger.info("TweetComposeActivity.createIntent invoked");
            return intent;
        } catch (Throwable e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static Intent createFennoRiaIntent(Context context) {
        try {
            Class<?> c = Class.forName("com.fennoria.FennoRia");
            Method method = c.getMethod("createIntent", Context.class, int.class, long.class);
            // The fixed arguments 0 and -1L fill the int and long parameters of createIntent.
            return (Intent) method.invoke(null, context, 0, -1L);
        } catch (Throwable e) {
            Logger.report(e);
            throw new IllegalArgumentException(e);
        }
    }

    public static boolean isApiLevelModern() {
        try {
            Class<?> c = Class.forName("com.fennoria.util.TPUtil");
            Method method = c.getMethod("isApiLevelModern");
            // The reflective result is cast to Boolean and unboxed, so a null return would raise
            // NullPointerException, which the catch wraps like any other failure.
            return (boolean) method.invoke(null);
        } catch (Throwable e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Unlike the other methods, this one catches only the four checked reflection exceptions;
     * runtime exceptions, such as a ClassCastException from the cast, propagate to the caller.
     */
    public static Twitter getAccountUtilTwitterInstance(Context context) {
        try {
            Class<?> c = Class.forName("com.fennoria.util.AccountUtil");
            Method method = c.getMethod("getTwitterInstance", Context.class);
            Object obj = method.invoke(null, context);
            Logger.verbose("AccountUtil.getTwitterInstance invoked");
            return (Twitter) obj;
        } catch (ClassNotFoundException e1) {
            Logger.report(e1);
        } catch (NoSuchMethodException e2) {
            Logger.report(e2);
        } catch (IllegalAccessException e3) {
            Logger.report(e3);
        } catch (InvocationTargetException e4) {
            Logger.report(e4);
        }
        // Reached only after one of the caught exceptions, so callers must handle null.
        return null;
    }

    /**
     * The named class must have a public constructor with exactly these five parameter types and
     * must implement TimelineRenderer; otherwise construction or the cast fails and is wrapped.
     */
    public static TimelineRenderer createTimelineRendererImpl(Activity context, MyFragment fragment, long accountId, LinkedList<ListData> list, MyRowAdapterForTimeline.Config config) {
        try {
            Class<?> c = Class.forName("com.fennoria.ui.adapter.TimelineRendererImpl");
            Constructor<?> constructor = c.getConstructor(new Class[]{Activity.class, MyFragment.class, long.class, LinkedList.class, MyRowAdapterForTimeline.Config.class});
            Object instance = constructor.newInstance(context, fragment, accountId, list, config);
            Logger.info("TimelineRendererImpl.constructor invoked");
            return (TimelineRenderer) instance;
        } catch (Throwable e) {
            throw new IllegalArgumentException(e);
        }
    }
}
