/*
 * Sends a tweet's text to the translation app. If the app is not detected, a dialog first offers
 * its store page, or lets the user try to open it anyway.
 */
package com.fennoria.usecase;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.util.TPUtil;

import jp.quasatro.log.AppLog;
import jp.quasatro.ui.DialogHelper;

import twitter4a.Status;

public class TranslateUseCase {
    private final TimelineFragment timelineFragment;

    public TranslateUseCase(TimelineFragment timelineFragment) {
        this.timelineFragment = timelineFragment;
    }

    public void translateWithConfirm(final Status status) {
        if (!TPUtil.isGoogleTranslateAppInstalled(timelineFragment.getActivity())) {
            // Google Translate App が未インストールの場合
            // ガイドを表示して、Google Translate App のアプリ詳細画面を開けるようにする
            new DialogHelper.Builder(timelineFragment.getActivity())
                    .setTitle(R.string.translate_app_guide_dialog_title)
                    .setMessage(timelineFragment.getString(R.string.translate_app_guide_dialog_message, "Google Play Store"))
                    .setPositiveButton(R.string.emojipicker_guide_dialog_download, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                int requestCode = 111;
                                // A market URI opens the app's store listing. Any failure to
                                // launch it is only logged.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.google.android.apps.translate"));
                                timelineFragment.startActivityForResult(intent, requestCode);
                            } catch (Exception e) {
                                AppLog.logException(e);
                            }
                        }
                    })
                    .setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Choosing no still tries to open the app; if it is really missing,
                            // openGoogleTranslateApp shows its toast.
                            openGoogleTranslateApp(status);
                        }
                    })
                    .show();
            return;  // ダイアログは非同期なのでここで終了
        }

        // Google Translate App を開く
        openGoogleTranslateApp(status);
    }

    /**
     * Sends the raw status.getText(), not the text with expanded URLs, as a plain-text ACTION_SEND
     * aimed at the app's package under request code 112. A missing handler is logged and shown as
     * a toast, while a NullPointerException is only logged.
     */
    private void openGoogleTranslateApp(Status status) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setPackage("com.google.android.apps.translate");
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, status.getText());
            int requestCode = 112;
            timelineFragment.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            AppLog.logException(e);
            Toast.makeText(timelineFragment.getActivity(), "Google Translate app is not installed...", Toast.LENGTH_SHORT).show();
        } catch (NullPointerException e) {
            AppLog.logException(e);
        }
    }
}
