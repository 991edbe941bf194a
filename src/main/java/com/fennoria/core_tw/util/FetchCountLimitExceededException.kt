/*
 * A plain Exception subclass that carries only a message.
 */
package com.fennoria.core_tw.util

class FetchCountLimitExceededException(message: String) : Exception(message)
