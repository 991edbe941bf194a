/*
 * Pending permission request passed to the fragment's rationale UI, so the user can either go on
 * to the system prompt or back out. It holds the fragment only through a WeakReference, so an open
 * request does not keep the fragment alive, and both methods do nothing once the fragment has been
 * collected.
 */
package com.fennoria.config_impl.ui;

import org.jetbrains.annotations.NotNull;

import java.lang.ref.WeakReference;

import kotlin.jvm.internal.Intrinsics;

import permissions.dispatcher.PermissionRequest;

public final class AdvancedSettingsFragmentShowFontSelectDialogPermissionRequest implements PermissionRequest {
    public final WeakReference<AdvancedSettingsFragment> weakTarget;

    @Override
    public void proceed() {
        AdvancedSettingsFragment fragment = this.weakTarget.get();
        if(fragment == null) {
        } else {
            Intrinsics.checkNotNullExpressionValue(fragment, "weakTarget.get() ?: return");
            AdvancedSettingsFragment target = fragment;
            // It uses the dispatcher's request code, so the result comes back through the switch
            // in onRequestPermissionsResult.
            target.requestPermissions(AdvancedSettingsFragmentPermissionsDispatcher.PERMISSION_SHOWFONTSELECTDIALOG, AdvancedSettingsFragmentPermissionsDispatcher.REQUEST_SHOWFONTSELECTDIALOG);
        }
    }

    @Override
    public void cancel() {
        AdvancedSettingsFragment fragment = this.weakTarget.get();
        if(fragment == null) {
        } else {
            Intrinsics.checkNotNullExpressionValue(fragment, "weakTarget.get() ?: return");
            AdvancedSettingsFragment target = fragment;
            // Backing out of the rationale is handled the same way as a denial.
            target.showDeniedForExternalStorage();
        }
    }

    public AdvancedSettingsFragmentShowFontSelectDialogPermissionRequest(@NotNull AdvancedSettingsFragment target) {
        Intrinsics.checkNotNullParameter(target, "target");
        this.weakTarget = new WeakReference<>(target);
    }

}
