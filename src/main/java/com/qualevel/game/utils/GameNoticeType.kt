package com.qualevel.game.utils

/**
 * Constant order fixes each ordinal. Adding new constants at the end keeps existing ordinals
 * unchanged.
 */
enum class GameNoticeType {
    // 切换视图，如切换到游戏中，切换到上级页面
    CHANGE_VIEW,

    // 切换语言
    CHANGE_LANGUAGE,

    // 刷新游戏网页
    REFRESH,

    // 母包启动游戏
    START_GAME,

    // 游戏内充值
    PEI,

    // 网页点赞
    GIVE_LIKE,

    // 联系我们
    CONTACT,

    // 上报事件给第三方
    REPORT_TO_THIRD,

    // 打开游戏内的网页
    OPEN_URL,

    // 切换账号
    SWITCH_ACCOUNT,

    // 用户中心
    USER_CENTER,

    START_TS_GAME,

    // 发送日志
    SEND_LOG
}
