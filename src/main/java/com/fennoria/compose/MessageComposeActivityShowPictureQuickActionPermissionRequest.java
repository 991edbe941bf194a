/*
 * Carries a pending storage-permission decision from the rationale UI back to the activity.
 * proceed asks the system again with the dispatcher's request code, and cancel shows the denied
 * message.
 */
package com.fennoria.compose;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import kotlin.jvm.internal.Intrinsics;

import permissions.dispatcher.PermissionRequest;

public final class MessageComposeActivityShowPictureQuickActionPermissionRequest implements PermissionRequest {
   /**
    * Held weakly, so this request does not keep the activity reachable. Once the activity is
    * collected, proceed and cancel do nothing.
    */
   public final WeakReference<MessageComposeActivity> weakTarget;

   @Override
   public void proceed() {
      MessageComposeActivity activity = this.weakTarget.get();
      if (activity != null) {
         Intrinsics.checkNotNullExpressionValue(activity, "weakTarget.get() ?: return");
         // Uses the same request code as the dispatcher, so the answer reaches its
         // onRequestPermissionsResult.
         ActivityCompat.requestPermissions(activity, MessageComposeActivityPermissionsDispatcher.PERMISSION_SHOWPICTUREQUICKACTION, MessageComposeActivityPermissionsDispatcher.REQUEST_SHOWPICTUREQUICKACTION);
      }

   }

   @Override
   public void cancel() {
      MessageComposeActivity activity = this.weakTarget.get();
      if (activity != null) {
         Intrinsics.checkNotNullExpressionValue(activity, "weakTarget.get() ?: return");
         activity.showDeniedForExternalStorage();
      }

   }

   public MessageComposeActivityShowPictureQuickActionPermissionRequest(MessageComposeActivity target) {
      Intrinsics.checkNotNullParameter(target, "target");
      this.weakTarget = new WeakReference<>(target);
   }
}
