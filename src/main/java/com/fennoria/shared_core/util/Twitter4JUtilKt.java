/*
 * Picks the other party of a direct message relative to the given account.
 */
package com.fennoria.shared_core.util;

import com.fennoria.domain.AccountId;

import kotlin.jvm.internal.Intrinsics;

import twitter4j.DirectMessage;

public final class Twitter4JUtilKt {
    public static final long getOtherPersonUserId(DirectMessage directMessage, AccountId accountId) {
        Intrinsics.checkNotNullParameter(directMessage, "directMessage");
        Intrinsics.checkNotNullParameter(accountId, "accountId");
        // For example, with sender 100 and account 100, recipient 200 is returned; if the account
        // is neither sender nor recipient, the sender is returned.
        if (directMessage.getSenderId() == accountId.getValueAsLong()) {
            return directMessage.getRecipientId();
        }
        return directMessage.getSenderId();
    }
}
