/*
 * Shows a copy menu for a tweet or a direct message and puts the text the user picks on the
 * clipboard. Each overload fills two lists in step: list holds the dialog rows and actions holds
 * each row's MenuAction, so a clicked position indexes both. Rows that need the user are added
 * only when user is non-null, so later positions shift with it. A short toast confirms each copy
 * that goes through.
 */
package com.fennoria.usecase;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import com.b.a.a.a.a_2;
import com.b.a.a.a.c_2;
import com.fennoria.R;
import com.fennoria.domain.MenuAction;
import com.fennoria.core.util.IconAlertDialogUtil;
import com.fennoria.core.util.IconItem;
import com.fennoria.core.util.IconUtil;
import com.fennoria.core.util.Twitter4AUtil;
import com.fennoria.ui.fragments.MyFragmentImpl;
import com.fennoria.util.TPUtil;

import java.util.ArrayList;

import jp.quasatro.ui.DialogHelper;

import twitter4a.DirectMessage;
import twitter4a.Status;
import twitter4a.User;

public class SelectCopyContentUseCase {
    /**
     * Supplies the activity for dialogs, icons and the clipboard, and resolves the body label
     * string.
     */
    private final MyFragmentImpl myFragment;

    public SelectCopyContentUseCase(MyFragmentImpl myFragment) {
        this.myFragment = myFragment;
    }

    public void selectCopyContent(final Status status, final User user) {
        final Activity activity = myFragment.getActivity();
        DialogHelper.Builder builder = new DialogHelper.Builder(activity);
        builder.setTitle(R.string.browser_url_confirm_copy);

        // The two lists must always be appended together; a row added to one but not the other
        // would make every later click run the wrong action.
        final ArrayList<IconItem> list = new ArrayList<>();
        final ArrayList<MenuAction> actions = new ArrayList<>();

        if (user != null) {
            list.add(IconUtil.createIconItem(activity, user.getName(), c_2.COPY));
            actions.add(MenuAction.CopyName);

            list.add(IconUtil.createIconItem(activity, "@" + user.getScreenName(), c_2.COPY));
            actions.add(MenuAction.CopyScreenName);
        }
        // The row shows a placeholder label; the actual body text is built only when clicked, with
        // expanded URLs.
        list.add(IconUtil.createIconItem(activity, R.string.theme_body, c_2.COPY));
        actions.add(MenuAction.CopyBody);

        if (user != null) {
            // These labels also use the placeholder body string, and the real text is put together
            // in onClick.
            list.add(IconUtil.createIconItem(activity,
                    "@" + user.getScreenName() + ": " + myFragment.getString(R.string.theme_body), c_2.COPY));
            actions.add(MenuAction.CopyScreenNameBody);

            list.add(IconUtil.createIconItem(activity,
                    user.getName() + " @" + user.getScreenName() + ": " + myFragment.getString(R.string.theme_body), c_2.COPY));
            actions.add(MenuAction.CopyNameScreenNameBody);
        }

        list.add(IconUtil.createIconItem(activity, "URL", c_2.LINK));
        actions.add(MenuAction.CopyUrl);

        // The source row shows the resolved source name, the same value CopySource puts on the
        // clipboard.
        list.add(IconUtil.createIconItem(activity, TPUtil.getSourceName(status.getSource()), a_2.COG));
        actions.add(MenuAction.CopySource);

        builder.setAdapter(IconAlertDialogUtil.createAdapter(activity, list), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the adapter position, which matches the order of list and therefore of
                // actions.
                final MenuAction menuAction = actions.get(which);
                switch (menuAction) {
                    case CopyName:
                        if (user != null) {
                            TPUtil.setTextToClipboard(activity, user.getName());
                        }
                        break;
                    case CopyScreenName:
                        if (user != null) {
                            TPUtil.setTextToClipboard(activity, "@" + user.getScreenName());
                        }
                        break;
                    case CopyScreenNameBody:
                        if (user != null) {
                            // The body comes from getStatusTextWithExpandedURLs rather than the
                            // raw status text, as for CopyBody and CopyNameScreenNameBody.
                            TPUtil.setTextToClipboard(activity, "@" + user.getScreenName() + ": " + Twitter4AUtil.getStatusTextWithExpandedURLs(status));
                        }
                        break;
                    case CopyNameScreenNameBody:
                        if (user != null) {
                            TPUtil.setTextToClipboard(activity, user.getName() + " @" + user.getScreenName() + ": " + Twitter4AUtil.getStatusTextWithExpandedURLs(status));
                        }
                        break;
                    case CopyBody:
                        TPUtil.setTextToClipboard(activity, Twitter4AUtil.getStatusTextWithExpandedURLs(status));
                        break;
                    case CopyUrl:
                        // The URL is built from the status and its own author, not from the user
                        // parameter. A null result returns before the toast, so nothing is copied
                        // and nothing is confirmed.
                        final String url = Twitter4AUtil.makeStatusUrl(status, status.getUser());
                        if (url != null) {
                            TPUtil.setTextToClipboard(activity, url);
                        } else {
                            return;
                        }
                        break;
                    case CopySource:
                        TPUtil.setTextToClipboard(activity, TPUtil.getSourceName(status.getSource()));
                        break;
                    // Any action not added above returns without a toast.
                    default:
                        return;
                }
                Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show();
            }
        });

        builder.create().show();
    }

    public void selectCopyContent(final DirectMessage dm, final User user) {
        final Activity activity = myFragment.getActivity();
        DialogHelper.Builder builder = new DialogHelper.Builder(activity);
        builder.setTitle(R.string.browser_url_confirm_copy);

        final ArrayList<IconItem> list = new ArrayList<>();
        final ArrayList<MenuAction> actions = new ArrayList<>();

        if (user != null) {
            list.add(IconUtil.createIconItem(activity, user.getName(), c_2.COPY));
            actions.add(MenuAction.CopyName);

            list.add(IconUtil.createIconItem(activity, "@" + user.getScreenName(), c_2.COPY));
            actions.add(MenuAction.CopyScreenName);
        }
        list.add(IconUtil.createIconItem(activity, R.string.theme_body, c_2.COPY));
        actions.add(MenuAction.CopyBody);

        if (user != null) {
            list.add(IconUtil.createIconItem(activity,
                    "@" + user.getScreenName() + ": " + myFragment.getString(R.string.theme_body), c_2.COPY));
            actions.add(MenuAction.CopyScreenNameBody);
        }

        builder.setAdapter(IconAlertDialogUtil.createAdapter(activity, list), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final MenuAction menuAction = actions.get(which);
                switch (menuAction) {
                    case CopyName:
                        if (user != null) {
                            TPUtil.setTextToClipboard(activity, user.getName());
                        }
                        break;
                    case CopyScreenName:
                        if (user != null) {
                            TPUtil.setTextToClipboard(activity, "@" + user.getScreenName());
                        }
                        break;
                    case CopyScreenNameBody:
                        if (user != null) {
                            TPUtil.setTextToClipboard(activity, "@" + user.getScreenName() + ": " + dm.getText());
                        }
                        break;
                    case CopyBody:
                        TPUtil.setTextToClipboard(activity, dm.getText());
                        break;
                    default:
                        return;
                }
                Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show();
            }
        });

        builder.create().show();
    }
}
