package com.fennoria.shared_core.util;

import com.fennoria.domain.AccountId;

import n.a0.d.Checks;

import twitter4j.DirectMessage;

public final class Twitter4JUtilKt {
    public static final long getOtherPersonUserId(DirectMessage $this$getOtherPersonUserId, AccountId accountId) {
        Checks.checkNotNullParameter($this$getOtherPersonUserId, "$this$getOtherPersonUserId");
        Checks.checkNotNullParameter(accountId, "accountId");
        // If the account sent the message, the other party is the recipient, otherwise the sender.
        // A message sent to oneself returns the account's own id.
        if ($this$getOtherPersonUserId.getSenderId() == accountId.getValue()) {
            return $this$getOtherPersonUserId.getRecipientId();
        }
        return $this$getOtherPersonUserId.getSenderId();
    }
}
