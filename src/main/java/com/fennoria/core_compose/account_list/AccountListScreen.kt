/*
 * Builds the Compose account picker: a title row, a scrollable list of accounts and a bottom
 * button bar. AccountListScreen collects the view model's uiState and passes the items and the
 * current account id down to AccountList, which renders one AccountListItem row per account. Row
 * taps, sub-menu taps and button presses all go back to the view model's listener. Each row
 * combines an avatar with a service-logo overlay, name text coloured against the account colour,
 * and a tinted sub-menu button. Several colours are read from Theme.currentTheme while composing,
 * so they follow whatever theme is current at that moment.
 */
package com.fennoria.core_compose.account_list

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import coil.compose.rememberAsyncImagePainter
import com.fennoria.common.R as CommonResourceR
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.core_compose.toColor
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.FontSize
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.domain.mock
import com.fennoria.icon_api.toDrawable
import com.fennoria.public_resource.R as PublicResourceR
import com.fennoria.shared_core.R as SharedCoreResourceR
import com.fennoria.shared_core.util.SharedResourceUtil
import com.fennoria.shared_core.util.getAccountAliasOrScreenName
import com.fennoria.shared_core.util.isDarkColor
import jp.quasatro.util.MyLog

/**
 * Declared on ColumnScope so the list can take a weight inside the screen's Column.
 */
@Composable
fun ColumnScope.AccountList(
    currentAccountIdWIN: AccountIdWIN?,
    items: List<AccountListViewModel.AccountListItem>,
    listState: LazyListState,
    listener: AccountListViewModel.ScreenListenerImpl,
    theme: Theme,
) {
    // With weight(1f, fill = false) the list may be shorter than the free space. When it is
    // taller, it is capped at the remaining height and scrolls, so the bottom button row always
    // stays visible below it.
    LazyColumn(
        Modifier
            .weight(1f, fill = false)
            .fillMaxWidth(),
        listState,
    ) {
        // Keys come from the account id string, so Compose keeps each row's remembered state (such
        // as rowHeight) with its account when the order changes. LazyColumn requires unique keys,
        // so two items with the same accountIdWIN would fail at runtime.
        items.forEachIndexed { index, it ->
            item(key = it.account.accountIdWIN.toString()) {
                // The index given to onClickSubMenu is the item's position in items at the time of
                // composition, not a stable id.
                AccountListItem(
                    currentAccountIdWIN,
                    it,
                    onSubMenuClick = {
                        listener.onClickSubMenu(index, it.account)
                    },
                    modifier = Modifier.combinedClickable {
                        println("AccountListScreen: onClick($index)")
                        listener.onClick(it.account)
                    },
                )
            }
        }
    }
}

/**
 * Reserves a box 4dp taller than it is wide (48dp gives 48x52) and centres the avatar in it. A
 * service logo at half size (24dp) is drawn over the bottom-end corner. Either image is skipped
 * when its source is null; if both are null the empty box still keeps the layout space.
 */
@Composable
private fun AccountListAccountIcon(
    iconSize: Dp,
    item: AccountListViewModel.AccountListItem,
) {
    Box(Modifier.size(iconSize, iconSize + 4.dp), contentAlignment = Alignment.Center) {
        val userWrap = item.userWrap
        if (userWrap != null) {
            Image(
                painter = rememberAsyncImagePainter(userWrap.avatarUrl),
                contentDescription = item.account.getAccountAliasOrScreenName(),
                modifier = with(TPComposeUtil) { Modifier.size(iconSize).clipIfUseRoundedThumbnail() },
            )
        }

        val accountServiceLogoUrl = item.accountServiceLogoUrl
        if (accountServiceLogoUrl != null) {
            Image(
                painter = rememberAsyncImagePainter(accountServiceLogoUrl),
                contentDescription = item.account.getAccountAliasOrScreenName(),
                modifier = Modifier
                    .size(iconSize * 0.5f)
                    .align(Alignment.BottomEnd),
            )
        }
    }
}

/**
 * Shows the alias with the screen name below it when an alias exists, otherwise only "@" plus the
 * screen name.
 */
