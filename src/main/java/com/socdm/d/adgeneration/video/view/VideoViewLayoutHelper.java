package com.socdm.d.adgeneration.video.view;

/**
 * An empty final class; nothing is declared inside its body.
 */
public final class VideoViewLayoutHelper {
}
