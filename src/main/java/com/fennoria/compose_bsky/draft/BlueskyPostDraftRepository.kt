/*
 * Draft repository fixed to the BlueskyPost draft type.
 */
package com.fennoria.compose_bsky.draft

import com.fennoria.compose.draft.DraftRepository
import com.fennoria.compose.draft.DraftType

class BlueskyPostDraftRepository : DraftRepository(DraftType.BlueskyPost)
