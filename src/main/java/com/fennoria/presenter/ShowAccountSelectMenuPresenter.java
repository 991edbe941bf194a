/*
 * Lets the user pick an account and then favorites or retweets a status with it. The account list
 * loads in the background, and the chosen account is passed to the matching use case.
 */
package com.fennoria.presenter;

import android.support.v4.app.FragmentActivity;

import com.fennoria.domain.MenuAction;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.usecase.FavoriteUseCase;
import com.fennoria.usecase.RetweetUseCase;
import com.fennoria.util.AccountListLoadTaskSimple;

import twitter4a.Status;

public class ShowAccountSelectMenuPresenter {
    public static void show(final TimelineFragment fragment, final Status status, MenuAction menuItemPos) {
        FragmentActivity activity = fragment.getActivity();
        String tabAccountScreenName = fragment.getTabAccountScreenName();
        // The callback runs with the selected account. Any menuItemPos other than AddFavorite or
        // Retweet does nothing.
        new AccountListLoadTaskSimple(activity, tabAccountScreenName, null, account -> {
            switch (menuItemPos) {
                case AddFavorite:
                    new FavoriteUseCase(fragment).startAddFavorite(status, account);
                    break;
                case Retweet:
                    new RetweetUseCase(fragment).startRetweet(status, account);
                    break;
            }
        }).parallelExecute();
    }
}
