/*
 * Tracks a fragment's database load task through four states: NotYet, Preparing, Running and Done.
 * Most transitions are logged with the fragment's pane title. setRunning acts as a start guard
 * that refuses only when the task is already Running. isRunningOrPreparing lets callers treat a
 * task that has been scheduled but not yet started as busy.
 */
package com.fennoria.timeline_fragment;

import com.fennoria.core.ui.fragments.MyFragment;

import jp.quasatro.util.MyLog;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class DBLoadTaskState {

    public final MyFragment fragment;

    public enum State {
        NotYet,
        Preparing,
        Running,
        Done,
    }

    /**
     * Starts as NotYet; the setters change it and do not check the previous state.
     */
    public State state;

    public DBLoadTaskState(@NotNull MyFragment fragment) {
        Intrinsics.checkParameterIsNotNull(fragment, "fragment");
        this.fragment = fragment;
        this.state = State.NotYet;
    }

    public final State getState() {
        return this.state;
    }

    private final boolean isRunning() {
        boolean running = true;
        if (this.state != State.Running) {
            running = false;
        }
        return running;
    }

    /**
     * True for Preparing or Running, false for NotYet or Done.
     */
    public final boolean isRunningOrPreparing() {
        State currentState = this.state;
        return currentState == State.Running || currentState == State.Preparing;
    }

    public final void setDone() {
        MyLog.dd("[" + this.fragment.getPaneTitle() + "], dbLoadTaskState[" + this.state + "] -> [Done]");
        this.state = State.Done;
    }

    public final void setNotYet() {
        MyLog.dd("[" + this.fragment.getPaneTitle() + "], dbLoadTaskState[" + this.state + "] -> [NotYet]");
        this.state = State.NotYet;
    }

    /**
     * Unlike the other setters, this transition is not logged.
     */
    public final void setPreparing() {
        this.state = State.Preparing;
    }

    /**
     * Returns false only when the state is already Running. From NotYet, Preparing or Done it
     * switches to Running and returns true; for example, setPreparing followed by setRunning
     * returns true.
     */
    public final boolean setRunning() {
        if (isRunning()) {
            MyLog.dd("[" + this.fragment.getPaneTitle() + "], already running: dbLoadTaskState[" + this.state + "]");
            return false;
        }
        MyLog.dd("[" + this.fragment.getPaneTitle() + "], bLoadTaskState[" + this.state + "] -> [Running]");
        this.state = State.Running;
        return true;
    }

    @NotNull
    public String toString() {
        return this.state.toString();
    }
}
