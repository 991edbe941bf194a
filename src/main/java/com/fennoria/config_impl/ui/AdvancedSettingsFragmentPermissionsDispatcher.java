/*
 * Puts the WRITE_EXTERNAL_STORAGE permission in front of the font selection dialog of
 * AdvancedSettingsFragment. showFontSelectDialogWithPermissionCheck opens the dialog at once when
 * the permission is already held. It shows a rationale carrying a request object when the system
 * asks for one, and otherwise requests the permission. The fragment has to pass its permission
 * result to onRequestPermissionsResult, which opens the dialog on grant or calls the denied or
 * never-ask callback.
 */
package com.fennoria.config_impl.ui;

import androidx.fragment.app.FragmentActivity;

import org.jetbrains.annotations.NotNull;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

import permissions.dispatcher.PermissionUtils;

public final class AdvancedSettingsFragmentPermissionsDispatcher {
    /**
     * Request code used in requestPermissions, in proceed() and in the result switch.
     */
    public static final int REQUEST_SHOWFONTSELECTDIALOG = 0;

    public static final String[] PERMISSION_SHOWFONTSELECTDIALOG =
        new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

    public static final void showFontSelectDialogWithPermissionCheck(@NotNull final AdvancedSettingsFragment fragment) {
        Intrinsics.checkNotNullParameter(fragment, "$this$showFontSelectDialogWithPermissionCheck");
        FragmentActivity activity = fragment.requireActivity();
        Intrinsics.checkNotNullExpressionValue(activity, "requireActivity()");
        // Each check gets a copy of the permission array as its varargs, so the shared static
        // array itself is not passed along.
        if(PermissionUtils.hasSelfPermissions(activity, Arrays.copyOf
            (PERMISSION_SHOWFONTSELECTDIALOG, PERMISSION_SHOWFONTSELECTDIALOG.length)) ) {
            fragment.showFontSelectDialog();
        } else if(PermissionUtils.shouldShowRequestPermissionRationale(fragment, Arrays.copyOf
            (PERMISSION_SHOWFONTSELECTDIALOG, PERMISSION_SHOWFONTSELECTDIALOG.length))) {
            fragment.showRationaleForExternalStorage(
                new AdvancedSettingsFragmentShowFontSelectDialogPermissionRequest(fragment));
        } else {
            fragment.requestPermissions(PERMISSION_SHOWFONTSELECTDIALOG, REQUEST_SHOWFONTSELECTDIALOG);
        }

    }

    public static final void onRequestPermissionsResult(@NotNull AdvancedSettingsFragment fragment, int requestCode, @NotNull
        int[] grantResults) {
        Intrinsics.checkNotNullParameter(fragment, "$this$onRequestPermissionsResult");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        // Only REQUEST_SHOWFONTSELECTDIALOG is handled; results for any other request code are
        // ignored.
        switch(requestCode) {
            case REQUEST_SHOWFONTSELECTDIALOG:
                if(PermissionUtils.verifyPermissions(Arrays.copyOf(grantResults, grantResults.length))) {
                    fragment.showFontSelectDialog();
                } else if(!PermissionUtils.shouldShowRequestPermissionRationale(fragment, Arrays.copyOf
                    (PERMISSION_SHOWFONTSELECTDIALOG, PERMISSION_SHOWFONTSELECTDIALOG.length))) {
                    fragment.showNeverAskForExternalStorage();
                } else {
                    fragment.showDeniedForExternalStorage();
                }
            default:
        }
    }
}
