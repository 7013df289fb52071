/*
 * Holds SDK configuration in one shared object: setters store values, and computed properties
 * combine them with the test mode and the device API level to choose login servers and URLs.
 * getTestMode resolves the mode from two fields, and fullLoginServer, loginCheckServer and realUrl
 * each branch on mode 2 to return the ts-prefixed values instead. Fields start as null, empty,
 * false or -1 until their setters run, so reads made before configuration see those defaults.
 * Setters take non-null arguments, so once a nullable field is set it cannot be put back to null
 * through them.
 */
package com.qualevel.game.sdk

import android.os.Build
import com.alibaba.fastjson.JSONObject
import java.util.Locale

class SdkParams {


    companion object {
        private var mInstance: SdkParams? = null

        /**
         * Builds the object on first read, checking for null both before and inside a lock on the
         * class. The type is nullable, so callers use ?. or !!, even though nothing in this class
         * ever assigns null back to mInstance.
         */
        val instance: SdkParams?
            get() {
                if (mInstance == null) {
                    synchronized(SdkParams::class) {
                        if (mInstance == null) {
                            mInstance = SdkParams()
                        }
                    }
                }
                return mInstance
            }
    }

    var nativeUnzipJson: Boolean = false
    private var isSdkInitSuccess: Boolean = false
    fun setIsSdkInitSuccess(isInit: Boolean) {
        isSdkInitSuccess = isInit
    }

    fun getIsSdkInitSuccess(): Boolean {
        return isSdkInitSuccess
    }

    /**
     * Zero means unset: getTestMode then falls back to testMode, so any non-zero value here
     * overrides the instance mode.
     */
    private var globalTestMode: Int = 0
    fun setGlobalTestMode(mode: Int) {
        globalTestMode = mode
    }

    private var checkGoogleTicketUrl: String ?= null
    fun setCheckGoogleTicketUrl(checkGoogleTicketUrl: String) {
        this.checkGoogleTicketUrl = checkGoogleTicketUrl
    }

    fun getCheckGoogleTicketUrl(): String? {
        return checkGoogleTicketUrl
    }

    var isUnityGameSdkLogin: Boolean = false
    private var currentNetIpUrl: String ?= null
    fun setCurrentNetIpUrl(currentNetIpUrl: String) {
        this.currentNetIpUrl = currentNetIpUrl
    }

    fun getCurrentNetIpUrl(): String? {
        return currentNetIpUrl
    }

    private var blackWhiteLNetSegment: String ?= null
    fun setBlackWhiteLNetSegment(blackWhiteLNetSegment: String) {
        this.blackWhiteLNetSegment = blackWhiteLNetSegment
    }

    fun getBlackWhiteLNetSegment(): String? {
        return blackWhiteLNetSegment
    }

    private var blackWhiteL: String ?= null
    fun setBlackWhiteL(blackWhiteL: String) {
        this.blackWhiteL = blackWhiteL
    }

    fun getBlackWhiteL(): String? {
        return blackWhiteL
    }

    private var gameLanguage: String ?= null
    fun setGameLanguage(gameLanguage: String) {
        this.gameLanguage = gameLanguage
    }

    fun getGameLanguage(): String? {
        return gameLanguage
    }

    private var webPeiUrl: String ?= null
    fun setWebPeiUrl(webPeiUrl: String) {
        this.webPeiUrl = webPeiUrl
    }

    fun getWebPeiUrl(): String? {
        return webPeiUrl
    }

    var webPei: Boolean = false

    // a non-zero global test mode takes precedence over the instance one
    fun getTestMode(): Int {
        return if(globalTestMode != 0) globalTestMode else testMode
    }

    fun setTestMode(testMode: Int) {
        this.testMode = testMode
    }

    /**
     * Among the computed properties here, only the value 2 is tested; any other mode, including
     * the default 0, selects the regular server and URLs.
     */
    private var testMode: Int = 0
    /**
     * The default of -1 makes isWebVer false until a positive value is set.
     */
    private var webVer: Int = -1
    fun setWebVer(webVer: Int) {
        this.webVer = webVer
    }

    /**
     * url, webUrl, tsUrl and tsWebUrl default to an empty string, so realUrl returns "" when the
     * branch it selects was never set.
     */
    private var url: String = ""
    fun setUrl(url: String) {
        this.url = url
    }

    private var webUrl: String = ""
    fun setWebUrl(webUrl: String) {
        this.webUrl = webUrl
    }

    private var tsUrl: String = ""
    fun setTsUrl(tsUrl: String) {
        this.tsUrl = tsUrl
    }

    private var tsWebUrl: String = ""
    fun setTsWebUrl(tsWebUrl: String) {
        this.tsWebUrl = tsWebUrl
    }

