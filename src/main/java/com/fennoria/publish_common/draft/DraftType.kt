/*
 * Post kinds; DraftRepository stores each kind's drafts under its own preference key.
 */
package com.fennoria.publish_common.draft

enum class DraftType {
    Tweet,
    Toot,
    Note,
    Taiitsu,
    BlueskyPost,
    Message,
}
