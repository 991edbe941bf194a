/*
 * Guesses what kind of load an MkyPager describes from which of sinceId and untilId are set. The
 * JvmName fixes the Java class name under which these top-level functions appear.
 */
@file:JvmName("Misskey4jUtilKt")

package com.fennoria.core_fediverse.util

import com.fennoria.domain_fediverse.MkyPager
import com.fennoria.shared_core.util.PagerType

fun MkyPager.getGuessPagerType(): PagerType {
    return when {
        this.untilId == null && this.sinceId == null -> {
            // not specified / 初回もしくはGo To Latest
            PagerType.InitialOrFollowing
        }

        // A sinceId on its own maps to the same type as no ids at all.
        this.untilId == null && this.sinceId != null -> {
            // GapLoading
            PagerType.InitialOrFollowing
        }

        this.untilId != null && this.sinceId == null -> {
            // paging前後読み込みもしくは近傍ギャップ読み込み
            PagerType.PreviousOrGap
        }

        else -> {
            // Reached only when both ids are set.
            PagerType.Unknown
        }
    }
}
