/*
 * Carries one pending import request for FennoRia's permission flow. The dispatcher parks it in a
 * static field while a rationale is shown; the rationale handling then calls proceed or cancel,
 * and the dispatcher calls grant after a positive result.
 */
package com.fennoria;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;

public final class FennoRiaDoImportConfigFromFreeEditionPermissionRequest implements GrantableRequest {
    /**
     * Path passed to doImportConfigFromFreeEdition when grant() runs.
     */
    public final String exportFilePath;
    /**
     * Held weakly so a pending request does not keep a finished FennoRia alive. Once it has been
     * collected, every callback does nothing.
     */
    public final WeakReference<FennoRia> weakTarget;

    public FennoRiaDoImportConfigFromFreeEditionPermissionRequest(FennoRia target, String exportFilePath) {
        this.exportFilePath = exportFilePath;
        this.weakTarget = new WeakReference<>(target);
    }

    @Override
    public void proceed() {
        FennoRia fennoRia = this.weakTarget.get();
        if (fennoRia != null) {
            // Reuses the dispatcher's request code, so a result passed to
            // FennoRiaPermissionsDispatcher.onRequestPermissionsResult matches its check and can
            // reach grant() on this request.
            ActivityCompat.requestPermissions(fennoRia, FennoRiaPermissionsDispatcher.PERMISSION_DOIMPORTCONFIGFROMFREEEDITION, FennoRiaPermissionsDispatcher.REQUEST_DOIMPORTCONFIGFROMFREEEDITION);
        }
    }

    @Override
    public void cancel() {
        FennoRia fennoRia = this.weakTarget.get();
        if (fennoRia != null) {
            fennoRia.showDeniedForExternalStorage();
        }
    }

    @Override
    public void grant() {
        FennoRia fennoRia = this.weakTarget.get();
        if (fennoRia != null) {
            fennoRia.doImportConfigFromFreeEdition(this.exportFilePath);
        }
    }
}
