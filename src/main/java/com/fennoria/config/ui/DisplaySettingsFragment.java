/*
 * Builds the display settings page from a run of preference blocks, each in its own brace scope so
 * the local name can be reused. Most are checkboxes whose key and default come from a single
 * TPConfig entry. Three use inline key strings with boolean defaults, and one is a list of
 * swipe-refresh trigger distances. Each preference is created against the given activity, gets
 * ConfigColor's app colour on its icon through mySetIcon, and is passed to root, so the written
 * block order is the order in which they are added.
 */
package com.fennoria.config.ui;

import android.app.Activity;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.fennoria.config.ConfigColor;
import com.fennoria.config.R;
import com.fennoria.shared_core.TPConfig;

import fonticon.lib.core.typeface.icons.IconCatalog;
import fonticon.lib.core.typeface.icons.IconType;

public final class DisplaySettingsFragment extends ConfigFragmentBase {

    @Override
    public void addPreferenceContents(Activity activity, PreferenceScreen root) {
        {
            Preference p = new CheckBoxPreference(activity);
            // Key and default are read from the same TPConfig entry, and every TPConfig-backed
            // block below keeps this pairing.
            p.d(TPConfig.INSTANCE.getShowTabIcon().getPrefKey());
            p.g(R.string.config_tab_icon);
            p.f(R.string.config_tab_icon_summary);
            mySetIcon(p, IconType.INFO, ConfigColor.INSTANCE.getAPP());
            p.c(TPConfig.INSTANCE.getShowTabIcon().getDefaultValue());
            root.e(p);
        }
        {
            Preference p = new CheckBoxPreference(activity);
            // Inline key with a literal default of true. Nothing in this file ties it to a
            // TPConfig entry, so any reader of this key must use exactly this spelling.
            p.d("HideTabBarOnLandscape");
            p.g(R.string.config_hide_tab_bar_on_landscape);
            mySetIcon(p, IconType.LANDSCAPE_DOC, ConfigColor.INSTANCE.getAPP());
            p.c(Boolean.valueOf(true));
            root.e(p);
        }
        {
            Preference p = new CheckBoxPreference(activity);
            p.d(TPConfig.INSTANCE.getShowAccountOnTitle().getPrefKey());
            p.g(R.string.config_account_on_title);
            p.f(R.string.config_account_on_title_summary);
            mySetIcon(p, IconType.INFO, ConfigColor.INSTANCE.getAPP());
            p.c(TPConfig.INSTANCE.getShowAccountOnTitle().getDefaultValue());
            root.e(p);
        }
        {
            Preference p = new CheckBoxPreference(activity);
            p.d(TPConfig.INSTANCE.getShowAccountNameOnTitle().getPrefKey());
            p.g(R.string.config_account_name_on_title);
            p.f(R.string.config_account_name_on_title_summary);
            mySetIcon(p, IconType.INFO, ConfigColor.INSTANCE.getAPP());
            p.c(TPConfig.INSTANCE.getShowAccountNameOnTitle().getDefaultValue());
            root.e(p);
        }
        {
            // 未読数をタイトルの右側に表示する
            Preference p = new CheckBoxPreference(activity);
            p.d(TPConfig.INSTANCE.getShowUnreadCountOnRightOfTitle().getPrefKey());
            p.g(R.string.config_unread_count_on_right_of_title);
            p.f(R.string.config_unread_count_on_right_of_title_summary);
            mySetIcon(p, IconType.COMMENT, ConfigColor.INSTANCE.getAPP());
            p.c(TPConfig.INSTANCE.getShowUnreadCountOnRightOfTitle().getDefaultValue());
            root.e(p);
        }

        {
            Preference p = new CheckBoxPreference(activity);
            p.d(TPConfig.INSTANCE.getEnableAutoHideToolbar().getPrefKey());
            p.g(R.string.config_auto_hide_toolbar);
            p.f(R.string.config_auto_hide_toolbar_summary);
            mySetIcon(p, IconType.INFO, ConfigColor.INSTANCE.getAPP());
            p.c(TPConfig.INSTANCE.getEnableAutoHideToolbar().getDefaultValue());
            root.e(p);
        }
        {
            Preference p = new CheckBoxPreference(activity);
            p.d(TPConfig.INSTANCE.getUseImageAlphaAnimation().getPrefKey());
            p.g(R.string.config_image_animation);
            p.f(R.string.config_image_animation_summary);
            mySetIcon(p, IconType.PICTURE, ConfigColor.INSTANCE.getAPP());
            p.c(TPConfig.INSTANCE.getUseImageAlphaAnimation().getDefaultValue());
            root.e(p);
        }

        {
            Preference p = new CheckBoxPreference(activity);
            p.d(TPConfig.INSTANCE.getEnableFastScroll().getPrefKey());
            p.g(R.string.config_enable_fast_scroll);
            p.f(R.string.config_enable_fast_scroll_summary);
            p.c(TPConfig.INSTANCE.getEnableFastScroll().getDefaultValue());
            mySetIcon(p, IconType.ARROW_COMBO, ConfigColor.INSTANCE.getAPP());
            root.e(p);
        }

        {
            Preference p = new CheckBoxPreference(activity);
            p.d(TPConfig.INSTANCE.getShowRateLimitOnTitle().getPrefKey());
            p.g(R.string.config_show_rate_limit_on_title);
            p.f(R.string.config_show_rate_limit_on_title_summary);
            p.c(TPConfig.INSTANCE.getShowRateLimitOnTitle().getDefaultValue());
            mySetIcon(p, IconType.HOURGLASS, ConfigColor.INSTANCE.getAPP());
            root.e(p);
        }
        {
            Preference p = new CheckBoxPreference(activity);
            // This is the second inline key, also with a default of true. As with
            // HideTabBarOnLandscape, the string itself is the only link to the stored value.
            p.d("UseTwitterMediaURLHttps");
            p.g(R.string.config_use_twitter_media_url_https);
            p.f(R.string.config_use_twitter_media_url_https_summary);
            mySetIcon(p, IconType.PICTURE, ConfigColor.INSTANCE.getAPP());
            p.c(Boolean.valueOf(true));
            root.e(p);
        }

        {
            Preference p = new CheckBoxPreference(activity);
            p.d(TPConfig.INSTANCE.getEnablePullToRefresh().getPrefKey());
            p.g(R.string.config_enable_pull_to_refresh);
            p.f(R.string.config_enable_pull_to_refresh_summary);
            // Pull-to-refresh and the trigger-distance list below both take the REFRESH icon from
            // IconCatalog, not from IconType.
            mySetIcon(p, IconCatalog.REFRESH, ConfigColor.INSTANCE.getAPP());
            p.c(TPConfig.INSTANCE.getEnablePullToRefresh().getDefaultValue());
            root.e(p);
        }

        {
            // This is a ListPreference rather than a checkbox, so its stored value is text picked
            // from a fixed set instead of a boolean.
            ListPreference p = new ListPreference(activity);
            p.d(TPConfig.INSTANCE.getSwipeRefreshTriggerDistanceDip().getPrefKey());
            p.g(R.string.config_swipe_refresh_trigger_distance);
            p.f(R.string.config_swipe_refresh_trigger_distance_summary);
            // Both arrays hold seven elements matched by index; for example, index 3 pairs "64dp"
            // with "64". Adding a distance means adding it to both arrays at the same position.
            String[] entryValues = {"24dp", "32dp", "48dp", "64dp", "96dp", "128dp", "256dp"};
            String[] entries = {"24", "32", "48", "64", "96", "128", "256"};
            p.a(entryValues);
            p.b(entries);
            // The TPConfig default is an int, so String.valueOf turns it into decimal text before
            // it is passed on; for example, 48 becomes "48".
            int defaultValue = TPConfig.INSTANCE.getSwipeRefreshTriggerDistanceDip().getDefaultValue();
            p.c((Object) String.valueOf(defaultValue));
            mySetIcon(p, IconCatalog.REFRESH, ConfigColor.INSTANCE.getAPP());
            root.e(p);
        }

        {
            Preference p = new CheckBoxPreference(activity);
            p.d(TPConfig.INSTANCE.getEnablePinchZoom().getPrefKey());
            p.g(R.string.config_enable_pinch_zoom);
            p.f(R.string.config_enable_pinch_zoom_summary);
            mySetIcon(p, IconType.RESIZE_FULL, ConfigColor.INSTANCE.getAPP());
            p.c(TPConfig.INSTANCE.getEnablePinchZoom().getDefaultValue());
            root.e(p);
        }

        {
            Preference cb = new CheckBoxPreference(activity);
            // Inline key "UseFavorite" with a default of false, the only literal default in this
            // file that is false. As with the other inline keys, its spelling must match any place
            // that reads it.
            cb.d("UseFavorite");
            cb.g(R.string.config_use_favorite);
            cb.f(R.string.config_use_favorite_summary);
            mySetIcon(cb, IconType.STAR, ConfigColor.INSTANCE.getAPP());
            cb.c(Boolean.valueOf(false));
            root.e(cb);
        }
    }
}
