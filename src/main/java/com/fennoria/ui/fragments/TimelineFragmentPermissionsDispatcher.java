/*
 * Saves an image or video from a timeline fragment only once write access to external storage is
 * granted. The check call saves at once when the permission is held. Otherwise it stores the URL
 * and entity in a static pending request, then either passes that request to the fragment's
 * rationale display or asks the system directly. The fragment must forward the permission result
 * here with request code 2. That result replays the stored save when granted, or shows a never-ask
 * or denied message, and the pending request is cleared in both cases.
 */
package com.fennoria.ui.fragments;

import android.content.Context;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

import twitter4a.k;

final class TimelineFragmentPermissionsDispatcher {

    /**
     * Request code shared by the system request and the result callback; results with any other
     * code fall to the default branch and are ignored.
     */
    private static final int REQUEST_SAVEIMAGEORVIDEO = 2;

    private static final String[] PERMISSION_SAVEIMAGEORVIDEO = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Only one save can wait at a time, because a later check overwrites this field before the
     * earlier result arrives.
     */
    private static GrantableRequest PENDING_SAVEIMAGEORVIDEO;

    private TimelineFragmentPermissionsDispatcher() {
    }

    static void saveImageOrVideoWithPermissionCheck(TimelineFragment target, String urlString, k mediaEntity) {
        if (PermissionUtils.hasSelfPermissions((Context) target.getActivity(), PERMISSION_SAVEIMAGEORVIDEO)) {
            target.saveImageOrVideo(urlString, mediaEntity);
        } else {
            // Stored before asking so the result callback can replay the save with the same URL
            // and entity.
            PENDING_SAVEIMAGEORVIDEO = new TimelineFragmentSaveImageOrVideoPermissionRequest(target, urlString, mediaEntity);
            // The rationale branch hands the pending request to the fragment, so its prompt can
            // continue through proceed or stop through cancel.
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SAVEIMAGEORVIDEO)) {
                target.showRationaleForExternalStorage(PENDING_SAVEIMAGEORVIDEO);
            } else {
                target.requestPermissions(PERMISSION_SAVEIMAGEORVIDEO, REQUEST_SAVEIMAGEORVIDEO);
            }
        }
    }

    static void onRequestPermissionsResult(TimelineFragment target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SAVEIMAGEORVIDEO:
                // Only a result where every entry is granted counts as success; the pending
                // request is null-checked because it may already have been cleared.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (PENDING_SAVEIMAGEORVIDEO != null) {
                        PENDING_SAVEIMAGEORVIDEO.grant();
                    }
                } else {
                    // After a denial, no rationale being due is treated as the user having turned
                    // off further prompts.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SAVEIMAGEORVIDEO)) {
                        target.showNeverAskForExternalStorage();
                    } else {
                        target.showDeniedForExternalStorage();
                    }
                }
                // Cleared whether granted or denied, so a later result cannot replay an old save.
                PENDING_SAVEIMAGEORVIDEO = null;
                break;
            default:
                break;
        }
    }

    private static final class TimelineFragmentSaveImageOrVideoPermissionRequest implements GrantableRequest {

        /**
         * A weak reference keeps a waiting request from holding the fragment; each callback
         * silently does nothing once the fragment is gone.
         */
        private final WeakReference<TimelineFragment> weakTarget;

        private final String imageUrl;

        private final k entitySupport;

        private TimelineFragmentSaveImageOrVideoPermissionRequest(TimelineFragment target, String imageUrl, k entitySupport) {
            this.weakTarget = new WeakReference<TimelineFragment>(target);
            this.imageUrl = imageUrl;
            this.entitySupport = entitySupport;
        }

        @Override
        public final void proceed() {
            TimelineFragment target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            // Re-issues the same system request with the same code, so the answer comes back
            // through onRequestPermissionsResult.
            target.requestPermissions(PERMISSION_SAVEIMAGEORVIDEO, REQUEST_SAVEIMAGEORVIDEO);
        }

        @Override
        public final void cancel() {
            TimelineFragment target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            target.showDeniedForExternalStorage();
        }

        @Override
        public final void grant() {
            TimelineFragment target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            target.saveImageOrVideo(this.imageUrl, this.entitySupport);
        }
    }
}
