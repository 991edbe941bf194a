/*
 * The screen of the create/edit dialogs for Misskey clips, Misskey lists and Twitter lists. Their
 * sources were not among the files (only the compiler's ComposableSingletons of them); rebuilt from
 * core_compose's CreateClipDialogFragmentScreen (the older copy of the clip dialog) with the labels
 * those singletons name. Each dialog passes its title, icon, fields and labels; a list of Misskey has
 * only the name, so its description and public fields are null.
 */
package com.fennoria.pf_fediverse.mky_clip_edit_dialog

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Checkbox
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import com.fennoria.core_compose.R
import androidx.compose.ui.platform.LocalInspectionMode
import com.fennoria.common.R as CommonR
import androidx.annotation.StringRes
import com.fennoria.core_compose.ComposeViewModel
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.Theme
import com.fennoria.icon_api.toDrawable
import com.fennoria.shared_core.TPConfig
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Builds the dialog from state the caller owns: the name, description and public values live in
 * the MutableStateFlows passed in, and every edit is written back into them, so the caller reads
 * their current values when onOk runs. A null description or isPublic removes that control
 * entirely, and its label id (default 0) is then never read, because stringResource is only called
 * inside the matching null check.
 */
@Composable
fun EditDialogFragmentScreen(
    viewModel: ComposeViewModel,
    @StringRes titleId: Int,
    icon: IconWithColor,
    name: MutableStateFlow<String>,
    @StringRes nameLabelId: Int,
    @StringRes okLabelId: Int,
    onCancel: () -> Unit,
    onOk: () -> Unit,
    modifier: Modifier = Modifier,
    description: MutableStateFlow<String>? = null,
    @StringRes descriptionLabelId: Int = 0,
    isPublic: MutableStateFlow<Boolean>? = null,
    @StringRes publicLabelId: Int = 0,
) {
    // Reading redrawCount ties this composable to a value the view model can change, so a change
    // forces a recomposition; the value itself only reaches the log line below.
    val redrawCount by viewModel.redrawCount.collectAsState(initial = 0)
    println("EditDialogFragmentScreen: $redrawCount")

    // The theme is read once per composition; its bodyTextColor colours both the title and the
    // public label.
    val theme = Theme.currentTheme
    // The 4dp padding wraps whatever modifier the caller passed, for the whole column.
    val mainModifier = modifier
        .padding(4.dp)

    Column(
        modifier = mainModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val title = stringResource(id = titleId)

        Row(
            modifier = modifier
                .fillMaxWidth()
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // LocalInspectionMode is true only when rendering a preview, where the launcher
            // drawable is drawn instead of converting the IconWithColor through a real context.
            val painter = if (LocalInspectionMode.current) {
                painterResource(id = R.drawable.ic_launcher)
            } else {
                val context = LocalContext.current
                // The IconWithColor becomes a Drawable, is rasterised to a Bitmap and wrapped as
                // an ImageBitmap, since Compose's Image takes a painter rather than a Drawable.
                BitmapPainter(icon.toDrawable(context).toBitmap().asImageBitmap())
            }
            // The title text also serves as the icon's content description for accessibility
            // services.
            Image(
                painter = painter,
                contentDescription = title,
                modifier = Modifier
                    .size(36.dp)
                    .padding(end = 4.dp),
            )

            // fontSizeList scales the 14sp base as a percentage: 100 keeps 14sp, and 120 gives 14
            // * 120 / 100 = 16.8sp.
            val fontSize = TPConfig.fontSizeList.value
            Text(
                text = buildAnnotatedString {
                    append(title)
                },
                modifier = Modifier
                    .fillMaxWidth(),
                textAlign = TextAlign.Start,
                style = TextStyle(
                    fontSize = 14.sp * fontSize / 100f,
                    color = Color(theme.bodyTextColor.value),
                ),
            )
        }

        // remember keeps one FocusRequester across recompositions; it must already be attached to
        // the name field through focusRequester before requestFocus is called.
        val focusRequester = remember { FocusRequester() }
        // Move the focus to the name field shortly after the dialog is shown
        LaunchedEffect(Unit) {
            // LaunchedEffect(Unit) runs once when the dialog enters composition; the 300ms wait
            // lets the field be laid out and attached before focus is requested.
            delay(300)
            focusRequester.requestFocus()
        }
        // The field shows name's current value, and onValueChange writes each edit back into the
        // flow, which then feeds the next recomposition; singleLine keeps the name on one line.
        OutlinedTextField(
            value = name.collectAsState().value,
            onValueChange = {
                name.value = it
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp)
                .focusRequester(focusRequester),
            label = { Text(stringResource(nameLabelId)) },
            singleLine = true,
        )

        // weight(1f) inside the Column gives the description field the height left over after the
        // other rows, so it grows with the dialog's height.
        if (description != null) {
            OutlinedTextField(
                value = description.collectAsState().value,
                onValueChange = {
                    description.value = it
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp)
                    .weight(1f),
                label = { Text(stringResource(descriptionLabelId)) },
            )
        }

        // The checkbox and its label both write the same isPublic flow, so either one changes the
        // single stored value.
        if (isPublic != null) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Checkbox(
                    checked = isPublic.collectAsState().value,
                    onCheckedChange = {
                        isPublic.value = it
                    },
                )

                Text(
                    text = stringResource(id = publicLabelId),
                    modifier = Modifier
                        .clickable {
                            // Tapping the label flips the current value, making the text part of
                            // the checkbox's touch area.
                            isPublic.value = !isPublic.value
                        }
                        .padding(4.dp),
                    textAlign = TextAlign.Start,
                    style = TextStyle(
                        fontSize = 12.sp * TPConfig.fontSizeList.value / 100f,
                        color = Color(theme.bodyTextColor.value),
                    ),
                )
            }
        }

        // The button row is a fixed 48dp high; the weighted Spacer pushes Cancel to the start and
        // OK to the end.
        Row(
            modifier = modifier
                .fillMaxWidth()
                .height(48.dp)
                .padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Cancel dismisses with a null result (the fragment asks before dropping input), while OK
            // hands off to the view model's createOrEdit.
            TextButton(
                onClick = onCancel,
                colors = ButtonDefaults.buttonColors(backgroundColor = MaterialTheme.colors.primary),
            ) {
                // The Cancel text always comes from the shared common resources, while each dialog
                // supplies its own OK text through okLabelId.
                Text(stringResource(CommonR.string.common_cancel))
            }

            Spacer(modifier = Modifier.weight(1f))

            TextButton(
                onClick = onOk,
                colors = ButtonDefaults.buttonColors(backgroundColor = MaterialTheme.colors.primary),
            ) {
                Text(stringResource(okLabelId))
            }
        }
    }
}
