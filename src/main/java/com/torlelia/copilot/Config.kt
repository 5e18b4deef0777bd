/*
 * Holds app-wide settings: the version number, server URLs built from a base URL plus that
 * version, two numeric thresholds, a logging hook and a network check. The URL properties are
 * getters, so each read rebuilds its string from the current base URL.
 */
package com.torlelia.copilot

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log

object Config {
    val APP_VERSION_NR = "14"
    /**
     * The school server's base URL, read from the JVM system property "torlelia.server" on each
     * use; the paths below follow it.
     */
    val HAUPT_DOMAIN: String get() = System.getProperty("torlelia.server", "https://www.lernportal.example/")
    /**
     * Each path below is recomputed on every access, e.g. MAIN_FIRST_LOGIN becomes base URL +
     * "FahrlehrerToolAdmin/_anmelde_form.html".
     */
    val MAIN_ADMIN_PATH get() = HAUPT_DOMAIN + "FahrlehrerToolAdmin/"
    val MAIN_FIRST_LOGIN get() = "${MAIN_ADMIN_PATH}_anmelde_form.html"
    val MAIN_FIRST_REGISTER get() = HAUPT_DOMAIN + "FahrlehrerAnmeldung/login_reg_forms.php?sreg=j&vnr=" + APP_VERSION_NR
    /**
     * With APP_VERSION_NR "14" this gives base URL + "FahrlehrerTool_14/", so the version string
     * selects the server directory.
     */
    val MAIN_DOMAIN_PATH get() = HAUPT_DOMAIN + "FahrlehrerTool_" + APP_VERSION_NR + "/"
    val OBERGURU_PATH get() = HAUPT_DOMAIN + "FahrlehrerOberguru/"

    const val GPS_RECORD_MIN_DIST = 4.4
    val ANSAGE_MIN_REPEAT_TIME_SEK = 180.0

    /** Debug logging; currently does nothing. */
    fun log(priority: Int, tag: String, message: String) {
    }

    /**
     * Returns true only when the active network reports both the INTERNET and VALIDATED
     * capabilities; no active network or no capabilities gives false.
     */
    fun isInternetAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false

        val capabilities = cm.getNetworkCapabilities(network) ?: return false

        val hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val isValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

        if (!(hasInternet && isValidated)) {
            log(Log.DEBUG, "Netz", "Keine gültige Internetverbindung erkannt")
        }

        return hasInternet && isValidated
    }
}
