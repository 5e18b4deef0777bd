/*
 * Tests recording as Bernd. New announcement and task points keep the fixes after them until about
 * 65 m are driven. A track keeps only fixes a few metres apart and is then uploaded or discarded.
 * A lesson and a recording share the GPS feed, and stopping one leaves the other running. Each
 * finished point shows as an onFinishPostBufferRecording() call to the page.
 */
package com.torlelia.copilot

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Recording new points, track recording. */
@RunWith(RobolectricTestRunner::class)
class RecordingTest : AppHarness() {
    private val gps = GpsHost(this)
    private lateinit var bridge: WebAppInterface
    /**
     * A getter, so DatabaseHelper.getInstance runs on each use.
     */
    private val db get() = DatabaseHelper.getInstance(app)

    @Before
    fun recorder() {
        grantLocationAndMicrophone()
        bridge = bridgeOf(loginAs("Bernd Berger"))
    }

    /** Fixes eastward along latitude 49.23, one every ~10 m, from [startLon]. */
    private fun driveEast(startLon: Double, count: Int): Double {
        var lon = startLon
        // 0.00014° of longitude at 49.23° is about 111320 m × cos 49.23° × 0.00014 ≈ 10.2 m, so
        // six steps cover about 61 m and seven about 71 m.
        repeat(count) { lon += 0.00014; gps.fix(49.2300, lon, 90f) }
        return lon
    }

    private fun finished() = scripts.count { it == "onFinishPostBufferRecording()" }

    @Test
    fun confirmedPointsAreSavedWithTheirMiniTrackAfter65Metres() {
        bridge.startGPSService()
        gps.deliver()
        gps.stabilize()
        // Three fixes 0.00007° (about 5 m) apart before the point become the start of its mini
        // track.
        for (lon in listOf(12.67000, 12.67007, 12.67014)) gps.fix(49.2300, lon, 90f)

        bridge.startNewAnsagepunkt(49.2300, 12.67021, 90.0, "Neue Ansage")
        bridge.confirmNewAnsagepunkt("Bitte links abbiegen")
        gps.deliver()
        // Six steps from 12.67021 reach 12.67105, about 61 m, so nothing is saved yet; the seventh
        // reaches about 71 m and the point is saved.
        driveEast(12.67021, 6)
        assertEquals("not yet 65 m", 0, finished())
        var end = driveEast(12.67105, 1)

        val point = db.getAllLocalAnsagepunkte().single { it["ansagetxt"] == "Bitte links abbiegen" }
        assertEquals(listOf("49.23", "12.67021", "90.0", "0"), listOf(point["lat"], point["lon"], point["richtg"], point["synced"]))
        val track = JSONArray(point["minitrack"])
        // 3 fixes before, the point itself, then 7 after: 11 entries, the point at index 3 and the
        // last fix at index 10.
        assertEquals(3 + 1 + 7, track.length())
        assertEquals(12.67021, track.getJSONObject(3).getDouble("lon"), 1e-9)
        assertEquals(end, track.getJSONObject(10).getDouble("lon"), 1e-9)
        assertTrue(scripts.any { it.startsWith("refresh_ansagepunkte(") && it.contains("Bitte links abbiegen") })
        assertEquals(1, finished())
        assertTrue(ShadowToast.showedToast("Ansagepunkt gespeichert"))

        // A task point captured the same way stores the last fix, after about 71 m, as lat2 and
        // lon2.
        bridge.startNewAufgabepunkt(49.2300, end, "Wenden in drei Zügen")
        bridge.confirmNewAufgabepunkt("Wenden in drei Zügen")
        gps.deliver()
        end = driveEast(end, 7)
        val task = db.getLocalAufgaben().single { it["bezeich"] == "Wenden in drei Zügen" }
        assertEquals(end, task["lon2"]!!.toDouble(), 1e-9)
        assertEquals(49.23, task["lat2"]!!.toDouble(), 1e-9)
        assertEquals("0", task["synced"])
        assertEquals(2, finished())

        bridge.stopGPSService()
        gps.deliver()
        assertFalse(gps.updatesRequested)
    }

    @Test
    fun cancelledPointSavesNothing() {
        bridge.startGPSService()
        gps.deliver()
        gps.stabilize()
        bridge.startNewAnsagepunkt(49.2300, 12.67000, 90.0, "Verworfen")
        bridge.cancelNewAnsagepunkt()
        bridge.startNewAufgabepunkt(49.2300, 12.67000, "Verworfen")
        bridge.cancelNewAufgabepunkt()
        gps.deliver()
        driveEast(12.67000, 10)

        // Both drafts are cancelled before driving about 100 m, so the tables keep 2 points and 3
        // tasks and no finish is signalled.
        assertEquals(2, db.getAllLocalAnsagepunkte().size)
        assertEquals(3, db.getLocalAufgaben().size)
        assertEquals(0, finished())
    }

    @Test
    fun savedTrackKeepsPointsFourMetresApartAndIsUploaded() {
        bridge.beginRecording()
        gps.deliver()
        gps.stabilize()
        // At 49.21°, 0.00002° is about 1.5 m and 0.00007° about 5.1 m: from the first kept point
        // at 12.65, the fixes at 12.65002 and 12.65009 are dropped, leaving three, which the
        // upload then removes locally.
        for (lon in listOf(12.65002, 12.65007, 12.65009, 12.65014)) gps.fix(49.2100, lon, 90f)
        assertEquals(3, db.getAllTrackPoints().size)

        bridge.stopRecording(true)
        gps.deliver()
        await("upload answered") { ShadowToast.getTextOfLatestToast() == "Track erfolgreich hochgeladen!" }
        val uploaded = synchronized(server) { server.tracks.single() }.getJSONArray("track_points")
        assertEquals(listOf(12.65, 12.65007, 12.65014), (0 until 3).map { uploaded.getJSONObject(it).getDouble("lon") })
        assertTrue(db.getAllTrackPoints().isEmpty())
        assertNull(db.getSingleTrackInfo())
    }

    @Test
    fun recordingAndLessonKeepEachOthersFixesWhenOneStops() {
        // Stopping the recording leaves the lesson's fixes going to the page; stopping the lesson
        // while recording again leaves the next fix stored as a track point.
        bridge.beginFahrstunde(0, 2, 11)
        bridge.beginRecording()
        bridge.stopRecording(false)
        gps.deliver()
        gps.stabilize()
        assertTrue(scripts.last().contains("updateLocation({"))

        bridge.beginRecording()
        bridge.stopFahrstunde(0, 2, 11)
        gps.deliver()
        gps.fix(49.2100, 12.6501)
        assertEquals(1, db.getAllTrackPoints().size)
    }

    @Test
    fun refusedUploadShowsServersAnswerAndDiscardDropsTrack() {
        bridge.beginRecording()
        gps.deliver()
        gps.stabilize()
        // An invalid JWT makes the upload fail; the toast carries the server's message, the track
        // stays, and stopRecording(false) then deletes it.
        prefs.edit().putString("myJWT", "abgelaufen").commit()
        bridge.stopRecording(true)
        await("upload answered") { ShadowToast.getTextOfLatestToast()?.startsWith("Fehler beim Upload") == true }
        assertEquals("Fehler beim Upload: Serverfehler: Token ungültig oder abgelaufen", ShadowToast.getTextOfLatestToast())
        assertEquals(1, db.getAllTrackPoints().size)

        bridge.stopRecording(false)
        assertEquals("Track-Daten verworfen", ShadowToast.getTextOfLatestToast())
        assertTrue(db.getAllTrackPoints().isEmpty())
    }
}
