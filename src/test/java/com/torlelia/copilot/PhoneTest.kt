/*
 * Checks the runtime permission sequence on first start, what bridge calls do without background
 * location, and what happens when the app is swiped away. Requests are caught by a
 * PermissionCompatDelegate into requests. answer replays a grant or denial both into the shadow
 * application and into onRequestPermissionsResult. The swipe tests start TaskRemovalService by
 * hand and check that GPS is stopped and that an abort is queued only on the lesson page.
 */
package com.torlelia.copilot

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.view.View
import androidx.core.app.ActivityCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import unnamed.ProtokollStapel
import com.torlelia.copilot.service.TaskRemovalService

/** Permissions, app swiped away. */
@RunWith(RobolectricTestRunner::class)
class PhoneTest : AppHarness() {
    /**
     * Each request with its permissions and request code, in the order asked.
     */
    private val requests = mutableListOf<Pair<List<String>, Int>>()

    /** The system's permission dialogs: the test answers them. */
    private fun recordPermissionRequests() = ActivityCompat.setPermissionCompatDelegate(object : ActivityCompat.PermissionCompatDelegate {
        // Returning true tells ActivityCompat the request is handled, so no system dialog opens
        // and the test answers later.
        override fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int): Boolean {
            requests += permissions.toList() to requestCode
            return true
        }
        override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) = false
    })

    @After
    fun forgetDelegate() = ActivityCompat.setPermissionCompatDelegate(null)

    private fun answer(main: MainActivity, code: Int, grant: Boolean) {
        // Takes the latest request with this code, so a repeated request is answered rather than
        // an older one; last throws if the code was never asked.
        val asked = requests.last { it.second == code }.first
        if (grant) shadowOf(app).grantPermissions(*asked.toTypedArray()) else shadowOf(app).denyPermissions(*asked.toTypedArray())
        main.onRequestPermissionsResult(code, asked.toTypedArray(), IntArray(asked.size) { if (grant) PERMISSION_GRANTED else PERMISSION_DENIED })
    }

    private fun firstStart(): MainActivity {
        recordPermissionRequests()
        prefs.edit().putString("fahrschulid", server.fahrschulid).commit()
        val main = launch(MainActivity::class.java)
        val welcome = ShadowDialog.getShownDialogs().single { it.findViewById<View>(R.id.btn_continue) != null }
        clickView(welcome.findViewById(R.id.btn_continue))
        // Continuing the welcome dialog asks for fine and coarse location (1001) and the
        // microphone (2001), but not yet background location.
        assertEquals(listOf(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION) to 1001, listOf(RECORD_AUDIO) to 2001), requests)
        return main
    }

    @Test
    fun firstStartAsksForLocationThenBackgroundThenMicrophone() {
        val main = firstStart()
        answer(main, 1001, grant = true)
        // Background location is asked with 1002 only after foreground location is granted;
        // denying it gets a warning toast, not a refusal.
        assertEquals(listOf(ACCESS_BACKGROUND_LOCATION) to 1002, requests.last())
        answer(main, 1002, grant = false)
        assertEquals("Die Hintergrundstandort-Berechtigung wurde nicht erteilt. Die Protokollfunktion kann beeinträchtigt sein.", ShadowToast.getTextOfLatestToast())
        answer(main, 2001, grant = true)
        assertEquals("Audio-Berechtigung erteilt", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun refusedLocationAndMicrophoneGetTheirToasts() {
        val main = firstStart()
        answer(main, 1001, grant = false)
        assertEquals("Die App benötigt Standortzugriff, um zu funktionieren.", ShadowToast.getTextOfLatestToast())
        answer(main, 2001, grant = false)
        assertEquals("Die Audioaufnahme benötigt die Berechtigung.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun lessonOrRecordingWithoutLocationPermissionStartsNothing() {
        // Foreground location and microphone are granted but background location is not, so lesson
        // start, recording and point capture each get a toast and no service starts;
        // clearStartedServices drops starts from opening the page.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, RECORD_AUDIO)
        val main = openPage(Config.MAIN_FIRST_LOGIN)
        val bridge = bridgeOf(main)
        shadowOf(app).clearStartedServices()

        bridge.beginFahrstunde(0, 1, 11)
        assertEquals("Bitte erteile die Standort-Berechtigung (\"immer zulassen\"), bevor du die Aufzeichnung startest!", ShadowToast.getTextOfLatestToast())
        bridge.beginRecording()
        assertEquals(2, ShadowToast.shownToastCount())
        bridge.startNewAnsagepunkt(49.0, 12.0, 0.0, "x")
        assertEquals("Standort‑Berechtigung fehlt", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)
    }

    private fun swipeAwayOn(page: String) {
        prefs.edit().putLong("schuelernr", 11).putInt("fahrl_nr", 1).commit()
        val main = openPage(Config.MAIN_FIRST_LOGIN)
        await("login page loaded") { shadowOf(main.myWebView).lastLoadedUrl != null }
        // The shadow web view reports the login page as loaded, then the page under test is
        // loaded; its URL decides what the swipe does.
        shadowOf(main.myWebView).performSuccessfulPageLoadClientCallbacks()
        main.myWebView.loadUrl(Config.MAIN_DOMAIN_PATH + page)
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        // Drains started services until one is TaskRemovalService; generateSequence stops at the
        // first null, and if none was started an explicit intent is built.
        val started = generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component?.className == TaskRemovalService::class.java.name }
            ?: Intent(app, TaskRemovalService::class.java)
        val service = Robolectric.buildService(TaskRemovalService::class.java, started).create().startCommand(0, 1).get()
        // onTaskRemoved is what the system calls when the task is swiped away; it must stop the
        // GPS service, broadcast ACTION_STOP_GPS_SERVICE and stop itself.
        service.onTaskRemoved(Intent(app, MainActivity::class.java))

        assertEquals(GPSForegroundService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "ACTION_STOP_GPS_SERVICE" })
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun swipedAwayDuringLessonQueuesAbortAndStopsGps() {
        swipeAwayOn("app_fahrstunde.php?schuelernr=11")
        // On the lesson page with schuelernr 11, exactly one abbruch_fahrstd for student 11 is
        // queued.
        assertEquals(listOf("abbruch_fahrstd" to 11L), ProtokollStapel.getAllEntries().map { it.was to it.schuelernr })
    }

    @Test
    fun swipedAwayElsewhereQueuesNothing() {
        swipeAwayOn("app_schueler_auswahl.php")
        assertTrue(ProtokollStapel.getAllEntries().isEmpty())
    }
}
