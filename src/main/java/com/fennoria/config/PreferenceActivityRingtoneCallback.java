/*
 * Callback delivering an activity result together with the picked ringtone URI.
 */
package com.fennoria.config;

import android.content.Intent;
import android.net.Uri;

public interface PreferenceActivityRingtoneCallback {
    void onRingtoneResult(int requestCode, int resultCode, Intent data, Uri pickedUri);
}
