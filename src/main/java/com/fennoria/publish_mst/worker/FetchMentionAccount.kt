/*
 * Builds, but does not execute, a request for the account whose id the mention carries.
 */
package com.fennoria.publish_mst.worker

import mastodon4j.MastodonClient
import mastodon4j.MastodonRequest
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Mention

suspend fun MastodonClient.fetchMentionAccount(mention: Mention): MastodonRequest<Account> {
    return this.accounts.getAccount(mention.id)
}
