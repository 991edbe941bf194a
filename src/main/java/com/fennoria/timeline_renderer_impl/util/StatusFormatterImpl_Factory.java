/*
 * Dagger factory for StatusFormatterImpl. Each get call pulls an emoji helper from the held
 * provider and passes it to newInstance, so every call builds a new formatter.
 */
package com.fennoria.timeline_renderer_impl.util;

import com.fennoria.emoji_api.EmojiHelperInterface;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class StatusFormatterImpl_Factory implements Factory<StatusFormatterImpl> {
  public final Provider<EmojiHelperInterface> emojiHelperProvider;

  public StatusFormatterImpl_Factory(Provider<EmojiHelperInterface> emojiHelperProvider) {
    this.emojiHelperProvider = emojiHelperProvider;
  }

  @Override
  public StatusFormatterImpl get() {
    return newInstance(emojiHelperProvider.get());
  }

  public static StatusFormatterImpl_Factory create(
      Provider<EmojiHelperInterface> emojiHelperProvider) {
    return new StatusFormatterImpl_Factory(emojiHelperProvider);
  }

  /**
   * Builds a formatter directly when a helper is already at hand, with no provider involved.
   */
  public static StatusFormatterImpl newInstance(EmojiHelperInterface emojiHelper) {
    return new StatusFormatterImpl(emojiHelper);
  }
}
