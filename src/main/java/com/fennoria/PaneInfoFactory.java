/*
 * Builds, loads and saves the ordered list of pane settings for the home screen. Each method fills
 * a list the caller passes in, and every method except makeJsonText clears that list first.
 * getHomeAvailablePanes starts from getDefaultHome's contents. loadFromJson and makeJsonText
 * convert between the list and a JSON array whose elements are per-pane JSON strings.
 */
package com.fennoria;

import com.fennoria.domain.PaneType;

import java.util.ArrayList;

import jp.quasatro.util.AppLog;

import org.json.JSONArray;
import org.json.JSONException;

public final class PaneInfoFactory {
    public static final PaneInfoFactory INSTANCE = new PaneInfoFactory();
    private PaneInfoFactory() {
    }

    // デフォルトのペイン設定を取得する
    public static final ArrayList<PaneInfo> getDefaultHome(ArrayList<PaneInfo> list) {
        // Clearing first makes the result exactly the eleven default panes in this order, whatever
        // the reused list held before.
        list.clear();

        list.add(new PaneInfo(PaneType.TREND));

        list.add(new PaneInfo(PaneType.SEARCH));

        list.add(new PaneInfo(PaneType.PROFILE));

        list.add(new PaneInfo(PaneType.TIMELINE));

        list.add(new PaneInfo(PaneType.REPLY));

        list.add(new PaneInfo(PaneType.MYTWEET));

        list.add(new PaneInfo(PaneType.FAVORITE));

        list.add(new PaneInfo(PaneType.DM_THREAD_LIST));

        list.add(new PaneInfo(PaneType.LISTS));

        list.add(new PaneInfo(PaneType.RT_OF_ME));

        list.add(new PaneInfo(PaneType.QUOTED_TWEETS));

        return list;
    }


    /**
     * Starts from the eleven defaults and appends four user-related panes, giving fifteen entries
     * in all.
     */
    public static final void getHomeAvailablePanes(ArrayList<PaneInfo> list) {
        getDefaultHome(list);

        list.add(new PaneInfo(PaneType.FOLLOW));

        list.add(new PaneInfo(PaneType.FOLLOWER));

        list.add(new PaneInfo(PaneType.SEARCH_USER));

        list.add(new PaneInfo(PaneType.BLOCKS));
    }

    // 現在は移行処理なし
    public static final void migrateByRevision(int revision, ArrayList<PaneInfo> paneInfoList) {
    }

    /**
     * Invalid JSON leaves the list empty. An error partway through keeps the panes already parsed,
     * because the exception is only logged.
     */
    public static final void loadFromJson(ArrayList<PaneInfo> paneInfoList, String paneInfoJson) {
        paneInfoList.clear();
        try {
            JSONArray array = new JSONArray(paneInfoJson);
            int count = array.length();
            for (int i = 0; i < count; ++i) {
                // Each element is read as a string, not a nested object, because makeJsonText
                // stores each pane's toJsonText() string.
                String json = array.getString(i);
                PaneInfo paneInfo = PaneInfo.fromJson(json);
                paneInfoList.add(paneInfo);
            }
        } catch (JSONException e) {
            AppLog.infoException(e);
        }
    }

    public static final String makeJsonText(ArrayList<PaneInfo> paneInfoList) {
        JSONArray array = new JSONArray();
        for (PaneInfo paneInfo : paneInfoList) {
            array.put(paneInfo.toJsonText());
        }
        return array.toString();
    }
}
