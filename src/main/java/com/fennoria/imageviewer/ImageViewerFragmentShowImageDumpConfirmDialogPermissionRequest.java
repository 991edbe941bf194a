/*
 * Lets the fragment's storage rationale go on to the system permission request, or end as denied,
 * once the user answers. It holds the fragment weakly, so each method does nothing once the
 * fragment is gone.
 */
package com.fennoria.imageviewer;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;

public final class ImageViewerFragmentShowImageDumpConfirmDialogPermissionRequest implements PermissionRequest {

    public final WeakReference<ImageViewerFragment> weakTarget;

    public ImageViewerFragmentShowImageDumpConfirmDialogPermissionRequest(ImageViewerFragment target) {
        this.weakTarget = new WeakReference<ImageViewerFragment>(target);
    }

    @Override
    public void proceed() {
        ImageViewerFragment target = weakTarget.get();
        if (target == null) return;
        // Uses the dispatcher's permission array and request code, so the answer reaches its
        // onRequestPermissionsResult branch.
        target.requestPermissions(
                ImageViewerFragmentPermissionsDispatcher.PERMISSION_SHOWIMAGEDUMPCONFIRMDIALOG,
                ImageViewerFragmentPermissionsDispatcher.REQUEST_SHOWIMAGEDUMPCONFIRMDIALOG);
    }

    @Override
    public void cancel() {
        ImageViewerFragment target = weakTarget.get();
        if (target == null) return;
        // Cancelling the rationale counts as a plain denial, not as never ask.
        target.showDeniedForExternalStorage();
    }
}
