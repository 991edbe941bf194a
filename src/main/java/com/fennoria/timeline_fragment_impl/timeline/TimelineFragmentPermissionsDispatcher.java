/*
 * Puts saving an image or video behind the external storage write permission. If the permission
 * check passes, saveImageOrVideoWithPermissionCheck saves at once. Otherwise it parks a
 * TimelineFragmentSaveImageOrVideoPermissionRequest in PENDING_SAVEIMAGEORVIDEO and then either
 * shows a rationale or requests the permission with code 0. onRequestPermissionsResult handles
 * code 0: on success it calls grant on the parked request, which performs the save, and on refusal
 * it shows one of two denial messages. The pending slot is static, so every fragment shares it,
 * and a second call made before a result arrives replaces the first request.
 */
package com.fennoria.timeline_fragment_impl.timeline;

import android.content.Context;

import java.util.Arrays;

import k.v.d.j_2;

import o.a.a;
import o.a.c_2;

import twitter4j.EntitySupport;

public final class TimelineFragmentPermissionsDispatcher {

    public static final int REQUEST_SAVEIMAGEORVIDEO = 0;

    public static final String[] PERMISSION_SAVEIMAGEORVIDEO = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Holds the request parked by saveImageOrVideoWithPermissionCheck and is cleared after every
     * result with code 0, whether granted or not.
     */
    public static a PENDING_SAVEIMAGEORVIDEO;

    public static final void onRequestPermissionsResult(TimelineFragment $this$onRequestPermissionsResult, int requestCode, int[] grantResults) {
        j_2.b($this$onRequestPermissionsResult, "$this$onRequestPermissionsResult");
        j_2.b(grantResults, "grantResults");
        // Any other request code falls to the empty default, which leaves the pending request in
        // place.
        switch (requestCode) {
            case REQUEST_SAVEIMAGEORVIDEO:
                // true when every requested permission was granted
                if(c_2.a(Arrays.copyOf(grantResults, grantResults.length))) {
                    // This is null when nothing is parked, for example when a second result
                    // arrives after the slot was already cleared.
                    if(PENDING_SAVEIMAGEORVIDEO != null) {
                        PENDING_SAVEIMAGEORVIDEO.grant();
                    }
                } else if(!c_2.a($this$onRequestPermissionsResult, Arrays.copyOf(PERMISSION_SAVEIMAGEORVIDEO, PERMISSION_SAVEIMAGEORVIDEO.length))) {
                    // no rationale to show: the user chose "never ask again"
                    $this$onRequestPermissionsResult.showNeverAskForExternalStorage();
                } else {
                    $this$onRequestPermissionsResult.showDeniedForExternalStorage();
                }

                // The slot is cleared after all three branches, so a later result cannot call
                // grant on an old save again.
                PENDING_SAVEIMAGEORVIDEO = null;
                break;
            default:
        }
    }

    public static final void saveImageOrVideoWithPermissionCheck(TimelineFragment $this$saveImageOrVideoWithPermissionCheck, String imageUrl, EntitySupport entitySupport) {
        j_2.b($this$saveImageOrVideoWithPermissionCheck, "$this$saveImageOrVideoWithPermissionCheck");
        j_2.b(imageUrl, "imageUrl");
        j_2.b(entitySupport, "entitySupport");
        // permissions already held by the activity
        if(c_2.a((Context)$this$saveImageOrVideoWithPermissionCheck.requireActivity(), Arrays.copyOf(PERMISSION_SAVEIMAGEORVIDEO, PERMISSION_SAVEIMAGEORVIDEO.length))) {
            $this$saveImageOrVideoWithPermissionCheck.saveImageOrVideo(imageUrl, entitySupport);
        } else {
            // The request is parked before either branch, so both the rationale's proceed path and
            // the later result can find it. The request holds its fragment only weakly.
            PENDING_SAVEIMAGEORVIDEO = new TimelineFragmentSaveImageOrVideoPermissionRequest($this$saveImageOrVideoWithPermissionCheck, imageUrl, entitySupport);
            // whether a rationale should be shown before asking
            if(c_2.a($this$saveImageOrVideoWithPermissionCheck, Arrays.copyOf(PERMISSION_SAVEIMAGEORVIDEO, PERMISSION_SAVEIMAGEORVIDEO.length))) {
                if (PENDING_SAVEIMAGEORVIDEO != null) {
                    $this$saveImageOrVideoWithPermissionCheck.showRationaleForExternalStorage(PENDING_SAVEIMAGEORVIDEO);
                }
            } else {
                // When no rationale is due, the permission is asked for directly with code 0,
                // which is the case onRequestPermissionsResult handles.
                $this$saveImageOrVideoWithPermissionCheck.requestPermissions(PERMISSION_SAVEIMAGEORVIDEO, REQUEST_SAVEIMAGEORVIDEO);
            }

        }
    }
}
