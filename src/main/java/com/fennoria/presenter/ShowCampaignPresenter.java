/*
 * Runs the ad-hiding campaign flow. showCampaign stores the restart callback and either offers to
 * restore ads, when hiding is already active, or explains the campaign and opens a text dialog for
 * a promotional tweet. The tweet is posted through an Rx Single on the io scheduler while a
 * progress dialog shows. On success, an uncancelable dialog records AdHideStartDate and runs the
 * restart callback. Both preference-changing paths end by running that callback, so showCampaign
 * must be called before either dialog is used.
 */
package com.fennoria.presenter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.core.rx.TPRxUtil;
import com.fennoria.core.util.PrefUtil;
import com.fennoria.rx.SingleWithTwitterInstance;
import com.fennoria.rx.TPRxUtilPack;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import jp.quasatro.ui.DialogHelper;
import jp.quasatro.util.AppLog;

/**
 * キャンペーン実施
 */
public class ShowCampaignPresenter {
    private final Context mContext;
    /**
     * Set only by showCampaign and run from dialog callbacks after the preferences change.
     */
    private Runnable mAppRestartLogic;
    private final CompositeDisposable mCompositeDisposable;

    public ShowCampaignPresenter(Context context, CompositeDisposable compositeDisposable) {
        mContext = context;
        mCompositeDisposable = compositeDisposable;
    }

    /**
     * キャンペーンつぶやき投稿
     */
    private void doCampaignTweet(String message) {
        TPRxUtilPack pack = new TPRxUtilPack();
        // The lambda emits the status returned by updateStatus as the Single's value.
        Disposable disposable = new SingleWithTwitterInstance(mContext).create(-1, (emitter, twitter) -> {
            AppLog.info("tweet start");

            emitter.onSuccess(twitter.updateStatus(message));

            AppLog.info("tweet done");
        })
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable1 -> pack.showProgressDialog(mContext, "Sending..."))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnEvent((status, error) -> pack.closeProgressDialog())
                .subscribe(status -> {
                    DialogHelper.Builder builder = new DialogHelper.Builder(mContext);
                    builder.setTitle(R.string.campaign_tweet_done_title);
                    // The 7-day figure is only formatted into the message; nothing in this class
                    // acts on it.
                    final long limitDays = 7;
                    builder.setMessage(mContext.getString(R.string.campaign_tweet_done_message, limitDays));
                    builder.setPositiveButton(R.string.common_ok, (dialog2, which) -> {
                        // つぶやき完了後に広告を非表示にする
                        SharedPreferences pref = PrefUtil.getSharedPreferences(mContext);
                        SharedPreferences.Editor editor = pref.edit();
                        // The current time in milliseconds marks the start of ad hiding;
                        // showRestoreAdConfirmDialog removes this key again.
                        editor.putLong("AdHideStartDate", System.currentTimeMillis());
                        editor.apply();

                        // 広告非表示状態の解除を考慮してアプリを再起動する
                        mAppRestartLogic.run();
                    });
                    // The dialog can only be left through OK, so the preference write and the
                    // restart are not skipped.
                    builder.setNotCancelable();

                    builder.show();
                }, e -> {
                    TPRxUtil.showCommonTwitterErrorMessageToast(mContext, e);
                });

        // Added to the shared CompositeDisposable so its owner can cancel the pending post by
        // disposing it.
        mCompositeDisposable.add(disposable);
    }

    /**
     * キャンペーンつぶやき投稿（入力ダイアログ）
     */
    protected void showCampaignTextInputDialog() {
        EditText edit = new EditText(mContext);
        // The OK handler compares the input against this same prefilled string, so both must be
        // changed together.
        edit.setText("FennoRia  https://play.google.com/store/apps/details?id=com.fennoria&referrer=tw");
        edit.setSelection(9);   // 2つの空白の間にカーソルセット
        DialogHelper.Builder builder1 = new DialogHelper.Builder(mContext);
        builder1.setTitle(R.string.campaign_input_title);
        builder1.setView(edit);
        builder1.setPositiveButton(R.string.common_ok, null);
        builder1.setNegativeButton(R.string.common_cancel, null);

        DialogHelper dialog = builder1.create();
        edit.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // キーボードの表示
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
        dialog.show();

        // 入力内容を確認してから投稿する
        Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // This listener replaces the default button handling, so the dialog closes only through
        // dismiss() after a post. Empty text, text without the app name (a toast is shown) or the
        // unchanged prefilled text all leave it open.
        btn.setOnClickListener(view -> {
            String title = edit.getText().toString();
            if (title.length() > 0) {
                // OK
                if (!title.contains("FennoRia")) {
                    Toast.makeText(mContext, R.string.campaign_input_alert, Toast.LENGTH_LONG).show();
                } else if (!title.equals("FennoRia  https://play.google.com/store/apps/details?id=com.fennoria&referrer=tw")) {
                    // 投稿
                    doCampaignTweet(title);
                    dialog.dismiss();
                }
            }
        });
    }

    private void showRestoreAdConfirmDialog() {
        // 非表示可能な状態なのに既に非表示ボタンを押したことがある
        // →広告制限を解除するかの確認を行う
        DialogHelper.Builder builder = new DialogHelper.Builder(mContext);
        builder.setTitle(R.string.campaign_info);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setMessage(R.string.campaign_already_ad_hiding);
        builder.setPositiveButton(R.string.common_ok, (dialog1, which) -> {
            // 広告表示状態に戻す
            SharedPreferences pref = PrefUtil.getSharedPreferences(mContext);
            SharedPreferences.Editor editor = pref.edit();
            // Both start dates are cleared, the tweet one and the video one, so neither remains
            // after restoring.
            editor.remove("AdHideStartDate");
            editor.remove("AdHideByVideoStartDate");
            editor.apply();

            // 広告再表示の状態とするためアプリを再起動する
            mAppRestartLogic.run();
        });
        builder.setNegativeButton(R.string.common_cancel, null);
        builder.show();
    }

    public void showCampaign(boolean isAdHideStarted, boolean isAdHideByVideoStarted, Runnable appRestartLogic) {
        // Kept in a field because the restart runs later from dialog callbacks, not within this
        // call.
        mAppRestartLogic = appRestartLogic;

        // 広告制限解除可能かチェック
        boolean canReleaseAdRestriction = isAdHideStarted || isAdHideByVideoStarted;

        // If either flag is set, the restore confirmation is shown. If neither is set, the
        // explanation and tweet dialogs follow instead.
        if (canReleaseAdRestriction) {
            showRestoreAdConfirmDialog();
        } else {
            // 説明ダイアログ＋つぶやきダイアログを表示する
            DialogHelper.Builder builder = new DialogHelper.Builder(mContext);
            builder.setTitle(R.string.campaign_info);
            builder.setIcon(R.drawable.ic_launcher);
            // The same 7-day figure as in doCampaignTweet's completion message.
            final long limitDays = 7;
            builder.setMessage(mContext.getString(R.string.campaign_info_message, limitDays));
            builder.setPositiveButton(R.string.campaign_info_tweet, (dialog1, which) -> showCampaignTextInputDialog());
            builder.setNegativeButton(R.string.common_cancel, null);
            builder.show();
        }
    }
}
