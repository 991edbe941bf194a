/*
 * Gates showPictureQuickAction on write access to external storage. The check method runs the
 * action at once, shows a rationale with a request object that can retry or cancel, or asks the
 * system. The result callback then maps the answer to the action, a never-ask message or a denied
 * message.
 */
package com.fennoria.compose;

import androidx.core.app.ActivityCompat;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

import permissions.dispatcher.PermissionUtils;

public final class MessageComposeActivityPermissionsDispatcher {
   public static final void showPictureQuickActionWithPermissionCheck(MessageComposeActivity activity) {
      Intrinsics.checkNotNullParameter(activity, "$this$showPictureQuickActionWithPermissionCheck");
      // Arrays.copyOf passes a fresh copy of the permission array, so callees cannot alter the
      // shared static array.
      if (PermissionUtils.hasSelfPermissions(activity, Arrays.copyOf(MessageComposeActivityPermissionsDispatcher.PERMISSION_SHOWPICTUREQUICKACTION, MessageComposeActivityPermissionsDispatcher.PERMISSION_SHOWPICTUREQUICKACTION.length))) {
         activity.showPictureQuickAction();
      } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, Arrays.copyOf(MessageComposeActivityPermissionsDispatcher.PERMISSION_SHOWPICTUREQUICKACTION, MessageComposeActivityPermissionsDispatcher.PERMISSION_SHOWPICTUREQUICKACTION.length))) {
         activity.showRationaleForExternalStorage(new MessageComposeActivityShowPictureQuickActionPermissionRequest(activity));
      } else {
         ActivityCompat.requestPermissions(activity, MessageComposeActivityPermissionsDispatcher.PERMISSION_SHOWPICTUREQUICKACTION, MessageComposeActivityPermissionsDispatcher.REQUEST_SHOWPICTUREQUICKACTION);
      }

   }

   public static final void onRequestPermissionsResult(MessageComposeActivity activity, int requestCode, int[] grantResults) {
      Intrinsics.checkNotNullParameter(activity, "$this$onRequestPermissionsResult");
      Intrinsics.checkNotNullParameter(grantResults, "grantResults");
      // Results for other request codes are ignored, so the activity can route every permission
      // result through here.
      if (requestCode != MessageComposeActivityPermissionsDispatcher.REQUEST_SHOWPICTUREQUICKACTION) {
         return;
      }
      if (PermissionUtils.verifyPermissions(Arrays.copyOf(grantResults, grantResults.length))) {
         activity.showPictureQuickAction();
      } else if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, Arrays.copyOf(MessageComposeActivityPermissionsDispatcher.PERMISSION_SHOWPICTUREQUICKACTION, MessageComposeActivityPermissionsDispatcher.PERMISSION_SHOWPICTUREQUICKACTION.length))) {
         activity.showNeverAskForExternalStorage();
      } else {
         activity.showDeniedForExternalStorage();
      }

   }

   /**
    * Request code used in requestPermissions and in the result check.
    */
   public static final int REQUEST_SHOWPICTUREQUICKACTION = 0;
   /**
    * Shared with the request class so that a retry asks for the same permissions.
    */
   public static final String[] PERMISSION_SHOWPICTUREQUICKACTION;

   static {
      PERMISSION_SHOWPICTUREQUICKACTION = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
   }
}
