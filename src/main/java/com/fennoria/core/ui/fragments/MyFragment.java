/*
 * Declares the contract that each pane fragment must fulfil: liveness and cancellation of running
 * work, pane identity and account, unread count, rate-limit and request timing, key-up handling
 * and dialog closing. It holds no state or logic of its own, so all behaviour comes from
 * subclasses.
 */
package com.fennoria.core.ui.fragments;

import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import com.fennoria.core.FennoRiaInterface;
import com.fennoria.domain.AccountId;
import com.fennoria.domain.PaneType;

import jp.quasatro.util.MyAsyncTask;

import twitter4j.RateLimitStatus;

/**
 * None of the sixteen methods has a default body, so every concrete subclass must implement each
 * one, including any method added here later.
 */
public abstract class MyFragment extends Fragment {

    public abstract boolean isFragmentAlive();

    public abstract String getPaneTitle();

    public abstract FennoRiaInterface getFennoRiaActivity();

    public abstract Long getLastTwitterRequestElapsedTime();

    public abstract void onActivatedOnViewPager();

    public abstract void safeCloseCurrentDialog();

    public abstract void doCancelTask();

    public abstract int getUnreadCount();

    public abstract boolean onKeyUpCompat(int keyCode, KeyEvent event);

    public abstract boolean isDBStorableType();

    public abstract String getTabAccountScreenName();

    public abstract AccountId getPaneAccountId();

    public abstract RateLimitStatus getLastRateLimitStatus();

    public abstract PaneType getPaneType();

    public abstract boolean isCurrentJobRunning();

    public abstract boolean isFragmentDeadOrTwitterUserIdChanged(MyAsyncTask<?, ?, ?> task);
}
