/*
 * Shows one pane's rows (statuses, users, retweeters, direct messages, lists, pagers and spacers)
 * in a RecyclerView with pull-to-refresh, and routes row taps, long taps, keys and toolbar buttons
 * to presenters and use cases. The rows live in mStatusList, and mLoadedIdSet holds the ids
 * already inserted. The adapter is built over that list in createTimelineAdapter, dropped in
 * onStop and rebuilt by doResumeLogic, which onStart posts. Loading runs through doReload,
 * onRefresh and then doLoadStatus or a pager. Each start checks isCurrentJobRunning, and
 * mDBLoadTaskRunning holds back auto reload, scroll restore and unread tracking while the initial
 * database load runs. Nested scroll listeners drive auto paging, the user-stream auto-scroll
 * switch and toolbar auto-hide, and a background task retries user-stream reconnection.
 */
package com.fennoria.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.g.g;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.fennoria.AccountConfig;
import com.fennoria.App;
import com.fennoria.MyToolbarListener;
import com.fennoria.PaneInfo;
import com.fennoria.R;
import com.fennoria.ScreenNameUser;
import com.fennoria.FennoRia;
import com.fennoria.UserStreamManager;
import com.fennoria.core.AppCache;
import com.fennoria.domain.MenuAction;
import com.fennoria.shared_core.TPConfig;
import com.fennoria.core.data.DMListData;
import com.fennoria.core.data.DummySpacerListData;
import com.fennoria.core.data.ListData;
import com.fennoria.core.data.PagingListData;
import com.fennoria.core.data.RetweetUserListData;
import com.fennoria.core.data.SearchAroundTweetsPagerListData;
import com.fennoria.core.data.StatusListData;
import com.fennoria.core.data.ThreadData;
import com.fennoria.core.data.ThreadListData;
import com.fennoria.core.data.UserListData;
import com.fennoria.core.data.UserlistListData;
import com.fennoria.core.db.MyDatabaseUtil;
import com.fennoria.core.db.TabRecord;
import com.fennoria.core.mediaurldispacher.MediaUrlDispatcher;
import com.fennoria.core.ui.MyImageGetterForRowAdapter;
import com.fennoria.core.ui.RecyclerViewUtil;
import com.fennoria.core.ui.adapter.MyRowAdapterForTimeline;
import com.fennoria.core.util.IconAlertDialogUtil;
import com.fennoria.core.util.IconItem;
import com.fennoria.core.util.IconUtil;
import com.fennoria.core.util.PrefUtil;
import com.fennoria.core.util.TPCoreUtil;
import com.fennoria.shared_core.util.TPImageUtil;
import com.fennoria.core.util.Twitter4AUtil;
import com.fennoria.shared_core.util.TwitterUrlUtil;
import com.fennoria.db.RawDataUtil;
import com.fennoria.db.SQLiteUtil;
import com.fennoria.domain.FuncColor;
import com.fennoria.domain.LabelColor;
import com.fennoria.domain.PaneType;
import com.fennoria.domain.RecentHashtags;
import com.fennoria.domain.Stats;
import com.fennoria.domain.ThemeColor;
import com.fennoria.presenter.ListItemClickMenuManager;
import com.fennoria.presenter.MediaUrlPresenter;
import com.fennoria.presenter.ShowCurrentImagePreviewPresenter;
import com.fennoria.presenter.ShowHashtagSearchActivityPresenter;
import com.fennoria.presenter.ShowImageUrlSubMenuPresenter;
import com.fennoria.presenter.ShowStatusClickMenuPresenter;
import com.fennoria.presenter.ShowStatusLongClickMenuPresenter;
import com.fennoria.presenter.ShowUserTimelinePresenter;
import com.fennoria.ui.MediaDownloadSaveTask;
import com.fennoria.ui.MyUserStreamAdapter;
import com.fennoria.ui.TwitLongerActivity;
import com.fennoria.ui.adapter.TimelineRendererImpl;
import com.fennoria.ui.fragments.task.DBLoadTask;
import com.fennoria.ui.fragments.task.ForceReloadTask;
import com.fennoria.ui.fragments.task.MultiAddFavoriteTask;
import com.fennoria.ui.fragments.task.NewReplyTopDataLoadTask;
import com.fennoria.usecase.BlockUserUseCase;
import com.fennoria.usecase.ComposeTweetUseCase;
import com.fennoria.usecase.FavoriteUseCase;
import com.fennoria.usecase.ListUseCase;
import com.fennoria.usecase.LoadInitialListForSearchAroundTweetsUseCase;
import com.fennoria.usecase.LoadInitialRetweetedUsersUseCase;
import com.fennoria.usecase.MakeNewPagerUseCase;
import com.fennoria.usecase.MultiReplyUseCase;
import com.fennoria.usecase.MuteChecker;
import com.fennoria.usecase.QuoteUnofficialRTUseCase;
import com.fennoria.usecase.ReplyUseCase;
import com.fennoria.usecase.RetweetUseCase;
import com.fennoria.usecase.SearchAroundTweetsUseCase;
import com.fennoria.usecase.ShowColorLabelSettingUseCase;
import com.fennoria.usecase.TwitterLoadUseCase;
import com.fennoria.usecase.UserStreamUseCase;
import com.fennoria.util.AccountLoadTaskUtil;
import com.fennoria.util.MyTwitterAsyncTaskWithInstance;
import com.fennoria.util.OAuthUtil;
import com.fennoria.util.TPUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;

import jp.quasatro.ui.DialogHelper;
import jp.quasatro.util.AssetUtil;
import jp.quasatro.util.Logger;
import jp.quasatro.util.ParallelAsyncTask;
import jp.quasatro.util.RegexUtil;
import jp.quasatro.util.StringResources;

import org.json.JSONArray;

import permissions.dispatcher.PermissionRequest;

import twitter4a.DirectMessage;
import twitter4a.EntitySupport;
import twitter4a.HashtagEntity;
import twitter4a.MediaEntity;
import twitter4a.Paging;
import twitter4a.ResponseList;
import twitter4a.Status;
import twitter4a.Twitter;
import twitter4a.TwitterObjectFactory;
import twitter4a.URLEntity;
import twitter4a.User;
import twitter4a.UserMentionEntity;

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

// 汎用タイムライン表示Fragment
public class TimelineFragment extends MyFragmentImpl implements SwipeRefreshLayout.OnRefreshListener, MyToolbarListener {

    /**
     * Request codes for startActivityForResult. onActivityResult in this class reacts only to
     * REQUEST_REPLY_TWEET, REQUEST_LIST_EDIT and REQUEST_TWEET_SELECT, and every other code
     * reaches its default branch. Each value is distinct, so one result can never match two cases.
     */
    public static final int REQUEST_CONVERSATION = 103;
    public static final int REQUEST_GOOGLE_TRANSLATE_APP = 112;
    public static final int REQUEST_GOOGLE_TRANSLATE_APP_STORE = 111;
    protected static final int REQUEST_LIST_EDIT = 106;
    protected static final int REQUEST_LIST_MEMBER = 107;
    protected static final int REQUEST_LIST_SUBSCRIBERS = 108;
    public static final int REQUEST_REPLY_DM = 110;
    public static final int REQUEST_REPLY_TWEET = 101;
    public static final int REQUEST_RT_USERS = 105;
    protected static final int REQUEST_THREAD = 300;
    public static final int REQUEST_TWEET_SELECT = 109;
    protected static final int REQUEST_USERLIST = 104;
    public static final int REQUEST_USERTIMELINE = 102;

    /**
     * Keeps the three most recent scroll deltas with their wall-clock times, newest in slot 0, so
     * other code can ask whether the list is moving quickly right now. In this class only the
     * scroll listener feeds it, and only when TPUtil.isApiLevelModern() is true. Otherwise every
     * slot stays at zero and isFastScrolling keeps answering false.
     */
    public static class ScrollingSpeedDetector {
        final int SLOT_COUNT = 3;
        long[] times = new long[SLOT_COUNT];
        long[] ys = new long[SLOT_COUNT];

        /**
         * A zero timestamp marks an empty slot. isFastScrolling treats any empty slot as too
         * little history, so the first two samples can never report fast scrolling.
         */
        public ScrollingSpeedDetector() {
            for (int i = 0; i < SLOT_COUNT; i++) {
                times[i] = 0;
                ys[i] = 0;
            }
        }

        /**
         * Shifts slots 0 and 1 into 1 and 2, dropping the oldest sample, then stores the current
         * time and the absolute delta in slot 0. Example: add(-15) leaves ys[0] = 15, so scrolling
         * up and scrolling down count the same.
         */
        public void add(int y) {
            for (int i = SLOT_COUNT - 1; i > 0; i--) {
                times[i] = times[i - 1];
                ys[i] = ys[i - 1];
            }
            long now = System.currentTimeMillis();
            times[0] = now;
            ys[0] = y > 0 ? y : -y;
        }

        /**
         * Builds a log string that pairs each slot's distance with its age in milliseconds,
         * measured against the time of this call.
         */
        public String dump() {
            long now = System.currentTimeMillis();
            return "times[0]=(" + ys[0] + "," + (now - times[0]) + ") "
                    + "times[1]=(" + ys[1] + "," + (now - times[1]) + ") "
                    + "times[2]=(" + ys[2] + "," + (now - times[2]) + ") ";
        }

        /**
         * Needs all three slots filled, but judges only the newest sample: it must be under 200 ms
         * old and have moved more than 10 pixels. Example: a 12 px delta 50 ms ago gives true. An
         * 8 px delta, or a 12 px delta 250 ms ago, gives false.
         */
        public boolean isFastScrolling() {
            if (times[0] == 0 || times[1] == 0 || times[2] == 0) {
                return false;
            }
            return (System.currentTimeMillis() - times[0] < 200 && ys[0] > 10);
        }
    }

