/*
 * Pager row that wraps a Paging and round-trips it through a tab record's JSON data. getRecordData
 * writes maxId, sinceId, count and page. loadRecordData reads them back, sets only the
 * non-negative values and then attaches the record's rid.
 */
package com.fennoria.core.data;

import com.fennoria.core.db.TabRecord;

import jp.quasatro.a.h;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4a.Paging;

/**
 * Paging 情報に id を付加して保持するクラス。
 */
public class PagingListData extends ListData {
    public final Paging paging;

    public PagingListData(Paging paging) {
        // id is maxId + 1, so maxId 500 gives id 501, while an unset maxId of -1 gives id -1.
        super(Type.PAGER, paging.getMaxId() != -1 ? (paging.getMaxId() + 1) : -1);
        this.paging = paging;
    }

    static public PagingListData loadRecordData(TabRecord record) {
        PagingListData itemData = null;
        // Returns null when record or its data is null, or when the JSON cannot be parsed.
        if (record != null && record.data != null) {
            try {
                JSONObject json = new JSONObject(record.data);
                Paging paging = new Paging();
                long maxId = json.optLong("maxId", -1);
                // Missing keys default to -1 and are skipped, so this method leaves those Paging
                // fields untouched.
                if (maxId >= 0) {
                    paging.setMaxId(maxId);
                }
                long sinceId = json.optLong("sinceId", -1);
                if (sinceId >= 0) {
                    paging.setSinceId(sinceId);
                }
                int count = json.optInt("count", -1);
                if (count >= 0) {
                    paging.setCount(count);
                }
                int page = json.optInt("page", -1);
                if (page >= 0) {
                    paging.setPage(page);
                }
                itemData = new PagingListData(paging);
                itemData.setRecordId(record.rid);
            } catch (JSONException e) {
                h.b(e);
            }
        }
        return itemData;
    }

    public String getRecordData() {
        String recordData = null;
        try {
            JSONObject json = new JSONObject();
            // All four values are written even when unset, which is why loadRecordData filters out
            // negatives when reading them back.
            json.put("maxId", paging.getMaxId());
            json.put("sinceId", paging.getSinceId());
            json.put("count", paging.getCount());
            json.put("page", paging.getPage());
            recordData = json.toString();
        } catch (JSONException e) {
            h.b(e);
        }
        return recordData;
    }

}
