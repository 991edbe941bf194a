/*
 * Maps each migration state to a stored integer and back.
 */
package com.fennoria.db;

public enum RealmMigrationStatus {
    NOT_MIGRATED(0),         // 未移行・未チェック
    RAW_DATA_MIGRATED(1),    // 生データを移行済み
    CHECKED_CORRUPT_DB(2);   // 破損チェック済み

    public final int rawValue;

    public final int getRawValue() {
        return rawValue;
    }

    RealmMigrationStatus(int raw) {
        rawValue = raw;
    }

    public static final Companion Companion = new Companion();
    public static final class Companion {
        public Companion() {}

        /**
         * Scans every constant for a matching raw value; an unknown value such as 3 throws
         * IllegalStateException instead of returning null.
         */
        public final RealmMigrationStatus fromInt(int rawValue) {
            for (RealmMigrationStatus value : values()) {
                if (value.getRawValue() == rawValue) return value;
            }
            throw new IllegalStateException();
        }
    }
}
