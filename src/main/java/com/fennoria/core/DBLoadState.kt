/*
 * Tracks one timeline's first database load as a state that callers move along. Only setRunning
 * checks the current state; the other setters overwrite it from any value. Every change except the
 * one into Preparing is logged.
 */
package com.fennoria.core

import jp.quasatro.util.MyLogger

/**
 * Where a timeline's first load from the database stands: not yet, preparing (a delayed start is
 * pending), running, or done.
 */
class DBLoadState(private val logger: MyLogger) {
    enum class State {
        NotYet,
        Preparing,
        Running,
        Done,
    }

    var state = State.NotYet
        private set

    private val isRunning: Boolean
        get() = state == State.Running

    fun isRunningOrPreparing(): Boolean {
        return state == State.Running || state == State.Preparing
    }

    fun setDone() {
        logger.dd("dbLoadState[$state] -> [Done]")
        state = State.Done
    }

    fun setNotYet() {
        logger.dd("dbLoadState[$state] -> [NotYet]")
        state = State.NotYet
    }

    fun setPreparing() {
        state = State.Preparing
    }

    /**
     * Returns false and leaves the state as it is while a load is Running, so callers can start at
     * most one load. From NotYet, Preparing or Done it moves to Running and returns true.
     */
    fun setRunning(): Boolean {
        if (isRunning) {
            logger.dd("already running: dbLoadState[$state]")
            return false
        }
        logger.dd("dbLoadState[$state] -> [Running]")
        state = State.Running
        return true
    }

    override fun toString(): String {
        return state.toString()
    }
}
