/*
 * Builds the long-press menu for a tweet in a timeline and sends the chosen row to scrolling,
 * multi-select, mute, block or spam, the source app's page, or debug tools. Rows and MenuAction
 * values are added to two lists in the same order, so the tapped index picks its action directly.
 * Four rows are always present. The block row needs a user, the source row needs a link in the
 * status source, and the debug row needs DebugSettings.debugMode. Most actions are handed to other
 * presenters built on the same fragment.
 */
package com.fennoria.presenter;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import com.b.a.a.a.a_2;
import com.b.a.a.a.c_2;
import com.fennoria.R;
import com.fennoria.FennoRia;
import com.fennoria.domain.MenuAction;
import com.fennoria.core.util.IconAlertDialogUtil;
import com.fennoria.core.util.IconItem;
import com.fennoria.core.util.IconUtil;
import com.fennoria.domain.FuncColor;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.util.TPUtil;

import java.util.ArrayList;
import java.util.List;

import jp.quasatro.ui.DialogHelper;
import jp.quasatro.util.DebugSettings;
import jp.quasatro.util.RegexUtil;

import twitter4a.Status;
import twitter4a.User;

public class ShowStatusLongClickMenuPresenter {
    /**
     * Timeline that supplies the activity, the scroll handlers and the fragment each follow-up
     * presenter is built on.
     */
    private final TimelineFragment fragment;

    public ShowStatusLongClickMenuPresenter(TimelineFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * tempStatus feeds multi-select and the debug row; status feeds mute and the source link; user
     * feeds the title and the block menu, and may be null. Always returns true once the dialog is
     * shown.
     */
    public boolean show(final Status tempStatus, final Status status, final User user) {
        String username = "";
        if (user != null) username = user.getScreenName();
        FragmentActivity activity = fragment.getActivity();
        DialogHelper.Builder builder = new DialogHelper.Builder(activity);
        // Without a user the dialog has no title.
        if (user != null) {
            builder.setTitle("@" + username);
        }
        final List<IconItem> items = new ArrayList<>();
        final List<MenuAction> actions = new ArrayList<>();

        // スクロール処理
        items.add(IconUtil.createIconItem((Activity) activity, R.string.menu_scroll_to_top, a_2.UP, FuncColor.view));
        actions.add(MenuAction.MOVE_TO_TOP);
        items.add(IconUtil.createIconItem((Activity) activity, R.string.menu_scroll_to_bottom, a_2.DOWN, FuncColor.view));
        actions.add(MenuAction.MOVE_TO_BOTTOM);

        // Choose Multiple Tweets
        items.add(IconUtil.createIconItem((Activity) activity, R.string.menu_choose_tweets, c_2.TAGS, FuncColor.twitterAction));
        actions.add(MenuAction.MULTI_SELECT);

        // Mute Menu
        items.add(IconUtil.createIconItem((Activity) activity, R.string.menu_mute, a_2.MUTE, FuncColor.twitterActionDelete));
        actions.add(MenuAction.Mute);

        // Block/Spam等
        if (user != null) {
            items.add(IconUtil.createIconItem((Activity) activity, R.string.menu_misc_block_mute, a_2.BLOCK, FuncColor.twitterActionDelete));
            actions.add(MenuAction.OtherMenu);
        }

        // 送信元アプリ
        final String sourceUrl = RegexUtil.findFirstGroup("href=\"(.*?)\"", status.getSource(), null);
        if (sourceUrl != null) {
            items.add(IconUtil.createIconItem((Activity) activity, TPUtil.getSourceName(status.getSource()), a_2.COG, FuncColor.share));
            actions.add(MenuAction.ShowSourceAppHome);
        }

        // debug menu
        if (DebugSettings.debugMode) {
            // The label is the localized debug text, a colon, then tempStatus's id.
            items.add(IconUtil.createIconItem((Activity) activity, fragment.getString(R.string.menu_debug) + ":" + tempStatus.getId(), a_2.INFO, FuncColor.twiccaDebug));
            actions.add(MenuAction.Debug);
        }

        builder.setAdapter(IconAlertDialogUtil.createAdapter(activity, items), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // This works because items and actions were filled in lockstep. With a user, a
                // source link and debug mode off, rows 0 to 5 map to top, bottom, multi-select,
                // mute, block and source.
                MenuAction item = actions.get(which);
                switch (item) {
                    case MOVE_TO_TOP:
                        fragment.onClickToolbarScrollToTopButton();
                        break;
                    case MOVE_TO_BOTTOM:
                        fragment.onClickToolbarScrollToBottomButton();
                        break;
                    case MULTI_SELECT:
                        new ShowMultiSelectActivityPresenter(fragment).showMultiSelectActivity(tempStatus);
                        break;
                    case Mute:
                        new ShowMuteMenuPresenter(fragment).showMuteMenu(status);
                        break;
                    case OtherMenu:
                        new ShowBlockSpamMenuPresenter(fragment).showUserBlockSpamMenu(user);
                        break;
                    case ShowSourceAppHome:
                        // The hosting FennoRia can be gone by the time a row is tapped, and then
                        // the link is not opened.
                        FennoRia tp = fragment.getFennoRiaActivity();
                        if (tp != null) {
                            tp.openExternalBrowser(sourceUrl);
                        }
                        break;
                    case Debug:
                        new ShowTweetDebugMenuPresenter(fragment).showDebugMenu(tempStatus);
                        break;
                    default:
                        break;
                }
            }
        });
        builder.create().show();
        return true;
    }
}
