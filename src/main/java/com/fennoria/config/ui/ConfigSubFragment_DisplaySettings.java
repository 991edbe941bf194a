/*
 * Builds the display settings screen as a flat list of fourteen items, added to the root in source
 * order, which is also their order on screen. Thirteen items are on/off checkboxes and one, the
 * swipe refresh trigger distance, is a choice list. Each item's key names where its value is kept,
 * and its default gives the starting state until the user changes it. All icons share the app
 * color.
 */
package com.fennoria.config.ui;

import android.app.Activity;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceScreen;

import com.fennoria.config.ConfigColor;
import com.fennoria.config.R;

import c.b.a.a.a.ExtraIcons;
import c.b.a.a.a.Icons;

/**
 * 表示設定
 */
public final class ConfigSubFragment_DisplaySettings extends ConfigFragmentBase {
    @Override
    public void addPreferenceContents(Activity activity, PreferenceScreen root) {
        //////////////////////////////
        // 「表示設定」
        //////////////////////////////
        {
            // ShowTabIcon
            CheckBoxPreference cb = new CheckBoxPreference(activity);
            cb.setKey("ShowTabIcon");
            cb.setTitle(R.string.config_tab_icon);
            cb.setSummary(R.string.config_tab_icon_summary);
            mySetIcon(cb, Icons.INFO, ConfigColor.INSTANCE.getAPP());
            // A default is applied only while the key has no stored value, so changing any default
            // in this file reaches only users who have not yet saved that setting.
            cb.setDefaultValue(true);
            root.addPreference(cb);
        }
        {
            // HideTabBarOnLandscape
            CheckBoxPreference cb = new CheckBoxPreference(activity);
            cb.setKey("HideTabBarOnLandscape");
            cb.setTitle(R.string.config_hide_tab_bar_on_landscape);
            mySetIcon(cb, Icons.LANDSCAPE_DOC, ConfigColor.INSTANCE.getAPP());
            cb.setDefaultValue(true);
            root.addPreference(cb);
        }
        {
            // ShowAccountOnTitle
            CheckBoxPreference cb = new CheckBoxPreference(activity);
            cb.setKey("ShowAccountOnTitle");
            cb.setTitle(R.string.config_account_on_title);
            cb.setSummary(R.string.config_account_on_title_summary);
            mySetIcon(cb, Icons.INFO, ConfigColor.INSTANCE.getAPP());
            cb.setDefaultValue(true);
            root.addPreference(cb);
        }
        {
            // ShowAccountNameOnTitle
            CheckBoxPreference cb = new CheckBoxPreference(activity);
            cb.setKey("ShowAccountNameOnTitle");
            cb.setTitle(R.string.config_account_name_on_title);
            cb.setSummary(R.string.config_account_name_on_title_summary);
            mySetIcon(cb, Icons.INFO, ConfigColor.INSTANCE.getAPP());
            cb.setDefaultValue(false);
            root.addPreference(cb);
        }
        {
            // ShowUnreadCountOnRightOfTitle
            CheckBoxPreference cb = new CheckBoxPreference(activity);
            cb.setKey("ShowUnreadCountOnRightOfTitle");
            cb.setTitle(R.string.config_unread_count_on_right_of_title);
            cb.setSummary(R.string.config_unread_count_on_right_of_title_summary);
            mySetIcon(cb, Icons.COMMENT, ConfigColor.INSTANCE.getAPP());
            cb.setDefaultValue(false);
            root.addPreference(cb);
        }
        {
            // EnableAutoHideToolbar
            CheckBoxPreference cb = new CheckBoxPreference(activity);
            cb.setKey("EnableAutoHideToolbar");
            cb.setTitle(R.string.config_auto_hide_toolbar);
            cb.setSummary(R.string.config_auto_hide_toolbar_summary);
            mySetIcon(cb, Icons.INFO, ConfigColor.INSTANCE.getAPP());
            cb.setDefaultValue(true);
            root.addPreference(cb);
        }
        {
            // UseImageAlphaAnimation
            CheckBoxPreference cb = new CheckBoxPreference(activity);
            cb.setKey("UseImageAlphaAnimation");
            cb.setTitle(R.string.config_image_animation);
            cb.setSummary(R.string.config_image_animation_summary);
            mySetIcon(cb, Icons.PICTURE, ConfigColor.INSTANCE.getAPP());
            cb.setDefaultValue(false);
            root.addPreference(cb);
        }
        {
            // EnableFastScroll
            CheckBoxPreference cb = new CheckBoxPreference(activity);
            cb.setKey("EnableFastScroll");
            cb.setTitle(R.string.config_enable_fast_scroll);
            cb.setSummary(R.string.config_enable_fast_scroll_summary);
            cb.setDefaultValue(false);
            // In this block and the next, the default is set before the icon. The order makes no
            // difference, because each setter changes a separate property.
            mySetIcon(cb, Icons.ARROW_COMBO, ConfigColor.INSTANCE.getAPP());
            root.addPreference(cb);
        }
        {
            // ShowRateLimitOnTitle
            CheckBoxPreference cb = new CheckBoxPreference(activity);
            cb.setKey("ShowRateLimitOnTitle");
            cb.setTitle(R.string.config_show_rate_limit_on_title);
            cb.setSummary(R.string.config_show_rate_limit_on_title_summary);
            cb.setDefaultValue(false);
            mySetIcon(cb, Icons.HOURGLASS, ConfigColor.INSTANCE.getAPP());
            root.addPreference(cb);
        }
        {
            // UseTwitterMediaURLHttps
            CheckBoxPreference cb = new CheckBoxPreference(activity);
            cb.setKey("UseTwitterMediaURLHttps");
            cb.setTitle(R.string.config_use_twitter_media_url_https);
            cb.setSummary(R.string.config_use_twitter_media_url_https_summary);
            mySetIcon(cb, Icons.PICTURE, ConfigColor.INSTANCE.getAPP());
            cb.setDefaultValue(true);
            root.addPreference(cb);
        }
        {
            // EnablePullToRefresh
            CheckBoxPreference cb = new CheckBoxPreference(activity);
            cb.setKey("EnablePullToRefresh");
            cb.setTitle(R.string.config_enable_pull_to_refresh);
            cb.setSummary(R.string.config_enable_pull_to_refresh_summary);
            // This uses the same refresh icon as the distance list just below, so the two
            // pull-to-refresh items share an icon.
            mySetIcon(cb, ExtraIcons.REFRESH, ConfigColor.INSTANCE.getAPP());
            cb.setDefaultValue(true);
            root.addPreference(cb);
        }
        {
            // SwipeRefreshTriggerDistanceDip
            ListPreference lp = new ListPreference(activity);
            lp.setKey("SwipeRefreshTriggerDistanceDip");
            lp.setTitle(R.string.config_swipe_refresh_trigger_distance);
            lp.setSummary(R.string.config_swipe_refresh_trigger_distance_summary);
            // Labels and stored values are parallel arrays matched by index. For example, picking
            // the label "48dp" at index 2 stores the string "48". When a size is added, both
            // arrays must keep the same length and order.
            String[] entries = {"24dp", "32dp", "48dp", "64dp", "96dp", "128dp", "256dp"};
            String[] entryValues = {"24", "32", "48", "64", "96", "128", "256"};
            lp.setEntries(entries);
            lp.setEntryValues(entryValues);
            // The default is a string and must exactly equal one of entryValues, here the one at
            // index 1, so that "32dp" shows as selected. A value missing from the list would match
            // no entry. Because the setting is kept as a string and not an int, any code that
            // reads it has to convert it.
            lp.setDefaultValue("32");
            mySetIcon(lp, ExtraIcons.REFRESH, ConfigColor.INSTANCE.getAPP());
            root.addPreference(lp);
        }
        {
            // EnablePinchZoom
            CheckBoxPreference cb = new CheckBoxPreference(activity);
            cb.setKey("EnablePinchZoom");
            cb.setTitle(R.string.config_enable_pinch_zoom);
            cb.setSummary(R.string.config_enable_pinch_zoom_summary);
            mySetIcon(cb, Icons.RESIZE_FULL, ConfigColor.INSTANCE.getAPP());
            cb.setDefaultValue(true);
            root.addPreference(cb);
        }
        {
            // UseFavorite
            CheckBoxPreference cb = new CheckBoxPreference(activity);
            cb.setKey("UseFavorite");
            cb.setTitle(R.string.config_use_favorite);
            cb.setSummary(R.string.config_use_favorite_summary);
            mySetIcon(cb, Icons.STAR, ConfigColor.INSTANCE.getAPP());
            cb.setDefaultValue(false);
            root.addPreference(cb);
        }
    }
}
