/*
 * Saves the search text as a saved search. On success the post step clears the fragment's cached
 * saved-search list, records the new entry as mLastSelectedSavedSearch and switches the save
 * button to its delete label. When the request fails with error code 172, the background step
 * looks the text up in the cached or freshly fetched list, and a match sets mAlreadySaved and
 * returns null without recording an error. The post step tells these outcomes apart by the null
 * result, mAlreadySaved and the stored error code.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.FennoRia;
import com.fennoria.core.presenter.ShowTwitterExceptionMessagePresenter;
import com.fennoria.core.util.TwitterExceptionToMessageConverter;
import com.fennoria.ui.fragments.SearchTimelineFragment;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import jp.quasatro.a.h;

import twitter4a.TwitterException;
import twitter4a.ae;
import twitter4a.at;

public class CreateSavedSearchTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, ae, SearchTimelineFragment> {

	private final String text;
	private boolean mAlreadySaved = false;

	public CreateSavedSearchTask(final SearchTimelineFragment fragment, final String text) {
		super(fragment);
		this.text = text;
	}

	@Override
	protected ae doInBackgroundWithInstanceFragment(final at twitter, final SearchTimelineFragment fragment, final String... params) {
		// NOT UI thread, CAN call twitter methods
		try {
			fragment.getFennoRiaActivity().getFirebaseAnalytics().selectContent("/twitter/CreateSavedSearch");

			long t = System.currentTimeMillis();
			final ae savedSearch = twitter.createSavedSearch(text);
			fragment.setLastTwitterRequestProfile("createSavedSearch", t);
			return savedSearch;
		} catch (final TwitterException e) {
			// Only error code 172 triggers the lookup for an existing entry.
			if (e.getErrorCode() == 172) {
				// 保存済みかどうかを確認する
				try {
					// 既存チェック
					if (fragment.mLastLoadedSavedSearchList == null) {
						// The list is fetched only when no cached copy exists, and the fetched
						// list is kept on the fragment for later runs.
						fragment.mLastLoadedSavedSearchList = twitter.getSavedSearches();
					}

					for (ae search : fragment.mLastLoadedSavedSearchList) {
						// Matching ignores case; for example, a saved "Java" matches text "java".
						if (search.getName().equalsIgnoreCase(text)) {
							mAlreadySaved = true;
							// 既存データを設定する
							fragment.mLastSelectedSavedSearch = search;
							// 既存データがあるのでエラー扱いにせず、nullを返して処理を中断する
							return null;
						}
					}
				} catch (final Exception ee) {
					// ログ出力のみ
					h.b(ee);
				}
			}
			// Reached when the code is not 172, when no entry matched, or when the lookup itself
			// threw; an inner failure is only logged, and the original exception is the one
			// stored.
			h.b(e);
			// エラーを設定する
			mTwitterException = e;
		}

		// Failures are not rethrown; they come back as null, with either mTwitterException or
		// mAlreadySaved set.
		return null;
	}

	@Override
	protected void onPostExecuteWithContextFragment(final ae savedSearch, final Context context, final SearchTimelineFragment fragment) {
		// UI thread
		if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
			return;
		}

		final View view = fragment.getView();
		// Without a view the button cannot be updated, so this returns before onFennoRiaPageLoaded
		// is called.
		if (view == null) {
			return;
		}

		if (savedSearch == null) {
			// An existing match only relabels the button and shows no message, since the
			// background step already stored that entry in mLastSelectedSavedSearch.
			if (mAlreadySaved) {
				((Button) view.findViewById(R.id.search_save_delete_button)).setText(R.string.search_delete_button);
			} else if (mTwitterException != null && mTwitterException.getErrorCode() == 172) {
				// 保存数が多すぎるときのエラーはメッセージを表示する
				ShowTwitterExceptionMessagePresenter.showErrorMessage(
						context,
						context.getString(R.string.saved_search_capacity_over_message) + TwitterExceptionToMessageConverter.makeTwitterExceptionReadableText(mTwitterException),
						true
				);
			} else {
				// そのほかのエラーは共通のエラーメッセージ
				showCommonTwitterErrorMessageToast();
			}
		} else {
			// This toast uses the fragment's activity rather than the passed context.
			Toast.makeText(fragment.getActivity(), R.string.created_saved_search_message, Toast.LENGTH_LONG).show();
			// リストをクリアして再読み込み対象とする
			fragment.mLastLoadedSavedSearchList = null;
			// 最後の保存・削除データをセットしておく
			fragment.mLastSelectedSavedSearch = savedSearch;
			// UI更新
			((Button) view.findViewById(R.id.search_save_delete_button)).setText(R.string.search_delete_button);
		}

		FennoRia activity = fragment.getFennoRiaActivity();
		if (activity != null) {
			activity.onFennoRiaPageLoaded();
		}
	}
}
