/*
 * Static helpers that copy a ConfigValue to and from SharedPreferences under its prefKey. The load
 * methods read with the default as the fallback and store the result into value. The save methods
 * write value into an editor and do nothing when the editor is null. Some ints are stored as
 * strings and parsed on load.
 */
package com.fennoria.common.util;

import android.content.SharedPreferences;

import jp.quasatro.util.MyLog;

public final class ConfigValueKt {

  public static final void loadIntValue(ConfigValue<Integer> configValue, SharedPreferences pref) {
    // Unboxing the default throws NullPointerException if it is null, and the boolean loader
    // behaves the same way.
    configValue.setValue(pref.getInt(configValue.getPrefKey(), configValue.getDefaultValue().intValue()));
  }

  public static final void loadBooleanValue(ConfigValue<Boolean> configValue, SharedPreferences pref) {
    configValue.setValue(pref.getBoolean(configValue.getPrefKey(), configValue.getDefaultValue().booleanValue()));
  }

  public static final void loadStringValue(ConfigValue<String> configValue, SharedPreferences pref) {
    configValue.setValue(pref.getString(configValue.getPrefKey(), configValue.getDefaultValue()));
  }

  /**
   * Allows a null default and a null stored value.
   */
  public static final void loadStringValueN(ConfigValue<String> configValue, SharedPreferences pref) {
    configValue.setValue(pref.getString(configValue.getPrefKey(), configValue.getDefaultValue()));
  }

  public static final void loadIntValueFromStringField(ConfigValue<Integer> configValue, SharedPreferences pref) {
    int parsed;
    try {
      // The default is passed as text, for example 5 becomes "5", so a missing key parses back to
      // 5.
      String string = pref.getString(configValue.getPrefKey(), "" + configValue.getDefaultValue().intValue());
      // A stored null throws NullPointerException, which the catch below does not handle.
      if (string == null) {
        throw new NullPointerException();
      }
      parsed = Integer.parseInt(string);
    } catch (NumberFormatException e) {
      MyLog.e(e);
      parsed = Integer.parseInt("" + configValue.getDefaultValue().intValue());
    }
    configValue.setValue(parsed);
  }

  public static final void loadFloatValueFromStringField(ConfigValue<Float> configValue, SharedPreferences pref) {
    try {
      String string = pref.getString(configValue.getPrefKey(), "" + configValue.getDefaultValue().floatValue());
      if (string == null) {
        throw new NullPointerException();
      }
      // If parsing fails, value is left as it was rather than reset to the default.
      configValue.setValue(Float.parseFloat(string));
    } catch (NumberFormatException e) {
      MyLog.e(e);
    }
  }

  public static final void saveIntValue(ConfigValue<Integer> configValue, SharedPreferences.Editor editor) {
    if (editor != null) {
      // Unboxing throws if value is null.
      editor.putInt(configValue.getPrefKey(), configValue.getValue().intValue());
    }
  }

  public static final void saveIntValueAsString(ConfigValue<Integer> configValue, SharedPreferences.Editor editor) {
    if (editor != null) {
      // Writes the int as text, for example 7 as "7", matching what loadIntValueFromStringField
      // reads.
      editor.putString(configValue.getPrefKey(), "" + configValue.getValue().intValue());
    }
  }

  public static final void saveStringValue(ConfigValue<String> configValue, SharedPreferences.Editor editor) {
    if (editor != null) {
      editor.putString(configValue.getPrefKey(), configValue.getValue());
    }
  }

  /**
   * A null value is stored as null, which removes the key.
   */
  public static final void saveStringValueN(ConfigValue<String> configValue, SharedPreferences.Editor editor) {
    if (editor != null) {
      editor.putString(configValue.getPrefKey(), configValue.getValue());
    }
  }

  public static final void saveBooleanValue(ConfigValue<Boolean> configValue, SharedPreferences.Editor editor) {
    if (editor != null) {
      editor.putBoolean(configValue.getPrefKey(), configValue.getValue().booleanValue());
    }
  }
}
