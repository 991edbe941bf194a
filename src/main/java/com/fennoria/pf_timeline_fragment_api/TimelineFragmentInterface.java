/*
 * Declares what a timeline fragment offers its callers: a non-null view model, the position of a
 * given row View, and URL tap callbacks tagged with an int status ID. It also reports search,
 * retweet, mute, poll and scrolling state, and takes update requests either for one position or as
 * old and new complementary-data maps keyed by long.
 */
package com.fennoria.pf_timeline_fragment_api;

import android.util.LongSparseArray;
import android.view.View;

import androidx.annotation.NonNull;

import twitter4j.TweetComplementaryData;

public interface TimelineFragmentInterface {

    @NonNull TimelineFragmentViewModel getViewModel();
    int currentPosition(@NonNull View view);
    void onTextViewLongTapURL(String selectedText, int statusId);
    void onTextViewSingleTapURL(String selectedText, int statusId);
    void reloadStatusList();
    void restoreScrollPosition();
    void disableRetweets(boolean isDisable);
    void disableMute(boolean isDisable);
    boolean isRetweetDisabled();
    boolean isMuteEnabled();
    String getSearchText();

    boolean isSearchAndEmptyEdit();

    boolean isVisibleFloatingCommandButton();

    boolean isShowPollsProgressResult(long statusId);

    boolean isFastScrolling();

    void notifyItemChangedDirect(int position);

    void notifyWithComplementaryMap(
            LongSparseArray<TweetComplementaryData> oldComplementaryMap,
            LongSparseArray<TweetComplementaryData> newComplementaryMap
    );
}
