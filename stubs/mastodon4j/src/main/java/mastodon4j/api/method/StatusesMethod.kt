// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j.api.method

import mastodon4j.MastodonClient
import mastodon4j.MastodonRequest
import mastodon4j.api.Pageable
import mastodon4j.api.Range
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Context
import mastodon4j.api.entity.EmojiReactionedAccount
import mastodon4j.api.entity.Poll
import mastodon4j.api.entity.Status
import mastodon4j.api.entity.StatusSource
import mastodon4j.api.exception.MastodonException
import mastodon4j.delete
import mastodon4j.get
import mastodon4j.objectRequest
import mastodon4j.pageRequest
import mastodon4j.post
import mastodon4j.put
import mastodon4j.send

class StatusesMethod(private val client: MastodonClient) {

    fun getStatus(id: String): MastodonRequest<Status> =
        client.objectRequest(client.get("v1/statuses/$id"))

    fun getContext(id: String): MastodonRequest<Context> =
        client.objectRequest(client.get("v1/statuses/$id/context"))

    fun getStatusSource(id: String): MastodonRequest<StatusSource> =
        client.objectRequest(client.get("v1/statuses/$id/source"))

    fun getRebloggedBy(id: String, range: Range = Range()): MastodonRequest<Pageable<Account>> =
        client.pageRequest(client.get("v1/statuses/$id/reblogged_by", range.toParameters()))

    fun getFavouritedBy(id: String, range: Range = Range()): MastodonRequest<Pageable<Account>> =
        client.pageRequest(client.get("v1/statuses/$id/favourited_by", range.toParameters()))

    /**
     * The accounts that reacted to the status with an emoji (Fedibird), one entry per reaction.
     */
    fun getEmojiReactionedByUsers(id: String): MastodonRequest<Pageable<EmojiReactionedAccount>> =
        client.pageRequest(client.get("v1/statuses/$id/emoji_reactioned_by"))

    /**
     * The statuses the user reacted to with an emoji (Fedibird).
     */
    fun getEmojiReactions(range: Range = Range()): MastodonRequest<Pageable<Status>> =
        client.pageRequest(client.get("v1/emoji_reactions", range.toParameters()))

    fun postStatus(
        status: String?,
        inReplyToId: Long?,
        mediaIds: List<String>?,
        sensitive: Boolean,
        spoilerText: String?,
        visibility: Status.Visibility?,
        quoteId: String?,
        idempotencyKey: String?,
    ): MastodonRequest<Status> {
        val parameters = ArrayList<Pair<String, String>>()
        status?.let { parameters.add("status" to it) }
        inReplyToId?.let { parameters.add("in_reply_to_id" to it.toString()) }
        mediaIds?.forEach { parameters.add("media_ids[]" to it) }
        parameters.add("sensitive" to sensitive.toString())
        spoilerText?.let { parameters.add("spoiler_text" to it) }
        visibility?.let { parameters.add("visibility" to it.value) }
        quoteId?.let { parameters.add("quote_id" to it) }
        val request = client.post("v1/statuses", parameters)
        idempotencyKey?.let { request.header("Idempotency-Key", it) }
        return client.objectRequest(request)
    }

    fun editStatus(
        id: String?,
        status: String?,
        spoilerText: String?,
        sensitive: Boolean,
        mediaIds: List<String>,
    ): MastodonRequest<Status> {
        val parameters = ArrayList<Pair<String, String>>()
        status?.let { parameters.add("status" to it) }
        spoilerText?.let { parameters.add("spoiler_text" to it) }
        parameters.add("sensitive" to sensitive.toString())
        mediaIds.forEach { parameters.add("media_ids[]" to it) }
        return client.objectRequest(client.put("v1/statuses/$id", parameters))
    }

    fun deleteStatus(id: String): MastodonRequest<Status> =
        client.objectRequest(client.delete("v1/statuses/$id"))

    fun postReblog(id: String): MastodonRequest<Status> =
        client.objectRequest(client.post("v1/statuses/$id/reblog"))

    fun postUnreblog(id: String): MastodonRequest<Status> =
        client.objectRequest(client.post("v1/statuses/$id/unreblog"))

    fun postFavourite(id: String): MastodonRequest<Status> =
        client.objectRequest(client.post("v1/statuses/$id/favourite"))

    fun postUnfavourite(id: String): MastodonRequest<Status> =
        client.objectRequest(client.post("v1/statuses/$id/unfavourite"))

    fun postBookmark(id: String): MastodonRequest<Status> =
        client.objectRequest(client.post("v1/statuses/$id/bookmark"))

    fun postUnbookmark(id: String): MastodonRequest<Status> =
        client.objectRequest(client.post("v1/statuses/$id/unbookmark"))

    fun postPin(id: String): MastodonRequest<Status> =
        client.objectRequest(client.post("v1/statuses/$id/pin"))

    fun postUnpin(id: String): MastodonRequest<Status> =
        client.objectRequest(client.post("v1/statuses/$id/unpin"))

    fun postPollsVotes(pollId: Long, choices: List<Int>): MastodonRequest<Poll> =
        client.objectRequest(client.post("v1/polls/$pollId/votes", choices.map { "choices[]" to it.toString() }))

    /**
     * Adds an emoji reaction (Fedibird) at once.
     */
    @Throws(MastodonException::class)
    fun putEmojiReaction(id: String, emojiName: String) {
        client.send(client.put("v1/statuses/$id/emoji_reactions/$emojiName"))
    }

    /**
     * Removes an emoji reaction (Fedibird) at once.
     */
    @Throws(MastodonException::class)
    fun deleteEmojiReaction(id: String, emojiName: String) {
        client.send(client.delete("v1/statuses/$id/emoji_reactions/$emojiName"))
    }
}
