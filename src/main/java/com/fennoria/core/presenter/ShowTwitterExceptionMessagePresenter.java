/*
 * Turns Twitter API failures into feedback the user can see, either a toast or an alert dialog.
 * showErrorMessage dispatches on the result's mode. The dialog variants are built with
 * MyAlertDialog.Builder and shown through _show, and two of them offer a re-login that starts
 * OAuth in an external browser when the context supports it.
 * showDuplicateRetweetFavoriteErrorMessageIf403 maps a 403 status on a retweet or favorite action
 * to a fixed message and sends it down the same path. Every entry point is static and keeps no
 * state.
 */
package com.fennoria.core.presenter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;
import android.widget.Toast;

import com.fennoria.domain.MenuAction;
import com.fennoria.core.R;
import com.fennoria.core.FennoRiaInterface;
import com.fennoria.shared_core.util.FavLikeSelector;
import com.fennoria.core.util.TwitterExceptionToMessageConverter;
import com.fennoria.shared_core.MainActivityProviderExtKt;

import jp.quasatro.ui.MyAlertDialog;
import jp.quasatro.util.MyLog;

import twitter4j.TwitterException;

public class ShowTwitterExceptionMessagePresenter {

    public static void _show(MyAlertDialog.Builder builder) {
        try {
            // Showing can fail when the window token is no longer valid or memory runs out. Both
            // cases are logged and the dialog is dropped instead of crashing the caller.
            builder.create().show();
        } catch (WindowManager.BadTokenException | OutOfMemoryError e) {
            MyLog.e(e);
        }
    }

    public static void _showDirectMessageNotAllowedMessageDialog(final Context context) {
        MyAlertDialog.Builder builder = new MyAlertDialog.Builder(context);
        builder.setMessage(R.string.dm_not_allowed_and_re_authorize_confirm_message);
        builder.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Re-login can only be started when the context implements FennoRiaInterface. Any
                // other context just gets a toast asking the user to log in again.
                if (context instanceof FennoRiaInterface) {
                    // Passes true here, whereas the generic re-auth dialog passes false; what the
                    // flag changes lies in startOAuthWithExternalBrowser.
                    MainActivityProviderExtKt.asMainActivityProvider(context).startOAuthWithExternalBrowser(context, true);
                } else {
                    Toast.makeText(context, "アカウントの追加からご利用のアカウントにて再度ログインしてください", Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setNegativeButton(R.string.common_cancel);
        _show(builder);
    }

    public static void _showErrorMessageDialog(final Context context, TwitterExceptionToMessageConverter.Result result) {
        MyAlertDialog.Builder builder = new MyAlertDialog.Builder(context);
        // The text comes from the converter's result; the mode is not consulted here.
        builder.setMessage(result.message);
        builder.setPositiveButton(R.string.common_ok);
        _show(builder);
    }

    public static void _showErrorMessageDialogWithReauth(final Context context, TwitterExceptionToMessageConverter.Result result) {
        MyAlertDialog.Builder builder = new MyAlertDialog.Builder(context);
        builder.setMessage(result.message);
        builder.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (context instanceof FennoRiaInterface) {
                    // Passes false here; the direct-message variant passes true.
                    MainActivityProviderExtKt.asMainActivityProvider(context).startOAuthWithExternalBrowser(context, false);
                } else {
                    Toast.makeText(context, "アカウントの追加からご利用のアカウントにて再度ログインしてください", Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setNegativeButton(R.string.common_cancel);
        _show(builder);
    }

    public static boolean showDuplicateRetweetFavoriteErrorMessageIf403(Context context, Throwable e,
                                                                        MenuAction menuAction, boolean isDialog) {
        // te stays null for any non-Twitter throwable, which makes both 403 branches fail and the
        // method return false.
        TwitterException te = null;
        if (e instanceof TwitterException) {
            te = (TwitterException) e;
        }
        int messageId;
        if (menuAction == MenuAction.Retweet &&
                te != null && te.getStatusCode() == 403) {
            // A null context is reported as not handled, the same as an error that does not match.
            if (context == null) {
                return false;
            }
            messageId = R.string.cannot_retweet_duplicate_status;
        } else if (menuAction == MenuAction.AddFavorite &&
                te != null && te.getStatusCode() == 403) {
            if (context == null) {
                return false;
            }
            // The favorite-wording id is passed through FavLikeSelector.favOrLike, and the id it
            // returns is the one shown.
            messageId = FavLikeSelector.INSTANCE.favOrLike(R.string.cannot_favorite_duplicate_status_favorite);
        } else {
            return false;
        }
        // Example: a TwitterException with status 403 on MenuAction.Retweet with isDialog false
        // shows the duplicate-retweet text as a long toast and returns true.
        showErrorMessage(context, context.getString(messageId), isDialog);
        return true;
    }

    public static void showErrorMessage(Context context, TwitterExceptionToMessageConverter.Result result) {
        if (context == null) {
            MyLog.ww("context is null");
            return;
        }

        // Every message is logged at error level before it is shown, toasts included.
        MyLog.e("showErrorMessage[" + result.message + "], mode[" + result.mode + "]");

        // A mode with no case here shows nothing.
        switch (result.mode) {
            case Toast:
                Toast.makeText(context, result.message, Toast.LENGTH_LONG).show();
                break;
            case DialogWithDMReauth:
                _showDirectMessageNotAllowedMessageDialog(context);
                break;
            case DialogWithReauth:
                _showErrorMessageDialogWithReauth(context, result);
                break;
            case Dialog:
                _showErrorMessageDialog(context, result);
                break;
        }
    }

    public static void showErrorMessage(Context context, String message, boolean isDialog) {
        // Wraps a plain string in a converter Result so it goes through the same mode dispatch:
        // isDialog true gives an OK-only dialog, and false gives a long toast.
        TwitterExceptionToMessageConverter.Result result =
                new TwitterExceptionToMessageConverter.Result(message,
                        (isDialog) ? TwitterExceptionToMessageConverter.ResultMode.Dialog :
                                TwitterExceptionToMessageConverter.ResultMode.Toast);
        showErrorMessage(context, result);
    }
}
