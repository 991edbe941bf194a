package com.fennoria.compose_mky.draft

import com.fennoria.compose.draft.DraftRepository
import com.fennoria.compose.draft.DraftType

/**
 * Drafts are stored under DraftType.Note.
 */
class NoteDraftRepository : DraftRepository(DraftType.Note)
