/*
 * Gates the image-save confirmation behind WRITE_EXTERNAL_STORAGE. The check method shows the
 * dialog when permission is held; otherwise it shows a rationale or asks the system. The result
 * handler sorts grant, denial and permanent denial into the fragment's three callbacks. One
 * request code links the request to its result.
 */
package com.fennoria.ui;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

final class ImageViewerFragmentPermissionsDispatcher {
  private static final String[] PERMISSION_SHOWIMAGEDUMPCONFIRMDIALOG = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

  /**
   * Checked in onRequestPermissionsResult to recognise the answer to this request.
   */
  private static final int REQUEST_SHOWIMAGEDUMPCONFIRMDIALOG = 0;

  private ImageViewerFragmentPermissionsDispatcher() {
  }

  static void showImageDumpConfirmDialogWithPermissionCheck(ImageViewerFragment targetFragment) {
    if (PermissionUtils.hasSelfPermissions(targetFragment.getActivity(), PERMISSION_SHOWIMAGEDUMPCONFIRMDIALOG)) {
      targetFragment.showImageDumpConfirmDialog();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(targetFragment, PERMISSION_SHOWIMAGEDUMPCONFIRMDIALOG)) {
        targetFragment.showRationaleForExternalStorage(new ImageViewerFragmentShowImageDumpConfirmDialogPermissionRequest(targetFragment));
      } else {
        targetFragment.requestPermissions(PERMISSION_SHOWIMAGEDUMPCONFIRMDIALOG, REQUEST_SHOWIMAGEDUMPCONFIRMDIALOG);
      }
    }
  }

  /**
   * Acts only on REQUEST_SHOWIMAGEDUMPCONFIRMDIALOG; other codes hit the empty default.
   */
  static void onRequestPermissionsResult(ImageViewerFragment targetFragment, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SHOWIMAGEDUMPCONFIRMDIALOG:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        targetFragment.showImageDumpConfirmDialog();
      } else {
        // After a denial, if the system no longer wants a rationale shown, the refusal is treated
        // as never-ask rather than a plain denial.
        if (!PermissionUtils.shouldShowRequestPermissionRationale(targetFragment, PERMISSION_SHOWIMAGEDUMPCONFIRMDIALOG)) {
          targetFragment.showNeverAskForExternalStorage();
        } else {
          targetFragment.showDeniedForExternalStorage();
        }
      }
      default:
      break;
    }
  }

  /**
   * Holds the fragment weakly, so a pending rationale does not keep it alive. proceed and cancel
   * do nothing once it has been collected.
   */
  private static final class ImageViewerFragmentShowImageDumpConfirmDialogPermissionRequest implements PermissionRequest {
    private final WeakReference<ImageViewerFragment> weakTarget;

    private ImageViewerFragmentShowImageDumpConfirmDialogPermissionRequest(ImageViewerFragment target) {
      this.weakTarget = new WeakReference<>(target);
    }

    @Override
    public final void proceed() {
      ImageViewerFragment target = weakTarget.get();
      if (target == null) return;
      target.requestPermissions(PERMISSION_SHOWIMAGEDUMPCONFIRMDIALOG, REQUEST_SHOWIMAGEDUMPCONFIRMDIALOG);
    }

    @Override
    public final void cancel() {
      ImageViewerFragment target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForExternalStorage();
    }
  }
}
