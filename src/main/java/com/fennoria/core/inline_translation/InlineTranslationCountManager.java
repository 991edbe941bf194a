/*
 * Decides whether the daily translation quota is used up and records each use, working on a shared
 * InlineTranslationConfig. The limit is today's custom value when one is set, otherwise the cloud
 * limit from remote config. isExceededDailyLimit reloads the config, which resets it on a new day,
 * before comparing. Each count or override change is saved immediately.
 */
package com.fennoria.core.inline_translation;

import com.fennoria.shared_core.repository.FirebaseRemoteConfigRepository;

import com.fennoria.common.util.ConfigValue;
import jp.quasatro.util.MyLog;

import kotlin.jvm.internal.Intrinsics;

public final class InlineTranslationCountManager {
    private final InlineTranslationConfig config;

    public InlineTranslationCountManager(InlineTranslationConfig config) {
        Intrinsics.checkNotNullParameter(config, "config");
        this.config = config;
    }

    private final long getCurrentTranslationLimitDefault() {
        return FirebaseRemoteConfigRepository.INSTANCE.getCloudTranslationLimit();
    }

    public final void countUpOfDay() {
        ConfigValue<Integer> countOfDay = this.config.getCountOfDay();
        // Increments and saves without reloading, so it relies on the in-memory count from an
        // earlier load.
        countOfDay.setValue(Integer.valueOf(countOfDay.getValue().intValue() + 1));
        this.config.save();
    }

    public final long getCurrentTranslationLimit() {
        // -1 means no override has been set for today.
        if (this.config.getCustomLimitOfDay().getValue().intValue() != -1) {
            return (long) this.config.getCustomLimitOfDay().getValue().intValue();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("limit by firebase[cloud=");
        sb.append(FirebaseRemoteConfigRepository.INSTANCE.getCloudTranslationLimit());
        sb.append(']');
        MyLog.dd(sb.toString());
        return getCurrentTranslationLimitDefault();
    }

    public final boolean isExceededDailyLimit(long limit) {
        if (!this.config.load()) {
            return true;
        }
        MyLog.dd("limit values: [" + this.config.getCountOfDay().getValue().intValue() + ", " + this.config.getTargetDate().getValue() + "], limit[" + limit + ']');
        // Reaching the limit counts as exceeded: with limit 5, a count of 5 returns true and 4
        // returns false.
        if (this.config.getCountOfDay().getValue().intValue() >= limit) {
            return true;
        }
        return false;
    }

    public final void setCustomLimitOfDay(int customLimitOfDay) {
        this.config.getCustomLimitOfDay().setValue(Integer.valueOf(customLimitOfDay));
        this.config.save();
    }
}
