/*
 * Builds and shows the popup for a selected status: a list of action rows over a header and a row
 * of up to seven configurable shortcut buttons, each action run through a use-case object on the
 * owning fragment. show() fills the parallel items and actions lists, starts background loads for
 * the user icon and plugin activities, and wires the list and buttons. The shortcut row follows
 * the TPConfig.tapMenuButtonFunctions and plugin package-name arrays. The long-tap and
 * configuration dialogs edit those arrays, save them, and redraw the row from fields kept from the
 * last full setup.
 */
package com.fennoria.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.b.a.a.a.a_2;
import com.b.a.a.a.c_2;
import com.b.a.a.a.e_2;
import com.fennoria.AccountConfig;
import com.fennoria.R;
import com.fennoria.ScreenNameUser;
import com.fennoria.TPAccount;
import com.fennoria.common.ui.view.MyDialogListView;
import com.fennoria.domain.MenuAction;
import com.fennoria.shared_core.TPConfig;
import com.fennoria.core.util.FavLikeSelector;
import com.fennoria.core.util.IconAlertDialogUtil;
import com.fennoria.core.util.IconItem;
import com.fennoria.core.util.IconUtil;
import com.fennoria.shared_core.util.TPImageUtil;
import com.fennoria.core.util.TwiccaUtil;
import com.fennoria.domain.FuncColor;
import com.fennoria.domain.PaneType;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.usecase.BlockUserUseCase;
import com.fennoria.usecase.BrowserUseCase;
import com.fennoria.usecase.DeleteTweetUseCase;
import com.fennoria.usecase.FavoriteUseCase;
import com.fennoria.usecase.ImportDesignUseCase;
import com.fennoria.usecase.ListUseCase;
import com.fennoria.usecase.OpenOfficialAppUseCase;
import com.fennoria.usecase.QuoteUnofficialRTUseCase;
import com.fennoria.usecase.ReplyUseCase;
import com.fennoria.usecase.RetweetUseCase;
import com.fennoria.usecase.SearchAroundTweetsUseCase;
import com.fennoria.usecase.SelectCopyContentUseCase;
import com.fennoria.usecase.ShareTweetUseCase;
import com.fennoria.usecase.ShowColorLabelSettingUseCase;
import com.fennoria.usecase.ShowConversationUseCase;
import com.fennoria.usecase.TranslateUseCase;
import com.fennoria.usecase.TwiccaTweetPluginUseCase;
import com.fennoria.util.AccountDrawableLoadTask;
import com.fennoria.util.TPUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import jp.quasatro.ui.DialogHelper;
import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;
import jp.quasatro.util.TimeLogger;

import twitter4a.Status;
import twitter4a.URLEntity;
import twitter4a.User;

public class ShowStatusClickMenuPresenter {
    /**
     * items and actions are parallel lists: list position i shows items[i] and dispatches
     * actions[i]. Every add to one must be matched by an add to the other, in the same order, or
     * clicks run the wrong action. This includes the plugin rows the background task appends after
     * the list is shown.
     */
    private final ArrayList<IconItem> items = new ArrayList<IconItem>();
    private final ArrayList<MenuAction> actions = new ArrayList<MenuAction>();

    /**
     * Source of the activity, tab account, pane info, strings and dialog closing for every handler
     * in this class.
     */
    private TimelineFragment mFragment = null;

    /**
     * Snapshot of the arguments of the last full setupBottomShortcutButtons call. The no-argument
     * overload and the long-tap menu read these to redraw the row after a configuration change or
     * a cancelled dialog, so show() must have stored them before any button menu runs.
     */
    private View mLayout;
    private Status mData;
    private Status mStatus;
    private User mUser;
    private boolean mIsRetweetable;

    /**
     * Plugin activities from the background query, sorted by display label. The field stays null
     * until that query finishes. The shortcut buttons treat null as not yet checked, and the
     * change-function menu and click handler then offer no plugins.
     */
    private List<ResolveInfo> mResolveInfoList = null;

    /**
     * Adapter over items, created in show(); the plugin task appends rows and refreshes the list
     * only once this is non-null.
     */
    private ArrayAdapter<IconItem> mListAdapter = null;

    /**
     * Only stores the fragment; nothing is built until show() is called.
     */
    public ShowStatusClickMenuPresenter(TimelineFragment fragment) {
        mFragment = fragment;
    }

    private void _prepareTitleArea(final User user, final Activity activity, String screenName, final View layout) {
        // A null user leaves the header as inflated, with no text, no click listeners and no icon
        // load.
        if (user == null) {
            return;
        }
        final TextView titleView = (TextView) layout.findViewById(R.id.title);
        titleView.setText("@" + screenName);
        TPUtil.setTextViewStyleCompat(titleView);

        // One listener serves both the title and the icon: it opens that user's timeline through
        // ShowUserTimelinePresenter, wrapping the user in ScreenNameUser, then closes this dialog.
        View.OnClickListener listener = v -> {
            // ユーザー指定のタイムラインを開く
            ShowUserTimelinePresenter presenter = new ShowUserTimelinePresenter(mFragment);
            presenter.showUserTimeline(new ScreenNameUser(user));
            mFragment.safeCloseCurrentDialog();
        };
        titleView.setOnClickListener(listener);
        ImageView userIconView = (ImageView) layout.findViewById(R.id.userIcon);
        userIconView.setOnClickListener(listener);
        userIconView.setFocusable(false);

        // The icon is fetched from a cache in the background after a 100 ms pause. A null result
        // keeps the layout's default image. Otherwise the drawable is rounded or not according to
        // TPConfig.useRoundedThumbnail before it is set on the UI thread.
        new MyAsyncTask<Void, Void, Drawable>() {
            @Override
            protected Drawable doInBackground(Void... voids) {
                // ユーザーアイコン設定(遅延実行, 100ms)
                SystemClock.sleep(100);

                return TPUtil.getUserIconForMenuFromCache(activity, user);
            }

            @Override
            protected void onPostExecute(Drawable drawable) {
                if (drawable != null) {
                    // set
                    ((ImageView) layout.findViewById(R.id.userIcon))
                            .setImageDrawable(TPImageUtil.getRoundedDrawable(activity, drawable, TPConfig.useRoundedThumbnail));
                }
            }
        }.parallelExecute();
    }

    /**
     * お気に入りに追加アイテムを追加
     *
     * @param data     元ステータス
     * @param status   ターゲットステータス
     * @param activity
     * @param size     アカウント数
     */
    private void addFavoriteMenu(final Status data, final Status status, Activity activity, int size) {
        // The favorited flag of status picks remove or add, but the main click switch adds or
        // removes the favorite on data. In both add branches actions gets exactly one AddFavorite
        // entry, so list positions stay aligned whichever row form is used.
        if (status.isFavorited()) {
            // Remove
            items.add(IconUtil.createIconItem(activity, FavLikeSelector.favOrLike(R.string.menu_remove_favorite_favorite), FavLikeSelector.getRemoveLikeIcon(), FavLikeSelector.getLikeIconColor(FuncColor.twitterActionDelete, true)));
            actions.add(MenuAction.RemoveFavorite);
        } else {
            // Add
            if (size >= 2) {
                // 複数アカウントあり

                // 各アカウントで使える機能を追加
                IconItem.OnIconItemClickListener listener = new IconItem.OnIconItemClickListener() {
                    @Override
                    public void onClickRightIcon(int position) {
                        ShowAccountSelectMenuPresenter.show(mFragment, status, MenuAction.AddFavorite);

                        // ダイアログを閉じる
                        mFragment.safeCloseCurrentDialog();
                    }

                    @Override
                    public void onClickText(int position) {
                        // 現在タブのアカウントで実行
                        new FavoriteUseCase(mFragment).addFavorite(data);

                        // ダイアログを閉じる
                        mFragment.safeCloseCurrentDialog();
                    }
                };
                // With two or more accounts the add row carries a right-hand numbered-list icon.
                // Tapping the icon opens the account chooser for status; tapping the text
                // favorites data with the current tab's account. size is the account count from
                // show(), which counts a null account list as 1.
                items.add(IconUtil.createIconItem(activity, FavLikeSelector.favOrLike(R.string.menu_create_favorite_favorite), FavLikeSelector.getLikeIcon(), FavLikeSelector.getLikeIconColor(FuncColor.twitterAction, true), listener, a_2.NUMBERED_LIST));
            } else {
                // 単一アカウント
                items.add(IconUtil.createIconItem(activity, FavLikeSelector.favOrLike(R.string.menu_create_favorite_favorite), FavLikeSelector.getLikeIcon(), FavLikeSelector.getLikeIconColor(FuncColor.twitterAction, true)));
            }
            actions.add(MenuAction.AddFavorite);
        }
    }

