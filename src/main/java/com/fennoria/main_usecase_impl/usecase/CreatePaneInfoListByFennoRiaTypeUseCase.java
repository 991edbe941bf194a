/*
 * Turns the launch data held by the view model into the view model's list of panes, one branch for
 * each FennoRiaType. create reads the intent data and the pane list from the view model, then
 * either appends new pane objects built from the intent's target fields or loads saved panes
 * through PaneInfoFactory. The filtered-home branch matches saved panes by tab ID, searching the
 * main account first and then the other accounts. The account provider, account repository and tab
 * data store are fetched on use through three delegate fields, each built from one of the injector
 * classes.
 */
package com.fennoria.main_usecase_impl.usecase;

import ab.f_2;
import ab.g_2;

import android.content.Context;

import com.fennoria.auth_api.AccountProvider;
import com.fennoria.auth_api.AccountRepository;
import com.fennoria.core.MainActivityViewModelImpl;
import com.fennoria.core.PaneInfoExtKt;
import com.fennoria.core.PaneInfoFactory;
import com.fennoria.core.PaneInfoImpl;
import com.fennoria.core.PaneParamImpl;
import com.fennoria.core.TPIntentData;
import com.fennoria.db_api.TabDataStore;
import com.fennoria.domain.AccountId;
import com.fennoria.domain.PaneInfo;
import com.fennoria.domain.PaneInfoList;
import com.fennoria.domain.PaneParam;
import com.fennoria.domain.PaneType;
import com.fennoria.domain.TPAccount;
import com.fennoria.domain.TabId;
import com.fennoria.domain.FennoRiaType;
import com.fennoria.main_usecase_impl.R;
import com.fennoria.shared_core.util.AccountIdExtKt;

import java.util.Set;

import jp.quasatro.util.MyLogger;

import nb.k_2;
import nb.l_2;

/**
 * Fills the view model's pane list for the intent's FennoRiaType. Each case appends its panes in
 * tab order and returns.
 */
public final class CreatePaneInfoListByFennoRiaTypeUseCase implements zc.a_2 {
    /**
     * Each delegate pairs md.b_2.a.b() with an injector built from this use case and a null
     * qualifier; the getters below read the result through getValue.
     */
    private final f_2 accountProvider$delegate = g_2.a(md.b_2.a.b(), new CreatePaneInfoListByFennoRiaTypeUseCaseAccountProviderInjector(this, null, null));
    private final f_2 accountRepository$delegate = g_2.a(md.b_2.a.b(), new CreatePaneInfoListByFennoRiaTypeUseCaseAccountRepositoryInjector(this, null, null));
    private final Context context;
    private final MyLogger logger;
    /**
     * Unlike the other two delegates, this one hands the injector a parameter supplier, so the
     * TabDataStore request carries the logger.
     */
    private final f_2 tabDataStore$delegate = g_2.a(md.b_2.a.b(), new CreatePaneInfoListByFennoRiaTypeUseCaseTabDataStoreInjector(this, null, new TabDataStoreParameters()));

    // Supplies the logger as the injection parameter for the TabDataStore
    private final class TabDataStoreParameters extends l_2<gd.a_2> implements mb.a_2<gd.a_2> {
        TabDataStoreParameters() {
            super(0);
        }

        @Override
        public final gd.a_2 invoke() {
            // Reads the outer logger field when invoke runs, not when this object is built during
            // field initialisation.
            return gd.b_2.b(logger);
        }
    }

    /**
     * The context is used for the HOME migration and the tweet-detail title string; the logger is
     * used for logging and for the TabDataStore parameters.
     */
    public CreatePaneInfoListByFennoRiaTypeUseCase(Context context, MyLogger myLogger) {
        k_2.f(context, "context");
        k_2.f(myLogger, "logger");
        this.context = context;
        this.logger = myLogger;
    }

    /**
     * Appends, in the loaded list's order, each saved pane of the account whose tab ID is in the
     * set; nothing is removed and duplicates are not checked.
     */
    private final void addPaneInfoContainsInTabIdSet(AccountId accountId, Set<TabId> set, PaneInfoList paneInfoList) {
        for (PaneInfo paneInfo : new PaneInfoFactory().loadOrDefaultList(accountId).getValue()) {
            // A pane whose tab ID resolves to null is never added.
            TabId tabId = PaneInfoExtKt.getTabId(paneInfo, accountId, getTabDataStore());
            if (tabId != null && set.contains(tabId)) {
                paneInfoList.add(paneInfo);
            }
        }
    }

