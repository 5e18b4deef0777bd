/*
 * Tests the login flow: registration in the page stores the school id and opens the instructor
 * chooser, and password login stores the tokens. A stored session is reused or refreshed at
 * launch. A refused refresh or a logout clears the token and reopens the chooser. Dialogs and
 * toasts are awaited because the server's answers arrive later.
 */
package com.torlelia.copilot

import android.app.Activity
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Registration in the page, instructor choice and login, session resume, logout. */
@RunWith(RobolectricTestRunner::class)
class LoginTest : AppHarness() {

    @Test
    fun registrationPageStoresSchoolIdThenOpensInstructorListOrGoesBackToWelcome() {
        val main = openPage(Config.MAIN_FIRST_REGISTER)
        val bridge = bridgeOf(main)

        // The id goes to prefs at once; onRegistrationComplete then lists both instructors in this
        // order.
        bridge.saveTorleliaId(server.fahrschulid)
        assertEquals(server.fahrschulid, prefs.getString("fahrschulid", null))
        bridge.onRegistrationComplete()
        val list = (awaitDialog("Fahrlehrer wählen") as androidx.appcompat.app.AlertDialog).listView
        assertEquals(listOf("Anna Adler", "Bernd Berger"), (0 until list.adapter.count).map { list.adapter.getItem(it) })

        // The looper is drained before checking that WelcomeActivity started and MainActivity
        // finishes.
        bridge.goto_welcome()
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        assertEquals(WelcomeActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun instructorLogsInAndReachesHomeMenu() {
        val main = loginAs("Anna Adler")

        assertTrue(prefs.getBoolean("loggedIn", false))
        val jwt = prefs.getString("myJWT", "")!!
        // A JWT has three dot-separated parts: header, payload and signature.
        assertEquals(3, jwt.split(".").size)
        assertFalse(prefs.getString("myREF", "").isNullOrEmpty())
        assertEquals(1, prefs.getInt("fahrl_nr", 0))
        assertEquals("Anna Adler", prefs.getString("selected_user", null))
        assertEquals(6, HomeTest.tiles(main).size)
    }

    @Test
    fun loginScreenNamesInstructorAndRefusesEmptyOrWrongPassword() {
        val login = loginScreenFor("Bernd Berger").second
        // The label shows only the first name.
        assertEquals("Fahrlehrer: Bernd", login.findViewById<TextView>(R.id.tvFahrlehrerName).text.toString())

        // Empty fields are refused locally with a toast; a wrong password needs the server's
        // answer, after which the screen stays open and loggedIn stays false.
        clickView(login.findViewById(R.id.btnLogin))
        assertEquals("Bitte Benutzernamen und Passwort eingeben", ShadowToast.getTextOfLatestToast())

        login.findViewById<EditText>(R.id.etPassword).setText("falsch")
        clickView(login.findViewById(R.id.btnLogin))
        await("server's answer") { ShadowToast.getTextOfLatestToast() == "Benutzername oder Passwort falsch" }
        assertFalse(login.isFinishing)
        assertFalse(prefs.getBoolean("loggedIn", false))
    }

    @Test
    fun validSessionSyncsStraightToHomeMenu() {
        // tokens(2) gives a valid pair for instructor 2, Bernd; the app keeps that JWT and goes
        // straight to the home menu.
        val tokens = server.tokens(2)
        storedSession(tokens.getString("jwt"), tokens.getString("refresh_token"))
        val main = launch(MainActivity::class.java)

        awaitHomeMenu(main)
        assertEquals(tokens.getString("jwt"), prefs.getString("myJWT", null))
        assertEquals("V1.4, angemeldet Bernd Berger", main.supportActionBar?.subtitle)
    }

    @Test
    fun expiringSessionIsRefreshedThenSynced() {
        val refresh = server.tokens(2).getString("refresh_token")
        // The stored token comes from sign(2, 3600); the renewed one's exp, read from its
        // base64url payload, lies more than 7200 s ahead, and the refresh token is replaced too.
        val expiring = server.sign(2, 3600)
        storedSession(expiring, refresh)
        val main = launch(MainActivity::class.java)

        awaitHomeMenu(main)
        val renewed = prefs.getString("myJWT", "")!!
        assertNotEquals(expiring, renewed)
        val payload = JSONObject(String(java.util.Base64.getUrlDecoder().decode(renewed.split(".")[1])))
        assertTrue(payload.getLong("exp") - System.currentTimeMillis() / 1000 > 2 * 3600)
        assertNotEquals(refresh, prefs.getString("myREF", null))
    }

    @Test
    fun refusedRefreshClearsTokenAndShowsInstructorList() {
        // An unknown refresh token is refused, so myJWT and loggedIn are removed and the chooser
        // opens.
        storedSession(server.sign(2, 3600), "unbekannt")
        launch(MainActivity::class.java)

        awaitDialog("Fahrlehrer wählen")
        assertFalse(prefs.contains("myJWT"))
        assertFalse(prefs.contains("loggedIn"))
    }

    @Test
    fun logoutFromAvatarMenuRemovesTokenAndShowsInstructorList() {
        val main = loginAs("Bernd Berger")
        clickView(main.findViewById(R.id.action_avatar))
        // The avatar opens a popup list whose first item is Logout; clicking it clears the session
        // just as a refused refresh does.
        val list = shadowOf(app).latestPopupWindow.contentView as ListView
        assertEquals("Logout", (list.adapter.getItem(0) as android.view.MenuItem).title)
        list.performItemClick(null, 0, 0)

        awaitDialog("Fahrlehrer wählen")
        assertFalse(prefs.contains("myJWT"))
        assertFalse(prefs.contains("loggedIn"))
    }
}
