package com.fennoria.di;

// Comes with DataManagementActivity_MembersInjector: import com.fennoria.DataManagementActivity;
// Comes with DataManagementActivity_MembersInjector: import com.fennoria.DataManagementActivity_MembersInjector;
// Comes with ExportActivity_MembersInjector: import com.fennoria.ExportActivity;
// Comes with ExportActivity_MembersInjector: import com.fennoria.ExportActivity_MembersInjector;
import com.fennoria.FennoRia;
import com.fennoria.FennoRia_MembersInjector;
import com.fennoria.auth_api.AccountProvider;
import com.fennoria.auth_api.AccountRepository;
import com.fennoria.billing_repository_api.BillingRepository;
// import com.fennoria.classic_browser.ClassicBrowserActivity;
// import com.fennoria.classic_browser.ClassicBrowserActivity_MembersInjector;
import com.fennoria.common.FirebaseAnalyticsCompat;
// import com.fennoria.compose.ComposeActivityBase;
// import com.fennoria.compose.ComposeActivityBase_MembersInjector;
// Left out with its inject lines: import com.fennoria.compose.MessageComposeActivity;
// import com.fennoria.compose.TweetComposeActivity;
// import com.fennoria.compose.TweetComposeActivity_MembersInjector;
// import com.fennoria.compose.TweetPostIntentService;
// import com.fennoria.compose.TweetPostIntentService_MembersInjector;
import com.fennoria.config.presenter.CampaignPresenterImpl;
import com.fennoria.config.presenter.CampaignPresenterImpl_MembersInjector;
// import com.fennoria.config.task.CacheDeleteTask;
// import com.fennoria.config.task.CacheDeleteTask_MembersInjector;
// import com.fennoria.config.ui.AdvancedSettingsFragment;
// import com.fennoria.config.ui.AdvancedSettingsFragment_MembersInjector;
// import com.fennoria.config.ui.BottomToolbarConfigFragment;
// import com.fennoria.config.ui.BottomToolbarConfigFragment_MembersInjector;
// import com.fennoria.config.ui.ConfigActivity;
// import com.fennoria.config.ui.ConfigActivityAdDelegateImpl;
// import com.fennoria.config.ui.ConfigActivityAdDelegateImpl_MembersInjector;
// import com.fennoria.config.ui.ConfigActivity_MembersInjector;
// import com.fennoria.config.ui.ConfigFragmentBase;
// import com.fennoria.config.ui.ConfigFragmentBase_MembersInjector;
// import com.fennoria.config.ui.DisplayConfigFragment;
// import com.fennoria.config.ui.DisplayConfigFragment_MembersInjector;
// import com.fennoria.config.ui.ThemeConfigFragment;
// import com.fennoria.config.ui.ThemeConfigFragment_MembersInjector;
import com.fennoria.config_api.ConfigProvider;
import com.fennoria.core.MainActivityViewModel;
import com.fennoria.core.MainActivityViewModel_MembersInjector;
import com.fennoria.core.FennoRiaInterface_MembersInjector;
import com.fennoria.db_api.DatabaseRepository;
import com.fennoria.db_api.MessageRepository;
import com.fennoria.db_api.RawDataRepository;
import com.fennoria.db_api.TabRepository;
import com.fennoria.db_api.UserInfoRepository;
import com.fennoria.emoji_api.EmojiHelperInterface;
// import com.fennoria.gallery.GalleryImagePickerActivity;
// import com.fennoria.gallery.GalleryImagePickerActivity_MembersInjector;
// import com.fennoria.gallery.GalleryImagePickerFragment;
// import com.fennoria.gallery.GalleryImagePickerFragment_MembersInjector;
import com.fennoria.icon_api.di.IconProvider;
// import com.fennoria.imageviewer.ImageViewerActivity;
// import com.fennoria.imageviewer.ImageViewerActivity_MembersInjector;
// import com.fennoria.imageviewer.ImageViewerFragment;
// import com.fennoria.imageviewer.ImageViewerFragment_MembersInjector;
// import com.fennoria.list_edit.ListEditActivity;
// import com.fennoria.list_edit.ListEditActivity_MembersInjector;
// import com.fennoria.login.ui.LoginActivity;
// import com.fennoria.login.ui.LoginActivity_MembersInjector;
// import com.fennoria.login.ui.OAuthActivity;
// import com.fennoria.login.ui.OAuthActivity_MembersInjector;
import com.fennoria.main.StartupReceiver;
import com.fennoria.main.StartupReceiver_MembersInjector;
// import com.fennoria.main.FennoRiaAdDelegateImpl;
// import com.fennoria.main.FennoRiaAdDelegateImpl_MembersInjector;
// import com.fennoria.main.debug.DebugGraphView;
// import com.fennoria.main.debug.DebugGraphView_MembersInjector;
// import com.fennoria.main.ui.AboutActivity;
// import com.fennoria.main.ui.AboutActivity_MembersInjector;
import com.fennoria.main.ui.TweetSelectActivity;
import com.fennoria.main.ui.TweetSelectActivity_MembersInjector;
// import com.fennoria.main.ui.TwitLongerActivity;
// import com.fennoria.main.ui.TwitLongerActivity_MembersInjector;
import com.fennoria.main.ui.adapter.PaneFragmentPagerAdapterImpl;
import com.fennoria.main.ui.adapter.PaneFragmentPagerAdapterImpl_MembersInjector;
// import com.fennoria.main.usecase.ImportConfigFromFreeEditionUseCase;
// import com.fennoria.main.usecase.ImportConfigFromFreeEditionUseCase_MembersInjector;
import com.fennoria.main_usecase_api.MainUseCaseProvider;
import com.fennoria.main_usecase_api.TweetComplementaryDataFetcher;
// Left out (older copies): import com.fennoria.main_usecase_impl.usecase.AutoCacheDeleteTask;
// Left out (older copies): import com.fennoria.main_usecase_impl.usecase.AutoCacheDeleteTask_MembersInjector;
// Left out (older copies): import com.fennoria.main_usecase_impl.usecase.AutoLoadUnreadCountUseCase;
// Left out (older copies): import com.fennoria.main_usecase_impl.usecase.AutoLoadUnreadCountUseCase_MembersInjector;
import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcherInterface;
// import com.fennoria.movieplayer.MoviePlayerActivity;
// import com.fennoria.movieplayer.MoviePlayerActivity_MembersInjector;
import com.fennoria.periodic_job_api.PeriodicJobProvider;
// import com.fennoria.periodic_job_impl.CheckNewNotificationTask;
// import com.fennoria.periodic_job_impl.CheckNewNotificationTask_MembersInjector;
// import com.fennoria.profile_edit.ProfileEditActivity;
// import com.fennoria.profile_edit.ProfileEditActivity_MembersInjector;
// import com.fennoria.profile_fragment_impl.usecase.RelationshipLoadTask;
// import com.fennoria.profile_fragment_impl.usecase.RelationshipLoadTask_MembersInjector;
import com.fennoria.shared_api.ActivityProvider;
import com.fennoria.shared_api.FragmentProvider;
import com.fennoria.shared_api.SharedUtilProvider;
// import com.fennoria.shared_core.util.ImageLoadTaskDelegate;
// import com.fennoria.shared_core.util.ImageLoadTaskDelegate_MembersInjector;
// import com.fennoria.shared_core.util.MediaDownloadSaveTask;
// import com.fennoria.shared_core.util.MediaDownloadSaveTask_MembersInjector;
import com.fennoria.tab_edit.TabEditActivity;
import com.fennoria.tab_edit.TabEditActivity_MembersInjector;
import com.fennoria.pf_api.CreateFragmentByPaneTypeUseCase;
import com.fennoria.timeline_fragment_api.MediaUrlPresenterInterface;
// import com.fennoria.timeline_fragment_impl.PagerFragmentImpl;
// import com.fennoria.timeline_fragment_impl.PagerFragmentImpl_MembersInjector;
// import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment;
// import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment_MembersInjector;
// import com.fennoria.timeline_fragment_impl.timeline.usecase.TwitterLoadUseCase;
// import com.fennoria.timeline_fragment_impl.timeline.usecase.TwitterLoadUseCase_MembersInjector;
// Left out with StatusFormatterImpl (older copy): import com.fennoria.timeline_renderer_api.StatusFormatterInterface;
import com.fennoria.timeline_renderer_api.TimelineAdapterProvider;
// import com.fennoria.timeline_renderer_impl.TimelineRendererImpl;
// import com.fennoria.timeline_renderer_impl.TimelineRendererImpl_MembersInjector;
// import com.fennoria.trend_list_fragment_impl.TrendFragment;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerAppComponent implements AppComponent {
  /**
   * Each field holds one memoized binding. All are assigned once in initialize and read through
   * get() by the accessors and inject methods.
   */
  public Provider<RawDataRepository> provideRawDataRepositoryProvider;

  public Provider<AccountProvider> provideAccountProvider;

  public Provider<AccountRepository> provideAccountRepositoryProvider;

  /**
   * This field holds the IconProvider binding. It is what iconProvider() returns and what every
   * injectIconProvider call receives.
   */
  public Provider<IconProvider> provideProvider;

  public Provider<SharedUtilProvider> provideSharedUtilProvider;

  // Comes with the screens ActivityProviderFullImpl opens: public Provider<ActivityProvider> provideActivityProvider;

  // Comes with mediaurldispatcher_impl: public Provider<MediaUrlPresenterInterface> provideMediaUrlPresenterInterfaceProvider;

  public Provider<TimelineAdapterProvider> provideTimelineAdapterProvider;

  public Provider<MainUseCaseProvider> provideMainUseCaseProvider;

  // Left out with StatusFormatterImpl (older copy): public Provider<StatusFormatterInterface> provideStatusFormatterInterfaceProvider;

  public Provider<UserInfoRepository> provideUserInfoRepositoryProvider;

  // Comes with ads (Firebase): public Provider<FirebaseAnalyticsCompat> provideFirebaseAnalyticsCompatProvider;

  // Comes with mediaurldispatcher_impl: public Provider<MediaUrlDispatcherInterface> provideMediaUrlDispatcherProvider;

  public Provider<EmojiHelperInterface> provideEmojiHelperProvider;

  public Provider<BillingRepository> provideBillingRepositoryProvider;

  public Provider<DatabaseRepository> provideDatabaseRepositoryProvider;

  // Comes with pf_tw, pf_fediverse, pf_bsky (FragmentProviderFullImpl): public Provider<FragmentProvider> provideFragmentProvider;

  public Provider<TabRepository> provideTabRepositoryProvider;

  public Provider<PeriodicJobProvider> providePeriodicJobProvider;

  // Comes with config_impl: public Provider<ConfigProvider> provideConfigProvider;

  public Provider<CreateFragmentByPaneTypeUseCase> provideCreateFragmentByPaneTypeUseCaseProvider;

  public Provider<TweetComplementaryDataFetcher> provideTweetComplementaryDataFetcherProvider;

  public Provider<MessageRepository> provideMessageRepositoryProvider;

  /**
   * Only Builder.build() reaches this constructor, and it passes a non-null module for every
   * parameter. All provider fields are assigned here before the component is handed out, so
   * accessors and inject methods can call get() directly.
   */
  private DaggerAppComponent(TimelineRendererModule timelineRendererModule,
      TimelineFragmentModule timelineFragmentModule, MainModule mainModule, SharedModule sharedModule,
      MediaUrlDispatcherModule mediaUrlDispatcherModule, EmojiModule emojiModule,
      ProductFlavorModule productFlavorModule, DbModule dbModule, PeriodicJobModule periodicJobModule,
      MainUseCaseModule mainUseCaseModule, AuthModule authModule, IconModule iconModule,
      ConfigModule configModule) {
    initialize(timelineRendererModule, timelineFragmentModule, mainModule, sharedModule,
        mediaUrlDispatcherModule, emojiModule, productFlavorModule, dbModule, periodicJobModule,
        mainUseCaseModule, authModule, iconModule, configModule);
  }

  /**
   * This is the only way to create a component, because both this constructor and the Builder's
   * are private.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Each factory created here takes only its module and never another provider, so these
   * assignments have no ordering dependency among themselves. A binding that needed another
   * binding's provider would have to be assigned after it. DoubleCheck defers the factory's get()
   * until the first request, so no module method runs while this method executes.
   */
  private void initialize(final TimelineRendererModule timelineRendererModule,
      final TimelineFragmentModule timelineFragmentModule, final MainModule mainModule,
      final SharedModule sharedModule, final MediaUrlDispatcherModule mediaUrlDispatcherModule,
      final EmojiModule emojiModule, final ProductFlavorModule productFlavorModule,
      final DbModule dbModule, final PeriodicJobModule periodicJobModule,
      final MainUseCaseModule mainUseCaseModule, final AuthModule authModule,
      final IconModule iconModule, final ConfigModule configModule) {
    // Every binding is wrapped in DoubleCheck, so each is created at most once per component. The
    // first get() calls the wrapped factory and caches the result. Every later get(), from any
    // thread, returns that same object. Everything injected from one component therefore shares
    // one RawDataRepository, one AccountProvider, one IconProvider and so on.
    this.provideRawDataRepositoryProvider = DoubleCheck.provider(DbModule_ProvideRawDataRepositoryFactory.create(dbModule));
    this.provideAccountProvider = DoubleCheck.provider(AuthModule_ProvideAccountProviderFactory.create(authModule));
    this.provideAccountRepositoryProvider = DoubleCheck.provider(AuthModule_ProvideAccountRepositoryFactory.create(authModule));
    this.provideProvider = DoubleCheck.provider(IconModule_ProvideProviderFactory.create(iconModule));
    this.provideSharedUtilProvider = DoubleCheck.provider(SharedModule_ProvideSharedUtilProviderFactory.create(sharedModule));
    // Comes with the screens ActivityProviderFullImpl opens: this.provideActivityProvider = DoubleCheck.provider(SharedModule_ProvideActivityProviderFactory.create(sharedModule));
    // Comes with mediaurldispatcher_impl: this.provideMediaUrlPresenterInterfaceProvider = DoubleCheck.provider(TimelineFragmentModule_ProvideMediaUrlPresenterInterfaceFactory.create(timelineFragmentModule));
    this.provideTimelineAdapterProvider = DoubleCheck.provider(TimelineRendererModule_ProvideTimelineAdapterProviderFactory.create(timelineRendererModule));
    this.provideMainUseCaseProvider = DoubleCheck.provider(MainUseCaseModule_ProvideMainUseCaseProviderFactory.create(mainUseCaseModule));
  // Left out with StatusFormatterImpl (older copy): this.provideStatusFormatterInterfaceProvider = DoubleCheck.provider(TimelineRendererModule_ProvideStatusFormatterInterfaceFactory.create(timelineRendererModule));
    this.provideUserInfoRepositoryProvider = DoubleCheck.provider(DbModule_ProvideUserInfoRepositoryFactory.create(dbModule));
    // Comes with ads (Firebase): this.provideFirebaseAnalyticsCompatProvider = DoubleCheck.provider(MainModule_ProvideFirebaseAnalyticsCompatFactory.create(mainModule));
    // Comes with mediaurldispatcher_impl: this.provideMediaUrlDispatcherProvider = DoubleCheck.provider(MediaUrlDispatcherModule_ProvideMediaUrlDispatcherFactory.create(mediaUrlDispatcherModule));
    this.provideEmojiHelperProvider = DoubleCheck.provider(EmojiModule_ProvideEmojiHelperFactory.create(emojiModule));
    this.provideBillingRepositoryProvider = DoubleCheck.provider(ProductFlavorModule_ProvideBillingRepositoryFactory.create(productFlavorModule));
    this.provideDatabaseRepositoryProvider = DoubleCheck.provider(DbModule_ProvideDatabaseRepositoryFactory.create(dbModule));
    // Comes with pf_tw, pf_fediverse, pf_bsky (FragmentProviderFullImpl): this.provideFragmentProvider = DoubleCheck.provider(SharedModule_ProvideFragmentProviderFactory.create(sharedModule));
    this.provideTabRepositoryProvider = DoubleCheck.provider(DbModule_ProvideTabRepositoryFactory.create(dbModule));
    this.providePeriodicJobProvider = DoubleCheck.provider(PeriodicJobModule_ProvidePeriodicJobProviderFactory.create(periodicJobModule));
    // Comes with config_impl: this.provideConfigProvider = DoubleCheck.provider(ConfigModule_ProvideConfigProviderFactory.create(configModule));
    this.provideCreateFragmentByPaneTypeUseCaseProvider = DoubleCheck.provider(TimelineFragmentModule_ProvideCreateFragmentByPaneTypeUseCaseFactory.create(timelineFragmentModule));
    this.provideTweetComplementaryDataFetcherProvider = DoubleCheck.provider(MainUseCaseModule_ProvideTweetComplementaryDataFetcherFactory.create(mainUseCaseModule));
    this.provideMessageRepositoryProvider = DoubleCheck.provider(DbModule_ProvideMessageRepositoryFactory.create(dbModule));
  }

  /**
   * This returns the component-wide AccountProvider. Repeated calls return the same object because
   * the provider is memoized.
   */
  @Override
  public AccountProvider accountProvider() {
    return provideAccountProvider.get();
  }

  /**
   * This returns the same AccountRepository that the login, compose, tab edit and pager classes
   * receive.
   */
  @Override
  public AccountRepository accountRepository() {
    return provideAccountRepositoryProvider.get();
  }

  @Override
  public IconProvider iconProvider() {
    return provideProvider.get();
  }

  /**
   * This returns the same RawDataRepository that FennoRia, TimelineFragment, TimelineRendererImpl
   * and CheckNewNotificationTask receive.
   */
  @Override
  public RawDataRepository rawDataRepository() {
    return provideRawDataRepositoryProvider.get();
  }

  /**
   * Each private inject helper returns the instance it was given so calls can be chained. Every
   * public inject method ignores that return value.
   */
  // Comes with DataManagementActivity_MembersInjector:
  // private DataManagementActivity injectDataManagementActivity(
  //     DataManagementActivity instance) {
  //   DataManagementActivity_MembersInjector.injectDatabaseRepository(instance, provideDatabaseRepositoryProvider.get());
  //   DataManagementActivity_MembersInjector.injectIconProvider(instance, provideProvider.get());
  //   return instance;
  // }

  /**
   * Injecting the same object twice assigns the same memoized instances again, so it does not
   * change which objects the target holds.
   */
  // Comes with DataManagementActivity_MembersInjector:
  // @Override
  // public void inject(DataManagementActivity activity) {
  //   injectDataManagementActivity(activity);
  // }

  // Comes with ExportActivity_MembersInjector:
  // private ExportActivity injectExportActivity(ExportActivity instance) {
  //   ExportActivity_MembersInjector.injectConfigProvider(instance, provideConfigProvider.get());
  //   return instance;
  // }

  // Comes with ExportActivity_MembersInjector:
  // @Override
  // public void inject(ExportActivity activity) {
  //   injectExportActivity(activity);
  // }

  /**
   * FennoRia first receives the ten FennoRiaInterface members, then its own SharedUtilProvider and
   * PeriodicJobProvider.
   */
  private FennoRia injectFennoRia(FennoRia instance) {
    // Comes with ActivityProviderFullImpl: FennoRiaInterface_MembersInjector.injectActivityProvider(instance, provideActivityProvider.get());
    // Comes with pf_tw, pf_fediverse, pf_bsky (FragmentProviderFullImpl): FennoRiaInterface_MembersInjector.injectFragmentProvider(instance, provideFragmentProvider.get());
    FennoRiaInterface_MembersInjector.injectAccountProvider(instance, provideAccountProvider.get());
    FennoRiaInterface_MembersInjector.injectAccountRepository(instance, provideAccountRepositoryProvider.get());
    FennoRiaInterface_MembersInjector.injectDatabaseRepository(instance, provideDatabaseRepositoryProvider.get());
    FennoRiaInterface_MembersInjector.injectTabRepository(instance, provideTabRepositoryProvider.get());
    FennoRiaInterface_MembersInjector.injectRawDataRepository(instance, provideRawDataRepositoryProvider.get());
    FennoRiaInterface_MembersInjector.injectUserInfoRepository(instance, provideUserInfoRepositoryProvider.get());
    FennoRiaInterface_MembersInjector.injectIconProvider(instance, provideProvider.get());
    FennoRiaInterface_MembersInjector.injectMainUseCaseProvider(instance, provideMainUseCaseProvider.get());
    FennoRia_MembersInjector.injectSharedUtilProvider(instance, provideSharedUtilProvider.get());
    FennoRia_MembersInjector.injectPeriodicJobProvider(instance, providePeriodicJobProvider.get());
    return instance;
  }

  @Override
  public void inject(FennoRia pane) {
    injectFennoRia(pane);
  }

  // Comes with the package of ClassicBrowserActivity (not in the build yet):
  // private ClassicBrowserActivity injectClassicBrowserActivity(
  //     ClassicBrowserActivity instance) {
  //   ClassicBrowserActivity_MembersInjector.injectSharedUtilProvider(instance, provideSharedUtilProvider.get());
  //   return instance;
  // }

  // Comes with the package of ClassicBrowserActivity (not in the build yet):
  // @Override
  // public void inject(ClassicBrowserActivity activity) {
  //   injectClassicBrowserActivity(activity);
  // }

  // Comes with the package of ComposeActivityBase (not in the build yet):
  // private ComposeActivityBase injectComposeActivityBase(
  //     ComposeActivityBase instance) {
  //   ComposeActivityBase_MembersInjector.injectSharedUtilProvider(instance, provideSharedUtilProvider.get());
  //   ComposeActivityBase_MembersInjector.injectActivityProvider(instance, provideActivityProvider.get());
  //   ComposeActivityBase_MembersInjector.injectAccountProvider(instance, provideAccountProvider.get());
  //   ComposeActivityBase_MembersInjector.injectAccountRepository(instance, provideAccountRepositoryProvider.get());
  //   ComposeActivityBase_MembersInjector.injectMediaUrlPresenter(instance, provideMediaUrlPresenterInterfaceProvider.get());
  //   ComposeActivityBase_MembersInjector.injectTimelineAdapterProvider(instance, provideTimelineAdapterProvider.get());
  //   ComposeActivityBase_MembersInjector.injectIconProvider(instance, provideProvider.get());
  //   ComposeActivityBase_MembersInjector.injectMainUseCaseProvider(instance, provideMainUseCaseProvider.get());
  //   return instance;
  // }

  /**
   * Java picks the inject overload by the argument's static type. A TweetComposeActivity or
   * MessageComposeActivity passed through a ComposeActivityBase reference lands here and gets only
   * the base members. In that case the TweetComposeActivity status formatter and user info
   * repository stay unset. Call inject with the most specific type.
   */
  // Comes with the package of ComposeActivityBase (not in the build yet):
  // @Override
  // public void inject(ComposeActivityBase base) {
  //   injectComposeActivityBase(base);
  // }

  /**
   * This repeats the full ComposeActivityBase set instead of calling injectComposeActivityBase.
   * The three compose methods each list the same eight base members and must stay in step when a
   * base member changes.
   */
  // Left out (MessageComposeActivity takes its members from Koin):
  // private MessageComposeActivity injectMessageComposeActivity(
  //     MessageComposeActivity instance) {
  //   ComposeActivityBase_MembersInjector.injectSharedUtilProvider(instance, provideSharedUtilProvider.get());
  //   ComposeActivityBase_MembersInjector.injectActivityProvider(instance, provideActivityProvider.get());
  //   ComposeActivityBase_MembersInjector.injectAccountProvider(instance, provideAccountProvider.get());
  //   ComposeActivityBase_MembersInjector.injectAccountRepository(instance, provideAccountRepositoryProvider.get());
  //   ComposeActivityBase_MembersInjector.injectMediaUrlPresenter(instance, provideMediaUrlPresenterInterfaceProvider.get());
  //   ComposeActivityBase_MembersInjector.injectTimelineAdapterProvider(instance, provideTimelineAdapterProvider.get());
  //   ComposeActivityBase_MembersInjector.injectIconProvider(instance, provideProvider.get());
  //   ComposeActivityBase_MembersInjector.injectMainUseCaseProvider(instance, provideMainUseCaseProvider.get());
  //   return instance;
  // }

  // Left out (MessageComposeActivity takes its members from Koin):
  // @Override
  // public void inject(MessageComposeActivity activity) {
  //   injectMessageComposeActivity(activity);
  // }

  /**
   * The base-class members come first, then the two that only TweetComposeActivity declares.
   */
  // Comes with the package of TweetComposeActivity (not in the build yet):
  // private TweetComposeActivity injectTweetComposeActivity(
  //     TweetComposeActivity instance) {
  //   ComposeActivityBase_MembersInjector.injectSharedUtilProvider(instance, provideSharedUtilProvider.get());
  //   ComposeActivityBase_MembersInjector.injectActivityProvider(instance, provideActivityProvider.get());
  //   ComposeActivityBase_MembersInjector.injectAccountProvider(instance, provideAccountProvider.get());
  //   ComposeActivityBase_MembersInjector.injectAccountRepository(instance, provideAccountRepositoryProvider.get());
  //   ComposeActivityBase_MembersInjector.injectMediaUrlPresenter(instance, provideMediaUrlPresenterInterfaceProvider.get());
  //   ComposeActivityBase_MembersInjector.injectTimelineAdapterProvider(instance, provideTimelineAdapterProvider.get());
  //   ComposeActivityBase_MembersInjector.injectIconProvider(instance, provideProvider.get());
  //   ComposeActivityBase_MembersInjector.injectMainUseCaseProvider(instance, provideMainUseCaseProvider.get());
  //   TweetComposeActivity_MembersInjector.injectStatusFormatter(instance, provideStatusFormatterInterfaceProvider.get());
  //   TweetComposeActivity_MembersInjector.injectUserInfoRepository(instance, provideUserInfoRepositoryProvider.get());
  //   return instance;
  // }

  // Comes with the package of TweetComposeActivity (not in the build yet):
  // @Override
  // public void inject(TweetComposeActivity activity) {
  //   injectTweetComposeActivity(activity);
  // }

  /**
   * This service gets only the user info repository and the account provider, both shared with the
   * activities.
   */
  // Comes with the package of TweetPostIntentService (not in the build yet):
  // private TweetPostIntentService injectTweetPostIntentService(
  //     TweetPostIntentService instance) {
  //   TweetPostIntentService_MembersInjector.injectUserInfoRepository(instance, provideUserInfoRepositoryProvider.get());
  //   TweetPostIntentService_MembersInjector.injectAccountProvider(instance, provideAccountProvider.get());
  //   return instance;
  // }

  // Comes with the package of TweetPostIntentService (not in the build yet):
  // @Override
  // public void inject(TweetPostIntentService service) {
  //   injectTweetPostIntentService(service);
  // }

  private CampaignPresenterImpl injectCampaignPresenterImpl(
      CampaignPresenterImpl instance) {
    // The billing repository comes from ProductFlavorModule, which has no default and must be set
    // on the Builder. CampaignPresenterImpl, ConfigActivityAdDelegateImpl and
    // FennoRiaAdDelegateImpl all share it.
    CampaignPresenterImpl_MembersInjector.injectBillingRepository(instance, provideBillingRepositoryProvider.get());
    return instance;
  }

  @Override
  public void inject(CampaignPresenterImpl impl) {
    injectCampaignPresenterImpl(impl);
  }

  // Comes with the package of CacheDeleteTask (not in the build yet):
  // private CacheDeleteTask injectCacheDeleteTask(CacheDeleteTask instance) {
  //   CacheDeleteTask_MembersInjector.injectMainUseCaseProvider(instance, provideMainUseCaseProvider.get());
  //   return instance;
  // }

  // Comes with the package of CacheDeleteTask (not in the build yet):
  // @Override
  // public void inject(CacheDeleteTask task) {
  //   injectCacheDeleteTask(task);
  // }

  /**
   * The ConfigFragmentBase icon provider is set first, then this fragment's own database
   * repository.
   */
  // Comes with the package of AdvancedSettingsFragment (not in the build yet):
  // private AdvancedSettingsFragment injectAdvancedSettingsFragment(
  //     AdvancedSettingsFragment instance) {
  //   ConfigFragmentBase_MembersInjector.injectIconProvider(instance, provideProvider.get());
  //   AdvancedSettingsFragment_MembersInjector.injectDatabaseRepository(instance, provideDatabaseRepositoryProvider.get());
  //   return instance;
  // }

  // Comes with the package of AdvancedSettingsFragment (not in the build yet):
  // @Override
  // public void inject(AdvancedSettingsFragment fragment) {
  //   injectAdvancedSettingsFragment(fragment);
  // }

  // Comes with the package of BottomToolbarConfigFragment (not in the build yet):
  // private BottomToolbarConfigFragment injectBottomToolbarConfigFragment(
  //     BottomToolbarConfigFragment instance) {
  //   BottomToolbarConfigFragment_MembersInjector.injectIconProvider(instance, provideProvider.get());
  //   BottomToolbarConfigFragment_MembersInjector.injectSharedUtilProvider(instance, provideSharedUtilProvider.get());
  //   return instance;
  // }

  // Comes with the package of BottomToolbarConfigFragment (not in the build yet):
  // @Override
  // public void inject(BottomToolbarConfigFragment fragment) {
  //   injectBottomToolbarConfigFragment(fragment);
  // }

  // Comes with the package of ConfigActivity (not in the build yet):
  // private ConfigActivity injectConfigActivity(ConfigActivity instance) {
  //   ConfigActivity_MembersInjector.injectSharedUtilProvider(instance, provideSharedUtilProvider.get());
  //   return instance;
  // }

  // Comes with the package of ConfigActivity (not in the build yet):
  // @Override
  // public void inject(ConfigActivity activity) {
  //   injectConfigActivity(activity);
  // }

  // Comes with the package of ConfigActivityAdDelegateImpl (not in the build yet):
  // private ConfigActivityAdDelegateImpl injectConfigActivityAdDelegateImpl(
  //     ConfigActivityAdDelegateImpl instance) {
  //   ConfigActivityAdDelegateImpl_MembersInjector.injectBillingRepository(instance, provideBillingRepositoryProvider.get());
  //   return instance;
  // }

  // Comes with the package of ConfigActivityAdDelegateImpl (not in the build yet):
  // @Override
  // public void inject(ConfigActivityAdDelegateImpl impl) {
  //   injectConfigActivityAdDelegateImpl(impl);
  // }

  // Comes with the package of ConfigFragmentBase (not in the build yet):
  // private ConfigFragmentBase injectConfigFragmentBase(ConfigFragmentBase instance) {
  //   ConfigFragmentBase_MembersInjector.injectIconProvider(instance, provideProvider.get());
  //   return instance;
  // }

  /**
   * The same static-type rule applies here. An AdvancedSettingsFragment passed as
   * ConfigFragmentBase gets the icon provider but not its database repository.
   */
  // Comes with the package of ConfigFragmentBase (not in the build yet):
  // @Override
  // public void inject(ConfigFragmentBase base) {
  //   injectConfigFragmentBase(base);
  // }

  // Comes with the package of DisplayConfigFragment (not in the build yet):
  // private DisplayConfigFragment injectDisplayConfigFragment(
  //     DisplayConfigFragment instance) {
  //   DisplayConfigFragment_MembersInjector.injectSharedUtilProvider(instance, provideSharedUtilProvider.get());
  //   DisplayConfigFragment_MembersInjector.injectTimelineAdapterProvider(instance, provideTimelineAdapterProvider.get());
  //   DisplayConfigFragment_MembersInjector.injectAccountProvider(instance, provideAccountProvider.get());
  //   return instance;
  // }

  // Comes with the package of DisplayConfigFragment (not in the build yet):
  // @Override
  // public void inject(DisplayConfigFragment fragment) {
  //   injectDisplayConfigFragment(fragment);
  // }

  // Comes with the package of ThemeConfigFragment (not in the build yet):
  // private ThemeConfigFragment injectThemeConfigFragment(ThemeConfigFragment instance) {
  //   ThemeConfigFragment_MembersInjector.injectActivityProvider(instance, provideActivityProvider.get());
  //   ThemeConfigFragment_MembersInjector.injectSharedUtilProvider(instance, provideSharedUtilProvider.get());
  //   ThemeConfigFragment_MembersInjector.injectTimelineAdapterProvider(instance, provideTimelineAdapterProvider.get());
  //   return instance;
  // }

  // Comes with the package of ThemeConfigFragment (not in the build yet):
  // @Override
  // public void inject(ThemeConfigFragment fragment) {
  //   injectThemeConfigFragment(fragment);
  // }

  private MainActivityViewModel injectMainActivityViewModel(
      MainActivityViewModel instance) {
    MainActivityViewModel_MembersInjector.injectAccountProvider(instance, provideAccountProvider.get());
    return instance;
  }

  @Override
  public void inject(MainActivityViewModel model) {
    injectMainActivityViewModel(model);
  }

  // Comes with the package of GalleryImagePickerActivity (not in the build yet):
  // private GalleryImagePickerActivity injectGalleryImagePickerActivity(
  //     GalleryImagePickerActivity instance) {
  //   GalleryImagePickerActivity_MembersInjector.injectSharedUtilProvider(instance, provideSharedUtilProvider.get());
  //   return instance;
  // }

  // Comes with the package of GalleryImagePickerActivity (not in the build yet):
  // @Override
  // public void inject(GalleryImagePickerActivity activity) {
  //   injectGalleryImagePickerActivity(activity);
  // }

  // Comes with the package of GalleryImagePickerFragment (not in the build yet):
  // private GalleryImagePickerFragment injectGalleryImagePickerFragment(
  //     GalleryImagePickerFragment instance) {
  //   GalleryImagePickerFragment_MembersInjector.injectActivityProvider(instance, provideActivityProvider.get());
  //   return instance;
  // }

  // Comes with the package of GalleryImagePickerFragment (not in the build yet):
  // @Override
  // public void inject(GalleryImagePickerFragment fragment) {
  //   injectGalleryImagePickerFragment(fragment);
  // }

  // Comes with the package of ImageViewerActivity (not in the build yet):
  // private ImageViewerActivity injectImageViewerActivity(ImageViewerActivity instance) {
  //   ImageViewerActivity_MembersInjector.injectSharedUtilProvider(instance, provideSharedUtilProvider.get());
  //   ImageViewerActivity_MembersInjector.injectMediaUrlDispatcher(instance, provideMediaUrlDispatcherProvider.get());
  //   ImageViewerActivity_MembersInjector.injectIconProvider(instance, provideProvider.get());
  //   return instance;
  // }

  // Comes with the package of ImageViewerActivity (not in the build yet):
  // @Override
  // public void inject(ImageViewerActivity activity) {
  //   injectImageViewerActivity(activity);
  // }

  /**
   * The fragment and ImageViewerActivity share one MediaUrlDispatcher. Only the fragment also gets
   * the media URL presenter.
   */
  // Comes with the package of ImageViewerFragment (not in the build yet):
  // private ImageViewerFragment injectImageViewerFragment(ImageViewerFragment instance) {
  //   ImageViewerFragment_MembersInjector.injectSharedUtilProvider(instance, provideSharedUtilProvider.get());
  //   ImageViewerFragment_MembersInjector.injectMediaUrlDispatcher(instance, provideMediaUrlDispatcherProvider.get());
  //   ImageViewerFragment_MembersInjector.injectMediaUrlPresenter(instance, provideMediaUrlPresenterInterfaceProvider.get());
  //   return instance;
  // }

  // Comes with the package of ImageViewerFragment (not in the build yet):
  // @Override
  // public void inject(ImageViewerFragment fragment) {
  //   injectImageViewerFragment(fragment);
  // }

  // Comes with the package of ListEditActivity (not in the build yet):
  // private ListEditActivity injectListEditActivity(ListEditActivity instance) {
  //   ListEditActivity_MembersInjector.injectSharedUtilProvider(instance, provideSharedUtilProvider.get());
  //   return instance;
  // }

  // Comes with the package of ListEditActivity (not in the build yet):
  // @Override
  // public void inject(ListEditActivity activity) {
  //   injectListEditActivity(activity);
  // }

  // Comes with the package of LoginActivity (not in the build yet):
  // private LoginActivity injectLoginActivity(LoginActivity instance) {
  //   // The analytics object comes from MainModule, which must be set on the Builder. It is shared
  //   // with OAuthActivity and the pager fragments.
  //   LoginActivity_MembersInjector.injectFirebaseAnalyticsCompat(instance, provideFirebaseAnalyticsCompatProvider.get());
  //   LoginActivity_MembersInjector.injectAccountRepository(instance, provideAccountRepositoryProvider.get());
  //   LoginActivity_MembersInjector.injectActivityProvider(instance, provideActivityProvider.get());
  //   LoginActivity_MembersInjector.injectSharedUtilProvider(instance, provideSharedUtilProvider.get());
  //   return instance;
  // }

  // Comes with the package of LoginActivity (not in the build yet):
  // @Override
  // public void inject(LoginActivity activity) {
  //   injectLoginActivity(activity);
  // }

  // Comes with the package of OAuthActivity (not in the build yet):
  // private OAuthActivity injectOAuthActivity(OAuthActivity instance) {
  //   OAuthActivity_MembersInjector.injectFirebaseAnalyticsCompat(instance, provideFirebaseAnalyticsCompatProvider.get());
  //   OAuthActivity_MembersInjector.injectActivityProvider(instance, provideActivityProvider.get());
  //   OAuthActivity_MembersInjector.injectAccountRepository(instance, provideAccountRepositoryProvider.get());
  //   return instance;
  // }

  // Comes with the package of OAuthActivity (not in the build yet):
  // @Override
  // public void inject(OAuthActivity activity) {
  //   injectOAuthActivity(activity);
  // }

  /**
   * This gets the same PeriodicJobProvider instance that FennoRia and TwitterLoadUseCase receive.
   */
  private StartupReceiver injectStartupReceiver(StartupReceiver instance) {
    StartupReceiver_MembersInjector.injectPeriodicJobProvider(instance, providePeriodicJobProvider.get());
    return instance;
  }

  @Override
  public void inject(StartupReceiver receiver) {
    injectStartupReceiver(receiver);
  }

  // Comes with the package of FennoRiaAdDelegateImpl (not in the build yet):
  // private FennoRiaAdDelegateImpl injectFennoRiaAdDelegateImpl(
  //     FennoRiaAdDelegateImpl instance) {
  //   // The billing repository is set before the config provider. Both are memoized, so this order
  //   // has no effect on which instances are injected.
  //   FennoRiaAdDelegateImpl_MembersInjector.injectBillingRepository(instance, provideBillingRepositoryProvider.get());
  //   FennoRiaAdDelegateImpl_MembersInjector.injectConfigProvider(instance, provideConfigProvider.get());
  //   return instance;
  // }

  // Comes with the package of FennoRiaAdDelegateImpl (not in the build yet):
  // @Override
  // public void inject(FennoRiaAdDelegateImpl impl) {
  //   injectFennoRiaAdDelegateImpl(impl);
  // }

  // Comes with the package of DebugGraphView (not in the build yet):
  // private DebugGraphView injectDebugGraphView(DebugGraphView instance) {
  //   // The TweetComplementaryDataFetcher is shared with TimelineFragment.
  //   DebugGraphView_MembersInjector.injectTweetComplementaryDataFetcher(instance, provideTweetComplementaryDataFetcherProvider.get());
  //   return instance;
  // }

  // Comes with the package of DebugGraphView (not in the build yet):
  // @Override
  // public void inject(DebugGraphView view) {
  //   injectDebugGraphView(view);
  // }

  // Comes with the package of AboutActivity (not in the build yet):
  // private AboutActivity injectAboutActivity(AboutActivity instance) {
  //   AboutActivity_MembersInjector.injectMainUseCaseProvider(instance, provideMainUseCaseProvider.get());
  //   return instance;
  // }

  // Comes with the package of AboutActivity (not in the build yet):
  // @Override
  // public void inject(AboutActivity activity) {
  //   injectAboutActivity(activity);
  // }

  private TweetSelectActivity injectTweetSelectActivity(TweetSelectActivity instance) {
    TweetSelectActivity_MembersInjector.injectSharedUtilProvider(instance, provideSharedUtilProvider.get());
    TweetSelectActivity_MembersInjector.injectTimelineAdapterProvider(instance, provideTimelineAdapterProvider.get());
    TweetSelectActivity_MembersInjector.injectAccountProvider(instance, provideAccountProvider.get());
    TweetSelectActivity_MembersInjector.injectIconProvider(instance, provideProvider.get());
    return instance;
  }

  @Override
  public void inject(TweetSelectActivity activity) {
    injectTweetSelectActivity(activity);
  }

  // Comes with the package of TwitLongerActivity (not in the build yet):
  // private TwitLongerActivity injectTwitLongerActivity(TwitLongerActivity instance) {
  //   TwitLongerActivity_MembersInjector.injectMainUseCaseProvider(instance, provideMainUseCaseProvider.get());
  //   return instance;
  // }

  // Comes with the package of TwitLongerActivity (not in the build yet):
  // @Override
  // public void inject(TwitLongerActivity activity) {
  //   injectTwitLongerActivity(activity);
  // }

  private PaneFragmentPagerAdapterImpl injectPaneFragmentPagerAdapterImpl(
      PaneFragmentPagerAdapterImpl instance) {
    // The use case is memoized, so every pager adapter injected from this component uses the same
    // CreateFragmentByPaneTypeUseCase instance.
    PaneFragmentPagerAdapterImpl_MembersInjector.injectCreateFragmentByPaneTypeUseCase(instance, provideCreateFragmentByPaneTypeUseCaseProvider.get());
    return instance;
  }

  @Override
  public void inject(PaneFragmentPagerAdapterImpl impl) {
    injectPaneFragmentPagerAdapterImpl(impl);
  }

  // Comes with the package of ImportConfigFromFreeEditionUseCase (not in the build yet):
  // private ImportConfigFromFreeEditionUseCase injectImportConfigFromFreeEditionUseCase(
  //     ImportConfigFromFreeEditionUseCase instance) {
  //   ImportConfigFromFreeEditionUseCase_MembersInjector.injectConfigProvider(instance, provideConfigProvider.get());
  //   return instance;
  // }

  // Comes with the package of ImportConfigFromFreeEditionUseCase (not in the build yet):
  // @Override
  // public void inject(ImportConfigFromFreeEditionUseCase useCase) {
  //   injectImportConfigFromFreeEditionUseCase(useCase);
  // }

  // Left out with AutoCacheDeleteTask (an older copy of MainUseCaseProviderImpl.startAutoCacheDeleteAsync)
  // and AutoLoadUnreadCountUseCase (no file holds it; nothing asks to inject it):
  // /**
  // * The MainUseCaseProvider, TabRepository and AccountProvider set here are the same instances
  // * FennoRia and the timeline classes hold.
  // */
  // private AutoCacheDeleteTask injectAutoCacheDeleteTask(AutoCacheDeleteTask instance) {
  // AutoCacheDeleteTask_MembersInjector.injectMainUseCaseProvider(instance, provideMainUseCaseProvider.get());
  // AutoCacheDeleteTask_MembersInjector.injectTabRepository(instance, provideTabRepositoryProvider.get());
  // AutoCacheDeleteTask_MembersInjector.injectAccountProvider(instance, provideAccountProvider.get());
  // return instance;
  // }

  // @Override
  // public void inject(AutoCacheDeleteTask task) {
  // injectAutoCacheDeleteTask(task);
  // }

  // private AutoLoadUnreadCountUseCase injectAutoLoadUnreadCountUseCase(
  // AutoLoadUnreadCountUseCase instance) {
  // AutoLoadUnreadCountUseCase_MembersInjector.injectAccountProvider(instance, provideAccountProvider.get());
  // AutoLoadUnreadCountUseCase_MembersInjector.injectTabRepository(instance, provideTabRepositoryProvider.get());
  // return instance;
  // }

  // @Override
  // public void inject(AutoLoadUnreadCountUseCase useCase) {
  // injectAutoLoadUnreadCountUseCase(useCase);
  // }

  // Comes with the package of MoviePlayerActivity (not in the build yet):
  // private MoviePlayerActivity injectMoviePlayerActivity(MoviePlayerActivity instance) {
  //   MoviePlayerActivity_MembersInjector.injectSharedUtilProvider(instance, provideSharedUtilProvider.get());
  //   return instance;
  // }

  // Comes with the package of MoviePlayerActivity (not in the build yet):
  // @Override
  // public void inject(MoviePlayerActivity activity) {
  //   injectMoviePlayerActivity(activity);
  // }

  // Comes with the package of CheckNewNotificationTask (not in the build yet):
  // private CheckNewNotificationTask injectCheckNewNotificationTask(
  //     CheckNewNotificationTask instance) {
  //   CheckNewNotificationTask_MembersInjector.injectRawDataRepository(instance, provideRawDataRepositoryProvider.get());
  //   return instance;
  // }

  // Comes with the package of CheckNewNotificationTask (not in the build yet):
  // @Override
  // public void inject(CheckNewNotificationTask task) {
  //   injectCheckNewNotificationTask(task);
  // }

  // Comes with the package of ProfileEditActivity (not in the build yet):
  // private ProfileEditActivity injectProfileEditActivity(ProfileEditActivity instance) {
  //   ProfileEditActivity_MembersInjector.injectSharedUtilProvider(instance, provideSharedUtilProvider.get());
  //   return instance;
  // }

  // Comes with the package of ProfileEditActivity (not in the build yet):
  // @Override
  // public void inject(ProfileEditActivity activity) {
  //   injectProfileEditActivity(activity);
  // }

  // Comes with the package of RelationshipLoadTask (not in the build yet):
  // private RelationshipLoadTask injectRelationshipLoadTask(RelationshipLoadTask instance) {
  //   RelationshipLoadTask_MembersInjector.injectMainUseCaseProvider(instance, provideMainUseCaseProvider.get());
  //   return instance;
  // }

  // Comes with the package of RelationshipLoadTask (not in the build yet):
  // @Override
  // public void inject(RelationshipLoadTask task) {
  //   injectRelationshipLoadTask(task);
  // }

  // Comes with mediaurldispatcher_impl (its MediaUrlDispatcher):
  // private ImageLoadTaskDelegate injectImageLoadTaskDelegate(ImageLoadTaskDelegate instance) {
  //   ImageLoadTaskDelegate_MembersInjector.injectMediaUrlDispatcher(instance, provideMediaUrlDispatcherProvider.get());
  //   return instance;
  // }

  // Comes with mediaurldispatcher_impl (its MediaUrlDispatcher):
  // @Override
  // public void inject(ImageLoadTaskDelegate delegate) {
  //   injectImageLoadTaskDelegate(delegate);
  // }

  // Comes with the package of MediaDownloadSaveTask (not in the build yet):
  // private MediaDownloadSaveTask injectMediaDownloadSaveTask(MediaDownloadSaveTask instance) {
  //   MediaDownloadSaveTask_MembersInjector.injectMediaUrlDispatcher(instance, provideMediaUrlDispatcherProvider.get());
  //   return instance;
  // }

  // Comes with the package of MediaDownloadSaveTask (not in the build yet):
  // @Override
  // public void inject(MediaDownloadSaveTask task) {
  //   injectMediaDownloadSaveTask(task);
  // }

  private TabEditActivity injectTabEditActivity(TabEditActivity instance) {
    TabEditActivity_MembersInjector.injectSharedUtilProvider(instance, provideSharedUtilProvider.get());
    TabEditActivity_MembersInjector.injectAccountProvider(instance, provideAccountProvider.get());
    TabEditActivity_MembersInjector.injectAccountRepository(instance, provideAccountRepositoryProvider.get());
    TabEditActivity_MembersInjector.injectIconProvider(instance, provideProvider.get());
    TabEditActivity_MembersInjector.injectMainUseCaseProvider(instance, provideMainUseCaseProvider.get());
    return instance;
  }

  @Override
  public void inject(TabEditActivity activity) {
    injectTabEditActivity(activity);
  }

  // Comes with the package of PagerFragmentImpl (not in the build yet):
  // private PagerFragmentImpl injectPagerFragmentImpl(PagerFragmentImpl instance) {
  //   PagerFragmentImpl_MembersInjector.injectSharedUtilProvider(instance, provideSharedUtilProvider.get());
  //   PagerFragmentImpl_MembersInjector.injectActivityProvider(instance, provideActivityProvider.get());
  //   PagerFragmentImpl_MembersInjector.injectFirebaseAnalytics(instance, provideFirebaseAnalyticsCompatProvider.get());
  //   PagerFragmentImpl_MembersInjector.injectAccountRepository(instance, provideAccountRepositoryProvider.get());
  //   PagerFragmentImpl_MembersInjector.injectAccountProvider(instance, provideAccountProvider.get());
  //   PagerFragmentImpl_MembersInjector.injectIconProvider(instance, provideProvider.get());
  //   return instance;
  // }

  /**
   * The same static-type rule applies here. A TimelineFragment or TrendFragment reached through a
   * PagerFragmentImpl reference receives only the six pager members, and TimelineFragment's own
   * seven stay unset.
   */
  // Comes with the package of PagerFragmentImpl (not in the build yet):
  // @Override
  // public void inject(PagerFragmentImpl impl) {
  //   injectPagerFragmentImpl(impl);
  // }

  /**
   * The first six lines match injectPagerFragmentImpl. The inherited pager members are set before
   * TimelineFragment's own seven.
   */
  // Comes with the package of TimelineFragment (not in the build yet):
  // private TimelineFragment injectTimelineFragment(TimelineFragment instance) {
  //   PagerFragmentImpl_MembersInjector.injectSharedUtilProvider(instance, provideSharedUtilProvider.get());
  //   PagerFragmentImpl_MembersInjector.injectActivityProvider(instance, provideActivityProvider.get());
  //   PagerFragmentImpl_MembersInjector.injectFirebaseAnalytics(instance, provideFirebaseAnalyticsCompatProvider.get());
  //   PagerFragmentImpl_MembersInjector.injectAccountRepository(instance, provideAccountRepositoryProvider.get());
  //   PagerFragmentImpl_MembersInjector.injectAccountProvider(instance, provideAccountProvider.get());
  //   PagerFragmentImpl_MembersInjector.injectIconProvider(instance, provideProvider.get());
  //   TimelineFragment_MembersInjector.injectMediaUrlDispatcher(instance, provideMediaUrlDispatcherProvider.get());
  //   TimelineFragment_MembersInjector.injectTabRepository(instance, provideTabRepositoryProvider.get());
  //   TimelineFragment_MembersInjector.injectUserInfoRepository(instance, provideUserInfoRepositoryProvider.get());
  //   TimelineFragment_MembersInjector.injectRawDataRepository(instance, provideRawDataRepositoryProvider.get());
  //   TimelineFragment_MembersInjector.injectMessageRepository(instance, provideMessageRepositoryProvider.get());
  //   TimelineFragment_MembersInjector.injectTimelineAdapterProvider(instance, provideTimelineAdapterProvider.get());
  //   TimelineFragment_MembersInjector.injectTweetComplementaryDataFetcher(instance, provideTweetComplementaryDataFetcherProvider.get());
  //   return instance;
  // }

  // Comes with the package of TimelineFragment (not in the build yet):
  // @Override
  // public void inject(TimelineFragment fragment) {
  //   injectTimelineFragment(fragment);
  // }

  /**
   * The PeriodicJobProvider here is shared with FennoRia and StartupReceiver, not a separate copy.
   */
  // Comes with the package of TwitterLoadUseCase (not in the build yet):
  // private TwitterLoadUseCase injectTwitterLoadUseCase(TwitterLoadUseCase instance) {
  //   TwitterLoadUseCase_MembersInjector.injectPeriodicJobProvider(instance, providePeriodicJobProvider.get());
  //   return instance;
  // }

  // Comes with the package of TwitterLoadUseCase (not in the build yet):
  // @Override
  // public void inject(TwitterLoadUseCase useCase) {
  //   injectTwitterLoadUseCase(useCase);
  // }

  /**
   * The status formatter is the same instance TweetComposeActivity receives. The media URL
   * dispatcher is shared with the image viewer, timeline and download classes.
   */
  // Comes with mediaurldispatcher_impl (its MediaUrlDispatcher):
  // private TimelineRendererImpl injectTimelineRendererImpl(TimelineRendererImpl instance) {
  //   TimelineRendererImpl_MembersInjector.injectStatusFormatter(instance, provideStatusFormatterInterfaceProvider.get());
  //   TimelineRendererImpl_MembersInjector.injectMediaUrlDispatcher(instance, provideMediaUrlDispatcherProvider.get());
  //   TimelineRendererImpl_MembersInjector.injectEmojiHelper(instance, provideEmojiHelperProvider.get());
  //   TimelineRendererImpl_MembersInjector.injectRawDataRepository(instance, provideRawDataRepositoryProvider.get());
  //   TimelineRendererImpl_MembersInjector.injectAccountProvider(instance, provideAccountProvider.get());
  //   return instance;
  // }

  // Comes with mediaurldispatcher_impl (its MediaUrlDispatcher):
  // @Override
  // public void inject(TimelineRendererImpl impl) {
  //   injectTimelineRendererImpl(impl);
  // }

  /**
   * Only the inherited PagerFragmentImpl members are set here. No TrendFragment-specific member is
   * injected.
   */
  // Comes with the package of TrendFragment (not in the build yet):
  // private TrendFragment injectTrendFragment(TrendFragment instance) {
  //   PagerFragmentImpl_MembersInjector.injectSharedUtilProvider(instance, provideSharedUtilProvider.get());
  //   PagerFragmentImpl_MembersInjector.injectActivityProvider(instance, provideActivityProvider.get());
  //   PagerFragmentImpl_MembersInjector.injectFirebaseAnalytics(instance, provideFirebaseAnalyticsCompatProvider.get());
  //   PagerFragmentImpl_MembersInjector.injectAccountRepository(instance, provideAccountRepositoryProvider.get());
  //   PagerFragmentImpl_MembersInjector.injectAccountProvider(instance, provideAccountProvider.get());
  //   PagerFragmentImpl_MembersInjector.injectIconProvider(instance, provideProvider.get());
  //   return instance;
  // }

  // Comes with the package of TrendFragment (not in the build yet):
  // @Override
  // public void inject(TrendFragment fragment) {
  //   injectTrendFragment(fragment);
  // }

  /**
   * The Builder collects module instances before the component exists. A null field means the
   * module was not set, and build() either supplies a default or rejects it.
   */
  public static final class Builder {
    public TimelineRendererModule timelineRendererModule;

    public TimelineFragmentModule timelineFragmentModule;

    public MainModule mainModule;

    public SharedModule sharedModule;

    public MediaUrlDispatcherModule mediaUrlDispatcherModule;

    public EmojiModule emojiModule;

    public ProductFlavorModule productFlavorModule;

    public DbModule dbModule;

    public PeriodicJobModule periodicJobModule;

    public MainUseCaseModule mainUseCaseModule;

    public AuthModule authModule;

    public IconModule iconModule;

    public ConfigModule configModule;

  /**
   * The Builder is private; obtain one through DaggerAppComponent.builder().
   */
  private Builder() {
  }

    public Builder timelineRendererModule(TimelineRendererModule timelineRendererModule) {
      // A null argument is rejected at once with NullPointerException, so null cannot be used to
      // ask for the default module. Leave the setter uncalled instead. Calling a setter twice
      // keeps the last module given. The same rule holds for every setter below.
      this.timelineRendererModule = Preconditions.checkNotNull(timelineRendererModule);
      return this;
    }

    public Builder timelineFragmentModule(TimelineFragmentModule timelineFragmentModule) {
      this.timelineFragmentModule = Preconditions.checkNotNull(timelineFragmentModule);
      return this;
    }

    public Builder mainModule(MainModule mainModule) {
      this.mainModule = Preconditions.checkNotNull(mainModule);
      return this;
    }

    public Builder sharedModule(SharedModule sharedModule) {
      this.sharedModule = Preconditions.checkNotNull(sharedModule);
      return this;
    }

    public Builder mediaUrlDispatcherModule(MediaUrlDispatcherModule mediaUrlDispatcherModule) {
      this.mediaUrlDispatcherModule = Preconditions.checkNotNull(mediaUrlDispatcherModule);
      return this;
    }

    public Builder emojiModule(EmojiModule emojiModule) {
      this.emojiModule = Preconditions.checkNotNull(emojiModule);
      return this;
    }

    public Builder productFlavorModule(ProductFlavorModule productFlavorModule) {
      this.productFlavorModule = Preconditions.checkNotNull(productFlavorModule);
      return this;
    }

    public Builder dbModule(DbModule dbModule) {
      this.dbModule = Preconditions.checkNotNull(dbModule);
      return this;
    }

    public Builder periodicJobModule(PeriodicJobModule periodicJobModule) {
      this.periodicJobModule = Preconditions.checkNotNull(periodicJobModule);
      return this;
    }

    public Builder mainUseCaseModule(MainUseCaseModule mainUseCaseModule) {
      this.mainUseCaseModule = Preconditions.checkNotNull(mainUseCaseModule);
      return this;
    }

    public Builder authModule(AuthModule authModule) {
      this.authModule = Preconditions.checkNotNull(authModule);
      return this;
    }

    public Builder iconModule(IconModule iconModule) {
      this.iconModule = Preconditions.checkNotNull(iconModule);
      return this;
    }

    public Builder configModule(ConfigModule configModule) {
      this.configModule = Preconditions.checkNotNull(configModule);
      return this;
    }

    /**
     * Four modules have no default and must be set before build() runs: MainModule,
     * ProductFlavorModule, DbModule and AuthModule. If any of them is unset, build() throws
     * IllegalStateException naming that module class. The other nine fall back to a new
     * no-argument instance. So
     * builder().mainModule(m).productFlavorModule(p).dbModule(d).authModule(a).build() is the
     * shortest chain that succeeds.
     */
    public AppComponent build() {
      // A default is created only while the field is still null, so a module set through its
      // setter always takes precedence over the default.
      if (timelineRendererModule == null) {
        this.timelineRendererModule = new TimelineRendererModule();
      }
      if (timelineFragmentModule == null) {
        this.timelineFragmentModule = new TimelineFragmentModule();
      }
      // The required modules are checked here, not in their setters. A missing MainModule
      // therefore shows up only when build() is called, not where the chain is written.
      Preconditions.checkBuilderRequirement(mainModule, MainModule.class);
      if (sharedModule == null) {
        this.sharedModule = new SharedModule();
      }
      if (mediaUrlDispatcherModule == null) {
        this.mediaUrlDispatcherModule = new MediaUrlDispatcherModule();
      }
      if (emojiModule == null) {
        this.emojiModule = new EmojiModule();
      }
      Preconditions.checkBuilderRequirement(productFlavorModule, ProductFlavorModule.class);
      Preconditions.checkBuilderRequirement(dbModule, DbModule.class);
      if (periodicJobModule == null) {
        this.periodicJobModule = new PeriodicJobModule();
      }
      if (mainUseCaseModule == null) {
        this.mainUseCaseModule = new MainUseCaseModule();
      }
      Preconditions.checkBuilderRequirement(authModule, AuthModule.class);
      if (iconModule == null) {
        this.iconModule = new IconModule();
      }
      if (configModule == null) {
        this.configModule = new ConfigModule();
      }
      // The modules are passed in the constructor's parameter order. Each has a distinct type, so
      // swapping two of them fails to compile rather than wiring the wrong module.
      return new DaggerAppComponent(timelineRendererModule, timelineFragmentModule, mainModule, sharedModule,
          mediaUrlDispatcherModule, emojiModule, productFlavorModule, dbModule, periodicJobModule,
          mainUseCaseModule, authModule, iconModule, configModule);
    }
  }
}