    /**
     * Only the panes matching the intent's target tab IDs are added: the intent's account or the
     * main account is searched first, then the other accounts only if panes are still short.
     */
    private final void createFilteredHome(TPIntentData tPIntentData, PaneInfoList paneInfoList) {
        TabId[] targetTabIds = tPIntentData.getTargetTabIds();
        if (targetTabIds != null) {
            // The set is used for lookups, while the shortfall check below uses the array length,
            // so duplicate IDs still count toward that length.
            Set<TabId> targetTabIdSet = bb.l_2.X(targetTabIds);
            // The intent's account ID is used if present; otherwise the main account's is used,
            // and that ID decides which account is skipped in the second pass.
            AccountId orMainAccountId = AccountIdExtKt.orMainAccountId(tPIntentData.getAccountIdFromIntent());
            addPaneInfoContainsInTabIdSet(orMainAccountId, targetTabIdSet, paneInfoList);
            // Example: with 3 target IDs and only 2 panes found for the first account, 3 > 2, so
            // the other accounts are searched too; the size counts every pane in the list,
            // including panes present before this call.
            if (targetTabIds.length > paneInfoList.getSize()) {
                this.logger.dd("メインアカウントのホームだけでは足りないので全アカウントのホームから探す: tabIds[" + targetTabIds.length + "], paneInfoList[" + paneInfoList.getSize() + ']');
                // Each further account adds all its matching panes, so the final size can exceed
                // the number of target IDs.
                for (TPAccount tPAccount : getAccountRepository().getAccounts()) {
                    if (!k_2.a(tPAccount.getAccountId(), orMainAccountId)) {
                        addPaneInfoContainsInTabIdSet(tPAccount.getAccountId(), targetTabIdSet, paneInfoList);
                    }
                }
            }
            this.logger.dd("合計タブ数: tabIds[" + targetTabIds.length + "] -> paneInfoList[" + paneInfoList.getSize() + ']');
            return;
        }
        // A FILTERED_HOME intent without target tab IDs is rejected rather than yielding an empty
        // list.
        throw new IllegalStateException("invalid targetTabIds data (null)");
    }

    private final AccountProvider getAccountProvider() {
        // The casts fail with ClassCastException if the delegate yields a value of another type.
        return (AccountProvider) this.accountProvider$delegate.getValue();
    }

    private final AccountRepository getAccountRepository() {
        return (AccountRepository) this.accountRepository$delegate.getValue();
    }

    private final TabDataStore getTabDataStore() {
        return (TabDataStore) this.tabDataStore$delegate.getValue();
    }

