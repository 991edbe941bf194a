package com.fennoria.shared_core.repository

import java.util.UUID

/**
 * The values the app reads from Firebase Remote Config (set by the service, not by the user).
 * No remote config service can be reached here, so each value is its in-app default: the API rate
 * shares let every call through, the daily limits are fixed, and the research edition's
 * passphrase is one nobody can know (that edition stays locked).
 */
object FirebaseRemoteConfigRepository {

    /**
     * Share (0..100) of user timeline requests that may go out.
     */
    val userTimelineRatePercent: Int = 100

    /**
     * Share (0..100) of mention timeline requests that may go out.
     */
    val mentionRatePercent: Int = 100

    /**
     * Timeline fetches a day for the free research edition.
     */
    val twTimelineFetchLimitFree: Int = 10

    /**
     * Cloud translations a day, unless the user set a limit of their own.
     */
    val cloudTranslationLimit: Long = 10L

    val fennoriaResearchRPassphrase: String = UUID.randomUUID().toString()
}
