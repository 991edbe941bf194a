/*
 * Converts the scroll-position choice used after new tweets arrive to and from an integer code,
 * with fromInt scanning every constant and falling back to Bottom.
 */
package com.fennoria.domain;

import kotlin.jvm.internal.DefaultConstructorMarker;

// 新ツイートを取得したあとのスクロール位置
public enum ScrollPosAfterAcquiredTweet {
    Top(1),
    Bottom(2),
    ConfirmEachTime(3); // 都度確認

    private final int rawValue;

    ScrollPosAfterAcquiredTweet(int rawValue) {
        this.rawValue = rawValue;
    }

    public final int getRawValue() {
        return rawValue;
    }


    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        /**
         * Only the static Companion field uses this constructor, passing null.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final ScrollPosAfterAcquiredTweet fromInt(int type) {
            for (ScrollPosAfterAcquiredTweet value : ScrollPosAfterAcquiredTweet.values()) {
                if (value.getRawValue() == type) {
                    return value;
                }
            }
            // Unknown codes such as 0 or 4 land here, so any stored value yields a usable
            // position.
            return Bottom;
        }
    }
}
