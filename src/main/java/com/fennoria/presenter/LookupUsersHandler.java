/*
 * Fetches user records for a fixed array of user IDs through Twitter's lookupUsers call and passes
 * the outcome to e.a. A non-null list is passed as is; a null result is passed as an
 * IllegalArgumentException instead.
 */
package com.fennoria.presenter;

import com.fennoria.rx.SingleHandlerWithTwitterInstance;

import io.b.m;

import java.util.Arrays;

import twitter4a.ResponseList;
import twitter4a.Twitter;
import twitter4a.TwitterException;
import twitter4a.User;

final class LookupUsersHandler<T> implements SingleHandlerWithTwitterInstance<ResponseList<User>> {
    final long[] lookupTargetUserIds;

    LookupUsersHandler(long[] ids) {
        this.lookupTargetUserIds = ids;
    }

    @Override
    public void handle(m<ResponseList<User>> e, Twitter twitter) throws TwitterException {
        ResponseList<User> users;
        long[] ids = this.lookupTargetUserIds;
        // Passes a copy, so the lookup call cannot change the stored ID array.
        users = twitter.lookupUsers(Arrays.copyOf(ids, ids.length));
        if (users != null) {
            e.a(users);
            return;
        }
        e.a(new IllegalArgumentException("result is null"));
    }
}
