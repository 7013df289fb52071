/*
 * Hosts an Egret game inside one Activity, either through the native Egret runtime or a plain
 * WebView, and bridges the game to a channel SDK. onCreate builds the SdkFactory, initData loads
 * config from SdkParams and asset files, then checkChannelExist either enters the game directly or
 * shows a channel login screen and starts SDK login. startEnterGame picks the container, loads the
 * game URL and covers it with a splash overlay. Game callbacks from either runtime funnel into
 * startGameNotice, which removes the overlay, hands launch parameters back to the game, forwards
 * SDK actions or restarts through LaunchActivity. Android lifecycle callbacks are forwarded to the
 * SDK's lifecycle object after the framework call.
 */
package com.qualevel.game

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.alibaba.fastjson.JSONObject
import com.qualevel.game.sdk.SdkFactory
import com.qualevel.game.sdk.SdkParams
import com.qualevel.game.utils.GameNoticeType
import com.qualevel.game.utils.IPUtil
import com.qualevel.game.utils.LoggerUtil
import com.qualevel.game.utils.ObbUtil
import com.qualevel.game.utils.ReadUtil
import com.qualevel.game.utils.ReportType

import java.io.File
import java.nio.charset.StandardCharsets
import java.util.Timer
import java.util.TimerTask

import kotlin.system.exitProcess

import org.egret.egretnativeandroid.EgretNativeAndroid
import org.egret.runtime.launcherInterface.INativePlayer

class MainActivity : AppCompatActivity() {

    // 当前Activity
    private lateinit var mActivity: MainActivity
    /**
     * Created in onCreate before anything else runs. The lifecycle forwarders use safe calls
     * because some callbacks can arrive while it is still null.
     */
    private var mSdkFactory: SdkFactory? = null
    private lateinit var mSdkParams: SdkParams

    // 测试模式
    private var mTestMode: Int = 0
    // 版本配置
    private var mVersionConfig: JSONObject? = null
    // obb资源版本配置
    private var mVersionConfigObb: JSONObject? = null
    /**
     * Hot-fix version config, loaded only when infoinfo.bin contains "|". It is sent to the game
     * on the startTsGame notice.
     */
    private var mVersionConfigTs: JSONObject? = null
    /**
     * Base64 text that startEnterGame decodes and loads in test mode 4 instead of the normal game
     * URL.
     */
    private var gameUrlTs: String = "aHR0cDovL3Rvb2wuZWdyZXQtbGFicy5vcmcvV2VpZHVhbi9nYW1lL2luZGV4Lmh0bWw="

    /**
     * Non-null only while the native runtime is in use. The rest of the class tests this field to
     * choose between the native root layout and mGameWebView.
     */
    private var mNativeAndroid: EgretNativeAndroid? = null
    var mGameWebView: WebView? = null

    private lateinit var mBaseFrameLayout: FrameLayout

    // 渠道头图
    private var mChannelImageBg: ImageView? = null
    // 渠道登录按钮
    private var mChannelLoginButton: Button? = null

    // 遮罩
    private var mMaskImage: ImageView? = null
    // loading进度条
    private var mProgressBar: ProgressBar? = null


    // preload游戏路径
    private lateinit var mPreloadPath: String

    var tag = "MainActivity"

    // 检查app时长时间隔
    private var mCheckTime: Int = 0

    private var mUpdateUrl: String? = null
    private lateinit var mGameUrl: String
    /**
     * True when the game runs on the native Egret runtime and false for the WebView build. It
     * decides both the container and the startGame handler.
     */
    private var mLoadNative = false

