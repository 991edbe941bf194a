/*
 * Draft repository fixed to DraftType.BlueskyPost, used by BlueskyPostDraftPresenter.
 */
package com.fennoria.publish_bsky.draft

import com.fennoria.publish_common.draft.DraftRepository
import com.fennoria.publish_common.draft.DraftType

class BlueskyPostDraftRepository : DraftRepository(DraftType.BlueskyPost)
