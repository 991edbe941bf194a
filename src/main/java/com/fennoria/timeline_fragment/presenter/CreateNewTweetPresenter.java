/*
 * Opens the tweet compose screen for the current pane's account, prefilling it from an open search
 * timeline, then starts it for result and calls doCancelTask.
 */
package com.fennoria.timeline_fragment.presenter;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.fennoria.core.FennoRiaInterface;
import com.fennoria.core.bridge.CoreActivityProvider;
import com.fennoria.timeline_fragment.search.SearchTimelineFragment;

public final class CreateNewTweetPresenter {

    @NonNull
    public final FennoRiaInterface tp;

    public CreateNewTweetPresenter(@NonNull FennoRiaInterface tp) {
        this.tp = tp;
    }

    public void createNewTweet() {
        Intent intent = CoreActivityProvider.INSTANCE.createTweetComposeActivityIntent(
            tp, tp.getCurrentPaneAccountId());

        // 初期設定
        SearchTimelineFragment searchTimelineFragment = (SearchTimelineFragment) tp.getCurrentFragmentAs(SearchTimelineFragment.class);
        if (searchTimelineFragment != null) {
            String query = searchTimelineFragment.getSearchText();
            if (query != null) {
                intent.putExtra("BODY", query);
                // Cursor start 0 and end query.length() select the whole query, e.g. "android"
                // gives 0 to 7; a null query, or a current fragment that is not a search timeline,
                // adds none of these extras.
                intent.putExtra("INIT_CURSOR_START", 0);
                intent.putExtra("INIT_CURSOR_END", query.length());
            }
        }

        tp.startActivityForResult(intent, 2);

        tp.doCancelTask();
    }
}
