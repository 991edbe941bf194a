/*
 * Declares two operations for implementations to supply: one opens a dialog from an activity for a
 * list of emojis and passes an emoji to a callback, the other updates emoji history for a
 * shortcode, instance and service type.
 */
package com.fennoria.shared_api;

import androidx.activity.ComponentActivity;

import com.fennoria.domain.InstanceName;
import com.fennoria.domain.ServiceType;
import com.fennoria.domain.TPEmoji;

import java.util.List;

import jp.quasatro.util.MyLogger;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface CustomEmojiPickerProvider {
    void showEmojiPropertyDialog(
        ComponentActivity activity,
        MyLogger logger,
        int requestCode,
        List<TPEmoji> emojis,
        Function1<? super TPEmoji, Unit> callback
    );

    void updateEmojiHistoryToTopOrAdd(String shortcode, InstanceName instance, MyLogger logger, ServiceType serviceType);
}
