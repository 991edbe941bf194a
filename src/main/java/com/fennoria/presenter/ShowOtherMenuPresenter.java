/*
 * Builds and shows the "other" menu dialog for the FennoRia activity. showOtherMenu fills two
 * parallel lists: iconItemList holds the visible rows and actions holds the MenuAction for each
 * row. Which entries appear depends on getFennoRiaType(), the current pane's type and its
 * fragment's modes, subscription status and screen orientation. Entries for installed activities
 * that answer the twicca show-user intent come last, and their start position is recorded. The
 * click listener maps the tapped position back to actions and starts the matching screen or
 * presenter, or switches a mode.
 */
package com.fennoria.presenter;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.widget.ListAdapter;

import com.b.a.a.a.a_2;
import com.fennoria.AccountConfig;
import com.fennoria.PaneInfo;
import com.fennoria.R;
import com.fennoria.FennoRia;
import com.fennoria.domain.MenuAction;
import com.fennoria.core.util.IconAlertDialogUtil;
import com.fennoria.core.util.IconItem;
import com.fennoria.core.util.IconUtil;
import com.fennoria.core.util.TwiccaUtil;
import com.fennoria.domain.FuncColor;
import com.fennoria.domain.PaneType;
import com.fennoria.ui.AboutActivity;
import com.fennoria.ui.PageConfigActivity;
import com.fennoria.ui.fragments.SearchTimelineFragment;
import com.fennoria.ui.fragments.TimelineFragment;

import java.util.ArrayList;
import java.util.List;

import jp.quasatro.util.Logger;
import jp.quasatro.ui.DialogHelper;

/**
 * Holds only the activity; each showOtherMenu call rebuilds the menu from the activity's current
 * state.
 */
public class ShowOtherMenuPresenter {
    private final FennoRia fennoRia;

