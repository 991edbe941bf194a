/*
 * Immutable snapshot the preview panel renders; a null adNotice hides its ad section.
 */
package com.fennoria.publish_common.ui

import com.fennoria.shared_core.universal_post.UniversalPost

data class PreviewUniversalPostContentUIState(
    val posts: List<UniversalPost>,
    val additionalInfo: String,
    val adNotice: String?,
)
