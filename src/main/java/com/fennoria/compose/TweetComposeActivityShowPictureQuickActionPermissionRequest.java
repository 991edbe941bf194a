/*
 * Retries or cancels a pending storage-permission request for TweetComposeActivity after its
 * rationale, holding the activity only through a weak reference.
 */
package com.fennoria.compose;

import d.i.h.ActivityCompat;

import java.lang.ref.WeakReference;

import k.v.d.Intrinsics;

import o.a.PermissionRequest;

public final class TweetComposeActivityShowPictureQuickActionPermissionRequest implements PermissionRequest {
   public final WeakReference<TweetComposeActivity> weakTarget;

   @Override
   public void proceed() {
      TweetComposeActivity activity = this.weakTarget.get();
      if (activity != null) {
         Intrinsics.a(activity, "weakTarget.get() ?: return");
         // Uses request code 1, so
         // TweetComposeActivityPermissionsDispatcher.onRequestPermissionsResult accepts the answer
         // instead of ignoring it.
         ActivityCompat.requestPermissions(activity, TweetComposeActivityPermissionsDispatcher.PERMISSION_SHOWPICTUREQUICKACTION, 1);
      }

   }

   @Override
   public void cancel() {
      // If the activity has already been collected, neither the retry nor the denied message
      // happens.
      TweetComposeActivity activity = this.weakTarget.get();
      if (activity != null) {
         Intrinsics.a(activity, "weakTarget.get() ?: return");
         activity.showDeniedForExternalStorage();
      }

   }

   public TweetComposeActivityShowPictureQuickActionPermissionRequest(TweetComposeActivity target) {
      Intrinsics.b(target, "target");
      this.weakTarget = new WeakReference<>(target);
   }
}
