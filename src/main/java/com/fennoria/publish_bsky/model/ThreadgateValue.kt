package com.fennoria.publish_bsky.model

/**
 * A thread-gate choice: the type, and for ThreadgateType.List the list's URI and name.
 */
data class ThreadgateValue(
    val type: ThreadgateType,
    val listUri: String?,
    val listName: String?,
) {
    companion object {
        val everybody = ThreadgateValue(ThreadgateType.Everybody, null, null)
        val nobody = ThreadgateValue(ThreadgateType.Nobody, null, null)
        val mention = ThreadgateValue(ThreadgateType.Mention, null, null)
        val following = ThreadgateValue(ThreadgateType.Following, null, null)
    }
}
