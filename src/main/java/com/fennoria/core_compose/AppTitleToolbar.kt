package com.fennoria.core_compose

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fennoria.core.AppTitleToolbarUIState
import com.fennoria.domain.FontSize
import com.fennoria.shared_core.util.SharedResourceUtil

/**
 * The main screen's title bar content: the menu button, the title with the unread count on its
 * right when that option is on, the account line when the account is shown in the title, the
 * rate limit, a loading indicator, and the account switch button when there is more than one
 * account. Text takes the colour readable on the theme's action bar colour. Nothing is drawn while
 * the state is not visible.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun AppTitleToolbar(
    uiState: AppTitleToolbarUIState,
    onClickHamburgerMenu: () -> Unit,
    onChangeActiveAccount: () -> Unit,
    onChangeTabOrder: () -> Unit,
) {
    if (!uiState.visible) return

    val fontScale = FontSize.composeFontScale
    val textColor = Color(
        SharedResourceUtil.getTextColorOfBackgroundColor(LocalContext.current, uiState.theme.actionBarColor.value)
    )
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Filled.Menu,
            contentDescription = "menu",
            modifier = Modifier
                .clickable { onClickHamburgerMenu() }
                .padding(4.dp)
                .size(24.dp),
            tint = textColor,
        )

        // A long press on the title area opens the tab order
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 8.dp)
                .combinedClickable(onLongClick = onChangeTabOrder, onClick = {}),
        ) {
            val title = if (uiState.showUnreadCountOnRightOfTitle && uiState.unreadCount > 0) {
                "${uiState.title} (${uiState.unreadCount})"
            } else {
                uiState.title
            }
            Text(
                text = title,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = TextStyle(
                    color = textColor,
                    fontSize = 16.sp * fontScale,
                    fontWeight = FontWeight.Bold,
                    fontFamily = TPComposeFontProvider.myFontFamily,
                ),
            )
            if (uiState.showAccountInTitle) {
                // The account name (alias) when that option is on, otherwise the screen name
                val accountText = if (uiState.showAccountName) uiState.accountName else "@${uiState.screenName}"
                Text(
                    text = accountText,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = TextStyle(
                        color = textColor,
                        fontSize = 12.sp * fontScale,
                        fontFamily = TPComposeFontProvider.myFontFamily,
                    ),
                )
            }
        }

        val rateLimit = uiState.rateLimitLimit
        if (rateLimit != null) {
            Text(
                text = rateLimit,
                modifier = Modifier.padding(horizontal = 4.dp),
                style = TextStyle(
                    color = textColor,
                    fontSize = 11.sp * fontScale,
                    fontFamily = TPComposeFontProvider.myFontFamily,
                ),
            )
        }

        if (uiState.progressBarLoading) {
            CircularProgressIndicator(
                modifier = Modifier
                    .padding(4.dp)
                    .size(20.dp),
                color = textColor,
                strokeWidth = 2.dp,
            )
        }

        if (uiState.showAccountInTitle && uiState.numberOfAccounts >= 2) {
            Icon(
                Icons.Filled.SwapHoriz,
                contentDescription = "account",
                modifier = Modifier
                    .clickable { onChangeActiveAccount() }
                    .padding(4.dp)
                    .size(24.dp),
                tint = textColor,
            )
        }
    }
}
