/*
 * Supplies the emoji helper, constructing a new EmojiHelperImpl on every call without module
 * state.
 */
package com.fennoria.di;

import com.fennoria.emoji_api.EmojiHelperInterface;
import com.fennoria.emoji.EmojiHelperImpl;

public final class EmojiModule {

    public final EmojiHelperInterface provideEmojiHelper() {
        return new EmojiHelperImpl();
    }
}