@Composable
fun AccountListAccountName(
    a: TPAccount,
    fontScale: Float,
    modifier: Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {

        val accountColor = a.accountColor
        // A coloured account has a gradient background, so the text colour is derived from that
        // background colour for contrast. Without an account colour, the theme's system text
        // colour is used.
        val textColor = if (accountColor != null) {
            val textColorInt = SharedResourceUtil.getTextColorOfBackgroundColor(LocalContext.current, accountColor)
            TPColor(textColorInt)
        } else {
            Theme.currentTheme.systemTextColor
        }
        val accountAlias = a.accountAlias
        if (accountAlias != null) {
            Text(
                text = accountAlias,
                textAlign = TextAlign.Start,
                style = TextStyle(color = textColor.toColor, fontSize = (14 * fontScale).sp),
            )
            Spacer(modifier = Modifier.size(2.dp))
            // Keeps the secondary line readable on either kind of background: dark main text means
            // a light background and gets gray, while light main text gets the C0 white.
            val screenNameTextColor =
                if (textColor.isDarkColor()) TPColor.COLOR_GRAY else TPColor.COLOR_WHITE_C0
            // The screen name is 80% of the alias size: at fontScale 1.0 the alias is 14sp and
            // this line is 11.2sp.
            Text(
                text = "(@${a.screenNameWIN.stripTwTaiBsInstance})",
                textAlign = TextAlign.Start,
                style = TextStyle(
                    color = screenNameTextColor.toColor,
                    fontSize = (14 * fontScale).sp * 0.8f,
                    fontStyle = FontStyle.Normal
                ),
            )
        } else {
            Text(
                text = "@${a.screenNameWIN.stripTwTaiBsInstance}",
                textAlign = TextAlign.Start,
                style = TextStyle(color = textColor.toColor, fontSize = (14 * fontScale).sp),
            )
        }
    }
}

/**
 * Lays out one row: the selection marker or spacer, the icon, the name (which takes the spare
 * width through weight(1f)) and the sub-menu button.
 */
@Composable
private fun AccountListItem(
    win: AccountIdWIN?,
    item: AccountListViewModel.AccountListItem,
    onSubMenuClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val fontScale = FontSize.getComposeFontScale()

    // The row measures its own height into rowHeight so the selection bar can match it. On the
    // first composition rowHeight is 0dp, so the bar only gets its height after onSizeChanged runs
    // and triggers a recomposition.
    var rowHeight by remember { mutableStateOf(0.dp) }
    val localDensity = LocalDensity.current
    // The gradient is applied before the right padding, so the background covers the full width,
    // including the 4dp padded strip.
    Row(
        modifier = TPComposeUtil.backgroundGradientForAccount(
            modifier.fillMaxWidth(),
            item.account.accountColor
        )
            .padding(0.dp, 0.dp, 4.dp, 0.dp)
            .onSizeChanged { rowHeight = with(localDensity) { it.height.toDp() } },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Bar plus spacer is 4dp + 4dp = 8dp, the same as the unselected 8dp spacer, so avatars
        // line up on every row.
        if (win == item.account.accountIdWIN) {
            // 選択中アカウント
            Box(
                modifier = Modifier
                    .width(4.dp)
                    .height(rowHeight)
                    .clip(RoundedCornerShape(2.dp))
                    .background(TPColor.COLOR_ORANGE.toColor)
            )
            Spacer(modifier = Modifier.width(4.dp))
        } else {
            Spacer(modifier = Modifier.width(8.dp))
        }
        AccountListAccountIcon(48.dp, item)
        AccountListAccountName(
            item.account, fontScale,
            Modifier
                .padding(8.dp)
                .weight(1f)
        )
        SubMenuIcon(item, 48.dp, onSubMenuClick)
    }
}

/**
 * Reads both view-model flows at this level and passes plain values down, so the child composables
 * never touch the view model directly.
 */
@Composable
fun AccountListScreen(
    modifier: Modifier = Modifier,
    viewModel: AccountListViewModel,
) {
    // Reading redrawCount here subscribes the screen to it, so each emitted value forces a
    // recomposition even when uiState has not changed. Those redraws pick up values read directly
    // during composition, such as Theme.currentTheme.
    val redrawCount by viewModel.redrawCount.collectAsState(0)
    MyLog.dd("$redrawCount")
    LaunchedEffect(redrawCount) {
    }

    val uiState by viewModel.uiState.collectAsState()
    val items = uiState.items

    val listener = viewModel.listener
    val currentTheme = Theme.currentTheme
    Column(
        modifier = modifier.padding(0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TitleRow(currentTheme)

        // Remembered at this level, so the scroll position survives recompositions caused by
        // uiState or redrawCount.
        val listState = rememberLazyListState()

        AccountList(uiState.currentAccountIdWIN, items, listState, listener, currentTheme)

        BottomButtonRow(items, listener, currentTheme)
    }
}

/**
 * Places Add and Reorder on the left and OK at the right end.
 */
@Composable
fun BottomButtonRow(
    items: List<AccountListViewModel.AccountListItem>,
    listener: AccountListViewModel.ScreenListener,
    theme: Theme,
) {
    Divider(color = theme.listDividerColor.toColor)
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End
    ) {
        TPComposeUtil.DialogFlatButton(
            stringResource(PublicResourceR.string.account_add),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp),
            onClick = { listener.onAddAccountClick() },
        )
        // Reordering only makes sense with at least two accounts, so the button is hidden for zero
        // or one.
        if (items.size >= 2) {
            TPComposeUtil.DialogFlatButton(
                stringResource(PublicResourceR.string.account_reorder),
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp),
                onClick = { listener.onReorderClick() },
            )
        }

        // The weighted spacer takes the leftover width on its line and pushes OK to the right
        // edge.
        Spacer(Modifier.weight(1f))

        TPComposeUtil.DialogFlatButton(
            stringResource(CommonResourceR.string.common_ok),
            modifier = Modifier.padding(horizontal = 32.dp, vertical = 12.dp),
            onClick = { listener.dismiss() },
        )
    }
}

