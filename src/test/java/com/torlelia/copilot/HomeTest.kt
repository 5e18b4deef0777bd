/*
 * Exercises the main screen under Robolectric: start-up sync, failed or garbled start-up
 * downloads, the home tile grid by instructor rights, and how pages opened from tiles return to
 * the grid. Each test drives MainActivity through loginAs, storedSession or launch. It then waits
 * with await or awaitDialog for work that finishes later before asserting. The companion helpers
 * tiles and label are public so other tests read the grid the same way.
 */
package com.torlelia.copilot

import android.content.DialogInterface
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Start-up sync, home menu, network and server errors. */
@RunWith(RobolectricTestRunner::class)
class HomeTest : AppHarness() {

    companion object {
        /** The home grid's tiles, laid out as the screen shows them. */
        fun tiles(main: MainActivity): List<View> {
            // RecyclerView binds view holders only during layout, so the grid is measured exactly
            // 720 px wide and up to 4000 px tall and then laid out; a tile beyond that height
            // would have no holder and the !! below would throw.
            val rv = main.findViewById<RecyclerView>(R.id.rvHomeTiles)
            rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
            rv.layout(0, 0, 720, rv.measuredHeight)
            return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
        }

        /**
         * Reads a tile's caption; captions contain a newline, as the expected lists show.
         */
        fun label(tile: View) = tile.findViewById<TextView>(R.id.tvLabel).text.toString()
    }

    /**
     * Counts rows with a raw query; the table name is pasted into the SQL, so only fixed table
     * names are passed here, and use closes the cursor.
     */
    private fun count(table: String): Int =
        DatabaseHelper.getInstance(app).readableDatabase.rawQuery("SELECT COUNT(*) FROM $table", null).use { it.moveToFirst(); it.getInt(0) }

    @Test
    fun startupSyncRegistersDeviceUploadsLocalPointsAndFillsTables() {
        // The school id is stored and a point with lfdnr 0 is added locally before login, so the
        // sync has a device to register and a point to upload.
        prefs.edit().putString("fahrschulid", server.fahrschulid).commit()
        DatabaseHelper.getInstance(app).updateAnsagepunktData(mapOf("lfdnr" to "0", "lat" to "49.3", "lon" to "12.7", "richtg" to "45", "ansagetxt" to "Neu am Gerät"))
        loginAs("Anna Adler")

        // The sync finishes later, so the test polls under the server's lock until a device
        // exists, then expects exactly one.
        await("device registered") { synchronized(server) { server.devices.isNotEmpty() } }
        val device = server.devices.values.single()
        assertEquals(1, device.getInt("fahrlehrernr"))
        assertTrue(device.getString("bezeich").contains("Robolectric (Handy) Android"))
        assertEquals("Anna", DatabaseHelper.getInstance(app).getFahrlehrerLocalById(1)?.vorname)
        assertTrue(server.ansagepunkte.values.any { it.getString("ansagetxt") == "Neu am Gerät" })
        // Three rows per table after sync, and no point left with synced "0", so the new local
        // point was uploaded and marked.
        assertEquals(3, count("ansagepunkte_local"))
        assertEquals(0, DatabaseHelper.getInstance(app).getAllLocalAnsagepunkte().count { it["synced"] == "0" })
        assertEquals(3, count("aufgaben_local"))
        assertEquals(3, count("schueler_local"))
        assertEquals(3, count("post_stapel_local"))
        assertEquals(3, count("ausb_diagramm_local"))
    }

