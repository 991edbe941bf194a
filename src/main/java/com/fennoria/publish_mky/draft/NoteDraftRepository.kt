/*
 * Binds the shared draft repository to the Note draft type.
 */
package com.fennoria.publish_mky.draft

import com.fennoria.publish_common.draft.DraftRepository
import com.fennoria.publish_common.draft.DraftType

class NoteDraftRepository : DraftRepository(DraftType.Note)
