/*
 * Pairs a draft with originalIndex; DraftAdapter renders lists of these.
 */
package com.fennoria.publish_common.draft

data class DraftWithOriginalIndex(val draft: Draft, val originalIndex: Int)
