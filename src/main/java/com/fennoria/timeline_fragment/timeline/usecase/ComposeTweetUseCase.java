/*
 * Builds compose intents for the fragment's pane account and starts the tweet compose screen. The
 * screen can open empty, with a given body, or with a reply mention that returns a result under
 * the caller's request code.
 */
package com.fennoria.timeline_fragment.timeline.usecase;

import android.content.Intent;

import com.fennoria.core.bridge.CoreActivityProvider;
import com.fennoria.core.ui.fragments.MyFragment;

import org.jetbrains.annotations.NotNull;

public final class ComposeTweetUseCase {

    @NotNull public final MyFragment f;

    public ComposeTweetUseCase(@NotNull MyFragment f) {
        this.f = f;
    }

    public final void composeTweet() {
        Intent intent = CoreActivityProvider.INSTANCE.createTweetComposeActivityIntent(this.f.getActivity(), this.f.getPaneAccountId());
        this.f.startActivity(intent);
    }

    public final void composeTweet(@NotNull String body) {
        Intent intent = CoreActivityProvider.INSTANCE.createTweetComposeActivityIntent(this.f.getActivity(), this.f.getPaneAccountId());
        intent.putExtra("BODY", body);
        // Both cursor extras are set to 0 alongside the prefilled body.
        intent.putExtra("INIT_CURSOR_START", 0);
        intent.putExtra("INIT_CURSOR_END", 0);
        this.f.startActivity(intent);
    }

    public final void sendTweet(@NotNull String screenName, int requestCode) {
        Intent composeIntent = CoreActivityProvider.INSTANCE.createTweetComposeActivityIntent(this.f.getActivity(), this.f.getPaneAccountId());
        // For screenName "alice" the body becomes "@alice " with a trailing space after the
        // mention.
        String prefill = "@" + screenName + " ";
        composeIntent.putExtra("BODY", prefill);
        // Unlike composeTweet, this waits for a result under the caller's request code and then
        // cancels the fragment's current task.
        this.f.startActivityForResult(composeIntent, requestCode);

        this.f.doCancelTask();
    }
}
