/*
 * Builds the rows of a tap menu for a tweet-like entity and acts on clicks in those rows. Callers
 * pass two parallel lists, icon items and menu actions, and each add method appends exactly one
 * action for every row it adds. Each group of rows records where it starts in a shared
 * ClickMenuData, so a clicked row position minus that start gives the hashtag, URL, media URL or
 * user the row stands for. Clicks resolve either through the per-row listeners built here (text
 * tap and right-icon tap) or through treatMenu with the row's action. Both routes open timelines,
 * searches, URLs or submenus through presenters bound to the owning TimelineFragment, so the add
 * methods must run before any click is resolved.
 */
package com.fennoria.presenter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;

import com.b.a.a.a.a_2;
import com.b.a.a.a.c_2;
import com.b.a.a.a.e_2;
import com.fennoria.R;
import com.fennoria.ScreenNameUser;
import com.fennoria.core.AppCache;
import com.fennoria.domain.MenuAction;
import com.fennoria.shared_core.TPConfig;
import com.fennoria.core.mediaurldispacher.MediaUrlDispatcher;
import com.fennoria.core.ui.adapter.MyRowAdapterUtil;
import com.fennoria.core.util.IconItem;
import com.fennoria.core.util.IconUtil;
import com.fennoria.domain.FuncColor;
import com.fennoria.domain.LabelColor;
import com.fennoria.domain.ProfileImage;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.util.TPUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import jp.quasatro.util.AppLog;
import jp.quasatro.util.RegexUtil;

import twitter4a.EntitySupport;
import twitter4a.HashtagEntity;
import twitter4a.MediaEntity;
import twitter4a.Status;
import twitter4a.URLEntity;
import twitter4a.User;
import twitter4a.UserMentionEntity;

/**
 * Each instance owns one ClickMenuData and no method here resets it, so start indexes and lists
 * from every add call on the same instance accumulate.
 */
public final class ListItemClickMenuManager {

    /**
     * Supplies the activity, the pane's account id, the FennoRia activity and dialog closing used
     * by the builders and every click handler.
     */
    final TimelineFragment mFragment;

    private final ClickMenuData mData;

    public ListItemClickMenuManager(TimelineFragment fragment) {
        super();
        this.mFragment = fragment;
        this.mData = new ClickMenuData();
    }

    /**
     * Adds one user row for each mention whose screen name is not yet in the hash, so a mention of
     * the target user or a repeated mention gets no second row. The screen name list and the hash
     * are updated together, keeping list positions in the same order as the user rows.
     */
    private final void addMentionUsers(
            ArrayList<IconItem> items,
            ArrayList<MenuAction> actions,
            UserMentionEntity[] userMentionEntities,
            IconItem.OnIconItemClickListener userMenuRightIconClickListener
    ) {
        for (UserMentionEntity mentionUserEntity : userMentionEntities) {
            String userScreenName = mentionUserEntity.getScreenName();
            if (!mData.getUserScreenNamesHash().contains(userScreenName)) {
                // The ScreenNameUser is built from the screen name alone, while the icon below
                // still receives the mention's numeric id for its label color.
                mData.getUserScreenNames().add(new ScreenNameUser(userScreenName, -1, null));
                mData.getUserScreenNamesHash().add(userScreenName);
                IconItem item = createUserIconItem(
                        mFragment.getActivity(),
                        userScreenName,
                        mentionUserEntity.getId(),
                        null,
                        userMenuRightIconClickListener
                );
                items.add(item);
                actions.add(MenuAction.User);
            }
        }
    }

