package com.fennoria.shared_core

/**
 * Stands in for the decryption of the keys the key server hands out. No decoding is done in this
 * build (the key server can't be had either): decrypting fails, so callers take their error path.
 */
object CryptUtil {
    fun decrypt(encrypted: String, password: String): String {
        throw UnsupportedOperationException("no decryption in this build")
    }
}
