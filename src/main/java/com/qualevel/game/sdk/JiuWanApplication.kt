/*
 * On application start, registers the activity lifecycle callbacks and then initializes ClusterSdk
 * with this application and an app key.
 */
package com.qualevel.game.sdk

import android.app.Application
import com.jiuwangame.clustersdk.ClusterSdk
import com.qualevel.game.ActivityLifeCycle

class JiuWanApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        //注册生命周期监听器
        registerActivityLifecycleCallbacks(ActivityLifeCycle())
        ClusterSdk.init(this, "YOUR_APP_KEY")//调用此方法初始化SDK，第二个参数是AppKey

    }

}
