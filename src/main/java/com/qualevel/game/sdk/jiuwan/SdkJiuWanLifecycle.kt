/*
 * Forwards the host activity's lifecycle callbacks to the matching ClusterSdk methods, passing the
 * stored activity or the intent and result data. Permission results go to PermissionRequestUtil.
 * Back press, configuration, focus and state-saving callbacks have empty bodies, and
 * attachBaseContext returns its argument unchanged.
 */
package com.qualevel.game.sdk.jiuwan

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import com.jiuwangame.clustersdk.ClusterSdk
import com.qualevel.game.sdk.SdkFactory
import com.qualevel.game.sdk.SdkLifeCycle
import com.qualevel.game.utils.PermissionRequestUtil

class SdkJiuWanLifecycle(sdkFactory: SdkFactory?, activity: Activity?) : SdkLifeCycle {
    private val mActivity = activity

    override fun create() {
        ClusterSdk.onCreate(mActivity)
    }

    override fun backPressed() {
    }

    override fun destroy() {
        ClusterSdk.onDestroy(mActivity)
    }

    override fun pause() {
        ClusterSdk.onPause(mActivity)

    }

    override fun start() {
        ClusterSdk.onStart(mActivity)
    }

    override fun stop() {
        ClusterSdk.onStop(mActivity)
    }

    override fun resume() {
        ClusterSdk.onResume(mActivity)
    }

    override fun restart() {
        ClusterSdk.onRestart(mActivity)

    }

    override fun newIntent(intent: Intent) {
        ClusterSdk.handleIntent(intent)
    }

    override fun attachBaseContext(newBase: Context): Context {
        return newBase
    }

    override fun activityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        ClusterSdk.onActivityResult(requestCode,resultCode, data)
        // Returns true for every result after forwarding it, whatever the request code.
        return true
    }

    override fun configurationChanged(newConfig: Configuration) {

    }

    override fun requestPermissionResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray?
    ) {
        // Only the request code and grant results are passed on; the permissions array is not.
        PermissionRequestUtil.instance.solvePermissionRequestResult(requestCode, grantResults)
    }

    override fun windowFocusChanged(hasFocus: Boolean) {

    }

    override fun saveInstanceState(outState: Bundle) {

    }


}
