package com.google.android.exoplayer2.drm;

import android.os.Handler;

import com.google.android.exoplayer2.util.Assertions;

import java.util.concurrent.CopyOnWriteArrayList;

public interface DefaultDrmSessionEventListener {

  void a();

  void a(Exception error);

  void b();

  void c();

  /** Manages listeners and posting events. */
  final class EventDispatcher {

    /**
     * Copy-on-write list, so each loop below walks a snapshot and listeners can be added while
     * events are posted without a ConcurrentModificationException.
     */
    public final CopyOnWriteArrayList<HandlerAndListener> a;

    public EventDispatcher() {
      a = new CopyOnWriteArrayList<>();
    }

    /**
     * Adds a listener to the event dispatcher.
     *
     * @param handler A handler for the listener.
     * @param listener The listener to be added.
     */
    public void a(Handler handler, DefaultDrmSessionEventListener listener) {
      Assertions.a(handler != null && listener != null);
      // Nothing here removes entries or checks for duplicates; a listener added twice gets every
      // event twice.
      a.add(new HandlerAndListener(handler, listener));
    }

    /**
     * Posts {@link DefaultDrmSessionEventListener#b()} to all registered listeners.
     */
    public void a() {
      // The callback runs later on the listener's own handler, not on the caller's thread; this
      // method returns before any listener has run.
      for (HandlerAndListener handlerAndListener : a) {
        final DefaultDrmSessionEventListener listener = handlerAndListener.b;
        handlerAndListener.a.post(
            new Runnable() {
              @Override
              public void run() {
                listener.b();
              }
            });
      }
    }

    /**
     * Posts {@link DefaultDrmSessionEventListener#a(Exception)} to all registered listeners.
     *
     * @param error The error.
     */
    public void a(final Exception error) {
      for (HandlerAndListener handlerAndListener : a) {
        // Every listener receives the same Exception instance, captured by the Runnable.
        final DefaultDrmSessionEventListener listener = handlerAndListener.b;
        handlerAndListener.a.post(
            new Runnable() {
              @Override
              public void run() {
                listener.a(error);
              }
            });
      }
    }

    /**
     * Posts {@link DefaultDrmSessionEventListener#c()} to all registered listeners.
     */
    public void b() {
      for (HandlerAndListener handlerAndListener : a) {
        final DefaultDrmSessionEventListener listener = handlerAndListener.b;
        handlerAndListener.a.post(
            new Runnable() {
              @Override
              public void run() {
                listener.c();
              }
            });
      }
    }

    /**
     * Posts {@link DefaultDrmSessionEventListener#a()} to all registered listeners.
     */
    public void c() {
      for (HandlerAndListener handlerAndListener : a) {
        final DefaultDrmSessionEventListener listener = handlerAndListener.b;
        handlerAndListener.a.post(
            new Runnable() {
              @Override
              public void run() {
                // Dispatcher c() posts listener a(); the dispatcher and listener names do not
                // match one to one.
                listener.a();
              }
            });
      }
    }

    public static final class HandlerAndListener {

      public final Handler a;
      public final DefaultDrmSessionEventListener b;

      public HandlerAndListener(Handler a, DefaultDrmSessionEventListener b) {
        this.a = a;
        this.b = b;
      }
    }
  }
}
