/*
 * Gives each Robolectric test a local game server on a fixed loopback port, serving files from a
 * temporary folder. settings builds the JSON, serve writes it XOR-encoded with default version
 * files and starts the server, and launchToMain follows LaunchActivity's started intent into
 * MainActivity. waitFor pumps the main looper until a condition holds. After each test the server
 * stops and static state is cleared, so each test starts fresh.
 */
package com.qualevel.game

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.os.Looper
import com.alibaba.fastjson.JSON
import com.jiuwangame.clustersdk.ClusterSdk
import com.qualevel.game.sdk.SdkFactory
import com.qualevel.game.sdk.SdkParams
import com.qualevel.game.utils.ObbUtil
import com.qualevel.game.utils.PermissionRequestUtil
import com.qualevel.game.utils.ReadUtil
import org.egret.egretnativeandroid.EgretNativeAndroid
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import server.GameServer
import java.io.File
import java.nio.file.Files

/** Runs the app against the game-server stand-in on the port that config_TL.properties names. */
@RunWith(RobolectricTestRunner::class)
abstract class GameTestBase {
    companion object {
        /**
         * The port is fixed so that the URLs in settings and the running server agree; two runs at
         * the same time on one machine would compete for it.
         */
        const val PORT = 28431
        const val HOST = "http://127.0.0.1:$PORT"
        const val GAME_URL = "$HOST/game/index.html"
        // LaunchActivity's key for the settings files
        const val XOR_KEY = "your-xor-key"
    }

    val app: Application get() = RuntimeEnvironment.getApplication()
    val serverDir: File = Files.createTempDirectory("server").toFile()
    private var server: GameServer? = null

    /** Settings that reach the real game through the login check; pairs override or add keys. */
    fun settings(vararg pairs: Pair<String, Any?>): String = JSON.toJSONString(
        mapOf("testMode" to 1, "url" to GAME_URL, "update" to "$HOST/update", "loginServer" to "http://127.0.0.1",
            "loginWebPort" to PORT, "loginKey" to "key1", "currentNetIpUrl" to "$HOST/ip") + pairs)

    fun write(path: String, content: Any) {
        val file = File(serverDir, path)
        // mkdirs creates the folders for nested paths such as update/base.version. ByteArray
        // content is written raw and anything else as the bytes of its toString.
        file.parentFile.mkdirs()
        file.writeBytes(if (content is ByteArray) content else content.toString().toByteArray())
    }

    /** Starts the server with these settings as setting_TL_Android.bin, the given files and no update. */
    fun serve(settings: String, vararg files: Pair<String, Any>) {
        // The settings are XORed with XOR_KEY, so the app must read them back with the same key.
        // The default version files of 1 are written before the test's own files, so a test that
        // passes update/base.version replaces the default.
        write("setting_TL_Android.bin", ReadUtil.xor(settings.toByteArray(), XOR_KEY.toByteArray()))
        write("update/base.version", "1")
        write("update/resource.version", "1")
        files.forEach { write(it.first, it.second) }
        server = GameServer(serverDir, PORT).start()
    }

    fun launch(grant: Boolean = true): ActivityController<LaunchActivity> {
        // Granting the permissions up front skips the runtime request; with grant false the test
        // sees the request itself.
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
        return Robolectric.buildActivity(LaunchActivity::class.java).setup()
    }

    fun waitFor(what: String, condition: () -> Boolean) {
        // Gives up after 20 seconds. Each round first idles the main looper so that posted
        // callbacks run before the condition is checked, then sleeps 10 ms so background threads
        // can progress.
        val end = System.currentTimeMillis() + 20000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    fun startedActivity(): Intent {
        var intent: Intent? = null
        // nextStartedActivity removes the intent it returns from the queue, so the intent is kept
        // in a local instead of being read a second time.
        waitFor("an activity to start") { intent = shadowOf(app).nextStartedActivity; intent != null }
        return intent!!
    }

    fun alert(): AlertDialog {
        // An alert counts only once it is showing, not as soon as it has been created.
        waitFor("an alert") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    fun alertMessage(): String = shadowOf(alert()).message.toString()

    /** Serves these settings, runs LaunchActivity to its end and starts the MainActivity it asks for. */
    fun launchToMain(settings: String, vararg files: Pair<String, Any>): ActivityController<MainActivity> {
        serve(settings, *files)
        launch()
        val intent = startedActivity()
        check(intent.component!!.className == MainActivity::class.java.name) { "started $intent" }
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    @After
    fun resetProcessState() {
        server?.stop()
        // Clears each class's static mInstance by reflection, then resets the SDK name, ClusterSdk
        // and the current engine. This stops the next test from seeing singletons built by this
        // one. All three classes must keep that field name.
        for (singleton in listOf(SdkParams::class.java, ObbUtil::class.java, PermissionRequestUtil::class.java)) {
            singleton.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        }
        SdkFactory.sdkName = ""
        ClusterSdk.reset()
        EgretNativeAndroid.current = null
    }
}
