/*
 * Loads the account's saved searches behind a progress dialog, sorts them newest first by id and
 * gives them to the SearchTimelineFragment as a selection menu. The dialog opens in onPreExecute
 * and closes at the start of the post step, whether or not the fragment is still alive. An empty
 * result leaves the fragment unchanged. The page-loaded callback runs for any live fragment whose
 * activity is present, even after a failure.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;

import com.fennoria.FennoRia;
import com.fennoria.ui.fragments.SearchTimelineFragment;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import java.util.Collections;
import java.util.Comparator;

import twitter4a.TwitterException;
import twitter4a.ad;
import twitter4a.ae;
import twitter4a.at;

public class SavedSearchLoadTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, ad<ae>, SearchTimelineFragment> {

    public SavedSearchLoadTask(SearchTimelineFragment fragment) {
        super(fragment);
    }

    @Override
    protected void onPreExecute() {
        myShowProgressDialog(mContextRef.get(), "Loading...");
        super.onPreExecute();
    }

    @Override
    protected ad<ae> doInBackgroundWithInstanceFragment(at twitter, SearchTimelineFragment fragment, String... strings) throws
            TwitterException {
        long start = System.currentTimeMillis();
        ad<ae> list = twitter.getSavedSearches();
        fragment.setLastTwitterRequestProfile("getSavedSearches", start);
        return list;
    }

    @Override
    protected void onPostExecuteWithContextFragment(ad<ae> result, Context context, SearchTimelineFragment fragment) {
        myCloseProgressDialog();
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this) == false) {
            if (result == null) {
                showCommonTwitterErrorMessageToast();
            } else {
                // 取得したデータをユーザに公開する
                if (result.size() > 0) {
                    // ソート（大きいID=新しいものを先頭にする）
                    Collections.sort(result, new Comparator<ae>() {
                        @Override
                        public int compare(ae lhs, ae rhs) {
                            // The long difference is clamped to the int range before the cast, so
                            // a large gap cannot wrap to the wrong sign. Example: rhs 5 and lhs 3
                            // give 2, which puts lhs after rhs, so higher ids come first.
                            long diff = rhs.getId() - lhs.getId();
                            if (diff < Integer.MIN_VALUE) {
                                return Integer.MIN_VALUE;
                            } else if (diff > Integer.MAX_VALUE) {
                                return Integer.MAX_VALUE;
                            }
                            return (int) diff;
                        }
                    });

                    // Stored only when the list is not empty.
                    fragment.mLastLoadedSavedSearchList = result;

                    fragment.showSearchSelectMenu(result);
                }
            }

            // Reached after a failure as well as after a success.
            FennoRia fennoRia = fragment.getFennoRiaActivity();
            if (fennoRia != null) {
                fennoRia.onFennoRiaPageLoaded();
            }
        }
    }
}
