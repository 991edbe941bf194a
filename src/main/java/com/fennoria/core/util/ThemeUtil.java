/*
 * Chooses a style resource for a ThemeType and applies it to a Context. Each type has a Light and
 * a Black style. Which one is picked depends on whether ThemeColor reports its current theme as
 * light, and that check is made on every call.
 */
package com.fennoria.core.util;

import android.content.Context;

import com.fennoria.core.R;
import com.fennoria.domain.ThemeColor;
import com.fennoria.shared_api.ThemeType;

import kotlin.NoWhenBranchMatchedException;

public final class ThemeUtil {

  public static final ThemeUtil INSTANCE = new ThemeUtil();

  public  final int getTheme(ThemeType themeType) {
    ThemeColor themeColorUtil = ThemeColor.INSTANCE;
    // This is read on each call, so a change of theme takes effect the next time a style is
    // chosen.
    boolean lightTheme = themeColorUtil.isLightTheme(themeColorUtil.getTheme());

    switch (themeType) {
      case Default: return lightTheme ? R.style.MyAppTheme_Light : R.style.MyAppTheme_Black;

      case WithToolbar: return lightTheme ? R.style.MyToolbarAppTheme_Light : R.style.MyToolbarAppTheme_Black;

      case WithoutToolbar: return lightTheme ? R.style.MyAppTheme_NoActionBar_Light : R.style.MyAppTheme_NoActionBar_Black;

      case ComposeActivity: return lightTheme ? R.style.MyAppThemeActionBar_Light : R.style.MyAppThemeActionBar_Black;

      // Reached only for a ThemeType constant not listed above; it throws rather than return a
      // style id that does not exist.
      default: throw new NoWhenBranchMatchedException();
    }
  }

  public final void setTheme(Context context, ThemeType themeType) {
    context.setTheme(getTheme(themeType));
  }
}
