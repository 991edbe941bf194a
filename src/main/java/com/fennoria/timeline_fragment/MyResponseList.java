/*
 * ArrayList of twitter4j Status objects that also serves as a twitter4j ResponseList. It carries a
 * RateLimitStatus given at construction and always reports access level 1. The Object-typed
 * contains, indexOf, lastIndexOf and remove methods reject arguments that are not a Status, then
 * pass to Status-typed overloads that call ArrayList.
 */
package com.fennoria.timeline_fragment;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;

import twitter4j.RateLimitStatus;

public final class MyResponseList extends ArrayList<twitter4j.Status> implements twitter4j.ResponseList<twitter4j.Status> {
    /**
     * Transient, so Java serialization of the list skips it.
     */
    public final transient RateLimitStatus rateLimitStatus;

    public MyResponseList(@NotNull RateLimitStatus rateLimitStatus) {
        Intrinsics.checkParameterIsNotNull(rateLimitStatus, "rateLimitStatus");
        this.rateLimitStatus = rateLimitStatus;
    }

    public boolean contains(twitter4j.Status status) {
        return super.contains(status);
    }

    @Override
    public int getAccessLevel() {
        // A fixed value, whatever response filled the list.
        return 1;
    }

    @NotNull
    @Override
    public RateLimitStatus getRateLimitStatus() {
        return this.rateLimitStatus;
    }

    @Override
    public final boolean contains(Object obj) {
        // A non-Status argument, such as a String, returns false without searching.
        if (!(obj instanceof twitter4j.Status)) {
            return false;
        }
        return contains((twitter4j.Status) obj);
    }

    public int getSize() {
        return super.size();
    }

    public int indexOf(twitter4j.Status status) {
        return super.indexOf(status);
    }

    @Override
    public final int indexOf(Object obj) {
        if (!(obj instanceof twitter4j.Status)) {
            // Returns -1, the not-found value of List.indexOf, for a non-Status argument.
            return -1;
        }
        return indexOf((twitter4j.Status) obj);
    }

    public int lastIndexOf(twitter4j.Status status) {
        return super.lastIndexOf(status);
    }

    @Override
    public final int lastIndexOf(Object obj) {
        if (!(obj instanceof twitter4j.Status)) {
            return -1;
        }
        return lastIndexOf((twitter4j.Status) obj);
    }

    public boolean remove(twitter4j.Status status) {
        return super.remove(status);
    }

    public twitter4j.Status removeAt(int i) {
        return (twitter4j.Status) super.remove(i);
    }

    /**
     * Goes through removeAt, so remove(0) removes the element at position 0 rather than searching
     * for a value.
     */
    @Override
    public final twitter4j.Status remove(int i) {
        return removeAt(i);
    }

    @Override
    public final boolean remove(Object obj) {
        if (!(obj instanceof twitter4j.Status)) {
            return false;
        }
        return remove((twitter4j.Status) obj);
    }

    /**
     * Passes through getSize to ArrayList.size.
     */
    @Override
    public final int size() {
        return getSize();
    }
}
