/*
 * Chooses the concrete SDK implementations: getSdkAction always returns SdkJiuWan and
 * getSdkLifeCycle always returns SdkJiuWanLifecycle, each given the factory and activity, with the
 * saved state passed only to the action.
 */
package com.qualevel.game.sdk

import android.app.Activity
import android.os.Bundle
import com.qualevel.game.sdk.jiuwan.SdkJiuWan
import com.qualevel.game.sdk.jiuwan.SdkJiuWanLifecycle

class SdkCreator {
    companion object {
        fun getSdkAction(
            factory: SdkFactory,
            activity: Activity?,
            savedInstanceState: Bundle?
        ): SdkAction {

            return SdkJiuWan(factory, activity, savedInstanceState)
        }

        fun getSdkLifeCycle(
            factory: SdkFactory,
            activity: Activity?
        ): SdkLifeCycle {
            return SdkJiuWanLifecycle(factory, activity)
        }
    }
}
