/*
 * Returns null for the sub-channel whatever activity is passed.
 */
package com.qualevel.game.sdk

import android.app.Activity

class SdkUtils {

    companion object {
        fun getSubChannel(activity: Activity?): String? {
            return null
        }
    }

}
