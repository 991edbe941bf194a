package com.fennoria.main_usecase_api;

import android.app.Activity;

import com.fennoria.domain.AccountIdWIN;

import java.util.List;

/**
 * Queues Mastodon/Misskey users whose follow relation to an account is to be fetched, and fetches
 * them in batches.
 */
public interface FediverseRelationAsyncFetcher {
    void reserve(Activity activity, List<ReserveInfo> targetUsers);

    /**
     * Number of users now waiting to be fetched.
     */
    int getTargetIdsCount();

    /**
     * One user whose relation to the account accountIdWIN is wanted.
     */
    final class ReserveInfo {
        private final AccountIdWIN accountIdWIN;
        private final String userId;
        private final String userFullAcct;

        public ReserveInfo(AccountIdWIN accountIdWIN, String userId, String userFullAcct) {
            this.accountIdWIN = accountIdWIN;
            this.userId = userId;
            this.userFullAcct = userFullAcct;
        }

        public AccountIdWIN getAccountIdWIN() {
            return accountIdWIN;
        }

        public String getUserId() {
            return userId;
        }

        public String getUserFullAcct() {
            return userFullAcct;
        }
    }
}
