/*
 * Enumerates two special server types, each paired with a raw string name read through getRawName.
 * getEntries returns an EnumEntries list built once from values() when the class initializes.
 */
package com.fennoria.mst_core;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum SpecialInstanceType {
    Fedibird("Fedibird"),
    KmyBlue("kmyblue")
    ;

    private static final EnumEntries<SpecialInstanceType> $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String rawName;

    public static EnumEntries<SpecialInstanceType> getEntries() {
        return $ENTRIES;
    }

    SpecialInstanceType(String rawName) {
        this.rawName = rawName;
    }
    public final String getRawName() {
        return rawName;
    }
}
