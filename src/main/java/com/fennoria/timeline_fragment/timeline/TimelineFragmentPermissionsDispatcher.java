/*
 * Gates saving an image or video from a TimelineFragment behind the write-external-storage
 * permission. saveImageOrVideoWithPermissionCheck saves at once when the permission is already
 * held. Otherwise it stores the arguments in a pending request, then either shows the fragment's
 * rationale or asks the system directly. onRequestPermissionsResult must be fed the fragment's
 * result callback: it grants the pending request or shows denied or never-ask feedback, then
 * clears it. The pending slot is static, so a second request made before the result arrives
 * replaces the first.
 */
package com.fennoria.timeline_fragment.timeline;

import androidx.fragment.app.FragmentActivity;

import java.util.Arrays;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

import twitter4j.EntitySupport;

public final class TimelineFragmentPermissionsDispatcher {
    /**
     * Holds at most one waiting save across all fragments; it is set before asking and nulled
     * after each result for request code 0.
     */
    public static GrantableRequest PENDING_SAVEIMAGEORVIDEO;
    public static final String[] PERMISSION_SAVEIMAGEORVIDEO;
    public static final int REQUEST_SAVEIMAGEORVIDEO = 0;

    static {
        String[] strArr = new String[1];
        strArr[0] = "android.permission.WRITE_EXTERNAL_STORAGE";
        PERMISSION_SAVEIMAGEORVIDEO = strArr;
    }

    public static final void saveImageOrVideoWithPermissionCheck(TimelineFragment $this$saveImageOrVideoWithPermissionCheck, String imageUrl, EntitySupport entitySupport) {
        FragmentActivity requireActivity = $this$saveImageOrVideoWithPermissionCheck.requireActivity();
        String[] strArr = PERMISSION_SAVEIMAGEORVIDEO;
        if (PermissionUtils.hasSelfPermissions(requireActivity, (String[]) Arrays.copyOf(strArr, strArr.length))) {
            $this$saveImageOrVideoWithPermissionCheck.saveImageOrVideo(imageUrl, entitySupport);
            return;
        }
        PENDING_SAVEIMAGEORVIDEO = new TimelineFragmentSaveImageOrVideoPermissionRequest($this$saveImageOrVideoWithPermissionCheck, imageUrl, entitySupport);
        String[] strArr2 = PERMISSION_SAVEIMAGEORVIDEO;
        // On the rationale path the fragment's rationale UI receives the pending request, whose
        // proceed or cancel continues or ends the flow.
        if (PermissionUtils.shouldShowRequestPermissionRationale($this$saveImageOrVideoWithPermissionCheck, (String[]) Arrays.copyOf(strArr2, strArr2.length))) {
            GrantableRequest permissionRequest = PENDING_SAVEIMAGEORVIDEO;
            if (permissionRequest != null) {
                $this$saveImageOrVideoWithPermissionCheck.showRationaleForExternalStorage(permissionRequest);
            }
        } else {
            $this$saveImageOrVideoWithPermissionCheck.requestPermissions(PERMISSION_SAVEIMAGEORVIDEO, REQUEST_SAVEIMAGEORVIDEO);
        }
    }

    public static final void onRequestPermissionsResult(TimelineFragment $this$onRequestPermissionsResult, int requestCode, int[] grantResults) {
        if (requestCode != REQUEST_SAVEIMAGEORVIDEO) {
            return;
        }
        if (PermissionUtils.verifyPermissions(Arrays.copyOf(grantResults, grantResults.length))) {
            GrantableRequest permissionRequest = PENDING_SAVEIMAGEORVIDEO;
            if (permissionRequest != null) {
                permissionRequest.grant();
            }
        } else {
            String[] strArr = PERMISSION_SAVEIMAGEORVIDEO;
            // After a denial, no rationale means the user chose not to be asked again, so the
            // never-ask message replaces the plain denied one.
            if (!PermissionUtils.shouldShowRequestPermissionRationale($this$onRequestPermissionsResult, (String[]) Arrays.copyOf(strArr, strArr.length))) {
                $this$onRequestPermissionsResult.showNeverAskForExternalStorage();
            } else {
                $this$onRequestPermissionsResult.showDeniedForExternalStorage();
            }
        }
        PENDING_SAVEIMAGEORVIDEO = null;
    }
}
