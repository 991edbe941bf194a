/*
 * Shows Twitter API rate-limit dialogs. show() lists the minutes until reset and the
 * remaining/limit counts from one RateLimitStatus, followed by a third "Show Details" row.
 * Choosing that row starts an async request for the full endpoint map.
 * showApiRateLimitDetails(Map) then builds one icon row per fixed endpoint through addApiInfo.
 * show() and addApiInfo compute minutes the same way: seconds until reset, floored to whole
 * minutes and clamped at 0.
 */
package com.fennoria.presenter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;

import com.b.a.a.a.d_2;
import com.b.a.a.a.e_2;
import com.fennoria.R;
import com.fennoria.FennoRia;
import com.fennoria.core.util.FavLikeSelector;
import com.fennoria.core.util.IconAlertDialogUtil;
import com.fennoria.core.util.IconItem;
import com.fennoria.core.util.IconUtil;
import com.fennoria.core.util.MyTwitterAsyncTask;
import com.fennoria.util.AccountUtil;

import java.util.ArrayList;
import java.util.Map;

import jp.quasatro.ui.DialogHelper;
import jp.quasatro.util.AppLog;

import twitter4a.RateLimitStatus;
import twitter4a.Twitter;
import twitter4a.TwitterException;

public class ShowApiRateLimitPresenter {
    private final FennoRia tp;

    public ShowApiRateLimitPresenter(FennoRia tp) {
        this.tp = tp;
    }

    /**
     * 指定のAPIの情報をアイテムリストに追加する
     *
     * @param icons   追加先のアイテムリスト
     * @param status  ステータス
     * @param labelId ラベルのリソースID
     * @param icon    アイコン
     */
    private void addApiInfo(ArrayList<IconItem> icons, RateLimitStatus status, int labelId, d_2 icon) {
        // The reset time is in epoch seconds, so current millis are divided by 1000 first. For
        // example, a reset 1000 s ahead gives 1000 / 60 = 16 min by integer division. A reset that
        // has already passed gives 0 rather than a negative count.
        long sec3 = status.getResetTimeInSeconds() - System.currentTimeMillis() / 1000;
        if (sec3 >= 0) {
            sec3 /= 60;
        } else {
            sec3 = 0;
        }

        // Row text has the form "label : remaining/limit (Nmin)", e.g. a label with 12 of 15 calls
        // left and 3 minutes to reset reads "label : 12/15 (3min)".
        String label = tp.getString(labelId) + " : " + status.getRemaining() + "/" + status.getLimit() + " (" + sec3 + "min)";
        icons.add(IconUtil.createIconItem(tp, label, icon));
    }

    public void show(RateLimitStatus status) {
        DialogHelper.Builder builder = new DialogHelper.Builder(tp);
        builder.setTitle("Twitter API Rate Limit");

        ArrayList<CharSequence> list = new ArrayList<CharSequence>();

        // Same floor-to-minutes and clamp-at-zero rule as addApiInfo.
        long sec = status.getResetTimeInSeconds() - System.currentTimeMillis() / 1000;
        if (sec >= 0) {
            sec /= 60;
        } else {
            sec = 0;
        }
        list.add("Reset until: approx. " + sec + " [min]");

        list.add("Remain: " + status.getRemaining() + "/" + status.getLimit());

        // This row must stay third, because the click listener below reacts only to index 2.
        list.add("Show Details");


        builder.setItems(list.toArray(new CharSequence[list.size()]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Indexes 0 and 1 are information rows and trigger nothing.
                switch (which) {
                    case 2:
                        showApiRateLimitDetails();
                        break;
                }
            }
        });

        builder.setPositiveButton(R.string.common_ok, null);
        DialogHelper dialog = builder.create();
        dialog.show();
    }

    /**
     * API Limit 取得
     */
    protected void showApiRateLimitDetails() {
        // onPreExecute opens a progress dialog, doInBackground performs the request, and
        // onPostExecuteWithContext closes that dialog before reporting success or failure.
        new MyTwitterAsyncTask<Void, Void, Map<String, RateLimitStatus>>(tp) {

            @Override
            protected Map<String, RateLimitStatus> doInBackground(Void... params) {
                Twitter tw = AccountUtil.getTwitterInstance(mContextRef.get());
                try {
                    // ステータス一覧取得
                    return tw.getRateLimitStatus();
                } catch (TwitterException e) {
                    AppLog.error(e);
                    // Stored so the shared error toast can describe the failure; the null return
                    // is the failure signal checked in onPostExecuteWithContext.
                    mTwitterException = e;
                    return null;
                }
            }

            @Override
            protected void onPostExecuteWithContext(Map<String, RateLimitStatus> status, Context context) {
                myCloseProgressDialog();
                if (status == null) {
                    // 失敗

                    // エラー情報
                    showCommonTwitterErrorMessageToast();

                } else {
                    // 成功

                    // API Limit情報
                    showApiRateLimitDetails(status);
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                myShowProgressDialog(mContextRef.get(), "Loading...");
            }
        }.parallelExecute();
    }

    /**
     * Builds rows only for the endpoint paths listed below, in that order; other entries of the
     * map appear only in the debug log.
     */
    protected void showApiRateLimitDetails(Map<String, RateLimitStatus> status) {
        DialogHelper.Builder builder = new DialogHelper.Builder(tp);
        builder.setTitle("API Limits : Limit (Reset until)");

        ArrayList<IconItem> icons = new ArrayList<IconItem>();

        d_2 defaultIcon = com.b.a.a.a.a_2.LIST;

        // debug
        for (Map.Entry<String, RateLimitStatus> item : status.entrySet()) {
            AppLog.debug("rate limit: " + item.getKey() + " => " + item.getValue());
        }

        addApiInfo(icons, status.get("/statuses/home_timeline"), R.string.pane_name_timeline, defaultIcon);
        addApiInfo(icons, status.get("/statuses/mentions_timeline"), R.string.pane_name_reply, e_2.AT);
        addApiInfo(icons, status.get("/statuses/user_timeline"), R.string.pane_name_mytweet, defaultIcon);
        addApiInfo(icons, status.get("/statuses/show/:id"), R.string.pane_name_conversation, defaultIcon);
        addApiInfo(icons, status.get("/statuses/retweets_of_me"), R.string.pane_name_rt_of_me, com.b.a.a.a.a_2.RETWEET);
        // Both the label and the icon follow the favorite/like choice made by FavLikeSelector.
        addApiInfo(icons, status.get("/favorites/list"), FavLikeSelector.favOrLike(R.string.pane_name_favorite_favorite), FavLikeSelector.getLikeIcon());
        addApiInfo(icons, status.get("/lists/list"), R.string.pane_name_lists, com.b.a.a.a.a_2.NUMBERED_LIST);
        addApiInfo(icons, status.get("/search/tweets"), R.string.pane_name_search, com.b.a.a.a.a_2.SEARCH);
        addApiInfo(icons, status.get("/trends/place"), R.string.pane_name_trend, com.b.a.a.a.a_2.LINE_GRAPH);


        builder.setAdapter(IconAlertDialogUtil.createAdapter(tp, icons), null);

        builder.setPositiveButton(R.string.common_ok, null);
        // BadTokenException is thrown when the window the dialog attaches to is no longer valid,
        // e.g. the activity finished while the request ran; it is logged instead of crashing the
        // app.
        try {
            builder.show();
        } catch (WindowManager.BadTokenException e) {
            AppLog.error(e);
        }
    }
}
