/*
 * Abstract, deprecated adapter for AnalyticsListener. Each override passes this listener and then
 * its own arguments, in declared order and unchanged, to one static method of b_2. Because every
 * method has a body, a subclass can override only the callbacks it needs. The class has no fields,
 * so it keeps no state between calls.
 */
package com.google.android.exoplayer2.analytics;

import android.view.Surface;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import e.f.b.b.e0.b_2;

import java.io.IOException;

// Every callback forwards to the listener's default implementations.
@Deprecated
public abstract class DefaultAnalyticsListener implements AnalyticsListener {

  /**
   * The b_2 method names do not follow the override names (B goes to d), so check each pairing
   * before renaming either side.
   */
  @Override
  public void B(EventTime eventTime, Format format) {
    b_2.d(this, eventTime, format);
  }

  /**
   * C, U, Y, d0, e, j and k take only the EventTime, and each forwards to a different helper.
   */
  @Override
  public void C(EventTime eventTime) {
    b_2.n(this, eventTime);
  }

  @Override
  public void D(EventTime eventTime, Format format) {
    b_2.Y(this, eventTime, format);
  }

  /**
   * The float is passed through with no rounding or range check.
   */
  @Override
  public void E(EventTime eventTime, float floatValue) {
    b_2.a0(this, eventTime, floatValue);
  }

  /**
   * F, M and f share the same three argument types yet go to w, x and z respectively; keep each
   * pairing intact when editing.
   */
  @Override
  public void F(
      EventTime eventTime,
      LoadEventInfo loadEventInfo,
      MediaLoadData mediaLoadData) {
    b_2.w(this, eventTime, loadEventInfo, mediaLoadData);
  }

  @Override
  public void G(
      EventTime eventTime,
      TrackGroupArray trackGroups,
      TrackSelectionArray trackSelections) {
    b_2.S(this, eventTime, trackGroups, trackSelections);
  }

  @Override
  public void H(EventTime eventTime, long longValue) {
    b_2.e(this, eventTime, longValue);
  }

  @Override
  public void I(EventTime eventTime, int first, int second) {
    b_2.Q(this, eventTime, first, second);
  }

  /**
   * J, K, P, Z and n each take one boolean and differ only in their target helper.
   */
  @Override
  public void J(EventTime eventTime, boolean flag) {
    b_2.O(this, eventTime, flag);
  }

  @Override
  public void K(EventTime eventTime, boolean flag) {
    b_2.v(this, eventTime, flag);
  }

  /**
   * L and N both take a MediaLoadData but forward to m and T.
   */
  @Override
  public void L(EventTime eventTime, MediaLoadData mediaLoadData) {
    b_2.m(this, eventTime, mediaLoadData);
  }

  @Override
  public void M(
      EventTime eventTime,
      LoadEventInfo loadEventInfo,
      MediaLoadData mediaLoadData) {
    b_2.x(this, eventTime, loadEventInfo, mediaLoadData);
  }

  @Override
  public void N(EventTime eventTime, MediaLoadData mediaLoadData) {
    b_2.T(this, eventTime, mediaLoadData);
  }

  /**
   * Int comes before long here, which is the reverse of d.
   */
  @Override
  public void O(EventTime eventTime, int intValue, long longValue) {
    b_2.t(this, eventTime, intValue, longValue);
  }

  @Override
  public void P(EventTime eventTime, boolean flag) {
    b_2.P(this, eventTime, flag);
  }

  @Override
  public void Q(EventTime eventTime, boolean flag, int intValue) {
    b_2.D(this, eventTime, flag, intValue);
  }

  @Override
  public void S(EventTime eventTime, int intValue) {
    b_2.R(this, eventTime, intValue);
  }

  @Override
  public void T(EventTime eventTime, String text, long longValue) {
    b_2.U(this, eventTime, text, longValue);
  }

  @Override
  public void U(EventTime eventTime) {
    b_2.N(this, eventTime);
  }

  @Override
  public void V(EventTime eventTime, MediaItem mediaItem, int intValue) {
    b_2.B(this, eventTime, mediaItem, intValue);
  }

  @Override
  public void W(EventTime eventTime, Surface surface) {
    b_2.K(this, eventTime, surface);
  }

  @Override
  public void X(EventTime eventTime, int intValue, DecoderCounters decoderCounters) {
    b_2.i(this, eventTime, intValue, decoderCounters);
  }

  @Override
  public void Y(EventTime eventTime) {
    b_2.q(this, eventTime);
  }

  @Override
  public void Z(EventTime eventTime, boolean flag) {
    b_2.u(this, eventTime, flag);
  }

  /**
   * Both longs share a type, so swapping them here would silently change what h receives.
   */
  @Override
  public void a(
      EventTime eventTime,
      int intValue,
      long firstLong,
      long secondLong) {
    b_2.h(this, eventTime, intValue, firstLong, secondLong);
  }

