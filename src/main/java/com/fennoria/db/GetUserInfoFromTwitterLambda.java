/*
 * Wraps one user lookup as a no-argument function: the Twitter client and screen name are captured
 * at construction, and each invoke call asks twitter for that user through showUser.
 */
package com.fennoria.db;

import i.f.a.a_2;
import i.f.b.h;

import twitter4j.Twitter;
import twitter4j.User;

public final class GetUserInfoFromTwitterLambda extends h<User> implements a_2<User> {
    public final String $screenName;
    public final Twitter $twitter;

    public GetUserInfoFromTwitterLambda(Twitter twitter, String screenName) {
        super(0);
        this.$twitter = twitter;
        this.$screenName = screenName;
    }

    /**
     * Each call makes the lookup again, because this class keeps no result between calls.
     */
    @Override
    public final User invoke() {
        // Exceptions from showUser propagate to getUserInfoFromTwitter, which logs them and
        // returns null.
        return this.$twitter.showUser(this.$screenName);
    }
}
