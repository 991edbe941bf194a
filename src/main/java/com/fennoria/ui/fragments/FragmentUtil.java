/*
 * Static helpers that pull the tweet-like object out of a list row. getActualStatusFromListData
 * answers only for STATUS rows and returns the original status when the row holds a retweet.
 * getEntitySupportFromListData also covers user rows, through the user's status, and the three DM
 * row kinds; any other row type yields null.
 */
package com.fennoria.ui.fragments;

import android.app.Activity;
import android.content.Context;

import com.fennoria.core.data.DMListData;
import com.fennoria.core.data.ListData;
import com.fennoria.core.data.StatusListData;
import com.fennoria.core.data.ThreadData;
import com.fennoria.core.data.ThreadListData;
import com.fennoria.core.data.UserListData;

import twitter4a.EntitySupport;
import twitter4a.Status;

public class FragmentUtil {
    /**
     * ListData から Status を取り出す
     * <p>
     *     DMの場合はnullを返す
     */
    public static Status getActualStatusFromListData(ListData listData, Context context) {
        if (listData == null) return null;
        // The type check must come before the cast through as(). DM, user and other row types
        // return null here.
        if (listData.type != ListData.Type.STATUS) return null; // ここが StatusListData 以外ならスルーする

        // Statusを取得する（リツイートの場合は実体を返す）
        StatusListData statusListData = listData.as(StatusListData.class);

        // A row whose status cannot be resolved yields null.
        final Status status = statusListData.getStatus(context);
        if (status == null) return null;

        Status actualStatus;
        if (status.isRetweet()) {
            // リツイートに対する操作は実体に対して行う
            actualStatus = status.getRetweetedStatus();
        } else {
            actualStatus = status;
        }

        return actualStatus;
    }

    public static EntitySupport getEntitySupportFromListData(Activity activity, ListData listData) {
        // DMもツイートと同様に扱う

        EntitySupport currentTweet = null;

        // The listData argument is dereferenced here with no null check, so callers must pass a
        // non-null row.
        switch (listData.type) {
            case STATUS: {
                StatusListData statusListData = (StatusListData) listData;
                Status status = statusListData.getStatus(activity);
                // An unresolvable status leaves the result null.
                if (status == null) break;

                currentTweet = status;
                // For retweets the original status is returned, as in getActualStatusFromListData.
                if (status.isRetweet()) {
                    // リツイートに対する操作は実体に対して行う
                    currentTweet = status.getRetweetedStatus();
                }
                break;
            }

            case USER: {
                UserListData userListData = (UserListData) listData;
                currentTweet = userListData.user.getStatus();
                break;
            }

            case DM: {
                DMListData dmListData = (DMListData)listData;
                currentTweet = dmListData.getDM(activity);
                break;
            }
            case DM_THREAD_DATA: {
                ThreadData threadData = (ThreadData)listData;
                currentTweet = threadData.getDM(activity);
                break;
            }
            case DM_THREAD_LIST: {
                ThreadListData threadData = (ThreadListData)listData;
                currentTweet = threadData.getDM(activity);
                break;
            }
            // Loader rows, spacers and other types return null.
            default:
                break;
        }
        return currentTweet;
    }

}
