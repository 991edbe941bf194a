/*
 * Compose UI for picking a Mastodon server and starting a login, driven entirely by a view model's
 * state and a listener. MastodonLoginScreen collects the view model's flows and passes the current
 * UiState and listener to LoginContent. LoginContent only draws that state. Every edit, checkbox
 * toggle, tap and refresh goes back through the listener, so the screen changes only when a new
 * UiState arrives. The isInstanceSelectMode flag switches the same layout between login and server
 * selection. In selection mode it hides the instruction box, the force-relogin option and the
 * per-row menu buttons, and it relabels the main button.
 */
package com.fennoria.login_fediverse.mastodon

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Checkbox
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.fennoria.common.R as CommonR
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.core_compose.clickableNoRipple
import com.fennoria.core_compose.pullrefresh.PullRefreshBox
import com.fennoria.core_compose.toColor
import com.fennoria.domain.TPColor
import com.fennoria.domain.Theme
import com.fennoria.public_resource.R as PublicResourceR
import jp.quasatro.util.toCommaSeparatedString
import kotlinx.coroutines.launch

/**
 * Entry point that links the view model to the stateless LoginContent, so the view model never has
 * to be built when only the layout is needed.
 */
@Composable
internal fun MastodonLoginScreen(viewModel: MastodonLoginViewModel) {
    // Reading redrawCount subscribes this composable to that flow. Each emission recomposes the
    // screen even when uiState has not changed, and 0 is used until the flow first emits.
    val redrawCount by viewModel.redrawCount.collectAsState(0)
    // Runs on every composition, so the log shows how often the screen is redrawn.
    println("MastodonLoginScreen: $redrawCount")

    // keyed on redrawCount, does nothing itself
    LaunchedEffect(redrawCount) {
    }

    // collectAsState with no initial value takes the flow's current value. The screen therefore
    // always has a UiState to draw from its first frame.
    val uiState by viewModel.uiState.collectAsState()

    // Only plain state and the listener cross this boundary, which lets the preview below drive
    // the same layout with fixed data.
    LoginContent(uiState, viewModel.listener)
}

/**
 * Lays out, top to bottom, the optional instructions, the instance field with its button, the
 * option checkboxes and the server list. The column fills the height, and the server list scrolls.
 */
