package com.fennoria.shared_api

/**
 * What to show for an error: the service converters turn an exception into one of these Results.
 */
object ExceptionToMessageConverter {

    sealed class Result(val message: CharSequence) {
        class Toast(message: CharSequence) : Result(message)

        class Dialog(message: CharSequence) : Result(message)

        /**
         * The login must be redone.
         */
        class ReauthDialog(message: CharSequence) : Result(message)

        /**
         * Direct messages need a new login with DM permission.
         */
        class DMReauthDialog(message: CharSequence) : Result(message)

        class RTimelineLimitExceededDialog(message: CharSequence) : Result(message)

        /**
         * A short snackbar text whose "More" action opens the full message.
         */
        class SnackbarOrDialog(val snackBarMessage: CharSequence, val fullMessage: CharSequence) : Result(fullMessage)
    }
}
