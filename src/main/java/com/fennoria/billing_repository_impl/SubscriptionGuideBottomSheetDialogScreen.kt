/*
 * Renders a subscription guide as a Compose column and previews it for every edition. The screen
 * reads only a SubscriptionGuideBottomSheetUiState, holding a price text and an edition type, and
 * sends taps out through a SubscriptionGuideBottomSheetDialogScreenListener, so whoever hosts the
 * screen decides what a tap does. The edition type decides which privilege items and notices
 * appear. The price text goes into both the button label and the bottom notice. The previews build
 * that state directly, with fixed prices and a listener that does nothing.
 */
package com.fennoria.billing_repository_impl

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.core_compose.toColor
import com.fennoria.domain.EditionType
import com.fennoria.domain.TPColor
import com.fennoria.domain.Theme
import com.fennoria.public_resource.R

/**
 * What the subscription guide's user does: the trial button, tapped or long pressed.
 */
interface SubscriptionGuideBottomSheetDialogScreenListener {
    fun onContinueToTrialButtonClicked()
    fun onContinueToTrialButtonLongClicked()
}

/**
 * Stateless: the whole layout comes from uiState on each recomposition, and every user action
 * leaves through listener.
 */
@Composable
fun SubscriptionGuideBottomSheetDialogScreen(
    uiState: SubscriptionGuideBottomSheetUiState,
    listener: SubscriptionGuideBottomSheetDialogScreenListener,
) {
    // Puts SubscriptionGuideUtil in scope as the receiver, so its members can be called without
    // qualification inside the column.
    with(SubscriptionGuideUtil) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
        ) {
            Text(
                text = stringResource(R.string.subscription_title),
                color = Theme.currentTheme.systemTextColor.toColor,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.body1,
            )
            Spacer(Modifier.height(8.dp))
            NormalText(stringResource(R.string.subs_guide_try_7days_for_free))
            Spacer(Modifier.height(8.dp))
            BoldText(stringResource(R.string.subs_guide_subscription_privileges))
            Spacer(Modifier.height(4.dp))
            // This item appears only when the edition is ついぺんリサーチ, and it is placed ahead of the
            // shared privilege list.
            if (uiState.editionType.isついぺんリサーチ()) {
                SubscriptionPrivilegeItem(
                    title = stringResource(R.string.subs_guide_item_timeline_limit),
                    message = stringResource(R.string.subs_guide_item_timeline_limit_message)
                )
            }
            // The shared privilege block is given the edition type as well, so it can make its own
            // choices per edition.
            SubsPrivileges1(uiState.editionType)
            // Cloud translation is listed only when isFull() holds; the same check later adds a
            // matching notice under the button.
            if (uiState.editionType.isFull()) {
                SubscriptionPrivilegeItem(
                    title = stringResource(R.string.subs_guide_item_cloud_translation),
                    message = stringResource(R.string.subs_guide_item_cloud_translation_message),
                )
            }
            // A 999.dp corner radius is larger than any half-height this button reaches, so the
            // clip gives fully rounded ends; a long press goes to
            // onContinueToTrialButtonLongClicked instead of the click handler.
            Button(
                onClick = { listener.onContinueToTrialButtonClicked() },
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(999.dp))
                    // Handles the long press on the button as well as the normal click
                    .combinedClickable(
                        onClick = { listener.onContinueToTrialButtonClicked() },
                        onLongClick = { listener.onContinueToTrialButtonLongClicked() },
                    ),
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = TPColor.SUBSCRIPTION_BUTTON.toColor,
                    contentColor = TPColor.COLOR_WHITE_FF.toColor
                )
            ) {
                // The label formats priceText into continue_to_trial, for example "150円" in the
                // Japanese previews; white is set here as well as through contentColor.
                Text(
                    stringResource(R.string.continue_to_trial, uiState.priceText),
                    color = TPColor.COLOR_WHITE_FF.toColor,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.button,
                )
            }

            Spacer(Modifier.height(8.dp))
            // The fine print is formatted with the same priceText, so it shows the same price as
            // the button label.
            MiniText(stringResource(R.string.subs_guide_bottom_notice, uiState.priceText))
            // The same isFull() condition as the cloud translation item above, so the notice and
            // the item appear together.
            if (uiState.editionType.isFull()) {
                MiniText(stringResource(R.string.subs_guide_bottom_notice_cloud_translation))
            }
        }
    }
}

/**
 * Each edition gets two previews, one with a yen price and one with a dollar price, so both price
 * formats are rendered.
 */
@Preview
@Composable
private fun Previewぞーぺん_ja() {
    PreviewScreen("150円", EditionType.ぞーぺん)
}

@Preview
@Composable
private fun Previewぞーぺん_en() {
    PreviewScreen("\$1", EditionType.ぞーぺん)
}

@Preview
@Composable
private fun Previewついぺんリサーチ_ja() {
    PreviewScreen("150円", EditionType.ついぺんリサーチ)
}

@Preview
@Composable
private fun Previewついぺんリサーチ_en() {
    PreviewScreen("\$1", EditionType.ついぺんリサーチ)
}

@Preview
@Composable
private fun Previewたいぺん_ja() {
    PreviewScreen("150円", EditionType.たいぺん)
}

@Preview
@Composable
private fun Previewたいぺん_en() {
    PreviewScreen("\$1", EditionType.たいぺん)
}

@Preview
@Composable
private fun Preview無料版_ja() {
    PreviewScreen("150円", EditionType.FullFree)
}

@Preview
@Composable
private fun Preview無料版_en() {
    PreviewScreen("\$1", EditionType.FullFree)
}

@Preview
@Composable
private fun Preview有料版_ja() {
    PreviewScreen("150円", EditionType.FullPremium)
}

@Preview
@Composable
private fun Preview有料版_en() {
    PreviewScreen("\$1", EditionType.FullPremium)
}

/**
 * Shared preview body: it wraps the screen in a white box with rounded top corners, which gives
 * the look of a bottom sheet.
 */
@Composable
private fun PreviewScreen(priceText: String, editionType: EditionType) {
    // Common preview setup runs before the screen below is composed.
    TPComposeUtil.prepareCommonPreviewConfig()

    Box(
        modifier = Modifier.fillMaxWidth()
            .background(
                TPColor.COLOR_WHITE_FF.toColor,
                RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp)
            )
    ) {
        SubscriptionGuideBottomSheetDialogScreen(
            SubscriptionGuideBottomSheetUiState(priceText, editionType),
            object : SubscriptionGuideBottomSheetDialogScreenListener {
                // Both handlers are left empty because the previews only render and take no action
                // on clicks.
                override fun onContinueToTrialButtonClicked() {
                }

                override fun onContinueToTrialButtonLongClicked() {
                }
            }
        )
    }
}
