/*
 * Holds a pending font dialog permission request for the fragment's rationale UI. It keeps the
 * fragment only through a weak reference, so the request does not keep a discarded fragment alive.
 * proceed issues the system request with the dispatcher's array and code, and cancel reports a
 * denial.
 */
package com.fennoria.config.ui;

import java.lang.ref.WeakReference;

import m.a.PermissionRequest;

public final class ConfigSubFragment_AdvancedSettingsShowFontSelectDialogPermissionRequest implements PermissionRequest {
  public final WeakReference<ConfigSubFragment_AdvancedSettings> weakTarget;

  public ConfigSubFragment_AdvancedSettingsShowFontSelectDialogPermissionRequest(ConfigSubFragment_AdvancedSettings target) {
    this.weakTarget = new WeakReference<>(target);
  }

  @Override
  public void proceed() {
    ConfigSubFragment_AdvancedSettings target = weakTarget.get();
    // If the fragment has been collected, both proceed and cancel return without doing anything.
    if (target == null) return;
    target.requestPermissions(ConfigSubFragment_AdvancedSettingsPermissionsDispatcher.PERMISSION_SHOWFONTSELECTDIALOG, ConfigSubFragment_AdvancedSettingsPermissionsDispatcher.REQUEST_SHOWFONTSELECTDIALOG);
  }

  @Override
  public void cancel() {
    ConfigSubFragment_AdvancedSettings target = weakTarget.get();
    if (target == null) return;
    target.showDeniedForExternalStorage();
  }
}
