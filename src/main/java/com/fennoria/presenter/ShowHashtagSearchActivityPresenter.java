/*
 * Opens the app's search screen for a hashtag under the pane's account, passing "#tag" as
 * `TARGET_DATA`. After starting the screen, it records the bare tag as a recent hashtag.
 */
package com.fennoria.presenter;

import android.content.Intent;

import com.fennoria.FennoRia;
import com.fennoria.ui.fragments.TimelineFragment;

public final class ShowHashtagSearchActivityPresenter {
    public final TimelineFragment f;

    public ShowHashtagSearchActivityPresenter(TimelineFragment fragment) {
        f = fragment;
    }

    /**
     * The intent is started before the tag is recorded, and both happen on every call.
     */
    public final void showHashtagSearchActivity(String hashtag) {
        Intent searchIntent = FennoRia.createIntent(f.getActivity(),
                9, f.mPaneInfo.getAccountId());
        searchIntent.putExtra("TARGET_DATA", "#" + hashtag);
        f.startActivity(searchIntent);

        f.addRecentHashtag(hashtag);
    }
}
