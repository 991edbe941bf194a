/*
 * Tracks and offers the monthly ad-free subscription for the settings screen through the billing
 * library. onCreate fetches BillingRepository from Koin and, in the modes that show the pack,
 * builds a BillingClient wired to PurchasesListener. When setup succeeds, existing subscriptions
 * are queried to set subscribedMonthlyPack. Click handlers read that flag and
 * isBillingClientConnected to choose between a toast and a dialog. Coroutine work started through
 * CampaignPresenterImpl runs in this object's main-thread scope, which onDestroy cancels.
 */
package com.fennoria.config_impl.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.activity.ComponentActivity;

import androidx.preference.PreferenceScreen;

import com.fennoria.billing_repository_api.BillingRepository;
import com.fennoria.common.util.CoroutineTarget;
import com.fennoria.common.util.PrefUtil;
import com.fennoria.config_impl.ConfigColor;
import com.fennoria.config_impl.R;
import com.fennoria.config.presenter.CampaignPresenterImpl;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.atermenji.android.iconicdroid.icon.EntypoIcon;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.CancellationException;

import jp.quasatro.ui.MyAlertDialog;
import jp.quasatro.util.MyLog;
import jp.quasatro.util.TkConfig;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.JobKt;

import org.koin.java.KoinJavaComponent;

public final class ConfigActivityAdDelegateImpl implements ConfigActivityAdDelegate, CoroutineScope {
    public static final int REQUEST_PURCHASE = 10001;
    public static final Companion Companion = new Companion(null);

    /**
     * Stays null until prepareBillingClient runs, so launchPurchaseDialog throws an
     * uninitialized-property error if called in a mode that never prepared billing.
     */
    public BillingClient billingClient;
    /**
     * Set true only when setup returns response 0 and set false on disconnect. No reconnect
     * happens here, so after a disconnect the pack button shows the "not supported" toast.
     */
    public boolean isBillingClientConnected;
    /**
     * Turned true by three paths: a purchase update containing "monthly", a billing flow reporting
     * code 7, or the setup-time query. Nothing shown resets it to false.
     */
    public boolean subscribedMonthlyPack;
    public final CompletableJob job = JobKt.Job(null);
    /**
     * Combining the job with the main dispatcher makes coroutines launched in this scope run on
     * the UI thread and end together when the job is cancelled.
     */
    public final CoroutineContext coroutineContext = job.plus(Dispatchers.getMain());
    public BillingRepository billingRepository;
    public PurchasesListener mPurchasesUpdatedListener = new PurchasesListener();

