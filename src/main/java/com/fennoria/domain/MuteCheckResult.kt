/*
 * Only User, App and Word make isHide true; the quote-post results and None do not.
 */
package com.fennoria.domain

enum class MuteCheckResult {
    User,
    App,
    Word,

    QuotePostUserMuted,
    QuotePostWordMuted,

    None, // not muted
    ;

    fun isHide(): Boolean {
        return this == User || this == App || this == Word
    }
}
