/*
 * Holds a screen name, a user id and an optional User object together as one immutable value.
 */
package com.fennoria;

import twitter4a.User;

// screen name と User オブジェクトをセットにする
public class ScreenNameUser {
    public final String screenName;
    public final long userId;
    public final User user;

    public ScreenNameUser(String screenName, long userId, User user) {
        this.screenName = screenName;
        this.userId = userId;
        this.user = user;
    }

    /**
     * Takes the name and id from the user, so user must be non-null here.
     */
    public ScreenNameUser(User user) {
        this.screenName = user.getScreenName();
        this.userId = user.getId();
        this.user = user;
    }
}
