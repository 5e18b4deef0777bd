package com.torlelia.copilot

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** What a phone gives the app and Robolectric, the host here, leaves out. */
object Phone {

    /** A phone's identity and platform as the app sees them; its network [up] or down. */
    fun setUp(context: Context, up: Boolean) {
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "5d41402abc4b2a76")
        loadRetrofitAsOnAndroid()
        network(context, up)
    }

    /** The active network as the phone reports it: validated internet access, or none. */
    fun network(context: Context, up: Boolean) {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        if (up) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /**
     * Retrofit chooses its callback thread from java.vm.name when its Platform class loads: on a
     * phone ("Dalvik") it answers on the main thread. The class is loaded here as on a phone.
     */
    private fun loadRetrofitAsOnAndroid() {
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        try {
            Class.forName("retrofit2.Platform")
        } finally {
            System.setProperty("java.vm.name", vm)
        }
    }
}
