package com.fennoria.di;

import com.fennoria.DataManagementActivity;
import com.fennoria.ExportActivity;
import com.fennoria.FennoRia;
import com.fennoria.auth_api.AccountProvider;
import com.fennoria.auth_api.AccountRepository;
import com.fennoria.classic_browser.ClassicBrowserActivity;
import com.fennoria.compose.ComposeActivityBase;
import com.fennoria.compose.MessageComposeActivity;
import com.fennoria.compose.TweetComposeActivity;
import com.fennoria.compose.TweetPostIntentService;
import com.fennoria.config.presenter.CampaignPresenterImpl;
import com.fennoria.config.task.CacheDeleteTask;
import com.fennoria.config.ui.AdvancedSettingsFragment;
import com.fennoria.config.ui.BottomToolbarConfigFragment;
import com.fennoria.config.ui.ConfigActivity;
import com.fennoria.config.ui.ConfigActivityAdDelegateImpl;
import com.fennoria.config.ui.ConfigFragmentBase;
import com.fennoria.config.ui.DisplayConfigFragment;
import com.fennoria.config.ui.ThemeConfigFragment;
import com.fennoria.core.MainActivityViewModel;
import com.fennoria.db_api.RawDataRepository;
import com.fennoria.gallery.GalleryImagePickerActivity;
import com.fennoria.gallery.GalleryImagePickerFragment;
import com.fennoria.icon_api.di.IconProvider;
import com.fennoria.imageviewer.ImageViewerActivity;
import com.fennoria.imageviewer.ImageViewerFragment;
import com.fennoria.list_edit.ListEditActivity;
import com.fennoria.login.ui.LoginActivity;
import com.fennoria.login.ui.OAuthActivity;
import com.fennoria.main.StartupReceiver;
import com.fennoria.main.FennoRiaAdDelegateImpl;
import com.fennoria.main.debug.DebugGraphView;
import com.fennoria.main.ui.AboutActivity;
import com.fennoria.main.ui.TweetSelectActivity;
import com.fennoria.main.ui.TwitLongerActivity;
import com.fennoria.main.ui.adapter.PaneFragmentPagerAdapterImpl;
import com.fennoria.main.usecase.ImportConfigFromFreeEditionUseCase;
import com.fennoria.main_usecase_impl.usecase.AutoCacheDeleteTask;
import com.fennoria.main_usecase_impl.usecase.AutoLoadUnreadCountUseCase;
import com.fennoria.movieplayer.MoviePlayerActivity;
import com.fennoria.periodic_job_impl.CheckNewNotificationTask;
import com.fennoria.profile_edit.ProfileEditActivity;
import com.fennoria.profile_fragment_impl.usecase.RelationshipLoadTask;
import com.fennoria.shared_core.util.ImageLoadTaskDelegate;
import com.fennoria.shared_core.util.MediaDownloadSaveTask;
import com.fennoria.tab_edit.TabEditActivity;
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl;
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment;
import com.fennoria.timeline_fragment_impl.timeline.usecase.TwitterLoadUseCase;
import com.fennoria.timeline_renderer_impl.TimelineRendererImpl;
import com.fennoria.trend_list_fragment_impl.TrendFragment;

/**
 * Entry point to the object graph. The provision methods hand bindings to code that is not
 * injected itself. Each inject method fills the injected fields of the object passed in. A new
 * type with injected fields needs its own overload here, or those fields stay unset.
 */
public interface AppComponent {
    /**
     * Whether repeated calls return the same instance depends on how the binding is scoped, which
     * these declarations do not set.
     */
    RawDataRepository rawDataRepository();
    AccountRepository accountRepository();
    AccountProvider accountProvider();
    IconProvider iconProvider();

    /**
     * Activities, services, receivers and fragments are created by the Android system, not by this
     * graph. They must call inject on themselves before reading any injected field.
     */
    void inject(FennoRia fennoRia);
    void inject(DataManagementActivity dataManagementActivity);
    void inject(ExportActivity exportActivity);
    /**
     * Overloads are chosen by the argument's compile-time type. Each one fills only the fields of
     * that type and its supertypes. An object passed through a supertype variable keeps its own
     * fields empty.
     */
    void inject(ComposeActivityBase composeActivityBase);
    void inject(LoginActivity loginActivity);
    void inject(OAuthActivity oAuthActivity);
    void inject(ConfigActivity configActivity);
    void inject(ConfigFragmentBase configFragmentBase);
    void inject(DisplayConfigFragment displayConfigFragment);
    void inject(ThemeConfigFragment themeConfigFragment);
    void inject(BottomToolbarConfigFragment bottomToolbarConfigFragment);
    void inject(AdvancedSettingsFragment advancedSettingsFragment);
    void inject(ConfigActivityAdDelegateImpl configActivityAdDelegate);
    void inject(ImageViewerActivity imageViewerActivity);
    void inject(ImageViewerFragment imageViewerFragment);
    void inject(TweetComposeActivity tweetComposeActivity);
    void inject(TweetPostIntentService tweetPostIntentService);
    void inject(MessageComposeActivity messageComposeActivity);
    void inject(GalleryImagePickerActivity galleryImagePickerActivity);
    void inject(GalleryImagePickerFragment galleryImagePickerFragment);
    void inject(ProfileEditActivity profileEditActivity);
    void inject(TimelineFragment timelineFragment);
    void inject(TimelineRendererImpl timelineRendererImpl);
    void inject(TwitterLoadUseCase twitterLoadUseCase);
    void inject(TrendFragment trendFragment);
    void inject(TabEditActivity tabEditActivity);
    void inject(ListEditActivity listEditActivity);
    void inject(TweetSelectActivity tweetSelectActivity);
    void inject(TwitLongerActivity twitLongerActivity);
    void inject(RelationshipLoadTask relationshipLoadTask);
    void inject(FennoRiaAdDelegateImpl fennoRiaAdDelegate);
    void inject(PagerFragmentImpl pagerFragmentImpl);
    void inject(PaneFragmentPagerAdapterImpl paneFragmentPagerAdapterImpl);
    void inject(MoviePlayerActivity moviePlayerActivity);
    void inject(DebugGraphView debugGraphView);
    void inject(CampaignPresenterImpl campaignPresenter);
    void inject(MediaDownloadSaveTask mediaDownloadSaveTask);
    void inject(AutoCacheDeleteTask autoCacheDeleteTask);
    void inject(CacheDeleteTask cacheDeleteTask);
    void inject(MainActivityViewModel mainActivityViewModel);
    void inject(CheckNewNotificationTask checkNewNotificationTask);
    void inject(ClassicBrowserActivity clickBrowserActivity);
    void inject(ImportConfigFromFreeEditionUseCase importConfigFromFreeEditionUseCase);
    void inject(AboutActivity aboutActivity);
    void inject(AutoLoadUnreadCountUseCase autoLoadUnreadCountUseCase);
    /**
     * A receiver gets a new object for each broadcast, so injection has to run again on every
     * delivery.
     */
    void inject(StartupReceiver startupReceiver);
    void inject(ImageLoadTaskDelegate imageLoadTaskDelegate);
}
