/*
 * Wraps a Twitter request handler in a deferred l<T> built by create(). On each subscription, the
 * handler runs against the Twitter client for the given account, using a weakly held context.
 * Stats' network connection count goes up before each handler call, and the closed count is bumped
 * afterwards in every case. Selected failures are routed to handleError, which subclasses can
 * override.
 */
package com.fennoria.rx;

import android.content.Context;

import com.fennoria.domain.Stats;
import com.fennoria.util.AccountUtil;

import io.b.l;
import io.b.m;
import io.b.o;

import java.lang.ref.WeakReference;

import jp.quasatro.util.Logger;

import twitter4a.Twitter;
import twitter4a.TwitterException;

public class SingleWithTwitterInstance {

    /**
     * Weak, so a pending request does not keep the context alive; it is read again at subscription
     * time and at error time.
     */
    protected final WeakReference<Context> mContextRef;

    public SingleWithTwitterInstance(Context context) {
        mContextRef = new WeakReference<>(context);
    }

    private <T> void handleWithTwitterInstance(
            m<T> emitter,
            Context context,
            long accountId,
            SingleHandlerWithTwitterInstance<T> handler
    ) throws Throwable {
        Logger.trace("start");

        // With no context, this logs and returns without passing anything to the emitter.
        if (context == null) {
            Logger.error("context is null");
            return;
        }

        final Twitter twitter = AccountUtil.getTwitterInstance(context, accountId);
        if (twitter == null) {
            handleError(emitter, new IllegalArgumentException("cannot get twitter instance"));
            return;
        }

        // Only NullPointerException, OutOfMemoryError, IllegalStateException and TwitterException
        // are caught and passed on. Any other Throwable leaves this method after the finally block
        // runs.
        try {
            // 通信回数を数える
            Stats.sNetworkConnections++;

            handler.handle(emitter, twitter);

        } catch (NullPointerException e) {
            Logger.warn(e);
            handleError(emitter, e);

        } catch (OutOfMemoryError e) {
            Logger.warn(e);
            handleError(emitter, e);

        } catch (IllegalStateException e) {
            Logger.debug(e);
            handleError(emitter, e);

        } catch (TwitterException e) {
            Logger.warn(e);
            handleError(emitter, e);

        } finally {
            // Paired with the increment above, so open and closed counts match whether the handler
            // returns or throws.
            Stats.incClosedNetworkConnections();
        }
    }

    public <T> l<T> create(
            final long accountId,
            final SingleHandlerWithTwitterInstance<T> handler
    ) {
        return l.a(new o<T>() {
            @Override
            public void subscribe(m<T> emitter) throws Throwable {
                // The context is taken from the weak reference at subscription time, not when
                // create() was called.
                handleWithTwitterInstance(emitter, mContextRef.get(), accountId, handler);
            }
        });
    }

    /**
     * Errors go to emitter.a only while the context is still reachable; otherwise they are logged
     * and dropped.
     */
    protected <T> void handleError(m<T> emitter, Throwable e) {
        if (mContextRef.get() == null) {
            Logger.error("context is null");
        } else {
            emitter.a(e);
        }
    }
}