// region; Preview
@Preview
@Composable
fun ScreenPreview() {
    // Sets up six mock Mastodon accounts, two of them with account colours, so both name-colour
    // branches can be seen.
    TPComposeUtil.prepareCommonPreviewConfig()
    val list = listOf(
        AccountListViewModel.AccountListItem(TPAccount.mock("0", "abc", "fedibird.com", ServiceType.Mastodon), null),
        AccountListViewModel.AccountListItem(TPAccount.mock("1", "user1", "mstdn.jp", ServiceType.Mastodon), null),
        AccountListViewModel.AccountListItem(
            TPAccount.mock("2", "user2", "mstdn.jp", ServiceType.Mastodon, TPColor.COLOR_BLACK_50.value), null
        ),
        AccountListViewModel.AccountListItem(TPAccount.mock("3", "user3", "mstdn.jp", ServiceType.Mastodon), null),
        AccountListViewModel.AccountListItem(
            TPAccount.mock("4", "user4", "fedibird.com", ServiceType.Mastodon, TPColor.COLOR_PURPLE1.value), null
        ),
        AccountListViewModel.AccountListItem(TPAccount.mock("5", "user5", "mstdn.jp", ServiceType.Mastodon), null),
    )

    // The current id "1" on mstdn.jp matches the second mock, so that row shows the orange
    // selection bar. userWrap is null everywhere, so no avatars load.
    val model = AccountListViewModel()
    model.setPreviewItems(list, AccountIdWIN.of("1", "mstdn.jp"))

    AccountListScreen(viewModel = model)
}
// endregion; Preview

@Composable
private fun SubMenuIcon(
    item: AccountListViewModel.AccountListItem,
    size: Dp,
    onClick: () -> Unit
) {
    // Both the 48dp outer box and the 36dp inner box call onClick, so taps anywhere in the 48dp
    // area count. The inner box is clipped to 8dp corners, which shapes its press feedback.
    val modifier = Modifier.size(size)
    Box(
        modifier = modifier.clickable { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(8.dp))
                .clickable { onClick() },
            contentAlignment = Alignment.Center,
        ) {
            // アイコンの色
            val rightSideColor = item.account.accountColor?.let { SharedResourceUtil.getRightSideGradientColor(it) }
            // Picks a grey tint that contrasts with what lies behind the icon. With no account
            // colour, the tint is grey 600 on a light theme and 500 on a dark one. With an account
            // colour, it is judged against the right-hand gradient colour: grey 400 over a dark
            // colour, 600 over a light one.
            val tintColor = when (val c = rightSideColor) {
                null -> {
                    if (Theme.currentTheme.isLightTheme) {
                        TPColor.MD_GREY_600.toColor
                    } else {
                        TPColor.MD_GREY_500.toColor
                    }
                }
                else -> {
                    if (TPColor(c).isDarkColor()) {
                        TPColor.MD_GREY_400.toColor
                    } else {
                        TPColor.MD_GREY_600.toColor
                    }
                }
            }
            TPComposeUtil.ImageByIconRes(
                TPIcons.accountSubMenuResId,
                "config",
                Modifier.size(28.dp),
                colorFilter = ColorFilter.tint(tintColor)
            )
        }
    }
}

/**
 * Draws the dialog header: an accounts icon followed by the title text in the theme's body colour.
 */
@Composable
fun TitleRow(theme: Theme) {
    val title = stringResource(PublicResourceR.string.account_list)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // In Compose previews LocalInspectionMode is true, so a plain launcher drawable is used
        // there. Otherwise the TPIcons drawable is converted to a bitmap through the current
        // Context and wrapped as a Painter.
        val titleIcon: Painter =
            if (LocalInspectionMode.current) {
                painterResource(SharedCoreResourceR.drawable.ic_launcher)
            } else {
                BitmapPainter(
                    TPIcons.accounts.toDrawable(LocalContext.current).toBitmap().asImageBitmap()
                )
            }
        Image(
            titleIcon,
            "accounts",
            modifier = Modifier
                .size(48.dp)
                .padding(4.dp, 0.dp, 4.dp, 0.dp)
        )
        Text(
            text = buildAnnotatedString {
                append(title)
            },
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Start,
            style = TextStyle(
                color = theme.bodyTextColor.toColor,
                fontSize = 18.sp,
            )
        )
    }
}
