/*
 * Wraps EmojiModule.provideEmojiHelper as a Dagger Factory. get passes the stored module to the
 * static helper, which calls it and rejects a null result.
 */
package com.fennoria.di;

import com.fennoria.emoji_api.EmojiHelperInterface;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class EmojiModule_ProvideEmojiHelperFactory implements Factory<EmojiHelperInterface> {
  public final EmojiModule module;

  public EmojiModule_ProvideEmojiHelperFactory(EmojiModule module) {
    this.module = module;
  }

  @Override
  public EmojiHelperInterface get() {
    return provideEmojiHelper(module);
  }

  public static EmojiModule_ProvideEmojiHelperFactory create(EmojiModule module) {
    return new EmojiModule_ProvideEmojiHelperFactory(module);
  }

  public static EmojiHelperInterface provideEmojiHelper(EmojiModule instance) {
    // Throws with this message on a null result. The module creates a new EmojiHelperImpl each
    // call, so every get returns a distinct helper.
    return Preconditions.checkNotNull(instance.provideEmojiHelper(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
