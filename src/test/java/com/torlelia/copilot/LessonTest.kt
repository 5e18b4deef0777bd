/*
 * Covers a driving lesson for instructor 1 and student 11: what the page and the server receive,
 * spoken announcements at point 101 and task counts at points 201 and 202. Setup begins the lesson
 * through the bridge, and gps.fix feeds positions with a heading. Results are read from the local
 * queue ProtokollStapel (queued), the local post_stapel table (postStapel), gps.spoken and the
 * scripts sent to the page.
 */
package com.torlelia.copilot

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import unnamed.ProtokollStapel

/** Driving lesson, announcement points, tasks. */
@RunWith(RobolectricTestRunner::class)
class LessonTest : AppHarness() {
    private val gps = GpsHost(this)
    private lateinit var main: MainActivity
    private lateinit var bridge: WebAppInterface

    @Before
    fun lesson() {
        grantLocationAndMicrophone()
        main = loginAs("Anna Adler")
        bridge = bridgeOf(main)
        // The lesson starts before every test, so each one begins with beginn_fahrstd queued once.
        bridge.beginFahrstunde(0, 1, 11)
        gps.deliver()
    }

    private fun postStapel(schuelernr: Long, ortnr: Long, was: String) =
        DatabaseHelper.getInstance(app).countPoststapelRecords(schuelernr, ortnr, was)

    /**
     * Counts entries still waiting in the local upload queue, unlike postStapel, which counts rows
     * kept in the database.
     */
    private fun queued(was: String, aufgabenr: Long) = ProtokollStapel.getAllEntries().count { it.was == was && it.aufgabenr == aufgabenr }

    /** Drives round and then east across announcement point 101 (heading 90°, ignore_winkel 'n'). */
    private fun passEast() {
        // The last two fixes run along latitude 49.2210 at 90°, the point's heading, so the
        // crossing counts; the earlier fixes turn the car round onto that line.
        gps.fix(49.2200, 12.6652, 180f); gps.fix(49.2200, 12.6640, 270f); gps.fix(49.2210, 12.6640, 0f)
        gps.fix(49.2210, 12.6642, 90f); gps.fix(49.2210, 12.6653, 90f)
    }

    @Test
    fun lessonSendsFixesToThePageAndUploadsEverythingAtItsEnd() {
        assertEquals(11L, prefs.getLong("schuelernr", 0))
        assertTrue(scripts.contains("init_ansage_zustand('auto')"))
        assertTrue(scripts.contains("init_schueler_name(\"Max Maier\")"))
        assertEquals(1, queued("beginn_fahrstd", 0))
        assertTrue(gps.updatesRequested)
        val notification = org.robolectric.Shadows.shadowOf(gps.service!!.get()).lastForegroundNotification
        assertEquals(R.drawable.ic_location, notification.smallIcon.resId)

        // After stabilize the page receives updateLocation calls; a pause and a test drive are
        // then saved during the lesson.
        gps.stabilize()
        assertTrue(scripts.last().contains("updateLocation({") && scripts.last().contains("latitude: 49.21"))
        bridge.beginFahrstundePause(0, 1, 11)
        assertEquals(1, queued("beginn_fstd_pause", 0))
        assertTrue(bridge.saveTestfahrtJSON("{\"punkte\":[1,2]}", server.fahrschulid, 1, 11))

        // Stopping ends GPS updates, resets the subtitle and uploads: the server must get the test
        // drive and all three events for student 11, and the local queue ends empty.
        bridge.stopFahrstunde(0, 1, 11)
        gps.deliver()
        assertFalse(gps.updatesRequested)
        assertEquals("Fahrstunde beendet", ShadowToast.getTextOfLatestToast())
        assertEquals("V1.4, angemeldet Anna Adler", main.supportActionBar?.subtitle)
        await("protocol and test drive uploaded") { synchronized(server) { server.testfahrten.size == 1 } }
        val sent = synchronized(server) { server.postStapel.filter { it.getLong("schuelernr") == 11L }.map { it.getString("was") } }
        assertTrue(sent.containsAll(listOf("beginn_fahrstd", "beginn_fstd_pause", "ende_fahrstd")))
        assertTrue(ProtokollStapel.getAllEntries().isEmpty())
    }

