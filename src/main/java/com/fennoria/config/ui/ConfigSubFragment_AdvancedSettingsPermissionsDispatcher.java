/*
 * Sends a request to open the font selection dialog through a storage permission check. With the
 * permission already held, the dialog opens at once. Otherwise the fragment either shows its
 * rationale UI with a request object or asks the system directly. The fragment must pass its
 * permission results to onRequestPermissionsResult, which handles only request code 0.
 */
package com.fennoria.config.ui;

import m.a.PermissionChecks;

public final class ConfigSubFragment_AdvancedSettingsPermissionsDispatcher {
  public static final int REQUEST_SHOWFONTSELECTDIALOG = 0;

  /**
   * This one array is used for the check, the rationale query, the request and the result
   * handling, so adding a permission here covers all four.
   */
  public static final String[] PERMISSION_SHOWFONTSELECTDIALOG = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

  public static final void showFontSelectDialogWithPermissionCheck(ConfigSubFragment_AdvancedSettings target) {
    if (PermissionChecks.hasSelfPermissions(target.requireActivity(), PERMISSION_SHOWFONTSELECTDIALOG)) {
      target.showFontSelectDialog();
    } else {
      if (PermissionChecks.shouldShowRequestPermissionRationale(target, PERMISSION_SHOWFONTSELECTDIALOG)) {
        target.showRationaleForExternalStorage(new ConfigSubFragment_AdvancedSettingsShowFontSelectDialogPermissionRequest(target));
      } else {
        target.requestPermissions(PERMISSION_SHOWFONTSELECTDIALOG, REQUEST_SHOWFONTSELECTDIALOG);
      }
    }
  }

  public static final void onRequestPermissionsResult(ConfigSubFragment_AdvancedSettings target,
      int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SHOWFONTSELECTDIALOG:
      if (PermissionChecks.verifyPermissions(grantResults)) {
          target.showFontSelectDialog();
        } else {
          // After a denial, a false rationale flag is taken to mean the user chose never to be
          // asked again, so a different message is shown than for a plain denial.
          if (!PermissionChecks.shouldShowRequestPermissionRationale(target, PERMISSION_SHOWFONTSELECTDIALOG)) {
            target.showNeverAskForExternalStorage();
          } else {
            target.showDeniedForExternalStorage();
          }
        }
        break;
      default:
        break;
    }
  }
}
