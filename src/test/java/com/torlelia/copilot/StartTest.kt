/*
 * Robolectric tests of the launch path: where InitActivity's update check sends the user, the
 * update dialog's download, postpone and permission branches, MainActivity without network, the
 * welcome screen's two buttons and pages that end in the error view. Each test builds an activity
 * with Robolectric, then uses AppHarness helpers to wait for the dialog, toast or started intent
 * that the asynchronous start code produces, and clicks or inspects it. The stored prefs, the
 * server values and the network state are set through AppHarness before launching.
 */
package com.torlelia.copilot

import android.app.DownloadManager
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Start and update check, welcome. */
@RunWith(RobolectricTestRunner::class)
class StartTest : AppHarness() {

    /**
     * Polls until the application records a started activity and returns its class name.
     * nextStartedActivity removes the intent it returns, so each call consumes one start.
     */
    private fun awaitStarted(): String {
        var started: android.content.Intent? = null
        await("an activity started") { shadowOf(app).nextStartedActivity?.also { started = it } != null }
        return started!!.component!!.className
    }

    @Test
    fun currentVersionGoesToWelcomeWithoutSchoolIdAndToMainWithIt() {
        // With no fahrschulid stored, a current version leads to the welcome screen.
        Robolectric.buildActivity(InitActivity::class.java).setup()
        assertEquals(WelcomeActivity::class.java.name, awaitStarted())

        // commit stores the school id synchronously, so the second launch finds it and opens
        // MainActivity.
        prefs.edit().putString("fahrschulid", server.fahrschulid).commit()
        Robolectric.buildActivity(InitActivity::class.java).setup()
        assertEquals(MainActivity::class.java.name, awaitStarted())
    }

    @Test
    fun newerVersionOffersUpdateThatDownloadsOrIsPostponed() {
        // Offering version 15 is newer than the version the app reports, so the update dialog
        // appears.
        server.latestVersion = "15"
        val init = Robolectric.buildActivity(InitActivity::class.java).setup().get()
        val dialog = awaitDialog("App‐Update verfügbar")
        assertEquals("Version 15 ist verfügbar.", messageOf(dialog))
        // Install permission is granted before the positive click so the download branch runs
        // instead of the permission dialog.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        click(dialog, DialogInterface.BUTTON_POSITIVE)

        // Exactly one download is enqueued, for the APK under the server's base URL.
        app.getSystemService(DownloadManager::class.java).query(DownloadManager.Query()).use {
            assertTrue(it.moveToFirst())
            assertEquals("${server.baseUrl}FahrlehrerOberguru/downloads/copilot-15.apk", it.getString(it.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)))
            assertFalse(it.moveToNext())
        }
        assertEquals("Download gestartet…", ShadowToast.getTextOfLatestToast())
        assertTrue(init.isFinishing)

        // A fresh launch shows the dialog again. Its negative button postpones the update and
        // continues to the welcome screen, because no school id is stored.
        Robolectric.buildActivity(InitActivity::class.java).setup()
        click(awaitDialog("App‐Update verfügbar"), DialogInterface.BUTTON_NEGATIVE)
        assertEquals(WelcomeActivity::class.java.name, awaitStarted())
    }

    @Test
    fun updateWithoutInstallPermissionAsksForUnknownSources() {
        server.latestVersion = "15"
        // Without install permission the positive button leads to a second dialog, whose positive
        // button opens the unknown-sources settings screen.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        Robolectric.buildActivity(InitActivity::class.java).setup()
        click(awaitDialog("App‐Update verfügbar"), DialogInterface.BUTTON_POSITIVE)
        click(awaitDialog("Berechtigung benötigt"), DialogInterface.BUTTON_POSITIVE)
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun updateInProgressSkipsTheCheck() {
        server.latestVersion = "15"
        // With update_in_progress set, the check is skipped although 15 is offered. The started
        // intent is read right after setup with no waiting, and no update dialog exists.
        prefs.edit().putBoolean("update_in_progress", true).commit()
        val init = Robolectric.buildActivity(InitActivity::class.java).setup().get()
        assertEquals(WelcomeActivity::class.java.name, shadowOf(init).nextStartedActivity.component?.className)
        assertNull(dialogTitled("App‐Update verfügbar"))
    }

    @Test
    fun withoutNetworkTheCheckIsSkippedWithToast() {
        // With the network off, the skip toast is shown and the welcome screen has already been
        // started when setup returns.
        network(false)
        val init = Robolectric.buildActivity(InitActivity::class.java).setup().get()

        assertEquals("Keine Internetverbindung – Update‐Check übersprungen", ShadowToast.getTextOfLatestToast())
        assertEquals(WelcomeActivity::class.java.name, shadowOf(init).nextStartedActivity.component?.className)
    }

    @Test
    fun mainWithoutNetworkShowsNoNetworkDialogOverItsLayout() {
        network(false)
        // The no-network dialog appears, yet MainActivity's layout is still inflated: the avatar
        // text, home tiles and WebView are all present.
        val main = launch(MainActivity::class.java)

        assertNotNull(awaitDialog("Keine Internetverbindung"))
        assertNotNull(main.findViewById<FrameLayout>(R.id.action_avatar).findViewById<TextView>(R.id.tvAvatar))
        assertNotNull(main.findViewById<RecyclerView>(R.id.rvHomeTiles))
        assertNotNull(main.myWebView)
    }

    /**
     * Clicks a welcome button and checks that the intent targets MainActivity. It then builds
     * MainActivity from that same intent and returns the URL its WebView loads.
     */
    private fun welcomeOpens(button: Int): String {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        clickView(welcome.findViewById<Button>(button))
        val intent = shadowOf(welcome).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        await("page loaded") { shadowOf(main.myWebView).lastLoadedUrl != null }
        return shadowOf(main.myWebView).lastLoadedUrl
    }

    @Test
    fun welcomeYesLoadsLoginPageAndNoTheRegistrationPage() {
        // Both URLs carry empty fahrschulid and access_token values because nothing is stored. The
        // registration constant is followed by & where the login one takes ?.
        assertTrue(welcomeOpens(R.id.btnYes).startsWith(Config.MAIN_FIRST_LOGIN + "?fahrschulid=&access_token="))
        assertTrue(welcomeOpens(R.id.btnNo).startsWith(Config.MAIN_FIRST_REGISTER + "&fahrschulid=&access_token="))
    }

    @Test
    fun foreignHostOrRefusedPageShowsErrorView() {
        // A URL on a foreign host shows the error view at once and is never loaded into the
        // WebView.
        val foreign = openPage("https://www.driving-school.example/FahrlehrerToolAdmin/_anmelde_form.html")
        assertEquals(View.VISIBLE, foreign.findViewById<View>(R.id.errorContainer).visibility)
        assertNull(shadowOf(foreign.myWebView).lastLoadedUrl)

        // For a page on the app's own domain that is refused, the error view appears
        // asynchronously, so the test waits for it. The WebView loads nothing and the main content
        // is hidden.
        val refused = openPage(Config.MAIN_DOMAIN_PATH + "app_schueler_auswahl.php")
        await("error view") { refused.findViewById<View>(R.id.errorContainer).visibility == View.VISIBLE }
        assertNull(shadowOf(refused.myWebView).lastLoadedUrl)
        assertFalse(refused.findViewById<View>(R.id.content_main).isShown)
    }
}
