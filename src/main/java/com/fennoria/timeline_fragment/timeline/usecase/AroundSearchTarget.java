/*
 * Collects users and statuses in two parallel lists. add appends to both, so index i of users
 * pairs with index i of statuses as long as entries are only appended through add.
 */
package com.fennoria.timeline_fragment.timeline.usecase;

import java.util.ArrayList;

import twitter4j.Status;
import twitter4j.User;

public final class AroundSearchTarget {
    public final ArrayList<User> users = new ArrayList<User>();
    public final ArrayList<Status> statuses = new ArrayList<Status>();

    public final void add(User user, Status status) {
        users.add(user);
        statuses.add(status);
    }

    public final ArrayList<Status> getStatuses() {
        return statuses;
    }

    public final ArrayList<User> getUsers() {
        return users;
    }
}