@Composable
fun LoginContent(state: MastodonLoginViewModel.UiState, listener: MastodonLoginViewModel.Listener) {
    val theme = Theme.currentTheme

    // Coroutines started from this scope are cancelled when LoginContent leaves the composition,
    // which ends any pull-refresh still in progress.
    val scope = rememberCoroutineScope()
    // The refresh indicator flag is local UI state, not part of UiState. It survives recomposition
    // but resets to false if this composable leaves and re-enters the composition.
    var isRefreshing by remember { mutableStateOf(false) }

    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(8.dp)
                .fillMaxHeight(),
    ) {
        // The instruction text appears only in login mode. Selection mode starts directly with the
        // input field.
        if (!state.isInstanceSelectMode) {
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(8.dp)
                        .border(0.5.dp, Color(TPColor.COLOR_GRAY.value), RoundedCornerShape(4.dp)),
            ) {
                Text(
                    stringResource(PublicResourceR.string.login_to_mastodon_instruction),
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(8.dp),
                    style =
                        TextStyle(
                            color = theme.bodyTextColor.toColor,
                            fontSize = 14.sp,
                        ),
                )
            }
        }
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The field is controlled. It shows state.instanceName and forwards each edit to
            // onInstanceNameChanged, so a typed character appears only after the listener puts it
            // into a new state. The keyboard's Done action calls the same handler as the button.
            TPComposeUtil.CustomTextField(
                text = state.instanceName,
                hint = stringResource(PublicResourceR.string.instance_name_hint),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { listener.onLoginButtonClicked() }),
                onValueChange = {
                    listener.onInstanceNameChanged(it)
                },
                modifier =
                    Modifier
                        .weight(1f)
                        .border(0.5.dp, Color(TPColor.COLOR_GRAY.value), RoundedCornerShape(8.dp))
                        .padding(4.dp),
                textStyle =
                    TextStyle(
                        color = theme.bodyTextColor.toColor,
                        fontSize = 16.sp,
                    ),
            )
            // Fixed gap so the weighted text field and the button never touch.
            Spacer(modifier = Modifier.width(8.dp))
            // The button reads OK when an instance is being chosen and log in otherwise. The click
            // handler is the same in both modes.
            val title = if (state.isInstanceSelectMode) CommonR.string.common_ok else PublicResourceR.string.log_in
            // 未入力の時は非活性化
            TPComposeUtil.NormalButton(
                enabled = state.instanceName.isNotEmpty(),
                text = stringResource(title),
                onClick = { listener.onLoginButtonClicked() },
            )
        }
        // Holds the two option groups, each weighted 1f so they split the width. In selection mode
        // only the first is present and, being the sole weighted child, takes the full width.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                modifier = Modifier.weight(1f).padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The checked value always comes from state, so the box flips only after
                // onSameLanguageOnlyChanged leads to a new UiState.
                Checkbox(
                    checked = state.sameLanguageOnly,
                    onCheckedChange = {
                        listener.onSameLanguageOnlyChanged(it)
                    },
                )
                Text(
                    stringResource(PublicResourceR.string.same_language_only),
                    modifier =
                        Modifier
                            .padding(start = 4.dp)
                            .clickableNoRipple {
                                // Tapping the label sends the negation of the current state value,
                                // so label and checkbox give the same result. clickableNoRipple
                                // keeps the text from flashing.
                                listener.onSameLanguageOnlyChanged(!state.sameLanguageOnly)
                            },
                    style =
                        TextStyle(
                            color = theme.bodyTextColor.toColor,
                            fontSize = 14.sp,
                        ),
                )
            }

            // Forcing a fresh login only makes sense when logging in, so this option is left out
            // in selection mode.
            if (!state.isInstanceSelectMode) {
                Row(
                    modifier = Modifier.weight(1f).padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(
                        checked = state.forceRelogin,
                        onCheckedChange = { listener.onForceReloginChanged(it) },
                    )
                    Text(
                        stringResource(PublicResourceR.string.force_relogin),
                        modifier =
                            Modifier
                                .padding(start = 4.dp)
                                .clickableNoRipple {
                                    // Same label-toggles-checkbox pattern as the language option,
                                    // based on state.forceRelogin.
                                    listener.onForceReloginChanged(!state.forceRelogin)
                                },
                        style =
                            TextStyle(
                                color = theme.bodyTextColor.toColor,
                                fontSize = 14.sp,
                            ),
                    )
                }
            }
        }

        // The elevated surface holds either the loading spinner or the list. The weight lets it
        // take the space left in the column.
        Surface(
            modifier = Modifier.fillMaxWidth().weight(1f).padding(8.dp),
            elevation = 4.dp,
        ) {
            // While loading, a fixed 200dp box with a centred spinner replaces the list, so
            // pull-to-refresh cannot be started during a load.
            if (state.loading) {
                // loading
                Box(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height(200.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The spinner is sized to 80% of the box width.
                    CircularProgressIndicator(
                        modifier = Modifier.fillMaxWidth(0.8f),
                    )
                }
            } else {
                // Pull-to-refresh sets the flag, calls onRefreshServerList, then clears the flag
                // in one coroutine. The flag therefore covers only the time until that call
                // returns.
                PullRefreshBox(
                    refreshing = isRefreshing,
                    onRefresh = {
                        scope.launch {
                            isRefreshing = true
                            listener.onRefreshServerList()
                            isRefreshing = false
                        }
                    },
                ) {
                    LazyColumn(modifier = Modifier.fillMaxWidth()) {
                        // Rows follow the order of state.filteredServers with no explicit keys. A
                        // divider follows every row, including the last one.
                        items(state.filteredServers) { server ->
                            MastodonServerItem(
                                server = server,
                                showMenuButton = !state.isInstanceSelectMode,
                                onItemClick = { listener.onServerItemClicked(server) },
                                onMenuClick = { listener.onServerMenuButtonClicked(server) },
                            )
                            Divider(
                                color = TPColor.COLOR_GRAY.toColor,
                                thickness = 0.5.dp,
                            )
                        }
                    }
                }
            }
        } // Surface
    }
}

/**
 * One server row: a 40dp icon slot, an info column filling the remaining width, and a 32dp
 * trailing slot. The row is clickable as a whole, while the menu button handles its own click
 * separately.
 */
