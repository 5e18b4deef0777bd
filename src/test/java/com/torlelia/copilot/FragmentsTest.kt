/*
 * Checks that the two sample fragments on nav_graph navigate to each other by their buttons. A
 * bare AppCompatActivity hosts a NavHostFragment built from the graph, which starts on
 * FirstFragment. After each click the test idles the main looper and runs the pending child
 * transactions before it checks which fragment is shown.
 */
package com.torlelia.copilot

import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Sample fragments on the navigation graph. */
@RunWith(RobolectricTestRunner::class)
class FragmentsTest {

    @Test
    fun buttonsNavigateBetweenFirstAndSecondFragment() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val host = NavHostFragment.create(R.xml.nav_graph)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, host).setPrimaryNavigationFragment(host).commitNow()
        // The host's child manager marks the fragment currently shown as its primary navigation
        // fragment.
        fun shown() = host.childFragmentManager.primaryNavigationFragment
        assertTrue(shown() is FirstFragment)

        shown()!!.requireView().findViewById<Button>(R.id.button_first).performClick()
        ShadowLooper.idleMainLooper()
        host.childFragmentManager.executePendingTransactions()
        assertTrue(shown() is SecondFragment)

        shown()!!.requireView().findViewById<Button>(R.id.button_second).performClick()
        ShadowLooper.idleMainLooper()
        host.childFragmentManager.executePendingTransactions()
        assertTrue(shown() is FirstFragment)
    }
}
