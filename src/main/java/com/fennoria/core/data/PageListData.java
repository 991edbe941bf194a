/*
 * Row that requests a page-numbered load for a query string; its id is always -1.
 */
package com.fennoria.core.data;

public class PageListData extends ListData {

    public final String query;
    public final int page;

    public PageListData(String query, int page) {
        super(Type.PAGE, -1);
        this.query = query;
        this.page = page;
    }
}
