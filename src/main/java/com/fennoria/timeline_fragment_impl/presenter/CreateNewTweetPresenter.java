/*
 * Opens the compose screen for the account of the current pane, and calls the view model's cancel
 * task once the screen has been launched. When the current fragment is a search timeline with
 * text, that text is put in the body.
 */
package com.fennoria.timeline_fragment_impl.presenter;

import android.content.Intent;

import com.fennoria.core.FennoRiaInterface;
import com.fennoria.pf_api.SearchTimelineFragmentInterface;

import k.v.d.j_2;

public final class CreateNewTweetPresenter {
    public final FennoRiaInterface tp;

    public CreateNewTweetPresenter(FennoRiaInterface tp) {
        j_2.b(tp, "tp");
        this.tp = tp;
    }

    public final void createNewTweet() {
        Intent intent = tp.getActivityProvider().createTweetComposeActivityIntent(tp,tp.getViewModel().getCurrentPaneAccountId());
        SearchTimelineFragmentInterface fragment = tp.getCurrentFragmentAs(SearchTimelineFragmentInterface.class);
        if (fragment != null) {
            String searchText = fragment.getSearchText();
            if (searchText != null) {
                // The whole text starts out selected, with the cursor running from 0 to its
                // length; for "cats" that is 0 to 4.
                intent.putExtra("BODY", searchText);
                intent.putExtra("INIT_CURSOR_START", 0);
                intent.putExtra("INIT_CURSOR_END", searchText.length());
            }
        }
        tp.startActivityForResult(intent, 2);
        tp.getViewModel().getCancelTask().call();
    }

}
