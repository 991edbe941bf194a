/*
 * Gates FennoRia's doImportConfigFromFreeEdition behind the external-storage write permission. The
 * check method runs the import at once if the permission is held; otherwise it parks a request
 * object in a static field and either hands it to the activity's rationale or asks the OS
 * directly. onRequestPermissionsResult must be fed the OS answer: it grants the parked request or
 * shows a denial message, then clears the field.
 */
package com.fennoria;

import androidx.core.app.ActivityCompat;

import java.util.Arrays;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

public final class FennoRiaPermissionsDispatcher {
    /**
     * Shared across calls and holds at most one request, so a second check made before a result
     * arrives replaces the first.
     */
    public static GrantableRequest PENDING_DOIMPORTCONFIGFROMFREEEDITION;
    public static final String[] PERMISSION_DOIMPORTCONFIGFROMFREEEDITION = {"android.permission.WRITE_EXTERNAL_STORAGE"};
    public static final int REQUEST_DOIMPORTCONFIGFROMFREEEDITION = 0;

    public static final void doImportConfigFromFreeEditionWithPermissionCheck(FennoRia activity, String exportFilePath) {
        String[] permissions = PERMISSION_DOIMPORTCONFIGFROMFREEEDITION;
        // A copy is passed so the shared static array itself is not given to the library check.
        String[] permissionsCopy = Arrays.copyOf(permissions, permissions.length);
        if (PermissionUtils.hasSelfPermissions(activity, permissionsCopy)) {
            activity.doImportConfigFromFreeEdition(exportFilePath);
            return;
        }
        // Stored before any prompt, so both the rationale path and the direct OS request find it
        // when the result arrives.
        PENDING_DOIMPORTCONFIGFROMFREEEDITION = new FennoRiaDoImportConfigFromFreeEditionPermissionRequest(activity, exportFilePath);
        String[] rationalePermissions = PERMISSION_DOIMPORTCONFIGFROMFREEEDITION;
        String[] rationalePermissionsCopy = Arrays.copyOf(rationalePermissions, rationalePermissions.length);
        // When a rationale is due, the request goes to the activity instead of the OS; its
        // proceed() or cancel() then decides whether the OS dialog appears.
        if (PermissionUtils.shouldShowRequestPermissionRationale(activity, rationalePermissionsCopy)) {
            GrantableRequest request = PENDING_DOIMPORTCONFIGFROMFREEEDITION;
            if (request != null) {
                activity.showRationaleForExternalStorage(request);
                return;
            }
            return;
        }
        ActivityCompat.requestPermissions(activity, PERMISSION_DOIMPORTCONFIGFROMFREEEDITION, REQUEST_DOIMPORTCONFIGFROMFREEEDITION);
    }

    public static final void onRequestPermissionsResult(FennoRia activity, int requestCode, int[] grantResults) {
        // Results with any other code leave the pending request untouched.
        if (requestCode == REQUEST_DOIMPORTCONFIGFROMFREEEDITION) {
            boolean shouldShowRationale = true;
            if (PermissionUtils.verifyPermissions(Arrays.copyOf(grantResults, grantResults.length))) {
                GrantableRequest request = PENDING_DOIMPORTCONFIGFROMFREEEDITION;
                if (request != null) {
                    request.grant();
                }
            } else {
                String[] permissions = PERMISSION_DOIMPORTCONFIGFROMFREEEDITION;
                String[] permissionsCopy = Arrays.copyOf(permissions, permissions.length);
                if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, permissionsCopy)) {
                    shouldShowRationale = false;
                }
                // No rationale after a denial means the user chose "never ask again"
                if (!shouldShowRationale) {
                    activity.showNeverAskForExternalStorage();
                } else {
                    activity.showDeniedForExternalStorage();
                }
            }
            // Cleared after every result with this code, granted or not, so a later result finds
            // nothing left to grant.
            PENDING_DOIMPORTCONFIGFROMFREEEDITION = null;
        }
    }
}
