/*
 * Tracks which phase a fragment's database load is in (NotYet, Preparing, Running or Done) through
 * setters that log each change together with the fragment's pane title. Callers use
 * isRunningOrPreparing, or the return value of setRunning, to avoid starting a second load while
 * one is still active.
 */
package com.fennoria.timeline_fragment_impl;

import com.fennoria.core.ui.fragments.MyFragment;

import jp.quasatro.util.MyLog;

public final class DBLoadTaskState {

    public enum State {
        NotYet,
        Preparing,
        Running,
        Done,
        ;
    }

    public State state;
    public final MyFragment fragment;

    public DBLoadTaskState(MyFragment fragment) {
        super();
        this.fragment = fragment;
        state = State.NotYet;
    }

    private boolean isRunning() {
        return state == State.Running;
    }

    public State getState() {
        return state;
    }

    public boolean isRunningOrPreparing() {
        return (state == State.Running || state == State.Preparing);
    }

    /**
     * Returns false and leaves the state unchanged only when it is already Running. From NotYet,
     * Preparing or Done it switches to Running and returns true, so this call alone does not block
     * a start during Preparing.
     */
    public boolean setRunning() {
        if (isRunning()) {
            MyLog.dd("[" + fragment.getPaneTitle() +
                    "], already running: " + "dbLoadTaskState[" + state + "]");
            return false;
        }

        MyLog.dd("[" + fragment.getPaneTitle() +
                "], bLoadTaskState[" + state + "] -> [Running]");
        state = State.Running;
        return true;
    }

    public void setDone() {
        MyLog.dd("[" + fragment.getPaneTitle() +
                "], dbLoadTaskState[" + state + "] -> [Done]");
        state = State.Done;
    }

    public void setNotYet() {
        MyLog.dd("[" + fragment.getPaneTitle() +
                "], dbLoadTaskState[" + state + "] -> [NotYet]");
        state = State.NotYet;
    }

    /**
     * Unlike the other setters, this one writes no log line.
     */
    public void setPreparing() {
        state = State.Preparing;
    }

    @Override
    public String toString() {
        return state.toString();
    }
}
