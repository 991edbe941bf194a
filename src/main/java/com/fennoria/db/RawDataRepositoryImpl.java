/*
 * Implements RawDataRepository by sending each store operation to either the Realm or the SQLite
 * raw-data store, chosen by DBConfig.useRawDataStoreRealm at the time of each call. Single-item
 * loads go through RawDataUtil to get stored JSON, turn it into twitter4j objects with
 * TwitterObjectFactory, and put statuses and DM events into the shared DBCache caches. Batch
 * status loading fills a caller-supplied LRU cache and picks out one requested status. Parse
 * failures are logged and treated like a missing row, so callers only see null.
 */
package com.fennoria.db;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.collection.LruCache;

import com.fennoria.db.realm.MyRawDataRealm;
import com.fennoria.db.sqlite.MyRawDataSQLite;
import com.fennoria.db_api.DBCache;
import com.fennoria.db_api.DBConfig;
import com.fennoria.db_api.RawDataRepository;
import com.fennoria.db_api.StatusDumpInfo;
import com.fennoria.domain.RowType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.quasatro.util.MyLog;

import twitter4j.DirectMessage;
import twitter4j.DirectMessageList;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.TwitterObjectFactory;
import twitter4j.User;

public final class RawDataRepositoryImpl implements RawDataRepository {

    /**
     * Used by every call to reach whichever store is active.
     */
    public final Context context;

    public RawDataRepositoryImpl(Context context) {

        this.context = context;
    }

    @Override
    public boolean deleteRawJson(RowType rowType) {

        if (DBConfig.useRawDataStoreRealm) {
            return MyRawDataRealm.INSTANCE.deleteRawJson(context, rowType);
        } else {
            return MyRawDataSQLite.INSTANCE.deleteRawJson(context, rowType);
        }
    }

    @Override
    public int getDmUserCount() {
        return RawDataUtil.INSTANCE.countRawJson(context, RowType.DM_USER);
    }

    @Override
    public int getRawDataCountInSQLite() {
        // Always queries the SQLite store, whatever the Realm flag says, passing RowType.INVALID
        // as the row type.
        return MyRawDataSQLite.INSTANCE.countRawJson(context, RowType.INVALID);
    }

    @Override
    public DirectMessage loadDMEvent(long dmEventId) {
        // 1. from db
        String rawJson = loadDMEventJson(dmEventId);
        // A missing row and unparsable JSON both end at the warning below and return null; only a
        // successful parse is cached.
        if (rawJson != null) {
            try {
                DirectMessage dmEvent = TwitterObjectFactory.createDirectMessage(rawJson);
                MyLog.dd("from db[" + dmEventId + "]");

                // put to cache
                DBCache.sDMEventCache.put(dmEventId, dmEvent);
                return dmEvent;
            } catch (Exception e) {
                // パースエラー
                MyLog.e(e);
            }
        }

        MyLog.w("dm not found...[" + dmEventId + "]");
        return null;
    }

    @Override
    public String loadDMEventJson(long dmEventId) {
        return RawDataUtil.INSTANCE.loadRawJson(context, RowType.DM_EVENT, dmEventId);
    }

    @Override
    public int loadRawDataToMap(RowType rowType, ArrayList<Long> didArray, HashMap<Long, Status> outStatusMap, HashMap<Long, DirectMessage> outDMMap) {

        if (DBConfig.useRawDataStoreRealm) {
            return MyRawDataRealm.INSTANCE.loadRawDataToMap(context, rowType, didArray, outStatusMap, outDMMap);
        } else {
            return MyRawDataSQLite.INSTANCE.loadRawDataToMap(context, rowType, didArray, outStatusMap, outDMMap);
        }
    }

