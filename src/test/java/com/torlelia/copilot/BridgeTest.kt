package com.torlelia.copilot

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.media.AudioManager
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import unnamed.ProtokollStapel

/** Editing points, test drives, protocol stack, student data, voice: the page's bridge. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest : AppHarness() {
    private lateinit var main: MainActivity
    private lateinit var bridge: WebAppInterface
    /**
     * This is read through a getter each time, because the harness resets DatabaseHelper's
     * singleton before every test.
     */
    private val db get() = DatabaseHelper.getInstance(app)
    private val jwt get() = prefs.getString("myJWT", "")!!

    @Before
    fun page() {
        main = loginAs("Anna Adler")
        bridge = bridgeOf(main)
    }

    /**
     * Turns the array under key into a list of its objects, in array order, so assertions can map
     * over their fields.
     */
    private fun list(json: JSONObject, key: String) = json.getJSONArray(key).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    @Test
    fun pointsAreReadEditedDeletedLocallyAndTheChangeUploaded() {
        bridge.getAnsagepunkteData()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("101", "102"), list(pageGot("setAnsagepunkteData"), "ansagepunkte").map { it.getString("lfdnr") })

        // With lfdnr 0 the save adds a new local point: Stoppschild appears in the final list
        // beside the edited 101.
        bridge.updateAnsagepunktData("""{"lfdnr":"0","lat":"49.24","lon":"12.68","richtg":"180","ansagetxt":"Stoppschild"}""")
        assertEquals("Speichern erfolgreich LOKAL.", ShadowToast.getTextOfLatestToast())
        bridge.updateAnsagepunktData("""{"lfdnr":"101","lat":"49.221","lon":"12.665","richtg":"90","ansagetxt":"Vorfahrt achten"}""")
        // An lfdnr that matches no local point is not saved, and the app shows its failure toast
        // instead.
        bridge.updateAnsagepunktData("""{"lfdnr":"999","ansagetxt":"gibt es nicht"}""")
        ShadowLooper.idleMainLooper()
        assertEquals("Speichern z. Zt. nicht möglich. - Versuchen Sie es später nochmal.", ShadowToast.getTextOfLatestToast())
        // Deletion takes lfdnr as a JSON number, while the updates above send it as a string.
        bridge.deleteAnsagepunktData("""{"lfdnr":102}""")
        assertEquals("Ansagepunkt lokal gelöscht.", ShadowToast.getTextOfLatestToast())
        // After the edits, 101 is renamed, the new point follows it and 102 is gone; 999 added
        // nothing.
        assertEquals(listOf("Vorfahrt achten", "Stoppschild"), db.getAllLocalAnsagepunkte().map { it["ansagetxt"] })

        var uploaded = -1
        // The callback gets success and the number of points sent; uploaded stays -1 until a
        // successful answer, which is what await watches.
        SyncOnlineData.uploadAnsagepunkte(main, jwt) { ok, count -> if (ok) uploaded = count }
        await("points uploaded") { uploaded >= 0 }
        // Both remaining points are sent (2) and 102 is not; afterwards each local row has synced
        // set to 1.
        assertEquals(2, uploaded)
        val onServer = synchronized(server) { server.ansagepunkte.values.map { it.getString("ansagetxt") } }
        assertTrue(onServer.containsAll(listOf("Vorfahrt achten", "Stoppschild")))
        assertTrue(db.getAllLocalAnsagepunkte().all { it["synced"] == "1" })
    }

    @Test
    fun testDriveIsStoredAndUploadedWhenTheAppStartsWithNetwork() {
        // Saving returns true at once, and the drive then waits as an unsynced local row.
        assertTrue(bridge.saveTestfahrtJSON("""{"bewertungen":[3,4]}""", server.fahrschulid, 1, 12))
        network(false)
        // The activity starts offline, so the drive stays unsynced and the server's table stays
        // empty.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(1, db.getUnsyncedTestfahrten().length())
        assertTrue(synchronized(server) { server.testfahrten.isEmpty() })

        network(true)
        // Once online, stopping and starting the same activity is enough to send the stored drive;
        // await polls until no local row is unsynced.
        controller.pause().stop().start()
        await("test drive accepted") { db.getUnsyncedTestfahrten().length() == 0 }
        val row = synchronized(server) { server.testfahrten.values.single() }
        // The server row holds 12, the last argument, as schuelernr and the protocol JSON
        // unchanged as a string.
        assertEquals(12, row.getInt("schuelernr"))
        assertEquals("""{"bewertungen":[3,4]}""", row.getString("protokoll"))
    }

    @Test
    fun protocolEntryIsQueuedWithItsPostStackAndDiagramRowsAndSurvivesARestart() {
        prefs.edit().putLong("schuelernr", 11).commit() // the lesson's pupil, as beginFahrstunde stores it
        bridge.addProtokollUnPostStapelLocal("201", "1", "11", "aufg_manuell_count")
        bridge.addProtokollUnPostStapelLocal("201", "1", "11", "aufg_manuell_count")
        // This third call passes 0 where the first two pass 11.
        bridge.addProtokollUnPostStapelLocal("201", "1", "0", "aufg_manuell_count")

        // The two identical calls give two post-stack rows for task 201 but queue only one task
        // entry, plus one ausb_diagr_check entry for diagram 2; the call with 0 adds no queued
        // entry and no row for 11.
        val queued = listOf("aufg_manuell_count" to 201L, "ausb_diagr_check" to 2L)
        assertEquals(queued, ProtokollStapel.getAllEntries().map { it.was to it.aufgabenr })
        assertEquals(2, db.countPoststapelRecords(11, 201, "aufg_manuell_count"))
        assertEquals("diagram 1 was checked already", 1, db.countPoststapelRecords(11, 1, "ausb_diagr_check"))
        assertEquals(1, db.countPoststapelRecords(11, 2, "ausb_diagr_check"))

        val stored = app.getSharedPreferences("protokoll_stapel", android.content.Context.MODE_PRIVATE)
        // The stack is stored as one string under the key protokoll_stapel; it is copied before
        // clearStapel and written back, so the restart has the same stack to load.
        val onDisk = stored.getString("protokoll_stapel", null)
        ProtokollStapel.clearStapel(app) // the process dies: memory is gone, the stored stack stays
        stored.edit().putString("protokoll_stapel", onDisk).commit()
        // Offline, the restart loads the stack without uploading it, so the same two entries must
        // come back in the same order.
        network(false)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(queued, ProtokollStapel.getAllEntries().map { it.was to it.aufgabenr })
    }

    @Test
    fun uploadSendsAtMost200EntriesAndRemovesJustThose() {
        // This queues 250 entries, with aufgabenr 0 to 249.
        repeat(250) { ProtokollStapel.addEntry(app, it.toLong(), 1, 11, "beginn_fstd_pause") }
        var answer: String? = null
        SyncOnlineData.uploadProtokollStapel(main, jwt) { _, message -> answer = message }
        await("upload answered") { answer != null }

        assertEquals("Protokoll-Einträge erfolgreich übertragen", answer)
        // One upload takes the first 200 (0 to 199) and leaves the last 50 (200 to 249) queued, in
        // order; the server's rows carry those first 200 values as ortnr.
        assertEquals((200L until 250L).toList(), ProtokollStapel.getAllEntries().map { it.aufgabenr })
        val sent = synchronized(server) { server.postStapel.filter { it.getString("was") == "beginn_fstd_pause" }.map { it.getLong("ortnr") } }
        assertEquals((0L until 200L).toList(), sent)
    }

    @Test
    fun studentListForThePageAndItsRefresh() {
        bridge.downloadSchuelerData()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("Huber", "Maier", "Schmid"), list(pageGot("setSchuelerData"), "schueler").map { it.getString("nachname") })

        bridge.downloadAllSchuelerFromOnline()
        // A refresh from the server reports success by toast, and await polls until that exact
        // text appears.
        await("refreshed") { ShadowToast.getTextOfLatestToast() == "Schülerdaten erfolgreich synchronisiert." }

        server.failing += "load_alle_schueler.php"
        bridge.downloadAllSchuelerFromOnline()
        assertEquals("Schülerdaten konnten nicht geladen werden.", messageOf(awaitDialog("Server-Fehler")))

        // Without a stored token the page still gets its call, now with an empty schueler array.
        prefs.edit().remove("myJWT").commit()
        bridge.downloadSchuelerData()
        ShadowLooper.idleMainLooper()
        assertEquals(0, pageGot("setSchuelerData").getJSONArray("schueler").length())
    }

    @Test
    fun tasksForAStudentFitTheirClassAndCarryCountDaysAndPassDate() {
        bridge.addProtokollUnPostStapelLocal("201", "1", "11", "aufg_manuell_count")
        bridge.addProtokollUnPostStapelLocal("201", "1", "11", "aufg_bestanden")
        bridge.getAufgabenData("11")
        ShadowLooper.idleMainLooper()
        val tasks = list(pageGot("setSchuelerAufgData"), "schuelerAufg")
        // Pupil 11 gets tasks 201 and 202. After the two calls above, 201 has count 2, anz_tag 0
        // and a bestanden value starting with today's date. The untouched 202 has count 0, anz_tag
        // -1 and keeps the bestanden of its local row.
        assertEquals(listOf(201, 202), tasks.map { it.getInt("lfdnr") })
        assertEquals(listOf(2, 0), tasks.map { it.getInt("count") })
        assertEquals(listOf(0, -1), tasks.map { it.getInt("anz_tag") })
        assertEquals(db.getAufgabeLocalByLfdnr(202)!!["bestanden"], tasks[1].getString("bestanden"))
        assertTrue(tasks[0].getString("bestanden").startsWith(java.text.SimpleDateFormat("yyyy-MM-dd").format(java.util.Date())))

        // Pupil 13 gets 202 and 203 instead, so the task set depends on the pupil, with 202
        // shared.
        bridge.getAufgabenData("13")
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(202, 203), list(pageGot("setSchuelerAufgData"), "schuelerAufg").map { it.getInt("lfdnr") })
    }

    @Test
    fun diagramsForAStudentsClassShowWhatIsChecked() {
        bridge.getAusbDiagrammData("11")
        ShadowLooper.idleMainLooper()
        val diagrams = list(pageGot("setAusbDiagrammData"), "ausbDiagramm")
        // In this test no protocol entry was made, and diagram 1 reads j while diagram 2 reads n.
        assertEquals(listOf(1 to "j", 2 to "n"), diagrams.map { it.getInt("lfdnr") to it.getString("gecheckt") })
    }

    @Test
    fun toolbarLoginDataAndGpsHintSetting() {
        // Pupil 12's name replaces the instructor subtitle, and restoring brings back the version
        // and instructor line that the login set.
        bridge.setSchuelerNameInToolbar("12")
        ShadowLooper.idleMainLooper()
        assertEquals("Schüler:in: Lena Huber", main.supportActionBar?.subtitle)
        bridge.restoreFahrlehrerSubtitle()
        ShadowLooper.idleMainLooper()
        assertEquals("V1.4, angemeldet Anna Adler", main.supportActionBar?.subtitle)

        // This returns a JSON string with the logged-in name and the same token stored in prefs.
        val login = JSONObject(bridge.getLoginData())
        assertEquals("Anna Adler", login.getString("username"))
        assertEquals(jwt, login.getString("jwt"))

        // The hint reads 1 before any save. Saving off turns it to 0, and another value such as
        // vielleicht turns it back to 1.
        assertEquals("1", bridge.getGPSQualiHinweisShow())
        bridge.saveGPSQualiHinweisShow("off")
        assertEquals("0", bridge.getGPSQualiHinweisShow())
        bridge.saveGPSQualiHinweisShow("vielleicht")
        assertEquals("1", bridge.getGPSQualiHinweisShow())
    }

    @Test
    fun dictationFillsTheTextFieldAndSpeechUsesTheGivenRate() {
        bridge.startSpracherkennung()
        val asked = shadowOf(main).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.action)
        // The recognized text is fed back as the recognizer's result for the request the bridge
        // started.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("Peter's Auto links")))
        // The apostrophe reaches the page escaped as \' inside the single-quoted JS string, and
        // the last script resets the button label.
        assertTrue(scripts.contains("document.getElementById('txt_sprachtext').innerHTML = 'Peter\\'s Auto links';"))
        assertEquals("document.getElementById('start_record').innerHTML = 'Diktat starten';", scripts.last())

        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // The test reports the engine ready, as a phone's TTS would, before asking it to speak.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        val audio = app.getSystemService(AudioManager::class.java)
        // At half the maximum media volume no warning appears; at volume 1 the low-volume toast is
        // shown.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0)
        bridge.sprich("Bitte rechts abbiegen", "0.8", "1.2")
        assertEquals("Bitte rechts abbiegen", shadowOf(tts).lastSpokenText)
        assertFalse(ShadowToast.showedToast("⚠️ Achtung: Die Medienlautstärke ist niedrig!"))

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0)
        bridge.sprich("Zu leise", "1", "1")
        assertEquals("⚠️ Achtung: Die Medienlautstärke ist niedrig!", ShadowToast.getTextOfLatestToast())
    }
}
