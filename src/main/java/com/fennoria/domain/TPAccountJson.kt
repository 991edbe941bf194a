/*
 * The JSON form of an account, one object of the stored account list. The keys of the oldest list
 * (userId, screenName, token, tokenSecret, consumerKey) are kept; an entry without serviceType is
 * a Twitter account when it has no instance name or the Twitter one, a Mastodon account otherwise.
 */
package com.fennoria.domain

import org.json.JSONObject

fun TPAccount.toJson(): JSONObject {
    return JSONObject().apply {
        put("serviceType", serviceType.rawValue)
        put("userId", accountId.rawValue)
        put("screenName", screenName.rawValue)
        put("instanceName", instanceName.rawValue)
        put("token", token)
        put("tokenSecret", tokenSecret)
        put("consumerKey", consumerKey)
        putOpt("oauth2AccessToken", oauth2AccessToken)
        putOpt("oauth2RefreshToken", oauth2RefreshToken)
        putOpt("oauth2Scopes", oauth2Scopes)
        putOpt("oauth2ExpiredAt", oauth2ExpiredAt)
        putOpt("twitterCookie", twitterCookie)
        putOpt("accountColor", accountColor)
        putOpt("accountAlias", accountAlias)
    }
}

fun TPAccount.Companion.fromJson(json: JSONObject): TPAccount {
    val instanceName = InstanceName(json.optString("instanceName", InstanceName.twitter.rawValue))
    val serviceType = ServiceType.fromString(json.optString("serviceType", ""))
        ?: if (instanceName.isTwitter) ServiceType.Twitter else ServiceType.Mastodon
    return TPAccount(
        serviceType = serviceType,
        accountId = AccountId(json.optString("userId")),
        screenNameWIN = ScreenNameWIN(ScreenName(json.optString("screenName")), instanceName),
        token = json.optString("token"),
        tokenSecret = json.optString("tokenSecret"),
        consumerKey = json.optString("consumerKey"),
        oauth2AccessToken = json.optStringOrNull("oauth2AccessToken"),
        oauth2RefreshToken = json.optStringOrNull("oauth2RefreshToken"),
        oauth2Scopes = json.optStringOrNull("oauth2Scopes"),
        oauth2ExpiredAt = if (json.has("oauth2ExpiredAt")) json.getLong("oauth2ExpiredAt") else null,
        twitterCookie = json.optStringOrNull("twitterCookie"),
        accountColor = if (json.has("accountColor")) json.getInt("accountColor") else null,
        accountAlias = json.optStringOrNull("accountAlias"),
    )
}

private fun JSONObject.optStringOrNull(key: String): String? = if (has(key)) getString(key) else null
