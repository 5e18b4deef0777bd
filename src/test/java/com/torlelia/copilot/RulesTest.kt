/*
 * Robolectric tests that check the rules the app's jobs rely on by calling the real classes
 * directly, with no screen involved. These cover matching a position to a path segment, trimming
 * the trailing track buffer, refusing repeated counting entries, local database upserts, schema
 * upgrade and test-drive storage, and how download callbacks handle malformed answers. The
 * geometry tests use fixed coordinates at latitude 49, where 0.0001° of longitude is about 7.3 m
 * and 0.0001° of latitude about 11.1 m.
 */
package com.torlelia.copilot

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.ProtokollStapel

/**
 * The rules the jobs rest on: passing a point, the trailing buffers, the protocol stack's duplicate
 * window, the local store's upserts.
 */
@RunWith(RobolectricTestRunner::class)
class RulesTest : AppHarness() {

    // A segment 0.0002° long (about 14.5 m) eastward at latitude 49.
    private val west = GeoPoint(49.0, 12.0000, richtg = 90.0)
    private val east = GeoPoint(49.0, 12.0002, richtg = 90.0)

    @Test
    fun pointOnOrOffThePath() {
        // A point 0.00002° north of the segment's middle is about 2.2 m off the line and matches
        // with 6.0 as the last argument. Passing 'j' keeps the heading out of the check here.
        assertNotNull(GeoUtils.getOrtAufWeg(GeoPoint(49.00002, 12.0001), west, east, 'j', 6.0))
        assertNull("about 11 m beside the path", GeoUtils.getOrtAufWeg(GeoPoint(49.0001, 12.0001), west, east, 'j', 6.0))
        // 12.0004 lies 0.0002° east of the segment's end, about 14.6 m past it.
        assertNull("beyond the segment's end", GeoUtils.getOrtAufWeg(GeoPoint(49.0, 12.0004), west, east, 'j', 6.0))
    }

    @Test
    fun directionWithinSixtyDegreesWrappingAt360UnlessIgnored() {
        // The point's heading of 40° is 50° from the segment's 90°, inside the 60° window, so 'n',
        // which checks the heading, accepts it.
        val onPath = GeoPoint(49.0, 12.0001, richtg = 40.0)
        assertNotNull(GeoUtils.getOrtAufWeg(onPath, west, east, 'n', 6.0))
        // A heading of 160° is 70° off and is refused under 'n', while 'j' accepts the same point.
        assertNull(GeoUtils.getOrtAufWeg(onPath.copy(richtg = 160.0), west, east, 'n', 6.0))
        assertNotNull(GeoUtils.getOrtAufWeg(onPath.copy(richtg = 160.0), west, east, 'j', 6.0))
        // Only the start point's richtg changes while the segment still runs east. The match at
        // 350° therefore shows that the heading is compared with the start point's stored richtg,
        // not with the segment's geometric bearing, which would be 100° away.
        val northbound = west.copy(richtg = 10.0)
        assertNotNull("350° and 10° are 20° apart", GeoUtils.getOrtAufWeg(onPath.copy(richtg = 350.0), northbound, east, 'n', 6.0))
    }

    @Test
    fun zeroLengthSegmentNeverMatchesButAShortOneChecksItsEnds() {
        // Start and end coincide, so even a point lying exactly on them gives null.
        assertNull(GeoUtils.getOrtAufWeg(west, west, west.copy(), 'j', 6.0))
        // short ends 0.00001° east of west, about 0.73 m away.
        val short = GeoPoint(49.0, 12.00001)
        // 12.00006 is about 3.6 m past short's end (0.00005° at 7.3 m per 0.0001°) and still
        // matches, so near a short segment the distance to its ends decides.
        assertNotNull(GeoUtils.getOrtAufWeg(GeoPoint(49.0, 12.00006), west, short, 'j', 6.0))
        // 12.0001 is about 6.6 m past the end, more than the 6.0 passed in, and is refused.
        assertNull(GeoUtils.getOrtAufWeg(GeoPoint(49.0, 12.0001), west, short, 'j', 6.0))
    }

    @Test
    fun ringBufferDropsCloseFixesAndTrimsOldestPointsToItsLength() {
        val buffer = GeoRingBuffer(maxDistanceMeters = 20.0, minPointDistanceMeters = 4.5)
        buffer.addPoint(GeoPoint(49.0, 12.0))
        buffer.addPoint(GeoPoint(49.0, 12.00003))
        assertEquals("2.2 m is below the minimum", 1, buffer.getPoints().size)

        // The loop adds fixes from 12.0001 to 12.0005, each about 7.3 m from the last, which gives
        // six points spanning 36.5 m. Trimming the oldest leaves three points spanning 14.6 m,
        // since four would span 21.9 m, over the 20 m limit.
        for (i in 1..5) buffer.addPoint(GeoPoint(49.0, 12.0 + i * 0.0001))
        assertEquals("three 7.3 m segments exceed 20 m", listOf(12.0003, 12.0004, 12.0005), buffer.getPoints().map { it.lon })
        assertTrue(buffer.totalDistance <= 20.0)
    }

