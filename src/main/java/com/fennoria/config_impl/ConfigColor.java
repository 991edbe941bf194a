/*
 * Names five fixed colours as static fields, each with an instance getter that returns the same
 * static value. DESIGN, AD and DANGER all come from COLOR_RED1, APP is COLOR_BLUE, and STREAMING
 * is taken from FuncColor's default.
 */
package com.fennoria.config_impl;

import com.fennoria.domain.FuncColor;
import com.fennoria.domain.TPColor;

public final class ConfigColor {
    public static final ConfigColor INSTANCE = new ConfigColor();

    ConfigColor() {
        super();
    }

    /**
     * The values are read once, when the class is first initialised, and any later change to
     * TPColor's companion values does not reach these fields.
     */
    public static final TPColor DESIGN = TPColor.Companion.getCOLOR_RED1();
    public final TPColor getDESIGN() {
        return DESIGN;
    }

    public static final TPColor AD = TPColor.Companion.getCOLOR_RED1();
    public final TPColor getAD() {
        return AD;
    }

    public static final TPColor APP = TPColor.Companion.getCOLOR_BLUE();
    public final TPColor getAPP() {
        return APP;
    }

    public static final TPColor STREAMING = FuncColor.INSTANCE.getDEFAULT_STREAMING();
    public final TPColor getSTREAMING() {
        return STREAMING;
    }

    public static final TPColor DANGER = TPColor.Companion.getCOLOR_RED1();
    public final TPColor getDANGER() {
        return DANGER;
    }
}