    var checkTime: Int = -1
    private var loginServer: String? = null
    fun setLoginServer(loginServer: String) {
        this.loginServer = loginServer
    }

    /**
     * The default of -1 fails the "> 0" test in fullLoginServer, so no port is appended until a
     * positive one is set.
     */
    private var loginPort: Int = -1
    fun setLoginPort(loginPort: Int) {
        this.loginPort = loginPort
    }

    /**
     * Used only by loginCheckServer, under the same rule that only a positive port is appended to
     * loginServer.
     */
    private var loginWebPort: Int = -1
    fun setLoginWebPort(loginWebPort: Int) {
        this.loginWebPort = loginWebPort
    }

    private var tsLoginServer: String? = null
    fun setTsLoginServer(tsLoginServer: String) {
        this.tsLoginServer = tsLoginServer
    }

    private var update: String? = null
    fun setUpdate(update: String) {
        this.update = update
    }

    fun getUpdate(): String? {
        return update
    }

    private var loginKey: String? = null
    fun getLoginKey(): String? {
        return loginKey
    }

    fun setLoginKey(loginKey: String) {
        this.loginKey = loginKey
    }

    private var productPrefix: String? = null
    fun getProductPrefix(): String? {
        return productPrefix
    }

    fun setProductPrefix(productPrefix: String) {
        this.productPrefix = productPrefix
    }

    private var productIdMap: JSONObject? = null
    fun getProductIdMap(): JSONObject? {
        return productIdMap
    }

    fun setProductIdMap(productIdMap: JSONObject) {
        this.productIdMap = productIdMap
    }

    private var clientParams: JSONObject? = null
    fun getClientParams(): JSONObject? {
        return clientParams
    }

    fun setClientParams(clientParams: JSONObject) {
        this.clientParams = clientParams
    }

    private var extra: JSONObject? = null
    fun getExtra(): JSONObject? {
        return extra
    }

    fun setExtra(extra: JSONObject) {
        this.extra = extra
    }

    private var peiUrl: String? = null
    fun getPeiUrl(): String? {
        return peiUrl
    }

    fun setPeiUrl(peiUrl: String) {
        this.peiUrl = peiUrl
    }

    var nativeRender: Int = -1
    /**
     * Test mode 2 uses tsLoginServer as is. Otherwise the port is appended only when it is
     * positive. For example, server "a.b" with port 8080 gives "a.b:8080", and with the default -1
     * gives "a.b". Locale.ENGLISH keeps the digits ASCII on any device locale.
     */
    val fullLoginServer: String?
        get() {
            return if (getTestMode() == 2)
                tsLoginServer
            else
                if (loginPort > 0) String.format(Locale.ENGLISH, "%s:%d", loginServer, loginPort) else loginServer
        }

    /**
     * Same choice as fullLoginServer but with loginWebPort; in test mode 2 both properties return
     * the same tsLoginServer. For example, server "a.b" with web port 9000 gives "a.b:9000", and
     * with -1 gives "a.b".
     */
    val loginCheckServer: String?
        get() {
            return if (getTestMode() == 2)
                tsLoginServer
            else
                if (loginWebPort > 0) String.format(Locale.ENGLISH, "%s:%d", loginServer, loginWebPort) else loginServer
        }

    /**
     * Picks one of four URLs from two tests. Test mode 2 with isWebVer true gives tsWebUrl, and
     * with it false gives tsUrl; any other mode gives webUrl or url on the same test.
     */
    val realUrl: String
        get() {
            return if (getTestMode() == 2)
                if (isWebVer) tsWebUrl else tsUrl
            else
                if (isWebVer) webUrl else url
        }

    val isWebVer: Boolean
        get() {
            val sdk = Build.VERSION.SDK_INT

            // True only when webVer is positive and at least the device API level. For example,
            // webVer 30 on API 29 gives true, on API 31 gives false, and the default -1 gives
            // false on every device.
            return webVer > 0 && webVer >= sdk
        }
    private var forceBuild: String? = null
    fun getForceBuild(): String? {
        return forceBuild
    }

    fun setForceBuild(forceBuild: String) {
        this.forceBuild = forceBuild
    }

    private var noForceBuild: String ?= null
    fun getNoForceBuild(): String? {
        return noForceBuild
    }

    fun setNoForceBuild(noForceBuild: String) {
        this.noForceBuild = noForceBuild
    }

    private var forceUrl: String? = null
    fun getForceUrl(): String? {
        return forceUrl
    }

    fun setForceUrl(forceUrl: String) {
        this.forceUrl = forceUrl
    }

    private var gameIcon: String? = null
    fun getGameIcon(): String? {
        return gameIcon
    }

    fun setGameIcon(gameIcon: String) {
        this.gameIcon = gameIcon
    }

}