    /**
     * 返信アイテムを追加
     *
     * @param status           元ステータス
     * @param activity
     * @param senderScreenName 送信者@名
     * @param userId           タブのアカウントのユーザーID
     * @param isMyTweetOrRT    true:自分がRT済み
     */
    private void addReplyMenu(Status status, Activity activity,
                              String senderScreenName, long userId,
                              boolean isMyTweetOrRT) {
        // show() passes isRetweetedByMe in as isMyTweetOrRT. A retweet that the tab account has
        // not retweeted gets two rows: Reply naming senderScreenName and ReplyToRTUser naming
        // status.getUser(). For example, sender "a" and status user "b" give "(@a)" and "(@b)"
        // after the reply label. In every other case, and when status.getUser() is null, one plain
        // Reply row is added instead.
        boolean replyToSenderAdded = false;
        if (status.isRetweet() && !isMyTweetOrRT) {
            // RTの場合は、送信者とRTした人への返信アイテムを追加
            User retweetedUser = status.getUser();
            if (retweetedUser != null) {
                // 通常返信
                String title = mFragment.getString(R.string.menu_reply) + "(@" + senderScreenName + ")";
                items.add(IconUtil.createIconItem(activity, title, a_2.REPLY, FuncColor.twitterAction));
                actions.add(MenuAction.Reply);

                // RTした人に返信
                title = mFragment.getString(R.string.menu_reply) + "(@" + retweetedUser.getScreenName() + ")";
                items.add(IconUtil.createIconItem(activity, title, a_2.REPLY, FuncColor.twitterAction));
                actions.add(MenuAction.ReplyToRTUser);

                replyToSenderAdded = true;
            }
        }

        if (!replyToSenderAdded) {
            // 送信者や対象ユーザーへの返信アイテムが追加されなかった場合は、単純返信アイテムを追加
            items.add(IconUtil.createIconItem(activity, R.string.menu_reply, a_2.REPLY, FuncColor.twitterAction));
            actions.add(MenuAction.Reply);
        }
    }

    /**
     * RTアイテムを追加
     *
     * @param data
     * @param userIsProtected 対象ユーザー
     * @param isMyTweetOrRT   true:自分のツイート
     * @param accountsCount   アカウント数
     * @param addRetweetMenu
     */
    private void addRetweetMenu(Status data,
                                User userIsProtected, Activity activity,
                                boolean isMyTweetOrRT, boolean isRetweetedByMe, int accountsCount, boolean addRetweetMenu) {
        // userIsProtected is the status's user. When it is null, neither the retweet nor the quote
        // row appears, though the undo-retweet row below still can. show() sets addRetweetMenu
        // only for a non-null, unprotected user not yet retweeted by the tab account. For example,
        // one's own protected tweet gets no retweet row but still gets the quote row, because
        // isMyTweetOrRT overrides protection.
        if (userIsProtected != null) {
            if (addRetweetMenu) {
                if (accountsCount >= 2) {
                    // 複数アカウントあり

                    // 各アカウントで使える機能を追加
                    IconItem.OnIconItemClickListener listener = new IconItem.OnIconItemClickListener() {
                        @Override
                        public void onClickRightIcon(int position) {
                            ShowAccountSelectMenuPresenter.show(mFragment, data, MenuAction.Retweet);

                            // ダイアログを閉じる
                            mFragment.safeCloseCurrentDialog();
                        }

                        @Override
                        public void onClickText(int position) {
                            // 現在タブのアカウントで実行
                            new RetweetUseCase(mFragment).retweet(data);

                            // ダイアログを閉じる
                            mFragment.safeCloseCurrentDialog();
                        }
                    };
                    items.add(IconUtil.createIconItem(activity, R.string.menu_rt, a_2.RETWEET, FuncColor.twitterAction, listener, a_2.NUMBERED_LIST));
                } else {
                    // 単一アカウント
                    items.add(IconUtil.createIconItem(activity, R.string.menu_rt, a_2.RETWEET, FuncColor.twitterAction));
                }
                actions.add(MenuAction.Retweet);
            }
            if (!userIsProtected.isProtected() || isMyTweetOrRT) {
                // 非鍵の人または自分のツイートの場合のみ引用メニューを追加
                IconItem.OnIconItemClickListener listener = new IconItem.OnIconItemClickListener() {
                    @Override
                    public void onClickRightIcon(int position) {
                        showUnofficialRetweetMenu(data, userIsProtected);

                        // ダイアログを閉じる
                        mFragment.safeCloseCurrentDialog();
                    }

                    @Override
                    public void onClickText(int position) {
                        // 引用ツイートまたは非公式RT
                        new QuoteUnofficialRTUseCase(mFragment).quoteTweetOrUnofficialRetweet(data, userIsProtected);

                        // ダイアログを閉じる
                        mFragment.safeCloseCurrentDialog();
                    }
                };
                items.add(IconUtil.createIconItem(activity, R.string.menu_quote_tweet, a_2.RETWEET, FuncColor.twitterAction, listener, a_2.NUMBERED_LIST));
                actions.add(MenuAction.QUOTE_TWEET);
            }
        }

        // Undo-retweet does not depend on the user checks above, so it is offered for any status
        // the tab account has retweeted, even when the user is null.
        if (isRetweetedByMe) {
            items.add(IconUtil.createIconItem(activity, R.string.menu_remove_rt, a_2.RETWEET, FuncColor.twitterActionDelete));
            actions.add(MenuAction.RemoveRetweet);
        }
    }

