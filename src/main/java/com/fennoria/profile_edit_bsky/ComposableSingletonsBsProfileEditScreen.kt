package com.fennoria.profile_edit_bsky

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fennoria.domain.TPColor

/* Cancel button content: icon and label */
internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Close, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color(TPColor.DEFAULT_TAB_ICON_COLOR.value))
    Text(text = stringResource(com.fennoria.common.R.string.common_cancel), modifier = Modifier.padding(4.dp), style = TextStyle(fontSize = 14.sp), textAlign = TextAlign.Center)
}

/* Save button content: icon and label */
internal val saveButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color(TPColor.DEFAULT_TAB_ICON_COLOR.value))
    Text(text = stringResource(com.fennoria.public_resource.R.string.profile_edit_save_button), modifier = Modifier.padding(4.dp), style = TextStyle(fontSize = 14.sp), textAlign = TextAlign.Center)
}

/* Banner image button content: icon and label */
internal val bannerImageButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Image, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color(TPColor.DEFAULT_TAB_ICON_COLOR.value))
    Text(text = stringResource(com.fennoria.public_resource.R.string.profile_edit_banner_image_button), modifier = Modifier.padding(4.dp).weight(1.0f), style = TextStyle(fontSize = 14.sp), textAlign = TextAlign.Center)
}
