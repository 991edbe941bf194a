/*
 * Receives the account list's callbacks for the presenter, holding the presenter, the activity and
 * the screen name captured when the list was shown. It handles taps on an add row, on an account's
 * right icon and on an account itself, delegating the per-account menu back to the presenter.
 */
package com.fennoria.presenter;

import android.content.SharedPreferences;

import com.fennoria.R;
import com.fennoria.TPAccount;
import com.fennoria.FennoRia;
import com.fennoria.core.util.PrefUtil;
import com.fennoria.task.VerifyCredentialsTask;
import com.fennoria.util.AccountListLoadTask;
import com.fennoria.util.TPUtil;

import java.util.List;

import jp.quasatro.ui.DialogHelper;
import jp.quasatro.util.AppLog;

public final class ShowAccountListPresenterAccountListener implements AccountListLoadTask.AccountListener {
    final ShowAccountListPresenter this$0;
    final FennoRia $tp;
    final String $currentScreenName;

    ShowAccountListPresenterAccountListener(ShowAccountListPresenter presenter, FennoRia tp, String currentScreenName) {
        this$0 = presenter;
        $tp = tp;
        $currentScreenName = currentScreenName;
    }

    @Override
    public final void onAdd(final int position) {
        // The flag passed to addAccount is true unless TPUtil.isApiLevelModern reports a modern
        // API level.
        boolean _22order = true;
        if (TPUtil.isApiLevelModern()) {
            _22order = false;
        }
        $tp.addAccount(position, _22order);
    }

    @Override
    public final void onClickRightIcon(final int position, final TPAccount account, final List<TPAccount> list, final DialogHelper currentDialog) {
        // A null account marks the add-account row. The confirmation's OK handler receives the
        // same position.
        if (account != null) {
            // 個別オプションメニュー表示
            this$0.showAccountSubMenu($tp, account, $currentScreenName, currentDialog, position, list);
        } else {
            // アカウント追加確認

            DialogHelper.Builder builder = new DialogHelper.Builder($tp);
            builder.setMessage($tp.getString(R.string.add_account_without_login_message));

            // 実際に追加 or キャンセル
            builder.setPositiveButton(R.string.common_ok, new ShowAccountListPresenterAccountListener$onClickRightIcon$1(this, position));
            builder.setNegativeButton(R.string.common_cancel, null);

            builder.show();
        }
    }

    @Override
    public final void onSelected(TPAccount account) {
        SharedPreferences data = PrefUtil.getSharedPreferences($tp);
        if (data != null) {
            // Selecting the account that is already logged in re-verifies its credentials instead
            // of switching. Any other account triggers rebootAfterChangeAccount.
            if (account.userId == data.getLong("TwitterUserId", 0)) {
                // 現在と同じユーザ
                AppLog.info("現在と同じアカウントなので認証情報を再取得する");
                new VerifyCredentialsTask($tp, account.userId).parallelExecute();
            } else {
                $tp.rebootAfterChangeAccount(account);
            }
        }
    }
}
