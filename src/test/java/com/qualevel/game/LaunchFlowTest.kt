/*
 * Runs LaunchActivity end to end against the local server and checks each outcome: permission
 * handling, settings parsed into SdkParams, forced and optional upgrade dialogs, which folder is
 * unpacked in each mode, base and patch downloads with their failure alerts, obb decoding, and
 * reads of chunked HTTP bodies. Each test serves its settings and files, launches, then waits for
 * a started intent or an alert. The helpers build zips and find the preload and game folders that
 * the assertions inspect.
 */
package com.qualevel.game

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import com.jiuwangame.clustersdk.ClusterSdk
import com.qualevel.game.sdk.SdkParams
import com.qualevel.game.utils.DecodeUtil
import com.qualevel.game.utils.ObbUtil
import com.qualevel.game.utils.ReadUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.concurrent.thread

class LaunchFlowTest : GameTestBase() {
    private fun text(id: Int) = app.getString(id)

    /**
     * Builds an in-memory zip with one entry per pair, used for base, patch and obb payloads. use
     * closes the ZipOutputStream before the bytes are taken, which writes the zip's central
     * directory.
     */
    private fun zip(vararg entries: Pair<String, String>): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            entries.forEach { zip.putNextEntry(ZipEntry(it.first)); zip.write(it.second.toByteArray()) }
        }
        return bytes.toByteArray()
    }

    // poorly compressible content: half of its zip ends inside the entry
    private val numbers = (1..3000).joinToString(",") { "${it * 7919 % 10007}" }

    /**
     * The app's external files folder plus game/; TS mode unpacks here, and preloadPath names this
     * folder.
     */
    private fun preload() = File(app.getExternalFilesDir("")!!.absolutePath + "/game/")

    // the folder that the game at GAME_URL unpacks and updates into
    private fun realGameDir() = File(preload(), "http/127.0.0.1#0A$PORT/game/")

    @Test
    fun appStartRegistersActivityLifeCycleAndInitialisesClusterSdk() {
        // Reads the Application's private callback list by reflection, because the platform offers
        // no public getter for it.
        val callbacks: List<Any> = ReflectionHelpers.getField(app, "mActivityLifecycleCallbacks")
        assertTrue(callbacks.any { it is ActivityLifeCycle })
        assertEquals("YOUR_APP_KEY", ClusterSdk.appKey)
    }

    @Test
    fun launchScreenShowsHealthNoticeAsksPermissionsAndGoesOnWhenRefused() {
        // With grant false the permissions are not granted beforehand, so LaunchActivity has to
        // ask for them after showing the health notice.
        val activity = launch(grant = false).get()
        val notice = activity.findViewById<View>(R.id.health_notice_rel)
        assertEquals(View.VISIBLE, notice.visibility)
        // The notice is expected to hide once the request is made, so its visibility is checked on
        // both sides of this wait.
        waitFor("the permission request") { shadowOf(activity).lastRequestedPermission != null }
        assertEquals(View.GONE, notice.visibility)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE), request.requestedPermissions.toList())
        // Both permissions are refused and the flow still goes on; no server was started, so the
        // network alert is expected next.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        // no settings server: test mode stays 0
        assertEquals(text(R.string.check_network), alertMessage())
    }

    @Test
    fun remoteSettingsFillSdkParams() {
        // Sets nearly every field the app reads. The second file's name is the application id with
        // dots turned into underscores plus .bin, XORed with the same key, and its gameLanguage of
        // kr is what getGameLanguage returns below.
        serve(settings("Android1" to 3, "testMode" to 2, "webVer" to 20, "tsUrl" to "$HOST/ts/index.html",
            "loginPort" to 8001, "tsLoginServer" to "http://ts", "productPrefix" to "p.", "productIdMap" to mapOf("a" to 1),
            "gameIcon" to "icon", "extra" to mapOf("x" to true), "clientParams" to mapOf("supportLang" to listOf<Any>()),
            "wpei" to true, "wpeiurl" to "$HOST/pei", "checkTime" to 60, "unityGameSdkLogin" to true, "nativeUnzipJson" to true),
            BuildConfig.APPLICATION_ID.replace(".", "_") + ".bin" to ReadUtil.xor("{\"gameLanguage\":\"kr\",\"forceBuild\":\"1\"}".toByteArray(), XOR_KEY.toByteArray()))
        launch()
        // Android<versionCode> wins over testMode; mode 3 goes to MainActivity at once
        assertEquals(MainActivity::class.java.name, startedActivity().component!!.className)
        val params = SdkParams.instance!!
        assertEquals(3, params.getTestMode())
        assertEquals(GAME_URL, params.realUrl)
        assertEquals("$HOST/update", params.getUpdate())
        // fullLoginServer joins loginServer with loginPort 8001, while loginCheckServer uses
        // loginWebPort, which is the server's own port.
        assertEquals("http://127.0.0.1:8001", params.fullLoginServer)
        assertEquals("http://127.0.0.1:$PORT", params.loginCheckServer)
        assertEquals("p.", params.getProductPrefix())
        assertEquals(1, params.getProductIdMap()!!.getIntValue("a"))
        assertEquals("icon", params.getGameIcon())
        assertTrue(params.getExtra()!!.getBoolean("x"))
        assertTrue(params.getClientParams()!!.containsKey("supportLang"))
        assertTrue(params.webPei && params.isUnityGameSdkLogin && params.nativeUnzipJson)
        assertEquals("$HOST/pei", params.getWebPeiUrl())
        assertEquals(60, params.checkTime)
        assertEquals("kr", params.getGameLanguage())
        assertEquals("$HOST/ip", params.getCurrentNetIpUrl())
        // Switching to mode 2 changes both the game URL and the login check server to their ts
        // values, so these getters follow the current test mode.
        params.setTestMode(2)
        assertEquals("$HOST/ts/index.html", params.realUrl)
        assertEquals("http://ts", params.loginCheckServer)
    }

    @Test
    fun unreadableSettingsShowLoadingViewAndUnknownError() {
        serve("not json")
        val loading = launch().get().findViewById<View>(R.id.loadingRel)
        // The loading view is hidden by hand first, so the later wait proves that the error path
        // makes it visible again.
        loading.visibility = View.GONE
        assertEquals(text(R.string.unknown_error), alertMessage())
        waitFor("the loading view") { loading.visibility == View.VISIBLE }
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun forceBuildAboveVersionCodeShowsOnlyTheForceDialog() {
        serve(settings("forceBuild" to "2", "forceUrl" to "$HOST/app"))
        launch()
        val dialog = alert()
        assertEquals(text(R.string.upgrade_force), shadowOf(dialog).message)
        // A forced upgrade offers no way to cancel: its negative button is hidden.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        // The pause gives the flow time to act after the dialog, and the single looper idle lets
        // any activity it wrongly started show up in the next assert.
        Thread.sleep(300)
        waitFor("the flow to settle") { true }
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun optionalUpgradeCancelGoesOnToStartApp() {
        serve(settings("testMode" to 3, "noForceBuild" to "2", "forceUrl" to "$HOST/app"))
        launch()
        val dialog = alert()
        assertEquals(text(R.string.upgrade_force), shadowOf(dialog).message)
        assertNull(shadowOf(app).nextStartedActivity)
        // Cancelling the optional upgrade lets the flow go on, and with mode 3 it then starts
        // MainActivity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals(MainActivity::class.java.name, startedActivity().component!!.className)
    }

    @Test
    fun tsModeUnpacksTheFirstGameBinIntoThePreloadRootEveryTime() {
        serve(settings("testMode" to 4))
        launch()
        val intent = startedActivity()
        // preloadPath is expected to end with a separator.
        assertEquals(preload().absolutePath + "/", intent.getStringExtra("preloadPath"))
        val index = File(preload(), "index.html")
        assertTrue(index.readText().contains("TS game"))
        // The file is overwritten so the second launch can show that it unpacks again instead of
        // keeping the earlier copy.
        index.writeText("changed")
        launch()
        startedActivity()
        assertTrue(index.readText().contains("TS game"))
    }

    @Test
    fun modeZeroAsksToCheckTheNetwork() {
        serve(settings("testMode" to 0))
        launch()
        assertEquals(text(R.string.check_network), alertMessage())
    }

    @Test
    fun callerInsideBlackWhiteLNetSegmentGoesToTheTsGame() {
        // The value lists segments separated by |. The caller's loopback address begins with the
        // second segment, so the TS game is expected and the real game folder is never created.
        serve(settings("blackWhiteLNetSegment" to "10.|127.0."))
        launch()
        startedActivity()
        assertTrue(File(preload(), "index.html").exists())
        assertFalse(realGameDir().exists())
    }

    @Test
    fun realGameIsUnpackedOnceIntoItsFolder() {
        serve(settings("blackWhiteL" to "10.0.0.1"))
        launch()
        startedActivity()
        val index = File(realGameDir(), "index.html")
        assertTrue(index.readText().contains("Game placeholder"))
        // The decode_bin flag marks the unpack as finished. The edit below then survives a second
        // launch, which shows the flag prevents a second unpack.
        assertTrue(app.getSharedPreferences("decode_bin", 0).getBoolean("decodeBinFinish", false))
        index.writeText("changed")
        launch()
        startedActivity()
        assertEquals("changed", index.readText())
    }

    @Test
    fun newerRemoteBaseIsDownloadedUnzippedAndItsImagesMoved() {
        // The remote base version 2 is newer than the local 1 that serve writes, so base.zip is
        // fetched. size.json gives the zip's byte count.
        val baseZip = zip("base.version" to "2", "resource/assets/image/logo.png" to "logo")
        serve(settings(), "update/base.version" to "2", "update/size.json" to "{\"base\":\"${baseZip.size}\"}",
            "update/base.zip" to baseZip)
        val activity = launch().get()
        val intent = startedActivity()
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals("2", File(realGameDir(), "base.version").readText())
        // vvcc.bin moves /image/logo.png to /image/logo_1.png
        assertEquals("logo", File(realGameDir(), "resource/assets/image/logo_1.png").readText())
        assertFalse(File(realGameDir(), "resource/assets/image/logo.png").exists())
        // The progress bar ends full, and the message keeps the updating prefix.
        assertEquals(100, activity.findViewById<android.widget.ProgressBar>(R.id.progressBar).progress)
        assertTrue(activity.findViewById<TextView>(R.id.loadingMsgTv).text.startsWith(text(R.string.updating)))
    }

    @Test
    fun newerRemoteResourceDownloadsTheUpgradePatch() {
        // Resource version 2 is newer than the local 1. upgrade.json maps local version 1 to the
        // patch file, and size.json's entry under the same key gives the patch's size.
        val patch = zip("resource.version" to "2", "resource/assets/image/logo.png" to "patched")
        serve(settings(), "update/resource.version" to "2", "update/upgrade.json" to "{\"1\":\"patch_1_2.zip\"}",
            "update/size.json" to "{\"base\":\"0\",\"1\":\"${patch.size}\"}", "update/patch_1_2.zip" to patch)
        launch()
        assertEquals(MainActivity::class.java.name, startedActivity().component!!.className)
        assertEquals("2", File(realGameDir(), "resource.version").readText())
        // The patched logo ends up under its moved name, logo_1.png.
        assertEquals("patched", File(realGameDir(), "resource/assets/image/logo_1.png").readText())
    }

    @Test
    fun upgradeJsonWithoutTheLocalVersionFallsBackToAllZip() {
        // upgrade.json names a patch only from version 0, not from the local 1, so the flow is
        // expected to fetch all.zip, whose size comes from size.json's all key.
        val all = zip("resource.version" to "2")
        serve(settings(), "update/resource.version" to "2", "update/upgrade.json" to "{\"0\":\"patch_0_2.zip\"}",
            "update/size.json" to "{\"base\":\"0\",\"all\":\"${all.size}\"}", "update/all.zip" to all)
        launch()
        startedActivity()
        assertEquals("2", File(realGameDir(), "resource.version").readText())
    }

    @Test
    fun truncatedBaseZipEndsInTheDownloadAlert() {
        val baseZip = zip("base.version" to "2", "resource/assets/image/logo.png" to numbers)
        // Only the first half of the bytes is served. The file then lacks both its central
        // directory and a whole entry, and the test expects the download alert with no activity
        // started.
        serve(settings(), "update/base.version" to "2", "update/base.zip" to baseZip.copyOf(baseZip.size / 2))
        launch()
        assertTrue(alertMessage().startsWith("Download Base Zip Fail"))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun missingRemoteBaseVersionEndsInItsAlert() {
        serve(settings())
        // The file is deleted after serve has written it, so the server has no base.version to
        // answer with.
        File(serverDir, "update/base.version").delete()
        launch()
        assertEquals("Server base.version is Not Exist", alertMessage())
    }

    @Test
    fun updateServerWithNoAnswerEndsInItsAlert() {
        // Port 1 on loopback normally refuses the connection, so the upgrade config read fails
        // without any answer.
        serve(settings("update" to "http://127.0.0.1:1/update"))
        launch()
        assertTrue(alertMessage().startsWith("Read Upgrade Config File Fail"))
    }

    @Test
    fun decodeGoesOnWithoutTheInfoAssetAndMarksTheObbOnlyWhenWhole() {
        // Adds an external storage folder so that app.obbDir resolves to a writable place.
        ShadowEnvironment.addExternalDir(Files.createTempDirectory("storage").toString())
        serve(settings("testMode" to 3))
        val activity = launch().get()
        startedActivity()
        val obb = File(app.obbDir, "main.${BuildConfig.VERSION_CODE}.${BuildConfig.APPLICATION_ID}.obb")
        val whole = zip("obb.txt" to numbers)
        // A half-written obb is expected not to count: decoding leaves no folder behind and
        // hasObbFile stays false.
        obb.writeBytes(whole.copyOf(whole.size / 2))
        DecodeUtil.decode(activity, preload().path + "/")
        // the enc assets are absent: no folder is left to pass for decoded
        assertFalse(File(realGameDir(), "js").exists() || File(realGameDir(), "resource").exists())
        assertFalse(ObbUtil.instance.hasObbFile())
        // After the whole zip is written and decoded again, the obb is marked present and its
        // entry is unpacked into the real game folder.
        obb.writeBytes(whole)
        DecodeUtil.decode(activity, preload().path + "/")
        assertTrue(ObbUtil.instance.hasObbFile())
        assertEquals(numbers, File(realGameDir(), "obb.txt").readText())
    }

    /** A server on a free port that answers each connection with the next of these raw responses. */
    private fun rawServer(vararg answers: String): String {
        // Port 0 picks a free port. Binding only to loopback with a backlog of 50 keeps waiting
        // clients queued while answers go out one at a time.
        val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        // Runs on a daemon thread so that a test which never connects does not keep the JVM alive;
        // the socket closes after the last answer.
        thread(isDaemon = true) {
            socket.use { answers.forEach { answer -> it.accept().use { client ->
                val request = client.getInputStream().bufferedReader()
                // Reads request lines up to the blank line that ends the headers before answering;
                // a null at the end of the stream also stops the loop.
                while (!request.readLine().isNullOrEmpty()) continue
                client.getOutputStream().write(answer.toByteArray())
            } } }
        }
        // The server never looks at the path: each connection simply gets the next answer in
        // order.
        return "http://127.0.0.1:${socket.localPort}/setting.bin"
    }

    @Test
    fun serverReadsTakeChunkedBodiesAndTryABodyThatBreaksOffAgain() {
        val chunked = "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n0\r\n\r\n"
        assertEquals("hello", String(ReadUtil.getByteWithUrl(rawServer(chunked), 1)!!))
        val brokenOff = "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhel"
        // Here the first connection gets a body that breaks off in the middle of a chunk and the
        // second gets the full chunked answer, so the expected hello shows that the read was made
        // again.
        assertEquals("hello", ReadUtil.getStringWithUrl(rawServer(brokenOff, chunked), 2))
    }
}