    /**
     * 生命周期
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kept so that code on other threads and in nested objects refers to this Activity
        // explicitly.
        mActivity = this
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Must exist before checkChannelExist, which calls SDK login, and before any game notice
        // arrives.
        mSdkFactory = SdkFactory(mActivity, savedInstanceState, SdkParams.instance!!)
        initData()
        checkChannelExist()
    }

    /**
     * 初始化参数
     */
    private fun initData() {
        // The preload directory is prefixed to the paths of version and json files that the game
        // is started with.
        mPreloadPath = mActivity.intent.getStringExtra("preloadPath").toString()
        mSdkParams = SdkParams.instance!!

        mTestMode = mSdkParams.getTestMode()
        mCheckTime = mSdkParams.checkTime

        mUpdateUrl = mSdkParams.getUpdate()
        mGameUrl = mSdkParams.realUrl

        // h5不需要加载native
        mLoadNative = !mSdkParams.isWebVer

        // Main version config, later passed to the game as versionConfig when it is non-null.
        mVersionConfig = ReadUtil.getVersionConfigToJsonObject(mActivity, "vvcc.bin")

        // infoinfo.bin 含有 "|" 时读取 ts 版本配置
        val infoInput = mActivity.assets.open("game/infoinfo.bin")
        val info = ReadUtil.readTxtWithoutLn(infoInput)
        // Only the presence of a "|" separator matters here; the rest of the text is not parsed in
        // this method.
        val fixVersion = info != null && info.contains("|")
        if (fixVersion) {
            mVersionConfigTs = ReadUtil.getVersionConfigToJsonObject(mActivity, "vvcc_tc.bin")
        }

        // 是否存在obb文件
        if (ObbUtil.instance.hasObbFile()) {
            // obb配置文件
            mVersionConfigObb = ReadUtil.getVersionConfigToJsonObject(mActivity, "vc_obb")
        }

    }

    /**
     * 初始化容器
     */
    private fun initGameContainer() {
        // Native mode creates mNativeAndroid; web mode leaves it null and creates mGameWebView
        // instead.
        if (mLoadNative) {
            loadNativeAndroidEgret()
        } else {
            loadWebEgret()
        }

    }

    /**
     * Decides between entering the game at once and showing the login screen first. The game is
     * entered directly when no channel SDK name is set or when no login check server is
     * configured.
     */
    private fun checkChannelExist() {
        // 有渠道sdk
        if (SdkFactory.sdkName.isNotEmpty()) {
            // 有登陆验证服务器
            if (mSdkParams.loginCheckServer == null) {
                startEnterGame()
            } else {
                val testMode = mSdkParams.getTestMode()
                val unityGameSdkLogin = mSdkParams.isUnityGameSdkLogin
                // 测试模式3或4 且 unity不登陆
                if ((testMode == 3 && !unityGameSdkLogin) || testMode == 4 && !unityGameSdkLogin) {
                    startEnterGame()
                    return
                }
                // The login screen is shown before login starts, so the SDK's own UI appears over
                // the channel background.
                setChannelImageBg(false)
                logReport(ReportType.SDK_START_LOGIN.type)
                mSdkFactory!!.initAndLogin()
                mSdkFactory!!.sdkLifeCycle.create()
            }
        } else {
            startEnterGame()
        }
    }

    /**
     * Builds the game container and loads the game on the UI thread. Test mode 3 does nothing,
     * mode 4 loads the decoded test URL, and every other mode reports the server mode and loads
     * mGameUrl. The splash overlay is added last so that it sits above the game view.
     */
    fun startEnterGame() {
        when (mSdkParams.getTestMode()) {
            3 -> return
            4 -> {
                runOnUiThread {
                    // Decodes the stored Base64 text to UTF-8 and keeps the result in the same
                    // field.
                    gameUrlTs = String(Base64.decode(gameUrlTs.toByteArray(Charsets.UTF_8), Base64.DEFAULT), StandardCharsets.UTF_8)
                    LoggerUtil.logVerbose(tag, "gameUrlTs: $gameUrlTs")
                    // 创建或重置
                    mNativeAndroid = null

                    initGameContainer()
                    if (mNativeAndroid != null) {
                        // On a failed initialize the Toast is shown and the overlay is never
                        // added, so the game view is not shown.
                        if (!mNativeAndroid!!.initialize(gameUrlTs)) {
                            Toast.makeText(mActivity, "Initialize native failed.", Toast.LENGTH_LONG).show()
                            return@runOnUiThread
                        }

                        mActivity.setContentView(mNativeAndroid!!.rootFrameLayout)
                    } else {
                        mGameWebView!!.loadUrl(gameUrlTs)
                        mActivity.setContentView(mGameWebView)
                    }
                    setChannelImageBg(true)
                }
            }
            else -> {
                // Test mode 1 reports SERVER_MODE_1, and any other mode that reaches here, such as
                // 0 or 2, reports SERVER_MODE_2.
                val reportType = if (mSdkParams.getTestMode() == 1) ReportType.SERVER_MODE_1 else ReportType.SERVER_MODE_2
                logReport(reportType.type)
                runOnUiThread {
                    LoggerUtil.logVerbose(tag, "gameUrl: $mGameUrl")

                    // Same reset as in the test branch, so the container check below depends only
                    // on mLoadNative.
                    mNativeAndroid = null

                    initGameContainer()
                    // 启动游戏
                    if (mNativeAndroid != null) {
                        if (!mNativeAndroid!!.initialize(mGameUrl)) {
                            Toast.makeText(mActivity, "Initialize native failed.", Toast.LENGTH_LONG).show()
                            return@runOnUiThread
                        }

                        mActivity.setContentView(mNativeAndroid!!.rootFrameLayout)

                    } else {
                        // 加载h5游戏
                        mGameWebView!!.loadUrl(mGameUrl)
                        mActivity.setContentView(mGameWebView)
                    }

                    // Covers the freshly shown game with the splash overlay until the game sends
                    // changeView.
                    setChannelImageBg(true)
                }
            }
        }
    }

