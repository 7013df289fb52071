package com.qualevel.game.utils

/**
 * Steps that MainActivity reports to the channel SDK, sent as stepKey. 2 and 4 stay free: they are
 * the game's own role-info and level-up steps.
 */
enum class ReportType(val type: Int) {
    // 开始渠道登录
    SDK_START_LOGIN(1),

    // 进入正式服
    SERVER_MODE_1(3),

    // 进入其他服
    SERVER_MODE_2(5)
}
