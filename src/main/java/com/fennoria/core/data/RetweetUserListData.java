/*
 * Row pairing an az user with an ah status; its id is the user's id, so user must be non-null.
 */
package com.fennoria.core.data;

import twitter4a.ah;
import twitter4a.az;

/**
 * リツイートしたユーザーとそのステータスへの Holder
 */
public class RetweetUserListData extends ListData {

    public final az user;
    public final ah status;

    public RetweetUserListData(az user, ah status) {
        super(Type.RT_USER, user.getId());
        this.user = user;
        this.status = status;
    }
}
