package com.torlelia.copilot.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log

import com.torlelia.copilot.Config
import com.torlelia.copilot.GPSForegroundService

import unnamed.ProtokollStapel

/**
 * TaskRemovalService wird ausgelöst, wenn die App (Task) von der letzten Activity
 * weggewischt wird. Hier können Aufräumarbeiten durchgeführt werden, bevor die App
 * vollständig geschlossen wird.
 */
class TaskRemovalService : Service() {

    /**
     * Runs when the task is swiped away, so every step here must finish quickly and must not
     * depend on a visible activity.
     */
    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)

        // 1) Wenn letzte Seite Fahrstunde => "abbruch_fahrstd" in Protokollstapel
        val prefs = this.getSharedPreferences("TorleliaToolPrefs", Context.MODE_PRIVATE)
        val lastUrl = prefs.getString("lastWebViewUrl", "") ?: ""
        // A stored URL of the lesson page means the lesson ended without being closed normally, so
        // an abort entry is queued.
        if (lastUrl.contains("app_fahrstunde.php")) {
            // fahrl_nr is stored as an Int and widened here; schuelernr is stored as a Long and
            // must be read with getLong.
            val fahrlNr = prefs.getInt("fahrl_nr", 0).toLong()
            val schuelerNr = prefs.getLong("schuelernr", 0L)
            // If no pupil number is stored (0), addEntry rejects the entry and nothing is queued.
            ProtokollStapel.addEntry(
                context = this,
                aufgabenr = 0,
                fahrlehrernr = fahrlNr,
                schuelernr = schuelerNr,
                was = "abbruch_fahrstd"
            )
            Config.log(Log.DEBUG, "protokollstapel", "abbruch_fahrstd hinzugefügt, da App weggewischt wird.")
        }

        // 2) GPSForegroundService stoppen => via Broadcast
        val stopIntent = Intent("ACTION_STOP_GPS_SERVICE")
        // The broadcast lets a running GPS service shut itself down; stopService below covers the
        // case where no receiver handles it.
        sendBroadcast(stopIntent)

        // 3) Direkt auch versuchen, Service zu stoppen
        try {
            // Any error from stopService is only logged, so stopSelf still runs.
            stopService(Intent(this, GPSForegroundService::class.java))
            Config.log(Log.DEBUG, "TaskRemovalService", "stopService(GPSForegroundService) aufgerufen.")
        } catch (e: Throwable) {
            Config.log(Log.DEBUG, "TaskRemovalService", "stopService-Fehler: ${e.message}")
        }

        // 4) Service selbst beenden
        stopSelf()
    }

    /**
     * Binding is not used; the service exists only to receive onTaskRemoved.
     */
    override fun onBind(intent: Intent?): IBinder? {
        // In diesem Fall wird kein Binding benötigt.
        return null
    }
}
