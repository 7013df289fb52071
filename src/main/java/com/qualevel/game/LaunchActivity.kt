/*
 * Runs the game's startup sequence: it shows a notice, asks for permissions, downloads and applies
 * remote settings, reads the bundled version files and then picks which game build to start.
 * Control moves from the UI thread to a background thread started by the permission callbacks.
 * `initData` then runs `readServerCfgFile` and `readLocalCfgFile` in that order, and `startApp`
 * goes last. All values read from the server are written into the shared `SdkParams` singleton,
 * which later steps read to pick a mode, check for upgrades and find files. Any fatal problem ends
 * in a dialog whose button exits the process.
 */
package com.qualevel.game

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.qualevel.game.sdk.SdkFactory
import com.qualevel.game.sdk.SdkLaunch
import com.qualevel.game.sdk.SdkParams
import com.qualevel.game.sdk.SdkUtils
import com.qualevel.game.utils.DecodeUtil
import com.qualevel.game.utils.GameUpdateUtil
import com.qualevel.game.utils.IPUtil
import com.qualevel.game.utils.LoggerUtil
import com.qualevel.game.utils.ObbUtil
import com.qualevel.game.utils.PermissionRequestUtil
import com.qualevel.game.utils.ReadUtil
import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.Properties
import java.util.Timer
import java.util.TimerTask

class LaunchActivity : AppCompatActivity() {
    private val tag: String = "LaunchActivity"

    /**
     * Set to `this` in `onCreate`; being `lateinit`, touching it from any method before `onCreate`
     * throws.
     */
    lateinit var mActivity: Activity
    /**
     * Holds the text of game/infoinfo.bin once `readLocalCfgFile` has read it; `startTsGame` and
     * `startRealGame` use `!!` on it, so they depend on that read having succeeded.
     */
    private var info: String? = null
    private var permissionRequestCode = 0
    private var versionConfig: JSONObject? = null
    private var versionConfigObb: JSONObject? = null
    private lateinit var mSdkParams: SdkParams
    /**
     * Filled in `initData` from the UTF-8 bytes of `mBinXorKey`, and used by `readFromUrl` to XOR
     * downloaded settings, so `initData` must run before any download.
     */
    private lateinit var binKeyData: ByteArray

