/*
 * Writes one verbose log line for each activity lifecycle callback, naming the activity by its
 * class name relative to the app package. It keeps no state apart from its tag, so a single
 * instance can serve every activity of the app.
 */
package com.qualevel.game

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.qualevel.game.utils.LoggerUtil

/**
 * Listens to the lifecycle of every activity of the app and logs each event.
 */
class ActivityLifeCycle : Application.ActivityLifecycleCallbacks {
    /**
     * All callbacks share this tag, so each event's line differs only in the callback name and the
     * activity.
     */
    private val tag = "ActivityLifeCycle"

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        LoggerUtil.logVerbose(tag, "onActivityCreated: ${activity.localClassName}")
    }

    override fun onActivityStarted(activity: Activity) {
        LoggerUtil.logVerbose(tag, "onActivityStarted: ${activity.localClassName}")
    }

    override fun onActivityResumed(activity: Activity) {
        LoggerUtil.logVerbose(tag, "onActivityResumed: ${activity.localClassName}")
    }

    override fun onActivityPaused(activity: Activity) {
        LoggerUtil.logVerbose(tag, "onActivityPaused: ${activity.localClassName}")
    }

    override fun onActivityStopped(activity: Activity) {
        LoggerUtil.logVerbose(tag, "onActivityStopped: ${activity.localClassName}")
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        LoggerUtil.logVerbose(tag, "onActivitySaveInstanceState: ${activity.localClassName}")
    }

    override fun onActivityDestroyed(activity: Activity) {
        LoggerUtil.logVerbose(tag, "onActivityDestroyed: ${activity.localClassName}")
    }
}
