/*
 * Picks which MuteConfig list an operation works on.
 */
package com.fennoria.domain

enum class MuteType {
    Word,
    App,
    User,
}
