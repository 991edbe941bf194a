/*
 * Lists the editions and works out which services each one supports. FullFree, FullPremium and
 * FullKindle count as full and, like ぞーぺん, get Bluesky, Fediverse and publishing. たいぺん alone gets
 * タイッツー support and also publishing. Twitter support belongs to the full editions, ついぺんリサーチ and
 * Light.
 */
package com.fennoria.domain

@Suppress("unused")
enum class EditionType {
    FullFree,
    FullPremium,
    FullKindle,
    Light,
    ついぺんリサーチ,
    ぞーぺん,
    たいぺん,
    ;

    val hasBlueskySupport: Boolean
        get() = isぞーぺんorFull()

    val hasFediverseSupport: Boolean
        get() = isぞーぺんorFull()

    val hasPublishFeature: Boolean
        get() = isぞーぺんorFull() || this == たいぺん

    val hasタイッツーSupport: Boolean
        get() = this == たいぺん

    val hasTwitterSupport: Boolean
        get() = isFull() || this == ついぺんリサーチ || this == Light

    fun isFull(): Boolean {
        return when (this) {
            FullFree, FullPremium, FullKindle -> true
            else -> false
        }
    }

    fun isLight(): Boolean {
        return this == Light
    }

    fun isぞーぺん(): Boolean {
        return this == ぞーぺん
    }

    fun isぞーぺんorFull(): Boolean {
        return isFull() || isぞーぺん()
    }

    fun isたいぺん(): Boolean {
        return this == たいぺん
    }

    fun isついぺんリサーチ(): Boolean {
        return this == ついぺんリサーチ
    }

    fun isついぺんリサーチOrFull(): Boolean {
        return isFull() || isついぺんリサーチ()
    }
}
