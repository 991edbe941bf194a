package com.socdm.d.adgeneration.video.view;

/**
 * An empty final class containing no state and no methods.
 */
public final class VideoViewStateHelper {
}
