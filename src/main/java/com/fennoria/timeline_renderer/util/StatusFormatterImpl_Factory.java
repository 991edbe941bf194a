/*
 * Dagger factory for StatusFormatterImpl. get() takes an EmojiHelperInterface from the stored
 * provider on every call and passes it to newInstance, so each call yields a new formatter. The
 * static create and newInstance let wiring code build the factory or the formatter directly.
 */
package com.fennoria.timeline_renderer.util;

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

  public static StatusFormatterImpl newInstance(EmojiHelperInterface emojiHelper) {
    return new StatusFormatterImpl(emojiHelper);
  }
}
