package com.fennoria.core_compose

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay

/**
 * A Box that first shows placeholderContent and, delayMillis after it enters the composition,
 * its content instead (the rows' user icons load their images after the row is laid out).
 */
@Composable
fun LazyBox(
    delayMillis: Long,
    placeholderContent: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    var showContent by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        delay(delayMillis)
        showContent = true
    }
    Box {
        if (showContent) {
            content()
        } else {
            placeholderContent()
        }
    }
}
