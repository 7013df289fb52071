/*
 * Adapts ClusterSdk to the SdkAction interface. initAndLogin registers a listener and then starts
 * login, and a successful login flows through sdkLoginSuccess into SdkFactory.startGame, while a
 * failure ends in an alert. pei and report2Sdk parse JSON strings and hand the extracted fields to
 * ClusterSdk calls. login alone registers no listener, and several interface methods have empty
 * bodies here.
 */
package com.qualevel.game.sdk.jiuwan

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.jiuwangame.clustersdk.ClusterSdk
import com.jiuwangame.clustersdk.bean.LoginResultBean
import com.jiuwangame.clustersdk.bean.PayInfo
import com.jiuwangame.clustersdk.listener.GameListener
import com.qualevel.game.R
import com.qualevel.game.sdk.SdkAction
import com.qualevel.game.sdk.SdkFactory
import com.qualevel.game.sdk.SdkParams

class SdkJiuWan(private val mSdkFactory: SdkFactory?, activity: Activity?, savedInstanceState: Bundle?) : SdkAction {
    private var productIdMap: JSONObject? = null
    private var productPrefix: String? = null
    private val mActivity = activity
    private val tag = SdkJiuWan::class.simpleName
    /**
     * Passes the configured game language to the factory, falling back to "cx" when SdkParams has
     * no language.
     */
    init {
        val sdkParams = SdkParams.instance
        val language = sdkParams?.getGameLanguage()
        if (sdkParams != null && language != null) {
            mSdkFactory!!.setLanguage(language)
        } else {
            mSdkFactory?.setLanguage("cx")
        }
    }

    override fun initAndLogin() {

        // Of the listener's callbacks, only loginSuccess, loginFail and payFail act; the others
        // have empty bodies.
        ClusterSdk.initListener(mActivity, object : GameListener {
            override fun loginSuccess(data: LoginResultBean) {
                sdkLoginSuccess(data)
            }

            override fun loginFail() {
                // A failed login shows an alert that ends the process on confirm, while the
                // payFail alert only dismisses itself.
                systemAlert("Sdk Login Fail", true)
            }

            override fun payFail(msg: String?) {
                systemAlert("Pei Fail：$msg", false)
            }



            override fun identifySuc(p0: LoginResultBean?) {
            }

            override fun paySuccess(p0: PayInfo?) {

            }

            override fun identifyCancel() {

            }
            override fun identifyFail(p0: Int, p1: String?) {
            }

            override fun logoutCallback(result: Boolean) {
            }
        })

        // Device info is uploaded before login is started.
        ClusterSdk.uploadDeviceInfo(mActivity)
        login()
    }

    override fun login() {

        ClusterSdk.login(mActivity)
    }

    override fun setProductIdSetting(productPrefix: String?, productIdMap: JSONObject?) {
        this.productPrefix = productPrefix
        this.productIdMap = productIdMap
    }

    /**
     * Expects a JSON string holding both an orderInfo and a roleInfo object, because their fields
     * are read without null checks.
     */
    override fun pei(peiMessage: String?) {
        Log.d(tag, "peiMessage: $peiMessage")
        val peiJson = JSON.parseObject(peiMessage)
        val orderInfo = peiJson.getJSONObject("orderInfo")
        // getIntValue gives 0 when priceInt is absent; the value is passed to pay as a string, so
        // 600 becomes "600".
        val totalPriceInt = orderInfo.getIntValue("priceInt")
        val productId = orderInfo.getString("goodsId")
        val giftId = orderInfo.getString("orderSubject")
        val payCallBackUrl = orderInfo.getString("callbackUrl")

        Log.d(tag, "callbackUrl: $payCallBackUrl")
        val thirdOrderNo = orderInfo.getString("productOrderId")

        val roleInfo = peiJson.getJSONObject("roleInfo")
        val roleId = roleInfo.getString("roleId")
        val roleName = roleInfo.getString("roleName")
        val balance = roleInfo.getString("balance")
        val vipLevel = roleInfo.getString("vipLevel")
        // Joins platform, package name, order number and role id with "|", for example
        // "Android|com.example.app|123|456"; with no activity, the package part reads "null".
        val extraInfo = "Android|${mActivity?.application?.packageName}|$thirdOrderNo|$roleId"
        Log.d(tag, "extraInfo: $extraInfo")
        ClusterSdk.pay(mActivity, totalPriceInt.toString(), productId, giftId, thirdOrderNo, roleId, roleName, balance, vipLevel, payCallBackUrl, extraInfo, R.mipmap.ic_launcher)
    }

    override fun logout() {
        ClusterSdk.logout(mActivity)
    }

    override fun contact() {
    }

    override fun userCenter() {
    }

    override fun switchAccount() {
    }

    override fun showQuitView(): Boolean {
        return false
    }

    /**
     * stepKey 2 uploads role info and 4 uploads a level-up, both read from stepParam. Every other
     * key is ignored, including a missing one, which getIntValue reads as 0.
     */
    override fun report2Sdk(data: String?) {
        Log.d(tag, "report2Sdk${data}")
        val reportJson = JSON.parseObject(data)
        val stepKey = reportJson.getIntValue("stepKey")
        when(stepKey){
            2->{
                val stepParam = reportJson.getJSONObject("stepParam")
                ClusterSdk.uploadRoleInfo(stepParam.getString("serverName"), stepParam.getString("userName"))
            }
            4->{
                val stepParam = reportJson.getJSONObject("stepParam")
                ClusterSdk.uploadRoleLevelUp(stepParam.getString("serverName"), stepParam.getString("userName"), stepParam.getString("userLevel"))

            }
        }

    }
    override fun setExtra(extra: JSONObject?) {

    }

    override fun giveLike(data: String?) {
    }


    /**
     * Maps slug to "uid" and token to "token", and adds "nickName" only when nick_name is
     * non-null; nothing starts if the factory is null.
     */
    private fun sdkLoginSuccess(data: LoginResultBean) {
        val loginResultData = HashMap<String, String>()
        loginResultData.put("uid", data.slug)
        loginResultData.put("token",  data.token)
        if(data.nick_name != null){
            loginResultData.put("nickName",  data.nick_name)
        }

        mSdkFactory?.startGame(loginResultData)

    }
    /**
     * Builds and shows the dialog inside runOnUiThread, which runs it on the UI thread; with no
     * activity, no alert is shown.
     */
    private fun systemAlert(msg: String, isExitGame: Boolean) {
        mActivity?.runOnUiThread{
            val builder = AlertDialog.Builder(mActivity)
            builder.setTitle("Alert")
            builder.setMessage(msg)
            builder.setNegativeButton(mActivity.resources.getString(R.string.confirm)){dialog,_ ->
                if(isExitGame){
                    // Ends the whole process instead of only closing the dialog.
                    System.exit(0)
                }else{
                    dialog?.dismiss()
                }
            }
            builder.show()
        }
    }
}
