/*
 * Helpers for storing fetched direct-message events. The two gather methods turn messages and
 * users into their raw JSON strings. saveToDatabase takes both the objects and those JSON lists,
 * writes the message records for the tab, then writes the raw JSON for messages and users.
 */
package com.fennoria.timeline_fragment_impl.message.usecase;

import com.fennoria.domain.AccountId;
import com.fennoria.domain.TabKey;
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment;

import java.util.ArrayList;
import java.util.Iterator;

import jp.quasatro.util.MyLog;

import k.v.d.j_2;

import twitter4j.DirectMessage;
import twitter4j.DirectMessageList;
import twitter4j.ResponseList;
import twitter4j.TwitterObjectFactory;
import twitter4j.User;

public final class MessageEventUtil {
    public static final MessageEventUtil INSTANCE = new MessageEventUtil();

    /**
     * Keeps the list order, one string per message; each string is the raw JSON that
     * TwitterObjectFactory holds for that object.
     */
    public final ArrayList<String> gatherDMEventJsonList(DirectMessageList dmList) {
        j_2.b(dmList, "dmList");
        ArrayList<String> arrayList = new ArrayList<>();
        Iterator it = dmList.iterator();
        while (it.hasNext()) {
            arrayList.add(TwitterObjectFactory.getRawJSON((DirectMessage) it.next()));
        }
        return arrayList;
    }

    /**
     * A null user list gives an empty list rather than an error.
     */
    public final ArrayList<String> gatherUserJsonList(ResponseList<User> responseList) {
        ArrayList<String> arrayList = new ArrayList<>();
        if (responseList != null) {
            Iterator it = responseList.iterator();
            while (it.hasNext()) {
                arrayList.add(TwitterObjectFactory.getRawJSON((User) it.next()));
            }
        }
        return arrayList;
    }

    /**
     * Returns the number of message records saved: 0 when the fragment is dead or the message list
     * is null; the raw-JSON count is only logged.
     */
    public final int saveToDatabase(TimelineFragment timelineFragment, TabKey tabKey, long tabId, DirectMessageList dmList,
                                      ArrayList<String> dmJsonList, ResponseList<User> userList, ArrayList<String> userJsonList) {
        j_2.b(timelineFragment, "f");
        j_2.b(dmJsonList, "dmJsonList");
        j_2.b(userJsonList, "userJsonList");
        long currentTimeMillis = System.currentTimeMillis();
        if (!timelineFragment.isFragmentAlive()) {
            return 0;
        }
        int i = 0;
        AccountId tabAccountUserId = timelineFragment.getTabAccountUserId();
        if (dmList != null) {
            i = timelineFragment.getMessageRepository().saveDMEventTabRecords(tabId, dmList, tabAccountUserId);
            MyLog.ddWithElapsedTime("saved(meta) [" + tabKey + "] tabid=[" + tabId + "]" + "[" + i + "records] elapsed[{elapsed}ms]", currentTimeMillis);
        }
        long currentTimeMillis2 = System.currentTimeMillis();
        // Unlike the record save, this runs even when the message list is null, so user JSON can
        // still be stored.
        int saveDMEventRawJson = timelineFragment.getRawDataRepository().saveDMEventRawJson(dmList, dmJsonList, userList, userJsonList);
        MyLog.ddWithElapsedTime("saved(json) [" + tabKey + "] tabid=[" + tabId + "]" + "[" + saveDMEventRawJson + "records] elapsed[{elapsed}ms]", currentTimeMillis2);
        return i;
    }
}
