/*
 * Builds the top-level settings menu. Each row is a PreferenceScreen made by
 * addPreferenceScreenWithListener and used only as a clickable entry. Most rows go through
 * addPreferenceScreenWithDestinationAction, whose listener asks the hosting ConfigActivity to
 * navigate to a destination id; the plugin row instead opens a chooser of installed plugin
 * settings activities. The host's ad delegate inserts its own rows midway, and a debug row is
 * appended only in debug mode. The hosting activity must be a ConfigActivity, since both the ad
 * delegate lookup and navigation cast to it.
 */
package com.fennoria.config_impl.ui;

import android.app.Activity;
import androidx.activity.ComponentActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.fennoria.config_impl.ConfigColor;
import com.fennoria.config_impl.R;
import com.fennoria.domain.FuncColor;
import com.fennoria.domain.TPColor;
import com.fennoria.domain.TPIcons;
import com.fennoria.icon_api.IconAlertDialogBuilder;
import com.fennoria.icon_api.di.IconProviderExtKt;

import com.atermenji.android.iconicdroid.icon.EntypoIcon;
import com.atermenji.android.iconicdroid.icon.Icon;

import java.util.List;

import jp.quasatro.util.TkConfig;

import kotlin.Unit;

public final class ConfigMainFragment extends ConfigFragmentBase {

    private final void addPreferenceScreenWithListener(PreferenceScreen preferenceScreen, int titleResId, Icon icon,
                                                       TPColor iconColor, Preference.OnPreferenceClickListener listener) {
        // The row is built by the fragment's PreferenceManager as a PreferenceScreen.
        // requireActivity throws IllegalStateException if the fragment is detached at this point.
        Preference pref = getPreferenceManager().createPreferenceScreen(requireActivity());
        pref.setTitle(titleResId);
        setIcon(pref, icon, iconColor);
        // Nothing here sets a fragment or an intent on the row, so this listener alone decides
        // what a click does.
        pref.setOnPreferenceClickListener(listener);
        preferenceScreen.addPreference(pref);
    }

    private final void showTwiccaPluginConfig() {
        Activity activity = getActivity();
        // getActivity returns null once the fragment is detached; in that case the click is
        // ignored and no message is shown.
        if (activity == null) { return; }
        PackageManager pm = activity.getPackageManager();
        // Asks for activities that handle the plugin settings action. MATCH_DEFAULT_ONLY keeps
        // only those that declare the default category, which an implicit startActivity would also
        // require.
        List<ResolveInfo> resolveInfo = pm.queryIntentActivities(new Intent("jp.r246.twicca.ACTION_PLUGIN_SETTINGS"), PackageManager.MATCH_DEFAULT_ONLY);
        // An empty result shows a short toast and returns before any dialog is built.
        if (resolveInfo.size() == 0) {
            Toast.makeText(activity, R.string.twicca_plugin_not_found, Toast.LENGTH_SHORT).show();
            return;
        }
        IconAlertDialogBuilder builder = IconProviderExtKt.createIconAlertDialogBuilderFromIconProvider(activity);
        builder.addTwiccaPluginMenus(resolveInfo, pm, chosenPlugin -> {
            Intent pluginSettings = new Intent("jp.r246.twicca.ACTION_PLUGIN_SETTINGS");
            // The chosen entry's package and activity names make the intent explicit, so the same
            // action string starts exactly the selected plugin rather than going through a system
            // chooser.
            pluginSettings.setComponent(new ComponentName(chosenPlugin.activityInfo.applicationInfo.packageName, chosenPlugin.activityInfo.name));
            startActivity(pluginSettings);
            // The callback is a Kotlin function returning Unit, so Java code must return
            // Unit.INSTANCE.
            return Unit.INSTANCE;
        });
        builder.create().show();
    }