    @Override
    public Status loadStatus(long statusId) {
        // 1. from db
        String rawJson = loadStatusJson(statusId);
        if (rawJson != null) {
            try {
                // Only the parsed Status goes into DBCache.sStatusCache, keyed by the id that was
                // requested.
                Status status = TwitterObjectFactory.createStatus(rawJson);
                MyLog.dd("from db[" + statusId + "]");

                // put to cache
                DBCache.sStatusCache.put(statusId, status);
                return status;
            } catch (Exception e) {
                // パースエラー
                MyLog.e(e);
            }
        }

        MyLog.w("status not found...[" + statusId + "]");
        return null;
    }

    @Override
    public String loadStatusJson(long statusId) {
        return RawDataUtil.INSTANCE.loadRawJson(context, RowType.STATUS, statusId);
    }

    @SuppressLint("UseSparseArrays")
    @Override
    public Status loadStatuses(long targetStatusId, ArrayList<Long> statusIds, LruCache<Long, Status> statusCache) {

        long start = System.currentTimeMillis();

        // Pre-sized to the number of requested ids, the largest number of entries the load can
        // add.
        HashMap<Long, Status> result = new HashMap<>(statusIds.size());
        // Passing null for the DM map limits the load to statuses; the returned count is used only
        // in the log lines below.
        int fetchedCount = loadRawDataToMap(RowType.STATUS, statusIds, result, null);

        Status targetStatus = null;
        for (Map.Entry<Long, Status> entry : result.entrySet()) {
            long id = entry.getKey();
            Status status = entry.getValue();
            // Every loaded status is cached, not just the target, so later lookups of its
            // neighbours can hit the caller's cache.
            statusCache.put(id, status);

            if (id == targetStatusId) {
                targetStatus = status;
            }
        }

        // Example: asking for ids 10, 11 and 12 with target 11 when only 10 and 12 are stored logs
        // "loaded[2/3]" and returns null.
        if (targetStatus == null) {
            MyLog.ww("status not found... loaded[" + fetchedCount + "/" + statusIds.size() + "], target[" + targetStatusId + "]");
        }

        MyLog.dWithElapsedTime("loadStatuses: elapsed[{elapsed}ms], loaded[" + fetchedCount + "/" + statusIds.size() + "]", start);
        return targetStatus;
    }

    @Override
    public User loadUser(long userId) {
        String rawJson = RawDataUtil.INSTANCE.loadRawJson(context, RowType.DM_USER, userId);
        if (rawJson != null) {
            try {
                // Unlike statuses and DM events, a parsed user is not put into any cache, so each
                // call reads and parses again.
                User user = TwitterObjectFactory.createUser(rawJson);
                MyLog.dd("from db[" + userId + "]");
                return user;
            } catch (Exception e) {
                // パースエラー
                MyLog.e(e);
            }
        }

        MyLog.w("user not found...[" + userId + "]");
        return null;
    }

    @Override
    public int saveDMEventRawJson(DirectMessageList dmList, ArrayList<String> dmJsonList, ResponseList<User> users, ArrayList<String> userJsonList) {

        if (DBConfig.useRawDataStoreRealm) {
            return MyRawDataRealm.INSTANCE.saveDMEventRawJson(context, dmList, dmJsonList, users, userJsonList);
        } else {
            return MyRawDataSQLite.INSTANCE.saveDMEventRawJson(context, dmList, dmJsonList, users, userJsonList);
        }
    }

    @Override
    public boolean saveStatusJson(long statusId, String rawText) {

        // Stores the raw text as given under row type STATUS; no parse is done before saving.
        return RawDataUtil.INSTANCE.saveRawJson(context, RowType.STATUS, statusId, rawText);
    }

    @Override
    public void saveStatuses(ArrayList<StatusDumpInfo> dbLogDumpTargetList) {

        // rawJson の保存と更新
        if (DBConfig.useRawDataStoreRealm) {
            // Saves every entry in the dump list to whichever store the flag selects at this
            // moment.
            MyRawDataRealm.INSTANCE.saveRawData(context, dbLogDumpTargetList);
        } else {
            MyRawDataSQLite.INSTANCE.saveRawData(context, dbLogDumpTargetList);
        }
    }
}
