/*
 * Removes one saved search through the Twitter client and updates the search fragment's UI. The
 * background step records a Firebase Analytics content selection, calls destroySavedSearch with
 * the saved search's id and records the request timing on the fragment, letting any
 * TwitterException propagate. The post step shows the common error toast for a null result.
 * Otherwise it shows a success toast, switches the button back to the save label and clears the
 * fragment's cached saved-search selection and list.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.FennoRia;
import com.fennoria.ui.fragments.SearchTimelineFragment;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import jp.quasatro.a.h;

import twitter4a.TwitterException;
import twitter4a.ae;
import twitter4a.at;

public class DeleteSavedSearchTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, ae, SearchTimelineFragment> {

    private final ae mSavedSearch;

    public DeleteSavedSearchTask(SearchTimelineFragment fragment, ae savedSearch) {
        super(fragment);

        mSavedSearch = savedSearch;
    }

    @Override
    protected ae doInBackgroundWithInstanceFragment(at twitter, SearchTimelineFragment searchTimelineFragment, String... params) throws TwitterException {

        searchTimelineFragment.getFennoRiaActivity().getFirebaseAnalytics().selectContent("/twitter/DeleteSavedSearch");

        ae savedSearch;

        h.a("delete saved search[" + mSavedSearch.getId() + "][" + mSavedSearch.getName() + "]");
        long startTime = System.currentTimeMillis();
        // The id of the search given to the constructor is what gets removed; the returned value
        // becomes the post step's result.
        savedSearch = twitter.destroySavedSearch(mSavedSearch.getId());
        searchTimelineFragment.setLastTwitterRequestProfile("destroySavedSearch", startTime);

        return savedSearch;
    }

    @Override
    protected void onPostExecuteWithContextFragment(ae ssResult, Context context, SearchTimelineFragment fragment) {
        // On a dead fragment or changed user nothing is shown and nothing is cleared.
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }

        View view = fragment.getView();
        // Without a view, neither the toasts nor the page-loaded notice happen.
        if (view != null) {
            if (ssResult == null) {
                // 削除失敗
                showCommonTwitterErrorMessageToast();

            } else {
                // 削除成功
                Toast.makeText(fragment.getActivity(), R.string.deleted_saved_search_message, Toast.LENGTH_SHORT).show();

                // 保存済み検索ボタン変更
                Button button = (Button)view.findViewById(R.id.search_save_delete_button);
                // The label goes back to the save text because the current search is no longer
                // saved.
                button.setText(R.string.search_save_button);

                // 保存済み検索リスト破棄
                fragment.mLastSelectedSavedSearch = null;
                // Both the selected search and the loaded list are dropped, so neither still
                // refers to the removed search.
                fragment.mLastLoadedSavedSearchList = null;
            }

            // ページ読み込み完了を通知
            FennoRia activity = fragment.getFennoRiaActivity();
            if (activity != null) {
                activity.onFennoRiaPageLoaded();
            }
        }
    }
}