    @Override
    public void addPreferenceContents(ComponentActivity activity, PreferenceScreen root) {
        // The order of these calls is the on-screen row order. Theme and timeline display rows use
        // the DESIGN colour, mute and backup use DANGER, notifications use STREAMING, and the rest
        // mostly use APP.
        addPreferenceScreenWithDestinationAction(root, R.string.config_theme, EntypoIcon.BAG, ConfigColor.INSTANCE.getDESIGN(), R.id.action_mainFragment_to_themeConfigFragment);
        addPreferenceScreenWithDestinationAction(root, R.string.config_timeline_display_settings_category, EntypoIcon.PICTURE, ConfigColor.INSTANCE.getDESIGN(), R.id.action_mainFragment_to_timelineDisplaySettings);
        addPreferenceScreenWithDestinationAction(root, R.string.config_display_settings_category, EntypoIcon.PICTURE, ConfigColor.INSTANCE.getAPP(), R.id.action_mainFragment_to_displaySettingsFragment);
        addPreferenceScreenWithDestinationAction(root, R.string.config_toolbar, EntypoIcon.PROGRESS_3, ConfigColor.INSTANCE.getAPP(), R.id.action_mainFragment_to_bottomToolbarConfigFragment);

        addPreferenceScreenWithDestinationAction(root, R.string.config_timeline_settings_category, EntypoIcon.LIST, ConfigColor.INSTANCE.getAPP(), R.id.action_mainFragment_to_timelineSettingsFragment);
        addPreferenceScreenWithDestinationAction(root, R.string.config_message_settings_category, EntypoIcon.MAIL, ConfigColor.INSTANCE.getAPP(), R.id.action_mainFragment_to_messageSettingsFragment);
        addPreferenceScreenWithDestinationAction(root, R.string.config_post_category, EntypoIcon.PENCIL, ConfigColor.INSTANCE.getAPP(), R.id.action_mainFragment_to_publishSettingsFragment);
        addPreferenceScreenWithDestinationAction(root, R.string.config_confirm_settings_category, EntypoIcon.POPUP, ConfigColor.INSTANCE.getAPP(), R.id.action_mainFragment_to_confirmSettingsFragment);
        addPreferenceScreenWithDestinationAction(root, R.string.config_mute_settings_category, TPIcons.INSTANCE.getMute().getIcon(), ConfigColor.INSTANCE.getDANGER(), R.id.action_mainFragment_to_muteSettingsFragment);

        addPreferenceScreenWithDestinationAction(root, R.string.config_notification_category, EntypoIcon.RSS, ConfigColor.INSTANCE.getSTREAMING(), R.id.action_mainFragment_to_notificationSettingsFragment);
        addPreferenceScreenWithDestinationAction(root, R.string.config_search_category, TPIcons.INSTANCE.getSearch().getIcon(), ConfigColor.INSTANCE.getAPP(), R.id.action_mainFragment_to_searchSettingsFragment);
        addPreferenceScreenWithDestinationAction(root, R.string.config_image_viewer_settings_category, EntypoIcon.PICTURE, ConfigColor.INSTANCE.getAPP(), R.id.action_mainFragment_to_imageViewerSettingsFragment);
        addPreferenceScreenWithDestinationAction(root, R.string.config_movie_player_settings_category, EntypoIcon.VIDEO, ConfigColor.INSTANCE.getAPP(), R.id.action_mainFragment_to_moviePlayerSettingsFragment);
        // Left out with ColorLabelConfigPresenter (config/presenter, not in the build):
        // // Color labels open a menu from ColorLabelConfigPresenter instead of a sub-screen.
        // addPreferenceScreenWithListener(root, R.string.config_color_label, EntypoIcon.LAYOUT, TPColor.Companion.getCOLOR_GREEN(), new Preference.OnPreferenceClickListener() {
        // @Override
        // public final boolean onPreferenceClick(Preference it) {
        // // requireContext throws IllegalStateException if the fragment is not attached at
        // // click time.
        // Context context = ConfigMainFragment.this.requireContext();
        // IconProvider iconProvider = ConfigMainFragment.this.getIconProvider();
        // new ColorLabelConfigPresenter(context, iconProvider).showColorLabelConfigMenu();
        // // Returning true marks the click as handled.
        // return true;
        // }
        // });

        addPreferenceScreenWithDestinationAction(root, R.string.config_menu_icon_color, EntypoIcon.NUMBERED_LIST, ConfigColor.INSTANCE.getDESIGN(), R.id.action_mainFragment_to_menuIconColorFragment);

        // The plugin row is the only row added in this method with a custom listener instead of a
        // destination id.
        addPreferenceScreenWithListener(root, R.string.config_twicca_plugin, EntypoIcon.COG, FuncColor.INSTANCE.getTwiccaDebug(), new Preference.OnPreferenceClickListener() {
            @Override
            public final boolean onPreferenceClick(Preference it) {
                showTwiccaPluginConfig();
                return true;
            }
        });

        ((ConfigActivity) activity).getAdDelegate().addAdPreferenceContents(activity, root, this);
        // Backup (export, import and clear of the settings), config_impl's page.
        addPreferenceScreenWithDestinationAction(root, R.string.config_backup_settings_category, EntypoIcon.EXPORT, ConfigColor.INSTANCE.getDANGER(), R.id.action_mainFragment_to_backupSettingsFragment);
        addPreferenceScreenWithDestinationAction(root, R.string.config_advanced_settings_category, TPIcons.INSTANCE.getConfig().getIcon(), ConfigColor.INSTANCE.getAPP(), R.id.action_mainFragment_to_advancedSettingsFragment);
        // The debug row comes last and is added only when TkConfig.getDebugMode() is true. It
        // reuses the config icon, tinted with the debug function colour.
        if (TkConfig.getDebugMode()) {
            addPreferenceScreenWithDestinationAction(root, R.string.config_debug_settings_category, TPIcons.INSTANCE.getConfig().getIcon(), FuncColor.INSTANCE.getTwiccaDebug(), R.id.action_mainFragment_to_debugSettingsFragment);
        }

        // テーマ設定のために再起動した場合はテーマ設定を開く
        // (ThemeConfigActivity restarts itself now: restartThemeConfigActivity.)
        // if (((ConfigActivity) activity).getIntent().getBooleanExtra("RestartForThemeConfig", false)) {
        //     NavHostFragment.findNavController(this).navigate(R.id.action_mainFragment_to_themeConfigFragment);
        // }
    }

    /**
     * The destination id is captured by the listener and used only at click time. requireActivity
     * is also called then, so the cast to ConfigActivity and the navigate call happen on each
     * click, and a click on a detached fragment throws IllegalStateException.
     */
    public final void addPreferenceScreenWithDestinationAction(PreferenceScreen root, int titleResId, Icon icon,
                                                               TPColor iconColor, int destinationId) {
        addPreferenceScreenWithListener(root, titleResId, icon, iconColor, new Preference.OnPreferenceClickListener() {
            @Override
            public final boolean onPreferenceClick(Preference it) {
                // 遷移先の画面へ移動する
                ((ConfigActivity) requireActivity()).navigate(destinationId);
                return true;
            }
        });
    }
}