  /**
   * Width, height and rotation are all ints, so only their position keeps them apart; the float
   * ratio comes last.
   */
  @Override
  public void b(
      EventTime eventTime,
      int width,
      int height,
      int unappliedRotationDegrees,
      float pixelWidthHeightRatio) {
    b_2.Z(this, eventTime, width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
  }

  @Override
  public void b0(EventTime eventTime, DecoderCounters decoderCounters) {
    b_2.V(this, eventTime, decoderCounters);
  }

  @Override
  public void c(EventTime eventTime, int intValue, Format format) {
    b_2.l(this, eventTime, intValue, format);
  }

  @Override
  public void c0(EventTime eventTime, int intValue) {
    b_2.f(this, eventTime, intValue);
  }

  @Override
  public void d(EventTime eventTime, long elapsedTimeMs, int totalDroppedFrames) {
    b_2.X(this, eventTime, elapsedTimeMs, totalDroppedFrames);
  }

  @Override
  public void d0(EventTime eventTime) {
    b_2.o(this, eventTime);
  }

  @Override
  public void e(EventTime eventTime) {
    b_2.M(this, eventTime);
  }

  /**
   * The exception is handed on as an argument, and nothing here rethrows it.
   */
  @Override
  public void e0(EventTime eventTime, ExoPlaybackException error) {
    b_2.H(this, eventTime, error);
  }

  @Override
  public void f(
      EventTime eventTime,
      LoadEventInfo loadEventInfo,
      MediaLoadData mediaLoadData) {
    b_2.z(this, eventTime, loadEventInfo, mediaLoadData);
  }

  @Override
  public void g(EventTime eventTime, int bufferSize, String audioSessionId, long elapsedTimeMs) {
    b_2.k(this, eventTime, bufferSize, audioSessionId, elapsedTimeMs);
  }

  @Override
  public void h(EventTime eventTime, int totalDroppedFrames) {
    b_2.J(this, eventTime, totalDroppedFrames);
  }

  @Override
  public void i(EventTime eventTime, Exception videoCodecError) {
    b_2.r(this, eventTime, videoCodecError);
  }

  @Override
  public void j(EventTime eventTime) {
    b_2.s(this, eventTime);
  }

  @Override
  public void k(EventTime eventTime) {
    b_2.p(this, eventTime);
  }

  @Override
  public void l(EventTime eventTime, int videoQueueSize) {
    b_2.G(this, eventTime, videoQueueSize);
  }

  @Override
  public void m(
      EventTime eventTime, PlaybackParameters playbackParameters) {
    b_2.E(this, eventTime, playbackParameters);
  }

  @Override
  public void n(EventTime eventTime, boolean audioUnderrun) {
    b_2.A(this, eventTime, audioUnderrun);
  }

  /**
   * Both trailing values are longs, so only their position tells elapsedSinceLastFeedMs from
   * elapsedTimeMs.
   */
  @Override
  public void o(
      EventTime eventTime,
      int audioQueueSize,
      long elapsedSinceLastFeedMs,
      long elapsedTimeMs) {
    b_2.g(this, eventTime, audioQueueSize, elapsedSinceLastFeedMs, elapsedTimeMs);
  }

  /**
   * p, q, t and b0 each take only a DecoderCounters yet go to b, c, W and V.
   */
  @Override
  public void p(EventTime eventTime, DecoderCounters decoderCounters) {
    b_2.b(this, eventTime, decoderCounters);
  }

  @Override
  public void q(EventTime eventTime, DecoderCounters decoderCounters) {
    b_2.c(this, eventTime, decoderCounters);
  }

  /**
   * This is the widest callback: the IOException and the wasCanceled flag follow the load data, in
   * that order.
   */
  @Override
  public void r(
      EventTime eventTime,
      LoadEventInfo loadEventInfo,
      MediaLoadData mediaLoadData,
      IOException error,
      boolean wasCanceled) {
    b_2.y(this, eventTime, loadEventInfo, mediaLoadData, error, wasCanceled);
  }

  /**
   * X and s share the (int, DecoderCounters) shape but map to i and j.
   */
  @Override
  public void s(EventTime eventTime, int audioSessionId, DecoderCounters decoderCounters) {
    b_2.j(this, eventTime, audioSessionId, decoderCounters);
  }

  @Override
  public void t(EventTime eventTime, DecoderCounters decoderCounters) {
    b_2.W(this, eventTime, decoderCounters);
  }

  @Override
  public void u(EventTime eventTime, String decoderName, long initializationDurationMs) {
    b_2.a(this, eventTime, decoderName, initializationDurationMs);
  }

  @Override
  public void v(EventTime eventTime, Metadata metadata) {
    b_2.C(this, eventTime, metadata);
  }

  @Override
  public void w(EventTime eventTime, int audioQueueSize) {
    b_2.L(this, eventTime, audioQueueSize);
  }

  @Override
  public void x(EventTime eventTime, boolean input, int state) {
    b_2.I(this, eventTime, input, state);
  }

  /**
   * z and l both name their int videoQueueSize yet forward to F and G, so the parameter names
   * alone do not tell the two callbacks apart.
   */
  @Override
  public void z(EventTime eventTime, int videoQueueSize) {
    b_2.F(this, eventTime, videoQueueSize);
  }
}
