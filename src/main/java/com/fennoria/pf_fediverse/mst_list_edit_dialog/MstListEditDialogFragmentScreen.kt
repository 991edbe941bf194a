/*
 * The screen of the Mastodon list create/edit dialog. Its source was not among the files (only the
 * compiler's ComposableSingletons of it, which name the list name label, the cancel and the save
 * button); written in the form of the Misskey list dialog's screen, with the replies policy the
 * view model holds as a row of radio buttons.
 */
package com.fennoria.pf_fediverse.mst_list_edit_dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fennoria.domain.Theme
import com.fennoria.public_resource.R
import com.fennoria.shared_core.TPConfig
import mastodon4j.api.entity.MstListRepliesPolicy

/**
 * Draws the dialog from the view model's flows and writes every input straight back into them, so
 * the screen holds no state of its own and recomposes whenever listTitle or listRepliesPolicy
 * emits.
 */
@Composable
fun MstListEditDialogFragmentScreen(
    viewModel: MstListEditDialogFragmentViewModel,
    modifier: Modifier = Modifier,
) {
    val theme = Theme.currentTheme
    // collectAsState turns each flow into Compose state. A keystroke writes listTitle, the flow
    // emits, and the field redraws with the new text.
    val title by viewModel.listTitle.collectAsState()
    val policy by viewModel.listRepliesPolicy.collectAsState()
    // One style is shared by the heading and the radio labels. TPConfig.fontSizeList is a
    // percentage, so a value of 120 gives 14 × 120 / 100 = 16.8sp.
    val textStyle = TextStyle(
        fontSize = 14.sp * TPConfig.fontSizeList.value / 100f,
        color = Color(theme.bodyTextColor.value),
    )

    Column(
        modifier = modifier.padding(4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The heading depends on the mode: a null mEditListId picks the create label, and any id
        // picks the edit label. mEditListId is a plain var, not a flow, so changing it does not by
        // itself cause a recomposition.
        Text(
            text = stringResource(if (viewModel.mEditListId == null) R.string.menu_create_list else R.string.menu_list_edit),
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            style = textStyle,
        )

        // The text goes into listTitle unchecked. The only check, that the title is not empty,
        // happens in createOrEdit when the user saves.
        OutlinedTextField(
            value = title,
            onValueChange = { viewModel.listTitle.value = it },
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            label = { Text(stringResource(R.string.list_name_text)) },
            singleLine = true,
        )

        // One row is drawn per enum entry, in declaration order. policy holds a single value, so
        // at most one radio button is selected at a time.
        MstListRepliesPolicy.entries.forEach { entry ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Clicking sets the flow. The selection moves to this button on the recomposition
                // that follows.
                RadioButton(
                    selected = policy == entry,
                    onClick = { viewModel.listRepliesPolicy.value = entry },
                )
                Text(
                    text = stringResource(
                        when (entry) {
                            // Because this when is used as an expression over the enum, it must
                            // cover every entry. A new policy value would not compile until it is
                            // given a label here.
                            MstListRepliesPolicy.Followed -> R.string.mst_list_replies_policy_followed
                            MstListRepliesPolicy.List -> R.string.mst_list_replies_policy_list
                            MstListRepliesPolicy.None -> R.string.mst_list_replies_policy_none
                        }
                    ),
                    style = textStyle,
                )
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth().height(48.dp).padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Cancel dismisses with a null result (the fragment asks before dropping input)
            TextButton(
                onClick = { viewModel.dismiss(null) },
                colors = ButtonDefaults.buttonColors(backgroundColor = MaterialTheme.colors.primary),
            ) {
                // dismiss(null) emits a null id on dismissEvent without making any server call.
                Text(stringResource(com.fennoria.common.R.string.common_cancel))
            }

            // The weighted spacer takes all the spare width, which pushes Save to the far end of
            // the row.
            Spacer(modifier = Modifier.weight(1f))

            // createOrEdit reads the title and policy flows as they stand at the moment of the
            // tap.
            TextButton(
                onClick = viewModel::createOrEdit,
                colors = ButtonDefaults.buttonColors(backgroundColor = MaterialTheme.colors.primary),
            ) {
                // The same save label is used for both create and edit.
                Text(stringResource(R.string.private_save_button))
            }
        }
    }
}
