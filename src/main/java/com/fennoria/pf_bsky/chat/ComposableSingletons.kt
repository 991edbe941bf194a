package com.fennoria.pf_bsky.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.fennoria.public_resource.R

// Placeholder of the chat input field
internal val writeMessagePlaceholder: @Composable () -> Unit = {
    Text(stringResource(R.string.write_message))
}

// Content of the re-login button in the chat list
internal val reLoginButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.re_login))
}
