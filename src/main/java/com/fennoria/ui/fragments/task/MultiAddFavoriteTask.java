/*
 * Favorites each given status id in order on a background thread, pausing 1.1 seconds after each
 * call and publishing progress to a dialog opened before the run. Every non-null response is saved
 * through the fragment and collected; the list goes back to the UI thread, where matching status
 * rows in the fragment's list are replaced and the adapter refreshed. A TwitterException stops the
 * loop, records rate-limit status and is rethrown.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.os.SystemClock;
import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.FennoRia;
import com.fennoria.domain.MenuAction;
import com.fennoria.core.data.ListData;
import com.fennoria.core.data.StatusListData;
import com.fennoria.core.util.FavLikeSelector;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import java.util.ArrayList;

import jp.quasatro.a.h;

import twitter4a.TwitterException;
import twitter4a.ah;
import twitter4a.at;

/**
 * 複数連続ふぁぼタスク（順次呼び出すのみ）
 */
public class MultiAddFavoriteTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Integer, ArrayList<ah>, TimelineFragment> {
    /**
     * Stored as given and processed in array order.
     */
    private final long[] mIds;

    public MultiAddFavoriteTask(TimelineFragment fragment, long[] ids) {
        super(fragment);
        mIds = ids;
    }

    @Override
    protected ArrayList<ah> doInBackgroundWithInstanceFragment(at twitter, TimelineFragment fragment, String... strings) throws TwitterException {
        try {
            fragment.getFennoRiaActivity().getFirebaseAnalytics().selectContent("/twitter/MultiAddFavorite");

            // call api
            long apiBeginMsec = System.currentTimeMillis();
            ArrayList<ah> statusArrayList = new ArrayList<ah>();
            // The pause follows every call, the last too, so three ids take at least 3.3 seconds;
            // an exception mid-loop stops the rest, though earlier favorites are already saved to
            // the database.
            for (int i = 0; i < mIds.length; ++i) {
                final long targetStatusId = mIds[i];
                // Reports the index before each call, so three ids show 0/3, 1/3, 2/3 and then 3/3
                // once the loop ends.
                publishProgress(i, mIds.length);
                h.a("MultiAddFavoriteTask: createFavorite(" + targetStatusId + ")");
                ah status = twitter.createFavorite(targetStatusId);
                SystemClock.sleep(1100);    // wait 1.1sec
                // A null response is neither saved nor returned, so its row is left unchanged.
                if (status != null) {
                    // save to db
                    fragment.saveToDatabaseForCommonAction(fragment.getActivity(), status, MenuAction.AddFavorite);
                    statusArrayList.add(status);
                }
            }
            fragment.setLastTwitterRequestProfile("multiCreateFavorite", apiBeginMsec);
            publishProgress(mIds.length, mIds.length);
            return statusArrayList;
        } catch (TwitterException e) {
            // update request status
            fragment.setLastRateLimitStatus(e.getRateLimitStatus());

            throw e;
        }
    }

    @Override
    protected void onPostExecuteWithContextFragment(ArrayList<ah> statusArrayList, Context context, TimelineFragment fragment) {
        // Closed before the guard so the dialog goes away even when the fragment is gone or the
        // task was replaced.
        myCloseProgressDialog();

        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
        } else if (fragment.unsetCurrentTask(this) == false) {
		    // already canceled
        } else {
            // Only null shows the error toast; an empty list still shows the completion message.
            if (statusArrayList == null) {
                showCommonTwitterErrorMessageToast();
            } else {
                // 完了メッセージ表示
                if (context != null) {
                    Toast.makeText(
                            context,
                            FavLikeSelector.favOrLike(R.string.created_favorite_message_favorite),
                            Toast.LENGTH_SHORT).show();
                }

                // リストに反映
                int size = fragment.mStatusList.size();
                // Every STATUS row is compared with every returned status, size times results in
                // all; a match is replaced by a new StatusListData built from the response.
                for (int i = 0; i < size; ++i) {
                    ListData statusListData = fragment.mStatusList.get(i);
                    if (statusListData.type != ListData.Type.STATUS) {
                        continue;
                    }

                    final long targetId = statusListData.getId();
                    for (ah statusResponse : statusArrayList) {
                        if (targetId == statusResponse.getId()) {
                            // 反映する
                            StatusListData item = new StatusListData(statusResponse.getId(), statusResponse);
                            fragment.mStatusList.set(i, item);
                        }
                    }
                }
                // The list is updated even with no adapter; only the refresh is skipped.
                if (fragment.mAdapter != null) {
                    fragment.mAdapter.notifyDataSetChanged();
                }
            }

            FennoRia fennoRia = fragment.getFennoRiaActivity();
            if (fennoRia != null) {
                fennoRia.onFennoRiaPageLoaded();
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        myShowProgressDialog(mContextRef.get(), "Sending...");
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        // values[0] is the count done and values[1] the total, as published from the loop.
        if (mDialog != null) {
            mDialog.setMessage("Sending...[" + values[0] + "/" + values[1] + "]");
        }
    }
}
