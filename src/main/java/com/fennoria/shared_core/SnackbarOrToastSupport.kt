package com.fennoria.shared_core

/**
 * A screen that can show a snackbar (with the app icon); error messages fall back to a dialog or
 * Toast on other contexts.
 */
interface SnackbarOrToastSupport {
    fun showSnackbarWithLauncherIcon(message: CharSequence, actionText: String, action: () -> Unit)
}