    public final class PurchasesListener implements PurchasesUpdatedListener {
        /**
         * Held weakly so a pending billing callback does not keep a finished activity alive. It is
         * set before the client is built.
         */
        public WeakReference<Activity> activityRef;

        
        /**
         * Behaves like a Kotlin lateinit getter: reading before setActivityRef throws instead of
         * returning null.
         */
        public final WeakReference<Activity> getActivityRef() {
            WeakReference<Activity> weakReference = this.activityRef;
            if (weakReference != null) {
                return weakReference;
            }
            Intrinsics.throwUninitializedPropertyAccessException("activityRef");
            throw null;
        }

        
        /**
         * Only a success code (0) with a non-null list is examined. The flag turns on if any
         * purchase's SKU equals "monthly", e.g. [other, monthly] gives z = true. Other codes or
         * lists without that SKU leave the flag unchanged, never clearing it.
         */
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
            int responseCode = billingResult.getResponseCode();
            MyLog.i("onPurchasesUpdated[" + responseCode + "], [" + list + "]");
            if (responseCode == 0 && list != null) {
                Collection collection = list;
                boolean z = false;
                // The instanceof test always holds for a List, so an empty list skips the loop and
                // leaves z false.
                if (!(collection instanceof Collection) || !collection.isEmpty()) {
                    Iterator it = list.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        } else if (Intrinsics.areEqual((Object) ((Purchase) it.next()).getSku(), (Object) "monthly")) {
                            z = true;
                            break;
                        }
                    }
                }
                if (z) {
                    MyLog.i("purchased!");
                    ConfigActivityAdDelegateImpl.this.subscribedMonthlyPack = true;
                }
            }
        }

        
        public final void setActivityRef(WeakReference<Activity> weakReference) {
            Intrinsics.checkParameterIsNotNull(weakReference, "<set-?>");
            this.activityRef = weakReference;
        }
    }

    /**
     * Asks asynchronously for "monthly" subscription details, then starts the purchase flow for
     * the first matching entry. The responseCode argument is not consulted, and a null list fails
     * the not-null check.
     */
    private final void launchPurchaseDialog(Activity activity) {
        BillingClient client = this.billingClient;
        if (client != null) {
            SkuDetailsParams.Builder paramsBuilder = SkuDetailsParams.newBuilder();
            paramsBuilder.setSkusList((List<String>) CollectionsKt.listOf("monthly"));
            paramsBuilder.setType("subs");
            client.querySkuDetailsAsync(paramsBuilder.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                    Intrinsics.checkExpressionValueIsNotNull(skuDetailsList, "skuDetailsList");
                    for (SkuDetails skuDetails : skuDetailsList) {
                        Intrinsics.checkExpressionValueIsNotNull(skuDetails, "it");
                        if (Intrinsics.areEqual((Object) skuDetails.getSku(), (Object) "monthly")) {
                            BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder();
                            flowParamsBuilder.setSkuDetails(skuDetails);
                            BillingFlowParams flowParams = flowParamsBuilder.build();
                            int result = ConfigActivityAdDelegateImpl.this.billingClient.launchBillingFlow(activity, flowParams).getResponseCode();
                            MyLog.d("launchPurchaseDialog[" + result + "]");
                            // 7: the item is already owned
                            if (result == 7) {
                                ConfigActivityAdDelegateImpl.this.subscribedMonthlyPack = true;
                                // If no preferences object is returned, only the in-memory flag
                                // records ownership.
                                SharedPreferences sharedPreferences = PrefUtil.INSTANCE.getSharedPreferences(activity);
                                if (sharedPreferences != null) {
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putBoolean("Subscribed", true);
                                    editor.apply();
                                }
                            }
                            // Returning after the first match ensures at most one purchase flow is
                            // launched per query.
                            return;
                        }
                    }
                    // Reached when no detail carries SKU "monthly", including an empty list, so
                    // the exception surfaces inside the billing callback.
                    throw new NoSuchElementException("Collection contains no element matching the predicate.");
                }
            });
            return;
        }
        Intrinsics.throwUninitializedPropertyAccessException("billingClient");
        throw null;
    }

    /**
     * Order matters: the listener gets its activity reference before it is attached, and the
     * client is stored before startConnection so the setup callback can read this.billingClient.
     * Connection completes asynchronously, so the flags stay false until the callbacks run.
     */
    private final void prepareBillingClient(Activity activity) {
        MyLog.d("prepare billing client");
        this.mPurchasesUpdatedListener.setActivityRef(new WeakReference<>(activity));
        BillingClient.Builder builder = BillingClient.newBuilder(activity);
        builder.setListener(this.mPurchasesUpdatedListener);
        BillingClient newClient = builder.build();
        Intrinsics.checkExpressionValueIsNotNull(newClient, "BillingClient.newBuilder…\n                .build()");
        this.billingClient = newClient;
        BillingClient client = this.billingClient;
        if (client != null) {
            client.startConnection(new BillingClientStateListener() {

                public void onBillingServiceDisconnected() {
                    MyLog.d("onBillingServiceDisconnected");
                    ConfigActivityAdDelegateImpl.this.isBillingClientConnected = false;
                }

                public void onBillingSetupFinished(BillingResult billingResult) {
                    int responseCode = billingResult.getResponseCode();
                    MyLog.d("onBillingSetupFinished[" + responseCode + "]");
                    if (responseCode == 0) {
                        ConfigActivityAdDelegateImpl.this.isBillingClientConnected = true;
                        // queryPurchases returns the locally cached subscriptions synchronously,
                        // so ownership is restored on each setup without a purchase update.
                        Purchase.PurchasesResult purchasesResult = ConfigActivityAdDelegateImpl.this.billingClient.queryPurchases("subs");
                        Intrinsics.checkExpressionValueIsNotNull(purchasesResult, "billingClient.queryPurch…llingClient.SkuType.SUBS)");
                        MyLog.d("purchasesResult, code[" + purchasesResult.getResponseCode() + "], list[" + purchasesResult.getPurchasesList() + "]");
                        List<Purchase> purchases = purchasesResult.getPurchasesList();
                        if (purchases != null) {
                            Object found = null;
                            Iterator it = purchases.iterator();
                            while (true) {
                                if (!it.hasNext()) {
                                    break;
                                }
                                Object next = it.next();
                                Purchase purchase = (Purchase) next;
                                Intrinsics.checkExpressionValueIsNotNull(purchase, "it");
                                // The first purchase whose SKU is "monthly" wins. With none, found
                                // stays null and no flag or preference is touched.
                                if (Intrinsics.areEqual((Object) purchase.getSku(), (Object) "monthly")) {
                                    found = next;
                                    break;
                                }
                            }
                            Purchase monthlyPurchase = (Purchase) found;
                            if (monthlyPurchase != null) {
                                MyLog.d("already purchased[monthly]");
                                ConfigActivityAdDelegateImpl.this.subscribedMonthlyPack = true;
                                MyLog.d("onBillingSetupFinished");
                                // getBillingRepository only succeeds because onCreate assigns the
                                // repository before calling prepareBillingClient.
                                ConfigActivityAdDelegateImpl.this.getBillingRepository().saveSubscribedFlagToPreferences(monthlyPurchase);
                            }
                        }
                    }
                }
            });
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("billingClient");
            throw null;
        }
    }

    
    /**
     * Adds one entry to the settings root, with a bag icon and the AD colour, that navigates to
     * the ad-free fragment through the given action id.
     */
    public void addAdPreferenceContents(Activity activity, PreferenceScreen preferenceScreen, ConfigMainFragment configMainFragment) {
        Intrinsics.checkParameterIsNotNull(activity, "activity");
        Intrinsics.checkParameterIsNotNull(preferenceScreen, "root");
        Intrinsics.checkParameterIsNotNull(configMainFragment, "configMainFragment");
        configMainFragment.addPreferenceScreenWithDestinationAction(preferenceScreen, R.string.config_adfree_category, EntypoIcon.BAG, ConfigColor.INSTANCE.getAD(), R.id.action_mainFragment_to_adfreeFragment);
    }

    public final BillingRepository getBillingRepository() {
        BillingRepository repository = this.billingRepository;
        if (repository != null) {
            return repository;
        }
        Intrinsics.throwUninitializedPropertyAccessException("billingRepository");
        throw null;
    }

    
    public CoroutineContext getCoroutineContext() {
        return this.coroutineContext;
    }

    
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    
    /**
     * Passes the flag's current value, so a subscription confirmed after this call is not seen by
     * the campaign. The activity must be a ComponentActivity or the cast throws. The completion
     * callback finishes the activity.
     */
    public void onAdfreePRClicked(Activity activity) {
        Intrinsics.checkParameterIsNotNull(activity, "activity");
        CampaignPresenterImpl campaignPresenterImpl = new CampaignPresenterImpl(activity, new CoroutineTarget(this, getCoroutineContext()));
        campaignPresenterImpl.showCampaign((ComponentActivity) activity, this.subscribedMonthlyPack, () -> {
            activity.finish();
            return Unit.INSTANCE;
        });
    }

    
    /**
     * Subscription is checked before connectivity, so an owner gets the "already bought" toast
     * even when disconnected. The connected case shows a dialog with only OK, plus a "debug"
     * button that starts the purchase flow when debug mode is on. Toast duration 0 is the short
     * length.
     */
    public void onAdfreePackClicked(Activity activity) {
        Toast toast;
        Intrinsics.checkParameterIsNotNull(activity, "activity");
        if (this.subscribedMonthlyPack) {
            toast = Toast.makeText(activity, R.string.config_adfree_pack_already_bought, 0);
        } else if (this.isBillingClientConnected) {
            MyLog.d("IAB 購入シーケンス開始");
            MyAlertDialog.Builder builder = new MyAlertDialog.Builder(activity);
            builder.setTitle(R.string.config_adfree_pack_title);
            builder.setMessage(R.string.config_adfree_pack_closed);
            builder.setPositiveButton(R.string.common_ok, (DialogInterface.OnClickListener) null);
            if (TkConfig.getDebugMode()) {
                builder.setNegativeButton("debug", (dialog, which) -> {
                    launchPurchaseDialog(activity);
                });
            }
            builder.show();
            return;
        } else {
            toast = Toast.makeText(activity, "Subscriptions not supported on your device yet. Sorry!", 0);
        }
        toast.show();
    }

    
    public void onCreate(Activity activity, Intent intent) {
        Intrinsics.checkParameterIsNotNull(activity, "activity");
        Intrinsics.checkParameterIsNotNull(intent, "intent");
        // Assigned before billing is prepared because the setup callback reads it. This replaces
        // any value injected earlier.
        this.billingRepository = KoinJavaComponent.get(BillingRepository.class);
        // The settings list and the ad-free page opened directly (ConfigMode 4) offer the pack.
        int mode = intent.getIntExtra("ConfigMode", 1);
        // A missing extra defaults to 1, so billing is prepared. For a mode such as 2 it is
        // skipped, leaving isBillingClientConnected false.
        if (mode == 1 || mode == 4) {
            prepareBillingClient(activity);
        }
    }

    
    public void onDestroy() {
        // Cancelling the job stops every coroutine launched in this scope, including work started
        // by CampaignPresenterImpl through its CoroutineTarget.
        this.job.cancel((CancellationException) null);
    }

    public final void setBillingRepository(BillingRepository repository) {
        // Rejects null, matching a non-null Kotlin property.
        Intrinsics.checkParameterIsNotNull(repository, "<set-?>");
        this.billingRepository = repository;
    }

    public static final class Companion {
        public Companion() {
        }

        /**
         * The marker overload only delegates to the no-argument constructor and is how the static
         * Companion field is created.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
