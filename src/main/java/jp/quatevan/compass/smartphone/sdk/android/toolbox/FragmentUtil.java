/*
 * Places a fragment in an activity's container only when that is possible and not already done.
 * manageFragment first checks that the activity is still alive, and reuses a fragment of exactly
 * the wanted class if one is already in the container. It refuses when some other fragment is
 * there. Otherwise it creates the fragment and commits a transaction whose operations come from a
 * TransactionController; replace supplies a controller that replaces the container's content. The
 * class also reads strings from fragment arguments.
 */
package jp.quatevan.compass.smartphone.sdk.android.toolbox;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

/**
 * Fragment用Util
 *
 */
public class FragmentUtil {

    public static final String TAG = "FragmentUtil";

    /**
     * フラグメント差し替え用 実行メソッド
     * @param activity 対象のActivity
     * @param containerViewId 差し替え対象のviewのID
     * @param fragmentClass 対象のFragmentClass
     * @param args FragmentにわたすArguments
     * @param transactionController Fragmentのトランザクション処理の設定
     * @param <T> 対象のFragmentClass
     */
    public static <T extends Fragment> T manageFragment(Activity activity, int containerViewId, Class<T> fragmentClass, Bundle args, TransactionController transactionController) {
        // A null, finishing or destroyed activity gives null and no transaction.
        if (!canProcessActivity(activity)) {
            Log.w(TAG, "Activity is finishing already.");
            return null;
        }

        //すでに設定済みのFragmentが存在したら終了
        FragmentManager fragmentManager = activity.getFragmentManager();
        T oldFragment = findAlreadyFragmentById(fragmentManager, containerViewId, fragmentClass);
        if (oldFragment != null) {
            Log.i(TAG, String.format("Fragment is setting already.(id=%s)", String.valueOf(containerViewId)));
            return oldFragment;
        }
        // Reached only when the container holds a fragment of another class, since a matching one
        // was returned above.
        if (isSettingFragment(fragmentManager, containerViewId)) {
            Log.w(TAG, String.format("Other fragment is setting already.(id=%s)", String.valueOf(containerViewId)));
            return null;
        }

        return createCommitFragment(activity, fragmentManager, fragmentClass, args, transactionController);
    }

    public static <T extends Fragment> T createCommitFragment(Context context
            , FragmentManager fragmentManager, Class<T> fragmentClass
            , Bundle args, TransactionController transactionController) {

        //Fragmentの生成
        String tag = fragmentClass.getName();
        // The class name serves both to instantiate the fragment with args and as its transaction
        // tag.
        T fragment = (T) Fragment.instantiate(context, tag, args);

        // ２：トランザクションの開始
        FragmentTransaction ft = fragmentManager.beginTransaction();

        //レイアウトリソースの入れ替え
        transactionController.controlTransaction(ft, fragment, tag);

        // ４：トランザクションのコミット
        ft.commitAllowingStateLoss();

        // The commit above is asynchronous, so the fragment returned here may not be attached yet.
        // Allowing state loss lets the commit go through even after the activity has saved its
        // state.
        return fragment;
    }

    public static <T extends Fragment> T findAlreadyFragmentById(FragmentManager fragmentManager, int viewId, Class<T> fragmentClass) {
        Fragment fragment = fragmentManager.findFragmentById(viewId);
        // getClass() == demands the exact class, so a subclass instance does not count, and
        // manageFragment then refuses.
        if (fragment != null && fragment.getClass() == fragmentClass)
            return (T) fragment;

        return null;
    }

    public static boolean isSettingFragment(FragmentManager fragmentManager, int viewId) {
        return fragmentManager.findFragmentById(viewId) != null;
    }

    public interface TransactionController {
        void controlTransaction(FragmentTransaction transaction, Fragment fragment, String tag);
    }

    /**
     * フラグメント差し替え用 実行メソッド(replace)
     * @param activity 対象のActivity
     * @param containerViewId 差し替え対象のviewのID
     * @param fragmentClass 対象のFragmentClass
     * @param args FragmentにわたすArguments
     * @param <T> 対象のFragmentClass
     */
    public static <T extends Fragment> T replace(Activity activity, int containerViewId, Class<T> fragmentClass, Bundle args) {
        return manageFragment(activity, containerViewId, fragmentClass, args, new TransactionController() {
            @Override
            public void controlTransaction(FragmentTransaction transaction, Fragment fragment, String tag) {
                transaction.replace(containerViewId, fragment, tag);
            }
        });
    }

    /**
     * 引数のFragmentのargumentsからStringを抜き出し
     * @param fragment 対象のFragment
     * @param key キー
     * @param defValue argumentsがない場合のデフォルト値(未指定ならnull)
     * @return 取得した文字列
     */
    public static String getStringFromArguments(Fragment fragment, String key, String... defValue) {
        Bundle args = fragment.getArguments();
        if (args == null)
            return (defValue.length != 0) ? defValue[0] : null;
        return args.getString(key);
    }

    /**
     * Activityが処理を継続可能か
     */
    public static boolean canProcessActivity(Activity activity) {
        // isDestroyed exists only from API 17, so older devices are checked with isFinishing
        // alone.
        if (Build.VERSION.SDK_INT >= 17) {
            return (activity != null && !activity.isFinishing() && !activity.isDestroyed());
        }
        return (activity != null && !activity.isFinishing());
    }
}
