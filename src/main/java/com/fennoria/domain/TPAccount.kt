/*
 * Describes one account of a service: its id and screen name scoped by instance, token strings,
 * optional OAuth2 credentials and cookie, and a display color and alias. The derived properties
 * rebuild the instance-qualified values from the stored fields on each read. The companion builds
 * a bare account with blank tokens.
 */
package com.fennoria.domain

data class TPAccount(
    val serviceType: ServiceType,
    val accountId: AccountId,
    val screenNameWIN: ScreenNameWIN,
    val token: String,
    val tokenSecret: String,
    val consumerKey: String,
    val oauth2AccessToken: String?,
    val oauth2RefreshToken: String?,
    val oauth2Scopes: String?,
    val oauth2ExpiredAt: Long?,
    val twitterCookie: String?,
    val accountColor: Int?,
    val accountAlias: String?,
) {
    val instanceName: InstanceName
        get() = screenNameWIN.instanceName

    /**
     * Built on each read from the id and the screen name's instance, so two accounts compare equal
     * here when both parts match.
     */
    val accountIdWIN: AccountIdWIN
        get() = AccountIdWIN(accountId, instanceName)

    val screenName: ScreenName
        get() = screenNameWIN.screenName

    /**
     * True only when all four OAuth2 fields are non-null; any one null makes it false.
     */
    val hasOAuth2Info: Boolean
        get() = (
            oauth2AccessToken != null &&
                oauth2RefreshToken != null &&
                oauth2Scopes != null &&
                oauth2ExpiredAt != null
            )

    /**
     * The same account of the same service, whatever its tokens, color and alias.
     */
    fun isSameAccount(other: TPAccount): Boolean =
        serviceType == other.serviceType && accountIdWIN == other.accountIdWIN

    /**
     * A copy with the given color and alias.
     */
    fun update(accountColor: Int?, accountAlias: String?): TPAccount =
        copy(accountColor = accountColor, accountAlias = accountAlias)

    companion object {
        fun of(
            accountId: String,
            screenName: String,
            instanceName: String,
            serviceType: ServiceType,
        ): TPAccount {
            // Positional: the three token strings and the OAuth2 access token, refresh token and
            // scopes are blank, and the expiry, cookie, color and alias are null, so hasOAuth2Info
            // is false for the result.
            return TPAccount(
                serviceType,
                AccountId(accountId),
                ScreenNameWIN.of(screenName, instanceName),
                "",
                "",
                "",
                "",
                "",
                "",
                null,
                null,
                null,
                null,
            )
        }
    }
}
