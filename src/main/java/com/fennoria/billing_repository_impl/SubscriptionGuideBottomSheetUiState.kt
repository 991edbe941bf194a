/*
 * Sheet state; these defaults hold until prepareUI copies values in.
 */
package com.fennoria.billing_repository_impl

import com.fennoria.domain.EditionType

data class SubscriptionGuideBottomSheetUiState(
    val priceText: String = "",
    val editionType: EditionType = EditionType.ぞーぺん,
)
