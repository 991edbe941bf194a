/*
 * Holds one shared instance and four distinct int request codes, 1 to 4, for opening and creating
 * documents, storage permission and ringtone picking. The private constructor means INSTANCE is
 * the only instance.
 */
package com.fennoria.config_impl;

/**
 * 定数などの定義
 */
@SuppressWarnings("PMD.AvoidFieldNameMatchingMethodName")
public final class ConfigConst {
    private ConfigConst() {
    }


    public static final ConfigConst INSTANCE = new ConfigConst();

    public static final int REQUEST_OPEN_DOCUMENT = 1;
    public static final int REQUEST_CREATE_DOCUMENT = 2;
    public static final int REQUEST_EXTERNAL_STORAGE_PERMISSION = 3;
    public static final int REQUEST_NOTIFICATION_RINGTONE = 4;
}
