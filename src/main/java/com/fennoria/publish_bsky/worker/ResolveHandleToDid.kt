/*
 * Resolves a handle to its DID over the network and stores it in the caller's map, keyed by the
 * handle exactly as given, including any leading @.
 */
package com.fennoria.publish_bsky.worker

import com.fennoria.core_bsky.BlueskyClient
import work.socialhub.kbsky.api.entity.com.atproto.identity.IdentityResolveHandleRequest

fun BlueskyClient.resolveHandleToDid(handle: String, handleToDidMap: MutableMap<String, String>) {
    val identity = bluesky.identity()
    val request = IdentityResolveHandleRequest()
    val searchHandle = handle.removePrefix("@")
    // A bare name such as "@alice" is sent as "alice.bsky.social"; any name containing a dot is
    // sent as is.
    request.handle = when {
        searchHandle.contains(".") -> searchHandle
        else -> "$searchHandle.bsky.social"
    }
    val response = identity.resolveHandle(request)
    // A null DID throws IllegalStateException, leaving the map unchanged.
    handleToDidMap[handle] = response.data.did
            ?: error("Required value was null.")
}
