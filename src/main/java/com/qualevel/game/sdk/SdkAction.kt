/*
 * Declares the channel SDK operations that SdkFactory forwards its calls to, from login and
 * account switching to reporting and product-id settings.
 */
package com.qualevel.game.sdk

import com.alibaba.fastjson.JSONObject

interface SdkAction {
    fun report2Sdk(data: String?)
    fun initAndLogin()
    fun login()
    fun contact()
    fun switchAccount()
    fun logout()
    fun setProductIdSetting(productPrefix: String?, productIdMap: JSONObject?)
    fun setExtra(extra: JSONObject?)
    fun pei(peiMessage: String?)
    fun giveLike(data: String?)
    fun userCenter()

    fun showQuitView(): Boolean

}