    /**
     * 设置渠道头图
     */
    private fun setChannelImageBg(isSdkLoginSuccess: Boolean) {
        // With false, it replaces the content with a red frame holding a full-screen background
        // and a centered login button that calls SDK login. With true, it stacks the background, a
        // mask and a spinner on top of whichever game container is active.
        if (!isSdkLoginSuccess) {
            mBaseFrameLayout = FrameLayout(mActivity)
            mBaseFrameLayout.setBackgroundColor(Color.RED)
            mActivity.setContentView(mBaseFrameLayout)

            mChannelImageBg = ImageView(mActivity)
            mChannelImageBg!!.setImageDrawable(mActivity.resources.getDrawable(R.drawable.bg))
            val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            mChannelImageBg!!.layoutParams = layoutParams
            mChannelImageBg!!.scaleType = ImageView.ScaleType.FIT_XY
            mBaseFrameLayout.addView(mChannelImageBg)

            mChannelLoginButton = Button(mActivity)
            mChannelLoginButton!!.setText(R.string.login)
            // 按钮居中
            val buttonParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            buttonParams.gravity = Gravity.CENTER
            mChannelLoginButton!!.layoutParams = buttonParams
            mBaseFrameLayout.addView(mChannelLoginButton)

            mChannelLoginButton!!.setOnClickListener {
                mSdkFactory!!.login();
            }

            // The button starts hidden. Something else must make it visible, either the timer
            // below or another caller of channelLoginButtonVisible.
            channelLoginButtonVisible(false)
            // 指定渠道延迟2秒显示登录按钮
            val channel = "jiuwan"
            // The button is revealed after 2 seconds only when the channel equals one of these
            // names and the SDK extra does not set hideLoginBtn.
            if (channel == "kuaishou"
                    || channel == "xx"
                    || channel == "tiancift"
                    || channel == "tiancien"
                    || channel == "honghu"
                    || channel == "moya"
            ) {
                val extra = mSdkParams.getExtra()
                if (extra == null || !extra.getBoolean("hideLoginBtn")) {
                    // TimerTask runs on a background thread, which is why
                    // channelLoginButtonVisible switches to the UI thread.
                    Timer().schedule(object : TimerTask() {
                        override fun run() {
                            channelLoginButtonVisible(true)
                        }
                    }, 2000)
                }
            }
        } else {
            // 切换头图
            mChannelImageBg = ImageView(mActivity)
            mChannelImageBg!!.scaleType = ImageView.ScaleType.FIT_XY
            mChannelImageBg!!.setImageDrawable(mActivity.resources.getDrawable(R.drawable.bg))

            // 遮罩
            mMaskImage = ImageView(mActivity)
            mMaskImage!!.background = mActivity.resources.getDrawable(R.drawable.mask)
            mMaskImage!!.scaleType = ImageView.ScaleType.FIT_XY

            // 添加loadding
            mProgressBar = ProgressBar(mActivity)
            mProgressBar!!.isIndeterminate = true
            val progressParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            progressParams.gravity = Gravity.CENTER
            mProgressBar!!.layoutParams = progressParams

            // Views added later are drawn on top, so the spinner sits above the mask, which sits
            // above the background.
            if (mNativeAndroid != null) {
                mNativeAndroid!!.rootFrameLayout.addView(mChannelImageBg)
                mNativeAndroid!!.rootFrameLayout.addView(mMaskImage)
                mNativeAndroid!!.rootFrameLayout.addView(mProgressBar)
            } else {
                mGameWebView!!.addView(mChannelImageBg)
                mGameWebView!!.addView(mMaskImage)
                mGameWebView!!.addView(mProgressBar)
            }
        }

    }

