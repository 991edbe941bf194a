/*
 * Contract for the ad side of the settings screen: lifecycle and result hooks from the host
 * Activity, adding ad-related entries to the root preference screen, and handling clicks on the
 * ad-free pack and its PR entry.
 */
package com.fennoria.config_impl.ui;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceScreen;

/**
 * 広告表示を担当する Delegate クラスのインターフェース
 */
public interface ConfigActivityAdDelegate {
    void onCreate(@NonNull Activity activity, @Nullable Intent intent);

    void addAdPreferenceContents(@NonNull Activity activity, @NonNull PreferenceScreen rootScreen,
                                 @NonNull ConfigMainFragment configMainFragment);

    void onActivityResult(final int requestCode, final int resultCode, final Intent data);

    void onDestroy();

    void onAdfreePackClicked(@NonNull Activity activity);

    void onAdfreePRClicked(@NonNull Activity activity);
}
