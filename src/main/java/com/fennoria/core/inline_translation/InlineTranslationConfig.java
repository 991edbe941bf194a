/*
 * Tracks a daily usage count and an optional daily limit override in shared preferences, tied to
 * an eight-digit date text. Each of the three values is a ConfigValue paired with its preference
 * key. load reads all three, then resets them when the stored date differs from the date given at
 * construction. save writes them back through one editor. Fields start at defaults (count 0, limit
 * -1, date today), so callers should load before trusting the count.
 */
package com.fennoria.core.inline_translation;

import android.content.SharedPreferences;

import com.fennoria.common.util.PrefUtil;

import java.util.Arrays;
import java.util.Date;

import com.fennoria.common.util.ConfigValue;
import jp.quasatro.util.ConfigValueKt;
import jp.quasatro.util.MyLog;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

public final class InlineTranslationConfig {
    public static final Companion Companion = new Companion(null);
    private final ConfigValue<Integer> countOfDay;
    private final ConfigValue<Integer> customLimitOfDay;
    private final ConfigValue<String> targetDate;
    private final String today;

    public InlineTranslationConfig() {
        // Mask 1 marks today as omitted, so the null is replaced by the current local date.
        this(null, 1, null);
    }

    public InlineTranslationConfig(String today) {
        Intrinsics.checkNotNullParameter(today, "today");
        this.today = today;
        this.countOfDay = new ConfigValue<>(0, "InlineTranslationCountOfDay");
        // Starts at the construction date; load later compares the stored value against today.
        this.targetDate = new ConfigValue<>(today, "InlineTranslationCountTargetDate");
        // -1 marks that no custom limit is set, which makes the count manager fall back to the
        // remote config limit.
        this.customLimitOfDay = new ConfigValue<>(-1, "InlineTranslationCustomLimitOfDay");
    }

    // Default-argument constructor: bit 0 of mask means "today" was omitted
    public InlineTranslationConfig(String today, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? Companion.makeTodayText() : today);
    }

    public final ConfigValue<Integer> getCountOfDay() {
        return this.countOfDay;
    }

    public final ConfigValue<Integer> getCustomLimitOfDay() {
        return this.customLimitOfDay;
    }

    public final ConfigValue<String> getTargetDate() {
        return this.targetDate;
    }

    public final String getToday() {
        return this.today;
    }

    public final boolean load() {
        SharedPreferences sp = PrefUtil.INSTANCE.getSharedPreferences();
        ConfigValueKt.loadIntValue(this.countOfDay, sp);
        ConfigValueKt.loadStringValueN(this.targetDate, sp);
        ConfigValueKt.loadIntValue(this.customLimitOfDay, sp);
        // Reset the daily counters when the stored date is not today
        if (!Intrinsics.areEqual(this.targetDate.getValue(), this.today)) {
            MyLog.dd("今日ではないので 0 にクリアする: [" + this.targetDate.getValue() + "], [" + this.today + "]");
            this.targetDate.setValue(this.today);
            this.countOfDay.setValue(0);
            this.customLimitOfDay.setValue(-1);
        }
        // Always reports success.
        return true;
    }

    public final void save() {
        SharedPreferences.Editor editor = PrefUtil.INSTANCE.getSharedPreferences().edit();
        Intrinsics.checkNotNullExpressionValue(editor, "editor");
        ConfigValueKt.saveIntValue(this.countOfDay, editor);
        ConfigValueKt.saveStringValueN(this.targetDate, editor);
        ConfigValueKt.saveIntValue(this.customLimitOfDay, editor);
        // apply records the three edits as one batch and writes them to disk in the background.
        editor.apply();
    }

    public String toString() {
        return "InlineTranslationConfig(today='" + this.today + "', countOfDay=" + this.countOfDay + ", targetDate=" + this.targetDate + ", customLimitOfDay=" + this.customLimitOfDay + ')';
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private final String makeTodayText() {
            Date date = new Date();
            StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
            // Date months are zero-based and years count from 1900, hence the offsets; the result
            // is year, month and day zero-padded to eight digits, in local time.
            String format = String.format("%04d%02d%02d", Arrays.copyOf(new Object[]{Integer.valueOf(date.getYear() + 1900), Integer.valueOf(date.getMonth() + 1), Integer.valueOf(date.getDate())}, 3));
            Intrinsics.checkNotNullExpressionValue(format, "format(format, *args)");
            return format;
        }
    }
}
