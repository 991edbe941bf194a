/*
 * Holds the sheet's state as a StateFlow that the fragment collects. prepareUI stores the price
 * text and edition in fields and copies them into that state.
 */
package com.fennoria.billing_repository_impl

import com.fennoria.core_compose.ComposeViewModel
import com.fennoria.domain.EditionType
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class SubscriptionGuideBottomSheetDialogFragmentViewModel : ComposeViewModel() {
    private lateinit var editionType: EditionType
    private lateinit var priceText: String

    override val logger = MyLogger("")

    val uiState = MutableStateFlow(SubscriptionGuideBottomSheetUiState())

    fun prepareUI(priceText: String, editionType: EditionType) {
        this.priceText = priceText
        this.editionType = editionType
        // StateFlow emits nothing when the copy equals the current state.
        uiState.update {
            it.copy(priceText = priceText, editionType = editionType)
        }
    }
}
