/*
 * Holds one preference-backed setting: a key, a default, and a current value. The value starts as
 * the default and changes through setValue or the ConfigValueKt loaders. toString prints the
 * current value.
 */
package com.fennoria.common.util;

public final class ConfigValue<T> {
  /**
   * Mutable, so changing it later changes what isDefaultValue compares against without touching
   * value.
   */
  public T defaultValue;
  public final String prefKey;
  public T value;

  public ConfigValue(T defaultValue, String prefKey) {
    this.defaultValue = defaultValue;
    this.prefKey = prefKey;
    this.value = defaultValue;
  }

  public final T getDefaultValue() {
    return defaultValue;
  }

  public final String getPrefKey() {
    return prefKey;
  }

  public final T getValue() {
    return value;
  }

  public final void setDefaultValue(T defaultValue) {
    this.defaultValue = defaultValue;
  }

  /**
   * True while the value equals the default (nothing else was loaded or set).
   */
  public final boolean isDefaultValue() {
    return value == null ? defaultValue == null : value.equals(defaultValue);
  }

  public final void setValue(T value) {
    this.value = value;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}
