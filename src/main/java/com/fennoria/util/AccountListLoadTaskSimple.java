/*
 * Shows a dialog listing the given accounts, with their profile images once loaded, and reports
 * the tapped one to an OnAccountSelectedListener. The base class fetches users for the accounts in
 * the background. This subclass builds rows from the result in onPostExecute and marks the row
 * whose screen name equals mCurrentScreenName as active. Unlike AccountListLoadTask, there is no
 * add row and no right-icon action, so each row index equals its account's index.
 */
package com.fennoria.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.WindowManager;
import android.widget.ListAdapter;

import com.fennoria.R;
import com.fennoria.TPAccount;
import com.fennoria.shared_core.TPConfig;
import com.fennoria.core.util.IconAlertDialogUtil;
import com.fennoria.core.util.IconItem;
import com.fennoria.core.util.IconUtil;
import com.fennoria.domain.FuncColor;
import com.fennoria.domain.ProfileImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.quasatro.util.Logger;
import jp.quasatro.ui.DialogHelper;

import twitter4a.User;

public class AccountListLoadTaskSimple extends AccountUserLoadTask {

    private DialogHelper mCurrentDialog = null;
    private final OnAccountSelectedListener mOnAccountSelectedListener;
    private final String mCurrentScreenName;

    public AccountListLoadTaskSimple(Activity activity, String currentScreenName, List<TPAccount> accounts, OnAccountSelectedListener onAccountSelectedListener) {
        // A null list loads all configured accounts, and an empty list is replaced by an
        // auto-created default one.
        super(activity, accounts);
        mOnAccountSelectedListener = onAccountSelectedListener;
        this.mCurrentScreenName = currentScreenName;
    }

    private void onItemClick(int which, final ArrayList<IconItem> items, List<TPAccount> accounts) {
        // Indexes outside the rows are ignored, and the dialog stays open.
        if(which < 0 || which >= items.size()) {
            return;
        }

        if(mCurrentDialog != null) {
            mCurrentDialog.dismiss();
        }

        // Rows were added in account order with nothing appended, so which is used directly:
        // tapping the third row selects accounts.get(2).
        TPAccount account = accounts.get(which);
        mOnAccountSelectedListener.onSelected(account);
    }

    @Override
    protected void onPostExecute(final List<TPAccount> accounts, HashMap<Long, User> userMap) {
        Activity activity = mActivity;

        final DialogHelper.Builder builder = new DialogHelper.Builder(activity);
        builder.setTitle(R.string.account_list);

        builder.setIcon(IconUtil.createIconicFontDrawable(activity, com.b.a.a.a.a_2.USERS, 32, FuncColor.config));

        final ArrayList<IconItem> items = new ArrayList<IconItem>();
        for (final TPAccount account : accounts) {
            String description = "@" + account.screenName;

            // 現在のアカウントを示す
            if(account.screenName.equals(mCurrentScreenName)) {
                description += " (active)";
            }

            IconItem item =
                    new IconItem(
                            description,
                            IconUtil.createIconicFontDrawable(mActivity, com.b.a.a.a.a_2.USER, 48, -7303024)
                    );

            // Users missing from the map because their load failed keep only the
            // constructor-supplied drawable.
            User user = userMap.get(account.userId);
            if(user != null) {
                item.setLeftIconUrl(ProfileImage.getUrlByQualitySetting(user));
                item.setLeftIconRounded(TPConfig.useRoundedThumbnail);
                item.setLeftIconSizeDip(48);
            }
            items.add(item);
        }

        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                AccountListLoadTaskSimple.this.onItemClick(which, items, accounts);
            }
        };
        final ListAdapter adapter = IconAlertDialogUtil.createAdapter(activity, items, onClickListener);
        builder.setAdapter(adapter, onClickListener);

        DialogHelper dialog = builder.create();
        // A BadTokenException from show is logged, and the dialog is still kept as mCurrentDialog.
        try {
            dialog.show();
        }
        catch(WindowManager.BadTokenException e) {
            Logger.error(e);
        }

        mCurrentDialog = dialog;
    }

    public interface OnAccountSelectedListener {
        void onSelected(TPAccount account);
    }
}