    /**
     * The row list backing the adapter. createTimelineAdapter hands this same list to
     * TimelineRendererImpl, so any change here shows on screen only after a notify call on
     * mAdapter. Pagers and a single trailing DUMMY_SPACER row also live in this list.
     */
    public LinkedList<ListData> mStatusList = new LinkedList<ListData>();
    /**
     * Ids already inserted. reflectRetweetedUsersToList stores user ids here and skips duplicates
     * by them. loadDummyJsonData adds status ids, and removeStatus and deleteFromStatusList remove
     * ids. doLoadRetweetedUsers clears it together with mStatusList, so the duplicate check starts
     * fresh.
     */
    public HashSet<Long> mLoadedIdSet = new HashSet();
    public MyRowAdapterForTimeline mAdapter = null;
    /**
     * Saved scroll position: the id of the top row that has an id, plus the pixel top of the first
     * child view. doSaveScrollInfo writes it and doResumeLogic reads it back. An id of -1 means
     * nothing has been saved.
     */
    public long mLastListViewDataId = -1;
    public int mLastListViewY = 0;
    /**
     * Index of the topmost unread row, or -1 when unknown. onMainContentScrolled only ever lowers
     * it, and getUnreadCount returns it unchanged.
     */
    public int mLastUnreadItemIndex = -1;
    /**
     * Never set in this class. startInitialDBLoadTask only reads it, to skip a second initial
     * database load.
     */
    public boolean mInitialDBLoaded = false;
    /**
     * Copied into the adapter config, so changing it takes effect only when createTimelineAdapter
     * runs again.
     */
    public boolean mImageOnlyMode = false;
    public ScrollingSpeedDetector mScrollingSpeedDetector = new ScrollingSpeedDetector();
    public RecyclerView mRecyclerView;
    public SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Loaded in onCreate from the ShowFirstRTOnlyMode preference, and only for pane types that
     * PaneInfo.isFirstRTOnlyModeAvailable accepts. For every other pane it stays false.
     */
    public boolean mShowFirstRTOnlyMode = false;
    public final g<Long, Long> mShownRetweetIdToStatusIdMap = new g<>(100);
    /**
     * Cached database tab id. getTabIdOrCreate fills it, and -1 means not resolved yet, so the
     * lookup is tried again on the next call.
     */
    private long mTabId = -1; // DBタブID
    private MyImageGetterForRowAdapter mImageGetter;
    private final com.e.a.a.a.a_2 mItemTouchListener = new com.e.a.a.a.a_2();
    /**
     * Set through setDBLoadTaskRunningFlag and cleared through unsetDBLoadTaskRunningFlag. While
     * it is true, auto reload, scroll restore, unread index updates and stream replay into the UI
     * are all held back.
     */
    protected boolean mDBLoadTaskRunning = false;
    /**
     * Rounded account icon cached after the first load in setAlertDialogAccountTitleIcon, so later
     * dialogs get their icon at once.
     */
    private Drawable mCurrentAccountIconDrawable;
    // 表示中のダイアログ
    private DialogHelper mCurrentDialog = null;
    // UserStream再接続タスク
    private ReconnectUserStreamTask mReconnectUserStreamTask = null;
    /**
     * Scroll distance in pixels that hides or shows the bottom toolbar. It stays 0 until
     * setupDelayed calls initBottomToolbarAutoHide.
     */
    private int mBottomToolbarAutoHideSensitivity = 0;
    /**
     * Row callbacks handed to the adapter through its config in createTimelineAdapter. The tap
     * handlers fetch the row again from the renderer's items by position, so they act on what the
     * adapter currently holds.
     */
    private MyRowAdapterForTimeline.OnRowClickListener onClickRowListener = new MyRowAdapterForTimeline.OnRowClickListener() {
        // 最後にクリックした時刻
        private long mLastClickedTime = 0;

        // Picks the user whose profile a thumbnail opens. For a status it is the author, or the
        // original author of a retweet. For a list it is the owner. For a DM it is the sender or
        // recipient depending on the pane, and for a DM thread it is the other party. It returns
        // null for unlisted row types and for a status that cannot be loaded.
        private User getDataTargetUser(ListData listData) {
            FragmentActivity activity = getActivity();
            switch (listData.type) {
                case STATUS: {
                    Status status = listData.as(StatusListData.class).getStatus(activity);
                    // getStatus can return null, and then no profile is opened.
                    if (status == null) return null;
                    if (status.isRetweet()) {
                        status = status.getRetweetedStatus();
                    }
                    return status.getUser();
                }

                case LIST:
                    return listData.as(UserlistListData.class).list.getUser();

                case DM: {
                    DirectMessage dm = listData.as(DMListData.class).getDM(activity);
                    // In a DM pane the sender is shown and in a SENT_DM pane the recipient. A DM
                    // row in any other pane type breaks out of the switch and returns null.
                    switch (mPaneInfo.type) {
                        case DM:
                            return dm.getSender();
                        case SENT_DM:
                            return dm.getRecipient();
                    }
                    break;
                }
                case DM_THREAD_LIST: {
                    // When this tab's account received the message, the sender is the other party;
                    // otherwise the recipient is.
                    DirectMessage dm = listData.as(ThreadListData.class).getDM(activity);
                    // 対話先の相手のアイコンを表示する
                    return dm.getRecipientId() == getTabAccountUserId()
                            ? dm.getSender() : dm.getRecipient();
                }
                case DM_THREAD_DATA: {
                    DirectMessage dm = ((ThreadData) listData).getDM(activity);
                    return dm.getSender();
                }

                case USER:
                    return listData.as(UserListData.class).user;

                case RT_USER:
                    return listData.as(RetweetUserListData.class).user;
            }
            return null;
        }

        @Override
        public void onClick(ListData item, int position, View view) {
            if (mAdapter == null) {
                Logger.warn("mAdapter is null");
                return;
            }

            // タップ連打対応(1秒以内の連続タップは無視する)
            long now = System.currentTimeMillis();
            if (now - mLastClickedTime < 1000) {
                Logger.verbose("連続タップ抑止");
                return;
            }
            // The time is stored only for taps that are accepted, so ignored taps do not extend
            // the window. Example: taps at 0 ms, 600 ms and 1100 ms run the first and the third,
            // because 1100 is measured from 0.
            mLastClickedTime = now;

            // 選択行のリストデータを取得
            ListData listData = (ListData) mAdapter.renderer.getItems().get(position);
            // The position is looked up in the renderer's items, not taken from the item argument,
            // so the row handed on always matches the adapter's current list.
            onListItemClickLogic(listData, view, position);
        }

        @Override
        public void onClickPicture(View v, ListData item, int position, int pic_index) {
            // A null item is ignored. Otherwise pic_index goes unchanged to MediaUrlPresenter,
            // which receives the whole row.
            if (item != null) {
                Logger.verbose("[" + position + "][" + item.type + "]");
                MediaUrlPresenter.showPicture(getActivity(), TimelineFragment.this, item, pic_index);
            }
        }

        @Override
        public void onClickQuoteArea(ListData listData, int position) {
            // Only status rows have a quote area. A retweet is unwrapped first, so the quoted
            // tweet of the original post is the one opened.
            if (listData.type != ListData.Type.STATUS) return;

            Status statusOrRetweet = listData.as(StatusListData.class).getStatus(getActivity());
            if (statusOrRetweet == null) return;

            Status statusExceptRetweet = statusOrRetweet.isRetweet() ? statusOrRetweet.getRetweetedStatus() : statusOrRetweet;

            long qsId = Twitter4AUtil.getQuoteTweetStatusId(statusExceptRetweet);
            // The quoted status id is passed as a decimal string under TARGET_DATA, together with
            // the pane's account. The result comes back under REQUEST_CONVERSATION, which
            // onActivityResult sends to its default branch.
            Intent intent = FennoRia.createIntent(getActivity(), 2, getPaneAccountId());
            intent.putExtra("TARGET_DATA", String.valueOf(qsId));
            startActivityForResult(intent, REQUEST_CONVERSATION);
        }

        @Override
        public void onClickReplyThumbnail(ListData listData, int position) {
            if (listData != null) {
                Logger.info("onClickRowListener.onClickReplyThumbnail, [" + position + "][" + listData.type + "]");
                FragmentActivity activity = getActivity();
                switch (listData.type) {
                    case STATUS: {
                        Status status = listData.as(StatusListData.class).getStatus(activity);
                        if (status == null) break;
                        if (status.isRetweet()) {
                            status = status.getRetweetedStatus();
                        }
                        String replyScreenName = status.getInReplyToScreenName();
                        User replyUser = null;
                        // The reply target is looked up only in the in-memory cache by screen
                        // name, and only when TPConfig.showReplyUserThumbnail is on and the name
                        // is non-empty. There is no network lookup, so a cache miss opens nothing.
                        if (TPConfig.showReplyUserThumbnail && replyScreenName != null && replyScreenName.length() > 0) {
                            replyUser = AppCache.sUserCacheByScreenName.get(replyScreenName);
                        } else {
                            Logger.notice("onClickReplyThumbnail, but not found in memory cache[" + replyScreenName + "]");
                        }
                        if (replyUser != null) {
                            // 見つかったのでキャッシュ更新
                            AppCache.sUserCacheByScreenName.put(replyUser.getScreenName(), replyUser);
                            // 見つかったらユーザービューを表示
                            Intent intent = FennoRia.createIntent(getActivity(), 1, mPaneInfo.getAccountId());
                            // The profile is opened with SHOW_PROFILE set and the screen name as
                            // TARGET_DATA, under REQUEST_USERTIMELINE.
                            intent.putExtra("SHOW_PROFILE", true);
                            intent.putExtra("TARGET_DATA", replyUser.getScreenName());
                            TimelineFragment.this.startActivityForResult(intent, REQUEST_USERTIMELINE);
                        }
                    }
                    break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onClickThumbnail(ListData listData, int position) {
            // A tap and a long tap open the same user through ShowUserTimelinePresenter. The only
            // difference is the boolean flag: true here, false in onLongClickThumbnail.
            if (listData != null) {
                Logger.info("onClickRowListener.onClickThumbnail, [" + position + "][" + listData.type + "]");
                User user = getDataTargetUser(listData);
                if (user != null) {
                    new ShowUserTimelinePresenter(TimelineFragment.this).showUserTimeline(user, true);
                }
            }
        }

        @Override
        public boolean onLongClick(ListData item, int position, View view) {
            // Returning false leaves the long click unconsumed, both when no adapter exists and
            // when the position is past the end of the renderer's items.
            if (mAdapter == null) {
                Logger.warn("mAdapter is null");
                return false;
            }

            if (position >= mAdapter.renderer.getItems().size()) {
                Logger.warn("out of index[" + position + "]");
                return false;
            }

            // 選択行のリストデータを取得
            ListData listData = (ListData) mAdapter.renderer.getItems().get(position);
            return onListItemLongClickLogic(listData, view, position);
        }

        @Override
        public boolean onLongClickPicture(View v, ListData listData, int position, int pictureIndex) {
            // The picture index selects the nth URL from MediaUrlDispatcher.getMediaUrlsNotNull.
            // Example: index 2 with only two media URLs returns false and shows no submenu. It
            // returns true only when the image URL submenu was shown.
            if (listData != null) {
                Logger.verbose("[" + position + "][" + listData.type + "]");
                EntitySupport entitySupport = FragmentUtil.getEntitySupportFromListData(getActivity(), listData);
                if (entitySupport != null) {
                    ArrayList<MediaUrlDispatcher.UrlEntityResult> urlResultList = MediaUrlDispatcher.getMediaUrlsNotNull(entitySupport);
                    if (pictureIndex < urlResultList.size()) {
                        MediaUrlDispatcher.UrlEntityResult result = urlResultList.get(pictureIndex);
                        Logger.trace("[" + pictureIndex + "], url[" + result + "]");
                        new ShowImageUrlSubMenuPresenter(TimelineFragment.this).show(entitySupport, result.url);
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public boolean onLongClickThumbnail(ListData listData, int position) {
            // Consumes the long tap only when a user could be resolved for the row.
            if (listData != null) {
                Logger.info("onClickRowListener.onLongClickThumbnail, [" + position + "][" + listData.type + "]");
                User user = getDataTargetUser(listData);
                if (user != null) {
                    new ShowUserTimelinePresenter(TimelineFragment.this).showUserTimeline(user, false);
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Matches a tapped URL against the status's entities in a fixed order: expanded URL entities
     * that are media URLs, then media entity URLs, then mention profile URLs, then hashtag search
     * URLs. The first match opens the media viewer, the user or the search and returns true. False
     * lets onTextViewSingleTapURL try TwitLonger or the external browser.
     */
    private boolean _treatSingleTapUrl(String url, Status status) {
        // 画像URLかチェック
        // 拡張URL
        for (URLEntity urlEntity : status.getURLEntities()) {
            String expandedUrl = urlEntity.getExpandedURL();
            // An expanded URL that matches but is not a media URL is not handled here, and the
            // checks below still run.
            if (url.equals(expandedUrl)) {
                if (MediaUrlDispatcher.isMediaUrl(urlEntity.getExpandedURL())) {
                    // 画像URLだったので画像ビューアを開く
                    Logger.trace("url: 画像URL or 動画URLだったので画像ビューア or 動画プレイヤーを開く[" + expandedUrl + "]");
                    MediaUrlPresenter.openMediaUrl(this, status, expandedUrl);
                    return true;
                }
            }
        }

        // 画像URL (画像の場合は拡張URLにはいってない)
        for (MediaEntity mediaEntity : status.getMediaEntities()) {
            // The tapped URL must equal the string from getTwitterMediaURLOrHttps exactly, because
            // media links are not found among the expanded URLs.
            String mediaUrl = MediaUrlDispatcher.getTwitterMediaURLOrHttps(mediaEntity);
            if (url.equals(mediaUrl)) {
                Logger.trace("media: 画像URL or 動画URLだったので画像ビューア or 動画プレイヤーを開く[" + mediaUrl + "]");
                MediaUrlPresenter.openMediaUrl(this, status, mediaUrl);
                return true;
            }
        }

        // メンションのURLか?
        UserMentionEntity[] mentionList = status.getUserMentionEntities();
        for (UserMentionEntity mention : mentionList) {
            // Each mention's profile URL is rebuilt from its screen name and compared. The
            // ScreenNameUser is built from the mention's name and id with null as its third
            // argument.
            if (url.equals(TwitterUrlUtil.createTwitterUserUrl(mention.getScreenName()))) {
                // メンションのURLだったので、ユーザーを表示
                Logger.trace("メンションURLなのでユーザActivityを開く");
                new ShowUserTimelinePresenter(this).showUserTimeline(new ScreenNameUser(mention.getScreenName(), mention.getId(), null));
                return true;
            }
        }

        // ハッシュタグのURLか?
        HashtagEntity[] hashtagList = status.getHashtagEntities();
        for (HashtagEntity hashtag : hashtagList) {
            // The search URL is rebuilt with a leading "#", but the search activity receives the
            // tag text without it.
            if (url.equals(TwitterUrlUtil.createTwitterSearchUrl("#" + hashtag.getText()))) {
                // ハッシュタグのURLだったので、検索Activityを開く
                Logger.trace("ハッシュタグURLなので検索Activityを開く");
                new ShowHashtagSearchActivityPresenter(this).showHashtagSearchActivity(hashtag.getText());
                return true;
            }
        }

        // 個別に処理すべきURLでなかった場合はfalseを返す
        return false;
    }

    /**
     * Builds a fresh adapter config from the pane type and TPConfig, wraps mStatusList in a new
     * renderer and adapter, points the image getter at it and attaches it to the RecyclerView. The
     * fast scroller's data observer is taken off the old adapter first, and setupFastScroller at
     * the end registers it on the new one.
     */
    private void createTimelineAdapter(Activity activity, String defaultPageTitle) {
        Logger.debug("TimelineFragment.doResumeLogic, createTimelineAdapter [" + defaultPageTitle + "]");

        MyRowAdapterForTimeline.Config config = new MyRowAdapterForTimeline.Config();
        config.onRowClickListener = onClickRowListener;

        // disableMute is true only for CONVERSATION and REPLY panes, and imageOnlyMode is copied
        // from the current mImageOnlyMode.
        String accountScreenName = getTabAccountScreenName();
        config.myUserId = getTabAccountUserId();

        // ミュートしない種別を設定
        config.disableMute = mPaneInfo.type == PaneType.CONVERSATION || mPaneInfo.type == PaneType.REPLY;
        // 画像のみモード
        config.imageOnlyMode = mImageOnlyMode;
        // 相互フォローフラグ
        switch (mPaneInfo.type) {
            case SEARCH: // 検索タブはユーザータブとしても使うので
                config.showMutualFollowMark = TPConfig.showFollowCountOnSearchResult;
                break;
            case RT_USERS:
            case LIST_MEMBER:
            case LIST_SUBSCRIBERS:
            case COLOR_LABEL_MEMBER:
            case SEARCH_USER:
            case BLOCKS:
                config.showMutualFollowMark = true;
                break;
            case FOLLOW:
            case FOLLOWER:
                // For FOLLOW and FOLLOWER the mutual-follow mark is set only when the pane has no
                // SCREEN_NAME parameter or names the tab account itself. Otherwise the config
                // keeps its default.
                if (mPaneInfo.getParam("SCREEN_NAME") == null || mPaneInfo.getParam("SCREEN_NAME").equals(accountScreenName)) {
                    // メインアカウントのリストの場合のみ表示する
                    config.showMutualFollowMark = true;
                }
                break;

            case TIMELINE:
            case REPLY:
            case FAVORITE:
            case QUOTED_TWEETS:
            case RT_OF_ME:
            case MYTWEET: // 自分のツイートもユーザータブとしても使うので
            case LIST:
            case CONVERSATION:
                config.showMutualFollowMark = TPConfig.showMutualIcon;
                break;
            default:
                break;
        }
        // フォロー者数・フォロワー数の表示設定
        switch (mPaneInfo.type) {
            case SEARCH: // 検索タブはユーザータブとしても使うので
                config.showFollowCount = TPConfig.showFollowCountOnSearchResult;
                break;

            // Pane types outside both switches leave showMutualFollowMark and showFollowCount at
            // whatever the config starts with.
            case TIMELINE:
            case REPLY:
            case FAVORITE:
            case QUOTED_TWEETS:
            case RT_OF_ME:
            case MYTWEET: // 自分のツイートもユーザータブとしても使うので
            case LIST:
                config.showFollowCount = TPConfig.showFollowCountOnTL;
                break;
            default:
                break;
        }

        // FastScroll
        if (mAdapter != null && TPConfig.enableFastScroll && getView() != null) {
            // unregisterObserver
            VerticalRecyclerViewFastScroller fastScrollView = (VerticalRecyclerViewFastScroller) getView().findViewById(R.id.fast_scroller);
            // Unregistering an observer that was never registered makes the adapter's observable
            // throw IllegalStateException. The exception is only logged so the rebuild goes on.
            try {
                mAdapter.unregisterAdapterDataObserver(fastScrollView.getAdapterDataObserver());
            } catch (IllegalStateException e) {
                Logger.debugException(e);
            }
        }

        // The renderer gets mStatusList itself, not a copy, so later list edits and notify calls
        // reach this adapter.
        mAdapter = new MyRowAdapterForTimeline(activity, new TimelineRendererImpl(activity, this, mPaneInfo.getAccountId(), mStatusList, config));
        // The image getter is created once and afterwards only re-pointed at each new adapter.
        // config.mImageGetter is set after the adapter exists because the getter is built from
        // that adapter.
        if (mImageGetter == null) {
            mImageGetter = new MyImageGetterForRowAdapter(getActivity(), mAdapter);
        } else {
            // refresh (new reference of renderer.items)
            mImageGetter.setAdapter(mAdapter);
        }
        config.mImageGetter = mImageGetter;

        // リスト設定
        RecyclerViewUtil.setupRecyclerView(mRecyclerView, activity);
        // setupRecyclerView runs again on every rebuild, before the new adapter is attached.
        mRecyclerView.setAdapter(mAdapter);
        // Removing before adding keeps exactly one registration of mItemTouchListener, even though
        // this method runs on every adapter rebuild.
        mRecyclerView.removeOnItemTouchListener(mItemTouchListener);
        mRecyclerView.addOnItemTouchListener(mItemTouchListener);

        // FastScroller
        setupFastScroller(getView());
    }

    /**
     * Schedules an auto reload only when all of these hold: the pane type supports it, no initial
     * database load is running, the views exist, the list is at or near its top, and the
     * configured interval has passed since the last load.
     */
    private void doAutoReloadIfPassedIntervalSec() {
        // 自動リロード対象かチェック
        Logger.debug("doAutoReloadIfPassedIntervalSec[" + mPaneTitle + "]");
        // Only SEARCH, TIMELINE, REPLY, FAVORITE, QUOTED_TWEETS, MYTWEET and LIST panes qualify.
        if (!isAutoReloadSupportedType()) {
            // 種別違いスキップ
            Logger.debug("onActivatedOnViewPager[" + mPaneTitle + "]: オートリロード対象外");
            return;
        }

        // DBLoad中なら自動リロードしない
        if (mDBLoadTaskRunning) {
            Logger.debug("onActivatedOnViewPager[" + mPaneTitle + "]: DBLoad中なのでオートリロードキャンセル(1)");
            return;
        }
        // The views are set in onCreateView, so a call before that does nothing.
        if (mSwipeRefreshLayout == null) {
            Logger.debug("onActivatedOnViewPager[" + mPaneTitle + "]: ListView構築前なのでオートリロードキャンセル(1)");
            return;
        }
        if (mRecyclerView == null) {
            Logger.debug("onActivatedOnViewPager[" + mPaneTitle + "]: ListView構築前なのでオートリロードキャンセル(2)");
            return;
        }

        // 現時点のカーソル位置が下部にスクロールしていたら自動リロードしない
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        // firstVisibleItemPosition is read straight from the layout manager and drives the next
        // two checks.
        int firstVisibleItemPosition = layoutManager.l();
        // Values 0 and 1 still count as top, so a row that is only partly scrolled away does not
        // block the reload.
        if (firstVisibleItemPosition >= 2) {
            // 最上部にない場合はスキップ
            Logger.debug("onActivatedOnViewPager[" + mPaneTitle + "]: カーソルが最上部にないのでオートリロードキャンセル[" + firstVisibleItemPosition + "]");
            return;
        }
        // -1 is accepted for an empty list, where there is nothing to position. With rows present
        // it means the layout has not settled yet.
        if (mStatusList.size() != 0 && firstVisibleItemPosition == -1) {
            // カーソル位置が不定の場合はスキップ
            Logger.debug("onActivatedOnViewPager[" + mPaneTitle + "]: カーソルが不定なのでオートリロードキャンセル[" + firstVisibleItemPosition + "]");
            return;
        }
        Logger.debug("onActivatedOnViewPager[" + mPaneTitle + "]: カーソルが最上部にあるのでオートリロード開始[" + firstVisibleItemPosition + "]");

        // 最終読み込み時刻からの経過時間をチェック(制限時間を過ぎていればリロードする)
        long elapsedSec = (System.currentTimeMillis() - mLastLoadedTime) / 1000L;
        Logger.debug("onActivatedOnViewPager[" + mPaneTitle + "]: 経過時間[" + elapsedSec + "sec] 制限時間[" + TPConfig.tabAutoReloadIntervalSec + "sec]");
        // Integer division truncates, so 119.9 s counts as 119 s. Example: loaded 125 s ago with a
        // 120 s interval means a reload is reserved. An interval of 0 or less turns auto reload
        // off.
        boolean hasPassedIntervalSec = (TPConfig.tabAutoReloadIntervalSec > 0) && (elapsedSec >= TPConfig.tabAutoReloadIntervalSec);
        if (hasPassedIntervalSec) {
            Logger.debug("onActivatedOnViewPager[" + mPaneTitle + "]: オートリロード予約");
            reserveAutoReload();
        } else {
            Logger.debug("onActivatedOnViewPager[" + mPaneTitle + "]: 経過時間未達");
        }
    }

    // リツイートしたユーザー一覧情報を読み込む
    private void doLoadRetweetedUsers(final Context context) {
        // The work is posted to mHandler, so the busy check and the clearing run after the current
        // message finishes.
        Logger.debug(" 削除して取得開始");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // 通信中ならリトライ不要
                if (isCurrentJobRunning()) {
                    Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show();
                    setSwipeRefreshLayoutRefreshing(false);
                    return;
                }
                // The list and the id set are cleared together so that no retweeter from the old
                // list is skipped as a duplicate.
                mStatusList.clear();
                mLoadedIdSet.clear();
                LoadInitialRetweetedUsersUseCase loadRetweetUsersUseCase = new LoadInitialRetweetedUsersUseCase(TimelineFragment.this);
                loadRetweetUsersUseCase.load();
            }
        });
    }

    /**
     * The pull-to-refresh path for most panes. It checks the consumer key and the busy state, may
     * fire the search-around pager instead, builds the next Paging from the current rows, marks
     * every status read and then starts TwitterLoadUseCase.
     */
    private void doLoadStatus(Context context) {
        // コンシューマキーの設定を確認
        if (!OAuthUtil.isValidConsumerKey(context)) {
            // Returns here without touching the refresh spinner.
            Logger.info("doLoadStatus: ConsumerKeyが不正なので続行不可");
            return;
        }

        // 通信中ならリトライ不要
        if (isCurrentJobRunning()) {
            Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show();
            // The spinner is stopped because no new load starts while another job runs.
            setSwipeRefreshLayoutRefreshing(false);
            return;
        }

        // 前後のツイートを検索するを実行する場合の処理
        if (mPaneInfo.type == PaneType.MYTWEET && mPaneInfo.getParam("SEARCH_AROUND_TWEETS_MODE") != null) {
            // リストが3件以内の場合だけ、ページャを起動する
            if (mStatusList.size() <= 3) {
                Logger.trace("「前後のツイートを検索する」を実行する[" + mStatusList.size() + "]");
                // In search-around mode with at most three rows, a SearchAroundTweetsPagerListData
                // at index 1 is fired in place of a normal load. Example: three rows with that
                // pager second call firePager(row, 1) and return.
                if (mStatusList.size() >= 2) {
                    ListData listData = mStatusList.get(1);
                    if (listData instanceof SearchAroundTweetsPagerListData) {
                        firePager(listData, 1);
                        return;
                    }
                }
            }
        }

        // ペインのステータス種別と取得済み情報から次のリクエストに使うPagerを事前に作成
        Paging paging = new MakeNewPagerUseCase().makeNewPager(context, mPaneInfo, mStatusList, getTabAccountUserId());

        // 未読を既読に変更
        for (ListData listData : mStatusList) {
            // Every STATUS row becomes read before the request. MakeNewPagerUseCase has already
            // seen the list, so its Paging is built from the rows before this change.
            if (listData.type == ListData.Type.STATUS) {
                // 既読に変更
                listData.readStatus = ListData.ReadStatus.Read;
            }
        }
        // The adapter is refreshed so the read state shows before the response arrives.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        // 次のリクエストを開始
        TwitterLoadUseCase twitterLoadUseCase = new TwitterLoadUseCase();
        // The Paging was prepared before the loop above, using the tab account's user id.
        twitterLoadUseCase.load(this, paging);
    }

    /**
     * Adds the selected statuses to favorites in one background task, unless another job is
     * already running.
     */
    private void doMultiFavorite(long[] idList) {
        // 通信中ならリトライ不要
        if (isCurrentJobRunning()) {
            Toast.makeText(getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
            return;
        }

        MultiAddFavoriteTask multiAddFavoriteTask = new MultiAddFavoriteTask(TimelineFragment.this, idList);
        multiAddFavoriteTask.parallelExecute();
        // Registering the task as current makes the isCurrentJobRunning checks elsewhere refuse
        // new loads while it runs.
        setCurrentTask(multiAddFavoriteTask);
    }

    // 最後に表示していた最上部のIDと表示位置をメモっておく
    private void doSaveScrollInfo(boolean async) {

        long start = System.currentTimeMillis();
        // Clearing first means any early return leaves "no saved position" (-1, 0) instead of a
        // stale one.
        mLastListViewDataId = -1;
        mLastListViewY = 0;

        if (mRecyclerView == null) {
            Logger.debug("doSaveScrollInfo: スクロール位置保存[" + mPaneTitle + "] => listview不正");
            return;
        }

        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        // Starts from the index the layout manager reports. A negative index or one past the end
        // skips the loop, and nothing is saved.
        int index = layoutManager.l();

        // IDを持たない項目はスキップして次の項目を使う
        while (index >= 0 && index < mStatusList.size()) {
            long dataId = mStatusList.get(index).getId();

            // Rows with a negative id cannot be found again later, so the search moves to the next
            // row. Example: rows 3 and 4 have id -1 and row 5 has id 900, so 900 is saved.
            if (dataId < 0) {
                // did がない
                Logger.debug("doSaveScrollInfo: スクロール位置保存[" + mPaneTitle + "] => 失敗:did is -1, pos[" + index + "]");
                index++;
                continue;
            }

            mLastListViewDataId = dataId;
            mLastListViewY = 0;
            // mLastListViewY always comes from the first child view, even when the saved id
            // belongs to a later row.
            if (mRecyclerView.getChildCount() > 0) {
                mLastListViewY = mRecyclerView.getChildAt(0).getTop();
            }
            final Context context = getActivity();
            if (context != null) {
                // Resolving the tab id may create a tab row in the database the first time.
                final long tabId = getTabIdOrCreate(context);
                if (tabId != -1) {
                    // onStop saves asynchronously and doResetAdapter saves synchronously. The
                    // posted runnable reads mLastListViewDataId when it runs, not when it is
                    // posted.
                    if (async) {
                        // 非同期
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                MyDatabaseUtil.setAccountTabUnreadDataId(context, tabId, mLastListViewDataId);
                            }
                        });
                    } else {
                        // 同期
                        MyDatabaseUtil.setAccountTabUnreadDataId(context, tabId, mLastListViewDataId);
                    }
                    Logger.debug("doSaveScrollInfo: スクロール位置保存[" + mPaneTitle + "]"
                            + " => saved[" + tabId + "], did[" + mLastListViewDataId + "], pos[" + index + "]");
                } else {
                    Logger.debug("doSaveScrollInfo: スクロール位置保存[" + mPaneTitle + "] => 失敗:invalid tabid");
                }
            } else {
                Logger.debug("doSaveScrollInfo: スクロール位置保存[" + mPaneTitle + "] => 失敗:context is null");
            }
            // Only the first row with an id is used, so at most one database write happens per
            // call.
            break;
        }

        Logger.debugElapsed("doSaveScrollInfo: スクロール位置保存[" + mPaneTitle + "][" + mLastListViewDataId + "][" + index + "], elapsed[{elapsed}ms]"
                , start);
    }

    /**
     * getResources throws IllegalStateException when the fragment is not attached. setupDelayed
     * catches that and stops its setup.
     */
    private void initBottomToolbarAutoHide() {
        mBottomToolbarAutoHideSensitivity = getResources().getDimensionPixelSize(R.dimen.bottom_toolbar_auto_hide_sensitivity);
    }

    // オートリロード対象種別かチェックする
    private boolean isAutoReloadSupportedType() {
        // SEARCH is listed, but tabChangedLogic calls doAutoReloadIfPassedIntervalSec only for
        // pinned search tabs.
        switch (mPaneInfo.type) {
            case SEARCH: // 検索タブ
            case TIMELINE:
            case REPLY:
            case FAVORITE:
            case QUOTED_TWEETS:
            case MYTWEET:
            case LIST:
                return true;
            default:
                return false;
        }
    }

    // スクロール時の未読位置更新と既読設定
    private void onMainContentScrolled(int firstVisibleItem, int visibleItemCount, boolean firstVisibleItemChanged) {
        // Unread tracking and read marking are both skipped while the initial database load is
        // reshaping the list.
        if (mDBLoadTaskRunning) {
            Logger.debug("onScroll, DBロード中なので未読位置を更新しない");
            return;
        }

        // The unread index only moves toward the top. Example: it is 10 and row 6 becomes first,
        // so it becomes 6 and the activity is notified. Scrolling back down to row 12 leaves it at
        // 6. A value of -1 is never changed here.
        if (mLastUnreadItemIndex >= 0 && mLastUnreadItemIndex > firstVisibleItem) {
            Logger.debug("onScroll, [" + mPaneTitle + "] 未読位置更新[" + firstVisibleItem + "]");
            mLastUnreadItemIndex = firstVisibleItem;
            FennoRia fennoRia = getFennoRiaActivity();
            if (fennoRia != null) {
                fennoRia.onFennoRiaPageLoaded();
            }
        }

        // Read marking needs both a change of first row and TPConfig.setReadAfterShown.
        if (firstVisibleItemChanged && TPConfig.setReadAfterShown) {
            // 表示された項目を既読にする
            int size = mStatusList.size();
            // The loop stays inside the list. Example: first 4 and visible 3 on a 5-row list mark
            // only rows 4 and 5.
            for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount && i >= 0 && i < size; i++) {
                ListData listData = mStatusList.get(i);
                if (listData.readStatus == ListData.ReadStatus.Unread) {
                    listData.readStatus = ListData.ReadStatus.Read;
                    Logger.debug("onScroll: 既読設定[" + i + "]");
                }
            }
        }
    }

    // スクロール量に応じて下部ツールバーを表示/非表示にする
    private void onMainContentScrolledForToolbarAutoShow(int firstVisibleItem, int totalScrollThisWay, boolean nearLastItem) {
        // Only the page currently shown may move the shared bottom toolbar.
        if (!isCurrentFragment()) {
            return;
        }

        // A positive total comes from the first row's top moving up in one direction. With a
        // sensitivity of 48 in hide-on-scroll-down mode, a total of 60 hides the toolbar, -30
        // shows it (below -24) and -20 changes nothing.
        if (firstVisibleItem > 1 && !nearLastItem) {
            // In this mode hiding needs the full sensitivity and showing needs half of it in the
            // other direction. The other branch swaps the directions.
            if (TPConfig.autoHideBottomToolbarWhenScrollingDown) {
                if (totalScrollThisWay > mBottomToolbarAutoHideSensitivity) {
                    getFennoRiaActivity().showBottomToolbarIfAutoHideMode(false);
                } else if (totalScrollThisWay < -mBottomToolbarAutoHideSensitivity / 2) {
                    getFennoRiaActivity().showBottomToolbarIfAutoHideMode(true);
                }
            } else {
                // Here scrolling one way shows the toolbar once past half the sensitivity, and
                // scrolling the other way hides it once past the full sensitivity.
                if (totalScrollThisWay > mBottomToolbarAutoHideSensitivity / 2) {
                    getFennoRiaActivity().showBottomToolbarIfAutoHideMode(true);
                } else if (totalScrollThisWay < -mBottomToolbarAutoHideSensitivity) {
                    getFennoRiaActivity().showBottomToolbarIfAutoHideMode(false);
                }
            }
        } else {
            // 最上部付近・最下部付近では常に表示する
            getFennoRiaActivity().showBottomToolbarIfAutoHideMode(true);
        }
    }

    // 少し待ってから、タブが移動していなければリロードする
    private void reserveAutoReload() {
        // The 600 ms delay lets a quick swipe pass over this tab. After it, the reload starts only
        // if no job is running, the activity exists, this page is still the current one and the
        // pager is not being dragged.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isCurrentJobRunning()) {
                    Logger.debug("onActivatedOnViewPager[" + mPaneTitle + "]: 通信中なのでキャンセル");
                    return;
                }

                FennoRia fennoRia = getFennoRiaActivity();
                if (fennoRia == null) {
                    Logger.debug("onActivatedOnViewPager[" + mPaneTitle + "]: TP is null");
                    return;
                }

                // This fragment's index in the ViewPager must equal the activity's current index,
                // so a tab that was passed over never reloads.
                if (mPositionInViewPager == fennoRia.getCurrentFragmentIndex() && !fennoRia.isViewPagerDragging()) {
                    Logger.debug("onActivatedOnViewPager[" + mPaneTitle + "]: リロード開始");
                    doReload();

                    // 強制リロードフラグをクリア
                    if (mPaneInfo.type == PaneType.REPLY && App.sForceReloadReplyAfterNextDBLoad) {
                        // The force flag for the pane type that just reloaded is consumed so the
                        // next tab change does not force another reload.
                        App.sForceReloadReplyAfterNextDBLoad = false;
                    }
                    if (mPaneInfo.type == PaneType.DM_THREAD_LIST && App.sForceReloadDMAfterNextDBLoad) {
                        App.sForceReloadDMAfterNextDBLoad = false;
                    }
                } else {
                    Logger.debug("onActivatedOnViewPager[" + mPaneTitle + "]: タブ移動済みなのでリロードキャンセル["
                            + mPositionInViewPager + "]["
                            + fennoRia.getCurrentFragmentIndex() + "]["
                            + fennoRia.isViewPagerDragging() + "]");
                }
            }
        }, 600);
    }

    /**
     * Shows and wires the fast scroller when TPConfig.enableFastScroll is on, and hides it
     * otherwise. A null view does nothing.
     */
    private void setupFastScroller(View view) {
        if (view == null) {
            return;
        }

        VerticalRecyclerViewFastScroller fastScroller = (VerticalRecyclerViewFastScroller) view.findViewById(R.id.fast_scroller);
        if (TPConfig.enableFastScroll) {
            fastScroller.setVisibility(View.VISIBLE);
            fastScroller.setRecyclerView(mRecyclerView);
            // Removing first keeps a single scroll listener even when setup runs on every adapter
            // rebuild.
            mRecyclerView.removeOnScrollListener(fastScroller.getOnScrollListener());
            mRecyclerView.addOnScrollListener(fastScroller.getOnScrollListener());
            // The data observer is registered only when an adapter exists. createTimelineAdapter
            // unregisters it from the old adapter before building the next one.
            if (mAdapter != null) {
                mAdapter.registerAdapterDataObserver(fastScroller.getAdapterDataObserver());
            }
            Logger.trace("fast scroller setup");
        } else {
            fastScroller.setVisibility(View.GONE);
            Logger.trace("fast scroller setup: gone");
        }
    }

    /**
     * Called when this page becomes active. The tab logic starts with retry count 0, and then the
     * floating button is updated for the current stream state.
     */
    @Override
    public void onActivatedOnViewPager() {
        tabChangedLogic(0);

        updateFloatingCommandButtonForUserStream();
    }

    /**
     * Order matters here. The refresh listener and the initial database load start at once, but
     * setupDelayed, which adds the scroll listeners and the pinch handling, runs 100 ms later.
     * mSwipeRefreshLayout must already be set by onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.debug("TimelineFragment.onActivityCreated [" + mPaneTitle + "], mStatusList[" + getStatusListSize() + "]");
        super.onActivityCreated(savedInstanceState);

        // リフレッシュリスナ設定
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // 初回DB読み込み
        startInitialDBLoadTask();

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setupDelayed();
            }
        }, 100);

        Logger.noticeElapsed("startupseq[{elapsed}ms] TimelineFragment.onActivityCreated done [" + mPositionInViewPager + "][" + mPaneTitle + "]", App.sStartedAt);
    }

    /**
     * Reloads after a tweet only on RESULT_OK with TPConfig.refreshTimelineAfterTweet on and a
     * TIMELINE pane. It reloads after any successful list edit, and runs multi-reply or
     * multi-favorite for a batch selection.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.trace("request[" + requestCode + "] result[" + resultCode + "]");

        switch (requestCode) {
            // 投稿画面から戻ってきたときにリロードする
            case REQUEST_REPLY_TWEET:
                if (resultCode == Activity.RESULT_OK) {
                    if (TPConfig.refreshTimelineAfterTweet && isRefreshableAfterTweet()) {
                        Logger.debug("** onActivityResult: 投稿後のリロード開始");
                        doReload();
                    }
                }
                break;

            case REQUEST_LIST_EDIT:
                if (resultCode == Activity.RESULT_OK) {
                    Logger.debug("** onActivityResult: リスト変更後のリロード開始");
                    doReload();
                }
                break;

            case REQUEST_TWEET_SELECT:
                // マルチツイート系動作
                if (resultCode == Activity.RESULT_OK && data != null) {
                    long[] idList = data.getLongArrayExtra("SELECTED_ID_LIST");
                    int action = data.getIntExtra("ACTION", -1);
                    if (idList != null && idList.length > 0) {
                        // Action 1 replies to every selected id and action 2 favorites them. Any
                        // other action, or a null or empty id array, is ignored.
                        if (action == 1) {
                            new MultiReplyUseCase(this).doMultiReply(idList);
                        } else if (action == 2) {
                            doMultiFavorite(idList);
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Only DestroyBlockUser starts a full reload. Other menu actions leave the list as it is.
     */
    @Override
    public void onAfterCommonUserActionTask(MenuAction menuActionType) {
        switch (menuActionType) {
            case DestroyBlockUser:
                doForceReload();
                break;
        }
    }

    /**
     * Returns true only for a REPLY pane, after reloading. A null mPaneInfo or any other pane type
     * returns false.
     */
    @Override
    public boolean onClickToolbarReplyButton() {
        // 返信ビューならリロード(だけ)
        if (mPaneInfo != null && mPaneInfo.type == PaneType.REPLY) {
            Logger.debug("** onClickToolbarReplyButton: 返信ボタンによるリロード開始");
            doReload();
            return true;
        }
        return false;
    }

    @Override
    public boolean onClickToolbarScrollToBottomButton() {
        // Scrolls to the last index with offset 0. The list always ends in the spacer or pager
        // rows when they are present.
        RecyclerViewUtil.scrollToPositionWithOffset(mRecyclerView, mStatusList.size() - 1, 0);
        return true;
    }

    // スクロールトップ
    @Override
    public boolean onClickToolbarScrollToTopButton() {
        RecyclerViewUtil.scrollToPositionWithOffset(mRecyclerView, 0, 0);
        return true;
    }

    // 検索画面起動
    @Override
    public boolean onClickToolbarSearchButton() {
        // 検索名のない検索タブのページ位置を探して移動
        boolean ret = false;
        // getFennoRiaActivity is used without a null check, so this expects the fragment to be
        // attached to its activity.
        final FennoRia tp = getFennoRiaActivity();
        final int size = tp.getPaneInfoSize();
        for (int i = 0; i < size; ++i) {
            final PaneInfo paneInfo = tp.getPaneInfo(i);
            // The first SEARCH pane without a search name is the plain search tab, and the jump to
            // it is delayed 100 ms. Returns false when no such pane exists.
            if (paneInfo.type == PaneType.SEARCH && paneInfo.getSearchName() == null) {
                // 遅延してページ遷移
                final int tabIndex = i;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tp.jumpToTabPage(tabIndex);
                    }
                }, 100);
                ret = true;
                break;
            }
        }
        return ret;
    }

    // 更新ボタン
    @Override
    public boolean onClickToolbarUpdateButton() {
        // The button toggles: it cancels a running job, otherwise scrolls to the top and reloads.
        // It always reports the click as handled.
        if (isCurrentJobRunning()) {
            doCancelTask();
        } else {

            // リロード開始
            Logger.debug("** onClickToolbarUpdateButton: リロードボタンによるリロード開始");
            scrollToTop();
            doReload();
        }
        return true;
    }

    /**
     * Only logs the list size and the elapsed time; no layout is rebuilt here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int statusListSize = getStatusListSize();
        Logger.debugElapsed("TimelineFragment.onConfigurationChanged[{elapsed}ms] [" + mPaneTitle + "], mStatusList[" + statusListSize + "]", App.sStartedAt);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("TimelineFragment.onCreate [" + mPaneTitle + "]");

        // ShowFirstRTOnlyMode を取得
        if (PaneInfo.isFirstRTOnlyModeAvailable(getPaneType())) {
            // The preference is read only for pane types that support first-retweet-only mode.
            SharedPreferences prefs = PrefUtil.getSharedPreferences(getActivity());
            mShowFirstRTOnlyMode = prefs.getBoolean("ShowFirstRTOnlyMode", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug("TimelineFragment.onCreateView [" + mPaneTitle + "]");

        // setupSwipeRefreshLayoutRecyclerView must run here, because onActivityCreated uses
        // mSwipeRefreshLayout right away.
        View view = inflater.inflate(R.layout.fragment_timeline, container, false);

        // リスト・プルダウンリフレッシュ設定
        setupSwipeRefreshLayoutRecyclerView(view);

        // 検索ビューを最初に非表示にする
        View searchView = view.findViewById(R.id.search_area);
        // The search area and its maximize button start hidden, whatever the pane type.
        searchView.setVisibility(View.GONE);
        // 検索エリア最大化ボタンも非表示に
        View maximizeSearchButton = view.findViewById(R.id.maximize_search_area_button);
        maximizeSearchButton.setVisibility(View.GONE);

        Logger.noticeElapsed("startupseq[{elapsed}ms] TimelineFragment.onCreateView done [" + mPositionInViewPager + "][" + mPaneTitle + "]", App.sStartedAt);

        return view;
    }

    @Override
    public void onDestroy() {
        int statusListSize = getStatusListSize();
        Logger.debug("TimelineFragment.onDestroy [" + mPaneTitle + "], mStatusList[" + statusListSize + "]");

        // clean up to avoid leaks
        if (mRecyclerView != null) {
            // Removes every scroll listener, including those added by setupDelayed and
            // setupFastScroller.
            mRecyclerView.clearOnScrollListeners();
        }

        super.onDestroy();
    }

    /**
     * Keyboard shortcuts: F toggles favorite, P previews the image, Q quotes, R replies to all
     * (Alt+R retweets) and T composes. It returns false without a view, while the search field has
     * focus, or for any other key.
     */
    @Override
    public boolean onKeyUpCompat(int keyCode, KeyEvent event) {
        View myView = getView();
        if (myView == null) {
            return false;
        }

        // 検索中は無視
        EditText searchEdit = (EditText) myView.findViewById(R.id.search_edit);
        // While the search box has focus, letters are typed into it instead of firing shortcuts.
        if (searchEdit.hasFocus()) {
            // 検索エディットに入力中
            return false;
        }

        switch (keyCode) {

            // お気にいり
            case KeyEvent.KEYCODE_F: {
                new FavoriteUseCase(this).addOrRemoveFavorite();
                return true;
            }

            // 画像プレビュー
            case KeyEvent.KEYCODE_P: {
                new ShowCurrentImagePreviewPresenter(this).showCurrentImagePreview();
                return true;
            }

            // 引用RT
            case KeyEvent.KEYCODE_Q: {
                new QuoteUnofficialRTUseCase(this).quoteTweetOrUnofficialRetweet();
                return true;
            }

            // リツイート or 返信
            case KeyEvent.KEYCODE_R: {
                if (event.isAltPressed()) {
                    //RT
                    new RetweetUseCase(this).retweet();

                } else {
                    // 返信
                    new ReplyUseCase(this).replyAll();
                }
                return true;
            }

            // ツイート作成
            case KeyEvent.KEYCODE_T: {
                new ComposeTweetUseCase(this).composeTweet();
                return true;
            }
        }
        return false;
    }

    /**
     * Dispatches a row tap by type. Pager-like rows go to firePager, statuses to the status tap
     * logic, users to a status or user menu, and retweeters to their own menu. Other types do
     * nothing apart from the timing log.
     */
    protected void onListItemClickLogic(ListData listData, View v, int position) {
        long start = System.currentTimeMillis();

        switch (listData.type) {
            case PAGER:
            case SEARCH_NEXT_QUERY:
            case CURSOR:
            case PAGE:
            case SEARCH_AROUND_TWEETS_PAGER:
                // firePager acts only on PAGER and SEARCH_AROUND_TWEETS_PAGER. SEARCH_NEXT_QUERY,
                // CURSOR and PAGE reach its default branch.
                firePager(listData, position);
                break;

            case STATUS: {
                Status status = listData.as(StatusListData.class).getStatus(getActivity());
                if (status == null) {
                    return;
                }
                // 固有クリック処理
                Status statusOrRetweet = status;
                // statusOrRetweet keeps the wrapper and status becomes the original post. The
                // author passed on is the original author.
                if (status.isRetweet()) {
                    status = status.getRetweetedStatus();
                }
                onListItemStatusClickLogic(v, statusOrRetweet, status, status.getUser());
                break;
            }

            case USER: {
                User user = listData.as(UserListData.class).user;

                // ユーザーのstatusがあればステータスとして処理する
                Status status = user.getStatus();
                // A user row that carries a latest status is handled like a tap on that status,
                // with the listed user as its author.
                if (status != null) {
                    // StatusItem 扱い
                    onListItemStatusClickLogic(v, status, status, user);
                    break;
                }

                // User item clicked
                onListItemUserClickLogic(user);
                break;
            }

            case RT_USER: {
                // Both the retweeting user and the retweet status come from the same
                // RetweetUserListData.
                onListItemRetweetUserClickLogic(listData.as(RetweetUserListData.class).user,
                        listData.as(RetweetUserListData.class).status);
                break;
            }
        }

        Logger.debugElapsed("onListItemClickLogic: done[{elapsed}ms]", start);
    }

    protected boolean onListItemLongClickLogic(ListData listData, View v, int position) {
        // mMultiTouchZoomingFlag is true during a pinch gesture, and returning false leaves the
        // long press unconsumed.
        if (mMultiTouchZoomingFlag) {
            // ピンチイン・ズーム中なので処理しない
            return false;
        }

        Logger.debug("TimelineFragment.onListItemLongClickLogic: [" + listData.type + "][" + listData.getId() + "][" + listData.getRecordId() + "]");
        switch (listData.type) {
            case STATUS:
                // 固有ロングクリック処理
                return onListItemStatusLongClickLogic(v, listData.as(StatusListData.class).getStatus(getActivity()));

            // DM rows consume the long press without any action. Every other non-status type
            // leaves it unconsumed.
            case DM:
                return true;
            default:
                return false;
        }
    }

    /**
     * Shows a menu for a retweeting user. items and actions are parallel lists, so the dialog's
     * which index selects the action at the same position, and every new entry must be added to
     * both in the same order. The entries from addUserMenu come first.
     */
    public void onListItemRetweetUserClickLogic(final User user, Status status) {
        DialogHelper.Builder builder = new DialogHelper.Builder(getActivity());
        final FragmentActivity activity = getActivity();
        builder.setTitle("@" + user.getScreenName());
        ArrayList<IconItem> items = new ArrayList<>();
        final ArrayList<MenuAction> actions = new ArrayList<>();

        // The shared user menu entries come from ListItemClickMenuManager, together with its
        // right-icon click listener.
        ListItemClickMenuManager manager = new ListItemClickMenuManager(this);
        manager.addUserMenu(activity, items, actions, user, manager.getUserMenuRightIconClickListener());

        // リストに追加
        items.add(IconUtil.createIconItem(activity, R.string.menu_add_list, com.b.a.a.a.a_2.ADD_TO_LIST, FuncColor.twitterAction));
        actions.add(MenuAction.AddToList);

        // 前後のツイートを検索する
        items.add(IconUtil.createIconItem(activity, R.string.menu_search_around_tweets, com.b.a.a.a.a_2.SEARCH, FuncColor.view));
        actions.add(MenuAction.SearchAroundTweets);

        // プロファイルをブラウザで
        items.add(IconUtil.createIconItem(activity, R.string.browser_open_browser_button, com.b.a.a.a.a_2.GLOBE, FuncColor.share));
        actions.add(MenuAction.OpenBrowser);

        // カラーラベル
        items.add(createColorLabelItem(user.getId()));
        actions.add(MenuAction.SetColorLabel);

        // A final copy of status, captured by the listener for the search-around action.
        final Status status_ = status;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any action index the switch does not cover still closes the dialog.
                MenuAction action = actions.get(which);
                switch (action) {
                    case User:
                        new ShowUserTimelinePresenter(TimelineFragment.this).showUserTimeline(new ScreenNameUser(user));
                        break;
                    case AddToList:
                        new ListUseCase(TimelineFragment.this).addToList(user);
                        break;
                    case OpenBrowser:
                        getFennoRiaActivity().openExternalBrowser(TwitterUrlUtil.createTwitterUserUrl(user.getScreenName()));
                        break;
                    case SetColorLabel:
                        new ShowColorLabelSettingUseCase(getFennoRiaActivity()).showColorLabelSetting(user);
                        break;
                    case SearchAroundTweets:
                        new SearchAroundTweetsUseCase(TimelineFragment.this).startSearchAroundTweetsTask(user, status_);
                        break;
                    default:
                        break;
                }
                // This closes the dialog registered through setCurrentDialog at the end of this
                // method.
                safeCloseCurrentDialog();
            }
        };

        // The same listener serves both the icon adapter and the builder.
        builder.setAdapter(IconAlertDialogUtil.createAdapter(activity, items, listener), listener);
        DialogHelper dialog = builder.create();
        dialog.show();
        setCurrentDialog(dialog);
    }

    /**
     * TimelineTapExHelper gets the first chance, with false meaning a plain tap. The click menu is
     * shown only when the helper did not handle the tap.
     */
    public void onListItemStatusClickLogic(View v, Status statusOrRetweet, Status status, User user) {
        // タップ拡張処理
        if (new TimelineTapExHelper(this).doTapEx(v, statusOrRetweet, status, user, false)) {
            // 処理済み
        } else {
            // クリックメニュー表示
            new ShowStatusClickMenuPresenter(this).show(statusOrRetweet, status, user);
        }
    }

    protected boolean onListItemStatusLongClickLogic(View v, Status statusOrRetweet) {
        // A status that could not be loaded still consumes the long press, so no other handler
        // reacts.
        if (statusOrRetweet == null) {
            return true;
        }
        Status status = statusOrRetweet;
        if (status.isRetweet()) {
            status = status.getRetweetedStatus();
        }
        User user = status.getUser();

        // タップ拡張処理
        if (new TimelineTapExHelper(this).doTapEx(v, statusOrRetweet, status, user, true)) {
            // 処理済み
            return true;
        }

        // The long-click menu presenter decides whether the press is consumed.
        return new ShowStatusLongClickMenuPresenter(this).show(statusOrRetweet, status, user);
    }

    /**
     * Builds the same user menu as the retweeter menu, but adds a "remove from list" entry only
     * for LIST_MEMBER panes of the account's own lists, and an unblock entry only in BLOCKS panes.
     * There is no search-around entry here.
     */
    public void onListItemUserClickLogic(final User user) {
        DialogHelper.Builder builder = new DialogHelper.Builder(getActivity());
        final FragmentActivity activity = getActivity();
        builder.setTitle("@" + user.getScreenName());

        ArrayList<IconItem> items = new ArrayList<>();
        final ArrayList<MenuAction> actions = new ArrayList<>();

        ListItemClickMenuManager manager = new ListItemClickMenuManager(this);
        manager.addUserMenu(activity, items, actions, user, manager.getUserMenuRightIconClickListener());

        // リストに追加
        items.add(IconUtil.createIconItem(activity, R.string.menu_add_list, com.b.a.a.a.a_2.ADD_TO_LIST, FuncColor.twitterAction));
        actions.add(MenuAction.AddToList);

        // リストからユーザーを削除
        if (mPaneInfo.type == PaneType.LIST_MEMBER) {
            // A missing SCREEN_NAME parameter means the list belongs to the tab account.
            String screenName = mPaneInfo.getParam("SCREEN_NAME");
            if (screenName == null || screenName.equals(getTabAccountScreenName())) {
                // 自分のアカウントのリストに対してのみ処理可能
                items.add(IconUtil.createIconItem(activity, R.string.menu_delete_user_from_list, com.b.a.a.a.a_2.TRASH, FuncColor.twitterActionDelete));
                actions.add(MenuAction.DestroyFromList);
            }
        }

        // ブロックリストからの削除
        if (mPaneInfo.type == PaneType.BLOCKS) {
            // Unblocking goes through BlockUserUseCase.confirmDestroyBlock. A completed unblock
            // then comes back through onAfterCommonUserActionTask as DestroyBlockUser.
            items.add(IconUtil.createIconItem(activity, R.string.menu_delete_from_block_list, com.b.a.a.a.a_2.BLOCK, FuncColor.twitterActionDelete));
            actions.add(MenuAction.DestroyBlockUser);
        }

        // プロファイルをブラウザで
        items.add(IconUtil.createIconItem(activity, R.string.browser_open_browser_button, com.b.a.a.a.a_2.GLOBE, FuncColor.share));
        actions.add(MenuAction.OpenBrowser);

        // カラーラベル設定
        items.add(createColorLabelItem(user.getId()));
        actions.add(MenuAction.SetColorLabel);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                MenuAction action = actions.get(which);
                switch (action) {
                    case User:
                        new ShowUserTimelinePresenter(TimelineFragment.this).showUserTimeline(new ScreenNameUser(user));
                        break;
                    case AddToList:
                        new ListUseCase(TimelineFragment.this).addToList(user);
                        break;
                    case DestroyFromList:
                        new ListUseCase(TimelineFragment.this).confirmDestroyFromList(user);
                        break;
                    case DestroyBlockUser:
                        new BlockUserUseCase(TimelineFragment.this).confirmDestroyBlock(user);
                        break;
                    case OpenBrowser:
                        getFennoRiaActivity().openExternalBrowser(TwitterUrlUtil.createTwitterUserUrl(user.getScreenName()));
                        break;
                    case SetColorLabel:
                        new ShowColorLabelSettingUseCase(getFennoRiaActivity()).showColorLabelSetting(user);
                        break;
                    default:
                        break;
                }
                safeCloseCurrentDialog();
            }
        };

        builder.setAdapter(IconAlertDialogUtil.createAdapter(activity, items, listener), listener);
        DialogHelper dialog = builder.create();
        dialog.show();
        setCurrentDialog(dialog);
    }

    @Override
    public boolean onLongClickToolbarSearchButton() {
        return false;
    }

    // 更新ボタン長押し
    @Override
    public boolean onLongClickToolbarUpdateButton() {
        // A long press cancels a running job. Otherwise it starts the full reload, whose result is
        // always true.
        if (isCurrentJobRunning()) {
            doCancelTask();
            return true;
        }

        // 完全リロード開始
        Logger.debug("** onLongClickToolbarUpdateButton: リロードボタン長押しによる完全リロード開始");
        return doForceReload();
    }

    @Override
    public void onRefresh() {
        Logger.debug("** TimelineFragment.onRefresh [" + mPaneTitle + "]");
        FragmentActivity activity = getActivity();
        // A detached fragment does nothing, and the spinner is left as it is.
        if (activity == null) {
            return;
        }
        // RT_USERS clears its list and reloads it. The listed user, list and DM panes only stop
        // the spinner. All other panes load the next page.
        switch (mPaneInfo.type) {
            case RT_USERS:
                // リストをクリアして再取得する
                doLoadRetweetedUsers(activity);
                break;

            case FOLLOW:
            case FOLLOWER:
            case LIST_MEMBER:
            case LIST_SUBSCRIBERS:
            case COLOR_LABEL_MEMBER:
            case LISTS:
            case LISTS_SUBSCRIPTIONS:
            case DM:
            case SENT_DM:
            case CONVERSATION:
            case DM_THREAD_LIST:
            case DM_THREAD:
                // 何もしない
                setSwipeRefreshLayoutRefreshing(false);
                break;

            default:
                // 次のページを読み込む
                doLoadStatus(activity);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // NOTE: delegate the permission handling to generated method
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The generated dispatcher completes a request begun through saveImageOrVideoWithCheck.
        TimelineFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Adds nothing to the saved state; the list and the scroll position are kept in fields and in
     * the database instead.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        Logger.infoElapsed("[{elapsed}ms] stopped[" + mStopped + "], [" + mPaneTitle + "], mStatusList[" + getStatusListSize() + "]", App.sStartedAt);
        // mStopped is read before super.onStart runs, and that value is handed to the delayed
        // runnable.
        final boolean resume = mStopped;
        // The 10 ms delay lets the start finish before the adapter is rebuilt and the scroll
        // position restored.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // リストのリジューム処理開始
                doResumeLogic(resume);
            }
        }, 10);
        super.onStart();
    }

    /**
     * Saves the scroll position asynchronously, drops the adapter and stops the spinner so that
     * none of them is left in a stale state while stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        int statusListSize = getStatusListSize();
        Logger.infoElapsed("[{elapsed}ms] [" + mPaneTitle + "], mStatusList[" + statusListSize + "]", App.sStartedAt);

        // スクロールポジション保存
        doSaveScrollInfo(true);

        // アダプタを破棄する(onStartで再作成される)
        mAdapter = null;

        // The spinner is switched off on stop; a load still in progress is not cancelled here.
        Logger.trace(": バックグラウンドになるのでローディング表示を戻す");
        setSwipeRefreshLayoutRefreshing(false);
    }

    /*
     * 主にtwitter URLのクリック処理を行う
     * @param url タップされたURL
     */
    public void onTextViewSingleTapURL(String url, int position) {
        // Order: a position outside the renderer's items goes straight to the browser. For status
        // rows, the entity checks on the original post run next, then the TwitLonger pattern, and
        // anything left opens in the external browser.
        Logger.trace("url[" + url + "], position[" + position + "]");

        if (mAdapter == null) {
            Logger.error("mAdapter is null");
            return;
        }

        // An invalid position cannot be tied to a status, so no entity check is possible.
        if (position < 0 || position >= mAdapter.renderer.getItems().size()) {
            Logger.trace("該当しなかったので外部ブラウザを開く");
            getFennoRiaActivity().openExternalBrowser(url);
            return;
        }

        // 選択行のリストデータを取得
        ListData listData = (ListData) mAdapter.renderer.getItems().get(position);

        // Only STATUS rows get entity handling. For other row types the URL moves on to the
        // TwitLonger check.
        if (listData.type == ListData.Type.STATUS) {
            Status status = listData.as(StatusListData.class).getStatus(getActivity());
            if (status != null) {
                if (status.isRetweet()) {
                    status = status.getRetweetedStatus();
                }

                // A retweet is unwrapped first, because the entities belong to the original post.
                if (_treatSingleTapUrl(url, status)) {
                    return;
                }
            }
        }

        // TwitLongerのリンクか
        if (RegexUtil.match("https?://tl.gd/([^/]+)", url, null) != null) {
            showTwitLongerStatus(url);
            return;
        }

        // 個別に処理すべきURLでない場合は、デフォルト動作。つまり、外部ブラウザを開く
        Logger.trace("該当しなかったので外部ブラウザを開く");
        getFennoRiaActivity().openExternalBrowser(url);
    }

    public void reconnectUserStream() {
        // UserStream再接続タスクを実行(実行中なら何もしない)
        if (mReconnectUserStreamTask == null) {
            // The task field stays non-null while the task runs and is cleared in its
            // onPostExecute, so a second call during a run starts nothing.
            mReconnectUserStreamTask = new ReconnectUserStreamTask();
            mReconnectUserStreamTask.parallelExecute();
        }
    }

    /*
     * リスト末尾にリツイートしたユーザーを追加し、ListViewを更新する
     */
    public void reflectRetweetedUsersToList(final ResponseList<Status> retweetedStatuses) {
        // Drops the trailing spacer and pager, appends each retweeter whose user id is not yet
        // loaded, then adds one spacer and refreshes. Example: loaded ids {5, 7} and response
        // authors 7, 9, 9 add user 9 once, with skip = 2.
        long start = System.currentTimeMillis();

        // Pagerを元に次のデータリクエストを行っているので、元のPagerは不要
        removeLastDummySpacerAndPager();
        // The pager row is removed because it has just been used for this request.
        Logger.infoElapsed("remove last pager: elapsed[{elapsed}ms]", start);

        int skip = 0;

        int oldSize = mStatusList.size();

        // addPoint starts at the end of the list, so new users are appended in response order.
        int addPoint = mStatusList.size();
        if (retweetedStatuses.size() > 0) {
            // 新規データの挿入
            for (Status retweetedStatus : retweetedStatuses) {
                // 重複チェック
                User user = retweetedStatus.getUser();
                // Duplicates are detected by user id, so one user appears once even with several
                // retweets.
                if (mLoadedIdSet.contains(user.getId())) {
                    Logger.trace("重複:" + user.getName());
                    ++skip; // 重複スキップ
                    continue;
                }

                // リスト情報追加
                mStatusList.add(addPoint, new RetweetUserListData(user, retweetedStatus));
                // The id is recorded right away, so a repeat later in the same response is also
                // skipped.
                mLoadedIdSet.add(user.getId());
                ++addPoint;
            }
        }
        Logger.infoElapsed("loaded: new[" + retweetedStatuses.size() + "] old size[" + oldSize + "] size[" + mStatusList.size() + "] skip[" + skip + "] elapsed[{elapsed}ms]", start);

        // ダミースペースを1個入れる
        addDummySpacer();

        // アダプタを更新
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Add dummy spacer to last of the ListData.
     */
    public void addDummySpacer() {
        // Uses the default spacer size of 1.0.
        addDummySpacer(1.0);
    }

    public void addDummySpacer(double size) {
        // Adds a spacer only when the list is empty or does not already end in one, so repeated
        // calls leave a single trailing spacer.
        if (mStatusList.size() <= 0 || mStatusList.getLast().type != ListData.Type.DUMMY_SPACER) {
            // スペーサがない場合のみ追加
            mStatusList.add(new DummySpacerListData(size));
        }
    }

    /**
     * Stores the tag in the recent hashtags held in the app's shared preferences.
     */
    public void addRecentHashtag(String hashtag) {
        SharedPreferences prefs = PrefUtil.getSharedPreferences(getActivity());
        RecentHashtags.add(prefs, hashtag);
    }

    public IconItem createColorLabelItem(long userId) {
        // Black is the value used when no label color applies to the icon, so a fixed substitute
        // color is drawn for it. The left label keeps the raw value, black included.
        int colorLabel = LabelColor.getUserColor(userId);
        IconItem iconItem = IconUtil.createIconItem(getActivity(),
                R.string.menu_set_color_label_dots,
                com.b.a.a.a.a_2.LAYOUT, colorLabel == Color.BLACK ? 0xff009944 : colorLabel);
        iconItem.setLeftLabelColor(colorLabel);
        return iconItem;
    }

    /**
     * Removes only the first USER row with a matching id, and drops that id from mLoadedIdSet.
     * Status rows are never removed here, and the adapter is refreshed even when nothing matched.
     */
    @Override
    public void deleteFromStatusList(long idToDelete) {
        int count = mStatusList.size();
        for (int i = 0; i < count; ++i) {
            ListData listData = mStatusList.get(i);
            if (listData.type == ListData.Type.USER) {
                long did = listData.getId();
                if (did == idToDelete) {
                    mStatusList.remove(i);
                    mLoadedIdSet.remove(idToDelete);
                    break;
                }
            }
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /*
     * 現在のジョブを終了する
     *  ユーザーが停止ボタンを押した場合など
     *  - ロード中のpagerは未処理状態に戻す
     */
    public void doCancelTask() {
        // Does nothing when no job is running.
        if (isCurrentJobRunning()) {
            clearCurrentJobInfo();
            setSwipeRefreshLayoutRefreshing(false);

            // Pagerの取得状態を未処理に
            for (ListData listData : mStatusList) {
                // Only PAGER rows are reset. Other pager-like types keep their pagerLoading flag.
                if (listData.type == ListData.Type.PAGER && listData.pagerLoading) {
                    listData.pagerLoading = false;
                }
            }
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }

            // Refreshes the toolbars now that no job is running.
            getFennoRiaActivity().myUpdateToolbars();
        }
    }

    // 完全リロード
    protected boolean doForceReload() {
        // The work is done by ForceReloadTask in the background. True is returned at once, so
        // callers treat the press as handled.
        ForceReloadTask forceReloadTask = new ForceReloadTask(this, getActivity());
        forceReloadTask.parallelExecute();
        return true;
    }

    public void doReload() {
        Logger.debug("TimelineFragment.doReload [" + mPaneTitle + "]");
        // The refresh only starts when the layout exists and its flag b is false. The spinner is
        // set on before it starts, so a load that is refused or not supported can turn it off.
        if (mSwipeRefreshLayout == null || mSwipeRefreshLayout.b) {
            // プルダウン処理中は重複処理を行わない
            Logger.debug("TimelineFragment.doReload, cancel");
        } else {
            // onRefresh runs synchronously here, after the spinner has been turned on.
            setSwipeRefreshLayoutRefreshing(true);
            onRefresh();
        }
    }

    @Override
    protected void doResetAdapter() {
        // The position is saved synchronously first, so doResumeLogic can scroll back to the same
        // row after rebuilding.
        doSaveScrollInfo(false);
        doResumeLogic(true);
    }

    /**
     * Decides whether to rebuild the adapter, replays the queued user-stream data when real-time
     * updates are active, and restores the saved scroll position by finding the saved row id
     * again.
     */
    protected void doResumeLogic(boolean resume) {
        long start = System.currentTimeMillis();
        FragmentActivity activity = getActivity();
        if (activity == null) {
            Logger.notice("TimelineFragment.doResumeLogic: activity is null");
            return;
        }
        String defaultPageTitle = mPaneInfo == null ? null : mPaneInfo.getDefaultPageTitle(activity);
        Logger.debugElapsed("TimelineFragment.doResumeLogic[{elapsed}ms] resume[" + resume + "] [" + defaultPageTitle + "]"
                        + ", mStatusList[" + getStatusListSize() + "]",
                App.sStartedAt);

        // Real-time means the user stream is CONNECTED and this pane is the default account's
        // timeline.
        boolean realTimeUpdated = false; // リアルタイム更新中かチェック
        // UserStream接続済みでホーム画面ならリアルタイム更新中
        if (UserStreamManager.status == UserStreamManager.UserStreamStatus.CONNECTED
                && mPaneInfo.isDefaultAccountTimeline()) {
            realTimeUpdated = true;
        }

        // The adapter is kept only if it exists and is still attached to the RecyclerView, and the
        // call is either not a resume or has no real-time updates. Example: resume with streaming
        // always rebuilds, while a non-resume call with an attached adapter keeps it.
        if (mAdapter != null && (!resume || !realTimeUpdated)) {
            // An adapter that exists but is no longer attached is replaced as well.
            if (mRecyclerView.getAdapter() == mAdapter) {
                // no need to create adapter
                Logger.debug(new StringBuilder("doResumeLogic: no need to create adapter [").append(defaultPageTitle).append("]")
                        .append(", isSameFragment[").append(mAdapter.isSameFragment(this)).append("]")
                        .append(", isSameActivity[").append(mAdapter.isSameActivity(getActivity())).append("]")
                        .append(", sameAdapter[").append(mRecyclerView.getAdapter() == mAdapter).append("]")
                        .toString());
            } else {
                createTimelineAdapter(activity, defaultPageTitle);
            }
        } else {
            createTimelineAdapter(activity, defaultPageTitle);
        }

        if (realTimeUpdated) {
            // Userstream再接続＆データ復帰
            MyUserStreamAdapter adapter = UserStreamManager.getUserStreamAdapter();
            // Without a stream adapter the queued data cannot be replayed, so the stream is
            // stopped.
            if (adapter == null) {
                Logger.debug("UserStream: userStreamAdapter is null => 再接続不可");
                // 再接続不可
                UserStreamUseCase userStreamUseCase = new UserStreamUseCase(getFennoRiaActivity());
                userStreamUseCase.stopUserStream();
            } else {
                // UIに反映する
                Logger.debug("doResumeLogic: UserStream 再接続＆データ復帰, DBLoadTaskRunning[" + mDBLoadTaskRunning + "]");
                // スクリーンオフ抑止フラグを更新
                if (TPConfig.keepScreenOnUserStream) {
                    // UserStream 接続中はスクリーンオフをしない
                    Logger.debug("doResumeLogic: keepScreenOn");
                    // FLAG_KEEP_SCREEN_ON is only added here; this method never clears it.
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                // AdapterのTagなどを更新
                adapter.refreshFragment(this);
                // The queue is replayed into the list only when no database load is running,
                // passed as the argument's value.
                adapter.reflectBackQueueToUI(!mDBLoadTaskRunning); // DBLoadTask中はUIに反映しない
                // A saved offset of 0 is replaced with -24, so the restored top row starts
                // slightly shifted.
                if (mLastListViewY == 0) {
                    // あらかじめ少しずらしておく
                    mLastListViewY = -24;
                }
            }
        }


        // During the initial database load the list is still being filled, so no restore is
        // attempted.
        if (mDBLoadTaskRunning) {
            // DBロード中はスクロール位置復帰しない
            Logger.debug("doResumeLogic: DBLoadTaskが動作中なのでスクロール位置を復帰しない ["
                    + defaultPageTitle + "]");
        } else {
            if (mRecyclerView == null) {
                Logger.notice("doResumeLogic: スクロール位置復帰不可(listview is null) ["
                        + defaultPageTitle + "]"
                        + "[" + mLastListViewDataId + "]"
                        + "[" + mLastListViewY + "]"
                );
            } else {
                // The saved id is searched for linearly. If no row has it any more, the list is
                // not scrolled.
                if (mLastListViewDataId >= 0) {
                    Logger.debug("doResumeLogic: スクロール位置復帰[" + defaultPageTitle + "]"
                            + "[" + mLastListViewDataId + "]"
                            + "[" + mLastListViewY + "]"
                    );

                    // リスト構築後に要素位置の復元
                    int count = mStatusList.size();
                    for (int i = 0; i < count; ++i) {
                        if (mStatusList.get(i).getId() == mLastListViewDataId) {
                            // The saved pixel offset is applied together with the index, and then
                            // focus moves to the ViewPager.
                            RecyclerViewUtil.scrollToPositionWithOffset(mRecyclerView, i, mLastListViewY);
                            // フォーカスをViewPagerに移動
                            ViewPager viewPager = getFennoRiaActivity().mViewPager;
                            if (viewPager != null) {
                                viewPager.requestFocus();
                            }
                            break;
                        }
                    }
                } else {
                    Logger.notice("doResumeLogic: スクロール位置復帰不可(復帰位置不明) ["
                            + defaultPageTitle + "]"
                            + "[" + mLastListViewDataId + "]"
                            + "[" + mLastListViewY + "]"
                    );
                }
            }
        }
        Logger.noticeElapsed("startupseq[{elapsed}ms] TimelineFragment.doResumeLogic done [" + mPositionInViewPager + "][" + defaultPageTitle + "]", App.sStartedAt);

        Logger.noticeElapsed("TimelineFragment.doResumeLogic [" + defaultPageTitle + "] done[{elapsed}ms]", start);
    }

    /**
     * 一行分だけスクロールダウンする。
     */
    public void doScrollDown() {
        // Does nothing while the RecyclerView has no child views.
        if (mRecyclerView.getChildAt(0) == null) return;
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        int pos = layoutManager.l();
        int y = mRecyclerView.getChildAt(0).getTop();
        Logger.debug("scroll down: pos[" + pos + "] y[" + y + "]");
        // From position 0 the call passes pos + 2, otherwise pos + 1, each with the first child's
        // current top y. Example: pos 5 with y = -30 passes (6, -30).
        if (pos == 0) {
            layoutManager.e(pos + 2, y);
        } else {
            layoutManager.e(pos + 1, y);
        }
    }

    /**
     * 一行分だけスクロールアップする。
     */
    public void doScrollUp() {
        // Does nothing while the RecyclerView has no child views.
        if (mRecyclerView.getChildAt(0) == null) return;
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        int pos = layoutManager.l();
        int y = mRecyclerView.getChildAt(0).getTop();
        Logger.debug("scroll up: pos[" + pos + "] y[" + y + "]");
        // Positions 0 and 1 pass their own position with offset 0. Higher positions pass pos - 1
        // with the first child's current top y.
        if (pos <= 1) {
            layoutManager.e(pos, 0);
        } else {
            layoutManager.e(pos - 1, y);
        }
    }

    /**
     * Starts the initial load unless one is already running. A search-around MYTWEET pane builds
     * its own starting list, and other panes start DBLoadTask only when isDBStorableType() allows
     * it.
     */
    protected void doStartInitialDBLoadTask() {
        // DBロードタスク開始
        if (mDBLoadTaskRunning) {
            // DBロード中なので何もしない
        } else {
            // 起点のツイートの前後のツイートを表示するMY_TWEETタブ
            if (mPaneInfo.type == PaneType.MYTWEET && mPaneInfo.getParam("SEARCH_AROUND_TWEETS_MODE") != null) {
                // Search-around mode does not read its rows from the timeline database.
                new LoadInitialListForSearchAroundTweetsUseCase(this).init();
            } else {
                if (isDBStorableType()) {
                    new DBLoadTask(this, getActivity(), mPaneInfo).parallelExecute();
                }
            }
        }
    }

    /**
     * Starts the request behind a pager row. A plain PAGER goes through startPager, a
     * search-around pager through its use case, and every other type does nothing.
     */
    protected void firePager(ListData listData, int position) {
        Logger.trace("** ページャ発動, id[" + listData.getId() + "]");
        switch (listData.type) {
            case PAGER:
                startPager(listData.as(PagingListData.class), position);
                break;
            case SEARCH_AROUND_TWEETS_PAGER: {
                SearchAroundTweetsPagerListData pager = listData.as(SearchAroundTweetsPagerListData.class);
                new SearchAroundTweetsUseCase(this).startPager(pager, position);
                break;
            }

            default:
                break;
        }
    }

    public ListData getCurrentPositionListItem() {
        // The position comes from the focused child, which follows keyboard navigation rather than
        // the touch point.
        int position = mRecyclerView.getChildAdapterPosition(mRecyclerView.getFocusedChild());
        Logger.trace("position[" + position + "]");
        if (mAdapter == null) {
            Logger.error("adapter is null");
            return null;
        }

        // Any position outside the renderer's items, a negative one included, yields null.
        if (position >= 0 && position < mAdapter.renderer.getItems().size()) {
            return (ListData) mAdapter.renderer.getItems().get(position);
        }

        return null;
    }

    public MyImageGetterForRowAdapter getImageGetter() {
        return this.mImageGetter;
    }

    /**
     * Looks only at the last three rows, newest first, and returns the first id other than -1.
     * Example: for 10 rows it checks indices 9, 8 and 7, then gives up with -1.
     */
    public long getLastListViewItemDataId() {
        if (mStatusList != null) {
            // 末尾から3件以内でIDを持つ項目を探す
            final int s = mStatusList.size();
            for (int i = s - 1; i >= s - 1 - 2 && i >= 0; --i) {
                long did = mStatusList.get(i).getId();
                if (did != -1) {
                    return did;
                }
            }
        }
        return -1;
    }

    public int getLineCount() {
        return mStatusList.size();
    }

    /**
     * Returns the search box text for SEARCH and SEARCH_USER panes. It returns null for other
     * panes, before the view exists, or when the box is missing.
     */
    public String getSearchText() {
        switch (mPaneInfo.type) {
            case SEARCH:
            case SEARCH_USER: {
                View view = getView();
                if (view == null) {
                    return null;
                }
                EditText searchEdit = (EditText) view.findViewById(R.id.search_edit);
                return searchEdit == null ? null : searchEdit.getText().toString();
            }
            default:
                return null;
        }
    }

    /**
     * -1 signals a null list, which the log lines can print.
     */
    public int getStatusListSize() {
        return mStatusList == null ? -1 : mStatusList.size();
    }

    // タブIDを取得する→通常はメモリから、無ければDBから取得する
    public long getTabIdOrCreate(Context context) {
        long tabId = -1;
        if (mTabId != -1) {
            tabId = mTabId;
        } else {
            // An account id of 0 or a null context cannot identify a tab, so -1 is returned and
            // nothing is cached.
            if (context == null || mTabAccountId == 0) {
                return -1;
            }
            String tabKey = mPaneInfo.getTabKey();
            // A null tab key leaves -1. A -1 from the database is cached as -1, which is the same
            // as not cached, so the lookup runs again next time.
            if (tabKey != null) {
                tabId = MyDatabaseUtil.getTabIdOrCreate(context, mTabAccountId, tabKey);
                mTabId = tabId;
            }
        }
        return tabId;
    }

    /**
     * Returns the unread index itself, -1 when unknown.
     */
    @Override
    public int getUnreadCount() {
        return mLastUnreadItemIndex;
    }

    // 指定位置に取りこぼしデータ取得用のページャを挿入する
    public void insertBetweenPaging(int appendIndex) {
        // Inserts a pager at appendIndex that loads statuses older than the row before it, both in
        // memory and as a database record. The pager is added only when a maxId above zero was
        // set, so index 0 or an earlier row of another type only logs a warning.
        Logger.debug("insertBetweenPaging, index[" + appendIndex + "]");

        FragmentActivity activity = getActivity();
        int count = TPConfig.getTweetGetCount(activity);

        // The page size comes from TPConfig for this activity.
        Paging paging = new Paging(1, count);
        // maxIdを設定し、指定idの前を取得できるようにする
        if (appendIndex - 1 >= 0) {
            // The bounding id comes from the row just above the insertion point, whether a STATUS
            // or a DM.
            ListData listData = (ListData) mStatusList.get(appendIndex - 1);
            if (listData.type == ListData.Type.STATUS) {
                paging.setMaxId(listData.getId());
                Status status = listData.as(StatusListData.class).getStatus(activity);
                if (status != null) {
                    Logger.debug("reflectNewDataToList: 取りこぼしデータ maxId [" + status.getText() + "]");
                }
            }
            if (listData.type == ListData.Type.DM) {
                long id = listData.getId();
                paging.setMaxId(id);
                DirectMessage message = listData.as(DMListData.class).getDM(activity);
                if (message != null) {
                    Logger.debug("reflectNewDataToList: 取りこぼしデータ maxId [" + id + "][" + message.getText() + "]");
                }
            }
        }
        // One extra is requested because max_id in the Twitter API includes the bounding status,
        // which comes back again. Example: previous id 1000 and count 200 give count 201 with
        // maxId 1000.
        paging.setCount(count + 1);
        // ページャ追加前にIDチェック
        if (paging.getMaxId() > 0) {
            // In memory the pager goes straight to appendIndex. The database record is stored with
            // maxId - 1 (999 in the example) and the pager's record data.
            PagingListData pagerListData = new PagingListData(paging);
            mStatusList.add(appendIndex, pagerListData);
            // DBにもページャ追加
            long tabId = getTabIdOrCreate(activity);
            if (tabId != -1) {
                // The counters bracket the database access so Stats can track open accesses.
                Stats.sDBAccessingCount++;
                // The record id is copied back so removeLastDummySpacerAndPager can later delete
                // this row by rid.
                TabRecord tabRecord = MyDatabaseUtil.addTabRecord(MyDatabaseUtil.getWritableDatabaseWithRetry(activity),
                        tabId, 2, paging.getMaxId() - 1, -1, pagerListData.getRecordData());
                if (tabRecord != null) {
                    pagerListData.setRecordId(tabRecord.rid);
                }
                Stats.incClosedDBAccessCount();
            }
        } else {
            Logger.warn("reflectNewDataToList: 取りこぼしデータ取得用ページャ生成エラー maxId[" + paging.getMaxId() + "]");
        }
    }

    /**
     * True only when getFennoRiaType() returns 0 and the pane is a SEARCH with a saved search
     * name. Any other activity type, or a missing activity, gives false.
     */
    public boolean isPinnedSearchTab() {
        FennoRia tp = getFennoRiaActivity();
        if (tp == null) {
            return false;
        }
        if (tp.getFennoRiaType() == 0) {
            if (mPaneInfo.type == PaneType.SEARCH && mPaneInfo.getSearchName() != null) {
                // 検索名が設定された検索タブ
                return true;
            }
        }
        return false;
    }

    /**
     * Only TIMELINE panes reload after a tweet is posted.
     */
    public boolean isRefreshableAfterTweet() {
        return mPaneInfo.type == PaneType.TIMELINE;
    }

    /**
     * 検索タブの場合、検索エディットが空文字かどうかを取得する。
     */
    public boolean isSearchAndEmptyEdit() {
        // null means this is not a search pane, so only an empty string counts as an empty search
        // box.
        String searchText = getSearchText();
        return searchText != null && searchText.length() == 0;
    }

    /**
     * Reads statuses from the dummy.json asset and puts them at the head of the list in file
     * order, ahead of existing rows. Ids are added without a duplicate check.
     */
    public void loadDummyJsonData() {
        String strDummy = AssetUtil.loadAsString("dummy.json", getActivity());
        if (strDummy == null) {
            Toast.makeText(getActivity(), "load error", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONArray jsonArray = new JSONArray(strDummy);
            for (int i = 0; i < jsonArray.length(); ++i) {
                // 読み込んだJSONをデータインスタンスに復元
                Status status = TwitterObjectFactory.createStatus(jsonArray.getString(i));
                // Status i goes to index i, so the file's first entry ends up at the top.
                mStatusList.add(i, new StatusListData(status.getId(), status));
                mLoadedIdSet.add(Long.valueOf(status.getId()));
            }
            if (mAdapter != null) {
                // Notify DataSetChanged
                mAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            // Any parse error stops the loop with a toast. Rows added before the error stay,
            // without an adapter refresh.
            Logger.infoException(e);
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public void notifyAdapterItemChanged(int position) {
        if (mAdapter != null) {
            // Exceptions from the notification, such as one raised while the RecyclerView is
            // computing a layout, are logged rather than passed on.
            try {
                mAdapter.notifyItemChanged(position);
            } catch (Exception e) {
                Logger.warnWithCause(e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Removes the last row only when it is a DUMMY_SPACER.
     */
    public void removeLastDummySpacer() {
        if (mStatusList.size() > 0 && mStatusList.getLast().type == ListData.Type.DUMMY_SPACER) {
            // 末尾にDummySpacerがあるので削除
            Logger.trace("removed last dummy spacer[" + mStatusList.getLast().getId() + "]");
            mStatusList.removeLast();
        }
    }

    /**
     * Removes the trailing spacer, then a trailing pager-like or ONE_STATUS_LOADER row. The row
     * leaves memory at once, and its tab_record row is deleted in the background when it was ever
     * stored.
     */
    public void removeLastDummySpacerAndPager() {
        removeLastDummySpacer();

        if (mStatusList.size() > 0) {
            // 最終行のPagerは動いたので削除
            final ListData lastListData = mStatusList.getLast();
            // The row checked is the new last one, after any spacer has been removed.
            switch (lastListData.type) {
                // ページャ種別は削除する
                case PAGER:
                case SEARCH_NEXT_QUERY:
                case CURSOR:
                case PAGE:
                case SEARCH_AROUND_TWEETS_PAGER:
                case ONE_STATUS_LOADER: {
                    // The record id is read before the row is removed so the background task can
                    // still use it.
                    final long recordId = lastListData.getRecordId();

                    // A negative record id means the pager was never stored, and no database work
                    // is done.
                    if (recordId >= 0) {
                        // DBのPagerも削除
                        new ParallelAsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                // The 200 ms sleep delays the database delete; the in-memory
                                // removal below does not wait for it.
                                SystemClock.sleep(200);

                                long start = System.currentTimeMillis();

                                SQLiteDatabase db = MyDatabaseUtil.getWritableDatabaseWithRetry(getActivity());

                                // DB書き込み処理 - ここから
                                if (db != null) {
                                    Stats.sDBAccessingCount++;
                                    int delCount = db.delete("tab_record",
                                            "rid=?", new String[]{"" + recordId});
                                    Stats.incClosedDBAccessCount();

                                    Logger.debugElapsed("removeLastDummySpacerAndPager: delete pager item from db ["
                                            + lastListData.getId() + "]"
                                            + "[" + delCount + "]"
                                            + ", [{elapsed}ms]", start);
                                }
                                // DB書き込み処理 - ここまで
                                return null;
                            }
                        }.parallelExecute();
                    }

                    Logger.trace("delete pager item[" + lastListData.getId() + "]");
                    // The in-memory removal happens right away, even while the database delete is
                    // still pending.
                    mStatusList.removeLast();
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Removes the first STATUS row with the given id, together with its id in mLoadedIdSet.
     * notifyItemRemoved is used so only that row changes, unlike the full refresh in
     * deleteFromStatusList.
     */
    public void removeStatus(long statusId) {
        int count = mStatusList.size();
        for (int i = 0; i < count; ++i) {
            ListData listData = mStatusList.get(i);
            if (listData.type == ListData.Type.STATUS) {
                if (listData.getId() == statusId) {
                    mStatusList.remove(i);
                    mLoadedIdSet.remove(statusId);
                    if (mAdapter != null) {
                        mAdapter.notifyItemRemoved(i);
                    }
                    Logger.debug("removeStatus, removed[" + statusId + "], at[" + i + "]");
                    break;
                }
            }
        }
    }

    /**
     * Replace last PagerItem and re-create loading requests on retaining old STATUS
     */
    public void resetLastPager() {
        // Nothing happens without an activity. Otherwise it removes the trailing spacer and pager
        // and adds a new pager for older data, without clearing the remaining rows.
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            removeLastDummySpacerAndPager();

            int count = TPConfig.getTweetGetCount(activity);

            // リストが空でないことを確認
            if (mStatusList.size() == 0) {
                // 空なら単純にPagerだけ追加
                Logger.trace("単純ロードページャ追加");
                // An empty list gets a plain first-page pager with no maxId.
                PagingListData pagerListData = new PagingListData(new Paging(1, count));
                mStatusList.add(pagerListData);
            } else {
                // 末尾の項目を取得
                ListData lastListData = mStatusList.getLast();
                long did;
                // Only a last row of type STATUS or DM gets a pager. Any other type leaves the
                // list without one.
                switch (lastListData.type) {
                    case STATUS:
                        did = lastListData.getId();

                        // maxIdを設定し、指定idの前を取得できるようにする
                        Paging paging = new Paging(1, ++count);
                        // count was raised by one because max_id includes the last row. Example:
                        // count 200 and last id 5000 give count 201 and maxId 5000.
                        paging.setMaxId(did);
                        Logger.trace("末尾に過去データロード用ページャ追加, maxId[" + paging.getMaxId() + "]");

                        PagingListData pagerListData = new PagingListData(paging);
                        mStatusList.add(pagerListData);
                        break;

                    // The DM branch builds the same pager from the last message's id and then runs
                    // into the default branch, which only breaks.
                    case DM:
                        did = lastListData.getId();

                        // maxIdを設定し、指定idの前を取得できるようにする
                        paging = new Paging(1, ++count);
                        paging.setMaxId(did);
                        Logger.trace("末尾に過去データロード用ページャ追加, maxId[" + paging.getMaxId() + "]");

                        pagerListData = new PagingListData(paging);
                        mStatusList.add(pagerListData);

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dismisses the last registered dialog. The reference is kept, so a later call dismisses the
     * same dialog again.
     */
    public void safeCloseCurrentDialog() {
        if (mCurrentDialog != null) {
            mCurrentDialog.dismiss();
        }
    }

    public void saveImageOrVideo(final String urlString, final EntitySupport entitySupport) {
        // A video or animated GIF entity for this URL starts the video download. Otherwise the URL
        // itself is saved as an image.
        MediaEntity mediaEntity = MediaUrlDispatcher.getMediaEntityIfAnimatedGifOrVideo(urlString, entitySupport.getMediaEntities());
        if (mediaEntity != null) {
            // 動画またはGIF動画なので動画Ver.
            MediaDownloadSaveTask.startVideoLoadDumpTask(getActivity(), mediaEntity);
        } else {
            // 画像Ver.
            MediaDownloadSaveTask.startImageLoadDumpTask(getActivity(), urlString);
        }
    }

    /**
     * Goes through the generated dispatcher so storage permission is checked first. The denied,
     * never-ask and rationale callbacks below handle the other outcomes.
     */
    public void saveImageOrVideoWithCheck(final String urlString, final EntitySupport entitySupport) {
        TimelineFragmentPermissionsDispatcher.saveImageOrVideoWithPermissionCheck(this, urlString, entitySupport);
    }

    /*
     * ステータスをデータベースに保存(削除系アクションの場合は削除)
     */
    public void saveToDatabaseForCommonAction(Context context,
                                              Status status,
                                              MenuAction menuActionType) {
        // Nothing is written when the tab id cannot be resolved.
        long start = System.currentTimeMillis();

        long tabId = getTabIdOrCreate(context);
        if (tabId != -1) {
            switch (menuActionType) {
                // Deleting a status or removing a retweet deletes that status's tab_record row for
                // this tab. Every other action stores the status's raw JSON in raw_data.
                case Delete:
                case RemoveRetweet:
                    // データベースから削除する
                    SQLiteDatabase db = MyDatabaseUtil.getWritableDatabaseWithRetry(context);
                    if (db != null) {
                        Stats.sDBAccessingCount++;
                        // endTransaction runs in finally, so the transaction is closed and the
                        // access counter decremented even if the delete throws.
                        SQLiteUtil.beginTransactionNonExclusive(db);
                        try {
                            // tab_recordから削除
                            MyDatabaseUtil.deleteTabRecord(db, tabId, 0, status.getId());

                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                            Stats.incClosedDBAccessCount();
                        }
                        Logger.debugElapsed("saveToDatabaseForCommonAction: deleted [" + menuActionType + "]"
                                + "[" + mPaneInfo.getTabKey() + "]"
                                + " tabid=[" + tabId + "][1records] elapsed[{elapsed}ms]", start);
                    }
                    break;

                // A null context skips the save but still logs.
                default:
                    // raw_dataへ保存
                    if (context != null) {
                        String rawJson = TwitterObjectFactory.getRawJSON(status);
                        // A status with no raw JSON available is not saved.
                        if (rawJson != null) {
                            RawDataUtil.saveRawJson(context, 0, status.getId(), rawJson);
                        }
                    }
                    Logger.debugElapsed("saveToDatabaseForCommonAction: raw_data saved [" + menuActionType + "]"
                            + "[" + mPaneInfo.getTabKey() + "]"
                            + " tabid=[" + tabId + "] elapsed[{elapsed}ms]", start);
                    break;
            }
        }
    }


    /**
     * The first press scrolls to the top. A press when already at the top reloads instead.
     */
    public void scrollToTopOrReload() {
        if (mSwipeRefreshLayout == null) {
            return;
        }

        // TOPへのスクロール処理
        boolean topscrolled = scrollToTop();
        // scrollToTop returns false when the position read before the jump was 0, and that case
        // counts as already at the top.
        if (!topscrolled) {
            // 既にTOPなのでリロード
            Logger.debug("** scrollToTopOrReload: リロード開始");
            doReload();
        }
    }

    /**
     * Moves the list to index 0 with offset 0. It reports whether the position read before the
     * move was above 0, so a row 0 that is only partly scrolled still returns false.
     */
    private boolean scrollToTop() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        int pos = layoutManager.l();
        Logger.debug("scrollToTop position[" + pos + "]");
        layoutManager.e(0, 0);
        return pos > 0;
    }

    public DialogHelper setAlertDialogAccountTitleIcon(DialogHelper.Builder builder) {
        // 指定アカウントのスクリーン名を取得
        String accountName = "@" + AccountConfig.getMyScreenName(getActivity(), mTabAccountId);
        builder.setTitle(accountName);
        final DialogHelper dialog = builder.create();

        // With the cached icon the dialog is complete as soon as it is returned.
        if (mCurrentAccountIconDrawable != null) {
            // 既にロード済みなら即設定
            Logger.trace("ロード済みのアカウントアイコン設定");
            dialog.setIcon(mCurrentAccountIconDrawable);
        } else {
            // 初回ロード
            Logger.trace("アカウントアイコンの遅延ロード開始");
            // The dialog is returned before this task finishes, so the icon may appear after the
            // dialog is shown.
            new LoadTwitterAccountIconForAlertDialogTask(getActivity(), mTabAccountId,
                    new LoadTwitterAccountIconForAlertDialogTask.Callback() {
                        @Override
                        public void onIconLoaded(Drawable iconDrawable) {
                            // ロード済みアイコンを設定
                            Logger.trace("アイコンロード完了、アイコン設定");
                            Drawable roundedDrawable = TPImageUtil.getRoundedDrawable(getActivity(), iconDrawable, TPConfig.useRoundedThumbnail);
                            dialog.setIcon(roundedDrawable);
                            // The rounded drawable, not the raw one, is cached, so later dialogs
                            // show the same shape.
                            mCurrentAccountIconDrawable = roundedDrawable;
                        }
                    }).parallelExecute();
        }
        return dialog;
    }

    /**
     * Clears pagerLoading on every row of the given type and refreshes the whole adapter, so all
     * of those pagers show as idle again.
     */
    public void setAllPagerObjectsNotLoading(ListData.Type type) {
        for (ListData listData : mStatusList) {
            if (listData.type == type) {
                // Pagerのtypeが一致したらロード中フラグをクリア
                if (listData.pagerLoading) {
                    listData.pagerLoading = false;
                }
            }
        }

        // アダプタを更新
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void setCurrentDialog(DialogHelper dialog) {
        mCurrentDialog = dialog;
    }

    /**
     * Works as a test-and-set: it returns false when the flag is already set, so only the first
     * caller goes on to run a load.
     */
    public boolean setDBLoadTaskRunningFlag() {
        if (mDBLoadTaskRunning) {
            // 起動済みの場合は失敗
            return false;
        }
        mDBLoadTaskRunning = true;

        return true;
    }

    /**
     * Does nothing before onCreateView has found the layout.
     */
    public void setSwipeRefreshLayoutRefreshing(boolean isRefreshing) {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(isRefreshing);
        }
    }

    /**
     * Runs 100 ms after onActivityCreated. It attaches the pinch handling, reads the toolbar
     * sensitivity, adds one scroll listener and wires the floating auto-scroll button for TIMELINE
     * panes.
     */
    protected void setupDelayed() {
        long start = System.currentTimeMillis();
        Logger.debug("setupDelayed: start ----------------------------------------");
        Logger.debugElapsed("startupseq[{elapsed}ms] TimelineFragment.setupDelayed start", App.sStartedAt);

        // PinchInOut
        setupListViewTouchListenerForPinchInOutAndSaveTouchPosition(mRecyclerView);

        Logger.debugElapsed("startupseq[{elapsed}ms] pinch in/out setuped", App.sStartedAt);

        // When the fragment is already detached, setup stops here and no scroll listener is added.
        try {
            initBottomToolbarAutoHide();
        }
        /* catch IllegalStateException: Fragment ... not currently attached to a context. */
        catch (IllegalStateException e) {
            Logger.infoException(e);
            return;
        }

        // スクロールリスナ
        if (TPConfig.autoHideBottomToolbar) {
            // 下部ツールバー自動消去対応
            mRecyclerView.addOnScrollListener(
                    new MyScrollListenerWithAutoPagerToolbarAutoHide());
        } else {
            // With auto-hide off the base listener is used. The auto-hide subclass keeps the same
            // auto paging and adds toolbar handling on top.
            mRecyclerView.addOnScrollListener(
                    new MyScrollListenerWithAutoPager());
        }
        Logger.debugElapsed("startupseq[{elapsed}ms] set auto pager", App.sStartedAt);

        // 自動スクロール切り替えボタン
        if (getFennoRiaActivity().getFennoRiaType() == 0) {
            // The button is wired only for TIMELINE panes in an activity whose getFennoRiaType()
            // is 0.
            if (mPaneInfo.type == PaneType.TIMELINE) {
                if (getView() != null) {
                    ImageButton floatingCommandButton = (ImageButton) getView().findViewById(R.id.floating_command_button);
                    // Each press shows a toast with the action this press performs, read before
                    // the toggle, then switches the setting.
                    floatingCommandButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String msg = getString(TPConfig.autoScrollOnUserStreamNewStatus
                                    ? R.string.menu_disable_auto_scroll : R.string.menu_enable_auto_scroll);
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                            getFennoRiaActivity().toggleAutoScrollOnUserStreamNewStatus();
                        }
                    });
                    // The button's visibility and icon follow the current stream state.
                    updateFloatingCommandButtonForUserStream();
                }
            }
        }

        Logger.debugElapsed("setupDelayed: end ---------------------------------------- [{elapsed}ms] [" + mPaneTitle + "]", start);

        Logger.noticeElapsed("startupseq[{elapsed}ms] TimelineFragment.setupDelayed end [" + mPositionInViewPager + "][" + mPaneTitle + "]", App.sStartedAt);
    }

    /**
     * Binds the refresh layout and RecyclerView used by the rest of the class, and applies the
     * pull-to-refresh settings.
     */
    protected void setupSwipeRefreshLayoutRecyclerView(View parent) {
        mSwipeRefreshLayout = (SwipeRefreshLayout) parent.findViewById(R.id.refresh);
        mRecyclerView = (RecyclerView) parent.findViewById(R.id.list);
        RecyclerViewUtil.setupRecyclerView(mRecyclerView, getActivity());
        // Pull-to-refresh can be turned off entirely in the settings.
        mSwipeRefreshLayout.setEnabled(TPConfig.enablePullToRefresh);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.material_green, R.color.material_red, R.color.material_blue, R.color.material_yellow);
        // The trigger distance is stored in dp and converted to pixels for this screen.
        mSwipeRefreshLayout.setDistanceToTriggerSync(StringResources.dipToPixel(getActivity(), TPConfig.swipeRefreshTriggerDistanceDip));
    }

    /**
     * Only logs; no message is shown when permission is denied once.
     */
    public void showDeniedForExternalStorage() {
        Logger.caution("External storage permission denied");
    }

    /**
     * After a "never ask again" denial, the only way to grant access is the app's system settings,
     * so the dialog opens them.
     */
    public void showNeverAskForExternalStorage() {
        Logger.caution("External storage permission denied (never ask)");
        // 設定画面への遷移ダイアログを表示する
        DialogHelper.Builder builder = new DialogHelper.Builder(getActivity());
        builder.setMessage(R.string.request_to_grant_storage_permission_on_settings);
        builder.prepare();
        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(TPCoreUtil.createApplicationDetailsSettingsOpenIntent(getActivity()));
            }
        });
        builder.show();
    }

    /**
     * OK continues the pending permission request through request.proceed(), and Cancel aborts it
     * through request.cancel().
     */
    public void showRationaleForExternalStorage(final PermissionRequest request) {
        Logger.verbose("rationale storage permission");
        // Call proceed() or cancel() on the provided PermissionRequest to continue or abort
        DialogHelper.Builder builder = new DialogHelper.Builder(getActivity());
        builder.setMessage(R.string.require_storage_permission)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.proceed();
                    }
                })
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.cancel();
                    }
                });
        builder.show();
    }

    /**
     * Loads the TwitLonger post in a dialog task, handing it a runnable that opens the same URL in
     * the external browser.
     */
    public void showTwitLongerStatus(String urlString) {
        final String url = urlString;
        Runnable openBrowserRunnable = new Runnable() {
            public void run() {
                getFennoRiaActivity().openExternalBrowser(url);
            }
        };
        // The last argument is passed as null.
        TwitLongerActivity.TwitLongerDialogTask task = new TwitLongerActivity.TwitLongerDialogTask(getActivity(), url, openBrowserRunnable, null);
        task.parallelExecute();
        return;
    }

    /**
     * Chooses how each pane starts. A search tab uses the database only when pinned. RT_USERS
     * loads from the network if empty and never from the database. The user and list panes skip
     * the database entirely. The rest load once, while no load is running and an OAuth token
     * exists.
     */
    protected void startInitialDBLoadTask() {
        if (mPaneInfo != null) {
            // ペイン種別に応じて処理
            switch (mPaneInfo.type) {
                case SEARCH:
                    // Unpinned search tabs start empty and wait for a query.
                    if (!isPinnedSearchTab()) {
                        // 固定の検索タブでなければDBロードしない
                        return;
                    }
                    break;
                // The retweeter list is loaded only when empty, so a recreated view keeps its
                // rows.
                case RT_USERS:
                    if (mStatusList.size() == 0) {
                        new LoadInitialRetweetedUsersUseCase(this).load();
                    }
                    return;
                // These panes never read the timeline database.
                case FOLLOW:
                case FOLLOWER:
                case LIST_MEMBER:
                case LIST_SUBSCRIBERS:
                case COLOR_LABEL_MEMBER:
                case LISTS:
                case LISTS_SUBSCRIPTIONS:
                    // TimeLine DB は使用しない
                    return;
            }

            String defaultPageTitle = mPaneTitle;
            // Each skip is only logged.
            if (mInitialDBLoaded) {
                // DBロード済みなのでスキップ
                Logger.debug("TimelineFragment.onActivityCreated ["
                        + defaultPageTitle + "]"
                        + ", DBロード済みなのでロードキャンセル"
                );
            } else if (mDBLoadTaskRunning) {
                Logger.debug("TimelineFragment.onActivityCreated ["
                        + defaultPageTitle + "]"
                        + ", DBロード中なのでロードキャンセル"
                );
            } else if (OAuthUtil.getCurrentToken(getActivity()) == null) {
                // 未認証の場合は処理が続行不可
                Logger.debug("TimelineFragment.onActivityCreated ["
                        + defaultPageTitle + "]"
                        + " 未認証なのでDBロードしない");
            } else {
                // 最前面のFragmentなら即実行、それ以外は遅延実行
                if (isCurrentFragment()) {
                    // The visible page loads at once. Other pages wait 300 ms so the current
                    // page's load starts first.
                    doStartInitialDBLoadTask();
                } else {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doStartInitialDBLoadTask();
                        }
                    }, 300);
                }
            }
        }
    }

    /**
     * Starts NewReplyTopDataLoadTask only when more than 60 s have passed since the last start, as
     * tracked in App.sReplyTopStatusLoadedTime.
     */
    public void startNewReplyTopDataLoadTaskIfTimeHasElapsed() {
        // 60秒以上経過していたら取得
        long start = System.currentTimeMillis();
        long elapsedSec = (start - App.sReplyTopStatusLoadedTime) / 1000L;
        Logger.debug("NewReplyTopDataLoadTask, before elapsed[" + elapsedSec + "sec]");
        // The test is strictly greater, so exactly 60 s does not start a load.
        if (elapsedSec > 60L) {
            NewReplyTopDataLoadTask newReplyTopDataLoadTask = new NewReplyTopDataLoadTask(this);
            newReplyTopDataLoadTask.setSleepTimeBeforeRun(500L);
            newReplyTopDataLoadTask.parallelExecute();
            // The time is recorded when the task is scheduled, not when it finishes, so calls in
            // the next 60 s do nothing even if the task fails.
            App.sReplyTopStatusLoadedTime = start;
        }
    }

    public void startPager(PagingListData pager, final int position) {
        Logger.debug("startPager: ["
                + mPaneTitle + "]"
                + ", maxId[" + pager.paging.getMaxId() + "]"
                + ", since[" + pager.paging.getSinceId() + "]"
                + ", count[" + pager.paging.getCount() + "]"
        );

        // 通信中ならリトライ不要
        if (isCurrentJobRunning()) {
            Toast.makeText(getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
            return;
        }

        // ページャの条件で読み込みを開始
        TwitterLoadUseCase useCase = new TwitterLoadUseCase();
        // The pager's own Paging is used unchanged for the request.
        useCase.load(this, pager.paging);

        // ロード中表示にする
        pager.pagerLoading = true;
        // The row is redrawn in its loading state. doCancelTask and setAllPagerObjectsNotLoading
        // clear the flag again.
        notifyAdapterItemChanged(position);
    }

    // タブ切り替え時の処理(必要ならオートリロードする)
    public void tabChangedLogic(final int retryCount) {
        // Runs when this tab becomes active. An empty search tab opens the keyboard. Otherwise it
        // may schedule an auto reload, retrying every 200 ms while a job runs or the list is not
        // laid out.
        if (mPaneInfo == null) return;

        Logger.trace("[" + mPaneTitle + "], mStatusList[" + getStatusListSize() + "]");
        // The logic runs at most seven times, for retryCount 0 to 6, 200 ms apart. The call with 7
        // only logs.
        if (retryCount >= 7) {
            Logger.trace("[" + mPaneTitle + "]: リトライ回数超過[" + retryCount + "]");
        } else {
            // An empty search box gets focus 200 ms later, and no reload is attempted.
            if (isSearchAndEmptyEdit()) {
                // 検索画面で検索欄未入力時は自動的にソフトキーボードを開く
                Logger.trace("[" + mPaneTitle + "]: 検索文字未入力なのでキーボードを表示する");
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        View view = getView();
                        if (view != null) {
                            Logger.trace("[" + mPaneTitle + "]: requestFocus");
                            EditText searchEdit = (EditText) view.findViewById(R.id.search_edit);
                            searchEdit.requestFocus();
                            // ソフトキーボードを開く
                            SharedPreferences prefs = PrefUtil.getSharedPreferences(getActivity());
                            // The keyboard opens by default unless the preference has been turned
                            // off.
                            if (prefs.getBoolean("showSoftKeyboardActivatedPlainSearchTab", true)) {
                                Logger.trace("[" + mPaneTitle + "]: showSoftInput");
                                TPUtil.showSoftKeyboard(getActivity(), searchEdit);
                            }
                        }
                    }
                }, 200);
                return;
            }

            // Without a network nothing happens and no retry is scheduled. The default account's
            // timeline is also never auto-reloaded while the stream is anything but DISCONNECTED.
            if (!TPUtil.isNetworkAvailable(getActivity())) {
                Logger.verbose("[" + mPaneTitle + "]: ネットワーク未接続なのでオートリロードキャンセル");
            } else {
                // UserStream 中のデフォルトアカウントのホームTLはオートリロードしない
                if (mPaneInfo.isDefaultAccountTimeline()
                        && UserStreamManager.status != UserStreamManager.UserStreamStatus.DISCONNECTED) {
                    Logger.trace("["
                            + mPaneTitle + "]: UserStream 中なのでオートリロードキャンセル");
                    return;
                }

                // 更新中ならリトライが必要
                boolean isRetryNeed = false;
                // A running job, missing views, or rows without a settled position all count as
                // not ready, and another attempt is scheduled.
                if (isCurrentJobRunning()) {
                    Logger.trace("[" + mPaneTitle + "]: 通信中なのでリトライ");
                    isRetryNeed = true;
                } else {
                    if (mSwipeRefreshLayout == null || mRecyclerView == null) {
                        Logger.trace("[" + mPaneTitle + "]: UI構築中なのでリトライ(1)");
                        isRetryNeed = true;
                    } else {
                        // 項目があるのに表示位置が不定ならUI構築中とみなす
                        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                        int firstVisibleItemPosition = layoutManager.l();
                        // Rows with a position of -1 mean the RecyclerView has not laid out its
                        // items yet.
                        if (mStatusList.size() > 0 && firstVisibleItemPosition == -1) {
                            Logger.trace("[" + mPaneTitle + "]: UI構築中なのでリトライ(2)");
                            isRetryNeed = true;
                        }
                    }
                }
                // Each retry adds one to the count, so the attempts end after the limit above.
                if (isRetryNeed) {
                    // リトライスタート
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tabChangedLogic(retryCount + 1);
                        }
                    }, 200);
                } else {
                    // オートリロードメイン処理
                    if (mPaneInfo.type == PaneType.SEARCH) {
                        // 検索用オートリロード
                        String search = mPaneInfo.getSearchName();

                        Logger.trace("[" + mPaneTitle + "]: 検索用オートリロード [" + search + "][" + mStatusList.size() + "]");
                        // Only pinned searches auto-reload, and they still need the elapsed
                        // interval.
                        if (isPinnedSearchTab()) {
                            Logger.trace("[" + mPaneTitle + "]: 検索用オートリロード開始");
                            doAutoReloadIfPassedIntervalSec();
                        } else {
                            Logger.trace("[" + mPaneTitle + "]: 検索用オートリロードしない");
                        }
                        return;
                    }

                    // A DM or DM_THREAD_LIST pane with the DM force flag set reloads without
                    // checking the interval or the scroll position.
                    switch (mPaneInfo.type) {
                        case DM:
                        case DM_THREAD_LIST:
                            if (App.sForceReloadDMAfterNextDBLoad) {
                                Logger.trace("[" + mPaneTitle + "]: メッセージタブのオートリロード予約(強制)");
                                reserveAutoReload();
                                return;
                            } else {
                                Logger.trace("[" + mPaneTitle + "]: メッセージタブ 強制オートリロードオフ");
                            }
                            break;
                    }

                    // A REPLY pane with its force flag set also skips the interval check.
                    // reserveAutoReload clears the flag once the reload starts.
                    if (mPaneInfo.type == PaneType.REPLY) {
                        if (App.sForceReloadReplyAfterNextDBLoad) {
                            Logger.trace("[" + mPaneTitle + "]: 返信タブのオートリロード予約(強制)");
                            reserveAutoReload();
                            return;
                        } else {
                            Logger.trace("[" + mPaneTitle + "]: 返信タブ 強制オートリロードオフ");
                        }
                    }

                    // オートリロード実行
                    if (mLastLoadedTime <= 0) {
                        // A last-load time of 0 or less means no load has finished yet, so the
                        // interval cannot be measured.
                        Logger.trace("[" + mPaneTitle + "]r: 前回の取得時刻が不明なのでオートリロードキャンセル(DBロード前など)");
                    } else {
                        doAutoReloadIfPassedIntervalSec();
                    }
                }
            }
        }
    }

    /**
     * Clears the flag that setDBLoadTaskRunningFlag set, letting the next load start.
     */
    public void unsetDBLoadTaskRunningFlag() {
        mDBLoadTaskRunning = false;
    }

    /**
     * Shows the auto-scroll button for the default-type activity's TIMELINE pane while the stream
     * is connected, if the setting allows it. Otherwise the button is visible only for user-list
     * panes that show a latest tweet.
     */
    public void updateFloatingCommandButtonForUserStream() {
        View parent = getView();
        if (parent == null) {
            return;
        }
        ImageButton button = (ImageButton) parent.findViewById(R.id.floating_command_button);
        // getFennoRiaActivity is not null-checked here, so a view present without an activity is
        // not expected.
        if (getFennoRiaActivity().getFennoRiaType() == 0
                && mPaneInfo.type == PaneType.TIMELINE
                && UserStreamManager.status == UserStreamManager.UserStreamStatus.CONNECTED) {
            // The setting hides the button even while streaming.
            if (!TPConfig.showUserStreamAutoScrollButton) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setVisibility(View.VISIBLE);
            Logger.trace("visible");
            int color;
            // The streaming color shows that auto-scroll is on. When it is off, one of two fixed
            // colors is chosen by whether the theme is light.
            if (TPConfig.autoScrollOnUserStreamNewStatus) {
                color = FuncColor.streaming;
            } else {
                boolean lightTheme = ThemeColor.isLightTheme(ThemeColor.theme);
                color = lightTheme ? 0xff202020 : 0xffa0a0a0;
            }
            button.setImageDrawable(IconUtil.createIconicFontDrawable(
                    getActivity(),
                    com.b.a.a.a.a_2.TRIANGLE_DOWN,
                    16,
                    color));
            button.setContentDescription(getString(TPConfig.autoScrollOnUserStreamNewStatus
                    ? R.string.menu_disable_auto_scroll
                    : R.string.menu_enable_auto_scroll));
        } else {
            // Outside streaming the icon and description are left unchanged; only visibility is
            // set.
            button.setVisibility(PaneInfo.isUserListTypeWithLatestTweet(
                    getPaneType()) ? View.VISIBLE : View.GONE);
            Logger.trace(button.getVisibility() == View.VISIBLE ? "visible" : "gone");
        }
    }

    /**
     * Loads the tab account's icon in the background and hands it to a callback that is held
     * weakly.
     */
    static class LoadTwitterAccountIconForAlertDialogTask extends MyTwitterAsyncTaskWithInstance<String, Void, Drawable> {

        /**
         * The callback is held weakly. If it has been collected by the time the task finishes, an
         * error is logged and no icon is set.
         */
        private final WeakReference<Callback> mCallbackRef;

        public LoadTwitterAccountIconForAlertDialogTask(Context context, long accountId, Callback callback) {
            super(context, accountId);
            mCallbackRef = new WeakReference(callback);
        }

        /**
         * Runs on the background thread with the Twitter instance for mAccountId. The screen name
         * is looked up from the stored account settings.
         */
        @Override
        protected Drawable doInBackgroundWithInstance(Twitter twitter, String... params) {
            Context context = mContextRef.get();

            String myScreenName = AccountConfig.getMyScreenName(context, mAccountId);
            Logger.trace("アイコンロード[" + myScreenName + "]");
            // The icon is requested at size 36.
            Drawable myIconDrawable = AccountLoadTaskUtil.loadTwitterAccountIconDrawable(
                    context, twitter, myScreenName, 36, null);

            // フォールバック
            if (myIconDrawable == null) {
                // A generic user glyph replaces a failed download, so the callback normally
                // receives a drawable.
                Logger.caution("fallback");
                myIconDrawable = IconUtil.createIconicFontDrawable(context, com.b.a.a.a.a_2.USER);
            }
            return myIconDrawable;
        }

        @Override
        protected void onPostExecuteWithContext(Drawable iconDrawable, Context context) {
            if (iconDrawable != null) {
                // Reaching this branch means the callback was collected before the load finished.
                if (mCallbackRef.get() == null) {
                    Logger.error("callback is null");
                } else {
                    Logger.trace("アイコンロード完了");
                    mCallbackRef.get().onIconLoaded(iconDrawable);
                }
            } else {
                Logger.error("icon is null");
            }
            super.onPostExecute(iconDrawable);
        }

        interface Callback {
            void onIconLoaded(Drawable iconDrawable);
        }
    }

    /**
     * Tries to restart the user stream for about 30 s: up to 10 rounds, each after a 3 s sleep. A
     * CONNECTED or CONNECTING status ends the task. DISCONNECTED or DISCONNECTING posts a restart
     * to the main handler when the network is available.
     */
    class ReconnectUserStreamTask extends ParallelAsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // The loop goes on after posting a restart, so the next round's status check is what
            // ends it. Example: round 1 finds DISCONNECTED and posts a start, and round 2 finds
            // CONNECTING and returns.
            for (int i = 0; i < 10; ++i) {
                // Sleep
                SystemClock.sleep(3000L);

                // Status check
                final UserStreamManager.UserStreamStatus status = UserStreamManager.status;
                Logger.debug("UserStream: reconnectUserStream["
                        + status + "][" + (i + 1) + "/" + 10 + "]");
                // A status value not listed here runs into the network check and restart below.
                switch (status) {
                    case DISCONNECTED:
                        // 切断済みなので再接続を試行
                        Logger.debug("UserStream: reconnectUserStream, 「切断済」なので再接続試行");
                        break;

                    case CONNECTED:
                        // 接続済みなので処理終了
                        Logger.debug("UserStream: reconnectUserStream, 「接続完了」なので再接続処理終了");
                        return null;

                    case CONNECTING:
                        // 接続中なので処理終了
                        Logger.debug("UserStream: reconnectUserStream, 「接続待ち」なので再接続処理終了");
                        return null;

                    case DISCONNECTING:
                        // 切断中の場合は再接続を試行
                        Logger.debug("UserStream: reconnectUserStream, 「切断中」なので再接続試行");
                        break;
                }

                // Check network
                if (!TPUtil.isNetworkAvailable(getActivity())) {
                    // A round without network skips the restart and sleeps again, using up one of
                    // the 10 rounds.
                    Logger.debug("UserStream: reconnectUserStream, network unavailable...");
                    continue;
                }

                // UserStream再起動
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The restart runs on the main thread, and only while the fragment still
                        // has its activity.
                        FennoRia fennoria = getFennoRiaActivity();
                        if (fennoria != null) {
                            UserStreamUseCase userStreamUseCase = new UserStreamUseCase(fennoria);
                            userStreamUseCase.startUserStream(TimelineFragment.this);
                        }
                    }
                });
            }
            // All 10 rounds ran without the status reaching CONNECTED or CONNECTING.
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Clearing the field lets reconnectUserStream start a new task later.
            mReconnectUserStreamTask = null;
            super.onPostExecute(aVoid);
        }
    }

    /**
     * On every scroll event it may start the next page, switches user-stream auto-scroll, feeds
     * the speed detector, and updates the unread index and read marks.
     */
    class MyScrollListenerWithAutoPager extends RecyclerView.OnScrollListener {

        /**
         * Starts at -1 so the first scroll event counts as a change of first row.
         */
        protected int mLastFirstVisibleItem = -1;
        /**
         * Time of the last auto-pager request; 0 lets the first one through.
         */
        private long mLastAutoPagerFired = 0L;

        /**
         * オートページャ処理を実施する
         *
         * @param firstVisibleItem 最初に表示されている項目の位置
         * @param visibleItemCount 表示されている項目数
         */
        protected void fireAutoPager(int firstVisibleItem, int visibleItemCount) {
            // Auto paging fires at most once every 3000 ms, and only when the view is within 5
            // rows of the end and the second-to-last row, just above the trailing spacer, is a
            // pager type.
            long apStartTime = System.currentTimeMillis();
            // 最後にオートページャを実行してから3秒以上Wait
            if (apStartTime - mLastAutoPagerFired < 3000) {
                Logger.debug("autopager canceled by time");
                return;
            }

            // No adapter means the fragment is stopped, so no pager is fired.
            if (mAdapter == null) {
                return;
            }

            int count = mStatusList.size();
            // Example: 50 rows with first 40 and 8 visible gives 50 < 53, so row 48 is checked.
            if (count > 1
                    && firstVisibleItem <= count
                    && count < (firstVisibleItem + visibleItemCount + 5)) {
                // SEARCH_AROUND_TWEETS_PAGER is not listed below, so it never fires automatically.
                ListData pagerListData = mStatusList.get(count - 2);
                switch (pagerListData.type) {
                    case PAGER:
                    case SEARCH_NEXT_QUERY:
                    case CURSOR:
                    case PAGE: {
                        // ページャ発見
                        Logger.debug("setOnScrollListener.fireAutoPager: " + "found pager");

                        // ネットワーク接続状態チェック
                        if (!TPUtil.isNetworkAvailable(getActivity())) {
                            // ネットワーク未接続の場合はスキップ
                            Logger.info("autopager: ネットワーク未接続なのでオートページャキャンセル");
                            return;
                        }

                        // 取得開始
                        firePager(pagerListData, count - 2);

                        // The time is recorded after a request, which starts the 3 s wait.
                        mLastAutoPagerFired = System.currentTimeMillis();

                        return;
                    }
                }
            }
        }

        /**
         * The base listener, used both on its own and under the toolbar auto-hide subclass.
         */
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int firstVisibleItem = layoutManager.l();
            // visibleItemCount is m() minus l() plus one.
            int visibleItemCount = layoutManager.m() - firstVisibleItem + 1;

            // オートページャ対応
            if (TPConfig.useAutoPager) {
                // No pager fires while another job is running, so requests never overlap.
                if (!isCurrentJobRunning()) {
                    fireAutoPager(firstVisibleItem, visibleItemCount);
                }
            }

            // UserStream自動スクロールの切替
            toggleAutoScroll(recyclerView, firstVisibleItem);

            // The detector is fed only on modern API levels.
            if (TPUtil.isApiLevelModern()) {
                // ScrollingSpeedDetectorの更新
                mScrollingSpeedDetector.add(dy);
            }

            // ContentScrolled
            onMainContentScrolled(firstVisibleItem, visibleItemCount, mLastFirstVisibleItem != firstVisibleItem);

            // Updated after onMainContentScrolled, so that call still sees whether the first row
            // changed.
            if (mLastFirstVisibleItem != firstVisibleItem) {
                mLastFirstVisibleItem = firstVisibleItem;
            }
        }

        /**
         * Switches user-stream auto-scroll automatically, and only on the default account's
         * timeline while connected with TPConfig.autoSwitchUserStreamScrolling on. Leaving the
         * exact top turns it off, and returning to row 0 with top 0 turns it on.
         */
        public void toggleAutoScroll(RecyclerView recyclerView, int firstVisibleItem) {
            if (!mPaneInfo.isDefaultAccountTimeline()) {
                return;
            }

            if (UserStreamManager.status != UserStreamManager.UserStreamStatus.CONNECTED) {
                return;
            }

            // top stays 0 without children, so an empty view reads as being at the top.
            if (TPConfig.autoSwitchUserStreamScrolling) {

                int top = 0;
                if (recyclerView.getChildCount() > 0) {
                    top = recyclerView.getChildAt(0).getTop();
                }
                if (TPConfig.autoScrollOnUserStreamNewStatus) {
                    // Any move away from the exact top counts: a later first row, or row 0 shifted
                    // by even one pixel.
                    if (firstVisibleItem > 0 || top != 0) { // 最上部からスクロールしていたら自動スクロール解除
                        // 先頭がミュート対象のツイートなら解除しない
                        ListData listData = mStatusList.get(0);
                        // When the first row is a muted status, moving away from it does not
                        // switch auto-scroll off.
                        if (listData.type == ListData.Type.STATUS) {
                            Status status = listData.as(StatusListData.class).getStatus(getActivity());
                            boolean isMuteTweet = MuteChecker.isMuteTweet(status, -1L);
                            if (isMuteTweet) {
                                Logger.trace("UserStream ミュート対象ツイートなので自動スクロールを自動Offしない ["
                                        + firstVisibleItem + "]"
                                        + ", y[" + top + "]"
                                );
                                return;
                            }
                            Logger.trace("UserStream ミュート対象ツイートではないので新着スクロール自動Off ["
                                    + firstVisibleItem + "]"
                                    + ", y[" + top + "]"
                                    + "\""
                            );
                        } else {
                            Logger.trace("UserStream 新着スクロール自動Off ["
                                    + firstVisibleItem + "]"
                                    + ", y[" + top + "]"
                            );
                        }
                        getFennoRiaActivity().toggleAutoScrollOnUserStreamNewStatus();
                    }
                } else {
                    // Only row 0 at offset exactly 0 switches auto-scroll back on.
                    if (firstVisibleItem == 0 && top == 0) { // 最上部に戻ったら自動スクロールを有効にする
                        Logger.trace("UserStream 新着スクロール自動On");
                        getFennoRiaActivity().toggleAutoScrollOnUserStreamNewStatus();
                    }
                }
            }
        }
    }

    /**
     * Adds toolbar auto-hide to the base listener. It tracks the first child's top offset while
     * the first row stays the same, and sums movement in one direction until the direction
     * changes.
     */
    class MyScrollListenerWithAutoPagerToolbarAutoHide extends MyScrollListenerWithAutoPager {

        /**
         * Pixel top of the first child at the previous event, updated on every event that has
         * children.
         */
        private int mLastOffset = 0;
        private int mLastDiff = 0;
        /**
         * Total of consecutive same-direction moves. Example: offsets 0, -10, -25 give diffs 10
         * and 15; the first resets the total to 0 because mLastDiff was 0, and the second makes it
         * 15.
         */
        private int mTotalScrollThisWay = 0;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Compared before the base call updates the first visible row.
            int lastFirstVisibleItem = mLastFirstVisibleItem;
            super.onScrolled(recyclerView, dx, dy);

            if (recyclerView.getChildCount() > 0 && recyclerView.getChildAt(0) != null) {
                // The offset is the pixel top of the first child view.
                int offset = recyclerView.getChildAt(0).getTop();

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int firstVisibleItem = layoutManager.l();
                int visibleItemCount = layoutManager.m() - firstVisibleItem + 1;

                // When the first row changes, no diff is computed and mLastDiff keeps its old
                // value, but mLastOffset is still updated below.
                if (firstVisibleItem == lastFirstVisibleItem) {
                    // 先頭位置は変化しなかった
                    int diff = mLastOffset - offset;

                    // No movement leaves the total and the last direction unchanged.
                    if (diff == 0) {
                        // 何もしない
                        return;
                    } else {
                        // 同じ方向の動きなら加算、違う方向ならクリア
                        if ((diff < 0 && mLastDiff < 0) || (diff > 0 && mLastDiff > 0)) {
                            // 同じ方向の動きなので加算
                            mTotalScrollThisWay += diff;
                        } else {
                            // A change of direction, or a first move after a pause, starts the sum
                            // again from 0.
                            mTotalScrollThisWay = 0;
                        }

                        // 最下部付近なら強制表示
                        boolean nearLastItem
                                = (firstVisibleItem + visibleItemCount) >= recyclerView.getAdapter().getItemCount() - 2;

                        // Near the end means first plus visible reaches the item count minus 2.
                        // Example: 100 items with first 90 and 8 visible gives 98 >= 98, which
                        // forces the toolbar to show.
                        onMainContentScrolledForToolbarAutoShow(firstVisibleItem, mTotalScrollThisWay, nearLastItem);
                    }
                    // Stored so the next event can tell whether it moves in the same direction.
                    mLastDiff = diff;
                }
                // The offset is stored even when the first row changed, so the next diff is
                // measured against the new row.
                mLastOffset = offset;
            }
        }

    }
}
