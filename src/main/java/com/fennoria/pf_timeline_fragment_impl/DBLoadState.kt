/*
 * Tracks one database load through NotYet, Preparing, Running and Done. setRunning is the only
 * guarded transition, and the other setters overwrite the state unconditionally.
 */
package com.fennoria.pf_timeline_fragment_impl

import jp.quasatro.util.MyLogger

internal class DBLoadState(private val logger: MyLogger) {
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

    val isRunningOrPreparing: Boolean
        get() {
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
     * Refuses only when the state is already Running, so Preparing can advance to Running; a
     * second call returns false and leaves the state unchanged.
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
