// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j.api.method

import mastodon4j.MastodonClient
import mastodon4j.MastodonRequest
import mastodon4j.api.entity.MediaAttachment
import mastodon4j.objectRequest
import mastodon4j.post
import okhttp3.MultipartBody

class MediaMethod(private val client: MastodonClient) {

    /**
     * Uploads a file given as multipart form parts (the file part and any description).
     */
    fun postMedia(parts: List<MultipartBody.Part>): MastodonRequest<MediaAttachment> {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        parts.forEach { body.addPart(it) }
        return client.objectRequest(client.post("v2/media", body.build()))
    }
}
