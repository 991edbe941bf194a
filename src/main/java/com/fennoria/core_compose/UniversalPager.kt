package com.fennoria.core_compose

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme

/**
 * The pager row of the Compose lists: tapping it reads more, a long tap goes to onLongClick. While
 * loading it shows a progress indicator in place of the "more" mark (as the RecyclerView lists'
 * pager row does).
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun UniversalPager(
    showLoading: Boolean,
    theme: Theme,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(8.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (showLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = theme.bodyTextColor.toColor,
                strokeWidth = 2.dp,
            )
        } else {
            Image(
                painter = painterResource(TPIcons.mainToolbarDotsIconResId),
                contentDescription = "more",
                modifier = Modifier.size(24.dp),
            )
        }
    }
}
