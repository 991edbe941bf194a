/*
 * Builds a collapsible search bar in Compose: a text field with a clear/undo icon and a search
 * button, under which sit an expand arrow and an optional checkbox row. SearchArea holds the
 * expanded flag and passes the caller's searchText flow down to SearchTextButtonRow. That row
 * mirrors the flow into a local TextFieldValue, writes each edit back to the flow and then calls
 * onSearchTextChanged. Focus requests arrive on a shared flow that is collected only while the
 * text row is composed, so when the bar is collapsed no collector runs. Three previews render the
 * collapsed, expanded, and expanded-with-checkbox states.
 */
package com.fennoria.core_compose

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Button
import androidx.compose.material.Checkbox
import androidx.compose.material.CheckboxDefaults
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ArrowDropUp
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Undo
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fennoria.domain.TPColor
import com.fennoria.domain.Theme
import com.fennoria.public_resource.R
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Both the checkbox and its label write straight into the caller's flow. The label flips the value
 * using the last collected state, so tapping the text acts the same as tapping the box.
 */
@Composable
private fun OnlyMyTaiitsuCheckWithLabel(
    onlyMyTaiitsu: MutableStateFlow<Boolean>,
    theme: Theme,
) {
    // Collecting as state makes the box recompose when the flow is changed from outside this
    // composable.
    val checked by onlyMyTaiitsu.collectAsState()
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier,
    ) {
        // The two positional colors are Material's checked and unchecked colors, so both states
        // use the theme's date text color.
        Checkbox(
            checked = checked,
            onCheckedChange = { onlyMyTaiitsu.value = it },
            modifier = Modifier
                .padding(8.dp, 4.dp, 8.dp, 4.dp)
                .size(20.dp),
            colors = CheckboxDefaults.colors(
                theme.dateTextColor.toColor,
                theme.dateTextColor.toColor,
            ),
        )
        // Null interactionSource and indication give the label no ripple. Because clickable comes
        // before padding, the padding is inside the tap area, and weight(1f) lets the label take
        // the rest of the row.
        Text(
            text = stringResource(R.string.search_from_only_my_taiitsu),
            modifier = Modifier.clickable(
                interactionSource = null,
                indication = null,
                onClick = { onlyMyTaiitsu.value = !checked })
                .weight(1f).padding(0.dp, 4.dp, 8.dp, 4.dp),
            style = TextStyle(
                color = theme.bodyTextColor.toColor,
                fontSize = 12.sp,
                fontFamily = TPComposeFontProvider.myFontFamily,
            ),
            textAlign = TextAlign.Start,
        )
    }
}

/**
 * Each preview calls prepareCommonPreviewConfig before building SearchArea with fresh flows.
 */
@Preview
@Composable
private fun PreviewCollapsed() {
    TPComposeUtil.prepareCommonPreviewConfig()
    SearchArea(
        searchText = MutableStateFlow(""),
        onlyMyTaiitsu = null,
        isSearchVisible = false,
        requestFocusToSearchAreaEvent = MutableSharedFlow(),
        onClickSearchButton = {},
        onSearchTextChanged = {},
    )
}

@Preview
@Composable
private fun PreviewExpandedWithCheckbox() {
    TPComposeUtil.prepareCommonPreviewConfig()
    SearchArea(
        searchText = MutableStateFlow(""),
        onlyMyTaiitsu = MutableStateFlow(false),
        isSearchVisible = true,
        requestFocusToSearchAreaEvent = MutableSharedFlow(),
        onClickSearchButton = {},
        onSearchTextChanged = {},
    )
}

@Preview
@Composable
private fun PreviewExpanded() {
    TPComposeUtil.prepareCommonPreviewConfig()
    SearchArea(
        searchText = MutableStateFlow(""),
        onlyMyTaiitsu = null,
        isSearchVisible = true,
        requestFocusToSearchAreaEvent = MutableSharedFlow(),
        onClickSearchButton = {},
        onSearchTextChanged = {},
    )
}

/**
 * A null onlyMyTaiitsu leaves the checkbox out entirely. isSearchVisible only seeds the remembered
 * flag, so changing the argument after the first composition has no effect, and only the arrow
 * toggles it from then on.
 */
@Composable
fun SearchArea(
    searchText: MutableStateFlow<String>,
    onlyMyTaiitsu: MutableStateFlow<Boolean>?,
    isSearchVisible: Boolean,
    requestFocusToSearchAreaEvent: MutableSharedFlow<Unit>,
    onClickSearchButton: (String) -> Unit,
    onSearchTextChanged: (String) -> Unit,
) {
    val theme = Theme.currentTheme
    // The text is read here and passed down. Edits written to searchText come back through this
    // collection, which is what drives the sync effect in SearchTextButtonRow.
    val text: String by searchText.collectAsState()
    // When the flag is false, the text row is removed after its exit animation, and its focus
    // collector and local field state go with it.
    val searchVisible = remember { mutableStateOf(isSearchVisible) }
    Column {
        AnimatedVisibility(visible = searchVisible.value) {
            SearchTextButtonRow(
                requestFocusToSearchAreaEvent,
                text,
                searchText,
                onSearchTextChanged,
                theme,
                onClickSearchButton,
            )
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(0.dp, 0.dp, 0.dp, 4.dp).fillMaxWidth()
        ) {
            // Padding before clickable keeps the 4dp start gap outside the tap target, while the
            // inner 4dp padding makes the tap area 24 + 2×4 = 32dp square.
            Icon(
                if (searchVisible.value) Icons.Filled.ArrowDropUp
                else Icons.Filled.ArrowDropDown,
                null,
                modifier = Modifier.padding(4.dp, 0.dp, 0.dp, 0.dp).clickable {
                    searchVisible.value = !searchVisible.value
                }.padding(4.dp).size(24.dp),
                tint = Color(TPColor.DEFAULT_TAB_ICON_COLOR.value)
            )
            // The checkbox row fades in and out, while the text row above uses
            // AnimatedVisibility's default enter and exit animations.
            if (onlyMyTaiitsu != null) {
                AnimatedVisibility(
                    visible = searchVisible.value,
                    enter = fadeIn(),
                    exit = fadeOut(),
                ) {
                    OnlyMyTaiitsuCheckWithLabel(onlyMyTaiitsu, theme)
                }
            }
        }
    }
}

