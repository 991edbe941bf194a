/*
 * Four zooming targets, with a cached Kotlin EnumEntries view served by getEntries.
 */
package com.fennoria.pf_timeline_fragment_impl;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Target for multi-touch zooming
 */
public enum MultiTouchZoomingTarget {
    Font,
    SingleThumbnailImage,
    MultiThumbnailImage,
    LinkThumbnailImage;

    /**
     * Built once at class initialisation, so getEntries returns one shared list instead of the
     * fresh array that values() makes on each call.
     */
    private static final EnumEntries<MultiTouchZoomingTarget> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<MultiTouchZoomingTarget> getEntries() {
        return $ENTRIES;
    }
}
