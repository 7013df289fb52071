/*
 * Runs the app from launch to game and prints each step instead of checking it. It passes the
 * settings file and every other file under stubs/data to serve. It signs an account in on the
 * channel SDK stub and follows the intent that LaunchActivity starts into MainActivity. It then
 * acts as the game through the interfaces registered on the engine stub. After printing any alert
 * that is showing, it stops early when LaunchActivity starts nothing or no engine was created.
 */
package com.qualevel.game

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.jiuwangame.clustersdk.ClusterSdk
import org.egret.egretnativeandroid.EgretNativeAndroid
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/**
 * The start (README): the game-server stand-in over the data in stubs/data, then the app from
 * LaunchActivity to the game, doing the user's part and printing what each screen shows.
 * It asserts nothing and is left out of the default test run.
 */
class StartRun : GameTestBase() {
    private fun show(screen: String, what: String) = println("[$screen] $what")

    private fun alerts(screen: String) {
        // Only an alert that is still showing is printed; a dismissed dialog or no dialog at all
        // prints nothing.
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { show(screen, "alert: " + shadowOf(it).message) }
    }

    @Test
    fun start() {
        val data = File("stubs/data")
        val settings = File(data, "setting_TL_Android.json")
        // The settings file goes on its own and is filtered out of the rest; every other file goes
        // as its path relative to stubs/data paired with its bytes, so stubs/data/a/b.json is
        // served as a/b.json.
        serve(settings.readText(), *data.walk().filter { it.isFile && it != settings }
            .map { it.relativeTo(data).path to it.readBytes() as Any }.toList().toTypedArray())
        show("server", "game-server stand-in on $HOST serving ${data.path}")

        // the user grants the permissions and signs in on the channel SDK
        val launch = launch().get()
        val notice = launch.findViewById<View>(R.id.health_notice_rel)
        show("LaunchActivity", "health notice " + if (notice.visibility == View.VISIBLE) "shown" else "hidden")
        // From here the stub's login answers loginSuccess with this account; before this call it
        // answered loginFail.
        ClusterSdk.signIn("player1", "token1", "Player One")
        val message = launch.findViewById<TextView>(R.id.loadingMsgTv)
        var lastMessage = ""
        var next: android.content.Intent? = null
        // The condition prints each loading message once, by comparing with the last one seen, and
        // holds once an activity was started or an alert shows.
        waitFor("LaunchActivity to finish") {
            if (message.text.toString() != lastMessage) { lastMessage = message.text.toString(); show("LaunchActivity", "loading: $lastMessage") }
            // Robolectric hands out each started intent only once, so it is kept in next for the
            // steps below rather than asked for again.
            next = shadowOf(app).nextStartedActivity
            next != null || ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true
        }
        alerts("LaunchActivity")
        if (next == null) return
        show("LaunchActivity", "started ${next!!.component!!.shortClassName}, health notice " +
            if (notice.visibility == View.VISIBLE) "shown" else "hidden")

        // MainActivity is built from the very intent LaunchActivity started, so it gets the same
        // extras.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val first = main.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        show("MainActivity", "first screen: ${first.javaClass.simpleName}")
        waitFor("the game or an alert") {
            // The engine stub sets gameUrl only in initialize, so a non-null value means
            // MainActivity got as far as starting the game.
            EgretNativeAndroid.current?.gameUrl != null || ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true
        }
        alerts("MainActivity")
        // current is the engine created last; null means MainActivity never built one.
        val engine = EgretNativeAndroid.current ?: return
        show("MainActivity", "game container started with ${engine.gameUrl}, ${engine.rootFrameLayout.childCount} loading views over it")
        // the game asks for its start parameters, then leaves the loading view
        engine.callFromGame("startGame", "")
        // sent lists, in order, every call the app has made to the game so far, as name then
        // message.
        engine.sent.forEach { show("game", "received ${it[0]}: ${it[1]}") }
        engine.callFromGame("changeView", "")
        waitFor("the loading views to go") { true }
        show("MainActivity", "game shown, ${engine.rootFrameLayout.childCount} views over it")
    }
}