    public ShowOtherMenuPresenter(FennoRia fennoRia) {
        this.fennoRia = fennoRia;
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // その他メニュー
    //////////////////////////////////////////////////////////////////////////////////////
    public void showOtherMenu() {
        final DialogHelper.Builder builder = new DialogHelper.Builder(fennoRia);
        builder.setTitle(R.string.another_menu);

        // 表示項目の動的切り替え
        List<IconItem> iconItemList = new ArrayList<>();
        // Must stay index-aligned with iconItemList. Each row added there is paired with an action
        // here, because the click handler looks actions up by row position.
        final List<MenuAction> actions = new ArrayList<>();

        // ページ設定
        int tabType = fennoRia.getFennoRiaType();
        // Page config, the campaign item and the guide are only offered when getFennoRiaType() is
        // 0.
        if (tabType == 0) {
            iconItemList.add(IconUtil.createIconItem(fennoRia, R.string.menu_page_config, a_2.NUMBERED_LIST,
                    FuncColor.config));
            actions.add(MenuAction.PAGE_CONFIG);
        }

        // 画像のみ切り替え
        int currentPaneIndex = fennoRia.mViewPager.getCurrentItem();
        final PaneType currentPaneType = fennoRia.mPaneInfoList.get(currentPaneIndex).type;
        // Other pane types get no image-only entry.
        switch (currentPaneType) {
            case TIMELINE:
            case LIST:
            case FAVORITE:
            case MYTWEET:
            case SEARCH: {
                Fragment fragment = fennoRia.mSectionsPagerAdapter.getFragment(currentPaneIndex);
                // Offered only when the pane's fragment is a TimelineFragment. The label follows
                // mImageOnlyMode, so the one entry turns the mode on or off.
                if (fragment instanceof TimelineFragment) {
                    int strId = ((TimelineFragment) fragment).mImageOnlyMode ?
                            R.string.menu_cancel_image_only : R.string.menu_show_image_only;
                    iconItemList.add(IconUtil.createIconItem(fennoRia, strId, a_2.PICTURE, FuncColor.view));
                    actions.add(MenuAction.SHOW_IMAGE_ONLY);
                }
                break;
            }
        }

        // リストで画像検索
        if (currentPaneType == PaneType.LIST) {
            // List panes only; the click handler builds a search limited to images in that list.
            iconItemList.add(IconUtil.createIconItem(fennoRia, "Search Images in this list(public+your list only)",
                    a_2.SEARCH, FuncColor.view));
            actions.add(MenuAction.SearchImagesInTheList);
        }

        // 最初のRTのみ表示切り替え
        if (PaneInfo.isFirstRTOnlyModeAvailable(currentPaneType)) {
            Fragment fragment = fennoRia.mSectionsPagerAdapter.getFragment(currentPaneIndex);
            if (fragment instanceof TimelineFragment) {
                int strId = ((TimelineFragment) fragment).mShowFirstRTOnlyMode ?
                        R.string.menu_show_all_rt : R.string.menu_show_first_rt_only;
                iconItemList.add(IconUtil.createIconItem(fennoRia, strId, a_2.RETWEET, FuncColor.view));
                actions.add(MenuAction.ShowFirstRTOnly);
            }
        }

        // The user, user search, blocked users, no-retweet users and About entries are added
        // whatever the state.
        iconItemList.add(IconUtil.createIconItem(fennoRia, R.string.menu_show_user, a_2.USER, FuncColor.view));
        actions.add(MenuAction.SHOW_USER);

        iconItemList.add(IconUtil.createIconItem(fennoRia, R.string.menu_search_user, a_2.SEARCH, FuncColor.view));
        actions.add(MenuAction.SHOW_SEARCH_USER);

        // ブロックユーザー一覧
        iconItemList.add(IconUtil.createIconItem(fennoRia, R.string.menu_show_block_users,
                a_2.BLOCK, FuncColor.twitterActionDelete));
        actions.add(MenuAction.SHOW_BLOCK_USERS);

        // 非RTユーザー一覧
        iconItemList.add(IconUtil.createIconItem(fennoRia, R.string.menu_show_no_retweet_users,
                a_2.RETWEET, FuncColor.twitterActionDelete));
        actions.add(MenuAction.SHOW_NO_RETWEET_USERS);

        // 広告
        if (!fennoRia.hasSubscription() && tabType == 0) {
            // 広告キャンペーン
            iconItemList.add(IconUtil.createIconItem(fennoRia, R.string.menu_campaign_ad, a_2.BAG, 0xFFF27318));
            actions.add(MenuAction.CAMPAIGN);
        }

        // 本体のみ処理項目を表示
        if (tabType == 0) {
            // landscape ではガイドを無効にする
            if (fennoRia.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                Logger.info("landscape はガイド表示不可");
            } else {
                // ガイド
                iconItemList.add(IconUtil.createIconItem(fennoRia, R.string.menu_guide, a_2.HELP, FuncColor.config));
                actions.add(MenuAction.GUIDE);
            }
        }

        // バージョン情報
        iconItemList.add(IconUtil.createIconItem(fennoRia, R.string.menu_about, a_2.INFO, FuncColor.config));
        actions.add(MenuAction.ABOUT);

        // プラグインメニュー
        final String pluginActionName = "jp.r246.twicca.ACTION_SHOW_USER";
        String screenName = null;
        // Type 0 takes the own screen name with -1 as the account argument, and type 1 takes the
        // activity's target data. Any other type leaves the name null, so no plugin entries are
        // added.
        switch (tabType) {
            case 0:
                screenName = AccountConfig.getMyScreenName(fennoRia, -1);
                break;
            case 1:
                screenName = (String) fennoRia.mTargetData;
                break;
        }
        // Plugin rows follow every fixed row, so the click handler subtracts this index from the
        // position to get an index into resolveInfos.
        int pluginMenuStartIndex = iconItemList.size(); // プラグインのメニュー開始位置を記録
        List<ResolveInfo> resolveInfoList = null;
        if (screenName != null) {
            Logger.info("showOtherMenu: twicca\u30e6\u30fc\u30b6\u30fc\u30a2\u30af\u30b7\u30e7\u30f3 user[" + screenName + "]");
            // twiccaプラグインのメニュー項目を追加していく
            PackageManager pm = fennoRia.getPackageManager();
            // MATCH_DEFAULT_ONLY keeps only activities that accept the default category.
            resolveInfoList = pm.queryIntentActivities(new Intent(pluginActionName), PackageManager.MATCH_DEFAULT_ONLY);
            TwiccaUtil.addTwiccaPluginMenuItems(fennoRia, iconItemList, actions, pm, resolveInfoList);
        }
        // Final copies so the anonymous click listener can capture them.
        final List<ResolveInfo> resolveInfos = resolveInfoList;
        final String _screenName = screenName;

        //
        // メニュー名リスト
        //
        ListAdapter adapter = IconAlertDialogUtil.createAdapter(fennoRia, iconItemList);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                // Ignores positions that have no matching action.
                if (position < 0 || position >= actions.size()) {
                    return;
                }

                MenuAction action = actions.get(position);
                switch (action) {
                    case PAGE_CONFIG: {
                        Intent intent = new Intent(fennoRia, PageConfigActivity.class);
                        // Started with request code 4, so its result comes back to the activity
                        // with that code.
                        fennoRia.startActivityForResult(intent, 4);
                        break;
                    }
                    case ABOUT: {
                        Intent intent = new Intent(fennoRia, AboutActivity.class);
                        fennoRia.startActivity(intent);
                        break;
                    }
                    case GUIDE: {
                        new ShowcaseViewPresenter(fennoRia).show();
                        break;
                    }
                    case CAMPAIGN:
                        // 広告キャンペーン
                        fennoRia.showCampaignMenu();
                        break;
                    case SHOW_USER:
                        fennoRia.showUserMenu();
                        break;
                    case SHOW_SEARCH_USER: {
                        Intent intent = FennoRia.createIntent(fennoRia, 12, -1);
                        // When the current pane's fragment is a SearchTimelineFragment with
                        // non-null text, that text is forwarded as the TARGET_DATA extra.
                        SearchTimelineFragment fragment = fennoRia.getCurrentFragmentAs(SearchTimelineFragment.class);
                        if (fragment != null) {
                            String searchText = fragment.getSearchText();
                            if (searchText != null) {
                                intent.putExtra("TARGET_DATA", searchText);
                            }
                        }
                        fennoRia.startActivity(intent);
                        break;
                    }
                    case SHOW_BLOCK_USERS: {
                        // ブロックユーザー一覧
                        Intent intent = FennoRia.createIntent(fennoRia, 10, -1);
                        fennoRia.startActivity(intent);
                        break;
                    }
                    case SHOW_NO_RETWEET_USERS: {
                        // 非RTユーザー一覧
                        new ShowNoRetweetUsersPresenter(fennoRia).show();
                        break;
                    }
                    case TwiccaPlugin: {
                        int idx = position - pluginMenuStartIndex;
                        // A null list means no screen name was known. The size check skips
                        // positions that don't map to a resolved plugin.
                        if (resolveInfos != null && idx < resolveInfos.size()) {
                            new ShowTwiccaUserActionPluginPresenter(fennoRia).show(resolveInfos.get(idx), _screenName);
                        }
                        break;
                    }
                    case SHOW_IMAGE_ONLY:
                        fennoRia.switchImageOnlyMode();
                        break;
                    case SearchImagesInTheList: {
                        // 対象リストで画像検索
                        Intent intent = FennoRia.createIntent(fennoRia, 9,
                                fennoRia.getCurrentPaneAccountId());
                        PaneInfo paneInfo = fennoRia.getCurrentPaneInfo();
                        // With no current pane info, nothing is started.
                        if (paneInfo != null) {
                            String listName = paneInfo.getParam("LIST_NAME");
                            // Underscores become hyphens before the query is built. For example, a
                            // list named my_list gives "list:<screen name>/my-list filter:images".
                            listName = listName.replace("_", "-");
                            // Uses the screen name of the current pane's account, which can differ
                            // from the main account.
                            String screenName = AccountConfig.getMyScreenName(fennoRia, fennoRia.getCurrentPaneAccountId());
                            intent.putExtra("TARGET_DATA",
                                    "list:"+screenName+"/"+listName+" filter:images");
                            fennoRia.startActivity(intent);
                        }
                        break;
                    }
                    case ShowFirstRTOnly:
                        fennoRia.switchFirstRTOnlyMode();
                        break;
                    default:
                        break;
                }
            }
        });

        // ダイアログ表示
        DialogHelper dialog = builder.create();
        // Shown only after the adapter and its click listener are attached.
        dialog.show();
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // その他メニュー -- End --
    //////////////////////////////////////////////////////////////////////////////////////
}
