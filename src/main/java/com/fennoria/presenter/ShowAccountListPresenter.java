/*
 * Shows the account list dialog and a per-account option menu. show reads the current screen name
 * and starts AccountListLoadTask with a ShowAccountListPresenterAccountListener, and that listener
 * calls back into showAccountSubMenu when an account's right icon is tapped. The submenu keeps
 * parallel lists of display items and AccountMenuAction values, so a tapped index maps directly to
 * an action. Deletion goes through a confirmation dialog. Reordering moves the account, dismisses
 * the open list and reopens it with a fresh presenter so that positions reflect the new order.
 */
package com.fennoria.presenter;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.b.a.a.a.a_2;
import com.fennoria.R;
import com.fennoria.TPAccount;
import com.fennoria.FennoRia;
import com.fennoria.core.util.IconAlertDialogUtil;
import com.fennoria.core.util.IconUtil;
import com.fennoria.core.util.PrefUtil;
import com.fennoria.domain.FuncColor;
import com.fennoria.task.DeleteAccountTask;
import com.fennoria.task.VerifyCredentialsTask;
import com.fennoria.util.AccountListLoadTask;
import com.fennoria.util.AccountUtil;

import java.util.ArrayList;
import java.util.List;

import jp.quasatro.ui.DialogHelper;
import jp.quasatro.util.AppLog;

import kotlin.jvm.internal.Intrinsics;

public final class ShowAccountListPresenter {

    /**
     * Choosing yes starts DeleteAccountTask in parallel; choosing no only closes the dialog.
     */
    private final void showAccountDeleteConfirmDialog(final FennoRia tp, final TPAccount account) {
        // アカウント削除の確認ダイアログを作成
        DialogHelper.Builder builder = new DialogHelper.Builder(tp);
        builder.setTitle((CharSequence) ("@" + account.screenName));
        builder.setMessage(R.string.account_delete_confirm);

        // ボタン
        builder.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                AppLog.debug("DeleteAccountTask, execute");
                new DeleteAccountTask(account, tp).parallelExecute();
            }
        });
        builder.setNegativeButton(R.string.common_no, null);
        builder.create().show();
    }

    /**
     * Every items.add is followed by the matching actions.add, and that lockstep keeps dialog
     * index i paired with actions.get(i). The move entries depend on position: a single account
     * gets none, the first only moves down, the last only moves up, and a middle one gets both.
     * For example, with three accounts, position 2 offers only MoveUp. If preferences are
     * unavailable, no dialog is built at all, the delete entry included.
     */
    final void showAccountSubMenu(final FennoRia tp, final TPAccount account, final String currentScreenName, final DialogHelper currentDialog, final int position, final List<TPAccount> list) {
        // 個別オプションメニュー表示
        DialogHelper.Builder builder = new DialogHelper.Builder(tp);
        builder.setTitle((CharSequence) ("@" + account.screenName));
        builder.setIcon((Drawable) IconUtil.createIconicFontDrawable(tp, a_2.USER));

        // アイテムはここから
        final ArrayList items = new ArrayList();
        final ArrayList actions = new ArrayList();

        // アカウント削除
        items.add(IconUtil.createIconItem(tp, R.string.account_delete, a_2.ERASE, FuncColor.twitterActionDelete));
        actions.add(AccountMenuAction.DeleteAccount);

        if (list.size() >= 2) {
            if (position == 0) {
                // [先頭] 下へ移動
                items.add(IconUtil.createIconItem(tp, R.string.menu_move_down, a_2.DOWN, FuncColor.config));
                actions.add(AccountMenuAction.MoveDown);
            } else if (position == list.size() - 1) {
                // [最後] 上へ移動
                items.add(IconUtil.createIconItem(tp, R.string.menu_move_up, a_2.UP, FuncColor.config));
                actions.add(AccountMenuAction.MoveUp);
            } else {
                // [それ以外] 上下へ移動
                items.add(IconUtil.createIconItem(tp, R.string.menu_move_up, a_2.UP, FuncColor.config));
                actions.add(AccountMenuAction.MoveUp);

                items.add(IconUtil.createIconItem(tp, R.string.menu_move_down, a_2.DOWN, FuncColor.config));
                actions.add(AccountMenuAction.MoveDown);
            }
        }

        // 再取得
        SharedPreferences data = PrefUtil.getSharedPreferences(tp);
        if (data != null) {
            // Re-authentication is offered only for the account whose userId matches the stored
            // TwitterUserId; a missing key reads as 0.
            if (account.userId == data.getLong("TwitterUserId", 0)) {
                // ログイン中ユーザのみ
                items.add(IconUtil.createIconItem(tp, R.string.account_reauth, a_2.LOGIN, FuncColor.twitterAction));
                actions.add(AccountMenuAction.VerifyCredentials);
            }

            // アイテム設定とクリックリスナ
            builder.setAdapter(IconAlertDialogUtil.createAdapter(tp, items), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int index) {
                    // Indexes outside the built list are ignored, so actions.get cannot go out of
                    // range.
                    if (index >= 0 && index < items.size()) {
                        // 選択されたアクション
                        AccountMenuAction action = (AccountMenuAction) actions.get(index);

                        // タップされた位置で分岐
                        switch (action) {
                            case DeleteAccount:
                                // The active account, compared by screen name against the value
                                // captured in show, cannot be deleted; a toast says so instead.
                                if (Intrinsics.areEqual(account.screenName, currentScreenName)) {
                                    Toast.makeText(tp, R.string.cannot_delete_current_account, Toast.LENGTH_SHORT).show();
                                } else {
                                    // 選択したアカウントを削除する
                                    showAccountDeleteConfirmDialog(tp, account);
                                }
                                break;

                            case VerifyCredentials:
                                AppLog.info("再認証開始");
                                // Verification starts in the background and the list dialog is
                                // closed.
                                new VerifyCredentialsTask(tp, account.userId).parallelExecute();
                                if (currentDialog != null) {
                                    currentDialog.dismiss();
                                }
                                break;

                            case MoveDown: {
                                // The move entries are offered only where position + 1 or position
                                // - 1 is a valid index. After moving, the open dialog still shows
                                // the old order, so it is dismissed and the list reloaded.
                                AccountUtil.INSTANCE.moveAccount(tp, position, position + 1);

                                if (currentDialog != null) {
                                    currentDialog.dismiss();
                                }
                                new ShowAccountListPresenter().show(tp);
                                break;
                            }

                            case MoveUp: {
                                AccountUtil.INSTANCE.moveAccount(tp, position, position - 1);

                                if (currentDialog != null) {
                                    currentDialog.dismiss();
                                }
                                new ShowAccountListPresenter().show(tp);
                                break;
                            }
                        }
                    }
                }
            });
            DialogHelper dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * If preferences are unavailable, nothing is shown. The screen name is read once here and
     * shared by the load task and the listener, so later submenus compare against this snapshot.
     */
    public final void show(final FennoRia tp) {
        SharedPreferences data = PrefUtil.getSharedPreferences(tp);
        if (data != null) {
            final String currentScreenName = data.getString("TwitterScreenName", "");

            new AccountListLoadTask(tp, currentScreenName, new ShowAccountListPresenterAccountListener(this, tp, currentScreenName)).parallelExecute();
        }
    }

    /**
     * These are the values held in the submenu's action list. Menu order comes from the order they
     * are added there, not from this declaration order.
     */
    public enum AccountMenuAction {
        DeleteAccount,
        VerifyCredentials,
        MoveDown,
        MoveUp
    }
}
