package com.fennoria.domain

/**
 * A sample account for previews: of() with the given account colour.
 */
fun TPAccount.Companion.mock(
    accountId: String,
    screenName: String,
    instanceName: String,
    serviceType: ServiceType,
    accountColor: Int? = null,
): TPAccount = TPAccount.of(accountId, screenName, instanceName, serviceType).copy(accountColor = accountColor)
