/*
 * Draft repository fixed to the Toot draft type for Mastodon drafts.
 */
package com.fennoria.publish_mst.draft

import com.fennoria.publish_common.draft.DraftRepository
import com.fennoria.publish_common.draft.DraftType

class TootDraftRepository : DraftRepository(DraftType.Toot)