    /**
     * Twicca連携メニューを追加
     *
     * @param data
     * @param status
     * @param user
     * @param activity
     * @param layout
     * @param isRetweetable true:RT可能 false:RT不可
     * @return Twiccaプラグイン項目の開始位置
     */
    private int prepareTwiccaPluginMenu(final Status data, final Status status, final User user, final Activity activity, final View layout, final boolean isRetweetable) {
        // Returns items.size() at call time, which is where the plugin rows will start once
        // appended. show() calls this after adding all its other rows, so a click maps to plugin
        // which minus this index. For example, with 20 rows present, position 21 is the second
        // plugin. For a null or protected user no query runs, and mResolveInfoList stays null.
        final int twiccaPluginStartIndex = items.size();

        // 鍵の人のツイートでは表示しない
        if (user == null || user.isProtected()) {
            return twiccaPluginStartIndex;
        }

        // In the background, after a 300 ms pause, this lists every activity that answers the
        // plugin intent action, sorts them by label, and loads one icon each, so drawableList[i]
        // matches entry i. With no matches drawableList stays null. The UI-side loop then runs
        // zero times and never reads it.
        new MyAsyncTask<Void, Void, ArrayList<Drawable>>() {
            @Override
            protected ArrayList<Drawable> doInBackground(Void... params) {
                // Twicca連携遅延実行（300ms）
                SystemClock.sleep(300);

                final PackageManager pm = activity.getPackageManager();
                Intent intent = new Intent("jp.r246.twicca.ACTION_SHOW_TWEET");
                List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                // アイコンを取得
                ArrayList<Drawable> drawableList = null;
                if (resolveInfoList.size() > 0) {
                    Collections.sort(resolveInfoList, new ResolveInfo.DisplayNameComparator(pm));
                    drawableList = new ArrayList<Drawable>(resolveInfoList.size());
                    for (ResolveInfo resolveInfo : resolveInfoList) {
                        drawableList.add(TwiccaUtil.getTwiccaPluginIconDrawable(activity, pm, resolveInfo));
                    }
                }
                // Stored in the field so that button setup, the change-function menu and the list
                // click handler can resolve plugin positions and package names once the query is
                // done.
                mResolveInfoList = resolveInfoList;
                return drawableList;
            }

            @Override
            protected void onPostExecute(ArrayList<Drawable> drawableList) {
                // If the adapter does not exist yet, no plugin rows are added at all; the 300 ms
                // pause before the query gives show() time to create it. The rows are appended to
                // the shared items and actions lists, after twiccaPluginStartIndex, with one
                // TwiccaPlugin action per plugin.
                if (mListAdapter != null) {
                    // メニュー表示済みの場合は、プラグイン項目を追加して更新する
                    PackageManager pm = activity.getPackageManager();
                    for (int i = 0; i < mResolveInfoList.size(); ++i) {
                        ResolveInfo resolveInfo = mResolveInfoList.get(i);
                        // メニュー取得
                        CharSequence menuCaption = resolveInfo.loadLabel(pm) ;
                        items.add(new IconItem(menuCaption.toString(), drawableList.get(i)));
                        actions.add(MenuAction.TwiccaPlugin);
                    }
                    mListAdapter.notifyDataSetChanged();
                }

                // ボタンのセットアップも
                long userIdInTab = mFragment.getTabAccountUserId();
                boolean isRetweetedByMe = TPUtil.isRetweetedByMe(data, userIdInTab);

                FragmentActivity activity = mFragment.getActivity();
                for (int i = 0; i< buttonIds.length; ++i) {
                    int function = TPConfig.tapMenuButtonFunctions[i];
                    // 6: Twiccaプラグイン
                    if (function == 6) {
                        View button = layout.findViewById(buttonIds[i]);
                        setupBottomShortcutButton(i, data, status, user, activity, function, (ImageButton) button, isRetweetable, isRetweetedByMe);
                    }
                }
            }
        }.parallelExecute();

        return twiccaPluginStartIndex;
    }

