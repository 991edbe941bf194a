package com.socdm.d.adgeneration.video.cache;

/**
 * An empty final class; it has no members for callers to use.
 */
public final class VideoCacheHelper {
}
