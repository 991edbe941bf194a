/*
 * Declares a single operation, doReload, with no arguments and no result, for implementers to
 * define.
 */
package com.fennoria.timeline_fragment_api;

public interface ListsTimelineFragmentInterface {
    void doReload();
}
