package com.torlelia.copilot

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.speech.tts.TextToSpeech
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Android's part for GPSForegroundService: it starts the service with the intents the app sends,
 * the phone's TTS engine reports itself ready, and the location provider hands fixes to the
 * LocationCallback the service registered.
 */
class GpsHost(private val harness: AppHarness) {
    var service: ServiceController<GPSForegroundService>? = null
    lateinit var tts: TextToSpeech
    private var startId = 0

    val spoken: List<String> get() = shadowOf(tts).spokenTextList

    /** Delivers every service start and stop the app has asked for since the last call. */
    fun deliver() {
        val app = shadowOf(harness.app)
        while (true) {
            val intent = app.nextStartedService ?: break
            if (intent.component?.className != GPSForegroundService::class.java.name) continue
            val controller = service ?: Robolectric.buildService(GPSForegroundService::class.java, intent).create().also {
                service = it
                tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
                shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
            }
            controller.withIntent(intent).startCommand(0, ++startId)
            if (shadowOf(controller.get()).isStoppedBySelf) stop()
        }
        while (true) {
            val intent = app.nextStoppedService ?: break
            if (intent.component?.className == GPSForegroundService::class.java.name) stop()
        }
        ShadowLooper.idleMainLooper()
    }

    private fun stop() {
        service?.destroy()
        service = null
    }

    private fun field(name: String): Any? =
        GPSForegroundService::class.java.getDeclaredField(name).apply { isAccessible = true }.get(service!!.get())

    /** Whether the service has location updates running, which it may only with fine location granted. */
    val updatesRequested: Boolean
        get() = service != null && field("locationUpdatesActive") == true &&
            harness.app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    fun fix(lat: Double, lon: Double, bearing: Float = 0f, accuracy: Float = 5f, speed: Float = 10f) {
        if (!updatesRequested) fail("no location updates requested")
        val location = Location("fused").apply {
            latitude = lat; longitude = lon; this.bearing = bearing; this.accuracy = accuracy; this.speed = speed
            time = System.currentTimeMillis()
        }
        (field("locationCallback") as LocationCallback).onLocationResult(LocationResult.create(listOf(location)))
        ShadowLooper.idleMainLooper()
    }

    /** Three good fixes far from every point, after which the service trusts the GPS. */
    fun stabilize() = repeat(3) { fix(49.2100, 12.6500) }
}
