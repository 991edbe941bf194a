package com.fennoria.shared_api

/**
 * The edition the app runs as, with whether a subscription is active.
 */
enum class FennoRiaEdition {
    FreeNoSubscription,
    FreeWithSubscription,
    PremiumNoSubscription,
    PremiumWithSubscription,
    ResearchNoSubscription,
    ResearchWithSubscription,
    ZonePaneNoSubscription,
    ZonePaneWithSubscription,
    Kindle,
    KindleLimited,
    Light,
    TaiPane,
    ;

    /**
     * The free app (with or without the monthly subscription).
     */
    val isFreeEdition: Boolean
        get() = this == FreeNoSubscription || this == FreeWithSubscription
}