    @Test
    fun failingStartupDownloadOffersRestart() {
        // Only the students download fails; storedSession skips the login screen, so the failure
        // shows during start-up sync, and the positive button starts InitActivity and finishes
        // MainActivity.
        server.failing += "load_alle_schueler.php"
        storedSession(server.tokens(1).getString("jwt"), fahrlNr = 1)
        val main = launch(MainActivity::class.java)

        val dialog = awaitDialog("Startdaten unvollständig")
        click(dialog, DialogInterface.BUTTON_POSITIVE)
        assertEquals(InitActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun startupDownloadsAnsweredWithAnErrorPageOfferRestart() {
        // All five start-up downloads are put in server.garbled; the same dialog as for a failed
        // download must appear.
        server.garbled += listOf("load_fahrlehrer_record.php", "load_aufgaben.php", "load_alle_schueler.php", "load_post_stapel.php", "load_alle_ausb_diagramm.php")
        storedSession(server.tokens(1).getString("jwt"), fahrlNr = 1)
        launch(MainActivity::class.java)

        awaitDialog("Startdaten unvollständig")
    }

    @Test
    fun homeMenuShowsInstructorAndTilesByRights() {
        val admin = loginAs("Anna Adler")
        assertEquals("TORLELIA COPILOT", admin.supportActionBar?.title)
        assertEquals("V1.4, angemeldet Anna Adler", admin.supportActionBar?.subtitle)
        assertEquals("AA", admin.findViewById<TextView>(R.id.tvAvatar).text.toString())
        // Admin Anna sees six tiles in this order; index 1 is the student editor and is enabled.
        assertEquals(listOf("Fahrstunde\nbeginnen", "Fahrschüler\nbearbeiten", "Fahrlehrer\nbearbeiten", "Ansagen, Aufgaben\naufnehmen",
            "Ansagen, Aufgaben\nbearbeiten", "Testfahrt\nbeginnen"), tiles(admin).map(::label))
        assertTrue(tiles(admin)[1].isEnabled)

        // Clearing prefs removes Anna's session so the second loginAs starts fresh; Bernd lacks
        // the instructor tile, and tile 1 stays but is disabled.
        prefs.edit().clear().commit()
        val instructor = loginAs("Bernd Berger")
        val plain = tiles(instructor)
        assertFalse(plain.map(::label).contains("Fahrlehrer\nbearbeiten"))
        assertFalse(plain[1].isEnabled)
    }

    @Test
    fun tileLoadsItsPageAndBackAskHomeReturnsToGrid() {
        val main = loginAs("Anna Adler")
        // Tile 2 is "Fahrlehrer bearbeiten" in the admin order above; its URL must carry the
        // school id and an access_token parameter.
        tiles(main)[2].performClick()
        await("page loaded") { shadowOf(main.myWebView).lastLoadedUrl != null }
        assertTrue(shadowOf(main.myWebView).lastLoadedUrl.startsWith(Config.MAIN_ADMIN_PATH + "adm_fahrlehrer_tab.php?fahrschulid=${server.fahrschulid}&access_token="))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.webviewContainer).visibility)

        // Back while a page shows asks for confirmation; only the positive button hides the web
        // view and shows the grid.
        main.onBackPressedDispatcher.onBackPressed()
        val confirm = awaitDialog("Bestätigen")
        assertEquals("Möchtest du diesen Bildschirm wirklich verlassen?", messageOf(confirm))
        click(confirm, DialogInterface.BUTTON_POSITIVE)
        assertEquals(View.GONE, main.findViewById<View>(R.id.webviewContainer).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.gridContainer).visibility)

        tiles(main)[0].performClick()
        await("page shown") { main.findViewById<View>(R.id.webviewContainer).visibility == View.VISIBLE }
        // The bridge call gotoHome also returns to the grid; the main looper is drained so
        // anything the call posted runs before the checks.
        bridgeOf(main).gotoHome()
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.gridContainer).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.webviewContainer).visibility)
    }

    @Test
    fun linkToAForeignHostOpensOutsideTheApp() {
        val main = loginAs("Anna Adler")
        tiles(main)[0].performClick()
        await("page loaded") { shadowOf(main.myWebView).lastLoadedUrl != null }
        // Calls the WebViewClient directly with a hand-built main-frame GET request; true means
        // the app handles the link itself instead of the web view.
        fun follow(url: String) = shadowOf(main.myWebView).webViewClient.shouldOverrideUrlLoading(main.myWebView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        // Earlier starts are cleared so nextStartedActivity below can only be the one the foreign
        // link started.
        shadowOf(app).clearNextStartedActivities()

        // A path under MAIN_ADMIN_PATH stays in the web view (false); a foreign host is taken over
        // (true) and opened by an activity whose data is that URL.
        assertFalse(follow(Config.MAIN_ADMIN_PATH + "fahrschueler.php"))
        assertTrue(follow("https://fremd.example/seite.html"))
        assertEquals("https://fremd.example/seite.html", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun pageAndSslErrorsShowErrorViewWhoseButtonReturnsHome() {
        val main = loginAs("Anna Adler")
        tiles(main)[0].performClick()
        await("page loaded") { shadowOf(main.myWebView).lastLoadedUrl != null }
        val client = shadowOf(main.myWebView).webViewClient
        val errorView = main.findViewById<View>(R.id.errorContainer)

        @Suppress("DEPRECATION")
        client.onReceivedError(main.myWebView, -2, "net::ERR_NAME_NOT_RESOLVED", shadowOf(main.myWebView).lastLoadedUrl)
        assertEquals(View.VISIBLE, errorView.visibility)
        clickView((errorView as android.view.ViewGroup).getChildAt(1) as Button)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.gridContainer).visibility)

        // The view is hidden by hand so the following check proves the SSL error shows it again.
        errorView.visibility = View.GONE
        client.onReceivedSslError(main.myWebView, SslErrorHandler(), @Suppress("DEPRECATION") SslError(SslError.SSL_UNTRUSTED, SslCertificate("falsch.example", "unbekannt", "01.01.2026", "01.01.2027"), "https://falsch.example/"))
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, errorView.visibility)
    }

    @Test
    fun serverErrorOnInstructorListShowsServerErrorDialog() {
        // Without a stored session the instructor list is loaded at start; failing that load must
        // show the server error dialog with status 500 in its message.
        server.failing += "load_fahrlehrer_liste.php"
        prefs.edit().putString("fahrschulid", server.fahrschulid).commit()
        launch(MainActivity::class.java)

        assertEquals("Server-Fehler 500", messageOf(awaitDialog("Server-Fehler")))
    }
}