    /**
     * Resolves the user in up to three steps: the passed user, then the in-memory cache by screen
     * name, then the profile cache file. Example: a mention with no passed user and no memory
     * entry but a cache file loads the file, stores it in memory and then uses the cached drawable
     * if one exists.
     */
    private final IconItem createUserIconItem(
            Context activity,
            String screenName,
            long userId,
            User user,
            IconItem.OnIconItemClickListener userMenuRightIconClickListener
    ) {
        String title = "@" + screenName;
        final long id;

        if (user == null) {
            // user が渡されなかった場合、キャッシュ済みの user を取得する
            user = AppCache.sUserCacheByScreenName.get(screenName);
            if (user == null) {
                // キャッシュファイルが存在するか？
                user = MyRowAdapterUtil.loadProfileCacheFile(activity, mFragment.mPaneInfo.getAccountId(), screenName);
                if (user != null) {
                    AppCache.sUserCacheByScreenName.put(screenName, user);
                }
            }
        }

        if (user != null) {
            // ユーザー情報がわかっている場合はidも取得する
            id = user.getId();

            // キャッシュ済みアイコンを使う
            Drawable cachedIcon = TPUtil.getUserIconForMenuFromCache(activity, user);
            // The only early return needs both a resolved user and an icon already in the cache;
            // every other case falls through to the generic icon below.
            if (cachedIcon != null) {
                IconItem item = new IconItem(title, cachedIcon, userMenuRightIconClickListener);
                item.setLeftLabelColor(LabelColor.getUserColor(id));
                item.setLeftIconRounded(TPConfig.useRoundedThumbnail);
                return item;
            }
        } else {
            // ユーザー情報がない場合は渡されたユーザーIDを設定する
            id = userId;
        }

        // キャッシュ済みアイコンがない場合はユーザーアイコンを表示する
        int defaultColor = LabelColor.INSTANCE.getUserColorOrDefaultMenuColor(id, FuncColor.view);
        IconItem item = IconUtil.createIconItem(activity, "@" + screenName,
                a_2.USER, defaultColor, userMenuRightIconClickListener);
        item.setLeftLabelColor(LabelColor.getUserColor(id));
        // The left icon URL is derived from user, which can still be null here when no step above
        // found one.
        item.setLeftIconUrl(ProfileImage.getUrlByQualitySetting(user));
        item.setLeftIconRounded(TPConfig.useRoundedThumbnail);
        return item;
    }

    /**
     * The offset from urlMenuStartIndex counts only the URL entities that got a row, leaving out
     * the quoted permalink, media URLs and repeats as addURLMediaItems does. Example: with
     * urlMenuStartIndex 3, row 5 reads the third such entity. Returns null when the offset passes
     * the last one.
     */
    final String getUrlFromEntitySupport(EntitySupport entitySupport, int which) {
        // which is the absolute row position in the menu, not a position within the URL group.
        int index = which - mData.getUrlMenuStartIndex();
        Set<String> skipUrls = new HashSet<String>();
        if (entitySupport instanceof Status && ((Status) entitySupport).getQuotedStatusPermalink() != null) {
            skipUrls.add(((Status) entitySupport).getQuotedStatusPermalink().getExpandedURL());
        }
        for (MediaEntity mediaEntity : entitySupport.getMediaEntities()) {
            skipUrls.add(mediaEntity.getExpandedURL());
        }
        for (URLEntity urlEntity : entitySupport.getURLEntities()) {
            // add returns false for an already seen URL, so that entity neither matches nor uses
            // up an offset; the post-decrement compares before counting down. Example: index 1
            // with entities A (same URL as a media item), B and C skips A, counts B, and returns
            // C.
            if (skipUrls.add(urlEntity.getExpandedURL()) && index-- == 0) {
                return urlEntity.getExpandedURL();
            }
        }
        return null;
    }