    /**
     * 删除渠道头图
     */
    private fun removeChannelImageBg() {
        // Posted to the UI thread because changeView can arrive from the WebView's JavaScript
        // bridge thread or from the native runtime callback. Each view is removed from the
        // container that setChannelImageBg(true) added it to.
        runOnUiThread {
            if (mChannelImageBg != null) {
                if (mNativeAndroid != null) {
                    mNativeAndroid!!.rootFrameLayout.removeView(mChannelImageBg)
                } else {
                    mGameWebView!!.removeView(mChannelImageBg)
                }
            }
            if (mMaskImage != null) {
                if (mNativeAndroid != null) {
                    mNativeAndroid!!.rootFrameLayout.removeView(mMaskImage)
                } else {
                    mGameWebView!!.removeView(mMaskImage)
                }
            }
            if (mProgressBar != null) {
                if (mNativeAndroid != null) {
                    mNativeAndroid!!.rootFrameLayout.removeView(mProgressBar)
                } else {
                    mGameWebView!!.removeView(mProgressBar)
                }
            }
        }
    }

    /**
     * 向渠道sdk上报步骤
     */
    private fun logReport(reportType: Int) {
        // Builds a one-field JSON object whose key depends on the channel. DragonBall channels get
        // "dataType" and all others get "stepKey", for example {"stepKey":3}. Any failure is only
        // printed, so reporting never interrupts startup.
        try {
            val jsonObject = JSONObject()
            // 龙珠渠道
            val dragonBall = mSdkFactory!!.isDragonBall(mActivity)
            if (dragonBall) {
                jsonObject.put("dataType", reportType)
            } else {
                jsonObject.put("stepKey", reportType)
            }

            val parameter = jsonObject.toString()
            mSdkFactory!!.report2Sdk(parameter)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 是否显示登陆按钮
     */
    fun channelLoginButtonVisible(isVisible: Boolean) {
        // Callable from any thread. INVISIBLE hides the button but keeps its place in the layout.
        runOnUiThread {
            if (mChannelLoginButton != null) {
                mChannelLoginButton!!.setVisibility(if (isVisible) View.VISIBLE else View.INVISIBLE)
            }
        }
    }

    /** load native版本Egret */
    private fun loadNativeAndroidEgret() {
        // 初始化 Native
        mNativeAndroid = EgretNativeAndroid(mActivity)
        // When OpenGL ES 2.0 is missing, the method returns before configuring the runtime or
        // registering the game interfaces.
        if (!mNativeAndroid!!.checkGlEsVersion()) {
            Toast.makeText(mActivity, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show()
            return
        }

        mNativeAndroid!!.config.showFPS = false
        mNativeAndroid!!.config.fpsLogTime = -1
        // For example, nativeRender 0 disables native rendering and 1 enables it.
        mNativeAndroid!!.config.disableNativeRender = mSdkParams.nativeRender <= 0
        mNativeAndroid!!.config.clearCache = false
        mNativeAndroid!!.config.loadingTimeout = 0
        // The runtime reads preloaded game files from the same directory that version lookups use.
        mNativeAndroid!!.config.preloadPath = mPreloadPath

        // 添加官方提供的扩展接口
        setExternalInterfaces()
    }

    /** load h5版本Egret */
    private fun loadWebEgret() {
        // Sets up the WebView for the H5 build. JavaScript, DOM storage and file access are
        // enabled, and file-URL cross access is turned off on JELLY_BEAN and later.
        mGameWebView = WebView(mActivity)
        // 配置
        val webSettings = mGameWebView!!.settings
        webSettings.javaScriptEnabled = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // 禁止file域下的js访问其他file
            webSettings.allowFileAccessFromFileURLs = false
            // 禁止file域跨域访问
            webSettings.allowUniversalAccessFromFileURLs = false
        }
        //设置允许访问文件数据
        webSettings.allowFileAccess = true
        //加载图片
        webSettings.loadsImagesAutomatically = true
        webSettings.allowContentAccess = true
        webSettings.setAppCacheEnabled(true)
        webSettings.displayZoomControls = false
        webSettings.domStorageEnabled = true
        webSettings.savePassword = false
        mGameWebView!!.setBackgroundColor(Color.BLACK)

        mGameWebView!!.webViewClient = object : WebViewClient() {
            // Returning true cancels the navigation, so top-level loads of local .js files are
            // refused while every other URL loads in the WebView.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // 拦截本地 file:// 的 js 加载
                return url.startsWith("file://") && url.endsWith(".js")
            }

            // The request-based overload is the one used from LOLLIPOP on, and it applies the same
            // file-and-.js test to the request URL.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // 拦截本地 file:// 的 js 加载
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val url = request.url.toString()
                    url.startsWith("file://") && url.endsWith(".js")
                } else {
                    false
                }
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // The default handling cancels the load when the certificate has an error.
                super.onReceivedSslError(view, handler, error)
            }
        }

