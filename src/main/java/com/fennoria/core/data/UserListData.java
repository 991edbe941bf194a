/*
 * Row holding one az user; its id comes from user.getId(), so user must be non-null.
 */
package com.fennoria.core.data;

import twitter4a.az;

/**
 * ユーザーオブジェクトへの Holder
 */
public class UserListData extends ListData {

    public final az user;

    public UserListData(az user) {
        super(Type.USER, user.getId());
        this.user = user;
    }
}
