package com.fennoria.di;

// import com.fennoria.DataManagementActivity;
// import com.fennoria.ExportActivity;
import com.fennoria.FennoRia;
import com.fennoria.auth_api.AccountProvider;
import com.fennoria.auth_api.AccountRepository;
// import com.fennoria.classic_browser.ClassicBrowserActivity;
// import com.fennoria.compose.ComposeActivityBase;
// Left out with its inject line: import com.fennoria.compose.MessageComposeActivity;
// import com.fennoria.compose.TweetComposeActivity;
// import com.fennoria.compose.TweetPostIntentService;
import com.fennoria.config.presenter.CampaignPresenterImpl;
// import com.fennoria.config.task.CacheDeleteTask;
// import com.fennoria.config.ui.AdvancedSettingsFragment;
// import com.fennoria.config.ui.BottomToolbarConfigFragment;
// import com.fennoria.config.ui.ConfigActivity;
// import com.fennoria.config.ui.ConfigActivityAdDelegateImpl;
// import com.fennoria.config.ui.ConfigFragmentBase;
// import com.fennoria.config.ui.DisplayConfigFragment;
// import com.fennoria.config.ui.ThemeConfigFragment;
import com.fennoria.core.MainActivityViewModel;
import com.fennoria.db_api.RawDataRepository;
// import com.fennoria.gallery.GalleryImagePickerActivity;
// import com.fennoria.gallery.GalleryImagePickerFragment;
import com.fennoria.icon_api.di.IconProvider;
// import com.fennoria.imageviewer.ImageViewerActivity;
// import com.fennoria.imageviewer.ImageViewerFragment;
// import com.fennoria.list_edit.ListEditActivity;
// import com.fennoria.login.ui.LoginActivity;
// import com.fennoria.login.ui.OAuthActivity;
import com.fennoria.main.StartupReceiver;
// import com.fennoria.main.FennoRiaAdDelegateImpl;
// import com.fennoria.main.debug.DebugGraphView;
// import com.fennoria.main.ui.AboutActivity;
import com.fennoria.main.ui.TweetSelectActivity;
// import com.fennoria.main.ui.TwitLongerActivity;
import com.fennoria.main.ui.adapter.PaneFragmentPagerAdapterImpl;
// import com.fennoria.main.usecase.ImportConfigFromFreeEditionUseCase;
// Left out (older copies): import com.fennoria.main_usecase_impl.usecase.AutoCacheDeleteTask;
// Left out (older copies): import com.fennoria.main_usecase_impl.usecase.AutoLoadUnreadCountUseCase;
// import com.fennoria.movieplayer.MoviePlayerActivity;
// import com.fennoria.periodic_job_impl.CheckNewNotificationTask;
// import com.fennoria.profile_edit.ProfileEditActivity;
// import com.fennoria.profile_fragment_impl.usecase.RelationshipLoadTask;
// import com.fennoria.shared_core.util.ImageLoadTaskDelegate;
// import com.fennoria.shared_core.util.MediaDownloadSaveTask;
import com.fennoria.tab_edit.TabEditActivity;
// import com.fennoria.timeline_fragment_impl.PagerFragmentImpl;
// import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment;
// import com.fennoria.timeline_fragment_impl.timeline.usecase.TwitterLoadUseCase;
// import com.fennoria.timeline_renderer_impl.TimelineRendererImpl;
// import com.fennoria.trend_list_fragment_impl.TrendFragment;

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
    // Comes with DataManagementActivity_MembersInjector: void inject(DataManagementActivity dataManagementActivity);
    // Comes with ExportActivity_MembersInjector: void inject(ExportActivity exportActivity);
    /**
     * Overloads are chosen by the argument's compile-time type. Each one fills only the fields of
     * that type and its supertypes. An object passed through a supertype variable keeps its own
     * fields empty.
     */
    // Comes with its package: void inject(ComposeActivityBase composeActivityBase);
    // Comes with its package: void inject(LoginActivity loginActivity);
    // Comes with its package: void inject(OAuthActivity oAuthActivity);
    // Comes with its package: void inject(ConfigActivity configActivity);
    // Comes with its package: void inject(ConfigFragmentBase configFragmentBase);
    // Comes with its package: void inject(DisplayConfigFragment displayConfigFragment);
    // Comes with its package: void inject(ThemeConfigFragment themeConfigFragment);
    // Comes with its package: void inject(BottomToolbarConfigFragment bottomToolbarConfigFragment);
    // Comes with its package: void inject(AdvancedSettingsFragment advancedSettingsFragment);
    // Comes with its package: void inject(ConfigActivityAdDelegateImpl configActivityAdDelegate);
    // Comes with its package: void inject(ImageViewerActivity imageViewerActivity);
    // Comes with its package: void inject(ImageViewerFragment imageViewerFragment);
    // Comes with its package: void inject(TweetComposeActivity tweetComposeActivity);
    // Comes with its package: void inject(TweetPostIntentService tweetPostIntentService);
    // Left out (MessageComposeActivity takes its members from Koin): void inject(MessageComposeActivity messageComposeActivity);
    // Comes with its package: void inject(GalleryImagePickerActivity galleryImagePickerActivity);
    // Comes with its package: void inject(GalleryImagePickerFragment galleryImagePickerFragment);
    // Comes with its package: void inject(ProfileEditActivity profileEditActivity);
    // Comes with its package: void inject(TimelineFragment timelineFragment);
    // Comes with mediaurldispatcher_impl: void inject(TimelineRendererImpl timelineRendererImpl);
    // Comes with its package: void inject(TwitterLoadUseCase twitterLoadUseCase);
    // Comes with its package: void inject(TrendFragment trendFragment);
    void inject(TabEditActivity tabEditActivity);
    // Comes with its package: void inject(ListEditActivity listEditActivity);
    void inject(TweetSelectActivity tweetSelectActivity);
    // Comes with its package: void inject(TwitLongerActivity twitLongerActivity);
    // Comes with its package: void inject(RelationshipLoadTask relationshipLoadTask);
    // Comes with its package: void inject(FennoRiaAdDelegateImpl fennoRiaAdDelegate);
    // Comes with its package: void inject(PagerFragmentImpl pagerFragmentImpl);
    void inject(PaneFragmentPagerAdapterImpl paneFragmentPagerAdapterImpl);
    // Comes with its package: void inject(MoviePlayerActivity moviePlayerActivity);
    // Comes with its package: void inject(DebugGraphView debugGraphView);
    void inject(CampaignPresenterImpl campaignPresenter);
    // Comes with its package: void inject(MediaDownloadSaveTask mediaDownloadSaveTask);
    // Left out (older copies): void inject(AutoCacheDeleteTask autoCacheDeleteTask);
    // Comes with its package: void inject(CacheDeleteTask cacheDeleteTask);
    void inject(MainActivityViewModel mainActivityViewModel);
    // Comes with its package: void inject(CheckNewNotificationTask checkNewNotificationTask);
    // Comes with its package: void inject(ClassicBrowserActivity clickBrowserActivity);
    // Comes with its package: void inject(ImportConfigFromFreeEditionUseCase importConfigFromFreeEditionUseCase);
    // Comes with its package: void inject(AboutActivity aboutActivity);
    // Left out (older copies): void inject(AutoLoadUnreadCountUseCase autoLoadUnreadCountUseCase);
    /**
     * A receiver gets a new object for each broadcast, so injection has to run again on every
     * delivery.
     */
    void inject(StartupReceiver startupReceiver);
    // Comes with mediaurldispatcher_impl: void inject(ImageLoadTaskDelegate imageLoadTaskDelegate);
}
