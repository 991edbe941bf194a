/*
 * Hands a tweet's text to the Google Translate app through an ACTION_SEND intent. If that app is
 * not detected, it first shows a guide dialog whose two buttons are handled by the inner action
 * classes. The positive button opens a store URL, and the neutral one tries the send anyway. Every
 * activity is started through the shared fragment f, with request code 112 for the translate app
 * and 111 for the store, so the fragment can tell the results apart.
 */
package com.fennoria.timeline_fragment.timeline.usecase;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.fennoria.auth_api.AuthBridge;
import com.fennoria.core.util.TPCoreUtil;
import com.fennoria.timeline_fragment.R;
import com.fennoria.timeline_fragment.timeline.TimelineFragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import jp.quasatro.ui.MyAlertDialog;
import jp.quasatro.util.MyLog;

import twitter4j.Status;

public final class TranslateUseCase {
    public final TimelineFragment f;

    public TranslateUseCase(TimelineFragment f) {
        this.f = f;
    }

    /**
     * A null status does nothing. The store URL is read before the install check, even when it
     * turns out not to be needed.
     */
    public final void translateWithConfirm(final Status status) {
        if (status != null) {
            String marketUrl = AuthBridge.CF_getString("GOOGLE_TRANSLATE_APP_STORE_URL");
            if (TPCoreUtil.INSTANCE.isGoogleTranslateAppInstalled(f.requireContext())) {
                openGoogleTranslateApp(status);
            } else {
                // The neutral button, labelled as a "no", still calls openGoogleTranslateApp,
                // which relies on the catch there if the app really is absent.
                new MyAlertDialog.Builder(f.getActivity())
                        .setTitle(R.string.translate_app_guide_dialog_title)
                        .setMessage(f.getString(R.string.translate_app_guide_dialog_message, AuthBridge.CF_getString("STORE_NAME")))
                        .setPositiveButton(R.string.emojipicker_guide_dialog_download, new PositiveClickAction(marketUrl))
                        .setNeutralButton(R.string.common_no, new NeutralClickAction(status))
                        .show();
            }
        }
    }

    /**
     * The package is set explicitly, so only the Google Translate app can receive the plain-text
     * share.
     */
    private void openGoogleTranslateApp(Status status) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setPackage("com.google.android.apps.translate");
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, status.getText());
            f.startActivityForResult(intent, 112);
        } catch (ActivityNotFoundException e) {
            MyLog.e(e);
            Toast.makeText(f.getActivity(), "Google Translate app is not installed...", Toast.LENGTH_SHORT).show();
        } catch (NullPointerException e) {
            MyLog.e(e);
        }
    }

    /**
     * Handles the download button using the store URL captured when the dialog was built.
     */
    private final class PositiveClickAction extends Lambda implements Function2 {
        final String $marketUrl;

        PositiveClickAction(String $marketUrl) {
            super(2);
            this.$marketUrl = $marketUrl;
        }

        @Override
        public Object invoke(Object obj, Object obj2) {
            // The untyped entry point casts its arguments to a DialogInterface and a Number,
            // unboxes the button index and returns Unit.
            invoke((DialogInterface) obj, ((Number) obj2).intValue());
            return Unit.INSTANCE;
        }

        public final void invoke(DialogInterface dialog, int whichButton) {
            // A null dialog throws here; the button index is ignored.
            Intrinsics.checkParameterIsNotNull(dialog, "<anonymous parameter 0>");
            try {
                // Any failure, such as no activity for the URL, is logged and swallowed.
                f.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse($marketUrl)), 111);
            } catch (Exception e2) {
                MyLog.e(e2);
            }
        }
    }

    /**
     * Handles the neutral button by sending the captured status to the translate app.
     */
    private final class NeutralClickAction extends Lambda implements Function2 {
        final Status $status;

        NeutralClickAction(Status $status) {
            super(2);
            this.$status = $status;
        }

        @Override
        public Object invoke(Object obj, Object obj2) {
            invoke((DialogInterface) obj, ((Number) obj2).intValue());
            return Unit.INSTANCE;
        }

        public final void invoke(DialogInterface dialog, int whichButton) {
            Intrinsics.checkParameterIsNotNull(dialog, "<anonymous parameter 0>");
            openGoogleTranslateApp($status);
        }
    }
}
