/*
 * Takes the app from LaunchActivity into MainActivity and checks what happens there. This covers
 * the login check, entry into the native Egret game or the web view, the start request sent to the
 * game, and game calls routed to the SDK, the browser or a restart. It also covers language
 * choice, back-button dialogs, and forwarding of lifecycle events, intents, results and
 * permissions. Tests that need a passing login sign in on ClusterSdk before launching. engine then
 * waits for the game container, callFromGame plays the game's part, and sentToGame reads back the
 * latest message with a given name.
 */
package com.qualevel.game

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Base64
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.jiuwangame.clustersdk.ClusterSdk
import com.qualevel.game.sdk.SdkFactory
import com.qualevel.game.sdk.SdkParams
import com.qualevel.game.utils.PermissionRequestUtil
import org.egret.egretnativeandroid.EgretNativeAndroid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

class MainFlowTest : GameTestBase() {
    /**
     * Signs in before MainActivity exists, so its login finds user u1 with token t1 and a
     * nickname.
     */
    private fun signedInMain(vararg pairs: Pair<String, Any?>): ActivityController<MainActivity> {
        ClusterSdk.signIn("u1", "t1", "Nick Name")
        return launchToMain(settings(*pairs))
    }

    private fun engine(): EgretNativeAndroid {
        // The container counts as ready only once it has a game URL, not as soon as it exists.
        waitFor("the game container") { EgretNativeAndroid.current?.gameUrl != null }
        return EgretNativeAndroid.current!!
    }

    /**
     * Takes the latest message whose first element equals name and parses its second element as
     * JSON; it throws if no such message was sent.
     */
    private fun sentToGame(name: String): JSONObject = JSON.parseObject(engine().sent.last { it[0] == name }[1])

    private fun startGameRequest(): JSONObject {
        // Plays the game asking to start, then reads the request the app sent back under the same
        // name.
        engine().callFromGame("startGame", "")
        return sentToGame("startGame")
    }

