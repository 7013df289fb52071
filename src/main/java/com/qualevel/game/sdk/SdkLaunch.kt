/*
 * Holds static launch hooks for a new intent and for launch creation; both do nothing.
 */
package com.qualevel.game.sdk

import android.app.Activity
import android.content.Intent

class SdkLaunch{
    companion object {
        fun onNewIntent(intent: Intent?) {

        }

        fun onLaunchCreate(activity: Activity?){}

    }

}
