/*
 * Actions a tap-menu shortcut button can carry, each tied to a fixed int rawValue. fromInt maps an
 * int back to a constant by scanning values() in declaration order. toString returns the raw
 * number, so use name() to get the constant's identifier.
 */
package com.fennoria.domain;

@SuppressWarnings("SpellCheckingInspection")
public enum TapMenuShortCutButtonAction {
    NONE(0),
    REPLY(1),
    RETWEET(2),
    FAVORITE(3),
    CONVERSATION(4),
    OPEN_BROWSER(5),
    TWICCA_PLUGIN(6),
    COPY(7),
    SHARE_TWEET(8),
    TRANSLATE(9),
    SEARCH_AROUND_TWEETS(10),
    /**
     * fromInt reaches INVALID only when given -1; any other unmatched int falls back to NONE, so
     * fromInt(42) returns NONE.
     */
    INVALID(-1),
    ;

    public static final Companion Companion = new Companion();

    public final int rawValue;

    TapMenuShortCutButtonAction(int rawValue) {
        this.rawValue = rawValue;
    }

    public final int getRawValue() {
        return rawValue;
    }

    @Override
    public String toString() {
        return String.valueOf(rawValue);
    }

    public static final TapMenuShortCutButtonAction fromInt(int rawValue) {
        return Companion.fromInt(rawValue);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Raw values are distinct, so the first match found is the only one.
         */
        public final TapMenuShortCutButtonAction fromInt(int rawValue) {
            TapMenuShortCutButtonAction target = null;
            for (TapMenuShortCutButtonAction action : TapMenuShortCutButtonAction.values()) {
                if (action.getRawValue() == rawValue) {
                    target = action;
                    break;
                }
            }
            return target != null ? target : TapMenuShortCutButtonAction.NONE;
        }
    }
}
