/*
 * Pairs a screen name with an instance name as a value type. equals and hashCode both use the two
 * parts, and toString gives the name@instance form.
 */
package com.fennoria.domain

class ScreenNameWIN(
    val screenName: ScreenName,
    val instanceName: InstanceName
) {
    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true

        // Requires the exact class, so an instance of a subclass never equals a ScreenNameWIN.
        if (other?.javaClass != ScreenNameWIN::class.java)
            return false

        other as ScreenNameWIN

        if (screenName != other.screenName) return false
        if (instanceName != other.instanceName) return false

        return true
    }

    val stripTwTaiBsInstance
        get() = if (instanceName.isTwitter || instanceName.isTaittsuu || instanceName.isBluesky) {
            screenName.rawValue
        } else {
            toAcct
        }

    /**
     * The older name of [stripTwTaiBsInstance].
     */
    val stripTwitterInstance
        get() = stripTwTaiBsInstance

    val toAcct
        get() = "$screenName@$instanceName"

    override fun hashCode(): Int {
        var result = screenName.hashCode()
        result = 31 * result + instanceName.hashCode()
        return result
    }

    override fun toString(): String {
        return toAcct
    }

    companion object {
        fun of(screenName: String, instanceName: String): ScreenNameWIN {
            return ScreenNameWIN(ScreenName(screenName), InstanceName(instanceName))
        }
    }
}
