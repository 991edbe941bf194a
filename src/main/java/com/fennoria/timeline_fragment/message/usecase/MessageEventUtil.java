/*
 * Shared helpers for both DM load tasks: they turn a page of events and its looked-up users into
 * raw JSON lists. They then write tab records and raw JSON through the fragment's repositories.
 * Each JSON list follows the iteration order of its source, so entry i belongs to element i.
 */
package com.fennoria.timeline_fragment.message.usecase;

import com.fennoria.domain.AccountId;
import com.fennoria.domain.TabKey;
import com.fennoria.timeline_fragment.timeline.TimelineFragment;

import java.util.ArrayList;

import jp.quasatro.util.MyLog;

import twitter4j.DirectMessage;
import twitter4j.DirectMessageList;
import twitter4j.ResponseList;
import twitter4j.TwitterObjectFactory;
import twitter4j.User;

public final class MessageEventUtil {
    /**
     * A single shared instance; the class holds no state.
     */
    public final static MessageEventUtil INSTANCE = new MessageEventUtil();

    public final ArrayList<String> gatherDMEventJsonList(DirectMessageList dmList) {
        ArrayList<String> dmJsonList = new ArrayList<>();
        for (DirectMessage dm : dmList) {
            String json = TwitterObjectFactory.getRawJSON(dm);
            dmJsonList.add(json);
        }
        return dmJsonList;
    }

    public final ArrayList<String> gatherUserJsonList(ResponseList<User> userList) {
        ArrayList<String> userJsonList = new ArrayList<>();
        if (userList != null) {
            for (User user : userList) {
                String json = TwitterObjectFactory.getRawJSON(user);
                userJsonList.add(json);
            }
        }
        return userJsonList;
    }

    public final int saveToDatabase(
            TimelineFragment f,
            TabKey tabKey,
            long tabId,
            DirectMessageList dmList,
            ArrayList<String> dmJsonList,
            ResponseList<User> userList,
            ArrayList<String> userJsonList) {
        long startTime = System.currentTimeMillis();

        // A dead fragment saves nothing and reports 0 inserted.
        if (!f.isFragmentAlive()) {
            return 0;
        }

        AccountId tabAccountUserId = f.getTabAccountUserId();

        int insertedCount = 0;
        // A null list skips the record step, but the raw-JSON step below still runs.
        if (dmList != null) {
            // meta
            insertedCount = f.getMessageRepository().saveDMEventTabRecords(tabId, dmList, tabAccountUserId);
            MyLog.ddWithElapsedTime("saved(meta) [" + tabKey + "] tabid=[" + tabId + "][" + insertedCount + "records] elapsed[{elapsed}ms]", startTime);
        }

        // json
        startTime = System.currentTimeMillis();
        int taskCount = f.getRawDataRepository().saveDMEventRawJson(dmList, dmJsonList, userList, userJsonList);
        MyLog.ddWithElapsedTime("saved(json) [" + tabKey + "] tabid=[" + tabId + "][" + taskCount + "records] elapsed[{elapsed}ms]", startTime);

        // Returns only the count from the record step; the raw-JSON count is only logged.
        return insertedCount;
    }
}
