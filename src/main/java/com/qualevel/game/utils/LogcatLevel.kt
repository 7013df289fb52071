/*
 * Orders log levels by number, from VERBOSE at 5 down to ERROR at 1.
 */
package com.qualevel.game.utils

/**
 * LoggerUtil's levels: a message is written when the current level's number is at least the
 * message level's, so a current level of ERROR writes errors only and VERBOSE writes everything.
 */
enum class LogcatLevel(val level: Int) {
    VERBOSE(5),
    DEBUG(4),
    INFO(3),
    WARN(2),
    ERROR(1)
}
