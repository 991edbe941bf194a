package com.fennoria.emoji_api

/**
 * The name the newer modules use for the emoji helper.
 */
typealias EmojiHelper = EmojiHelperInterface
