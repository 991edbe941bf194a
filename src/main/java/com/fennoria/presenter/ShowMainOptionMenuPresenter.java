/*
 * Builds and shows the main options quick-action menu for whatever screen and pane are in front.
 * show() reads the current pane info and front fragment once, then adds items in a fixed sequence,
 * each gated by pane type, the tp.getFennoRiaType() value, user-stream status or a config flag.
 * Every click listener first dismisses the menu, then starts an activity, flips a TPConfig
 * setting, or hands off to a use case or another presenter. When there is no current pane info,
 * nothing is shown at all. Listeners capture the pane info and fragment taken at build time, so
 * they act on the state from when the menu opened.
 */
package com.fennoria.presenter;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;

import com.iconfont.lib.fonts.icons.BasicIcon;
import com.iconfont.lib.fonts.icons.SocialIcon;
import com.fennoria.PaneInfo;
import com.fennoria.R;
import com.fennoria.FennoRia;
import com.fennoria.UserStreamManager;
import com.fennoria.config.ui.ConfigActivity;
import com.fennoria.domain.MenuAction;
import com.fennoria.core.QuickActionUtil;
import com.fennoria.shared_core.TPConfig;
import com.fennoria.core.util.IconUtil;
import com.fennoria.domain.FuncColor;
import com.fennoria.domain.LabelColor;
import com.fennoria.domain.PaneType;
import com.fennoria.ui.ListEditActivity;
import com.fennoria.ui.fragments.ConversationTimelineFragment;
import com.fennoria.ui.fragments.MyFragmentImpl;
import com.fennoria.ui.fragments.ProfileFragment;
import com.fennoria.ui.fragments.SearchTimelineFragment;
import com.fennoria.usecase.AddHomeTabUseCase;
import com.fennoria.usecase.ShowColorLabelSettingUseCase;
import com.fennoria.usecase.UserStreamUseCase;

import ext.quickaction.menu.ui.QuickActionMenu;

import jp.quasatro.util.AppLog;
import jp.quasatro.util.DebugSettings;
import jp.quasatro.util.version.BuildInfo;

import twitter4a.RateLimitStatus;
import twitter4a.User;

/**
 * Builds the main options quick-action menu. Items appear in the order they are added below, gated
 * by the current pane type, by tp.getFennoRiaType() and by the fragment in front, and are laid out
 * in 5 columns.
 */
public final class ShowMainOptionMenuPresenter {
    /**
     * Host activity that serves as the Context for strings, icons and intents, and that owns the
     * pane, drawer, target and account state the menu reads and acts on.
     */
    private final FennoRia tp;

    public ShowMainOptionMenuPresenter(FennoRia tp) {
        this.tp = tp;
    }

