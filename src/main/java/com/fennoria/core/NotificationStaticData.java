/*
 * Keeps a reply status id and a DM data id, each with a loaded time, in static fields reached
 * through the single INSTANCE, and persists them in the app's SharedPreferences. load reads all
 * four values for one account. saveReplyTopData and saveDMTopData each write back only their own
 * id and time, so callers set fields through the setters before saving. The two force-reload flags
 * live only in memory.
 */
package com.fennoria.core;

import android.content.SharedPreferences;

import com.fennoria.common.util.PrefUtil;
import com.fennoria.domain.AccountId;

import jp.quasatro.util.MyLogger;

public final class NotificationStaticData {
    public static final NotificationStaticData INSTANCE = new NotificationStaticData();

    /**
     * -1 means no id; load also falls back to -1 when the key is absent.
     */
    private static long sReplyTopStatusId = -1L;
    private static long sDMTopDataId = -1L;
    /**
     * 0 until set or loaded; load falls back to 0 when the key is absent.
     */
    private static long sReplyTopStatusLoadedTime = 0;
    private static long sDMTopMessageLoadedTime = 0;

    /**
     * Not read or written by load or the save methods, so both flags start false in each new
     * process.
     */
    private static boolean sForceReloadReplyAfterNextDBLoad = false;
    private static boolean sForceReloadDMAfterNextDBLoad = false;

    private NotificationStaticData() {
    }

    public final long getSDMTopDataId() {
        return sDMTopDataId;
    }

    public final long getSDMTopMessageLoadedTime() {
        return sDMTopMessageLoadedTime;
    }

    public final boolean getSForceReloadDMAfterNextDBLoad() {
        return sForceReloadDMAfterNextDBLoad;
    }

    public final boolean getSForceReloadReplyAfterNextDBLoad() {
        return sForceReloadReplyAfterNextDBLoad;
    }

    public final long getSReplyTopStatusId() {
        return sReplyTopStatusId;
    }

    public final long getSReplyTopStatusLoadedTime() {
        return sReplyTopStatusLoadedTime;
    }

    /**
     * 最後に読み込んだ時点のStatusIdを復帰
     */
    public final void load(AccountId accountId, MyLogger logger) {
        SharedPreferences sharedPreferences = PrefUtil.INSTANCE.getSharedPreferences();
        // Id keys carry the account as a suffix, so each account keeps its own reply and DM id.
        final String keyReplyTopStatusId = "ReplyTopStatusId_" + accountId;
        sReplyTopStatusId = sharedPreferences.getLong(keyReplyTopStatusId, -1L);
        // Time keys have no account suffix, so one loaded time is shared by all accounts, and
        // switching accounts keeps the last saved time.
        final String keyReplyTopStatusLoadedTime = "ReplyTopStatusLoadedTime";
        sReplyTopStatusLoadedTime = sharedPreferences.getLong(keyReplyTopStatusLoadedTime, 0);

        final String keyDMTopId = "DMTopDataId_" + accountId;
        sDMTopDataId = sharedPreferences.getLong(keyDMTopId, -1L);
        final String keyDMTopLoadedTime = "DMTopDataLoadedTime";
        sDMTopMessageLoadedTime = sharedPreferences.getLong(keyDMTopLoadedTime, 0);

        logger.dd("loaded: replyTopId[" + sReplyTopStatusId + "], DMTopId[" + sDMTopDataId + "]");
    }

    /**
     * Writes only the DM id and time; the stored reply values are left as they were.
     */
    public final void saveDMTopData(AccountId accountId, MyLogger logger) {
        SharedPreferences sharedPreferences = PrefUtil.INSTANCE.getSharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        final String keyDMTopId = "DMTopDataId_" + accountId;
        editor.putLong(keyDMTopId, sDMTopDataId);
        final String keyDMTopLoadedTime = "DMTopDataLoadedTime";
        editor.putLong(keyDMTopLoadedTime, sDMTopMessageLoadedTime);
        logger.dd("saved: DMTopId[" + sDMTopDataId + "]");
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a later load in this process sees the new values.
        editor.apply();
    }

    public final void saveReplyTopData(AccountId accountId, MyLogger logger) {
        SharedPreferences sharedPreferences = PrefUtil.INSTANCE.getSharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        final String keyReplyTopStatusId = "ReplyTopStatusId_" + accountId;
        editor.putLong(keyReplyTopStatusId, sReplyTopStatusId);
        final String keyReplyTopStatusLoadedTime = "ReplyTopStatusLoadedTime";
        editor.putLong(keyReplyTopStatusLoadedTime, sReplyTopStatusLoadedTime);
        logger.dd("saved: replyTopId[" + sReplyTopStatusId + "]");
        editor.apply();
    }

    /**
     * Setters change only memory; the value reaches storage on the next matching save call.
     */
    public final void setSDMTopDataId(long value) {
        sDMTopDataId = value;
    }

    public final void setSDMTopMessageLoadedTime(long value) {
        sDMTopMessageLoadedTime = value;
    }

    public final void setSForceReloadDMAfterNextDBLoad(boolean value) {
        sForceReloadDMAfterNextDBLoad = value;
    }

    public final void setSForceReloadReplyAfterNextDBLoad(boolean value) {
        sForceReloadReplyAfterNextDBLoad = value;
    }

    public final void setSReplyTopStatusId(long value) {
        sReplyTopStatusId = value;
    }

    public final void setSReplyTopStatusLoadedTime(long value) {
        sReplyTopStatusLoadedTime = value;
    }

}
