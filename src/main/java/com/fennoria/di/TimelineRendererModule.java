package com.fennoria.di;

import com.fennoria.emoji.EmojiHelperImpl;
import com.fennoria.timeline_renderer_api.StatusFormatterInterface;
import com.fennoria.timeline_renderer_api.TimelineAdapterProvider;
import com.fennoria.timeline_renderer_impl.TimelineAdapterProviderImpl;
// Left out (older copy): import com.fennoria.timeline_renderer_impl.util.StatusFormatterImpl;

public final class TimelineRendererModule {
    // Left out with StatusFormatterImpl (older than timeline_renderer_impl.util.StatusFormatter):
    // public final StatusFormatterInterface provideStatusFormatterInterface() {
    //     // Each formatter gets its own EmojiHelperImpl built here; formatters share no emoji helper
    //     // with each other.
    //     return new StatusFormatterImpl(new EmojiHelperImpl());
    // }

    public final TimelineAdapterProvider provideTimelineAdapterProvider() {
        return new TimelineAdapterProviderImpl();
    }
}
