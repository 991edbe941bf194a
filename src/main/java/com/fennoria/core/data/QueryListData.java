/*
 * Row holding the Query for the next search page; its id is always -1.
 */
package com.fennoria.core.data;

import twitter4a.Query;

/**
 * 次のサーチ用の query を保持するクラス。
 */
public class QueryListData extends ListData {

    public final Query query;

    public QueryListData(Query query) {
        super(Type.SEARCH_NEXT_QUERY, -1);
        this.query = query;
    }
}