    @Test
    fun passedAnnouncementIsSpokenCountedAndThenLocked() {
        gps.stabilize()
        passEast()
        assertEquals(listOf("Achtung, rechts vor links"), gps.spoken)
        assertEquals(1, queued("ansage_auto_count", 101))
        assertEquals(1, postStapel(11, 101, "ansage_auto_count"))

        // A westbound fix moves the car back so the same pass can repeat; the second pass is
        // silent and adds no row.
        gps.fix(49.2210, 12.6644, 270f)
        passEast()
        assertEquals("within 180 s the point stays silent", 1, gps.spoken.size)
        assertEquals(1, postStapel(11, 101, "ansage_auto_count"))
    }

    /** Ends the lesson and begins a new one for the same student, which lifts the points' locks. */
    private fun nextLesson() {
        bridge.stopFahrstunde(0, 1, 11)
        gps.deliver()
        bridge.beginFahrstunde(0, 1, 11)
        gps.deliver()
    }

    @Test
    fun announcementModesAndMaximumPerStudent() {
        // With a maximum of one: lesson 1 speaks, lesson 2 in auto stays silent, "on" speaks
        // anyway, "off" is silent. Rows end at 3 = 1 + 1 + 1 + 0, so the silent auto pass still
        // counts and only off skips the point.
        bridge.setAnsagenMaxAnzahl("1")
        gps.stabilize()
        passEast()
        assertEquals(1, gps.spoken.size)
        nextLesson(); passEast()
        assertEquals("auto stops after the maximum", 1, gps.spoken.size)

        bridge.setAnsagenZustand("on")
        nextLesson(); passEast()
        assertEquals(2, gps.spoken.size)

        bridge.setAnsagenZustand("off")
        nextLesson(); passEast()
        assertEquals(2, gps.spoken.size)
        assertEquals("off checks no point", 3, postStapel(11, 101, "ansage_auto_count"))
    }

    @Test
    fun passAgainstThePointsDirectionSaysNothing() {
        gps.stabilize()
        // Same line, but driven west at 270°, opposite to the point's 90°, so nothing is spoken or
        // counted.
        gps.fix(49.2200, 12.6660, 90f); gps.fix(49.2210, 12.6660, 0f)
        gps.fix(49.2210, 12.6658, 270f); gps.fix(49.2210, 12.6645, 270f)
        assertTrue(gps.spoken.isEmpty())
        assertEquals(0, postStapel(11, 101, "ansage_auto_count"))
    }

    @Test
    fun taskCountsAfterPointOneThenPointTwoWithItsDiagramChecks() {
        gps.stabilize()
        // Four fixes along 49.2250 count nothing; only the fifth, at 12.6613, counts task 201, and
        // since the seed already checked diagram entry 1, only entry 2 is queued.
        for (lon in listOf(12.6590, 12.6595, 12.6603, 12.6607)) gps.fix(49.2250, lon, 90f)
        assertEquals(0, queued("aufg_auto_count", 201))
        gps.fix(49.2250, 12.6613, 90f)

        assertEquals(1, queued("aufg_auto_count", 201))
        assertEquals("one more than the seed", 2, postStapel(11, 201, "aufg_auto_count"))
        assertEquals("already checked in the seed", 1, postStapel(11, 1, "ausb_diagr_check"))
        assertEquals(1, postStapel(11, 2, "ausb_diagr_check"))
        assertEquals(1, queued("ausb_diagr_check", 2))
        assertEquals(0, queued("ausb_diagr_check", 1))
        assertTrue(scripts.any { it.contains("parseInt(gl_SchuelerAufg_ar[i].lfdnr) === 201") })
    }

    @Test
    fun narrowPassageTaskCountsNothing() {
        gps.stabilize()
        // The same five fixes on latitude 49.2270 pass task 202, which is neither counted nor
        // marked in the page's list.
        for (lon in listOf(12.6590, 12.6595, 12.6603, 12.6607, 12.6613)) gps.fix(49.2270, lon, 90f)

        assertEquals(0, queued("aufg_auto_count", 202))
        assertEquals(0, postStapel(11, 202, "aufg_auto_count"))
        assertFalse(scripts.any { it.contains("=== 202") })
    }
}
