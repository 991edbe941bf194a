package com.fennoria.shared_core.util;

import android.util.Log;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A lifecycle-aware observable that sends only new updates after subscription.
 * <p>
 * This LiveData only calls the observer if there's an
 * explicit call to setValue() or call().
 * <p>
 * Note that only one observer is going to be notified of changes.
 */
public class SingleLiveEvent<T> extends LiveData<T> {

    public static final String TAG = "SingleLiveEvent";

    public final AtomicBoolean mPending = new AtomicBoolean(false);

    @Override public void observe(LifecycleOwner owner, final Observer<? super T> observer) {

        if (hasActiveObservers()) {
            Log.w(TAG, "Multiple observers registered but only one will be notified of changes.");
        }

        super.observe(owner, new Observer<T>() {
            @Override public void onChanged(T t) {
                // compareAndSet consumes the pending flag, so only the first wrapper to run
                // delivers the value; a redelivery on lifecycle restart finds false and is
                // dropped.
                if (mPending.compareAndSet(true, false)) {
                    observer.onChanged(t);
                }
            }
        });
    }

    @Override public void setValue(T t) {
        // The flag must be set before super.setValue, which notifies active observers right away.
        mPending.set(true);
        super.setValue(t);
    }

    /**
     * Emits a null value.
     */
    public void call() {
        setValue(null);
    }
}
