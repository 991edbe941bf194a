/*
 * Shows, for one target user, a list of the app's accounts with each account's follow relation to
 * that user, a status line and an OK button. MultiAccountRelationManagerScreen collects the view
 * model's items, progress message and redraw count as Compose state, then draws a header, a
 * LazyColumn of ComposeListItemView rows and a footer. Each row collects its own item's state
 * flow, so one item moving from loading to loaded or error recomposes only that row.
 * appendRelation turns that state into an inline icon plus a text symbol. Row taps go to
 * viewModel.showDetail and the OK button to viewModel.dismiss; in inspection mode every image uses
 * the launcher drawable instead of converted icons.
 */
package com.fennoria.core_compose.account_relationship_dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentCompositeKeyHash
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.core_compose.toColor
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.FontSize
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.icon_api.toDrawable
import com.fennoria.public_resource.R as PublicResourceR
import com.fennoria.shared_api.MultiAccountRelationItem
import com.fennoria.shared_core.R
import com.fennoria.shared_core.util.getAccountAliasOrScreenName
import jp.quasatro.util.MyLog
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Draws one row, left to right: a 4dp marker stripe, the account name with an optional status
 * line, the account's icon, a 36dp relation symbol and the target user's icon.
 */
@Composable
fun ComposeListItemView(
    viewModel: MultiAccountRelationManagerViewModel,
    item: MultiAccountRelationItem,
    modifier: Modifier = Modifier
) {
    // Every row compares its own account against this one tab account, so at most the rows whose
    // accountIdWIN equals it get the coloured stripe.
    val tabAccountIdWIN = viewModel.mTabAccountIdWIN
    val fontScale = FontSize.composeFontScale
    val theme = Theme.currentTheme
    // Collecting the item's own flow here, not the list, means a state change recomposes only this
    // row.
    val itemState by item.state.collectAsState()
    val inspectionMode = LocalInspectionMode.current
    // ORing with 0xFF000000 sets the alpha byte, so the orange is fully opaque whatever the top
    // byte of the stored value is. Other rows get Color.Unspecified, while the Box below still
    // takes its 4dp, so names stay aligned in every row.
    val backgroundColor = if (item.account.accountIdWIN == tabAccountIdWIN) {
        Color(TPColor.COLOR_ORANGE.value.toLong() or 0xFF000000)
    } else {
        Color.Unspecified
    }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 0.1.dp, top = 0.2.dp, end = 8.dp, bottom = 0.2.dp)
    ) {
        Box(
            modifier = Modifier
                .width(4.dp)
                .height(48.dp)
                .background(backgroundColor)
        )
        // The name is always the first line; a second, italic line in the date colour is added
        // only for Loading and Error, while loaded states add nothing. The weight lets this text
        // take all width left over by the fixed-size images and symbol box.
        Text(
            text = buildAnnotatedString {
                append(item.account.getAccountAliasOrScreenName())
                when (itemState) {
                    MultiAccountRelationItem.State.Loading -> {
                        withStyle(SpanStyle(color = Color(theme.dateTextColor.value), fontStyle = FontStyle.Italic)) {
                            append("\n(loading)")
                        }
                    }
                    MultiAccountRelationItem.State.Error -> {
                        withStyle(SpanStyle(color = Color(theme.dateTextColor.value), fontStyle = FontStyle.Italic)) {
                            // A null reason falls back to "error". A reason of 100 or more
                            // characters keeps its first 100 and gains "...", so a 150-character
                            // message shows as 103 characters inside the parentheses.
                            var errorReason = item.errorReason ?: "error"
                            if (errorReason.length >= 100) {
                                errorReason = errorReason.substring(0, 100) + "..."
                            }
                            append("\n($errorReason)")
                        }
                    }
                    else -> Unit
                }
            },
            textAlign = TextAlign.Start,
            style = TextStyle(
                color = Color(theme.bodyTextColor.value),
                fontSize = 14.sp * fontScale
            ),
            modifier = Modifier.padding(8.dp).weight(1f)
        )
        Image(
            painter = if (inspectionMode) {
                painterResource(id = R.drawable.ic_launcher)
            } else {
                // Looks up the account's drawable by accountIdWIN and falls back to the generic
                // profile icon when the map has no entry. It is converted to a bitmap on each
                // composition of the row.
                val icon = viewModel.accountDrawables[item.account.accountIdWIN]
                    ?: TPIcons.profile.toDrawable(LocalContext.current)
                BitmapPainter(icon.toBitmap().asImageBitmap())
            },
            contentDescription = item.account.getAccountAliasOrScreenName(),
            modifier = Modifier
                .size(52.dp)
                .padding(2.dp)
        )
        // appendRelation returns the inline content map paired with the text that refers to it;
        // both halves must go to the same Text so the text's placeholders resolve to their icons.
        Box(
            modifier = Modifier.size(36.dp),
            contentAlignment = Alignment.Center
        ) {
            val inlineContent = appendRelation(itemState)
            Text(
                text = inlineContent.second,
                textAlign = TextAlign.Start,
                inlineContent = inlineContent.first,
                style = TextStyle(
                    color = Color(theme.bodyTextColor.value),
                    fontSize = 14.sp * fontScale,
                    lineHeightStyle = LineHeightStyle(
                        alignment = LineHeightStyle.Alignment.Center,
                        trim = LineHeightStyle.Trim.None
                    )
                ),
            )
        }
        Image(
            painter = if (inspectionMode) {
                painterResource(id = R.drawable.ic_launcher)
            } else {
                // The same target user icon is shown at the end of every row, falling back to the
                // profile icon while the view model holds none.
                val icon = viewModel.targetUserIconDrawable
                    ?: TPIcons.profile.toDrawable(LocalContext.current)
                BitmapPainter(icon.toBitmap().asImageBitmap())
            },
            contentDescription = "account",
            modifier = Modifier
                .size(52.dp)
                .padding(2.dp)
        )
    }
}

