/*
 * Renders the Misskey login form and server list with Compose, as a one-way loop: LoginContent
 * draws only what is in a MisskeyLoginViewModel.UiState and reports every tap, edit and toggle
 * through a MisskeyLoginViewModel.Listener. MisskeyLoginScreen connects the two by collecting the
 * view model's uiState flow and passing its listener down, so the screen changes only when the
 * view model emits a new state. MisskeyServerItem draws one row of the server list and hands its
 * click and menu callbacks back to LoginContent, which routes them to the listener with the
 * matching server.
 */
package com.fennoria.login_fediverse.misskey

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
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
import androidx.compose.material.Card
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Switch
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
import coil.compose.AsyncImage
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
 * Stateless apart from the pull-to-refresh flag: the text field and both switches show exactly the
 * values in state, so typing or toggling has no visible effect until the listener leads to a new
 * UiState being passed in.
 */
@Composable
fun LoginContent(state: MisskeyLoginViewModel.UiState, listener: MisskeyLoginViewModel.Listener) {
    // The theme is read once per composition and its body text color is reused for every label
    // below.
    val currentTheme = Theme.currentTheme

    // The form itself does not scroll; the card below takes the remaining height and its server
    // list scrolls inside it.
    Column(modifier = Modifier.fillMaxWidth().padding(8.dp)) {
        Box(
            modifier = Modifier.fillMaxWidth().padding(8.dp)
                .border(0.5.dp, Color(TPColor.COLOR_GRAY.value), RoundedCornerShape(4.dp))
        ) {
            Text(
                text = stringResource(PublicResourceR.string.login_to_misskey_instruction),
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                style = TextStyle(
                    color = currentTheme.bodyTextColor.toColor,
                    fontSize = 14.sp,
                ),
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The keyboard's Done action calls the same onLoginButtonClicked callback as the
            // button next to it.
            TPComposeUtil.CustomTextField(
                value = state.serverName,
                hint = stringResource(PublicResourceR.string.misskey_server_name_hint),
                keyboardOptions = KeyboardOptions.Default.copy(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { listener.onLoginButtonClicked() }),
                onValueChange = { listener.onServerNameChanged(it) },
                modifier = Modifier.weight(1f)
                    .border(0.5.dp, Color(TPColor.COLOR_GRAY.value), RoundedCornerShape(8.dp))
                    .padding(4.dp),
                textStyle = TextStyle(
                    color = currentTheme.bodyTextColor.toColor,
                    fontSize = 16.sp,
                ),
            )
            Spacer(modifier = Modifier.width(8.dp))
            // Enabled only while serverName is non-empty; for example, an empty field leaves the
            // button disabled.
            TPComposeUtil.NormalButton(
                enable = state.serverName.isNotEmpty(),
                text = stringResource(PublicResourceR.string.log_in),
                onClick = { listener.onLoginButtonClicked() },
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                modifier = Modifier.weight(1f).padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Switch(
                    checked = state.sameLanguageOnly,
                    onCheckedChange = { listener.onSameLanguageOnlyChanged(it) },
                )
                // Tapping the label also toggles the switch by sending the negation of the
                // currently rendered value, without a ripple effect.
                Text(
                    text = stringResource(PublicResourceR.string.same_language_only),
                    modifier = Modifier.padding(start = 4.dp).clickableNoRipple {
                        listener.onSameLanguageOnlyChanged(!state.sameLanguageOnly)
                    },
                    style = TextStyle(
                        color = currentTheme.bodyTextColor.toColor,
                        fontSize = 14.sp,
                    ),
                )
            }
            Row(
                modifier = Modifier.weight(1f).padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Switch(
                    checked = state.forceRelogin,
                    onCheckedChange = { listener.onForceReloginChanged(it) },
                )
                // Same label-toggle pattern as above, applied to the forceRelogin flag.
                Text(
                    text = stringResource(PublicResourceR.string.force_relogin),
                    modifier = Modifier.padding(start = 4.dp).clickableNoRipple {
                        listener.onForceReloginChanged(!state.forceRelogin)
                    },
                    style = TextStyle(
                        color = currentTheme.bodyTextColor.toColor,
                        fontSize = 14.sp,
                    ),
                )
            }
        }
        // Holds either the progress bar or the server list, and is at least 100dp tall so the area
        // stays visible when the list is empty.
        Card(
            modifier = Modifier.fillMaxWidth().weight(1f).heightIn(min = 100.dp).padding(8.dp),
            elevation = 4.dp,
        ) {
            // While loading, the list and its pull-to-refresh handling are not composed at all; a
            // progress bar at 80% width is centred in a 200dp box instead.
            if (state.loading) {
                Box(
                    modifier = Modifier.fillMaxWidth().height(200.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth(0.8f))
                }
            } else {
                // The scope and the refreshing flag are remembered only inside this branch, so
                // they are dropped whenever loading becomes true and start over at false when the
                // list returns.
                val scope = rememberCoroutineScope()
                var refreshing by remember { mutableStateOf(false) }
                PullRefreshBox(
                    isRefreshing = refreshing,
                    onRefresh = {
                        scope.launch {
                            // onRefreshServerList is a plain, non-suspending function, so
                            // refreshing returns to false as soon as that call returns, and the
                            // indicator lasts only as long as the call itself.
                            refreshing = true
                            listener.onRefreshServerList()
                            refreshing = false
                        }
                    },
                ) {
                    LazyColumn(modifier = Modifier.fillMaxWidth()) {
                        // Rows come from filteredServers in list order; every row, including the
                        // last one, is followed by a thin gray divider.
                        items(state.filteredServers) { server ->
                            MisskeyServerItem(
                                server = server,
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
        }
    }
}

@Composable
fun MisskeyLoginScreen(viewModel: MisskeyLoginViewModel) {
    // Reading redrawCount, starting from 0, makes this screen recompose each time the flow emits a
    // new count, even if uiState has not changed; println logs every such recomposition.
    val redrawCount by viewModel.redrawCount.collectAsState(0)
    println("MisskeyLoginScreen: $redrawCount")
    LaunchedEffect(redrawCount) {}
    // uiState is collected here and its current value is passed down, so LoginContent never sees
    // the flow itself.
    LoginContent(
        state = viewModel.uiState.collectAsState().value,
        listener = viewModel.listener,
    )
}

/**
 * One tappable row: icon, name, optional description, user count, and a separate menu button whose
 * click is handled apart from the row's click.
 */
@Composable
fun MisskeyServerItem(server: MkyServerNode, onItemClick: () -> Unit, onMenuClick: () -> Unit) {
    val currentTheme = Theme.currentTheme
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onItemClick)
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When there is no icon URL (null or empty), a spacer of the same 40dp size takes its
        // place, so names in rows with and without icons stay aligned.
        if (server.iconUrl.isNullOrEmpty()) {
            Spacer(modifier = Modifier.size(40.dp))
        } else {
            AsyncImage(
                model = server.iconUrl,
                contentDescription = server.name,
                modifier = Modifier.size(40.dp).clip(RoundedCornerShape(4.dp)),
            )
        }
        Column(modifier = Modifier.weight(1f).padding(start = 8.dp)) {
            Text(
                text = server.name,
                style = TextStyle(
                    color = currentTheme.bodyTextColor.toColor,
                    fontSize = 16.sp,
                ),
            )
            // The description line is left out entirely when it is null and is cut to two lines
            // with an ellipsis otherwise.
            server.metaDescription?.let {
                Text(
                    text = it,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = TextStyle(
                        color = currentTheme.bodyTextColor.toColor,
                        fontSize = 12.sp,
                    ),
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The count is formatted by toCommaSeparatedString and followed by a fixed English
                // " users" suffix rather than a string resource.
                Text(
                    text = server.totalUsers.toCommaSeparatedString + " users",
                    style = TextStyle(
                        color = currentTheme.bodyTextColor.toColor,
                        fontSize = 12.sp,
                    ),
                )
            }
        }
        // The IconButton takes its own clicks, so tapping the menu calls only onMenuClick and not
        // the row's onItemClick.
        IconButton(onClick = onMenuClick, modifier = Modifier.size(32.dp)) {
            Icon(
                imageVector = Icons.Default.MoreVert,
                contentDescription = "Menu",
                tint = currentTheme.bodyTextColor.toColor,
            )
        }
    }
}

/**
 * Shows the idle list state with one sample server that has no icon URL, so the preview also
 * exercises the 40dp spacer path.
 */
@Preview
@Composable
private fun PreviewLoginContent() {
    // Preview setup runs first, before LoginContent reads Theme.currentTheme.
    TPComposeUtil.prepareCommonPreviewConfig()
    // The four leading UiState arguments are positional and follow the constructor's parameter
    // order; only filteredServers is passed by name.
    val uiState = MisskeyLoginViewModel.UiState(
        "example.com",
        true,
        false,
        false,
        filteredServers = listOf(
            MkyServerNode(
                null,
                "Example Server",
                metaDescription = "This is an example server.",
                totalUsers = 1000L,
            ),
        ),
    )
    // Every listener callback is empty, so taps, edits and toggles in the preview change nothing
    // on screen.
    LoginContent(
        state = uiState,
        listener = object : MisskeyLoginViewModel.Listener {
            override fun onLoginWithAnotherAccount(server: MkyServerNode) {}
            override fun onRefreshServerList() {}
            override fun onServerMenuButtonClicked(server: MkyServerNode) {}
            override fun onServerItemClicked(server: MkyServerNode) {}
            override fun onSameLanguageOnlyChanged(isChecked: Boolean) {}
            override fun onForceReloginChanged(isChecked: Boolean) {}
            override fun onServerNameChanged(s: String) {}
            override fun onLoginButtonClicked() {}
        },
    )
}
