/*
 * Loads the profiles of all configured accounts in the background, then shows them in a dialog
 * with an extra row for adding an account, and reports choices to an AccountListener. Each account
 * row shows its screen name, marked active when it matches mCurrentScreenName, and uses the
 * profile image when the loaded user map has one. Text taps and list clicks both go through
 * onItemClick, which maps the index to an account or to the add row. Right-icon taps go straight
 * to the listener along with the current dialog.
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

public class AccountListLoadTask extends AccountUserLoadTask {

    private DialogHelper mCurrentDialog = null;
    private final AccountListener mListener;
    private final String mCurrentScreenName;

    public AccountListLoadTask(Activity activity, String currentScreenName, AccountListener listener) {
        // Passing null makes the base class load every configured account, and auto-create one if
        // there are none.
        super(activity, null);
        mListener = listener;
        this.mCurrentScreenName = currentScreenName;
    }

    private void onItemClick(int which, final ArrayList<IconItem> items, List<TPAccount> accounts) {
        // Out-of-range indexes are ignored, and the dialog is left open.
        if(which < 0 || which >= items.size()) {
            return;
        }

        if(mCurrentDialog != null) {
            mCurrentDialog.dismiss();
        }

        // The add row is always last. With two accounts, items holds three entries: index 2 calls
        // onAdd(2), and indexes 0 and 1 select accounts.get(0) and accounts.get(1).
        if(which == items.size()-1) {
            // 「追加」
            mListener.onAdd(accounts.size());
        } else {
            TPAccount account = accounts.get(which);
            mListener.onSelected(account);
        }
    }

    private void showAccountListDialog(final List<TPAccount> accounts, HashMap<Long, User> userMap, Activity activity) {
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
                            IconUtil.createIconicFontDrawable(mActivity, com.b.a.a.a.a_2.USER, 48, -7303024),
                            new IconItem.OnIconItemClickListener() {
                                @Override
                                public void onClickRightIcon(int index) {
                                    // The listener receives mCurrentDialog as it stands at tap
                                    // time, which is set once showAccountListDialog has finished.
                                    mListener.onClickRightIcon(index, account, accounts, mCurrentDialog);
                                }

                                @Override
                                public void onClickText(int index) {
                                    onItemClick(index, items, accounts);
                                }
                            }
                            , com.b.a.a.a.a_2.NUMBERED_LIST
                    );

            // Without a loaded user, the row keeps only the drawable passed to its constructor.
            User user = userMap.get(account.userId);
            if(user != null) {
                item.setLeftIconUrl(ProfileImage.getUrlByQualitySetting(user));
                item.setLeftIconRounded(TPConfig.useRoundedThumbnail);
                item.setLeftIconSizeDip(48);
            }
            items.add(item);
        }

        // 「追加」アイテムを追加
        IconItem item =
                new IconItem(
                        mActivity.getString(R.string.account_add),
                        IconUtil.createIconicFontDrawable(mActivity, com.b.a.a.a.a_2.ADD_USER, 48, FuncColor.config),
                        new IconItem.OnIconItemClickListener() {
                            @Override
                            public void onClickRightIcon(int index) {
                                // The add row passes a null account to the right-icon callback.
                                mListener.onClickRightIcon(index, null, accounts, mCurrentDialog);
                            }

                            @Override
                            public void onClickText(int index) {
                                onItemClick(index, items, accounts);
                            }
                        }
                        , com.b.a.a.a.a_2.LOGIN
                );
        items.add(item);

        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                AccountListLoadTask.this.onItemClick(which, items, accounts);
            }
        };
        // The same listener serves the adapter and the builder, so both click paths reach
        // onItemClick with the same items and accounts.
        final ListAdapter adapter = IconAlertDialogUtil.createAdapter(activity, items, onClickListener);
        builder.setAdapter(adapter, onClickListener);

        DialogHelper dialog = builder.create();
        // A BadTokenException from show is only logged; the dialog is still stored below, so later
        // dismiss calls go to it.
        try {
            dialog.show();
        }
        catch(WindowManager.BadTokenException e) {
            Logger.error(e);
        }

        mCurrentDialog = dialog;
    }

    @Override
    protected void onPostExecute(List<TPAccount> accounts, HashMap<Long, User> userMap) {
        showAccountListDialog(accounts, userMap, mActivity);
    }

    public interface AccountListener {
        void onClickRightIcon(int position, TPAccount account, List<TPAccount> accounts, DialogHelper dialog);

        void onSelected(TPAccount account);

        void onAdd(int accountNum);
    }
}