    /**
     * Claims only the Hashtag action and returns true for it even when the index passes the last
     * hashtag, which stops treatMenu from trying the other handlers; any other action returns
     * false.
     */
    private final boolean treatHashtagMenu(EntitySupport entitySupport, MenuAction action, int which) {
        int index = which - mData.getHashtagMenuStartIndex();
        switch (action) {
            case Hashtag:
                // Hashtag: ハッシュタグ検索
                if (index < entitySupport.getHashtagEntities().length) {
                    // Hashtag rows are added in entity order with no dedupe, so the row offset is
                    // the array index directly.
                    HashtagEntity hashtagEntity = entitySupport.getHashtagEntities()[index];
                    String hashtag = hashtagEntity.getText();
                    new ShowHashtagSearchActivityPresenter(mFragment).showHashtagSearchActivity(hashtag);
                    mFragment.safeCloseCurrentDialog();
                }
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Resolves against mediaUrls filled by addURLMediaItems, which holds the converted media URL
     * of each row rather than the entity's expanded URL.
     */
    private final boolean treatMediaMenu(EntitySupport entitySupport, MenuAction action, int which) {
        int index = which - mData.getMediaMenuStartIndex();
        switch (action) {
            case Media:
                if (index < mData.getMediaUrls().size()) {
                    // 選択したURLを開く
                    String microblogUrl = mData.getMediaUrls().get(index);
                    MediaUrlPresenter.openMediaUrl(mFragment, entitySupport, microblogUrl);
                }
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * For Url it returns true only when getUrlFromEntitySupport finds an entity; on false the
     * other handlers also reject Url, so treatMenu returns false. QuotedTweetPermalinkUrl returns
     * true whether or not anything is opened.
     */
    private final boolean treatUrlMenu(EntitySupport entitySupport, MenuAction action, int which) {
        switch (action) {
            case Url:
                // Url: URL選択時の制御
                String url = getUrlFromEntitySupport(entitySupport, which);
                if (url != null) {
                    // クリックされたURLを開く
                    MediaUrlPresenter.openMediaUrl(
                            mFragment,
                            entitySupport,
                            url
                    );
                    return true;
                }
                return false;
            case QuotedTweetPermalinkUrl:
                if (entitySupport instanceof Status) {
                    //-------------------------------------------------------------------------
                    // 引用ツイートのパーマリンクURL
                    //-------------------------------------------------------------------------
                    FragmentActivity fragmentActivity = mFragment.getActivity();
                    // getActivity is null when the fragment is detached; the permalink is then not
                    // opened but the action still counts as handled.
                    if (fragmentActivity != null) {
                        MediaUrlPresenter presenter = MediaUrlPresenter.INSTANCE;
                        Activity activity = fragmentActivity;
                        presenter.openTweetOrExternalBrowser(
                                activity,
                                mFragment,
                                ((Status) entitySupport).getQuotedStatusPermalink().getExpandedURL()
                        );
                    }
                }
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Maps the row to userScreenNames through userMenuStartIndex and returns true for any User
     * action, even when the index is past the list.
     */
    private final boolean treatUserMenu(MenuAction action, int which) {
        if (action.equals(MenuAction.User)) {
            // User: Userタイムライン表示
            int index = which - mData.getUserMenuStartIndex();
            if (index < mData.getUserScreenNames().size()) {
                new ShowUserTimelinePresenter(mFragment).showUserTimeline(mData.getUserScreenNames().get(index));
            }
            return true;
        }
        return false;
    }

    /**
     * Records the start before appending, so the first hashtag row's position equals
     * hashtagMenuStartIndex. One listener is shared by all hashtag rows and works out the hashtag
     * per click: a text tap starts a search and closes the dialog, a right-icon tap opens the
     * hashtag menu and leaves the dialog open.
     */
    public final void addHashtagItems(Activity activity, ArrayList<IconItem> items, ArrayList<MenuAction> actions,
                                      EntitySupport entity) {
        // hashtag menu
        mData.setHashtagMenuStartIndex(items.size());
        final IconItem.OnIconItemClickListener hashtagRightIconClickListener = new IconItem.OnIconItemClickListener() {
            @Override
            public final void onClickRightIcon(int which) {
                int index = which - mData.getHashtagMenuStartIndex();
                if (index < entity.getHashtagEntities().length) {
                    HashtagEntity hashtagEntity = entity.getHashtagEntities()[index];
                    String hashtag = hashtagEntity.getText();

                    new ShowHashtagMenuPresenter(mFragment).showHashtagMenu(hashtag);
                }
            }

            @Override
            public final void onClickText(int which) {
                // ハッシュタグ検索
                int index = which - mData.getHashtagMenuStartIndex();
                if (index < entity.getHashtagEntities().length) {
                    HashtagEntity hashtagEntity = entity.getHashtagEntities()[index];
                    String hashtag = hashtagEntity.getText();

                    new ShowHashtagSearchActivityPresenter(mFragment).showHashtagSearchActivity(hashtag);
                    mFragment.safeCloseCurrentDialog();
                }
            }
        };

        for (HashtagEntity hashtagEntity : entity.getHashtagEntities()) {
            items.add(IconUtil.createIconItem(activity, "#" + hashtagEntity.getText(), e_2.HASH,
                    FuncColor.share, (IconItem.OnIconItemClickListener) hashtagRightIconClickListener));
            actions.add(MenuAction.Hashtag);
        }
    }

    /**
     * Appends up to three groups in fixed order: the quoted tweet permalink row, URL rows, then
     * media rows. menuSetUrls collects URLs that must not become URL rows: the permalink, every
     * media URL and each URL already listed. getUrlFromEntitySupport rebuilds the same filter to
     * find a clicked URL, so the two must change together or clicks open the wrong URL.
     */
    public final void addURLMediaItems(Activity activity, final ArrayList<IconItem> items, ArrayList<MenuAction> actions,
                                       final EntitySupport entitySupport) {
        // 画像URL除外リスト
        Set<String> menuSetUrls = new LinkedHashSet<String>();

        if (entitySupport instanceof Status) {
            //-------------------------------------------------------------------------
            // 引用ツイートのパーマリンクURL
            //-------------------------------------------------------------------------
            URLEntity quotedStatusPermalink = ((Status) entitySupport).getQuotedStatusPermalink();
            if (quotedStatusPermalink != null) {
                final IconItem.OnIconItemClickListener listener;
                // The permalink row gets a listener only when the API level check passes and
                // Chrome Custom Tabs are enabled; otherwise it is created with a null listener.
                if (TPUtil.isApiLevelModern()) {
                    if (mFragment.getFennoRiaActivity().isEnableChromeCustomTabs()) {
                        listener = new IconItem.OnIconItemClickListener() {
                            @Override
                            public final void onClickRightIcon(int which) {
                                AppLog.trace("[" + which + "]");
                                String url = quotedStatusPermalink.getExpandedURL();
                                if (url != null) {
                                    // The right icon opens the URL submenu and passes a Runnable
                                    // so that submenu can close this dialog when it is done.
                                    new ShowUrlSubMenuPresenter(mFragment.getFennoRiaActivity())
                                            .show(url, new Runnable() {
                                                @Override
                                                public final void run() {
                                                    mFragment.safeCloseCurrentDialog();
                                                }
                                            });
                                }
                            }

                            @Override
                            public final void onClickText(int which) {
                                AppLog.trace("[" + which + "]");
                                // permalinkを開く
                                String url = quotedStatusPermalink.getExpandedURL();
                                if (url != null) {
                                    // A text tap opens the permalink as a tweet or in an external
                                    // browser, then closes the dialog.
                                    MediaUrlPresenter.INSTANCE.openTweetOrExternalBrowser(
                                            activity,
                                            mFragment,
                                            url
                                    );
                                    mFragment.safeCloseCurrentDialog();
                                }
                            }
                        };
                    } else {
                        listener = null;
                    }
                } else {
                    listener = null;
                }
                items.add(IconUtil.createIconItem(activity,
                        quotedStatusPermalink.getDisplayURL(),
                        c_2.TWITTER,
                        0xff1da1f2,
                        listener
                ));
                actions.add(MenuAction.QuotedTweetPermalinkUrl);
                // Recording the permalink stops a URL entity with the same expanded URL from
                // getting a second row.
                menuSetUrls.add(quotedStatusPermalink.getExpandedURL());
            }
        }

        // Media(画像)URLをURL一覧から除外
        for (MediaEntity mediaEntity : entitySupport.getMediaEntities()) {
            menuSetUrls.add(mediaEntity.getExpandedURL());
        }

        // Set after the permalink row, so URL offsets count from the first URL row; the permalink
        // row carries its own action and is not counted.
        mData.setUrlMenuStartIndex(items.size());

        // Shared by the video and media-type URL rows: a text tap opens the URL through
        // MediaUrlPresenter and closes the dialog, a right-icon tap opens the image URL submenu.
        final IconItem.OnIconItemClickListener urlRightIconClickListener = new IconItem.OnIconItemClickListener() {
            @Override
            public final void onClickRightIcon(int which) {
                AppLog.trace("[" + which + "]");
                String url = getUrlFromEntitySupport(entitySupport, which);
                if (url != null) {
                    ShowImageUrlSubMenuPresenter showImageUrlSubMenuPresenter
                            = new ShowImageUrlSubMenuPresenter(mFragment);
                    showImageUrlSubMenuPresenter.show(entitySupport, url);
                }
            }

            @Override
            public final void onClickText(int which) {
                AppLog.debug("twitterImageRightIconClickListener.onClickText[" + which + "]");
                String url = getUrlFromEntitySupport(entitySupport, which);
                if (url != null) {
                    MediaUrlPresenter.openMediaUrl(
                            mFragment,
                            entitySupport,
                            url
                    );
                    mFragment.safeCloseCurrentDialog();
                }
            }
        };

        // URLs
        final IconItem.OnIconItemClickListener listener;
        // Plain link rows get this listener only under the same API level and Custom Tabs
        // conditions; unlike the media rows, its text tap opens the external browser.
        if (TPUtil.isApiLevelModern()) {
            if (mFragment.getFennoRiaActivity().isEnableChromeCustomTabs()) {
                listener = new IconItem.OnIconItemClickListener() {
                    @Override
                    public final void onClickRightIcon(int which) {
                        AppLog.trace("[" + which + "]");
                        String url = getUrlFromEntitySupport(entitySupport, which);
                        if (url != null) {
                            new ShowUrlSubMenuPresenter(mFragment.getFennoRiaActivity())
                                    .show(url, new Runnable() {
                                        @Override
                                        public final void run() {
                                            mFragment.safeCloseCurrentDialog();
                                        }
                                    });
                        }
                    }

                    @Override
                    public final void onClickText(int which) {
                        AppLog.trace("[" + which + "]");
                        String url = getUrlFromEntitySupport(entitySupport, which);
                        if (url != null) {
                            mFragment.getFennoRiaActivity().openExternalBrowser(url);
                            mFragment.safeCloseCurrentDialog();
                        }
                    }
                };
            } else {
                listener = null;
            }
        } else {
            listener = null;
        }

        for (URLEntity urlEntity : entitySupport.getURLEntities()) {
            if (menuSetUrls.contains(urlEntity.getExpandedURL())) {
                // 除外URL
                AppLog.debug("skip url[" + urlEntity.getExpandedURL() + "]");
            } else {
                // 登録URL
                switch (MediaUrlDispatcher.getMediaUrlType_NonBlocking(urlEntity.getExpandedURL())) {
                    case MOVIE_INTERNAL_PLAYER:
                    case MOVIE_INTERNAL_BROWSER:
                        items.add(IconUtil.createIconItem(activity,
                                urlEntity.getDisplayURL(),
                                a_2.VIDEO, FuncColor.share,
                                urlRightIconClickListener));
                        break;
                    case EX_BROWSER:
                        items.add(IconUtil.createIconItem(activity,
                                urlEntity.getDisplayURL(),
                                a_2.LINK, FuncColor.share)
                                .setLoadFaviconUrl(urlEntity.getExpandedURL()));
                        break;
                    case OFFICIAL_OLD_GIF:
                        items.add(IconUtil.createIconItem(activity,
                                urlEntity.getDisplayURL(),
                                a_2.VIDEO, FuncColor.share));
                        break;
                    default:
                        if (MediaUrlDispatcher.isMediaUrl(urlEntity.getExpandedURL())) {
                            items.add(IconUtil.createIconItem(activity,
                                    urlEntity.getDisplayURL(), a_2.CAMERA, FuncColor.share,
                                    urlRightIconClickListener));
                        } else {
                            items.add(IconUtil.createIconItem(activity,
                                    urlEntity.getDisplayURL(),
                                    a_2.LINK, FuncColor.share,
                                    listener)
                                    .setLoadFaviconUrl(urlEntity.getExpandedURL()));
                        }
                        break;
                }

                // Every branch of the switch adds exactly one item, so each URL row gets exactly
                // one Url action here.
                actions.add(MenuAction.Url);
                // A later entity with the same expanded URL is then skipped, matching the HashSet
                // check in getUrlFromEntitySupport that keeps offsets aligned.
                menuSetUrls.add(urlEntity.getExpandedURL());
            }
        }

        // media URLs
        mData.setMediaMenuStartIndex(items.size());
        // Indexes mediaUrls rather than the entity array; every media entity below adds exactly
        // one row and one mediaUrls entry, so the two stay aligned.
        final IconItem.OnIconItemClickListener mediaRightIconClickListener = new IconItem.OnIconItemClickListener() {
            @Override
            public final void onClickRightIcon(int which) {
                int index = which - mData.getMediaMenuStartIndex();
                if (index < mData.getMediaUrls().size()) {
                    new ShowImageUrlSubMenuPresenter(mFragment)
                            .show(entitySupport, mData.getMediaUrls().get(index));
                }
            }

            @Override
            public final void onClickText(int which) {
                // 画像URL選択
                int index = which - mData.getMediaMenuStartIndex();
                if (index < mData.getMediaUrls().size()) {
                    // 選択したURLを開く
                    String microblogUrl = mData.getMediaUrls().get(index);
                    MediaUrlPresenter.openMediaUrl(
                            mFragment,
                            entitySupport,
                            microblogUrl
                    );
                    mFragment.safeCloseCurrentDialog();
                }
            }
        };

        for (MediaEntity mediaEntity : entitySupport.getMediaEntities()) {
            // The converted URL is the one stored for clicks and shown as the title of camera
            // rows.
            String mediaUrl = MediaUrlDispatcher.getTwitterMediaURLOrHttps(mediaEntity);
            // 動画判定
            if (MediaUrlDispatcher.getMediaEntityIfAnimatedGifOrVideo(mediaUrl,
                    entitySupport.getMediaEntities()) != null) {
                items.add(IconUtil.createIconItem(activity,
                        mediaEntity.getDisplayURL(), a_2.VIDEO, FuncColor.share,
                        mediaRightIconClickListener));
            } else {
                // Not a GIF or video: a recognized media URL gets a camera row with the URL as its
                // left thumbnail; otherwise the camera row has no listener.
                if (MediaUrlDispatcher.isMediaUrl(mediaUrl)) {
                    items.add(IconUtil.createIconItem(activity,
                            mediaUrl, a_2.CAMERA, FuncColor.share,
                            mediaRightIconClickListener)
                            .setLeftIconUrl(mediaUrl));
                } else {
                    items.add(IconUtil.createIconItem(activity,
                            mediaEntity.getDisplayURL(),
                            a_2.CAMERA, FuncColor.share));
                }
            }
            actions.add(MenuAction.Media);

            // Appended for every media row, including rows with no listener, so mediaUrls keeps
            // one entry per media row.
            mData.getMediaUrls().add(mediaUrl);
        }
    }

    /**
     * Rows follow a fixed order: target user, mentions, retweeting user, quoted author, author of
     * the first linked tweet, then the add-to-list row. The screen name hash keeps each name to
     * one row, and the list positions follow the row order that the shared listener reads through
     * userMenuStartIndex.
     */
    public final void addUserItems(Context activity, ArrayList<IconItem> items, ArrayList<MenuAction> actions,
                                   User targetUser, EntitySupport entity, Status status) {
        // 以下のユーザのメニューを作成する
        // User (targetUser)
        // User (mention users)
        // User (retweeted user)
        // User (quoted user)
        // User (quoted tweet URL user(1st only))
        // add to list

        final IconItem.OnIconItemClickListener userMenuRightIconClickListener = getUserMenuRightIconClickListener();

        // メインユーザのメニュー
        addUserMenu(activity, items, actions, targetUser, userMenuRightIconClickListener);
        UserMentionEntity[] userMentionEntities = entity.getUserMentionEntities();

        // メンションユーザのメニュー
        addMentionUsers(items, actions, userMentionEntities, userMenuRightIconClickListener);

        // リツイート
        if (status != null && status.isRetweet()) {
            // The status's own user is passed as a full User, so its icon and color use its real
            // id.
            User retweetUser = status.getUser();
            if (retweetUser != null) {
                String userScreenName = retweetUser.getScreenName();
                if (!mData.getUserScreenNamesHash().contains(userScreenName)) {
                    mData.getUserScreenNames().add(new ScreenNameUser(retweetUser));
                    mData.getUserScreenNamesHash().add(userScreenName);
                    IconItem item = createUserIconItem(
                            activity,
                            userScreenName,
                            retweetUser.getId(),
                            retweetUser,
                            userMenuRightIconClickListener);

                    items.add(item);
                    actions.add(MenuAction.User);
                }
            }
        }

        // 引用ツイート
        if (status != null) {
            // The quoted status is read from the retweeted original when this is a retweet; status
            // is reassigned and not used afterwards.
            if (status.isRetweet()) {
                status = status.getRetweetedStatus();
            }
            Status quotedStatus = status.getQuotedStatus();
            if (quotedStatus != null) {
                User quotedUser = quotedStatus.getUser();
                String userScreenName = quotedUser.getScreenName();
                if (!mData.getUserScreenNamesHash().contains(userScreenName)) {
                    mData.getUserScreenNames().add(new ScreenNameUser(quotedUser));
                    mData.getUserScreenNamesHash().add(userScreenName);
                    IconItem item = createUserIconItem(
                            activity,
                            userScreenName,
                            quotedUser.getId(),
                            quotedUser,
                            userMenuRightIconClickListener);

                    items.add(item);
                    actions.add(MenuAction.User);
                }
            }
        }

        // 引用ツイートURL
        for (URLEntity ue : entity.getURLEntities()) {
            // 例: https://twitter.com/{screenName}/status/{id}
            String tweeterUserScreenName = RegexUtil.findFirstGroup(
                    "https?://twitter.com/([^/]+)/status/[0-9]+$",
                    ue.getExpandedURL(),
                    null);
            // findFirstGroup returns the null default when the URL does not match. Example: an
            // expanded URL ending in /someone/status/123 gives someone, while one with more path
            // after the digits fails because of the end anchor.
            if (tweeterUserScreenName == null) {
                continue;
            }

            if (!mData.getUserScreenNamesHash().contains(tweeterUserScreenName)) {
                mData.getUserScreenNames().add(new ScreenNameUser(tweeterUserScreenName, -1, null));
                mData.getUserScreenNamesHash().add(tweeterUserScreenName);
                // Passing -1 and a null user leaves createUserIconItem to resolve the user from
                // its caches, otherwise its color is derived from -1.
                IconItem item = createUserIconItem(
                        activity,
                        tweeterUserScreenName,
                        -1,
                        null,
                        userMenuRightIconClickListener);
                items.add(item);
                actions.add(MenuAction.User);
            }
            // The break runs after the first matching tweet link even when that name was a
            // duplicate, so later tweet links add nothing.
            break;
        }

        // リスト追加
        if (targetUser != null) {
            // The add-to-list row comes last and only with a target user; it uses a string
            // resource and no listener, and its AddToList action is not handled by treatMenu.
            items.add(IconUtil.createIconItem(activity,
                    R.string.menu_add_list, a_2.ADD_TO_LIST, FuncColor.twitterAction));
            actions.add(MenuAction.AddToList);
        }
    }

    /**
     * Sets userMenuStartIndex to this row's position and adds the name to the list without a
     * duplicate check; a null user adds no row and leaves the start index unchanged.
     */
    public final void addUserMenu(
            Context activity,
            ArrayList<IconItem> items,
            ArrayList<MenuAction> actions,
            User user,
            IconItem.OnIconItemClickListener userMenuRightIconClickListener
    ) {
        if (user != null) {
            mData.setUserMenuStartIndex(items.size());
            String userScreenName = user.getScreenName();
            mData.getUserScreenNames().add(new ScreenNameUser(user));
            IconItem iconItem = createUserIconItem(
                    activity,
                    userScreenName,
                    user.getId(),
                    user,
                    userMenuRightIconClickListener);

            items.add(iconItem);
            actions.add(MenuAction.User);
            // Registering the name after the row is added makes later mention, retweet, quote or
            // link entries for the same user skip their rows.
            mData.getUserScreenNamesHash().add(userScreenName);
        }
    }

    /**
     * Returns a new listener on each call, reading mData at click time, so it sees users added
     * after it was created. A right-icon tap opens the user submenu and keeps the dialog; a text
     * tap shows the user timeline and closes it.
     */
    public final IconItem.OnIconItemClickListener getUserMenuRightIconClickListener() {
        return new IconItem.OnIconItemClickListener() {
            @Override
            public final void onClickRightIcon(int which) {
                AppLog.trace("[" + which + "]");
                int index = which - mData.getUserMenuStartIndex();
                if (index < mData.getUserScreenNames().size()) {
                    new ShowUserSubMenuPresenter(mFragment)
                            .showUserSubMenu(mData.getUserScreenNames().get(index));
                }
            }

            @Override
            public final void onClickText(int which) {
                AppLog.trace("[" + which + "]");
                int index = which - mData.getUserMenuStartIndex();
                if (index < mData.getUserScreenNames().size()) {
                    ScreenNameUser screenNameUser = mData.getUserScreenNames().get(index);
                    AppLog.debug("onClickText: [" + which + "] -> [" + screenNameUser.screenName + "]");

                    new ShowUserTimelinePresenter(mFragment).showUserTimeline(screenNameUser);
                    mFragment.safeCloseCurrentDialog();
                }
            }
        };
    }

    /**
     * Tries handlers in the order URL, hashtag, media, user; each claims only its own actions, so
     * at most one acts. AddToList and any other unclaimed action, and a Url whose row resolves no
     * URL, end with false.
     */
    public final boolean treatMenu(EntitySupport entitySupport, MenuAction action, int which) {
        AppLog.debug("treatMenu: action[" + action + "], which[" + which + "]");

        if (treatUrlMenu(entitySupport, action, which)) return true;
        if (treatHashtagMenu(entitySupport, action, which)) return true;
        if (treatMediaMenu(entitySupport, action, which)) return true;
        if (treatUserMenu(action, which)) return true;

        AppLog.debug("treatMenu: through");
        return false;
    }

    /**
     * Shared by the builders, their listeners and treatMenu; start indexes default to 0 and the
     * lists start empty.
     */
    private final class ClickMenuData {
        //! URL項目メニューのID開始値
        private int urlMenuStartIndex;
        public final int getUrlMenuStartIndex() {
            return urlMenuStartIndex;
        }
        public final void setUrlMenuStartIndex(int i) {
            urlMenuStartIndex = i;
        }


        //! ハッシュタグ項目メニューのID開始値
        private int hashtagMenuStartIndex;
        public final int getHashtagMenuStartIndex() {
            return hashtagMenuStartIndex;
        }
        public final void setHashtagMenuStartIndex(int i) {
            hashtagMenuStartIndex = i;
        }


        //! ユーザタイムライン表示項目メニューのID開始値
        private int userMenuStartIndex;
        public final int getUserMenuStartIndex() {
            return userMenuStartIndex;
        }
        public final void setUserMenuStartIndex(int i) {
            userMenuStartIndex = i;
        }


        //! メニュー選択項目のユーザのリスト
        private ArrayList<ScreenNameUser> userScreenNames = new ArrayList<ScreenNameUser>();
        /**
         * List order equals user row order; addUserMenu's entry comes first when a target user
         * exists.
         */
        public final ArrayList<ScreenNameUser> getUserScreenNames() {
            return userScreenNames;
        }
        public final void setUserScreenNames(ArrayList<ScreenNameUser> arrayList) {
            userScreenNames = arrayList;
        }


        //! 登録済みユーザのスクリーンネーム(重複登録防止用)
        private HashSet<String> userScreenNamesHash = new HashSet<String>();

        /**
         * Used only for duplicate checks on screen names; the list above keeps the order for index
         * lookups.
         */
        public HashSet<String> getUserScreenNamesHash() {
            return userScreenNamesHash;
        }
        public final void setUserScreenNamesHash(HashSet<String> hashSet) {
            userScreenNamesHash = hashSet;
        }


        //! Mediaメニューを開始するインデックス
        private int mediaMenuStartIndex;
        public final int getMediaMenuStartIndex() {
            return mediaMenuStartIndex;
        }
        public final void setMediaMenuStartIndex(int i) {
            mediaMenuStartIndex = i;
        }


        //! MediaメニューのURLリスト
        private ArrayList<String> mediaUrls = new ArrayList<String>();
        /**
         * One entry per media row, in row order, filled by addURLMediaItems.
         */
        public final ArrayList<String> getMediaUrls() {
            return mediaUrls;
        }
        public final void setMediaUrls(ArrayList<String> arrayList) {
            mediaUrls = arrayList;
        }
    }
}
