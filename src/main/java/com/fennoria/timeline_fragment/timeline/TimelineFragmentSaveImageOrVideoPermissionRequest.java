/*
 * Remembers one pending save, with its image URL and entity data, and resumes it on the fragment
 * once the permission flow decides. proceed asks the system for the storage permission, cancel
 * shows the denied message, and grant performs the save. The fragment is held weakly, so each
 * action does nothing if the fragment has already been collected.
 */
package com.fennoria.timeline_fragment.timeline;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;

import twitter4j.EntitySupport;

public final class TimelineFragmentSaveImageOrVideoPermissionRequest implements GrantableRequest {
    public final String imageUrl;
    public final EntitySupport entitySupport;
    public final WeakReference<TimelineFragment> weakTarget;

    public TimelineFragmentSaveImageOrVideoPermissionRequest(TimelineFragment target, String imageUrl, EntitySupport entitySupport) {
        this.imageUrl = imageUrl;
        this.entitySupport = entitySupport;
        this.weakTarget = new WeakReference<>(target);
    }

    @Override
    public void proceed() {
        TimelineFragment it = this.weakTarget.get();
        if (it != null) {
            it.requestPermissions(TimelineFragmentPermissionsDispatcher.PERMISSION_SAVEIMAGEORVIDEO, TimelineFragmentPermissionsDispatcher.REQUEST_SAVEIMAGEORVIDEO);
        }
    }

    @Override
    public void cancel() {
        TimelineFragment it = this.weakTarget.get();
        if (it != null) {
            it.showDeniedForExternalStorage();
        }
    }

    @Override
    public void grant() {
        TimelineFragment it = this.weakTarget.get();
        if (it != null) {
            it.saveImageOrVideo(this.imageUrl, this.entitySupport);
        }
    }
}
