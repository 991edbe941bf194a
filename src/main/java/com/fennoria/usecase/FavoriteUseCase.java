/*
 * Adds or removes a like on a tweet from a timeline fragment. The public entry points show a
 * yes/no dialog when TPConfig.showFavoriteConfirmDialog is set, then call the start methods. Those
 * refuse with a toast while the fragment has a job running. Otherwise they start a
 * CommonActionTask with AddFavorite or RemoveFavorite and register it with setCurrentTask.
 */
package com.fennoria.usecase;

import android.content.DialogInterface;
import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.TPAccount;
import com.fennoria.domain.MenuAction;
import com.fennoria.shared_core.TPConfig;
import com.fennoria.core.util.FavLikeSelector;
import com.fennoria.ui.fragments.FragmentUtil;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.ui.fragments.task.CommonActionTask;

import jp.quasatro.util.Logger;
import jp.quasatro.ui.DialogHelper;

import twitter4a.Status;

public class FavoriteUseCase {

    private final TimelineFragment timelineFragment;

    public FavoriteUseCase(TimelineFragment timelineFragment) {
        this.timelineFragment = timelineFragment;
    }

    /**
     * Passes null as tpAccount to startAddFavorite. Before the dialog is shown, the fragment sets
     * its account title icon through setAlertDialogAccountTitleIcon.
     */
    public void addFavorite(final Status status) {
        if (!TPConfig.showFavoriteConfirmDialog) {
            startAddFavorite(status, null);
        } else {
            final DialogHelper.Builder builder = new DialogHelper.Builder(timelineFragment.getActivity());
            builder.setMessage(FavLikeSelector.favOrLike(R.string.favorite_confirm_message_favorite))
                    .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            startAddFavorite(status, null);
                        }
                    })
                    .setNegativeButton(R.string.common_no, null);
            timelineFragment.setAlertDialogAccountTitleIcon(builder).show();
        }
    }

    /**
     * Resolves the status behind the currently selected list item; when there is none, nothing
     * happens. Otherwise the current isFavorited value picks remove or add, and each still goes
     * through the optional confirmation.
     */
    public void addOrRemoveFavorite() {
        Logger.info("イイネ or イイネ解除");

        Status actualStatus = FragmentUtil.getActualStatusFromListData(timelineFragment.getCurrentPositionListItem(), timelineFragment.getActivity());
        if (actualStatus != null) {
            // イイネ済みの時はイイネ解除を実行
            if (actualStatus.isFavorited()) {
                removeFavorite(actualStatus);
            } else {
                addFavorite(actualStatus);
            }
        }
    }

    /**
     * Mirror of addFavorite for removal; its message also goes through FavLikeSelector.favOrLike.
     */
    public void removeFavorite(final Status status) {
        if (!TPConfig.showFavoriteConfirmDialog) {
            startRemoveFavorite(status);
        } else {
            final DialogHelper.Builder builder = new DialogHelper.Builder(timelineFragment.getActivity());
            builder.setMessage(FavLikeSelector.favOrLike(R.string.remove_favorite_confirm_message_favorite))
                    .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            startRemoveFavorite(status);
                        }
                    })
                    .setNegativeButton(R.string.common_no, null);
            timelineFragment.setAlertDialogAccountTitleIcon(builder).show();
        }
    }

    private void startRemoveFavorite(Status status) {
        if (timelineFragment.isCurrentJobRunning()) {
            Toast.makeText(timelineFragment.getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
        } else {
            CommonActionTask task = new CommonActionTask(timelineFragment, status, MenuAction.RemoveFavorite, null);
            task.parallelExecute();
            timelineFragment.setCurrentTask(task);
        }
    }

    /**
     * Delegates entirely to OpenOfficialAppUseCase.openTwitterAppWithConfirm with the same status.
     */
    public void showFavoritedUsersWithConfirm(final Status status) {
        // いいねしているユーザー一覧（公式アプリ呼び出し）
        new OpenOfficialAppUseCase(timelineFragment).openTwitterAppWithConfirm(status);
    }

    /**
     * Forwards tpAccount unchanged to CommonActionTask. The running-job check is made here, after
     * any confirmation.
     */
    public void startAddFavorite(Status status, TPAccount tpAccount) {
        if (timelineFragment.isCurrentJobRunning()) {
            Toast.makeText(timelineFragment.getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
        } else {
            CommonActionTask task = new CommonActionTask(timelineFragment, status, MenuAction.AddFavorite, tpAccount);
            task.parallelExecute();
            timelineFragment.setCurrentTask(task);
        }
    }
}
