/*
 * Likes or unlikes tweets for the timeline fragment. The toggle reads the status behind the
 * current list item and chooses add or remove from its favorited flag. Each path asks for
 * confirmation when TPConfig.showFavoriteConfirmDialog is set. It then starts a CommonActionTask
 * with the matching MenuAction unless the fragment already has a task running, and registers that
 * task as the fragment's current one. It also hands requests to show who favorited a status to
 * OpenOfficialAppUseCase.
 */
package com.fennoria.timeline_fragment.timeline.usecase;

import android.content.DialogInterface;
import android.widget.Toast;

import com.fennoria.domain.MenuAction;
import com.fennoria.shared_core.TPConfig;
import com.fennoria.core.util.FavLikeSelector;
import com.fennoria.db_api.listdata.ListData;
import com.fennoria.domain.TPAccount;
import com.fennoria.timeline_fragment.R;
import com.fennoria.timeline_fragment.timeline.TimelineFragment;
import com.fennoria.timeline_fragment.util.FragmentUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import jp.quasatro.ui.MyAlertDialog;
import jp.quasatro.util.MyLog;

import twitter4j.Status;

public final class FavoriteUseCase {

    @NotNull public final TimelineFragment f;

    public FavoriteUseCase(@NotNull TimelineFragment f) {
        this.f = f;
    }

    public final void addOrRemoveFavorite() {
        MyLog.dd("\u30A4\u30A4\u30CD or \u30A4\u30A4\u30CD解除");
        ListData item = this.f.getCurrentPositionListItem();

        // Null when the current item yields no status, in which case the toggle does nothing.
        @Nullable Status status = FragmentUtil.INSTANCE.getActualStatusFromListData(item);
        if (status != null) {
            // The direction comes from the status's cached flag: true leads to removal, false to
            // adding.
            if (status.isFavorited()) {
                removeFavorite(status);
            } else {
                addFavorite(status);
            }
        }
    }

    public final void addFavorite(@NotNull Status status) {
        // With the config flag off, no dialog is shown and the like starts at once.
        if (! TPConfig.showFavoriteConfirmDialog) {
            // Null passes no calling account to the task.
            startAddFavorite(status, (TPAccount) null);
            return;
        }
        MyAlertDialog.Builder dialog = new MyAlertDialog.Builder(this.f.getActivity());
        dialog
                .setMessage(FavLikeSelector.favOrLike(R.string.favorite_confirm_message_favorite))
                .setPositiveButton(
                        R.string.common_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface $noName_0, int $noName_1) {
                                startAddFavorite(status, (TPAccount) null);
                            }
                        })
                .setNegativeButton(R.string.common_no, (DialogInterface.OnClickListener) null);

        this.f.setAlertDialogAccountTitleIcon(dialog).show();
    }

    public final void removeFavorite(@NotNull Status status) {
        if (! TPConfig.showFavoriteConfirmDialog) {
            startRemoveFavorite(status);
            return;
        }
        MyAlertDialog.Builder dialog = new MyAlertDialog.Builder(this.f.getActivity());
        dialog
                .setMessage(FavLikeSelector.favOrLike(R.string.remove_favorite_confirm_message_favorite))
                .setPositiveButton(
                        R.string.common_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface $noName_0, int $noName_1) {
                                startRemoveFavorite(status);
                            }
                        })
                .setNegativeButton(R.string.common_no, (DialogInterface.OnClickListener) null);

        this.f.setAlertDialogAccountTitleIcon(dialog).show();
    }

    /**
     * Only one fragment task may run at a time; if one is running, this only shows a toast and
     * returns.
     */
    public final void startAddFavorite(Status status, TPAccount calledFromAccount) {
        if (this.f.isCurrentJobRunning()) {
            Toast.makeText(
                    this.f.getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
            return;
        }

        CommonActionTask task = new CommonActionTask(
                this.f,
                status,
                MenuAction.AddFavorite,
                calledFromAccount,
                this.f.getFirebaseAnalytics()
        );
        // Registered as the current task right after starting it, so a second like or unlike is
        // refused until this one finishes.
        task.parallelExecute();
        this.f.setCurrentTask(task);
    }

    private void startRemoveFavorite(Status status) {
        if (this.f.isCurrentJobRunning()) {
            Toast.makeText(
                    this.f.getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
            return;
        }

        // Removal always passes a null account, unlike startAddFavorite, which forwards its
        // caller's.
        CommonActionTask task = new CommonActionTask(
                this.f,
                status,
                MenuAction.RemoveFavorite,
                (TPAccount) null,
                this.f.getFirebaseAnalytics()
        );
        task.parallelExecute();
        this.f.setCurrentTask(task);
    }

    public final void showFavoritedUsersWithConfirm(@NotNull Status status) {
        // A new use case is created on each call, and confirmation is handled inside it.
        OpenOfficialAppUseCase useCase = new OpenOfficialAppUseCase(this.f);
        useCase.openTwitterAppWithConfirm(status);
    }
}
