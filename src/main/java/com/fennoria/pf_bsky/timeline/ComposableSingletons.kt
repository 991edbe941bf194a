package com.fennoria.pf_bsky.timeline

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// ボタンの "OK" ラベル
internal val okButtonLabel: @Composable RowScope.() -> Unit = {
    Text("OK")
}
