/*
 * Builds a log line, so that 64 and 32 give "onSuccess -> drawable[64, 32]".
 */
package com.fennoria.pf_fediverse.mky_profile

internal class OnSuccessLog(
    private val width: Int,
    private val height: Int
) : (() -> String) {
    override fun invoke(): String {
        return "onSuccess -> drawable[${width}, $height]"
    }
}
