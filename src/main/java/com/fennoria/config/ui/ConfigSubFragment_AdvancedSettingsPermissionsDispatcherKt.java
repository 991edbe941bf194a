/*
 * Gates opening the font selection dialog of the advanced settings fragment behind the external
 * storage write permission. showFontSelectDialogWithPermissionCheck opens the dialog at once if
 * the permission is already held. If the platform asks for a rationale, it hands a request object
 * to the rationale handler. Otherwise it asks the platform with request code 0. The platform's
 * answer must then be forwarded to onRequestPermissionsResult with that same code and the grant
 * results.
 */
package com.fennoria.config.ui;

import d.a.PermissionUtils;

import java.util.Arrays;

import kotlin.c.b.Intrinsics;

public final class ConfigSubFragment_AdvancedSettingsPermissionsDispatcherKt {
    static final String[] PERMISSION_SHOWFONTSELECTDIALOG = {"android.permission.WRITE_EXTERNAL_STORAGE"};
    static final int REQUEST_SHOWFONTSELECTDIALOG = 0;

    public static final void onRequestPermissionsResult(ConfigSubFragment_AdvancedSettings configSubFragment_AdvancedSettings, int requestCode, int[] grantResults) {
        Intrinsics.checkParameterIsNotNull(configSubFragment_AdvancedSettings, "$receiver");
        Intrinsics.checkParameterIsNotNull(grantResults, "grantResults");
        // Any other request code belongs to a different request on the fragment and is left alone
        // here.
        if (requestCode != REQUEST_SHOWFONTSELECTDIALOG) {
            return;
        }
        if (PermissionUtils.verifyPermissions(Arrays.copyOf(grantResults, grantResults.length))) {
            configSubFragment_AdvancedSettings.showFontSelectDialog();
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(configSubFragment_AdvancedSettings, Arrays.copyOf(PERMISSION_SHOWFONTSELECTDIALOG, PERMISSION_SHOWFONTSELECTDIALOG.length))) {
            configSubFragment_AdvancedSettings.showNeverAskForExternalStorage();
        } else {
            configSubFragment_AdvancedSettings.showDeniedForExternalStorage();
        }
    }

    public static final void showFontSelectDialogWithPermissionCheck(
            ConfigSubFragment_AdvancedSettings configSubFragment_AdvancedSettings) {
        Intrinsics.checkParameterIsNotNull(configSubFragment_AdvancedSettings, "$receiver");
        if (PermissionUtils.hasSelfPermissions(configSubFragment_AdvancedSettings.getActivity(), Arrays.copyOf(PERMISSION_SHOWFONTSELECTDIALOG, PERMISSION_SHOWFONTSELECTDIALOG.length))) {
            configSubFragment_AdvancedSettings.showFontSelectDialog();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(configSubFragment_AdvancedSettings, Arrays.copyOf(PERMISSION_SHOWFONTSELECTDIALOG, PERMISSION_SHOWFONTSELECTDIALOG.length))) {
            configSubFragment_AdvancedSettings.showRationaleForExternalStorage(new ConfigSubFragment_AdvancedSettingsShowFontSelectDialogPermissionRequest(configSubFragment_AdvancedSettings));
        } else {
            configSubFragment_AdvancedSettings.requestPermissions(PERMISSION_SHOWFONTSELECTDIALOG, REQUEST_SHOWFONTSELECTDIALOG);
        }
    }
}
