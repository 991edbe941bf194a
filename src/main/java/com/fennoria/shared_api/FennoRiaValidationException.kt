package com.fennoria.shared_api

/**
 * A value the user entered is not valid (an empty title...); the message is shown to the user.
 */
class FennoRiaValidationException(message: String) : Exception(message)