    /**
     * The content frame's first child is the view the activity set as its screen.
     */
    private fun content(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

    @Test
    fun signInPassesTheLoginCheckAndEntersTheNativeGame() {
        val activity = signedInMain().get()
        val engine = engine()
        assertEquals(GAME_URL, engine.gameUrl)
        assertEquals(engine.rootFrameLayout, content(activity))
        assertTrue(engine.interfaces.keys.containsAll(listOf("changeView", "changeLanguage", "refresh", "startGame", "pei",
            "giveLike", "contact", "report2Third", "openURL", "switchAccount", "userCenter", "startTsGame", "sendLog")))
        // The game config is expected to hide the FPS display and to turn native rendering off.
        assertFalse(engine.config.showFPS)
        assertTrue(engine.config.disableNativeRender)
        assertTrue(engine.config.preloadPath.endsWith("/game/"))
        // channel image, mask and progress over the game
        assertEquals(3, engine.rootFrameLayout.childCount)
        // A device info record is set only on the login check path; tests that skip the check
        // expect null.
        assertTrue(ClusterSdk.deviceInfo != null)
    }

    @Test
    fun startGameRequestCarriesTheGameParameters() {
        signedInMain("clientParams" to mapOf("k" to "v"))
        val request = startGameRequest()
        // The settings defaults reach the request. cx is the language here because no saved,
        // supported or game language applies.
        assertEquals(BuildConfig.APPLICATION_ID, request.getString("packageName"))
        assertEquals("cx", request.getString("language"))
        assertEquals("http://127.0.0.1", request.getString("loginServer"))
        assertEquals("key1", request.getString("loginKey"))
        assertEquals("1.1", request.getString("version"))
        // versionConfig maps /image/logo.png to logo_1.png for the real game, while startTsGame
        // below expects logo_ts.png.
        assertEquals("/image/logo_1.png", request.getJSONObject("versionConfig").getString("/image/logo.png"))
        assertTrue(request.containsKey("jsonB64Map") && request.containsKey("screenSize"))
        // thirdParams and clientParams arrive as JSON strings inside the request, so each is
        // parsed a second time.
        assertEquals("u1", JSON.parseObject(request.getString("thirdParams")).getString("uid"))
        assertEquals("v", JSON.parseObject(request.getString("clientParams")).getString("k"))
    }

    @Test
    fun loginFailureKeepsTheLoginScreenAndAlerts() {
        // No sign-in happens, so the SDK login fails. The screen stays an image with a login
        // button, and no game engine is created.
        val activity = launchToMain(settings()).get()
        assertEquals("Sdk Login Fail", alertMessage())
        val screen = content(activity) as FrameLayout
        assertTrue(screen.getChildAt(0) is ImageView)
        assertEquals(app.getString(R.string.login), (screen.getChildAt(1) as Button).text.toString())
        assertNull(EgretNativeAndroid.current)
    }

    @Test
    fun loginCheckWithNonZeroCodeShowsItsMsg() {
        // An empty token is expected to make the login check answer with a non-zero code, and the
        // alert shows that answer's message as it is.
        ClusterSdk.signIn("u1", "", null)
        launchToMain(settings())
        assertEquals("uid and token are required", alertMessage())
        assertNull(EgretNativeAndroid.current)
    }

    @Test
    fun loginCheckWithNoAnswerAsksToCheckTheNetwork() {
        ClusterSdk.signIn("u1", "t1", null)
        // loginWebPort 1 points the login check at a closed port, so it gets no answer and the
        // network alert shows.
        launchToMain(settings("loginWebPort" to 1))
        assertEquals(app.getString(R.string.check_network), alertMessage())
    }

    @Test
    fun noLoginCheckServerEntersTheGameAtOnce() {
        // fastjson leaves null map entries out by default, so these nulls remove loginServer and
        // loginWebPort from the settings and there is no login check server.
        launchToMain(settings("loginServer" to null, "loginWebPort" to null, "clientParams" to mapOf("k" to "v")))
        assertEquals(GAME_URL, engine().gameUrl)
        assertNull(ClusterSdk.deviceInfo)
        // no login check result: the start request still carries the rest
        assertTrue(startGameRequest().containsKey("clientParams"))
    }

    @Test
    fun testModeFourEntersTheTsGameWithoutLogin() {
        launchToMain(settings("testMode" to 4))
        // The TS URL is not fixed by the settings, so the test only requires it to be non-empty.
        assertTrue(engine().gameUrl.isNotEmpty())
        assertNull(ClusterSdk.deviceInfo)
    }

    @Test
    fun webVersionLoadsTheWebViewAndSendsStartGameThroughJs() {
        val webUrl = "$HOST/web/index.html"
        // With webVer and webUrl set, a WebView screen loading webUrl is expected instead of the
        // native container.
        val activity = signedInMain("webVer" to 99, "webUrl" to webUrl).get()
        waitFor("the web view") { content(activity) is WebView }
        val web = content(activity) as WebView
        assertTrue(web.settings.javaScriptEnabled)
        assertEquals(webUrl, shadowOf(web).lastLoadedUrl)
        // The bridge registered under jsbind is the AndroidToJs object that the page's scripts
        // call.
        val jsbind = shadowOf(web).getJavascriptInterface("jsbind") as MainActivity.AndroidToJs
        jsbind.startGame()
        waitFor("the start request") { shadowOf(web).lastEvaluatedJavascript != null }
        val script = shadowOf(web).lastEvaluatedJavascript
        // The request reaches the page as Base64 without line wraps inside a startGame call, so it
        // is cut out of the script and then decoded.
        val base64 = script.removePrefix("javascript:startGame('").removeSuffix("')")
        val request = JSON.parseObject(String(Base64.decode(base64, Base64.NO_WRAP)))
        assertEquals("http://127.0.0.1", request.getString("loginServer"))
        assertEquals("1.1", request.getString("version"))
        // changeView then empties the WebView of its overlay children.
        jsbind.changeView()
        waitFor("the overlay to go") { web.childCount == 0 }
    }

    @Test
    fun gameNoticesReachTheirTargets() {
        val activity = signedInMain().get()
        val engine = engine()
        // changeView removes the three overlay views that were added on entry.
        engine.callFromGame("changeView", "")
        waitFor("the overlay to go") { engine.rootFrameLayout.childCount == 0 }
        // Steps 2 and 4 carry role info and level-ups, and the SDK is expected to receive their
        // fields joined with | in order.
        engine.callFromGame("report2Third", "{\"stepKey\":2,\"stepParam\":{\"serverName\":\"s1\",\"userName\":\"n1\"}}")
        engine.callFromGame("report2Third", "{\"stepKey\":4,\"stepParam\":{\"serverName\":\"s1\",\"userName\":\"n1\",\"userLevel\":\"10\"}}")
        assertEquals(listOf("s1|n1"), ClusterSdk.roleInfo)
        assertEquals(listOf("s1|n1|10"), ClusterSdk.levelUps)
        engine.callFromGame("openURL", "http://example.org/news")
        // openURL is expected to start an ACTION_VIEW intent for the given link.
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("http://example.org/news", view.dataString)
        engine.callFromGame("startTsGame", "")
        assertEquals("/image/logo_ts.png", sentToGame("startTsGame").getJSONObject("versionConfig").getString("/image/logo.png"))
    }

    @Test
    fun changeLanguageSavesItAndRestarts() {
        val activity = signedInMain().get()
        // The chosen language is stored in the sp_game preferences under defaultLanguage, then the
        // activity finishes and LaunchActivity starts again.
        engine().callFromGame("changeLanguage", "de")
        waitFor("the restart") { activity.isFinishing }
        assertEquals(LaunchActivity::class.java.name, startedActivity().component!!.className)
        assertEquals("de", app.getSharedPreferences("sp_game", 0).getString("defaultLanguage", ""))
    }

    @Test
    fun refreshLogsOutAndRestarts() {
        val activity = signedInMain().get()
        engine().callFromGame("refresh", "")
        waitFor("the restart") { activity.isFinishing }
        assertTrue(ClusterSdk.events.contains("logout"))
        assertEquals(LaunchActivity::class.java.name, startedActivity().component!!.className)
    }

    @Test
    fun peiThatIsNotPaidShowsThePayFailAlert() {
        signedInMain()
        // The SDK leaves this order unpaid, so the pay call fails and the alert names the goodsId
        // g1.
        engine().callFromGame("pei", "{\"orderInfo\":{\"priceInt\":6,\"goodsId\":\"g1\",\"productOrderId\":\"o1\"}," +
            "\"roleInfo\":{\"roleId\":\"r1\",\"roleName\":\"n1\",\"serverName\":\"s1\"}}")
        assertEquals("Pei Fail：unpaid g1", alertMessage())
    }

    @Test
    fun languageIsSavedElseSupportedDeviceLanguageElseGameLanguageElseCx() {
        val activity = signedInMain().get()
        // Robolectric's default locale is English, so a supportLang list containing en picks en.
        // With only fr listed it falls back to gameLanguage kr, and a saved de then wins over
        // both.
        val params = SdkParams.instance!!
        params.setGameLanguage("kr")
        params.setClientParams(JSON.parseObject("{\"supportLang\":[{\"lang\":\"fr\"},{\"lang\":\"en\"}]}"))
        assertEquals("en", SdkFactory(activity, null, params).getLanguage())
        params.setClientParams(JSON.parseObject("{\"supportLang\":[{\"lang\":\"fr\"}]}"))
        assertEquals("kr", SdkFactory(activity, null, params).getLanguage())
        SdkFactory(activity, null, params).changeLanguage("de")
        assertEquals("de", SdkFactory(activity, null, params).getLanguage())
    }

    @Test
    fun backButtonDialogsCancelStays() {
        // Mode 3 goes straight to MainActivity, so its intent is captured before the launch
        // screen's back dialog is tested.
        serve(settings("testMode" to 3))
        val launch = launch().get()
        val intent = startedActivity()
        launch.onBackPressed()
        assertEquals(app.getString(R.string.quit_game), alertMessage())
        alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor("Cancel to close the dialog") { !ShadowAlertDialog.getLatestAlertDialog().isShowing }
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        main.onBackPressed()
        assertEquals(app.getString(R.string.confirm_quit_game), alertMessage())
        alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor("Cancel to close the dialog") { !ShadowAlertDialog.getLatestAlertDialog().isShowing }
        // Cancel on the confirm dialog leaves MainActivity running.
        assertFalse(main.isFinishing)
    }

    @Test
    fun lifecycleResultsAndIntentsGoThroughSdkJiuWanLifecycle() {
        val controller = signedInMain()
        val activity = controller.get()
        assertTrue(ClusterSdk.events.containsAll(listOf("onCreate", "onStart", "onResume")))
        // onRestart fires only when an activity comes back from being stopped, so a fresh start
        // never records it.
        assertFalse(ClusterSdk.events.contains("onRestart"))
        controller.newIntent(Intent("game.OPEN"))
        assertTrue(ClusterSdk.events.contains("handleIntent:game.OPEN"))
        val pick = Intent("game.PICK")
        activity.startActivityForResult(pick, 5)
        // RESULT_OK is -1, which is why the recorded event reads 5:-1.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent())
        assertTrue(ClusterSdk.events.contains("onActivityResult:5:-1"))
        // a cancelled activity returns no data
        activity.startActivityForResult(pick, 6)
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null)
        assertTrue(ClusterSdk.events.contains("onActivityResult:6:0"))
        var result: Pair<Int, Boolean>? = null
        // The listener records the request code and outcome that MainActivity's permission
        // callback reports.
        PermissionRequestUtil.instance.setPermissionRequestListener(object : PermissionRequestUtil.PermissionRequestListener {
            override fun onPermissionRequestSuccess() {}
            override fun onPermissionResult(requestCode: Int, isAllow: Boolean) { result = requestCode to isAllow }
        })
        activity.onRequestPermissionsResult(7, arrayOf("p"), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(7 to false, result)
        // an interrupted request grants nothing
        activity.onRequestPermissionsResult(8, arrayOf("p"), intArrayOf())
        assertEquals(8 to false, result)
        // Pause, stop and destroy are called in the order the activity lifecycle requires.
        controller.pause().stop().destroy()
        assertTrue(ClusterSdk.events.containsAll(listOf("onPause", "onStop", "onDestroy")))
    }

    @Test
    fun restoredStateRestartsTheGame() {
        val controller = signedInMain()
        engine()
        // Recreating the activity with saved state is expected to send the user back to
        // LaunchActivity instead of restoring the game.
        controller.recreate()
        assertEquals(LaunchActivity::class.java.name, startedActivity().component!!.className)
    }
}
