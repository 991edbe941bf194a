/*
 * Asks for write access to external storage before the image viewer fragment shows its image dump
 * confirmation dialog. It also sends the permission result back to that fragment. Request code 0
 * ties a request made here, or by the PermissionRequest's proceed, to the matching branch in
 * onRequestPermissionsResult.
 */
package com.fennoria.imageviewer;

import permissions.dispatcher.PermissionUtils;

public final class ImageViewerFragmentPermissionsDispatcher {

    public static final int REQUEST_SHOWIMAGEDUMPCONFIRMDIALOG = 0;

    public static final String[] PERMISSION_SHOWIMAGEDUMPCONFIRMDIALOG = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Shows the dialog at once if the permission is held. Otherwise it shows a rationale that
     * carries a PermissionRequest, or asks the system directly.
     */
    public static void showImageDumpConfirmDialogWithPermissionCheck(ImageViewerFragment $this) {
        if (PermissionUtils.hasSelfPermissions(
                $this.requireActivity(),
                PERMISSION_SHOWIMAGEDUMPCONFIRMDIALOG)) {
            $this.showImageDumpConfirmDialog();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale($this, PERMISSION_SHOWIMAGEDUMPCONFIRMDIALOG)) {
            $this.showRationaleForExternalStorage(
                    new ImageViewerFragmentShowImageDumpConfirmDialogPermissionRequest($this));
        } else {
            $this.requestPermissions(
                    PERMISSION_SHOWIMAGEDUMPCONFIRMDIALOG,
                    REQUEST_SHOWIMAGEDUMPCONFIRMDIALOG);
        }
    }

    public static void onRequestPermissionsResult(ImageViewerFragment $this, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SHOWIMAGEDUMPCONFIRMDIALOG:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    $this.showImageDumpConfirmDialog();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale($this,
                        PERMISSION_SHOWIMAGEDUMPCONFIRMDIALOG)) {
                    $this.showNeverAskForExternalStorage();
                } else {
                    $this.showDeniedForExternalStorage();
                }
                break;
            // Other request codes belong to other requests and are ignored here.
            default:
                break;
        }
    }
}
