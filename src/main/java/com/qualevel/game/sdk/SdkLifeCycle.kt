/*
 * Mirrors the Activity callbacks one to one, so an activity can forward each event to a channel's
 * implementation. attachBaseContext returns a Context, which lets an implementation wrap the base
 * before the activity uses it.
 */
package com.qualevel.game.sdk

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle

/**
 * The channel SDK's part in MainActivity's lifecycle; SdkCreator picks the channel's implementation.
 */
interface SdkLifeCycle {
    fun create()
    fun backPressed()
    fun destroy()
    fun pause()
    fun start()
    fun stop()
    fun resume()
    fun restart()
    fun newIntent(intent: Intent)
    fun attachBaseContext(newBase: Context): Context
    fun activityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    fun configurationChanged(newConfig: Configuration)
    /**
     * grantResults is nullable here, so implementations must cope with null.
     */
    fun requestPermissionResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray?)
    fun windowFocusChanged(hasFocus: Boolean)
    fun saveInstanceState(outState: Bundle)
}
