package com.fennoria.compose_mst.draft

import com.fennoria.compose.draft.DraftRepository
import com.fennoria.compose.draft.DraftType

/**
 * Draft storage for Mastodon toots, kept apart from other drafts by DraftType.Toot.
 */
class TootDraftRepository : DraftRepository(DraftType.Toot)