    private val permissionCommon = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    private val permissionJiuWan = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_PHONE_STATE)

    // 预下载路径
    private var mPreloadPath = "/game/"

    // 读取配置文件的xor key
    private var mBinXorKey = "your-xor-key"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.launch_new)

        // Keeps the screen awake while the long loading and decoding steps run.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        mActivity = this

        // `initSdkName` must run before `readServerCfgFile`, which builds asset names and URLs
        // from `SdkFactory.sdkName`; the `!!` throws if the `SdkParams` singleton was never
        // created.
        SdkLaunch.onLaunchCreate(mActivity)
        SdkFactory.initSdkName()
        mSdkParams = SdkParams.instance!!

        val copyRight = "jiuwan"
        if (copyRight == "jiuwan") {
            // Shows the health notice for one second. The timer callback runs on the timer thread,
            // so it hides the notice through `runOnUiThread`, calls `requestPermission` from that
            // same thread and cancels the timer so the task runs once.
            val healthNotice = findViewById<RelativeLayout>(R.id.health_notice_rel)
            healthNotice.visibility = View.VISIBLE
            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    runOnUiThread { healthNotice.visibility = View.GONE }
                    requestPermission()
                    timer.cancel()
                }
            }, 1000)
        } else {
            requestPermission()
        }
    }

    /**
     * The listener is registered before the check, so the result forwarded by
     * `onRequestPermissionsResult` reaches it. Both callbacks, and the already-granted path, start
     * `initData` on a new thread whether or not permission was granted.
     */
    fun requestPermission() {
        PermissionRequestUtil.instance.setPermissionRequestListener(object :
            PermissionRequestUtil.PermissionRequestListener {
            override fun onPermissionResult(requestCode: Int, isAllow: Boolean) {
                // 处理权限请求回调
                Thread(::initData).start()
            }

            override fun onPermissionRequestSuccess() {
                // 处理权限请求成功回调
                Thread(::initData).start()
            }

        })
        val isDone =
            PermissionRequestUtil.instance.checkNotAllowPermission(mActivity, permissionJiuWan, permissionRequestCode)
        if (isDone) {
            Thread(::initData).start()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the system result to `PermissionRequestUtil`, which calls the listener registered
        // in `requestPermission`.
        PermissionRequestUtil.instance.solvePermissionRequestResult(requestCode, grantResults)
    }

    /**
     * Runs on a background thread because the steps after it do network and file work; UI updates
     * go through `setTipsMsg` and `runOnUiThread`.
     */
    fun initData() {
        val tips = mActivity.resources.getString(R.string.read_cfg)
        setTipsMsg(tips)

        binKeyData = mBinXorKey.toByteArray(charset = StandardCharsets.UTF_8)

        val androidPrePath = mActivity.applicationContext.getExternalFilesDir("")?.absolutePath
        mPreloadPath = androidPrePath + mPreloadPath

        // Server settings are read first so that `SdkParams` is filled before the local step reads
        // `realUrl`. A false result still loads the local files but stops `readLocalCfgFile` from
        // calling `startApp`.
        readLocalCfgFile(readServerCfgFile())
    }

    // false when an alert or an upgrade dialog stops loading here
    private fun readServerCfgFile(): Boolean {
        // Any exception, such as a missing asset, bad Base64 or a non-numeric build string in
        // `toFloat`, is only printed and the method returns true, so loading goes on.
        try {
            val props = Properties()
            // For an SDK name "abc" the asset is config_abc.properties; with an empty name it
            // falls back to config.properties.
            val files: MutableList<String> = ArrayList()
            if (SdkFactory.sdkName.isNotEmpty()) {
                files.add(String.format("config_%s.properties", SdkFactory.sdkName))
            } else {
                files.add("config.properties")
            }

            val urls: MutableList<String> = mutableListOf()
            for (file in files) {
                mActivity.assets.open(file).use { props.load(it) }

                // Reads EntryPoint1 to EntryPoint3 in order and skips keys that are missing or
                // empty.
                for (i in 1..3) {
                    val tmpUrl = props.getProperty("EntryPoint$i")
                    if (tmpUrl != null && tmpUrl != "") {
                        urls.add(tmpUrl)
                    }
                }
            }

            // Each entry point is Base64 text for a base URL. Every base URL gets up to three
            // downloads, all writing into the same `SdkParams`, so a later download overwrites the
            // keys it contains.
            for (configUrl in urls) {
                val serverUrl = String(Base64.decode(configUrl.toByteArray(), Base64.DEFAULT), StandardCharsets.UTF_8)
                LoggerUtil.logVerbose(tag, "客户端配置文件服务器地址: $serverUrl")

                // 渠道配置地址
                var url = String.format(Locale.ENGLISH, "%s/setting_%s_Android.bin?rnd=%f",
                    serverUrl, SdkFactory.sdkName, Math.random())
                // The `rnd` value from `Math.random()`, such as rnd=0.482913, makes each request
                // URL different.
                val isOk: Boolean = readFromUrl(url, 10)

                // 子渠道配置地址
                val subChannel = SdkUtils.getSubChannel(mActivity)
                var isSubOk = true
                // With no sub-channel, `isSubOk` stays true and only two downloads are made.
                if (subChannel != null) {
                    url = String.format(Locale.ENGLISH, "%s/setting_%s_%s_Android.bin?rnd=%f",
                        serverUrl, SdkFactory.sdkName, subChannel, Math.random())
                    isSubOk = readFromUrl(url, 10)
                }

                // 包名配置地址
                val packageName = mActivity.application.packageName.replace(".", "_")
                url = String.format(Locale.ENGLISH, "%s/%s.bin?rnd=%f",
                    serverUrl, packageName, Math.random())
                val isPackageOk = readFromUrl(url, 3)

                // `readFromUrl` returns true when nothing was downloaded, so only a download that
                // fails to parse gets here. The loading layout is shown and the unknown-error
                // dialog exits the app.
                if (!isOk || !isSubOk || !isPackageOk) {
                    runOnUiThread {
                        val loadingRel = findViewById<LinearLayout>(R.id.loadingRel)
                        loadingRel.visibility = View.VISIBLE
                    }
                    systemAlert(mActivity.getString(R.string.unknown_error))
                    return false
                }
            }

            // 强制升级
            if (mSdkParams.getForceBuild() != null) {
                // The build string is parsed as a float and compared with the installed version
                // code. For example, "105" gives 105.0, which is greater than 104, so the forced
                // dialog is shown and startup stops.
                val forceBuild = mSdkParams.getForceBuild()!!.toFloat()
                val currentBuild = GameUpdateUtil.getVersionCode(mActivity)
                if (forceBuild > currentBuild) {
                    forceAlert(true)
                    return false
                }
            }

            // 普通升级
            if (mSdkParams.getForceUrl() != null) {
                // The optional upgrade is checked only when a force URL is set, because the
                // dialog's OK button opens that URL.
                val noForceBuild = mSdkParams.getNoForceBuild()!!.toFloat()
                val currentBuild = GameUpdateUtil.getVersionCode(mActivity)
                if (noForceBuild > currentBuild) {
                    forceAlert(false)
                    return false
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return true
    }

    private fun readLocalCfgFile(goOn: Boolean) {
        // 初始化Obb工具类
        val savePath = mPreloadPath + DecodeUtil.getFileDirByUrl(mSdkParams.realUrl)
        // Save path = preload path + a directory derived from `realUrl`; the progress bar and
        // message view are passed so `ObbUtil` can report its own progress.
        ObbUtil.instance.init(savePath, mActivity,
            findViewById(R.id.progressBar),
            findViewById(R.id.loadingMsgTv),
            SdkFactory.sdkName)

        // infoinfo.bin 中的文件名以|分隔
        val myInput: InputStream = mActivity.assets.open("game/infoinfo.bin")
        // A null read shows a dialog that only offers quitting, and nothing else is loaded.
        info = ReadUtil.readTxtWithoutLn(myInput)
        if (info == null) {
            systemAlert("info file not found")
            return
        }

        versionConfig = ReadUtil.getVersionConfigToJsonObject(mActivity, "vvcc.bin")
        LoggerUtil.logVerbose(tag, "本地配置文件vc、vc_ts读取结束")

        // vc_obb is read only when an OBB file exists; otherwise `versionConfigObb` stays null and
        // the single-config overload is used.
        if (ObbUtil.instance.hasObbFile()) {
            versionConfigObb = ReadUtil.getVersionConfigToJsonObject(mActivity, "vc_obb")
            LoggerUtil.logVerbose(tag, "本地配置文件vc_obb读取结束：$versionConfigObb")
        }

        // 版本配置读取成功才继续
        if (versionConfig != null) {
            if (versionConfigObb == null) {
                GameUpdateUtil.initData(mActivity, mPreloadPath,
                    findViewById(R.id.progressBar),
                    findViewById(R.id.loadingMsgTv),
                    versionConfig!!)
            } else {
                GameUpdateUtil.initData(mActivity, mPreloadPath,
                    findViewById(R.id.progressBar),
                    findViewById(R.id.loadingMsgTv),
                    versionConfig!!,
                    versionConfigObb!!)
            }


            // When `goOn` is false, an alert or upgrade dialog already owns the flow; the cancel
            // button of a non-forced upgrade calls `startApp` itself.
            if (goOn) startApp()
        } else {
            systemAlert(resources.getString(R.string.read_version_config_error))
        }
    }

    /**
     * Runs off the UI thread, whether from `initData` or from the upgrade dialog's cancel thread,
     * because `isFilterNetworkIp` makes a network request. The log line calls it too, so in the
     * default branch the lookup runs twice.
     */
    fun startApp() {
        LoggerUtil.logVerbose(tag, "CurrentMode: ${mSdkParams.getTestMode()}")
        LoggerUtil.logVerbose(tag, "IsFilterIP: ${isFilterNetworkIp()}")

        // Modes: 3 opens the main screen, 4 decodes the first bin and opens the main screen, 0
        // reports a network problem, and any other value chooses a build by the device's public
        // IP.
        when (mSdkParams.getTestMode()) {
            // 可以直接进入Main界面
            3 -> {
                enterMainActivity()
            }
            // 直接进入ts服
            4 -> {
                startTsGame()
            }
            // 提示检查网络
            0 -> {
                systemAlert(mActivity.getString(R.string.check_network))
            }
            // 正式环境
            else -> {
                if (isFilterNetworkIp()) {
                    startTsGame()
                } else {
                    startRealGame()
                }
            }
        }
    }

    private fun startTsGame() {
        var tips = mActivity.resources.getString(R.string.decompressing)
        setTipsMsg(tips)

        // For info "a.bin|b.bin" this path decodes a.bin and `startRealGame` decodes b.bin;
        // without a "|" both use the whole string, since `split` then returns one element.
        val binFileName = info!!.split("|")[0]
        // The last argument is true on this path and false in `startRealGame`; that flag is the
        // only difference in how the bin is decoded.
        DecodeUtil.decodeBinFile(mActivity, mPreloadPath, binFileName, true)

        enterMainActivity()
    }

    private fun startRealGame() {
        var tips = mActivity.resources.getString(R.string.decompressing)
        setTipsMsg(tips)

        val binFileName = if (info!!.contains("|")) info!!.split("|")[1] else info!!
        DecodeUtil.decodeBinFile(mActivity, mPreloadPath, binFileName, false)

        tips = mActivity.resources.getString(R.string.check_update)
        setTipsMsg(tips)
        // Unlike `startTsGame`, this path does not open `MainActivity` here; it hands control to
        // `GameUpdateUtil` after decoding.
        GameUpdateUtil.updateGame()
    }

    /**
     * Can be called from any thread because the view lookup and text change are posted to the UI
     * thread.
     */
    private fun setTipsMsg(msg: String) {
        mActivity.runOnUiThread {
            val loadingMsgTv = findViewById<TextView>(R.id.loadingMsgTv)
            loadingMsgTv.text = msg
        }
    }

    /**
     * True when the public IP equals `blackWhiteL` exactly, or starts with any "|"-separated
     * segment. For example, segments "10.0.|192.168.1." match IP 192.168.1.7. Empty segments are
     * skipped because every string starts with "".
     */
    private fun isFilterNetworkIp(): Boolean {
        val blackWhiteL = mSdkParams.getBlackWhiteL()
        val blackWhiteLNetSegment = mSdkParams.getBlackWhiteLNetSegment()
        val currentNetIpUrl = mSdkParams.getCurrentNetIpUrl()
        val currentIp = IPUtil.getOutSiteNetIp(currentNetIpUrl)
        LoggerUtil.logVerbose(tag, "当前网络IP: $currentIp")

        if (blackWhiteL != null) {
            if (blackWhiteL == currentIp) {
                return true
            }
        }

        if (blackWhiteLNetSegment != null) {
            val ipList = blackWhiteLNetSegment.split("|").toTypedArray()
            for (ip in ipList) {
                if (ip.isNotEmpty() && currentIp.startsWith(ip)) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * CLEAR_TASK with NEW_TASK removes this launcher from the back stack. The final preload path
     * goes along as an extra, and the transition has no animation.
     */
    private fun enterMainActivity() {
        mActivity.runOnUiThread {
            val intent = Intent(mActivity, MainActivity::class.java)
            intent.apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                putExtra("preloadPath", mPreloadPath)
            }
            mActivity.startActivity(intent)
            mActivity.overridePendingTransition(0, 0)
            mActivity.finish()
        }
    }

    private fun readFromUrl(url: String, tryTimes: Int): Boolean {
        LoggerUtil.logVerbose(tag, "配置文件Url: $url")

        // A null download counts as success and leaves `SdkParams` unchanged; only XOR decoding or
        // JSON parsing errors return false.
        val configData = ReadUtil.getByteWithUrl(url, tryTimes) ?: return true

        try {
            // The downloaded bytes are XORed with `binKeyData` and read as UTF-8 JSON.
            val serverConfig = JSON.parseObject(String(ReadUtil.xor(configData, binKeyData), StandardCharsets.UTF_8))
            val curBuildFloor = GameUpdateUtil.getVersionCode(mActivity)
            // For version code 105 the key is "Android105". A per-build value takes priority over
            // the general testMode.
            val androidCurBuildFloor = String.format(Locale.ENGLISH, "Android%d", curBuildFloor)

            if (serverConfig.containsKey(androidCurBuildFloor)) {
                mSdkParams.setTestMode(serverConfig.getIntValue(androidCurBuildFloor))
            } else if (serverConfig.containsKey("testMode")) {
                mSdkParams.setTestMode(serverConfig.getIntValue("testMode"))
            }

            // Each key is copied only when present, so keys missing from this file keep values set
            // by an earlier download.
            if (serverConfig.containsKey("webVer")) {
                mSdkParams.setWebVer(serverConfig.getIntValue("webVer"))
            }

            if (serverConfig.containsKey("nativeRender")) {
                mSdkParams.nativeRender = serverConfig.getIntValue("nativeRender")
            }

            if (serverConfig.containsKey("url")) {
                mSdkParams.setUrl(serverConfig.getString("url"))
            }

            if (serverConfig.containsKey("webUrl")) {
                mSdkParams.setWebUrl(serverConfig.getString("webUrl"))
            }

            if (serverConfig.containsKey("tsUrl")) {
                mSdkParams.setTsUrl(serverConfig.getString("tsUrl"))
            }

            if (serverConfig.containsKey("tsWebUrl")) {
                mSdkParams.setTsWebUrl(serverConfig.getString("tsWebUrl"))
            }

            if (serverConfig.containsKey("update")) {
                mSdkParams.setUpdate(serverConfig.getString("update"))
            }

            if (serverConfig.containsKey("forceBuild")) {
                mSdkParams.setForceBuild(serverConfig.getString("forceBuild"))
            }

            if (serverConfig.containsKey("noForceBuild")) {
                mSdkParams.setNoForceBuild(serverConfig.getString("noForceBuild"))
            }

            if (serverConfig.containsKey("forceUrl")) {
                mSdkParams.setForceUrl(serverConfig.getString("forceUrl"))
            }

            if (serverConfig.containsKey("checkTime")) {
                mSdkParams.checkTime = serverConfig.getIntValue("checkTime")
            }

            if (serverConfig.containsKey("tsLoginServer")) {
                mSdkParams.setTsLoginServer(serverConfig.getString("tsLoginServer"))
            }

            if (serverConfig.containsKey("loginServer")) {
                mSdkParams.setLoginServer(serverConfig.getString("loginServer"))
            }

            if (serverConfig.containsKey("loginKey")) {
                mSdkParams.setLoginKey(serverConfig.getString("loginKey"))
            }

            if (serverConfig.containsKey("loginPort")) {
                mSdkParams.setLoginPort(serverConfig.getIntValue("loginPort"))
            }

            if (serverConfig.containsKey("loginWebPort")) {
                mSdkParams.setLoginWebPort(serverConfig.getIntValue("loginWebPort"))
            }

            if (serverConfig.containsKey("productPrefix")) {
                mSdkParams.setProductPrefix(serverConfig.getString("productPrefix"))
            }

            if (serverConfig.containsKey("productIdMap")) {
                mSdkParams.setProductIdMap(serverConfig.getJSONObject("productIdMap"))
            }

            if (serverConfig.containsKey("gameIcon")) {
                mSdkParams.setGameIcon(serverConfig.getString("gameIcon"))
            }

            if (serverConfig.containsKey("extra")) {
                mSdkParams.setExtra(serverConfig.getJSONObject("extra"))
            }

            if (serverConfig.containsKey("clientParams")) {
                mSdkParams.setClientParams(serverConfig.getJSONObject("clientParams"))
            }

            if (serverConfig.containsKey("peiUrl")) {
                mSdkParams.setPeiUrl(serverConfig.getString("peiUrl"))
            }

            if (serverConfig.containsKey("wpei")) {
                // JSON key wpei is stored as `webPei`, and wpeiurl below as the web pei URL.
                mSdkParams.webPei = serverConfig.getBoolean("wpei")
            }

            if (serverConfig.containsKey("wpeiurl")) {
                mSdkParams.setWebPeiUrl(serverConfig.getString("wpeiurl"))
            }

            if (serverConfig.containsKey("blackWhiteL")) {
                mSdkParams.setBlackWhiteL(serverConfig.getString("blackWhiteL"))
            }

            if (serverConfig.containsKey("blackWhiteLNetSegment")) {
                mSdkParams.setBlackWhiteLNetSegment(serverConfig.getString("blackWhiteLNetSegment"))
            }

            if (serverConfig.containsKey("currentNetIpUrl")) {
                mSdkParams.setCurrentNetIpUrl(serverConfig.getString("currentNetIpUrl"))
            }

            if (serverConfig.containsKey("unityGameSdkLogin")) {
                mSdkParams.isUnityGameSdkLogin = serverConfig.getBoolean("unityGameSdkLogin")
            }

            if (serverConfig.containsKey("checkGoogleTicketUrl")) {
                mSdkParams.setCheckGoogleTicketUrl(serverConfig.getString("checkGoogleTicketUrl"))
            }

            if (serverConfig.containsKey("gameLanguage")) {
                mSdkParams.setGameLanguage(serverConfig.getString("gameLanguage"))
            }

            if (serverConfig.containsKey("nativeUnzipJson")) {
                mSdkParams.nativeUnzipJson = serverConfig.getBoolean("nativeUnzipJson")
            }

        } catch (e: Exception) {
            e.printStackTrace()
            LoggerUtil.logError(tag, "解析服务器配置文件错误")
            return false
        }

        return true
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Forwards new intents to the SDK launcher, which also received `onCreate`.
        SdkLaunch.onNewIntent(intent)
    }

    override fun onBackPressed() {
        // Back never closes this screen directly; it asks first and quits the whole process on OK.
        showExitAlertDialog()
    }

    override fun onStart() {
        super.onStart()
        LoggerUtil.logVerbose(tag, "onStart")
    }

    override fun onResume() {
        super.onResume()
        LoggerUtil.logVerbose(tag, "onResume")
    }

    override fun onPause() {
        super.onPause()
        LoggerUtil.logVerbose(tag, "onPause")
    }

    override fun onStop() {
        super.onStop()
        LoggerUtil.logVerbose(tag, "onStop")
    }

    override fun onDestroy() {
        super.onDestroy()
        LoggerUtil.logVerbose(tag, "onDestroy")
    }

    /**
     * Cancel only dismisses the dialog; OK calls `System.exit(0)`, ending the process rather than
     * finishing the activity.
     */
    private fun showExitAlertDialog() {
        mActivity.runOnUiThread {
            val builder = AlertDialog.Builder(mActivity)
            builder.apply {
                setTitle(R.string.alert)
                setMessage(R.string.quit_game)
                setCancelable(false)
                setIcon(android.R.drawable.ic_dialog_info)
                setPositiveButton(R.string.ok) { _, _ -> System.exit(0) }
                setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
            }
            builder.show()
        }
    }

    /**
     * Cannot be cancelled and its only button exits the process, so every error reported through
     * it ends the app.
     */
    private fun systemAlert(msg: String) {
        mActivity.runOnUiThread {
            val builder = AlertDialog.Builder(mActivity)
            builder.apply {
                setTitle(R.string.alert)
                setMessage(msg)
                setIcon(android.R.drawable.ic_dialog_info)
                setCancelable(false)
                setNegativeButton(R.string.quit_game) { _, _ ->
                    System.exit(0)
                }
            }
            builder.show()
        }
    }

    /**
     * OK opens the force URL in an ACTION_VIEW intent and exits. For a non-forced upgrade, cancel
     * restarts `startApp` on a new thread, since `startApp` does blocking work that must stay off
     * the UI thread.
     */
    private fun forceAlert(isForce: Boolean) {
        mActivity.runOnUiThread {
            val builder = AlertDialog.Builder(mActivity)
            builder.apply {
                setTitle(R.string.alert)
                setMessage(R.string.upgrade_force)
                setIcon(android.R.drawable.ic_dialog_info)
                setCancelable(false)
                setPositiveButton(R.string.ok) { _, _ ->
                    val uri = Uri.parse(SdkParams.instance!!.getForceUrl())
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    mActivity.startActivity(intent)
                    System.exit(0)
                }
                if (!isForce) {
                    setNegativeButton(R.string.cancel) { _, _ ->
                        Thread(::startApp).start()
                    }
                }
            }
            builder.show()
        }
    }
}
