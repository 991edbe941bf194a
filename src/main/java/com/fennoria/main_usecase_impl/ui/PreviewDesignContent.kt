package com.fennoria.main_usecase_impl.ui

import androidx.compose.runtime.Composable

// Empty composable content
internal val lambda1: @Composable () -> Unit = {}