    private void setupBottomShortcutButton(final int buttonIndex, final Status data, final Status status, final User user, final Context context, int function, final ImageButton button, final boolean isRetweetable, final boolean isRetweetedByMe) {
        // The function code comes from TPConfig.tapMenuButtonFunctions: 1 reply, 2 retweet, 3
        // favorite, 4 conversation, 5 browser, 6 plugin, 7 copy, 8 share, 9 translate. Each case
        // sets a size-32 icon, a content description and a click handler that runs the use case
        // and closes the dialog. The long-tap menu reuses that description and drawable as row
        // text and icon. A code outside 1–9 leaves the button's previous icon and handler
        // untouched.
        switch (function) {
            case 1:
                // 返信
                button.setImageDrawable(IconUtil.createIconicFontDrawable(context, a_2.REPLY, 32, FuncColor.twitterAction));
                button.setContentDescription(mFragment.getString(R.string.menu_reply));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new ReplyUseCase(mFragment).replyAll(status, user);
                        mFragment.safeCloseCurrentDialog();
                    }
                });
                break;
            case 2:
                // RT
                if (isRetweetable) {
                    button.setContentDescription(mFragment.getString(R.string.menu_rt));
                    button.setImageDrawable(IconUtil.createIconicFontDrawable(context, a_2.RETWEET, 32, FuncColor.twitterAction));
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new RetweetUseCase(mFragment).retweet(status);
                            mFragment.safeCloseCurrentDialog();
                        }
                    });
                } else {
                    // If already retweeted, the button becomes undo-retweet and acts on data.
                    // Otherwise it shows a grey icon, and its click listener is cleared in this
                    // branch.
                    boolean isRetweetedByMeOnListener = isRetweetedByMe;
                    if (isRetweetedByMeOnListener) {
                        button.setContentDescription(mFragment.getString(R.string.menu_remove_rt));
                        button.setImageDrawable(IconUtil.createIconicFontDrawable(context, a_2.RETWEET, 32, FuncColor.twitterActionDelete));
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new RetweetUseCase(mFragment).removeRetweet(data);
                                mFragment.safeCloseCurrentDialog();
                            }
                        });
                    } else {
                        button.setContentDescription(mFragment.getString(R.string.menu_rt));
                        button.setImageDrawable(IconUtil.createIconicFontDrawable(context, a_2.RETWEET, 32, 0xFF606060));
                        button.setOnClickListener(null);
                    }
                }
                break;
            case 3:
                // お気に入り
                if (!status.isFavorited()) {
                    // 「お気に入りに追加」
                    button.setImageDrawable(IconUtil.createIconicFontDrawable(context, FavLikeSelector.getLikeIcon(), 32, FavLikeSelector.getLikeIconColor(FuncColor.twitterAction, true)));
                    button.setContentDescription(mFragment.getString(FavLikeSelector.favOrLike(R.string.menu_create_favorite_favorite)));
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new FavoriteUseCase(mFragment).addFavorite(data);
                            mFragment.safeCloseCurrentDialog();
                        }
                    });
                } else {
                    // 「お気に入りから削除」
                    button.setImageDrawable(IconUtil.createIconicFontDrawable(context, FavLikeSelector.getRemoveLikeIcon(), 32, FavLikeSelector.getLikeIconColor(FuncColor.twitterActionDelete, true)));
                    button.setContentDescription(mFragment.getString(FavLikeSelector.favOrLike(R.string.menu_remove_favorite_favorite)));
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new FavoriteUseCase(mFragment).removeFavorite(data);
                            mFragment.safeCloseCurrentDialog();
                        }
                    });
                }
                break;
            case 4:
                // 会話
                button.setImageDrawable(IconUtil.createIconicFontDrawable(context, a_2.CHAT, 32, FuncColor.view));
                button.setContentDescription(mFragment.getString(R.string.menu_show_conversation));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new ShowConversationUseCase(mFragment).showConversation(status);
                        mFragment.safeCloseCurrentDialog();
                    }
                });
                break;
            case 5:
                // ブラウザで開く
                button.setImageDrawable(IconUtil.createIconicFontDrawable(context, a_2.GLOBE, 32, FuncColor.share));
                button.setContentDescription(mFragment.getString(R.string.browser_open_browser_button));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new BrowserUseCase(mFragment).openStatusByBrowser(status);
                        mFragment.safeCloseCurrentDialog();
                    }
                });
                break;
            case 6:
                // Twiccaプラグイン: インストールされているかチェック
                String packageName = TPConfig.tapMenuButtonTwiccaPluginPackageNames[buttonIndex];
                boolean pluginFound = false;
                if (mResolveInfoList != null) {
                    for (final ResolveInfo resolveInfo : mResolveInfoList) {
                        if (resolveInfo.activityInfo.applicationInfo.packageName.equals(packageName)) {
                            // インストールされている場合は、アイコンを取得して反映する
                            Activity activity = mFragment.getActivity();
                            PackageManager pm = activity.getPackageManager();
                            Drawable menuIcon = TwiccaUtil.getTwiccaPluginIconDrawable(activity, pm, resolveInfo);
                            // Visibility is forced back on because an earlier pass, run before the
                            // plugin query finished, may have left this button invisible.
                            button.setVisibility(View.VISIBLE);
                            button.setImageDrawable(menuIcon);
                            button.setContentDescription(resolveInfo.loadLabel(pm).toString());
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    new TwiccaTweetPluginUseCase(mFragment).showTwiccaPlugin(resolveInfo, user, status);
                                    mFragment.safeCloseCurrentDialog();
                                }
                            });

                            pluginFound = true;
                            break;
                        }
                    }
                }
                if (!pluginFound) {
                    // インストールされていない（もしくは未だチェックが終わっていない）
                    if (mResolveInfoList == null) {
                        // 未チェック
                        button.setVisibility(View.INVISIBLE);
                    } else {
                        // チェック済みのリストに無いのでインストールされていない
                        button.setVisibility(View.VISIBLE);
                        // The query has finished without a match, so the button stays visible as a
                        // help icon with its click handler cleared.
                        button.setImageDrawable(IconUtil.createIconicFontDrawable(context, a_2.HELP, 32, FuncColor.share));
                        button.setOnClickListener(null);
                    }
                    // Set in both not-found states, so the long-tap menu row built from this
                    // button reads as not found.
                    button.setContentDescription(mFragment.getString(R.string.twicca_plugin_not_found));
                }
                break;
            case 7:
                // コピー
                button.setImageDrawable(IconUtil.createIconicFontDrawable(context, c_2.COPY, 32, FuncColor.config));
                button.setContentDescription(mFragment.getString(R.string.menu_copy));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new SelectCopyContentUseCase(mFragment).selectCopyContent(status, user);
                        mFragment.safeCloseCurrentDialog();
                    }
                });
                break;
            case 8:
                // 共有
                button.setImageDrawable(IconUtil.createIconicFontDrawable(context, a_2.SHARE, 32, FuncColor.share));
                button.setContentDescription(mFragment.getString(R.string.menu_share_tweet));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new ShareTweetUseCase(mFragment).share(status);
                        mFragment.safeCloseCurrentDialog();
                    }
                });
                break;
            case 9:
                // 翻訳
                button.setImageResource(R.drawable.ic_g_translate_4285f4_36dp);
                button.setContentDescription(mFragment.getString(R.string.menu_translate));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new TranslateUseCase(mFragment).translateWithConfirm(status);
                        mFragment.safeCloseCurrentDialog();
                    }
                });
                break;
        }

        // Every configured button, whatever its code, opens the long-tap menu. Returning true
        // consumes the long press, so no ordinary click follows it.
        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showButtonLongTapMenu(button, buttonIndex, function);
                return true;
            }
        });
    }

    private void setupBottomShortcutButtons() {
        // Rebuilds the row from the stored snapshot. It is called after each saved configuration
        // change and from the config dialogs' cancel listeners, so it relies on a prior full setup
        // from show().
        setupBottomShortcutButtons(mLayout, mData, mStatus, mUser, mIsRetweetable);
    }

    private void setupBottomShortcutButtons(final View layout, final Status data, final Status status, final User user, final boolean isRetweetable) {

        // 各ボタンのイベントハンドラ実行時に再度セットアップするので、パラメータを保持しておく
        mLayout = layout;
        mData = data;
        mStatus = status;
        mUser = user;
        mIsRetweetable = isRetweetable;

        // isRetweetedByMe is worked out once, from data and the tab account id, and shared by all
        // seven buttons.
        long userIdInTab = mFragment.getTabAccountUserId();
        boolean isRetweetedByMe = TPUtil.isRetweetedByMe(data, userIdInTab);

        FragmentActivity activity = mFragment.getActivity();
        for (int i = 0; i< buttonIds.length; ++i) {
            // Position i reads slot i of the configuration. Code 0 hides the button as GONE, which
            // the highlight pass also skips; any other code makes it visible and configures it.
            int function = TPConfig.tapMenuButtonFunctions[i];
            View view = layout.findViewById(buttonIds[i]);
            // 0: 機能なし
            if (function == 0) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
                setupBottomShortcutButton(i, data, status, user, activity, function, (ImageButton)view, isRetweetable, isRetweetedByMe);
            }
            // Resetting the background here is what removes the grey highlight from
            // tapMenuConfig_setFunctionButtonActionTarget, which is why every config dialog's
            // cancel path calls back into this setup.
            view.setBackgroundResource(R.drawable.toolbar_button_bg);
        }
    }

    private void showButtonLongTapMenu(final ImageButton button, final int buttonIndex, final int function) {
        // ダイアログを出す
        final FragmentActivity activity = mFragment.getActivity();

        // 変更対象ボタンを強調表示する
        tapMenuConfig_setFunctionButtonActionTarget(buttonIndex);

        DialogHelper.Builder builder = new DialogHelper.Builder(activity);

        // Local items and runnables are parallel: dialog row which runs runnables[which], so each
        // row added must add exactly one runnable. The final row always opens the configuration
        // menu for this button.
        final ArrayList<IconItem> items = new ArrayList<IconItem>();
        final ArrayList<Runnable> runnables = new ArrayList<Runnable>();
        final ArrayAdapter<IconItem> adapter = IconAlertDialogUtil.createAdapter(activity, items);

        boolean showAccounts = true;
        switch (function) {
            // Applies to every function other than 2 and 3: a single row copies the button's
            // description and drawable, and performClick() runs whatever handler setup attached,
            // including a null handler for an unavailable button.
            default:
                // デフォルトアカウントで実行
                items.add(new IconItem(button.getContentDescription(), button.getDrawable()));
                runnables.add(new Runnable() {
                    @Override
                    public void run() {
                        // 単に押してもらう
                        button.performClick();
                        mFragment.safeCloseCurrentDialog();
                    }
                });
                showAccounts = false;
                break;
            case 2:
                // A retweet button that cannot retweet offers one row only if the tab account has
                // already retweeted, and that row clicks the button's undo handler. Otherwise the
                // dialog holds only the configuration row. When retweeting is possible,
                // showAccounts stays true and per-account rows follow.
                if (!mIsRetweetable) {
                    MyLog.d("RT無効");

                    // RT済みの場合はRT解除の選択だけ見せる
                    long userIdInTab = mFragment.getTabAccountUserId();
                    boolean isRetweetedByMe = TPUtil.isRetweetedByMe(mData, userIdInTab);
                    if (isRetweetedByMe) {
                        items.add(new IconItem(button.getContentDescription(), button.getDrawable()));
                        runnables.add(new Runnable() {
                            @Override
                            public void run() {
                                // 単に押してもらう
                                button.performClick();
                                mFragment.safeCloseCurrentDialog();
                            }
                        });
                    }
                    showAccounts = false;
                }
                break;
            case 3:
                // お気に入り済みの場合
                if (mStatus.isFavorited()) {
                    items.add(new IconItem(button.getContentDescription(), button.getDrawable()));
                    runnables.add(new Runnable() {
                        @Override
                        public void run() {
                            // 単に押してもらう
                            button.performClick();
                            mFragment.safeCloseCurrentDialog();
                        }
                    });
                    showAccounts = false;
                }
                break;
        }

        // Account rows are the first ones added, so row i belongs to loginAccounts[i]; the icon
        // task below relies on that order to set items[i]. Each row starts the retweet or favorite
        // on mStatus with that account and redraws the shortcut row. It makes no
        // safeCloseCurrentDialog call.
        if (showAccounts) {
            // その他の場合は各アカウントで実行できるように複数のアイテムを追加
            List<TPAccount> loginAccounts = AccountConfig.getAccountsShared(activity);
            for (final TPAccount loginAccount : loginAccounts) {
                items.add(new IconItem("@" + loginAccount.screenName, button.getDrawable()));
                runnables.add(new Runnable() {
                    @Override
                    public void run() {
                        // 指定アカウントで実行 and ボタンを更新する
                        switch (function) {
                            case 2:
                                new RetweetUseCase(mFragment).startRetweet(mStatus, loginAccount);
                                setupBottomShortcutButtons();
                                break;
                            case 3:
                                new FavoriteUseCase(mFragment).startAddFavorite(mStatus, loginAccount);
                                setupBottomShortcutButtons();
                                break;
                        }
                    }
                });
            }
            // Until account icons load, each row shows the button's own drawable; 32 is the size
            // given to the loader. Icons are looked up by userId, so an account missing from the
            // map gets a null drawable.
            AccountDrawableLoadTask task = new AccountDrawableLoadTask(activity, loginAccounts, 32) {
                @Override
                protected void onPostExecute(final List<TPAccount> loginAccounts, HashMap<Long, Drawable> icons) {
                    // アイコン更新
                    for (int i = 0; i < loginAccounts.size(); ++i) {
                        items.get(i).setDrawable(icons.get(loginAccounts.get(i).userId));
                    }
                    adapter.notifyDataSetChanged();
                }
            };
            task.parallelExecute();

            // Only the per-account form gets a title, which is the button's content description.
            builder.setTitle(button.getContentDescription());
        }

        // ボタン設定メニューを追加
        items.add(IconUtil.createIconItem(activity, R.string.config_tap_menu_title, a_2.COG, FuncColor.config));
        runnables.add(new Runnable() {
            @Override
            public void run() {
                showTapMenuConfigMenu(buttonIndex);
            }
        });

        // ダイアログを表示
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
                // Valid only while runnables has the same length and order as items.
                runnables.get(which).run();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                // メニューがキャンセルされたらボタンを再セットアップ（色を元に戻す）
                setupBottomShortcutButtons();
            }
        });
        DialogHelper dialog = builder.create();
        dialog.show();
    }

    /**
     * Edits the shortcut row for the chosen position, using the count from
     * TPConfig.TapMenuUtil.getAssignedCount(). Add appears below 7, the number of button slots.
     * Remove and move left/right appear from 2 upward. Change-function is always present. For
     * example, a count of 7 gives remove, left, right and change, while a count of 1 gives only
     * add and change.
     */
    private void showTapMenuConfigMenu(final int buttonIndex) {
        // ダイアログを出す
        final FragmentActivity activity = mFragment.getActivity();

        // 変更対象ボタンを強調表示する
        tapMenuConfig_setFunctionButtonActionTarget(buttonIndex);

        DialogHelper.Builder builder = new DialogHelper.Builder(activity);
        builder.setTitle(R.string.config_tap_menu_title);

        final ArrayList<IconItem> items = new ArrayList<IconItem>();
        final ArrayList<Runnable> runnables = new ArrayList<Runnable>();
        final ArrayAdapter<IconItem> adapter = IconAlertDialogUtil.createAdapter(activity, items);

        int assignedCount = TPConfig.TapMenuUtil.getAssignedCount();
        if (assignedCount < 7) {
            // 項目数に余裕があるので項目追加を選択可能
            items.add(IconUtil.createIconItem(activity, R.string.config_tap_menu_add, a_2.CIRCLED_PLUS, FuncColor.config));
            runnables.add(new Runnable() {
                @Override
                public void run() {
                    tapMenuConfig_addFunction();
                }
            });
        }
        if (assignedCount >= 2) {
            // 2項目以上あれば以下の機能が使用可能

            items.add(IconUtil.createIconItem(activity, R.string.config_tap_menu_remove, a_2.TRASH, FuncColor.twitterActionDelete));
            runnables.add(new Runnable() {
                @Override
                public void run() {
                    tapMenuConfig_removeFunction(buttonIndex);
                }
            });

            items.add(IconUtil.createIconItem(activity, R.string.config_tap_menu_move_to_left, a_2.LEFT, FuncColor.config));
            runnables.add(new Runnable() {
                @Override
                public void run() {
                    tapMenuConfig_moveFunction(buttonIndex, true);
                }
            });
            items.add(IconUtil.createIconItem(activity, R.string.config_tap_menu_move_to_right, a_2.RIGHT, FuncColor.config));
            runnables.add(new Runnable() {
                @Override
                public void run() {
                    tapMenuConfig_moveFunction(buttonIndex, false);
                }
            });
        }
        // 機能の変更は常に可
        items.add(IconUtil.createIconItem(activity, R.string.config_tap_menu_change_function, a_2.LIST, FuncColor.config));
        runnables.add(new Runnable() {
            @Override
            public void run() {
                tapMenuConfig_showChangeFunctionMenu(buttonIndex, true);
            }
        });

        // ダイアログを表示
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
                runnables.get(which).run();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                // メニューがキャンセルされたらボタンを再セットアップ（色を元に戻す）
                setupBottomShortcutButtons();
            }
        });
        DialogHelper dialog = builder.create();
        dialog.show();
    }

    /**
     * When given a retweet, both choices act on the original status. Row 0 starts a quote tweet
     * and row 1 an unofficial retweet, both with user. A null user builds no rows, and no dialog
     * is shown.
     */
    private void showUnofficialRetweetMenu(Status status,
                                           User user) {
        // ダイアログに表示用のアイテムを設定
        FragmentActivity activity = mFragment.getActivity();
        DialogHelper.Builder builder = new DialogHelper.Builder(activity);
        builder.setTitle(R.string.menu_quote_tweet);
        builder.setIcon(IconUtil.createIconicFontDrawable(activity, a_2.RETWEET, 32, FuncColor.config));

        ArrayList<IconItem> items = new ArrayList<IconItem>();
        if (status.isRetweet()) {
            // リツイートの場合は、もとツイートオブジェクトに対して実行
            status = status.getRetweetedStatus();
        }
        final Status replyTargetStatus = status;
        if (user != null) {
            items.add(IconUtil.createIconItem(activity, R.string.menu_tweet_with_comment, a_2.COMMENT, FuncColor.twitterAction));
            items.add(IconUtil.createIconItem(activity, R.string.menu_unofficial_retweet, a_2.QUOTE, FuncColor.twitterAction));

            final User replyTargetUser = user;
            builder.setAdapter(IconAlertDialogUtil.createAdapter(activity, items), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            // 引用ツイート
                            new QuoteUnofficialRTUseCase(mFragment).quoteTweet(replyTargetStatus, replyTargetUser);
                            break;
                        case 1:
                            // 非公式RT
                            new QuoteUnofficialRTUseCase(mFragment).unofficialRetweet(replyTargetStatus, replyTargetUser);
                            break;
                    }
                }
            });
            DialogHelper dialog = builder.create();
            // A BadTokenException, which the window manager throws when the dialog's window token
            // is no longer valid, is logged instead of propagating.
            try {
                dialog.show();
            } catch (WindowManager.BadTokenException e) {
                MyLog.e(e);
            }
        }
    }

    private void tapMenuConfig_addFunction() {
        // A new function goes into slot assignedCount, the first one after the assigned slots; for
        // example, a count of 3 fills index 3 (button4). The change menu opens with
        // convertToTarget false, which only switches its title to the add wording.
        int assignedCount = TPConfig.TapMenuUtil.getAssignedCount();
        if (assignedCount < 7) {
            // 項目数に余裕があるのでボタンの割り当てを行う
            tapMenuConfig_showChangeFunctionMenu(assignedCount, false);
        }
    }

    private void tapMenuConfig_moveFunction(int buttonIndex, boolean moveLeft) {
        // Moves by one swap with the neighbour, wrapping over the first assignedCount slots, then
        // saves and redraws. With four assigned, left at 2 swaps 1 and 2, and right at 1 swaps 1
        // and 2. A wrap swaps the two end slots rather than rotating, so moving A left in
        // [A,B,C,D] gives [D,B,C,A]. Moving D right gives the same result.
        int assignedCount = TPConfig.TapMenuUtil.getAssignedCount();
        if (assignedCount <= 1) {
            // 2項目以上なければ実行不可
            return;
        }

        // 2項目以上あれば下記が動作可能
        if (moveLeft) {
            // 左へ移動
            if (buttonIndex == 0) {
                // 最左→最右移動
                tapMenuConfig_swapFunctionButton(0, assignedCount - 1);
            } else {
                // 左と交換
                tapMenuConfig_swapFunctionButton(buttonIndex - 1, buttonIndex);
            }
        } else {
            // 右へ移動
            if (buttonIndex == assignedCount - 1) {
                // 最右→最左移動
                // 最左を最右と交換
                tapMenuConfig_swapFunctionButton(0, assignedCount - 1);
            } else {
                // 右と交換
                tapMenuConfig_swapFunctionButton(buttonIndex, buttonIndex + 1);
            }
        }

        TPConfig.save(mFragment.getActivity());
        setupBottomShortcutButtons();
    }

    private void tapMenuConfig_removeFunction(int buttonIndex) {
        // Shifts later functions, with their package names, one slot left, then sets the last
        // assigned slot to 0 (none) with no package. For example, removing index 1 from [1,2,3,4]
        // copies 3 into 1 and 4 into 2, giving [1,3,4,4], and then [1,3,4,0]. Removing the last
        // slot skips the loop. With one or no function left, nothing is removed.
        int assignedCount = TPConfig.TapMenuUtil.getAssignedCount();
        if (assignedCount <= 1) {
            // 2項目以上なければ実行不可
            return;
        }

        // 2項目以上あれば下記が動作可能

        // 指定項目を削除して後ろの項目を詰めて最後に「なし」を設定
        if (buttonIndex != assignedCount - 1) {
            // 削除項目が末尾の場合は何もせずに最後の項目の「なし」設定のみ行えばよい
            for (int i = buttonIndex; i < assignedCount - 1; ++i) {
                TPConfig.tapMenuButtonFunctions[i] = TPConfig.tapMenuButtonFunctions[i + 1];
                TPConfig.tapMenuButtonTwiccaPluginPackageNames[i] = TPConfig.tapMenuButtonTwiccaPluginPackageNames[i + 1];
            }
        }
        TPConfig.tapMenuButtonFunctions[assignedCount - 1] = 0;
        TPConfig.tapMenuButtonTwiccaPluginPackageNames[assignedCount - 1] = null;

        TPConfig.save(mFragment.getActivity());
        setupBottomShortcutButtons();
    }

    /**
     * Index i here is the same index into TPConfig.tapMenuButtonFunctions and
     * tapMenuButtonTwiccaPluginPackageNames. The seven slots match the limit of 7 checked before a
     * function is added.
     */
    private final int[] buttonIds = new int[]{
            R.id.button1,
            R.id.button2,
            R.id.button3,
            R.id.button4,
            R.id.button5,
            R.id.button6,
            R.id.button7,
    };

    private void tapMenuConfig_setFunctionButtonActionTarget(int buttonIndex) {
        // 変更対象ボタンの背景を色つきに変更する
        if (buttonIndex != -1) {
            for (int i = 0; i < buttonIds.length; ++i) {
                View button = mLayout.findViewById(buttonIds[i]);
                if (button.getVisibility() == View.GONE) {
                    continue;
                }

                if (i == buttonIndex) {
                    button.setBackgroundColor(0xFF606060);
                }
            }
        }
    }

    private void tapMenuConfig_showChangeFunctionMenu(final int buttonIndex, boolean convertToTarget) {
        // ダイアログを出す
        final Activity activity = mFragment.getActivity();

        DialogHelper.Builder builder = new DialogHelper.Builder(activity);
        // The title depends on the flag; choosing a row behaves the same in add and change modes,
        // always writing slot buttonIndex.
        builder.setTitle(convertToTarget ? R.string.config_tap_menu_change_function : R.string.config_tap_menu_add);

        final ArrayList<IconItem> items = new ArrayList<IconItem>();
        // Parallel to items, holding the function code each row assigns. Code 6 is reachable only
        // through a plugin row, because a plugin button also needs a package name.
        final ArrayList<Integer> actions = new ArrayList<Integer>();

        // 基本機能を追加
        items.add(IconUtil.createIconItem(activity, R.string.menu_reply, a_2.REPLY, FuncColor.twitterAction));
        actions.add(1);

        items.add(IconUtil.createIconItem(activity, R.string.menu_rt, a_2.RETWEET, FuncColor.twitterAction));
        actions.add(2);

        items.add(IconUtil.createIconItem(activity, FavLikeSelector.favOrLike(R.string.menu_create_favorite_favorite), FavLikeSelector.getLikeIcon(), FavLikeSelector.getLikeIconColor(FuncColor.twitterAction, true)));
        actions.add(3);

        items.add(IconUtil.createIconItem(activity, R.string.menu_show_conversation, a_2.CHAT, FuncColor.view));
        actions.add(4);

        items.add(IconUtil.createIconItem(activity, R.string.browser_open_browser_button, a_2.GLOBE, FuncColor.share));
        actions.add(5);

        items.add(IconUtil.createIconItem(activity, R.string.menu_copy, c_2.COPY, FuncColor.config));
        actions.add(7);

        items.add(IconUtil.createIconItem(activity, R.string.menu_share_tweet, a_2.SHARE, FuncColor.share));
        actions.add(8);

        items.add(IconUtil.createIconItem(activity, R.string.menu_translate, R.drawable.ic_g_translate_4285f4_36dp));
        actions.add(9);

        // Twiccaプラグイン連携
        int twiccaPluginStartIndex = actions.size();
        PackageManager pm = activity.getPackageManager();
        if (mResolveInfoList != null && mResolveInfoList.size() > 0) {
            for (ResolveInfo resolveInfo : mResolveInfoList) {
                // メニュー追加
                Drawable menuIcon = TwiccaUtil.getTwiccaPluginIconDrawable(activity, pm, resolveInfo);
                CharSequence menuName = resolveInfo.loadLabel(pm);
                items.add(new IconItem(menuName.toString(), menuIcon));
                actions.add(6);
            }
        }

        // ダイアログを表示
        builder.setAdapter(IconAlertDialogUtil.createAdapter(activity, items), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int function = actions.get(which);
                // The code is written straight into the shared configuration array, then saved and
                // redrawn.
                TPConfig.tapMenuButtonFunctions[buttonIndex] = function;
                if (function == 6) {
                    int inPluginIndex = which - twiccaPluginStartIndex;
                    // Twiccaプラグイン連携のボタンはプラグイン指定が必要
                    TPConfig.tapMenuButtonTwiccaPluginPackageNames[buttonIndex] =
                            mResolveInfoList.get(inPluginIndex)
                                            .activityInfo.applicationInfo.packageName;
                } else {
                    // Twiccaプラグイン以外なのでクリア
                    TPConfig.tapMenuButtonTwiccaPluginPackageNames[buttonIndex] = null;
                }

                TPConfig.save(mFragment.getActivity());
                setupBottomShortcutButtons();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                // メニューがキャンセルされたらボタンを再セットアップ（色を元に戻す）
                setupBottomShortcutButtons();
            }
        });
        DialogHelper dialog = builder.create();
        dialog.show();
    }

    /**
     * ボタンの交換
     */
    private void tapMenuConfig_swapFunctionButton(int a, int b) {
        // Swaps the function code and the package name together, so a plugin slot keeps its
        // package when moved. Does not save; callers save and redraw.
        int tmpFunction = TPConfig.tapMenuButtonFunctions[a];
        String tmpPackageName = TPConfig.tapMenuButtonTwiccaPluginPackageNames[a];

        TPConfig.tapMenuButtonFunctions[a] = TPConfig.tapMenuButtonFunctions[b];
        TPConfig.tapMenuButtonTwiccaPluginPackageNames[a] = TPConfig.tapMenuButtonTwiccaPluginPackageNames[b];

        TPConfig.tapMenuButtonFunctions[b] = tmpFunction;
        TPConfig.tapMenuButtonTwiccaPluginPackageNames[b] = tmpPackageName;
    }

    public void show(final Status data, final Status status, final User user) {
        // Records named checkpoints while the menu is built; only the timing is recorded here.
        TimeLogger at = new TimeLogger();

        // data is the original status and status the target, per the helper javadocs. Rows below
        // read one and act on the other as each call shows. Order matters: rows are added in
        // display order, prepareTwiccaPluginMenu must follow every other row, and mListAdapter
        // must exist before the plugin task posts.
        final FragmentActivity activity = mFragment.getActivity();
        // A null user gives an empty sender name. The header then stays unfilled, and the retweet,
        // quote and color-label rows are skipped.
        final String senderScreenName = (user == null) ? "" : user.getScreenName();

        DialogHelper.Builder builder = new DialogHelper.Builder(activity);
        at.add("before inflate");

        LayoutInflater inflater = (LayoutInflater) mFragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.dialog_timeline_click_menu, null);
        at.add("inflated");

        // 選択ツイートのユーザー情報を上部に表示する
        _prepareTitleArea(user, activity, senderScreenName, layout);

        long userIdInTab = mFragment.getTabAccountUserId();

        // 自分のツイートか判定
        boolean isMyTweet = false;
        // isMyTweet compares the user's id with the tab account id. Any exception is logged and
        // leaves it false, which hides Delete and drops the protected-quote override.
        try {
            if (user != null && user.getId() == userIdInTab) {
                isMyTweet = true;
            }
        } catch (Exception e) {
            MyLog.e(e);
        }

        // RT済みのツイートか判定
        boolean isRetweetedByMe = TPUtil.isRetweetedByMe(data, userIdInTab);

        // 返信アイテムを追加
        addReplyMenu(data, activity, senderScreenName, userIdInTab, isRetweetedByMe);

        List<TPAccount> accounts = AccountConfig.getAccountsShared(activity);
        // A null account list counts as one account, which keeps the favorite and retweet rows in
        // their single-account form.
        int size = (accounts != null ? accounts.size() : 1);

        // The same flag is also passed to the shortcut buttons as isRetweetable and to the plugin
        // task, so the list row and the retweet button agree.
        boolean addRetweetMenu = false;
        if (user != null) {
            if (!isRetweetedByMe) {
                if (!user.isProtected()) {
                    // 非鍵アカウント
                    addRetweetMenu = true;
                }
            }
        }

        addRetweetMenu(status, user, activity, isMyTweet, isRetweetedByMe, size, addRetweetMenu);

        addFavoriteMenu(data, status, activity, size);

        // Both labels map to the same ShowConversation action; only the wording depends on whether
        // status has an in-reply-to id.
        if (status.getInReplyToStatusId() > 0) {
            // 返信IDがあるので会話元ツイートを表示
            items.add(IconUtil.createIconItem(activity, R.string.menu_show_conversation, a_2.CHAT, FuncColor.view));
        } else {
            // 返信IDがない場合は、会話を検索
            items.add(IconUtil.createIconItem(activity, R.string.menu_search_conversation, a_2.CHAT, FuncColor.view));
        }
        actions.add(MenuAction.ShowConversation);

        if (data.getUser() != null) {
            // 対象ツイートのユーザー情報があるので周辺のツイートを検索
            // MyTweet画面はRT以外自分のツイートなので表示しない
            if (mFragment.mPaneInfo.type != PaneType.MYTWEET || data.isRetweet()) {
                items.add(IconUtil.createIconItem(activity, R.string.menu_search_around_tweets, a_2.SEARCH, FuncColor.view));
                actions.add(MenuAction.SearchAroundTweets);
            }
        }

        // The retweet count is read from data, while the favorite count is read from status.
        if (data.getRetweetCount() > 0) {
            items.add(IconUtil.createIconItem(activity, R.string.menu_show_rt_users, a_2.RETWEET, FuncColor.view));
            actions.add(MenuAction.ShowRtUsers);
        }

        if (status.getFavoriteCount() > 0) {
            items.add(IconUtil.createIconItem(activity, FavLikeSelector.favOrLike(R.string.menu_show_favorite_users_favorite), FavLikeSelector.getLikeIcon(), FavLikeSelector.getLikeIconColor(FuncColor.view, true)));
            actions.add(MenuAction.ShowFavoritedUsers);
        }

        at.add("before addUserItems");
        // ListItemClickMenuManager appends user, media and hashtag rows to the same parallel
        // lists. It later gets the first chance at each click through treatMenu.
        final ListItemClickMenuManager menuManager = new ListItemClickMenuManager(mFragment);
        menuManager.addUserItems(activity, items, actions, user, status, data);
        at.add("after addUserItems");

        // リストメンバーの場合は「リストから削除」を追加
        // リストで自分のリストの場合は「リストから削除」を追加
        if ((mFragment.mPaneInfo.type == PaneType.LIST_MEMBER) // タブがリストメンバーの場合 or
                || (mFragment.mPaneInfo.type == PaneType.LIST // タブがリストの場合（RT以外）
                && (!data.isRetweet()))) {
            // Removal is offered when the pane has no SCREEN_NAME parameter or that name equals
            // the tab account's screen name. The member removed is user.
            String screenNameOfListOwner = mFragment.mPaneInfo.getParam("SCREEN_NAME");
            if (screenNameOfListOwner == null || screenNameOfListOwner.equals(mFragment.getTabAccountScreenName())) {
                // SCREEN_NAMEなし、またはタブのアカウントのリストなので対象となる
                items.add(IconUtil.createIconItem(activity, R.string.menu_delete_user_from_list, a_2.TRASH, FuncColor.twitterActionDelete));
                actions.add(MenuAction.DestroyFromList);
            }
        }

        if (mFragment.mPaneInfo.type == PaneType.BLOCKS) {
            // ブロックしたユーザ
            items.add(IconUtil.createIconItem(activity, R.string.menu_delete_from_block_list, a_2.BLOCK, FuncColor.twitterActionDelete));
            actions.add(MenuAction.DestroyBlockUser);
        }

        // 添付画像の表示と共有
        menuManager.addURLMediaItems(activity, items, actions, status);

        // ハッシュタグメニュー
        menuManager.addHashtagItems(activity, items, actions, status);

        // インポートデザイン
        final URLEntity[] urlEntities = status.getURLEntities();
        // One import row is added for each URL entity whose expanded URL starts with the prefix,
        // so two such links give two identical rows. Both dispatch the same action on status.
        for (URLEntity urlEntity : urlEntities) {
            if (urlEntity.getExpandedURL().startsWith("http://app.example/d/")) {
                items.add(IconUtil.createIconItem(activity, R.string.menu_import_design, e_2.DOWNLOAD, FuncColor.config));
                actions.add(MenuAction.ImportDesign);
            }
        }

        if (isMyTweet) {
            items.add(IconUtil.createIconItem(activity, R.string.menu_remove_tweet, a_2.TRASH, FuncColor.twitterActionDelete));
            actions.add(MenuAction.Delete);
        }

        // These trailing rows are added for every status; only the color label depends on a
        // non-null user.
        items.add(IconUtil.createIconItem(activity, R.string.browser_open_browser_button, a_2.GLOBE, FuncColor.share));
        actions.add(MenuAction.OpenBrowser);

        items.add(IconUtil.createIconItem(activity, R.string.menu_open_with_official_app, c_2.TWITTER, 0xFF1DA1F2));
        actions.add(MenuAction.OpenOfficialApp);

        if (user != null) {
            items.add(mFragment.createColorLabelItem(user.getId()));
            actions.add(MenuAction.SetColorLabel);
        }

        items.add(IconUtil.createIconItem(activity, R.string.menu_share_tweet, a_2.SHARE, FuncColor.share));
        actions.add(MenuAction.Share);

        items.add(IconUtil.createIconItem(activity, R.string.menu_copy, c_2.COPY, FuncColor.config));
        actions.add(MenuAction.Copy);

        items.add(IconUtil.createIconItem(activity, R.string.menu_translate, R.drawable.ic_g_translate_4285f4_36dp));
        actions.add(MenuAction.Translate);

        // Twiccaプラグイン連携の非同期ロード
        final int twiccaPluginStartIndex = prepareTwiccaPluginMenu(data, status, user, activity, layout, addRetweetMenu);

        // ダイアログを表示
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MyLog.i("onClick[" + which + "]");
                // which indexes actions, including plugin rows appended after the list appeared.
                // The dialog is closed before any action runs. treatMenu sees each action first;
                // when it returns true the switch is skipped, and otherwise the matching case
                // below runs.
                MenuAction action = actions.get(which);

                // ダイアログを閉じる
                mFragment.safeCloseCurrentDialog();

                if (menuManager.treatMenu(status, action, which)) {
                    return;
                }

                switch (action) {
                    case ReplyToRTUser:
                        // ReplyToRTUser replies from data, while plain Reply acts on status and
                        // user.
                        new ReplyUseCase(mFragment).replyToRetweetUser(data);
                        break;
                    case Reply:
                        new ReplyUseCase(mFragment).replyAll(status, user);
                        break;
                    case Retweet:
                        new RetweetUseCase(mFragment).retweet(status);
                        break;
                    case RemoveRetweet:
                        new RetweetUseCase(mFragment).removeRetweet(data);
                        break;
                    case QUOTE_TWEET:
                        // 引用ツイート
                        new QuoteUnofficialRTUseCase(mFragment).quoteTweetOrUnofficialRetweet(status, user);
                        break;
                    case AddFavorite:
                        new FavoriteUseCase(mFragment).addFavorite(data);
                        break;
                    case RemoveFavorite:
                        new FavoriteUseCase(mFragment).removeFavorite(data);
                        break;
                    case AddToList:
                        new ListUseCase(mFragment).addToList(user);
                        break;
                    case DestroyFromList:
                        new ListUseCase(mFragment).confirmDestroyFromList(user);
                        break;
                    case OpenBrowser:
                        new BrowserUseCase(mFragment).openStatusByBrowser(status);
                        break;
                    case OpenOfficialApp:
                        new OpenOfficialAppUseCase(mFragment).openTwitterAppWithConfirm(status);
                        break;
                    case Share:
                        new ShareTweetUseCase(mFragment).share(status);
                        break;
                    case Delete:
                        new DeleteTweetUseCase(mFragment).deleteTweet(status);
                        break;
                    case ShowConversation:
                        new ShowConversationUseCase(mFragment).showConversation(status);
                        break;
                    case ShowRtUsers:
                        new RetweetUseCase(mFragment).showRtUsers(status);
                        break;
                    case ShowFavoritedUsers:
                        new FavoriteUseCase(mFragment).showFavoritedUsersWithConfirm(status);
                        break;
                    case ImportDesign: {
                        new ImportDesignUseCase(mFragment.getActivity()).showImportDesignConfirm(status);
                    }
                    break;
                    case SearchAroundTweets:
                        new SearchAroundTweetsUseCase(mFragment).searchAroundTweets(data.getUser(), data, user);
                        break;
                    case DestroyBlockUser:
                        new BlockUserUseCase(mFragment).confirmDestroyBlock(user);
                        break;
                    case SetColorLabel:
                        new ShowColorLabelSettingUseCase(mFragment.getFennoRiaActivity()).showColorLabelSetting(user);
                        break;
                    case Copy:
                        new SelectCopyContentUseCase(mFragment).selectCopyContent(status, user);
                        break;
                    case TwiccaPlugin: {
                        // Twiccaプラグイン機能
                        int pluginIndex = which - twiccaPluginStartIndex;
                        if (mResolveInfoList != null && pluginIndex < mResolveInfoList.size()) {
                            // インデックスが範囲内の場合のみ実行
                            new TwiccaTweetPluginUseCase(mFragment).showTwiccaPlugin(mResolveInfoList.get(pluginIndex), user, status);
                        }
                        break;
                    }
                    case Translate:
                        new TranslateUseCase(mFragment).translateWithConfirm(status);
                        break;
                }
            }
        };
        // The custom layout holds the header, the list and the shortcut buttons, so the builder
        // gets no adapter of its own.
        builder.setView(layout);

        // Adapterを生成
        mListAdapter = IconAlertDialogUtil.createAdapter(activity, this.items, onClickListener);

        // リストビュー
        final MyDialogListView listView = (MyDialogListView) layout.findViewById(R.id.list);
        // クリックイベントをフックする
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // List clicks go straight to onClickListener with a null dialog; the handler uses
                // only the position.
                onClickListener.onClick(null, position);
            }
        });

        listView.setAdapter(mListAdapter);
        at.add("after setAdapter");

        // ショートカットボタン設定
        setupBottomShortcutButtons(layout, data, status, user, addRetweetMenu);
        at.add("after setup shortcut buttons");

        // Created and shown only after the list and buttons are wired. The list then takes initial
        // focus, and the dialog is handed to the fragment through setCurrentDialog.
        DialogHelper dialogHelper = builder.create();
        dialogHelper.show();
        listView.requestFocus();
        at.add("after show");
        mFragment.setCurrentDialog(dialogHelper);
    }
}
