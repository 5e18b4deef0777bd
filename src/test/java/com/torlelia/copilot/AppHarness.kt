package com.torlelia.copilot

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stubs.SchoolServerStub
import unnamed.ProtokollStapel

/**
 * What every test starts from: the school server's stand-in running with its seed data, a phone
 * with a validated network, and none of the app's statics left over from an earlier test. Its
 * helpers play the user, the page and the system.
 */
open class AppHarness {
    lateinit var app: Application
    val server = SchoolServerStub

    @Before
    fun setUpApp() {
        app = RuntimeEnvironment.getApplication()
        server.start()
        server.reset()
        DatabaseHelper::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        ProtokollStapel.clearStapel(app)
        WebAppInterface.glAnsagenActiv = "auto"
        WebAppInterface.glAnsagenMaxCount = 3
        Phone.setUp(app, up = true)
        RecordingWebView.scripts.clear()
    }

    fun network(up: Boolean) = Phone.network(app, up)

    fun grantLocationAndMicrophone() = shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.RECORD_AUDIO)

    val prefs get() = app.getSharedPreferences("TorleliaToolPrefs", Context.MODE_PRIVATE)

    val scripts get() = RecordingWebView.scripts

    /** A session stored as a login leaves it. */
    fun storedSession(jwt: String, refresh: String = "", fahrlNr: Int = 2) {
        prefs.edit().putString("fahrschulid", server.fahrschulid).putBoolean("loggedIn", true)
            .putString("myJWT", jwt).putString("myREF", refresh).putInt("fahrl_nr", fahrlNr).commit()
    }

    /** The JSON the app last handed to the page's function [name], as the page would read it. */
    fun pageGot(name: String): JSONObject {
        val call = scripts.last { it.startsWith("$name(") }
        val arg = JSONTokener(call.removePrefix("$name(").removeSuffix(")")).nextValue()
        return arg as? JSONObject ?: JSONObject(arg as String)
    }

    fun bridgeOf(main: MainActivity) =
        shadowOf(main.myWebView).getJavascriptInterface("AndroidInterface") as WebAppInterface

    /**
     * Starts [activity] with the server's answers held back until its first frame is drawn, as a
     * phone's network answers later than that.
     */
    fun <T : Activity> launch(activity: Class<T>, intent: Intent? = null): T {
        server.held = true
        try {
            return Robolectric.buildActivity(activity, intent).setup().get()
        } finally {
            server.held = false
        }
    }

    /** MainActivity opened by WelcomeActivity or a page: it loads [url] first. */
    fun openPage(url: String) = launch(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("INIT_URL", url))

    /** The instructor list of a registered school, with [user] chosen: MainActivity and the LoginActivity it started. */
    fun loginScreenFor(user: String): Pair<MainActivity, LoginActivity> {
        prefs.edit().putString("fahrschulid", server.fahrschulid).commit()
        val main = launch(MainActivity::class.java)
        chooseInstructor(user)
        return main to Robolectric.buildActivity(LoginActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
    }

    /** Plays the instructor through the list, LoginActivity and the start-up sync; returns the home menu. */
    fun loginAs(user: String): MainActivity {
        val (main, login) = loginScreenFor(user)
        login.findViewById<EditText>(R.id.etPassword).setText(server.password(user))
        clickView(login.findViewById(R.id.btnLogin))
        await("login answered") { login.isFinishing }
        shadowOf(main).receiveResult(login.intent, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        awaitHomeMenu(main)
        return main
    }

    fun chooseInstructor(user: String) {
        val list = (awaitDialog("Fahrlehrer wählen") as AlertDialog).listView
        val index = (0 until list.adapter.count).first { list.adapter.getItem(it) == user }
        list.performItemClick(null, index, index.toLong())
        ShadowLooper.idleMainLooper()
    }

    /** Waits for the end of the start-up sync: progress gone and the instructor's subtitle set. */
    fun awaitHomeMenu(main: MainActivity) = await("home menu") {
        main.findViewById<View>(R.id.progressOverlay).visibility == View.GONE && main.supportActionBar?.subtitle != null
    }

    /** Lets the main looper and the app's network callbacks run until [done] holds. */
    fun await(what: String, seconds: Int = 15, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for: $what")
    }

    fun dialogTitled(title: String): Dialog? =
        ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && titleOf(it) == title }

    fun awaitDialog(title: String): Dialog {
        await("dialog \"$title\"") { dialogTitled(title) != null }
        return dialogTitled(title)!!
    }

    fun titleOf(dialog: Dialog): String? =
        dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()

    fun messageOf(dialog: Dialog): String? =
        dialog.findViewById<TextView>(android.R.id.message)?.text?.toString()

    fun click(dialog: Dialog, which: Int) {
        (dialog as AlertDialog).getButton(which).performClick()
        ShadowLooper.idleMainLooper()
    }

    fun clickView(view: View) {
        view.performClick()
        ShadowLooper.idleMainLooper()
    }
}
