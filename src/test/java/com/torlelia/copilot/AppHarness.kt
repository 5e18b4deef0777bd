package com.torlelia.copilot

import android.app.Application
import android.app.Dialog
import android.content.Context
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stubs.SchoolServerStub
import unnamed.ProtokollStapel

/**
 * What every test starts from: the school server's stand-in running with its seed data, a phone
 * with a validated network, and none of the app's statics left over from an earlier test.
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
        androidx.localbroadcastmanager.content.LocalBroadcastManager::class.java.getDeclaredField("mInstance")
            .apply { isAccessible = true }.set(null, null)
        ProtokollStapel.clearStapel(app)
        WebAppInterface.glAnsagenActiv = "auto"
        WebAppInterface.glAnsagenMaxCount = 3
        Phone.setUp(app, up = true)
        RecordingWebView.scripts.clear()
    }

    fun network(up: Boolean) = Phone.network(app, up)

    fun grantLocationAndMicrophone() = org.robolectric.Shadows.shadowOf(app).grantPermissions(
        android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
        android.Manifest.permission.ACCESS_BACKGROUND_LOCATION, android.Manifest.permission.RECORD_AUDIO)

    val scripts get() = RecordingWebView.scripts

    /** The JSON the app last handed to the page's function [name], as the page would read it. */
    fun pageGot(name: String): org.json.JSONObject {
        val call = scripts.last { it.startsWith("$name(") }
        val arg = org.json.JSONTokener(call.removePrefix("$name(").removeSuffix(")")).nextValue()
        return arg as? org.json.JSONObject ?: org.json.JSONObject(arg as String)
    }

    /**
     * Starts [activity] with the server's answers held back until its first frame is drawn, as a
     * phone's network answers later than that.
     */
    fun <T : android.app.Activity> launch(activity: Class<T>, intent: android.content.Intent? = null): T {
        server.held = true
        try {
            return org.robolectric.Robolectric.buildActivity(activity, intent).setup().get()
        } finally {
            server.held = false
        }
    }

    val prefs get() = app.getSharedPreferences("TorleliaToolPrefs", Context.MODE_PRIVATE)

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

    fun clickView(view: android.view.View) {
        view.performClick()
        ShadowLooper.idleMainLooper()
    }
}

/** Plays the instructor through the list, LoginActivity and the start-up sync; returns the home menu. */
fun AppHarness.loginAs(user: String): MainActivity {
    prefs.edit().putString("fahrschulid", server.fahrschulid).commit()
    val main = launch(MainActivity::class.java)
    chooseInstructor(user)
    val forLogin = org.robolectric.Shadows.shadowOf(main).nextStartedActivityForResult
    val login = org.robolectric.Robolectric.buildActivity(LoginActivity::class.java, forLogin.intent).setup().get()
    login.findViewById<android.widget.EditText>(R.id.etPassword).setText(server.password(user))
    clickView(login.findViewById(R.id.btnLogin))
    await("login answered") { login.isFinishing }
    val result = org.robolectric.Shadows.shadowOf(login)
    org.robolectric.Shadows.shadowOf(main).receiveResult(forLogin.intent, result.resultCode, result.resultIntent)
    awaitHomeMenu(main)
    return main
}

fun AppHarness.chooseInstructor(user: String) {
    val list = (awaitDialog("Fahrlehrer wählen") as AlertDialog).listView
    val index = (0 until list.adapter.count).first { list.adapter.getItem(it) == user }
    list.performItemClick(null, index, index.toLong())
    ShadowLooper.idleMainLooper()
}

/** Waits for the end of the start-up sync: progress gone and the instructor's subtitle set. */
fun AppHarness.awaitHomeMenu(main: MainActivity) {
    await("home menu") {
        main.findViewById<android.view.View>(R.id.progressOverlay).visibility == android.view.View.GONE &&
            main.supportActionBar?.subtitle != null
    }
}

fun bridgeOf(main: MainActivity) =
    org.robolectric.Shadows.shadowOf(main.myWebView).getJavascriptInterface("AndroidInterface") as WebAppInterface