    /**
     * Anchors the menu to v and omits any item whose gate fails, so the menu can hold anything
     * from the single always-added other-menu entry to a dozen or so items.
     */
    public final void show(View v) {
        // メニューを構築
        final QuickActionMenu quickActionMenu = new QuickActionMenu(v);

        // Null when the front fragment is not a MyFragmentImpl; every item that uses the fragment
        // checks for null or tests its class first.
        final MyFragmentImpl myFragment = tp.getCurrentFragmentAs(MyFragmentImpl.class);

        final PaneInfo currentPaneInfo = tp.getCurrentPaneInfo();
        // Without pane info no pane-based gate can be evaluated, so the whole menu is abandoned
        // and the user sees no menu at all.
        if (currentPaneInfo == null) {
            AppLog.error("showMyOptionsMenu: インデックス不正のため続行不能");
            // 処理を中断
            return;
        }

        // Only the lists overview pane offers creating a list, and only when a fragment of the
        // expected kind is in front.
        if (currentPaneInfo.type == PaneType.LISTS && myFragment != null) {
            String label = tp.getString(R.string.menu_create_list);
            final Drawable drawable = IconUtil.createIconicFontDrawable(tp, BasicIcon.LIST, 32,
                    FuncColor.twitterAction);
            QuickActionUtil.addQuickActionItem(quickActionMenu, label, drawable,
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            quickActionMenu.dismiss();

                            // activity で処理
                            Intent intent = new Intent(tp, ListEditActivity.class);
                            // No existing list is being edited here, so -1 is sent as the target
                            // list id; the result comes back to tp under request code 6.
                            intent.putExtra("TARGET_LIST_ID", -1L);
                            tp.startActivityForResult(intent, 6);
                        }
                    });
        }
        // Only a single-list pane offers its member view, since the click needs that pane's
        // LIST_ID param.
        if (currentPaneInfo.type == PaneType.LIST && myFragment != null) {
            String label = tp.getString(R.string.menu_list_member);
            final Drawable drawable = IconUtil.createIconicFontDrawable(tp, BasicIcon.USERS, 32,
                    FuncColor.view);
            QuickActionUtil.addQuickActionItem(quickActionMenu,
                    label, drawable, new View.OnClickListener() {
                        public void onClick(View v) {
                            quickActionMenu.dismiss();

                            // The intent carries the pane's account id; the LIST_ID param is
                            // stored as a string and parsed to a long only at click time, so it
                            // must hold a decimal number.
                            Intent intent = FennoRia.createIntent(tp, 11,currentPaneInfo.getAccountId());
                            String paramListId = currentPaneInfo.getParam("LIST_ID");
                            intent.putExtra("LIST_ID", Long.parseLong(paramListId));
                            tp.startActivityForResult(intent, 7);
                        }
                    });
        }

        // （プロフィールでなく）最新ツイートを表示
        if (PaneInfo.isUserListTypeWithLatestTweet(currentPaneInfo.type) && myFragment != null) {
            // The label names the mode the toggle switches to: while profiles are shown it offers
            // the latest tweet, otherwise it offers the profile.
            String label = TPConfig.showProfileOnUserListTimeline ? tp.getString(R.string.show_latest_tweet) : tp.getString(R.string.menu_show_profile);
            final Drawable drawable = IconUtil.createIconicFontDrawable(tp, BasicIcon.SWITCH, 32,
                    FuncColor.view);
            QuickActionUtil.addQuickActionItem(quickActionMenu,
                    label, drawable, new View.OnClickListener() {
                        public void onClick(View v) {
                            quickActionMenu.dismiss();

                            // 設定を更新
                            TPConfig.showProfileOnUserListTimeline = !TPConfig.showProfileOnUserListTimeline; // 反転する
                            // Saving before redrawing makes the flipped flag persist, and
                            // updateAllTabs applies it to every open tab rather than only the
                            // current one.
                            TPConfig.save(tp);

                            tp.updateAllTabs();
                        }
                    });

        }

        // conversation search
        if ((tp.getFennoRiaType() == 8 || tp.getFennoRiaType() == 2)) {
            // Shown for two screen types whatever the pane or fragment; the click looks up the
            // front fragment again and does nothing unless it is a ConversationTimelineFragment.
            String label = tp.getString(R.string.menu_search_conversation);
            final Drawable drawable = IconUtil.createIconicFontDrawable(tp, BasicIcon.CHAT, 32,
                    FuncColor.view);
            QuickActionUtil.addQuickActionItem(quickActionMenu,
                    label, drawable, new View.OnClickListener() {
                        public void onClick(View v) {
                            quickActionMenu.dismiss();

                            ConversationTimelineFragment conversationFragment = tp.getCurrentFragmentAs(ConversationTimelineFragment.class);
                            if (conversationFragment != null) {
                                conversationFragment.reloadFutureReply();
                            }
                        }
                    });
        }

        // This block adds the account list, the tab-list drawer toggle and, on the default account
        // timeline, the user stream controls.
        if (tp.getFennoRiaType() == 0) {
            // アカウント一覧
            String label = tp.getString(R.string.menu_show_account_list);
            final Drawable drawable = IconUtil.createIconicFontDrawable(tp, BasicIcon.USERS, 32,
                    FuncColor.config);
            QuickActionUtil.addQuickActionItem(quickActionMenu, label, drawable, new View.OnClickListener() {
                public void onClick(View v) {
                    quickActionMenu.dismiss();

                    (new ShowAccountListPresenter()).show(tp);
                }
            });

            // タブ一覧（Drawer）の開閉
            {
                // Exactly one of the open or close tab-list items is added, chosen by the left
                // drawer's state at build time; the label does not update if the drawer changes
                // while the menu is up.
                if (tp.mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    String menu1Title = tp.getString(R.string.menu_close_tab_list);
                    final Drawable menu1Icon = IconUtil.createIconicFontDrawable(tp,
                            BasicIcon.LIST, 32, FuncColor.config);
                    QuickActionUtil.addQuickActionItem(quickActionMenu, menu1Title, menu1Icon, new View.OnClickListener() {
                        public void onClick(View v) {
                            quickActionMenu.dismiss();

                            // 閉じる
                            tp.closeSideMenu();
                        }
                    });
                } else {
                    String menu1Title = tp.getString(R.string.menu_open_tab_list);
                    final Drawable menu1Icon = IconUtil.createIconicFontDrawable(tp,
                            BasicIcon.LIST, 32, FuncColor.config);
                    QuickActionUtil.addQuickActionItem(quickActionMenu, menu1Title, menu1Icon, new View.OnClickListener() {
                        public void onClick(View v) {
                            quickActionMenu.dismiss();

                            // タブ一覧（Drawer）を開く
                            tp.showTabListDrawer();
                        }
                    });
                }
            }


            // userstream 制御
            if (currentPaneInfo.isDefaultAccountTimeline() && myFragment != null) {
                // フォアグラウンドユーザのホームタブのみ操作可能
                String streamLabel;
                // Any status other than DISCONNECTED counts as running, so the label offers stop;
                // the click calls switchUserStream either way and lets it decide the direction.
                if (UserStreamManager.status == UserStreamManager.UserStreamStatus.DISCONNECTED) {
                    streamLabel = tp.getString(R.string.menu_start_userstream);
                } else {
                    streamLabel = tp.getString(R.string.menu_stop_userstream);
                }

                final Drawable drawable = IconUtil.createIconicFontDrawable(tp, BasicIcon.FLASH, 32,
                        FuncColor.streaming);

                QuickActionUtil.addQuickActionItem(quickActionMenu,
                        streamLabel, drawable, new View.OnClickListener() {
                            public void onClick(View v) {
                                quickActionMenu.dismiss();

                                // 開始・停止制御
                                new UserStreamUseCase(tp).switchUserStream();
                            }
                        });

                // 自動スクロールON/OFF
                if (UserStreamManager.status != UserStreamManager.UserStreamStatus.DISCONNECTED) {
                    // ユーザストリームが開始されているときのみ表示

                    final String autoScrollEnableTitle;
                    // The label offers the opposite of the current flag, so with auto scroll on
                    // the item reads as disable.
                    if (TPConfig.autoScrollOnUserStreamNewStatus) {
                        autoScrollEnableTitle = tp.getString(R.string.menu_disable_auto_scroll);
                    } else {
                        autoScrollEnableTitle = tp.getString(R.string.menu_enable_auto_scroll);
                    }

                    final Drawable autoScrollEnableIcon = IconUtil.createIconicFontDrawable(tp,
                            BasicIcon.TRIANGLE_DOWN, 32, FuncColor.streaming);

                    QuickActionUtil.addQuickActionItem(quickActionMenu,
                            autoScrollEnableTitle, autoScrollEnableIcon, new View.OnClickListener() {
                                public void onClick(View v) {
                                    quickActionMenu.dismiss();

                                    // 自動スクロールON/OFF
                                    tp.toggleAutoScrollOnUserStreamNewStatus();

                                }
                            });
                }
            }
        }

        // saved search
        if ((tp.getFennoRiaType() == 0 || tp.getFennoRiaType() == 9)) {
            // Both the pane type and the fragment class are checked here, which is what lets the
            // getSearchText call and the later saved-search click cast myFragment to
            // SearchTimelineFragment.
            if (currentPaneInfo.type == PaneType.SEARCH && (myFragment instanceof SearchTimelineFragment)) {

                String currentSearch = ((SearchTimelineFragment)myFragment).getSearchText();
                // A null or empty query skips only the add-to-home item; the saved-search and
                // official-app items below are still added.
                if (currentSearch != null && currentSearch.length() > 0) {
                    // ホームに追加
                    String menuTitle = tp.getString(R.string.menu_add_search_tab_to_home);
                    final Drawable menuIcon = IconUtil.createIconicFontDrawable(tp,
                            BasicIcon.ADD_TO_LIST, 32, FuncColor.config);
                    QuickActionUtil.addQuickActionItem(quickActionMenu,
                            menuTitle, menuIcon, new View.OnClickListener() {
                                public void onClick(View v) {
                                    quickActionMenu.dismiss();
                                    // The query captured when the menu was built is added, even if
                                    // the search text has changed since.
                                    new AddHomeTabUseCase(tp).addSearchTabToHome(currentSearch);
                                }
                            });
                }

                // save search openニューだけはどんな場合も表示する
                String menuTitle = tp.getString(R.string.menu_open_saved_search);
                final Drawable menuIcon = IconUtil.createIconicFontDrawable(tp,
                        BasicIcon.SEARCH, 32, FuncColor.view);
                QuickActionUtil.addQuickActionItem(quickActionMenu,
                        menuTitle, menuIcon, new View.OnClickListener() {
                            public void onClick(View v) {
                                quickActionMenu.dismiss();

                                // 保存済み検索の選択
                                ((SearchTimelineFragment)myFragment).showSearchSelectMenuOrStartSearchLoadTask();
                            }
                        });

                menuTitle = tp.getString(R.string.menu_search_with_official_app);
                // This icon takes a fixed ARGB color rather than a FuncColor constant, unlike the
                // other items.
                final Drawable officialMenuIcon = IconUtil.createIconicFontDrawable(tp,
                        SocialIcon.TWITTER, 32, 0xff1da1f2);
                QuickActionUtil.addQuickActionItem(quickActionMenu,
                        menuTitle, officialMenuIcon, new View.OnClickListener() {
                            public void onClick(View v) {
                                quickActionMenu.dismiss();

                                // 公式アプリで検索
                                tp.showOfficialAppForSearch();
                            }
                        });

            }
        }

        // The settings screen returns its result to tp under request code 3.
        if (tp.getFennoRiaType() == 0) {
            // config
            String menuTitle = tp.getString(R.string.menu_config);
            final Drawable menuIcon = IconUtil.createIconicFontDrawable(tp, BasicIcon.TOOLS, 32,
                    FuncColor.config);
            QuickActionUtil.addQuickActionItem(quickActionMenu, menuTitle, menuIcon, new View.OnClickListener() {
                public void onClick(View v) {
                    quickActionMenu.dismiss();
                    // 設定画面を開く
                    final Intent intent = new Intent(tp, ConfigActivity.class);
                    tp.startActivityForResult(intent, 3);
                }
            });
        }

        if (tp.getFennoRiaType() == 16) {
            // Same label as the type 18 item below; the two differ only in which AddHomeTabUseCase
            // method runs.
            String menuTitle = tp.getString(R.string.menu_add_user_page_to_home);
            final Drawable menu1Icon = IconUtil.createIconicFontDrawable(tp,
                    BasicIcon.ADD_TO_LIST, 32, FuncColor.config);
            QuickActionUtil.addQuickActionItem(quickActionMenu,
                    menuTitle, menu1Icon, new View.OnClickListener() {
                        public void onClick(View v) {
                            quickActionMenu.dismiss();
                            new AddHomeTabUseCase(tp).addUserThreadToHome();
                        }
                    });
        }

        if (tp.getFennoRiaType() == 18) {
            String menuTitle = tp.getString(R.string.menu_add_user_page_to_home);
            final Drawable menu1Icon = IconUtil.createIconicFontDrawable(tp,
                    BasicIcon.ADD_TO_LIST, 32, FuncColor.config);
            QuickActionUtil.addQuickActionItem(quickActionMenu,
                    menuTitle, menu1Icon, new View.OnClickListener() {
                        public void onClick(View v) {
                            quickActionMenu.dismiss();
                            new AddHomeTabUseCase(tp).addUserQuotedTweetsToHome();
                        }
                    });
        }

        // On this screen the menu offers a color label for the shown user, adding the user page to
        // home, and sharing it.
        if (tp.getFennoRiaType() == 1) {
            // アカウント色分け

            if (myFragment instanceof ProfileFragment) {

                // The color label item needs a loaded user, so it is left out while the
                // ProfileFragment has none; the home and share items do not depend on it.
                User user = ((ProfileFragment)myFragment).getUser();
                if (user != null) {

                    // The icon is tinted with the color returned for this user id, falling back to
                    // the given default, so the item previews the current label color.
                    int userColorOrDefaultMenuColor = LabelColor.INSTANCE.getUserColorOrDefaultMenuColor(user.getId(), 0xff009944);

                    String menu1Title = tp.getString(R.string.menu_set_color_label_short);
                    final Drawable menu1Icon = IconUtil.createIconicFontDrawable(tp, BasicIcon.LAYOUT, 32,
                            userColorOrDefaultMenuColor);
                    QuickActionUtil.addQuickActionItem(quickActionMenu, menu1Title, menu1Icon, new View.OnClickListener() {
                        public void onClick(View v) {
                            quickActionMenu.dismiss();

                            ShowColorLabelSettingUseCase showColorLabelSettingUseCase = new ShowColorLabelSettingUseCase(tp);
                            // user is the object captured at build time, not re-read from the
                            // fragment on click.
                            showColorLabelSettingUseCase.showColorLabelSetting(user);
                        }
                    });
                }
            }

            // ホームに追加
            {
                String menuTitle = tp.getString(R.string.menu_add_user_page_to_home);
                final Drawable menu1Icon = IconUtil.createIconicFontDrawable(tp,
                        BasicIcon.ADD_TO_LIST, 32, FuncColor.config);
                // addQuickActionItem returns the added item, whose onLongClickListener is set
                // directly: a tap adds with -1 as the account argument, while a long press first
                // asks the user to pick an account.
                QuickActionUtil.addQuickActionItem(quickActionMenu,
                        menuTitle, menu1Icon, new View.OnClickListener() {
                            public void onClick(View v) {
                                quickActionMenu.dismiss();
                                new AddHomeTabUseCase(tp).addUserPageToHome(-1L);
                            }
                        })
                        .onLongClickListener = new View.OnLongClickListener() {
                            public boolean onLongClick(View v) {
                                // Returning true consumes the long press so no tap also fires; the
                                // menu is dismissed before the account picker opens.
                                AppLog.debug("onLongClick: ホームタブに追加");
                                quickActionMenu.dismiss();
                                tp.showAccountSelectMenuForAction(MenuAction.AddUserToHome);
                                // 処理済を返す
                                return true;
                            }
                        };
            }

            // シェア
            {
                String menuTitle = tp.getString(R.string.menu_share);
                final Drawable menu1Icon = IconUtil.createIconicFontDrawable(tp,
                        BasicIcon.SHARE, 32, FuncColor.share);
                QuickActionUtil.addQuickActionItem(quickActionMenu,
                        menuTitle, menu1Icon, new View.OnClickListener() {
                            public void onClick(View v) {
                                quickActionMenu.dismiss();
                                // share user page
                                String userContextUrl = "https://twitter.com/" + tp.mTargetData;
                                // The share URL is the site root with tp.mTargetData appended,
                                // opened in an external browser rather than shared through an
                                // intent.
                                tp.openExternalBrowser(userContextUrl);
                            }
                        });
            }

        }

        if (tp.getFennoRiaType() == 6) {
            // ホームに追加
            {
                // Like the user-page item, a tap adds the list with -1 as the account argument and
                // a long press opens the account picker for the list action.
                String menuTitle = tp.getString(R.string.menu_add_user_list_to_home);
                final Drawable menu1Icon = IconUtil.createIconicFontDrawable(tp,
                        BasicIcon.ADD_TO_LIST, 32, FuncColor.config);
                QuickActionUtil.addQuickActionItem(quickActionMenu,
                        menuTitle, menu1Icon, new View.OnClickListener() {
                            public void onClick(View v) {
                                quickActionMenu.dismiss();
                                // List id and name are read from tp at click time, not captured at
                                // build time.
                                new AddHomeTabUseCase(tp).addUserListToHome(tp.mTargetListId,
                                        tp.mTargetListName, -1L);
                            }
                        })
                        .onLongClickListener = new View.OnLongClickListener() {
                            public boolean onLongClick(View v) {
                                AppLog.debug("onLongClick: ホームタブに追加");
                                quickActionMenu.dismiss();
                                tp.showAccountSelectMenuForAction(MenuAction.AddUserListToHome);
                                // 処理済を返す
                                return true;
                            }
                        };
            }
        }


        // The rate limit item appears only when the front fragment has recorded a status from its
        // last request.
        if (myFragment != null) {
            // Rate Limit
            final RateLimitStatus status = myFragment.getLastRateLimitStatus();
            if (status != null) {
                // Shows remaining over limit; for example 12 calls left of 15 gives the title API:
                // 12/15.
                String menu1Title = "API: " + status.getRemaining() + "/" + status.getLimit();
                final Drawable menu1Icon = IconUtil.createIconicFontDrawable(tp,
                        BasicIcon.HOURGLASS, 32, FuncColor.config);
                // status is captured as final, so the dialog shows the values the title was built
                // from.
                QuickActionUtil.addQuickActionItem(quickActionMenu, menu1Title, menu1Icon, new View.OnClickListener() {
                    public void onClick(View v) {
                        quickActionMenu.dismiss();
                        // show rate limit status dialog
                        (new ShowApiRateLimitPresenter(tp)).show(status);
                    }
                });
            }
        }

        {
            // Added unconditionally, so any menu that is shown has at least this entry.
            String menuTitle = tp.getString(R.string.another_menu);
            final Drawable menuIcon = IconUtil.createIconicFontDrawable(tp, BasicIcon.THREE_DOTS, 32,
                    FuncColor.config);
            QuickActionUtil.addQuickActionItem(quickActionMenu,
                    menuTitle, menuIcon, new View.OnClickListener() {
                        public void onClick(View v) {
                            quickActionMenu.dismiss();
                            (new ShowOtherMenuPresenter(tp)).showOtherMenu();
                        }
                    });
        }

        // デバッグメニュー
        if (DebugSettings.debugMode) {
            // The version name is appended in brackets so debug builds show which build is
            // running.
            String menuTitle = tp.getString(R.string.menu_debug) + "[" + BuildInfo.VERSION_NAME + "]";
            final Drawable menuIcon = IconUtil.createIconicFontDrawable(tp,
                    BasicIcon.FLAG, 32, FuncColor.twiccaDebug);
            QuickActionUtil.addQuickActionItem(quickActionMenu, menuTitle, menuIcon,
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            quickActionMenu.dismiss();
                            (new ShowDebugMenuPresenter(tp)).showDebugMenu();
                        }
                    });
        }

        // The column count is set after all items are added and just before show().
        quickActionMenu.columnCount = 5; //set column count

        quickActionMenu.show();

    }
}
