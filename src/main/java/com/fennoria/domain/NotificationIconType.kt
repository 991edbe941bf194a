/*
 * Distinguishes the NewTweet notification icon from the Others icon.
 */
package com.fennoria.domain

enum class NotificationIconType {
    NewTweet,
    Others,
}
