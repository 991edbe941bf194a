/*
 * The same storage-permission gate as the message compose dispatcher, here for
 * TweetComposeActivity with request code 1. The check method runs showPictureQuickAction if access
 * is already held, and otherwise shows a rationale or requests access. The result callback picks
 * the action, a never-ask message or a denied message.
 */
package com.fennoria.compose;

import d.i.h.ActivityCompat;

import java.util.Arrays;

import k.v.d.Intrinsics;

import o.a.PermissionUtils;

public final class TweetComposeActivityPermissionsDispatcher {
   public static final void showPictureQuickActionWithPermissionCheck(TweetComposeActivity activity) {
      Intrinsics.b(activity, "$this$showPictureQuickActionWithPermissionCheck");
      if (PermissionUtils.hasSelfPermissions(activity, (String[])Arrays.copyOf(TweetComposeActivityPermissionsDispatcher.PERMISSION_SHOWPICTUREQUICKACTION, TweetComposeActivityPermissionsDispatcher.PERMISSION_SHOWPICTUREQUICKACTION.length))) {
         activity.showPictureQuickAction();
      } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, (String[])Arrays.copyOf(TweetComposeActivityPermissionsDispatcher.PERMISSION_SHOWPICTUREQUICKACTION, TweetComposeActivityPermissionsDispatcher.PERMISSION_SHOWPICTUREQUICKACTION.length))) {
         activity.showRationaleForExternalStorage(new TweetComposeActivityShowPictureQuickActionPermissionRequest(activity));
      } else {
         // The literal 1 equals REQUEST_SHOWPICTUREQUICKACTION. The result check and the request
         // class also use 1, so all of them must change together.
         ActivityCompat.requestPermissions(activity, TweetComposeActivityPermissionsDispatcher.PERMISSION_SHOWPICTUREQUICKACTION, 1);
      }

   }

   public static final void onRequestPermissionsResult(TweetComposeActivity activity, int requestCode, int[] grantResults) {
      Intrinsics.b(activity, "$this$onRequestPermissionsResult");
      Intrinsics.b(grantResults, "grantResults");
      if (requestCode != 1) {
         return;
      }
      // Every entry in grantResults must be granted, and with one permission that means its single
      // entry.
      if (PermissionUtils.verifyPermissions(Arrays.copyOf(grantResults, grantResults.length))) {
         activity.showPictureQuickAction();
      } else if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, (String[])Arrays.copyOf(TweetComposeActivityPermissionsDispatcher.PERMISSION_SHOWPICTUREQUICKACTION, TweetComposeActivityPermissionsDispatcher.PERMISSION_SHOWPICTUREQUICKACTION.length))) {
         activity.showNeverAskForExternalStorage();
      } else {
         activity.showDeniedForExternalStorage();
      }

   }

   public static final int REQUEST_SHOWPICTUREQUICKACTION = 1;
   public static final String[] PERMISSION_SHOWPICTUREQUICKACTION;

   static {
      PERMISSION_SHOWPICTUREQUICKACTION = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
   }
}
