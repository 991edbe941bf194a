/*
 * Draft repository fixed to DraftType.Tweet, for storing tweet drafts.
 */
package com.fennoria.publish_tw.draft

import com.fennoria.publish_common.draft.DraftRepository
import com.fennoria.publish_common.draft.DraftType

class TweetDraftRepository : DraftRepository(DraftType.Tweet)
