package com.fennoria.core.util

/**
 * The job a tab is running for the toolbar's loading state: either a task set as the current one,
 * or a job marked as running by setRunning(). clear() forgets both.
 */
class CurrentJobInfo {

    private var mCurrentTask: Any? = null

    private var mRunning = false

    val isRunning: Boolean
        get() = mRunning || mCurrentTask != null

    fun setRunning() {
        mRunning = true
    }

    fun setCurrentTask(task: Any?) {
        mCurrentTask = task
    }

    /**
     * Clears the job only when the given task is the current one; returns whether it was.
     */
    fun unset(task: Any?): Boolean {
        if (mCurrentTask !== task) {
            return false
        }
        clear()
        return true
    }

    fun clear() {
        mCurrentTask = null
        mRunning = false
    }
}
