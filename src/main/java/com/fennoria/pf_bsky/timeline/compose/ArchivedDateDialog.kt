/*
 * Shows an information dialog for a post whose claimed creation time differs from the time it was
 * first indexed. Both dates are formatted with the device's date-time settings, and the two
 * explanation messages are joined by a blank line. The caller's MutableState controls whether the
 * dialog is visible, and both OK and cancel only set it to false.
 */
package com.fennoria.pf_bsky.timeline.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.buildAnnotatedString
import com.fennoria.core_compose.FennoRiaDialog
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.TPDateTimeUtil
import java.util.Date

@Composable
fun ArchivedDateDialog(
    showArchivedDateDialogState: MutableState<Boolean>,
    createdAt: Date?,
    indexedAt: Date?,
) {
    // Nothing is composed unless both dates exist, so the dialog never appears when either date is
    // null, even if the state is true.
    if (createdAt == null) return
    if (indexedAt == null) return

    FennoRiaDialog(
        visible = showArchivedDateDialogState.value,
        titleText = stringResource(id = R.string.archived_post),
        text = buildAnnotatedString {
            // createdAt fills the first placeholder and indexedAt the second.
            append(
                stringResource(
                    R.string.archived_post_message_created_on_but_first_seen_at,
                    TPDateTimeUtil.formatDateTimeText(LocalContext.current, createdAt),
                    TPDateTimeUtil.formatDateTimeText(LocalContext.current, indexedAt),
                ) + "\n\n" + stringResource(R.string.archived_post_message_cannot_confirm_claimed_date)
            )
        },
        onOkClick = {
            showArchivedDateDialogState.value = false
        },
        onDismiss = {
            showArchivedDateDialogState.value = false
        }
    )
}
