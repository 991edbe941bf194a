/*
 * Sits in front of a thread's previous uncaught-exception handler. It looks for two known crash
 * messages and stores a flag in the app preferences for each. One flag disables the hardware layer
 * after an EGL surface allocation failure, and the other records a Realm out-of-memory case. The
 * finally block then passes the exception to the previous handler, even if storing a flag throws.
 */
package com.fennoria;

import android.content.Context;
import android.content.SharedPreferences;

import com.fennoria.core.util.PrefUtil;

import java.lang.ref.WeakReference;

import jp.quasatro.a.MyLog;

public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler mDefaultHandler;
    /**
     * Weak, so the handler does not keep the context alive. If the context has been collected, no
     * flag is written, but the crash still reaches the default handler.
     */
    private final WeakReference<Context> mContextWeakReference;

    public MyUncaughtExceptionHandler(Thread.UncaughtExceptionHandler defaultHandler, Context context) {
        mDefaultHandler = defaultHandler;
        mContextWeakReference = new WeakReference<>(context);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            MyLog.d(thread.getName(), ex);
            if (ex instanceof RuntimeException) {
                if (ex.getMessage() != null && ex.getMessage().contains("createWindowSurface failed EGL_BAD_ALLOC")) {
                    // リカバリ: ハードウェアレイヤーを無効にする
                    Context context = mContextWeakReference.get();
                    if (context != null) {
                        SharedPreferences pref = PrefUtil.getSharedPreferences(context);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putBoolean("DisableHardwareLayer", true);
                        // commit writes synchronously, so the flag reaches storage before the
                        // default handler lets the process die. apply would write in the
                        // background and could be lost.
                        editor.commit();
                    }
                }
            }
            if (ex instanceof IllegalStateException) {
                if (ex.getMessage() != null && ex.getMessage().contains("Cannot use ImplicitTransaction")) {
                    // リカバリ: Realmのメモリ不足として記録する
                    Context context = mContextWeakReference.get();
                    if (context != null) {
                        SharedPreferences pref = PrefUtil.getSharedPreferences(context);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putBoolean("RealmOOMDetected", true);
                        editor.commit();
                    }
                }
            }
        } finally {
            if (mDefaultHandler != null) {
                mDefaultHandler.uncaughtException(thread, ex);
            }
        }
    }
}