    /**
     * Each branch appends to the list the view model already holds and returns right away, so only
     * one case ever runs per call.
     */
    public final void create(MainActivityViewModelImpl mainActivityViewModelImpl) {
        long j;
        k_2.f(mainActivityViewModelImpl, "viewModel");
        TPIntentData intentData = mainActivityViewModelImpl.getIntentData();
        PaneInfoList paneInfoList = mainActivityViewModelImpl.getPaneInfoList();
        FennoRiaType type = intentData.getType();
        // A null type makes this switch throw NullPointerException before any case runs.
        switch (type) {
            case HOME:
                // The migration runs before the load, so the load reads whatever the migration
                // wrote.
                new MigratePaneInfoUseCase(this.logger).migrate(this.context);
                AccountProvider accountProvider = getAccountProvider();
                new PaneInfoFactory().loadOrDefaultList(accountProvider.getMainAccountId()).copyTo(paneInfoList);
                return;
            case FILTERED_HOME:
                createFilteredHome(intentData, paneInfoList);
                return;
            case USERTIMELINE:
                // Builds four panes for one user in this order: profile, tweets with replies,
                // media only with retweets off, and a search for replies to the user.
                PaneInfoImpl paneInfoImpl = new PaneInfoImpl(PaneType.PROFILE);
                paneInfoImpl.getParam().setScreenName(intentData.getTargetData());
                paneInfoList.add(paneInfoImpl);
                PaneInfoImpl paneInfoImpl2 = new PaneInfoImpl(PaneType.USER_TWEET);
                paneInfoImpl2.getParam().setScreenName(intentData.getTargetData());
                // -1 marks "no status to search for", so the parameter is set only for a real ID
                // and otherwise keeps its default.
                if (intentData.getSearchTargetStatusId() != -1) {
                    paneInfoImpl2.getParam().setSearchTargetStatusId(intentData.getSearchTargetStatusId());
                }
                paneInfoImpl2.getParam().setUserTweetMode(PaneParam.UserTweetMode.TweetsWithReplies);
                paneInfoList.add(paneInfoImpl2);
                PaneInfoImpl paneInfoImpl3 = new PaneInfoImpl(PaneType.USER_TWEET);
                paneInfoImpl3.getParam().setScreenName(intentData.getTargetData());
                paneInfoImpl3.getParam().setUserTweetMode(PaneParam.UserTweetMode.Media);
                paneInfoImpl3.getParam().setRetweetDisabled(true);
                paneInfoList.add(paneInfoImpl3);
                PaneInfoImpl paneInfoImpl4 = new PaneInfoImpl(PaneType.SEARCH);
                // For target data "alice" the search name becomes "to:alice".
                paneInfoImpl4.getParam().setSearchName("to:" + intentData.getTargetData());
                paneInfoList.add(paneInfoImpl4);
                return;
            case USERLIST:
                PaneInfoImpl paneInfoImpl5 = new PaneInfoImpl(PaneType.LIST);
                paneInfoImpl5.getParam().setListName(intentData.getTargetListName());
                paneInfoImpl5.getParam().setListId(intentData.getTargetListId());
                paneInfoList.add(paneInfoImpl5);
                return;
            case LIST_MEMBER:
                PaneInfoImpl paneInfoImpl6 = new PaneInfoImpl(PaneType.LIST_MEMBER);
                paneInfoImpl6.getParam().setScreenName(intentData.getTargetData());
                paneInfoImpl6.getParam().setListId(intentData.getTargetListId());
                paneInfoList.add(paneInfoImpl6);
                return;
            case COLOR_LABEL_MEMBER:
                PaneInfoImpl paneInfoImpl7 = new PaneInfoImpl(PaneType.COLOR_LABEL_MEMBER);
                // The intent's list ID and target data fields carry the color's ID and name here.
                paneInfoImpl7.getParam().setColorId(intentData.getTargetListId());
                paneInfoImpl7.getParam().setColorName(intentData.getTargetData());
                paneInfoList.add(paneInfoImpl7);
                return;
            case LIST_SUBSCRIBERS:
                PaneInfoImpl paneInfoImpl8 = new PaneInfoImpl(PaneType.LIST_SUBSCRIBERS);
                paneInfoImpl8.getParam().setScreenName(intentData.getTargetData());
                paneInfoImpl8.getParam().setListId(intentData.getTargetListId());
                paneInfoList.add(paneInfoImpl8);
                return;
            // Each of these four types yields the same five panes in the same order, with the same
            // screen name on each.
            case FOLLOW:
            case FOLLOWER:
            case LIKE:
            case LISTS:
                PaneInfoImpl paneInfoImpl9 = new PaneInfoImpl(PaneType.FOLLOW);
                paneInfoImpl9.getParam().setScreenName(intentData.getTargetData());
                paneInfoList.add(paneInfoImpl9);
                PaneInfoImpl paneInfoImpl10 = new PaneInfoImpl(PaneType.FOLLOWER);
                paneInfoImpl10.getParam().setScreenName(intentData.getTargetData());
                paneInfoList.add(paneInfoImpl10);
                PaneInfoImpl paneInfoImpl11 = new PaneInfoImpl(PaneType.LIKE);
                paneInfoImpl11.getParam().setScreenName(intentData.getTargetData());
                paneInfoList.add(paneInfoImpl11);
                PaneInfoImpl paneInfoImpl12 = new PaneInfoImpl(PaneType.LISTS);
                paneInfoImpl12.getParam().setScreenName(intentData.getTargetData());
                paneInfoList.add(paneInfoImpl12);
                PaneInfoImpl paneInfoImpl13 = new PaneInfoImpl(PaneType.LISTS_MEMBERSHIPS);
                paneInfoImpl13.getParam().setScreenName(intentData.getTargetData());
                paneInfoList.add(paneInfoImpl13);
                return;
            case QUOTED_TWEETS_OF_USER:
                PaneInfoImpl paneInfoImpl14 = new PaneInfoImpl(PaneType.QUOTED_TWEETS_OF_USER);
                paneInfoImpl14.getParam().setScreenName(intentData.getTargetData());
                paneInfoList.add(paneInfoImpl14);
                return;
            case MYLISTS:
                // Unlike the LISTS case above, this LISTS pane gets no screen name.
                PaneInfoImpl paneInfoImpl15 = new PaneInfoImpl(PaneType.LISTS);
                paneInfoList.add(paneInfoImpl15);
                return;
            case BLOCKS:
                PaneInfoImpl paneInfoImpl16 = new PaneInfoImpl(PaneType.BLOCKS);
                paneInfoList.add(paneInfoImpl16);
                return;
            case SEARCH_USER:
                PaneInfoImpl paneInfoImpl17 = new PaneInfoImpl(PaneType.SEARCH_USER);
                paneInfoImpl17.getParam().setInitialSearchText(intentData.getTargetData());
                paneInfoList.add(paneInfoImpl17);
                return;
            case TWEET_DETAIL:
                PaneInfoImpl paneInfoImpl18 = new PaneInfoImpl(PaneType.CONVERSATION);
                PaneParamImpl param = paneInfoImpl18.getParam();
                String targetData = intentData.getTargetData();
                if (targetData != null) {
                    // Target data such as "12345" gives status 12345; absent data gives -1, and
                    // non-numeric text throws NumberFormatException.
                    j = Long.parseLong(targetData);
                } else {
                    j = -1;
                }
                param.setStatusId(j);
                paneInfoImpl18.getParam().setTitle(this.context.getString(R.string.pane_name_tweet));
                paneInfoList.add(paneInfoImpl18);
                return;
            case CONVERSATION:
                PaneInfoImpl paneInfoImpl19 = new PaneInfoImpl(PaneType.CONVERSATION);
                PaneParamImpl param2 = paneInfoImpl19.getParam();
                String targetData2 = intentData.getTargetData();
                // Same status parsing as TWEET_DETAIL; reply search is switched on so the
                // conversation pane fetches replies by itself.
                param2.setStatusId(targetData2 != null ? Long.parseLong(targetData2) : -1);
                paneInfoImpl19.getParam().setAutoSearchReplyTweets(true);
                paneInfoList.add(paneInfoImpl19);
                // Adds a second pane for tweets quoting the same status only when the intent asks
                // for it, parsing the target data again.
                if (intentData.getShowQuotedTweetsTab()) {
                    PaneInfoImpl paneInfoImpl20 = new PaneInfoImpl(PaneType.QUOTED_TWEETS_OF_TWEET);
                    PaneParamImpl param3 = paneInfoImpl20.getParam();
                    String targetData3 = intentData.getTargetData();
                    if (targetData3 != null) {
                        j = Long.parseLong(targetData3);
                    } else {
                        j = -1;
                    }
                    param3.setStatusId(j);
                    paneInfoList.add(paneInfoImpl20);
                    return;
                }
                return;
            case DM_EVENT_THREAD_LIST:
                PaneInfoImpl paneInfoImpl21 = new PaneInfoImpl(PaneType.DM_EVENT_THREAD_LIST);
                paneInfoList.add(paneInfoImpl21);
                return;
            case DM_EVENT_THREAD:
                PaneInfoImpl paneInfoImpl22 = new PaneInfoImpl(PaneType.DM_EVENT_THREAD);
                paneInfoImpl22.getParam().setScreenName(intentData.getTargetData());
                paneInfoImpl22.getParam().setUserId(intentData.getTargetUserId());
                paneInfoList.add(paneInfoImpl22);
                return;
            case SEARCH:
                PaneInfoImpl paneInfoImpl23 = new PaneInfoImpl(PaneType.SEARCH);
                paneInfoImpl23.getParam().setSearchName(intentData.getTargetData());
                paneInfoList.add(paneInfoImpl23);
                return;
            case RT_USERS:
                PaneInfoImpl paneInfoImpl24 = new PaneInfoImpl(PaneType.RT_USERS);
                PaneParamImpl param4 = paneInfoImpl24.getParam();
                String targetData4 = intentData.getTargetData();
                param4.setStatusId(targetData4 != null ? Long.parseLong(targetData4) : -1);
                paneInfoList.add(paneInfoImpl24);
                return;
            case REPLY:
                PaneInfoImpl paneInfoImpl25 = new PaneInfoImpl(PaneType.REPLY);
                paneInfoList.add(paneInfoImpl25);
                return;
            case TREND:
                PaneInfoImpl paneInfoImpl26 = new PaneInfoImpl(PaneType.TREND);
                paneInfoList.add(paneInfoImpl26);
                return;
            // Types with no branch leave the list unchanged.
            default:
                return;
        }
    }

    @Override
    public yc.a_2 getKoin() {
        // Returns the value built by zc.a_2.a_3.a from this instance.
        return zc.a_2.a_3.a(this);
    }
}
