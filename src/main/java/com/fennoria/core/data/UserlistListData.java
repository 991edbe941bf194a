/*
 * Row holding one ba value; its id comes from its getId(), so list must be non-null.
 */
package com.fennoria.core.data;

import twitter4a.ba;

/**
 * リストオブジェクトへの Holder
 */
public class UserlistListData extends ListData {

    public final ba list;

    public UserlistListData(ba list) {
        super(Type.LIST, list.getId());
        this.list = list;
    }
}
