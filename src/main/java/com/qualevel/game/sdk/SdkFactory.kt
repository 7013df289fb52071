/*
 * Wraps the channel SDK for the game activity. The constructor builds the SdkAction and
 * SdkLifeCycle through SdkCreator and hands the action its product and extra settings, and most
 * public methods forward straight to that action. startGame runs the server login check on a
 * worker thread, stores the raw reply for getLoginCheckResult, and then either enters the game or
 * shows a blocking dialog that exits the process. getLanguage resolves the language from the
 * stored default, the client's supportLang list and the device locale.
 */
package com.qualevel.game.sdk

import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import com.qualevel.game.MainActivity
import com.qualevel.game.R
import com.qualevel.game.utils.LoggerUtil
import com.qualevel.game.utils.ReadUtil
import com.qualevel.game.utils.SharedPref
import java.net.URLEncoder
import kotlin.system.exitProcess
import org.json.JSONObject

class SdkFactory(
    activity: Activity,
    savedInstanceState: Bundle?,
    sdkParams: SdkParams
) {
    private val tag = "SdkFactory"
    /**
     * Delegated to SharedPref under the key defaultLanguage with an empty default; a non-empty
     * value overrides every other source in getLanguage.
     */
    private var defaultLanguage: String by SharedPref(activity, "defaultLanguage", "")

    val sdkLifeCycle: SdkLifeCycle
    var sdkChannel: String? = null
    private var mActivity: Activity? = activity
    private var mSavedState: Bundle? = savedInstanceState
    private var mSdkParams: SdkParams? = sdkParams
    /**
     * Assigned once in init; the forwarding methods call it with ?. so they do nothing if it is
     * null.
     */
    private var mSdkAction: SdkAction?
    private var mLanguage: String? = null
    /**
     * Raw reply of the last login check, written from startGame's worker thread.
     */
    private var mLoginCheckResult: String? = null

    companion object {
        /**
         * Empty until initSdkName sets TL; sent as the sdk query parameter and compared with MY in
         * getLanguage.
         */
        var sdkName: String = ""
        fun initSdkName() {
            sdkName = "TL"
        }
    }


    fun getLoginCheckResult(): String? {
        return mLoginCheckResult
    }

    private val sourceVersion: String = "20200418"

    /**
     * Property initializers above have already run, but sdkLifeCycle is still unassigned when this
     * is passed to getSdkAction; product ids and extra are applied only once the action exists.
     */
    init {

        mSdkAction = SdkCreator.getSdkAction(this, activity, savedInstanceState)
        sdkLifeCycle = SdkCreator.getSdkLifeCycle(this, activity)
        mSdkAction?.setProductIdSetting(sdkParams.getProductPrefix(), sdkParams.getProductIdMap())
        mSdkAction?.setExtra(sdkParams.getExtra())

    }

    fun changeLanguage(languageCode: String) {
        defaultLanguage = languageCode
    }

    /**
     * Sets only the fallback that getLanguage returns when neither the stored default nor a
     * supportLang entry applies.
     */
    fun setLanguage(language: String) {
        mLanguage = language
    }

    fun logout() {
        mSdkAction?.logout()
    }

    fun pei(peiMessage: String) {
        mSdkAction?.pei(peiMessage)
    }

    fun giveLike(data: String) {
        mSdkAction?.giveLike(data)
    }

    fun contact() {
        mSdkAction?.contact()
    }

    fun report2Sdk(data: String) {
        mSdkAction?.report2Sdk(data)
    }

    fun switchAccount() {
        mSdkAction?.switchAccount()
    }

    fun userCenter() {
        mSdkAction?.userCenter()
    }

    /**
     * Reads the project_name meta-data entry; a missing bundle or key throws, is logged, and
     * yields false.
     */
    fun isDragonBall(activity: Activity): Boolean {
        try {
            val appInfo = activity.packageManager.getApplicationInfo(
                activity.packageName, PackageManager.GET_META_DATA
            )
            val name = appInfo.metaData.getString("project_name")!!
            return name == "DragonBall"
        } catch (e: Exception) {
            Log.e(tag, "project name is not valid")
        }
        return false
    }

    fun initAndLogin() {
        mSdkAction?.initAndLogin()
    }

    fun login() {
        mSdkAction?.login()
    }

    /**
     * Example: dict {uid=a b} gives uid=a+b& followed by each sysInfo pair with its &, so the URL
     * ends ...loginchecknative?uid=a+b&osVersion=29&...&os=Android&sdk=TL, where the trailing &
     * joins os=Android.
     */
    fun startGame(dict: HashMap<String, String>) {
        if (mActivity != null) {
            (mActivity as MainActivity).channelLoginButtonVisible(false)
        }

        Thread {
            val paramsStringBuilder = StringBuilder()
            for ((key, value) in dict) {
                paramsStringBuilder.append(key).append("=").append(URLEncoder.encode(value, "UTF-8")).append("&")
            }
            val sysInfo = getSysInfo()
            for ((key, value) in sysInfo) {
                // Values are not encoded here because getSysInfo already encoded brand and model.
                paramsStringBuilder.append(key).append("=").append(value).append("&")
            }
            val paramString = paramsStringBuilder.toString()
            val loginCheckServer = mSdkParams!!.loginCheckServer
            val loginCheckUrl =
                String.format("%s/loginchecknative?%sos=Android&sdk=%s", loginCheckServer, paramString, sdkName)
            LoggerUtil.logVerbose(tag, "sdk登录验证url:$loginCheckUrl")
            // Blocking read, which is why this runs off the UI thread.
            mLoginCheckResult = ReadUtil.getWithTry(loginCheckUrl, 3)
            LoggerUtil.logVerbose(tag, "sdk登录验证返回：$mLoginCheckResult")
            if (mLoginCheckResult != null && mLoginCheckResult!!.length > 0) {
                try {
                    val jsonObj = JSONObject(mLoginCheckResult!!)
                    val code = jsonObj.getInt("code")
                    // A non-zero code shows msg, or message when msg is absent, and stops; if
                    // neither key exists, no dialog appears and the game is not entered.
                    if (code != 0) {
                        if (jsonObj.has("msg")) {
                            showAlertDialog(jsonObj.getString("msg"))
                        } else if (jsonObj.has("message")) {
                            showAlertDialog(jsonObj.getString("message"))
                        }
                        return@Thread
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    showAlertDialog(mActivity!!.getString(R.string.check_network))
                    return@Thread
                }
                if (mActivity is MainActivity) {
                    (mActivity as MainActivity).startEnterGame()
                }
            } else {
                //登入验证失败
                showAlertDialog(mActivity!!.getString(R.string.check_network))
            }
        }.start()

    }

    /**
     * Every lookup happens before the first put, so a failure leaves the map empty rather than
     * partial.
     */
    private fun getSysInfo(): HashMap<String, String> {
        val params = HashMap<String, String>()
        try {
            val osVersion = Build.VERSION.SDK_INT.toString()
            val packageName = mActivity!!.application.packageName
            val appCtx = mActivity!!.applicationContext
            val packageInfo = appCtx.packageManager.getPackageInfo(appCtx.packageName, 0)
            val appVersion = packageInfo.versionCode.toString()
            val brand: String = Build.BRAND
            val model: String = Build.MODEL
            params["osVersion"] = osVersion
            params["packageName"] = packageName
            params["appVersion"] = appVersion
            params["sourceVersion"] = sourceVersion
            params["brand"] = URLEncoder.encode(brand, "UTF-8")
            params["model"] = URLEncoder.encode(model, "UTF-8")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return params
    }

    /**
     * Example: with no stored default, supportLang [{lang:en},{lang:zh}] and device language zh,
     * the loop returns zh; a device language of fr matches nothing, so mLanguage is returned.
     */
    fun getLanguage(): String? {
        if (defaultLanguage.length > 0) {
            return defaultLanguage
        }
        try {
            val paramsExtra = mSdkParams!!.getClientParams()
            if (paramsExtra != null && paramsExtra.containsKey("supportLang")) {
                val loc = mActivity!!.resources.configuration.locale
                val devLang = loc.language
                LoggerUtil.logVerbose(tag, "本地手机系统设置语言：$devLang")

                // For sdkName MY the fallback mLanguage is overwritten from the device language
                // and stays changed for later calls.
                if (sdkName == "MY") {
                    //系统语言含zh则传tw
                    //否则传kr
                    mLanguage = if (devLang.contains("zh")) {
                        "tw"
                    } else {
                        "kr"
                    }
                }
                val supportLang = paramsExtra.getJSONArray("supportLang")
                if (supportLang.size > 0) {
                    for (i in 0 until supportLang.size) {
                        val curLang = supportLang.getJSONObject(i)
                        val languageSetting = curLang.getString("lang")
                        // Prefix match in list order, so the first entry whose lang starts the
                        // device language wins.
                        if (devLang.startsWith(languageSetting)) {
                            return languageSetting
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure, such as a wrong supportLang type, falls through to mLanguage.
            e.printStackTrace()
        }
        return mLanguage
    }

    /**
     * Posts to the UI thread because startGame calls this from a worker thread; the dialog cannot
     * be dismissed, and its only button ends the process.
     */
    private fun showAlertDialog(msg: String) {
        mActivity!!.runOnUiThread {
            val builder = AlertDialog.Builder(mActivity)
            builder.setTitle(R.string.alert)
            builder.setMessage(msg)
            builder.setIcon(android.R.drawable.ic_dialog_info)
            builder.setCancelable(false)
            builder.setPositiveButton(R.string.ok) { _, _ -> exitProcess(0) }
            builder.show()
        }
    }


}