/**
 * Takes the text both as its current value and as the flow, because the clear, undo and edit
 * handlers write to the flow while the button and keyboard action send the collected value.
 */
@Composable
private fun SearchTextButtonRow(
    requestFocusToSearchAreaEvent: MutableSharedFlow<Unit>,
    text: String,
    searchText: MutableStateFlow<String>,
    onSearchTextChanged: (String) -> Unit,
    theme: Theme,
    onClickSearchButton: (String) -> Unit
) {
    // An empty clearedText means the icon is in clear mode; otherwise it holds the text removed by
    // the last clear. Clearing an already empty field stores "", so the icon stays as Clear.
    val clearedText = remember { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        val focusRequester: FocusRequester = remember { FocusRequester() }
        // The effect is keyed on the flow instance, so it restarts only when a different flow is
        // passed in, and it is cancelled when this row leaves composition.
        LaunchedEffect(key1 = requestFocusToSearchAreaEvent) {
            requestFocusToSearchAreaEvent.collect {
                println("SearchArea: requestFocus")
                focusRequester.requestFocus()
            }
        }

        // A TextFieldValue keeps the cursor and selection, which a plain String would lose.
        // Because it is remembered without a key, only the first text seeds it.
        val textFieldValue = remember { mutableStateOf(TextFieldValue(text = text)) }
        // Replaces the value only when the flow's text differs from the field's, which happens
        // after clear, undo or an outside write. The cursor is then placed at the end: undoing
        // back to "apple" gives TextRange(5). If the texts already match, the existing selection
        // is kept.
        LaunchedEffect(key1 = text) {
            println("テキスト変更検出: $text, textFieldValue=[${textFieldValue.value.text}, ${textFieldValue.value.selection}]")
            if (text != textFieldValue.value.text) {
                textFieldValue.value = TextFieldValue(
                    text = text,
                    selection = TextRange(text.length)
                )
            }
        }
        // The keyboard action sends the text collected at the last composition, the same value the
        // button sends.
        TPComposeUtil.CustomTextFieldForSearch(
            textFieldValue = textFieldValue,
            keyboardDone = true,
            style = TextStyle(
                color = theme.bodyTextColor.toColor,
                fontSize = 16.sp,
                fontFamily = TPComposeFontProvider.myFontFamily,
            ),
            keyboardOptions = KeyboardOptions(
                imeAction = ImeAction.Search,
            ),
            keyboardActions = KeyboardActions(
                onDone = {
                    println("onDone: $text")
                    onClickSearchButton(text)
                }),
            modifier = Modifier
                .weight(1f)
                .padding(0.dp).focusRequester(focusRequester = focusRequester),
            placeholder = {
                Text(
                    text = "",
                    style = TextStyle.Default.copy(
                        fontWeight = FontWeight.Normal,
                        fontFamily = TPComposeFontProvider.myFontFamily,
                    ),
                )
            },
            // Clear button; after clearing it becomes an undo button that restores the cleared text
            trailingIcon = {
                if (clearedText.value.isEmpty()) {
                    // The text is saved before the flow is emptied so that the icon switches to
                    // Undo and undo has something to restore.
                    Icon(
                        Icons.Filled.Clear,
                        "×",
                        modifier = Modifier
                            .clickable {
                                clearedText.value = text
                                searchText.value = ""
                                onSearchTextChanged("")
                            }
                            .size(18.dp),
                        tint = Color(
                            TPColor.DEFAULT_TAB_ICON_COLOR.value
                        )
                    )
                } else {
                    // Undo is shown only after a clear. Any typing in onValueChange resets
                    // clearedText, so the saved text is dropped once the user edits.
                    Icon(
                        Icons.Filled.Undo,
                        "×",
                        modifier = Modifier
                            .clickable {
                                // The saved text is read before clearedText is reset, then it is
                                // written back to the flow and reported to the caller.
                                val restoredText = clearedText.value
                                searchText.value = restoredText
                                clearedText.value = ""
                                onSearchTextChanged(restoredText)
                            }
                            .size(18.dp),
                        tint = Color(
                            TPColor.DEFAULT_TAB_ICON_COLOR.value
                        )
                    )
                }
            },
            onValueChange = {
                searchText.value = it
                clearedText.value = ""
                onSearchTextChanged(it)
            }
        )

        // Sends the collected text to onClickSearchButton, the same callback the keyboard action
        // uses.
        Button(
            onClick = {
                println("onClickSearchButton: $text")
                onClickSearchButton(text)
            },
            modifier = Modifier.padding(2.dp),
            colors = TPComposeUtil.buttonColors(
                LocalContext.current,
                theme.isLightTheme,
            )
        ) {
            Text("≡")
        }
    }
}
