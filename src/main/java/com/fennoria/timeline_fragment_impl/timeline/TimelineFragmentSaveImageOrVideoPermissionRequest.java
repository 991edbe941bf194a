/*
 * Carries one pending save, made of an image URL and its entity, plus a weak reference to the
 * fragment that asked for it. proceed requests the storage permission again, cancel shows the
 * denial message, and grant performs the save. Each of them does nothing once the fragment has
 * been collected, so keeping this object in a static slot does not keep the fragment alive.
 */
package com.fennoria.timeline_fragment_impl.timeline;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

import k.v.d.j_2;

import o.a.a;

import twitter4j.EntitySupport;

public final class TimelineFragmentSaveImageOrVideoPermissionRequest implements a {
    public final String imageUrl;
    public final EntitySupport entitySupport;
    public final WeakReference<TimelineFragment> weakTarget;

    public TimelineFragmentSaveImageOrVideoPermissionRequest(TimelineFragment target, String imageUrl, EntitySupport entitySupport) {
        j_2.b(target, "target");
        j_2.b(imageUrl, "imageUrl");
        j_2.b(entitySupport, "entitySupport");
        this.imageUrl = imageUrl;
        this.entitySupport = entitySupport;
        this.weakTarget = new WeakReference<TimelineFragment>(target);
    }

    @Override
    public void proceed() {
        TimelineFragment target =  weakTarget.get()  ;
        if(target != null) {
            Fragment fragment = target;
            // Reuses the dispatcher's permission list and code 0, matching the case its result
            // handler checks.
            fragment.requestPermissions(TimelineFragmentPermissionsDispatcher.PERMISSION_SAVEIMAGEORVIDEO, TimelineFragmentPermissionsDispatcher.REQUEST_SAVEIMAGEORVIDEO);
        }

    }

    @Override
    public void cancel() {
        TimelineFragment target =  weakTarget.get()  ;
        if(target != null) {
            target.showDeniedForExternalStorage();
        }

    }

    @Override
    public void grant() {
        TimelineFragment target =  weakTarget.get()  ;
        if(target != null) {
            target.saveImageOrVideo(imageUrl, entitySupport);
        }

    }
}
