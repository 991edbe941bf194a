/*
 * Gets the account lookup for a mention's id; unlike the other helpers here, no execute call is
 * made.
 */
package com.fennoria.publish_mst.worker

import mastodon4j.MastodonClient
import mastodon4j.api.entity.Mention

fun MastodonClient.getMentionAccount(mention: Mention) = accounts.getAccount(mention.id)
