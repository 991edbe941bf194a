/*
 * A draft repository for tweets that fixes the base DraftRepository to DraftType.Tweet.
 */
package com.fennoria.compose_tw.draft

import com.fennoria.compose.draft.DraftRepository
import com.fennoria.compose.draft.DraftType

class TweetDraftRepository : DraftRepository(DraftType.Tweet)