    @Test
    fun countingEntryRepeatedWithin20SecondsOrForPupilZeroIsRefused() {
        // The first counting entry for task 201, instructor 1 and pupil 11 is accepted, and the
        // identical one right after is refused.
        assertTrue(ProtokollStapel.addEntry(app, 201, 1, 11, "aufg_auto_count"))
        assertFalse(ProtokollStapel.addEntry(app, 201, 1, 11, "aufg_auto_count"))
        assertTrue("another pupil", ProtokollStapel.addEntry(app, 201, 1, 12, "aufg_auto_count"))
        // An entry that is not a counting one is accepted twice with identical fields, even with
        // task 0.
        assertTrue("not a counting entry", ProtokollStapel.addEntry(app, 0, 1, 11, "beginn_fstd_pause"))
        assertTrue(ProtokollStapel.addEntry(app, 0, 1, 11, "beginn_fstd_pause"))
        // A counting entry for pupil 0 is refused although nothing like it was stored before.
        assertFalse(ProtokollStapel.addEntry(app, 201, 1, 0, "aufg_manuell_count"))
        // Four entries remain: the first count, the other pupil's count and both non-counting
        // entries.
        assertEquals(4, ProtokollStapel.getAllEntries().size)
    }

    @Test
    fun countingEntryOlderThan20SecondsNoLongerBlocks() {
        // The stored entry is dated 25 s back in the same yyyy-MM-dd HH:mm:ss form, which puts it
        // outside the 20 s window.
        val before = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(System.currentTimeMillis() - 25_000))
        val stored = JSONArray().put(JSONObject().put("aufgabenr", 101).put("fahrlehrernr", 1).put("schuelernr", 11)
            .put("was", "ansage_auto_count").put("zeit", before).put("sync", false))
        // commit writes synchronously into the preferences the stack persists to, and loadStapel
        // then reads that JSON into the in-memory stack.
        app.getSharedPreferences("protokoll_stapel", Context.MODE_PRIVATE).edit().putString("protokoll_stapel", stored.toString()).commit()
        ProtokollStapel.loadStapel(app)

        assertTrue(ProtokollStapel.addEntry(app, 101, 1, 11, "ansage_auto_count"))
        assertEquals(2, ProtokollStapel.getAllEntries().size)
    }

    @Test
    fun taskUpsertInsertsNewUpdatesKnownAndRefusesUnknownNumbers() {
        val db = DatabaseHelper.getInstance(app)
        // lfdnr 0 asks for a new task, and the number it receives is read back from the only local
        // row.
        assertTrue(db.updateAufgabeData(mapOf("lfdnr" to "0", "bezeich" to "Parken", "lat" to "49.1")))
        val lfdnr = db.getLocalAufgaben().single()["lfdnr"]!!
        // The update omits lat, and the stored 49.1 comes back as 0.0, so a missing field gets a
        // default instead of keeping its old value.
        assertTrue(db.updateAufgabeData(mapOf("lfdnr" to lfdnr, "bezeich" to "Einparken")))
        val row = db.getLocalAufgaben().single()
        assertEquals("Einparken", row["bezeich"])
        assertEquals("an update writes every field", "0.0", row["lat"])
        // An lfdnr with no local row is neither inserted nor updated, and the call returns false.
        assertFalse(db.updateAufgabeData(mapOf("lfdnr" to "999", "bezeich" to "fehlt")))
    }

    @Test
    fun databaseFromBeforeVersion17IsUpgraded() {
        // A version 16 database holding only the old ansagepunkte_local table is created at the
        // helper's database path before getInstance opens it.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("fahrlehrer_tool.db").apply { parentFile!!.mkdirs() }, null).use {
            it.execSQL("CREATE TABLE ansagepunkte_local (lfdnr INTEGER PRIMARY KEY, fahrschulid TEXT NOT NULL, richtg REAL NOT NULL DEFAULT 0, lat REAL NOT NULL DEFAULT 0, lon REAL NOT NULL DEFAULT 0, ansagetxt TEXT NOT NULL DEFAULT '')")
            it.version = 16
        }
        val db = DatabaseHelper.getInstance(app)
        // Opening through the helper upgrades the file to 25, and the upsert with kommentar shows
        // that the upgraded database accepts that field for a task.
        assertEquals(25, db.writableDatabase.version)
        assertTrue(db.updateAufgabeData(mapOf("lfdnr" to "0", "bezeich" to "Parken", "kommentar" to "eng")))
    }

    @Test
    fun downloadWhoseFieldHasTheWrongTypeReportsFailure() {
        // Hand-built 200 responses are passed straight to each callback's onResponse, so no
        // request is sent. Each body carries the expected key with a value of the wrong type.
        val request = Request.Builder().url(server.baseUrl).build()
        fun answer(body: String) = Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200).message("OK").body(body.toResponseBody()).build()
        val call = OkHttpClient().newCall(request)
        val results = mutableListOf<Boolean>()
        SchuelerCallback({ results += it }, app).onResponse(call, answer("""{"schueler":{"0":{"lfdnr":11}}}"""))
        AusbDiagrammCallback({ results += it }, app).onResponse(call, answer("""{"ausb_diagramm":{}}"""))
        SchuelerAufgabenCallback({ ok, _ -> results += ok }, app).onResponse(call, answer("""{"aufgaben":{}}"""))
        FahrlehrerSingleCallback({ ok, _ -> results += ok }, app).onResponse(call, answer("""{"fahrlehrer":[]}"""))
        assertEquals(listOf(false, false, false, false), results)
    }

    @Test
    fun aTestDriveGuidIsStoredOnce() {
        val db = DatabaseHelper.getInstance(app)
        // The first insert of guid g-1 returns a positive row id.
        assertTrue(db.insertTestfahrtLocal("g-1", "FS-4711", 1, 11, "{}", "2026-12-18 10:00:00") > 0)
        // A second insert with the same guid returns -1 and, as the next check shows, leaves the
        // first protocol {} in place.
        assertEquals(-1L, db.insertTestfahrtLocal("g-1", "FS-4711", 1, 11, "{\"neu\":1}", "2026-12-18 10:05:00"))
        assertEquals(listOf("{}"), (0 until db.getUnsyncedTestfahrten().length()).map { db.getUnsyncedTestfahrten().getJSONObject(it).getString("protokoll") })
    }
}