        //js 通信接口
        mGameWebView!!.addJavascriptInterface(AndroidToJs(this), "jsbind")

    }

    /**
     * 添加外部接口
     */
    private fun setExternalInterfaces() {
        /** 更改布局 */
        mNativeAndroid!!.setExternalInterface("changeView") { result -> startGameNotice(GameNoticeType.CHANGE_VIEW, "changeView", result) }
        /** 切换国际化语言 */
        mNativeAndroid!!.setExternalInterface("changeLanguage") { result -> startGameNotice(GameNoticeType.CHANGE_LANGUAGE, "changeLanguage", result) }
        /** 重启游戏 */
        mNativeAndroid!!.setExternalInterface("refresh") { result -> startGameNotice(GameNoticeType.REFRESH, "refresh", result) }
        /** 开始游戏 */
        mNativeAndroid!!.setExternalInterface("startGame") { result -> startGameNotice(GameNoticeType.START_GAME, "startGame", result) }
        /** 游戏中充值 */
        mNativeAndroid!!.setExternalInterface("pei") { result -> startGameNotice(GameNoticeType.PEI, "pei", result) }
        /** 游戏中点赞 */
        mNativeAndroid!!.setExternalInterface("giveLike") { result -> startGameNotice(GameNoticeType.GIVE_LIKE, "giveLike", result) }
        /** 联系我们界面 */
        mNativeAndroid!!.setExternalInterface("contact") { result -> startGameNotice(GameNoticeType.CONTACT, "contact", result) }
        /** js向第三方上报 */
        mNativeAndroid!!.setExternalInterface("report2Third") { result -> startGameNotice(GameNoticeType.REPORT_TO_THIRD, "report2Third", result) }
        /** 打开外链 */
        mNativeAndroid!!.setExternalInterface("openURL") { result -> startGameNotice(GameNoticeType.OPEN_URL, "openURL", result) }
        /** 切换账号 */
        mNativeAndroid!!.setExternalInterface("switchAccount") { result -> startGameNotice(GameNoticeType.SWITCH_ACCOUNT, "switchAccount", result) }
        /** 用户中心 */
        mNativeAndroid!!.setExternalInterface("userCenter") { result -> startGameNotice(GameNoticeType.USER_CENTER, "userCenter", result) }
        /** 热修复进入游戏 */
        mNativeAndroid!!.setExternalInterface("startTsGame") { result -> startGameNotice(GameNoticeType.START_TS_GAME, "startTsGame", result) }
        /** 发送日志 */
        mNativeAndroid!!.setExternalInterface("sendLog") { result -> startGameNotice(GameNoticeType.SEND_LOG, "sendLog", result) }

    }

    /**
     * 游戏客户端通知
     */
    fun startGameNotice(type: GameNoticeType, message: String, jsonStr: String) {
        // Single entry point for both runtimes. Native callbacks pass the raw string the game
        // sent, while the WebView bridge passes "" for calls that take no argument.
        LoggerUtil.logVerbose(tag, "游戏客户端事件： $message -> $jsonStr")

        when (type) {
            // changeView is the game's signal that it is ready, so the splash overlay is removed.
            GameNoticeType.CHANGE_VIEW -> removeChannelImageBg()
            GameNoticeType.CHANGE_LANGUAGE -> {
                mSdkFactory!!.changeLanguage(jsonStr)
                // Both language change and refresh relaunch LaunchActivity so that the new state
                // takes effect from a clean start.
                restartGame()
            }
            GameNoticeType.REFRESH -> {
                mSdkFactory!!.logout()
                restartGame()
            }
            GameNoticeType.START_GAME -> {
                if (mLoadNative) {
                    // 启动native游戏
                    startNativeGame()
                } else {
                    // 启动h5游戏
                    startWebGame()
                }
            }
            GameNoticeType.PEI -> mSdkFactory!!.pei(jsonStr)
            GameNoticeType.GIVE_LIKE -> mSdkFactory!!.giveLike(jsonStr)
            GameNoticeType.CONTACT -> mSdkFactory!!.contact()
            GameNoticeType.REPORT_TO_THIRD -> mSdkFactory!!.report2Sdk(jsonStr)
            GameNoticeType.OPEN_URL -> {
                // The game's string is used as-is as the URI for an ACTION_VIEW intent.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(jsonStr))
                mActivity.startActivity(intent)
            }
            GameNoticeType.SWITCH_ACCOUNT -> mSdkFactory!!.switchAccount()
            GameNoticeType.USER_CENTER -> mSdkFactory!!.userCenter()
            GameNoticeType.START_TS_GAME -> {
                // The hot-fix config may be null, since it is loaded only when infoinfo.bin
                // contains "|".
                val json = JSONObject()
                json["versionConfig"] = mVersionConfigTs
                // Calls mNativeAndroid directly, so this path relies on the native runtime being
                // the active container.
                mNativeAndroid!!.callExternalInterface("startTsGame", json.toString())
            }
            GameNoticeType.SEND_LOG -> IPUtil.sendLog(mActivity, jsonStr)
        }
    }

    /**
     * 启动Native游戏，传入需要的参数
     */
    private fun startNativeGame() {
        // Gathers launch data such as package name, language, login server, screen size, version,
        // version configs, game json, third-party login result and client params. The JSON is sent
        // even when an exception stops the gathering partway, so the game may receive only the
        // fields set before the failure.
        val json = JSONObject()
        try {
            // 包名
            json["packageName"] = mActivity.application.packageName
            // 国际化
            val language = mSdkFactory!!.getLanguage()
            json["language"] = language

            LoggerUtil.logDebug(tag, "当前设置语言：$language")

            // 登陆验证服务
            val fullLoginServer = mSdkParams.fullLoginServer
            if (fullLoginServer != null) {
                json["loginServer"] = fullLoginServer
            }

            val loginKey = mSdkParams.getLoginKey()
            if (loginKey != null) {
                json["loginKey"] = loginKey
            }

            // 设备尺寸
            json["screenSize"] = getScreenSize()
            // 游戏版本
            json["version"] = ReadUtil.getVersion(mActivity, mPreloadPath, mGameUrl)

            if (mVersionConfig != null) {
                json["versionConfig"] = mVersionConfig
            }

            if (mVersionConfigObb != null) {
                // Writes each OBB config entry back under its own key.
                for ((key, value) in mVersionConfigObb!!) {
                    mVersionConfigObb!![key] = value
                }
            }

            // 带上obb版本配置文件
            json["versionConfigObb"] = mVersionConfigObb

            // 非龙珠渠道带上游戏json
            if (!mSdkFactory!!.isDragonBall(mActivity)) {
                // nativeUnzipJson selects between sending the packed json.gz bytes as Base64 and
                // letting ReadUtil build a per-file Base64 map.
                if (mSdkParams.nativeUnzipJson) {
                    val jsonStr = decodeJson()
                    json["jsonDecodeB64Map"] = jsonStr
                } else {
                    val jsonMap = ReadUtil.readJsonToBase64(mPreloadPath, mGameUrl)
                    json["jsonB64Map"] = jsonMap
                }
            }
            // 第三方验证信息
            json["thirdParams"] = mSdkFactory!!.getLoginCheckResult()

            if (getThirdChannel() != null) {
                json["thirdChannel"] = getThirdChannel()
            }

            if (mSdkParams.getClientParams() != null) {
                json["clientParams"] = mSdkParams.getClientParams().toString()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        mNativeAndroid!!.callExternalInterface("startGame", json.toString())
    }

    /**
     * Path is preloadPath followed by the URL's directory and "json.gz". The file bytes are Base64
     * encoded with line breaks (DEFAULT). On any exception the initial empty value is returned.
     */
    private fun decodeJson(): String {
        var jsonStr = ""
        try {

            val builder = StringBuilder()
            builder.append(mPreloadPath).append(ReadUtil.getFileDirByUrl(mGameUrl)).append("json.gz")
            jsonStr = Base64.encodeToString(ReadUtil.readBytesWithoutLn(File(builder.toString())), Base64.DEFAULT)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return jsonStr
    }

    /**
     * 启动Web游戏，传入需要参数
     */
    private fun startWebGame() {
        // Web counterpart of startNativeGame with fewer fields. The JSON is passed to the page's
        // global startGame function.
        val json = JSONObject()
        try {
            json["version"] = ReadUtil.getVersion(mActivity, mPreloadPath, mGameUrl)

            if (mVersionConfig != null) {
                json["versionConfig"] = mVersionConfig
            }

            // 第三方渠道验证信息
            json["thirdParams"] = mSdkFactory!!.getLoginCheckResult()

            if (getThirdChannel() != null) {
                json["thirdChannel"] = getThirdChannel()
            }

            // 国际化
            val language = mSdkFactory!!.getLanguage()
            json["language"] = language
            LoggerUtil.logVerbose(tag, "当前设置的语言版本(web)：$language")

            // 登陆验证服务
            val fullLoginServer = mSdkParams.fullLoginServer
            if (fullLoginServer != null) {
                json["loginServer"] = fullLoginServer
            }

            if (mSdkParams.getClientParams() != null) {
                json["clientParams"] = mSdkParams.getClientParams().toString()
            }
            runOnUiThread {
                // NO_WRAP keeps the Base64 on one line, and the Base64 alphabet has no quotes, so
                // the text can sit inside the single-quoted JS string literal.
                val base64 = Base64.encodeToString(json.toString().toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP)
                mGameWebView!!.evaluateJavascript("javascript:startGame('$base64')") { value: String? -> LoggerUtil.logVerbose(tag, "call js start game") }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 获取渠道名称
     */
    private fun getThirdChannel(): String? {
        // The game icon setting, when present, takes priority over the SDK channel name.
        return if (SdkParams.instance!!.getGameIcon() == null) mSdkFactory!!.sdkChannel else SdkParams.instance!!.getGameIcon()
    }

    /**
     * 获取设备屏幕尺寸
     */
    private fun getScreenSize(): JSONObject {
        // Needs the native runtime, so only the native start path calls it.
        val root = mNativeAndroid!!.rootFrameLayout
        val screenSize = JSONObject()
        try {
            // Normalises to a 720-wide design size. A 1080x1920 root gives 720*1920/1080 = 1280.
            // Integer division truncates, and a zero width throws, leaving the JSON empty.
            val height = 720 * root.height / root.width
            screenSize["width"] = 720
            screenSize["height"] = height
        } catch (e: Exception) {
            e.printStackTrace()
        }
        LoggerUtil.logVerbose(tag, "屏幕尺寸：$screenSize")
        return screenSize
    }

    /**
     * 重启游戏
     */
    fun restartGame() {
        runOnUiThread {
            LoggerUtil.logVerbose(tag, "重新启动游戏")

            val intent = Intent(mActivity, LaunchActivity::class.java)
            // CLEAR_TASK with NEW_TASK removes this Activity's task before LaunchActivity starts,
            // and the zero transition makes the relaunch happen without animation.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
            overridePendingTransition(0, 0)
            mActivity.finish()
        }
    }

    // 生命周期

    override fun onStart() {
        super.onStart()
        mSdkFactory?.sdkLifeCycle?.start()
    }

    override fun onResume() {
        super.onResume()
        mSdkFactory?.sdkLifeCycle?.resume()
    }

    override fun onPause() {
        super.onPause()
        mSdkFactory?.sdkLifeCycle?.pause()
    }

    override fun onStop() {
        super.onStop()
        mSdkFactory?.sdkLifeCycle?.stop()
    }

    override fun onRestart() {
        super.onRestart()
        mSdkFactory?.sdkLifeCycle?.restart()
    }


    /**
     * Restored state is not reused; the whole game is relaunched from LaunchActivity instead.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // 恢复状态时重启游戏
        restartGame()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.e(tag, "onActivityResult")
        // Forwarded to the SDK before the framework call.
        mSdkFactory?.sdkLifeCycle?.activityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        mSdkFactory?.sdkLifeCycle?.requestPermissionResult(requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
        super.onDestroy()
        mSdkFactory?.sdkLifeCycle?.destroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Asserts that the new intent is non-null before forwarding it.
        mSdkFactory?.sdkLifeCycle?.newIntent(intent!!)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        mSdkFactory?.sdkLifeCycle?.configurationChanged(newConfig)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mSdkFactory?.sdkLifeCycle?.saveInstanceState(outState)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        mSdkFactory?.sdkLifeCycle?.windowFocusChanged(hasFocus)
    }

    override fun attachBaseContext(newBase: Context?) {
        // When the factory exists, the SDK attaches the context in place of the framework's own
        // attach. Otherwise the normal super call is made.
        if (mSdkFactory != null) {
            mSdkFactory!!.sdkLifeCycle.attachBaseContext(newBase!!)
        } else {
            super.attachBaseContext(newBase)
        }
    }

    /**
     * Replaces the default back behaviour with a confirmation dialog that cannot be dismissed by
     * tapping outside it. OK ends the whole process, and Cancel only closes the dialog.
     */
    override fun onBackPressed() {
        mActivity.runOnUiThread {
            val dialog = android.app.AlertDialog.Builder(mActivity)
            dialog.setTitle(R.string.alert)
            dialog.setMessage(resources.getString(R.string.confirm_quit_game))
            dialog.setIcon(android.R.drawable.ic_dialog_info)
            dialog.setCancelable(false)
            dialog.setPositiveButton(R.string.ok) { dialog, which -> exitProcess(0) }
            dialog.setNegativeButton(R.string.cancel) { dialogInterface, which -> dialogInterface.dismiss() }
            dialog.show()
        }
    }


    /**
     * WebView bridge with a subset of the native interfaces: view change, language, refresh,
     * start, payment, like, contact, report and open URL. Each method forwards to startGameNotice,
     * passing "" where the page sends no argument.
     */
    class AndroidToJs(private var mActivity: MainActivity) {
        /** 更改布局 */
        @JavascriptInterface
        fun changeView() {
            mActivity.startGameNotice(GameNoticeType.CHANGE_VIEW, "changeView", "")
        }

        /** 切换国际化语言 */
        @JavascriptInterface
        fun changeLanguage(message: String) {
            mActivity.startGameNotice(GameNoticeType.CHANGE_LANGUAGE, "changeLanguage", message)
        }

        /** 重启游戏 */
        @JavascriptInterface
        fun refresh() {
            mActivity.startGameNotice(GameNoticeType.REFRESH, "refresh", "")
        }

        /** 开始游戏 */
        @JavascriptInterface
        fun startGame() {
            mActivity.startGameNotice(GameNoticeType.START_GAME, "startGame", "")
        }

        /** 游戏内充值 */
        @JavascriptInterface
        fun pei(message: String) {
            mActivity.startGameNotice(GameNoticeType.PEI, "pei", message)
        }

        /** 游戏内点赞 */
        @JavascriptInterface
        fun giveLike(message: String) {
            mActivity.startGameNotice(GameNoticeType.GIVE_LIKE, "giveLike", message)
        }

        /** 联系我们界面 */
        @JavascriptInterface
        fun contact() {
            mActivity.startGameNotice(GameNoticeType.CONTACT, "contact", "")
        }

        /** js向第三方上报 */
        @JavascriptInterface
        fun report2Third(message: String) {
            mActivity.startGameNotice(GameNoticeType.REPORT_TO_THIRD, "report2Third", message)
        }

        /** 打开外链 */
        @JavascriptInterface
        fun openURL(message: String) {
            mActivity.startGameNotice(GameNoticeType.OPEN_URL, "openURL", message)
        }
    }
}
