/*
 * Declares one method that yields a twitter4j User for a numeric user id, given an Android
 * Context.
 */
package com.fennoria.timeline_fragment_api;

import android.content.Context;

import twitter4j.User;

public interface MessageEventTimelineFragmentInterface {

    User getOrLoadUser(Context context, long id);
}
