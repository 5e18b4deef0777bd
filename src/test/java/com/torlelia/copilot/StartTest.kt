package com.torlelia.copilot

import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun initWithoutNetworkSkipsUpdateCheckAndOpensWelcome() {
        val init = Robolectric.buildActivity(InitActivity::class.java).setup().get()

        assertEquals("Keine Internetverbindung – Update‐Check übersprungen", ShadowToast.getTextOfLatestToast())
        assertEquals(WelcomeActivity::class.java.name, shadowOf(init).nextStartedActivity.component?.className)
    }

    @Test
    fun mainWithoutNetworkShowsNoNetworkDialogOverItsLayout() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()

        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Keine Internetverbindung", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString())
        assertNotNull(main.findViewById<FrameLayout>(R.id.action_avatar).findViewById<TextView>(R.id.tvAvatar))
        assertNotNull(main.findViewById<RecyclerView>(R.id.rvHomeTiles))
        assertNotNull(main.myWebView)
    }
}