@Composable
fun MastodonServerItem(
    server: MstInstanceEntry,
    showMenuButton: Boolean,
    onItemClick: () -> Unit,
    onMenuClick: () -> Unit,
) {
    val theme = Theme.currentTheme
    // clickable comes before padding, so the touch target includes the 8dp padding.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onItemClick)
                .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // アイコン
        if (server.thumbnail.isNullOrEmpty()) {
            // ダミー (40dp四方の空白)
            Spacer(
                modifier = Modifier.size(40.dp),
            )
        } else {
            // Coil loads the thumbnail asynchronously, and the server name serves as its
            // accessibility description. The image is clipped to the same 40dp square the empty
            // case reserves.
            AsyncImage(
                model = server.thumbnail,
                contentDescription = server.name,
                modifier =
                    Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(4.dp)),
            )
        }
        // サーバ情報
        Column(
            modifier =
                Modifier
                    .weight(1f)
                    .padding(start = 8.dp),
        ) {
            // The server name is always shown, in the system text color.
            Text(
                server.name,
                style =
                    TextStyle(
                        color = theme.systemTextColor.toColor,
                        fontSize = 16.sp,
                    ),
            )
            // short description
            if (server.info?.short_description != null) {
                // The description appears only when info and its short description are both
                // present, and is cut to two lines with an ellipsis.
                Text(
                    server.info.short_description!!,
                    style =
                        TextStyle(
                            color = theme.systemTextColor.toColor,
                            fontSize = 12.sp,
                        ),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The user count goes through toCommaSeparatedString and is followed by the
                // literal English " users" rather than a string resource.
                Text(
                    server.users.toCommaSeparatedString + " users",
                    style =
                        TextStyle(
                            color = theme.systemTextColor.toColor,
                            fontSize = 12.sp,
                        ),
                )
                // The open-registration note is shown only for servers that accept sign-ups, in a
                // slightly smaller 11sp font.
                if (server.openRegistrations) {
                    Text(
                        " (${stringResource(PublicResourceR.string.open_registration)})",
                        style =
                            TextStyle(
                                color = theme.systemTextColor.toColor,
                                fontSize = 11.sp,
                            ),
                    )
                }
            }
        }
        // In both branches the trailing slot is 32dp wide, so the text column keeps the same width
        // in either mode.
        if (showMenuButton) {
            IconButton(
                onClick = onMenuClick,
                modifier = Modifier.size(32.dp),
            ) {
                Icon(
                    Icons.Filled.MoreVert,
                    contentDescription = "Menu",
                    tint = theme.systemTextColor.toColor,
                )
            }
        } else {
            // ダミー
            Spacer(
                modifier = Modifier.width(32.dp),
            )
        }
    }
}

/**
 * Design-time preview that renders LoginContent directly with fixed state. No view model or flows
 * are involved.
 */
@Preview
@Composable
fun PreviewMastodonLoginScreen() {
    // Composeプレビュー画面の共通設定
    TPComposeUtil.prepareCommonPreviewConfig()
    // Two sample servers with placeholder domains and different user counts, enough to show row
    // layout and dividers.
    val dummyList =
        listOf(
            MstInstanceEntry(
                domain = "1",
                name = "Mastodon Server 1",
                users = 1000,
                https = true,
                adminAccount = null,
            ),
            MstInstanceEntry(
                domain = "2",
                name = "Mastodon Server 2",
                users = 2000,
                https = false,
                adminAccount = null,
            ),
        )
    // The state is built positionally apart from filteredServers. The first argument fills the
    // instance field, which makes the button appear enabled.
    LoginContent(
        MastodonLoginViewModel.UiState(
            "example.com",
            true,
            false,
            false,
            false,
            filteredServers = dummyList,
        ),
        object : MastodonLoginViewModel.Listener {
            // Every listener method does nothing, so interactions in the preview never change the
            // fixed state.
            override fun onSameLanguageOnlyChanged(checked: Boolean) {
                // NOP
            }

            override fun onForceReloginChanged(checked: Boolean) {
                // NOP
            }

            override fun onServerMenuButtonClicked(entry: MstInstanceEntry) {
                // NOP
            }

            // Required by the Listener interface even though LoginContent never calls it.
            override fun onLoginWithAnotherAccount(entry: MstInstanceEntry) {
                // NOP
            }

            override fun onServerItemClicked(entry: MstInstanceEntry) {
                // NOP
            }

            override fun onLoginButtonClicked() {
                // NOP
            }

            override fun onInstanceNameChanged(s: String) {
                // NOP
            }

            // With this no-op, a pull in the preview only sets and clears the local refresh flag.
            override fun onRefreshServerList() {
                // NOP
            }
        },
    )
}