/**
 * A plain holder, so counting does not itself cause a recomposition.
 */
private class RecompositionCounter(var value: Int)

/**
 * Logs only when debug mode is on. The counter is remembered per call site and increments without
 * triggering recomposition, so each line shows how often that slot has composed, and
 * currentCompositeKeyHash tells different rows apart.
 */
@Composable
private fun LogCompositions(msg: String) {
    if (TkConfig.debugMode) {
        val recompositionCounter = remember { RecompositionCounter(0) }
        MyLog.d("MultiAccountRelationManagerScreen: $msg ${recompositionCounter.value} $currentCompositeKeyHash")
        recompositionCounter.value++
    }
}

@Composable
fun MultiAccountRelationManagerScreen(
    modifier: Modifier = Modifier,
    viewModel: MultiAccountRelationManagerViewModel,
) {
    // Reading redrawCount.value here, in the log line and as the effect key, subscribes the whole
    // screen, so each new count recomposes it.
    val redrawCount = viewModel.redrawCount.collectAsState(initial = 0)
    println("MMAccountRelationshipListDialogFragmentScreen: ${redrawCount.value}")
    LaunchedEffect(redrawCount.value) { }

    // Remembered so the scroll position survives recompositions caused by list or redraw updates.
    val listState = rememberLazyListState()
    val list = viewModel.items.collectAsState()
    val fontScale = FontSize.composeFontScale
    val theme = Theme.currentTheme
    Column(
        modifier = modifier.padding(0.dp), // パディング
        horizontalAlignment = Alignment.Start
    ) {
        // Two-line title: the localized heading, then "@" followed by the screen name after
        // stripTwTaiBsInstance.
        val title = buildString {
            append(stringResource(id = PublicResourceR.string.follow_management))
            append("\n@")
            append(viewModel.mScreenNameWIN.stripTwTaiBsInstance)
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = modifier
                .fillMaxWidth()
                .padding(8.dp)
        ) {
            Image(
                painter = if (LocalInspectionMode.current) {
                    painterResource(id = R.drawable.ic_launcher)
                } else {
                    val icon = TPIcons.accounts.toDrawable(LocalContext.current)
                    BitmapPainter(icon.toBitmap().asImageBitmap())
                },
                contentDescription = "accounts",
                modifier = Modifier
                    .size(48.dp)
                    .padding(end = 4.dp)
            )
            Text(
                text = buildAnnotatedString { append(title) },
                textAlign = TextAlign.Start,
                style = TextStyle(
                    color = theme.bodyTextColor.toColor,
                    fontSize = 14.sp * fontScale
                ),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // weight(1.0f) gives the list only the height left between header and footer, so the
        // footer row and its OK button stay on screen however long the list is.
        LazyColumn(
            modifier = modifier
                .weight(1.0f)
                .fillMaxWidth(),
            state = listState,
        ) {
            // Rows are keyed by the account id string, so a row keeps its identity when the list
            // is replaced or reordered. LazyColumn throws on duplicate keys, so each account may
            // appear only once.
            list.value.forEachIndexed { index, item ->
                item(key = item.account.accountIdWIN.toString()) {
                    LogCompositions("LazyColumn index[$index]")
                    ComposeListItemView(
                        viewModel = viewModel,
                        item = item,
                        modifier = Modifier
                            .clickable {
                                // The index captured here is the row's position in the list as
                                // last composed, and it is passed to showDetail together with the
                                // item.
                                println("MMAccountRelationshipListDialogFragmentScreen: onClick($index)")
                                viewModel.showDetail(index, item)
                            },
                    )
                    // Dividers go only between rows; the last row has none.
                    if (index != list.value.lastIndex) {
                        Divider(
                            color = theme.listDividerColor.toColor,
                        )
                    }
                } // item
            }
        } // LazyColumn

        // When the message is null, a weighted Spacer takes its place so the OK button stays
        // pinned to the right end.
        val progressMessage = viewModel.progressMessage.collectAsState()
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = modifier
                .fillMaxWidth()
                .height(48.dp)
                .padding(4.dp),
        ) {
            if (progressMessage.value != null) {
                Text(
                    text = progressMessage.value!!,
                    textAlign = TextAlign.Start,
                    style = TextStyle(
                        color = theme.dateTextColor.toColor,
                        fontSize = 12.sp * fontScale
                    ),
                    modifier = Modifier
                        .weight(1.0f)
                        .padding(horizontal = 4.dp)
                )
            } else {
                Spacer(modifier = Modifier.weight(1.0f))
            }
            // The button background uses the Material theme's surface colour rather than the app
            // Theme used for text.
            Button(
                onClick = { viewModel.dismiss() },
                colors = ButtonDefaults.buttonColors(backgroundColor = MaterialTheme.colors.surface),
            ) {
                Text(text = stringResource(id = android.R.string.ok))
            }
        }
    }
}

/**
 * Builds a view model by hand: target screen name, tab account and service type, then six items
 * covering Loading, four loaded relations and an Error carrying the reason "user is null", plus
 * the message "Loading...". Loaded5_Myself is not among them.
 */
@Preview
@Composable
fun ScreenPreview() {
    // Called before the view model and screen are created, so the preview starts from the common
    // preview config.
    TPComposeUtil.prepareCommonPreviewConfig()

    val model = MultiAccountRelationManagerViewModel()
    model.mScreenNameWIN = ScreenNameWIN.of("UN_NERV", "unnerv.jp")
    model.mTabAccountIdWIN = AccountIdWIN.of("aaa", "fedibird.com")
    model.mTabAccountServiceType = ServiceType.Mastodon
    model.setPreviewItems(
        listOf(
            MultiAccountRelationItem(
                MutableStateFlow(MultiAccountRelationItem.State.Loading),
                account = TPAccount.of("xxx", "xxx", "fedibird.com", ServiceType.Mastodon),
            ),
            MultiAccountRelationItem(
                MutableStateFlow(MultiAccountRelationItem.State.Loaded1_MutualFollow),
                account = TPAccount.of("1", "sample1", "mstdn.jp", ServiceType.Mastodon),
            ),
            MultiAccountRelationItem(
                MutableStateFlow(MultiAccountRelationItem.State.Loaded2_FollowingOnly),
                account = TPAccount.of("2", "sample2", "mstdn.jp", ServiceType.Mastodon),
            ),
            MultiAccountRelationItem(
                MutableStateFlow(MultiAccountRelationItem.State.Loaded3_FollowedOnly),
                account = TPAccount.of("3", "sample3", "mstdn.jp", ServiceType.Mastodon),
            ),
            MultiAccountRelationItem(
                MutableStateFlow(MultiAccountRelationItem.State.Loaded4_NotFollowing_NotFollowed),
                account = TPAccount.of("4", "sample4", "fedibird.com", ServiceType.Mastodon),
            ),
            MultiAccountRelationItem(
                MutableStateFlow(MultiAccountRelationItem.State.Error),
                "user is null",
                TPAccount.of("5", "sample5", "mstdn.jp", ServiceType.Mastodon),
            ),
        ), "Loading..."
    )

    MultiAccountRelationManagerScreen(
        viewModel = model
    )
}

/**
 * Maps each item state to one icon and a short text symbol; for example, Loaded1_MutualFollow
 * gives accountMutualFollow with " <-> " and Error gives warning with " ! ".
 */
@Composable
private fun appendRelation(
    itemState: MultiAccountRelationItem.State,
): Pair<MutableMap<String, InlineTextContent>, AnnotatedString> {
    // The helper fills this map as a side effect while the text is built, and the same map is
    // returned in the pair, so every inline id in the text has a matching entry.
    val map = mutableMapOf<String, InlineTextContent>()
    // Read here, in the composable body, because a composition local cannot be read inside the
    // plain builder lambda; the flag is then passed to each helper call.
    val isPreviewMode = LocalInspectionMode.current
    return Pair(
        map,
        buildAnnotatedString {
            // Brings the TPComposeUtil helper into scope so it can be called on the builder
            // without qualification.
            with(TPComposeUtil) {
                when (itemState) {
                    MultiAccountRelationItem.State.Loading -> {
                        appendIconInlineContentWithPreview(map, isPreviewMode, TPIcons.unknownIcon, " ? ")
                    }

                    MultiAccountRelationItem.State.Error -> {
                        appendIconInlineContentWithPreview(map, isPreviewMode, TPIcons.warning, " ! ")
                    }

                    MultiAccountRelationItem.State.Loaded1_MutualFollow -> {
                        appendIconInlineContentWithPreview(map, isPreviewMode, TPIcons.accountMutualFollow, " <-> ")
                    }

                    MultiAccountRelationItem.State.Loaded2_FollowingOnly -> {
                        appendIconInlineContentWithPreview(map, isPreviewMode, TPIcons.accountFollowing, " --> ")
                    }

                    MultiAccountRelationItem.State.Loaded3_FollowedOnly -> {
                        appendIconInlineContentWithPreview(map, isPreviewMode, TPIcons.accountFollowed, " <-- ")
                    }

                    MultiAccountRelationItem.State.Loaded4_NotFollowing_NotFollowed -> {
                        appendIconInlineContentWithPreview(map, isPreviewMode, TPIcons.accountNotMutualFollow, " --- ")
                    }

                    // The Myself state gets its own icon and " === " symbol, so the account
                    // matching the target user is marked apart from the four follow relations.
                    MultiAccountRelationItem.State.Loaded5_Myself -> {
                        appendIconInlineContentWithPreview(map, isPreviewMode, TPIcons.accountIsMe, " === ")
                    }
                }
            }
        })
}
