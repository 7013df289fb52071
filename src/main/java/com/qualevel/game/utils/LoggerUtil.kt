/*
 * Gates each Android log call on one fixed level: a method writes only when
 * currentLogcatLevel.level is at least the level number of its own LogcatLevel entry.
 */
package com.qualevel.game.utils

import android.util.Log

class LoggerUtil {
    
    companion object{
        
        /**
         * Fixed at ERROR, so which methods reach Log depends on how LogcatLevel numbers ERROR
         * against the other entries; this value is the only switch.
         */
        private val currentLogcatLevel = LogcatLevel.ERROR
        
        fun logVerbose(TAG: String, msg: String) {
            if (currentLogcatLevel.level >= LogcatLevel.VERBOSE.level) {
                Log.v(TAG, msg)
            }
        }

        fun logDebug(TAG: String, msg: String) {
            if (currentLogcatLevel.level >= LogcatLevel.DEBUG.level) {
                Log.d(TAG, msg)
            }
        }

        fun logInfo(TAG: String, msg: String) {
            if (currentLogcatLevel.level >= LogcatLevel.INFO.level) {
                Log.i(TAG, msg)
            }
        }

        fun logWarn(TAG: String, msg: String) {
            if (currentLogcatLevel.level >= LogcatLevel.WARN.level) {
                Log.w(TAG, msg)
            }
        }

        fun logError(TAG: String, msg: String) {
            if (currentLogcatLevel.level >= LogcatLevel.ERROR.level) {
                Log.e(TAG, msg)
            }
        }
    }
}
