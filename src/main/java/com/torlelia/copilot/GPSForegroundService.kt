/*
 * Runs as a foreground service that receives location fixes, either from the fused location
 * provider or from a timer that feeds synthetic fixes into the same callback, and turns them into
 * track recording, announcement triggers and task triggers. Each accepted fix takes one path: an
 * accuracy gate, the pre ring buffer, the post buffer of a pending marker recording, the two
 * trigger checks, a location broadcast and, while recording, a database row. Callers steer it only
 * through the "action" string extra of onStartCommand, and three mode flags (recording, lesson,
 * service) decide whether a stop action may end location updates. A marker recording needs
 * START_NEW_* and then CONFIRM_*. It is saved once the post buffer has covered its distance or
 * three minutes after confirmation, and only when a later fix arrives. Results leave the service
 * as local broadcasts and database writes.
 */
package com.torlelia.copilot

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.cos
import org.json.JSONArray
import org.json.JSONObject
import unnamed.ProtokollStapel

/**
 * All state lives in plain fields with no locking. Provider fixes, simulated fixes, onStartCommand
 * and the posted toasts all run on the main looper, so they never interleave.
 */
class GPSForegroundService : Service() {

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Created once in onCreate. removeLocationUpdates can only match the registered request
     * because this same instance is passed to both calls.
     */
    private lateinit var locationCallback: LocationCallback
    private lateinit var myTTS: MyTTS

    /**
     * Set by BEGIN_RECORDING and cleared by STOP_RECORDING. While it is true and a track id
     * exists, every accepted fix is written to that track.
     */
    private var isRecording = false
    private var currentTrackId: Long? = null
    /**
     * Lesson mode and service mode. Together with isRecording they decide whether fixes are
     * broadcast and whether a stop action may halt updates.
     */
    private var isFahrStdRunning = false
    private var isGPSAnsageAufgabeRecordRunning = false

    /**
     * Read by every start action and by onCreate to choose between provider updates and the mock
     * runnable.
     */
    private var isGPSSimulating = false
    /**
     * Guard for start/stopLocationUpdates, so each acts only on a state change. It tracks provider
     * updates only, not the mock runnable.
     */
    private var locationUpdatesActive = false
    /**
     * Last accepted fix. The trigger checks need a segment from it to the current fix, so nothing
     * can trigger on the first accepted fix.
     */
    private var previousGeo: GeoPoint? = null

    private val mockHandler = Handler(Looper.getMainLooper())
    /**
     * Tick index of the simulation. Start actions reset it to 0, so the synthetic track starts
     * again at its base point.
     */
    private var mockCount = 0
    /**
     * Feeds one synthetic fix per second straight into locationCallback, so simulated fixes pass
     * the same accuracy gate and processing as real ones. It reposts itself until it is removed
     * from mockHandler.
     */
    private val mockRunnable = object : Runnable {
        override fun run() {
            val lat = 49.1706211084
            val lon = 12.813031686

            // MIN_POINT_DISTANCE_METERS-Abstand pro Sekunde simulieren
            val deltaLonPerPoint = (360.0 / (4.0075e7 * cos(Math.toRadians(lat))))
            // The offset grows linearly with mockCount, so tick n lies n × 4.5 m east of the base
            // point. Tick 10 is about 45 m east, which is about 0.000618 degrees.
            val shiftedLon = lon + deltaLonPerPoint * MIN_POINT_DISTANCE_METERS * mockCount

            val location = Location("GPS").apply {
                latitude = lat
                longitude = shiftedLon
                // An accuracy of 5 is under the 15 m threshold. The gate therefore accepts
                // simulated fixes from the third tick on.
                accuracy = 5f
                bearing = 0f
                time = System.currentTimeMillis()
            }

            // Wrapped as a LocationResult so the callback cannot tell a simulated fix from a real
            // one.
            val result = LocationResult.create(listOf(location))
            locationCallback.onLocationResult(result)


            mockCount++
            mockHandler.postDelayed(this, 1_000L)
        }
    }


    companion object {
        /**
         * Span in meters given to the pre ring buffer, together with the point spacing.
         */
        private const val PRE_BUFFER_DISTANCE_METERS: Double = 23.0
        /**
         * Distance travelled after the marker that ends the post phase. It is compared with
         * postCumulativeDistance, not with what the ring buffer keeps.
         */
        private const val POST_BUFFER_DISTANCE_METERS: Double = 65.0
        /**
         * Point spacing for both ring buffers. It is also the step per tick of the simulation.
         */
        private const val MIN_POINT_DISTANCE_METERS: Double = 4.5
    }

    // 1) Vorhalt-Puffer (23 m) mit 4,5 m Punktabstand:
    private val geoRingBuffer = GeoRingBuffer(PRE_BUFFER_DISTANCE_METERS, MIN_POINT_DISTANCE_METERS)

    // 2) Nachhalt-Puffer (65 m kumuliert) mit 4,5 m Punktabstand:
    private lateinit var postRingBuffer: GeoRingBuffer
    /**
     * Sum of straight-line distances between consecutive accepted fixes since the marker. The
     * first term runs from the marker to the first fix, because the start actions seed
     * lastPostPoint with the marker.
     */
    private var postCumulativeDistance: Double = 0.0
    private var lastPostPoint: GeoPoint? = null
    /**
     * Becomes true once the distance is reached. After that, fixes no longer go into the post
     * buffer, but the recording still waits for confirmation before it is saved.
     */
    private var postBufferFull: Boolean = false

    // Temporäre Speicherung der vom Vorhalt-Puffer geliefrten Punkte während Bestätigung
    private var preTrack: List<GeoPoint> = emptyList()
    /**
     * True from START_NEW_* until finish or cancel. Only while it is true does the callback feed
     * the post buffer, and CONFIRM_* is dropped while it is false.
     */
    private var isAufnahmePending: Boolean = false
    private var isAufnahmeConfirmed: Boolean = false
    /**
     * Taken from elapsedRealtime, so the three-minute timeout is not affected by changes to the
     * wall clock.
     */
    private var confirmTime: Long = 0L

    /**
     * Marker data from the start action. These fields become the saved record's own position,
     * direction and text, and CONFIRM_* overwrites the text.
     */
    private var pendingLat: Double = 0.0
    private var pendingLon: Double = 0.0
    private var pendingRichtg: Double = 0.0
    private var pendingText: String = ""

    // Art der Aufnahme
    private enum class AufnahmeArt { ANSAGE, AUFGABE }
    /**
     * Decides at save time which kind of record the mini track becomes. Any value other than
     * ANSAGE, including null, is saved as a task.
     */
    private var pendingArt: AufnahmeArt? = null

    /**
     * Incremented by both trigger checks, so it rises by two for each fix that reaches them.
     */
    private var trigger_count: Long = 0


    // Variablen für GPS-Stabilisierung:
    private var goodFixCount: Int = 0
    /**
     * Three consecutive fixes with an accuracy of 15 m or better switch the gate on. A worse fix
     * resets only the counter; once gpsStabilized is true it stays true for the life of the
     * service.
     */
    private val requiredGoodFixes: Int = 3
    private val accuracyThreshold: Float = 15f  // in Metern
    private var gpsStabilized: Boolean = false

    /**
     * startForeground is called at the end of the notification setup so the service runs in the
     * foreground before any action is handled. The channel id must match the id given to the
     * builder.
     */
    override fun onCreate() {
        super.onCreate()
        Log.d("GPSForegroundService", "onCreate aufgerufen")
        // Notification-Channel und Foreground-Service anlegen
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26. Below that, the channel id given to the
        // builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "gps_tracking_channel",
                "GPS Tracking",
                NotificationManager.IMPORTANCE_LOW
            )
            notificationManager.createNotificationChannel(channel)
        }
        val notification = NotificationCompat.Builder(this, "gps_tracking_channel")
            .setContentTitle("FahrlehrerTool")
            .setContentText("GPS-Service aktiv …")
            .setSmallIcon(R.drawable.ic_location)
            .build()
        // Notification id 1 is the service's only ongoing notification.
        startForeground(1, notification)

        // FusedLocationProviderClient
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        myTTS = MyTTS(this)
        // One callback serves both real and simulated fixes, so every later step is shared by both
        // sources.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)
                // A result can carry several fixes, and each one runs through all the steps below
                // in order.
                for (location in locationResult.locations) {
                    // GPS-Stabilisierung: Nur Punkte akzeptieren, wenn Genauigkeit gut und Stabilisierung gegeben ist.
                    if (location.accuracy <= accuracyThreshold) {
                        goodFixCount++
                        if (goodFixCount >= requiredGoodFixes) {
                            gpsStabilized = true
                        }
                    } else {
                        goodFixCount = 0
                    }
                    if (!gpsStabilized) {
                        val msg = "GPS noch nicht stabil (Acc: ${location.accuracy} m), überspringe Punkt"
                        Log.d("GPSForegroundService", msg)
                        // Posts a toast for every skipped fix, which means about one per second
                        // until the gate opens.
                        Handler(Looper.getMainLooper()).post {
                            Toast.makeText(this@GPSForegroundService, msg, Toast.LENGTH_SHORT).show()
                        }
                        continue
                    }

                    val lat: Double = location.latitude
                    val lon: Double = location.longitude
                    // Converts m/s to km/h; 10 m/s becomes 36 km/h.
                    val speedKmh = location.speed * 3.6f

                    // Aktuellen Punkt erzeugen
                    val currentGeo = GeoPoint(
                        lat = lat,
                        lon = lon,
                        richtg = location.bearing.toDouble(),
                        accuracy = location.accuracy,
                        speed = speedKmh
                    )

                    // 1) In den Vorhalt-Puffer (23 m) werfen
                    geoRingBuffer.addPoint(currentGeo)

                    // Every accepted fix has already entered the pre buffer. During a pending
                    // recording, fixes both before and after confirmation extend the post phase;
                    // confirmation only enables the finish check.
                    if (isAufnahmePending) {
                        // 2) Wenn bereits eine Nachhalt‐Aufnahme gestartet wurde (aber nicht schon fertig):
                        if (!postBufferFull) {
                            // Akkumulierte Distanz zum letzten Post‐Punkt
                            lastPostPoint?.let { last ->
                                postCumulativeDistance += GeoUtils.distanceInMeters(
                                    last.lat, last.lon,
                                    currentGeo.lat, currentGeo.lon
                                )
                            }
                            // Moved on before the threshold test, so the next fix measures from
                            // this one. With fixes 4.5 m apart, the 14th brings the sum to 63 m
                            // and the 15th to 67.5 m, which reaches 65.
                            lastPostPoint = currentGeo

                            // Fügt den Punkt in den post-ringBuffer ein
                            postRingBuffer.addPoint(currentGeo)

                            // Prüfen, ob POST_BUFFER_DISTANCE_METERS zurückgelegt wurden
                            if (postCumulativeDistance >= POST_BUFFER_DISTANCE_METERS) {
                                // Latched, so the distance stops growing and the post buffer keeps
                                // what it holds at this point.
                                postBufferFull = true
                                Config.log(Log.DEBUG,
                                    "GPSForegroundService",
                                    "Aufnahmepunkt Post\u2011Buffer ist voll (${postRingBuffer.maxDistanceMeters} m erreicht)"
                                )
                            } else {
                                // Fortschritt loggen
                                val msg = "Aufnahmepunkt Post kumuliert: $postCumulativeDistance m — Pts=${postRingBuffer.getPoints().size}"
                                Config.log(Log.DEBUG, "GPSForegroundService", msg)
                            }
                        }

                        // 3) Wenn bestätigt wurde und der Buffer voll ist oder der Zwangs‐Timeout erreicht wurde
                        if (isAufnahmeConfirmed) {
                            // 180 000 ms after confirmation, the recording is saved even if the
                            // distance is not reached. Confirmed at t, a fix at t+179 s still
                            // waits, while one at t+181 s finishes with, say, only 40 m.
                            val elapsed = SystemClock.elapsedRealtime() - confirmTime
                            val forceTimeout = elapsed >= 3 * 60 * 1000L  // 180 000 ms = 3 Minuten

                            // Warte, bis postBufferFull ODER forceTimeout
                            if (postBufferFull || forceTimeout) {
                                Config.log(Log.DEBUG,"GPSForegroundService",
                                    "Ansage fertig – full=$postBufferFull timeout=$forceTimeout")
                                // Finishing happens only inside this callback. Without further
                                // fixes, a confirmed recording stays pending.
                                finishPostBufferRecording()
                                isAufnahmePending = false
                                isAufnahmeConfirmed = false
                            } else {
                                Config.log(Log.DEBUG,"GPSForegroundService",
                                    "…warte auf 30 m oder Timeout (${elapsed/1000}s)")
                            }
                        }
                    }

                    // Trigger-Logik (Aufgaben, Ansagen)
                    previousGeo?.let { prev ->

                        checkGPSLocalAufgabenTriggerpunkte(currentGeo, prev)
                        // Tasks are checked before announcements. Both use the segment from prev
                        // to currentGeo and reload their lists from the database on every fix.
                        checkGPSLocalTriggerpunkte(currentGeo, prev)

                    }

                    // 4) previousGeo aktualisieren und Broadcast senden, falls aktiv
                    previousGeo = currentGeo
                    // When the insert below also succeeds while recording, the same fix is
                    // broadcast twice.
                    if (isFahrStdRunning || isGPSAnsageAufgabeRecordRunning) {
                        sendLocationBroadcast(lat, lon, location.accuracy, location.bearing, speedKmh, location.altitude)
                    }

                    // 5) Trackpunkt speichern (insertGPSData) und bei Erfolg Broadcast senden
                    if (isRecording) {
                        // Nothing is written until BEGIN_RECORDING has produced a track id.
                        currentTrackId?.let { trackId ->
                            val fahrlNr = getSharedPreferences("TorleliaToolPrefs", Context.MODE_PRIVATE)
                                .getInt("fahrl_nr", 0)
                            val dbHelper = DatabaseHelper.getInstance(this@GPSForegroundService)
                            // Local wall-clock time in the device's default locale, built fresh
                            // for each row.
                            val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
                            // The second broadcast is sent only when insertGPSData reports
                            // success.
                            if (dbHelper.insertGPSData(
                                    trackId,
                                    lat,
                                    lon,
                                    location.speed * 3.6f,
                                    location.bearing,
                                    location.accuracy,
                                    timestamp,
                                    fahrlNr
                                )
                            ) {
                                sendLocationBroadcast(
                                    lat,
                                    lon,
                                    location.accuracy,
                                    location.bearing,
                                    location.speed * 3.6f,
                                    location.altitude
                                )
                            }
                        }
                    }
                }
            }
        }


        // Starten, falls bereits im Simulationsmodus
        if (isGPSSimulating) {
            // Simulation that is already active at creation starts one second later.
            mockHandler.postDelayed(mockRunnable, 1_000L)
        }
    }


    /**
     * Sendet ein Broadcast mit den aktuellen GPS-Werten.
     */
    private fun sendLocationBroadcast(lat: Double, lon: Double, accuracy: Float, heading: Float, speed: Float, altitude: Double) {
        // A local broadcast reaches only receivers registered in this process for
        // GPS_LOCATION_UPDATE. Speed is in km/h and heading is the fix bearing in degrees.
        val intent = Intent("GPS_LOCATION_UPDATE")
        intent.putExtra("lat", lat)
        intent.putExtra("lon", lon)
        intent.putExtra("accuracy", accuracy)
        intent.putExtra("heading", heading)
        intent.putExtra("speed", speed)
        intent.putExtra("altitude", altitude)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * Erzeugt einen neuen Track (track_info_local) und gibt die trackId zurück.
     */
    private fun createNewTrackInfo(): Long {
        // Called on every BEGIN_RECORDING, so each start produces a separate track. The teacher
        // number from preferences defaults to 0 and is stored as text.
        val dbHelper = DatabaseHelper.getInstance(this)
        val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        val trackName = "Track am $timestamp"
        val fahrlNr = getSharedPreferences("TorleliaToolPrefs", Context.MODE_PRIVATE)
            .getInt("fahrl_nr", 0).toString()
        val newId = dbHelper.insertTrackInfo(trackName, fahrlNr, timestamp)
        Config.log(Log.DEBUG,"GPSForegroundService","Neuer track_info_local mit ID=$newId erstellt")
        return newId
    }

    /**
     * Verarbeitet die im Intent übergebene Aktion.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Unknown or missing actions change nothing and still return START_STICKY. After the
        // process is killed, the system may recreate the service with a null intent. All fields
        // then start from their defaults, so no mode runs until a new action arrives.
        Config.log(Log.DEBUG, "GPSForegroundService", "onStartCommand (Ansagepunkt aufgerufen, action=${intent?.getStringExtra("action")}, isAufnahmePending: $isAufnahmePending")
        when (intent?.getStringExtra("action")) {
            // Triggerpunkt-Aktionen:
            "START_NEW_ANSAGEPUNKT" -> {
                // Missing extras become 0.0 or an empty string; no check rejects a zero position.
                val lat = intent?.getDoubleExtra("klickLat", 0.0) ?: 0.0
                val lon = intent?.getDoubleExtra("klickLon", 0.0) ?: 0.0
                val richtg = intent?.getDoubleExtra("richtg", 0.0) ?: 0.0
                val ansagetxt = intent?.getStringExtra("ansagetxt") ?: ""
                pendingArt = AufnahmeArt.ANSAGE

                pendingLat = lat
                pendingLon = lon
                pendingRichtg = richtg
                pendingText = ansagetxt

                Config.log(Log.DEBUG,"GPSForegroundService","→ START_NEW_ANSAGEPUNKT received: lat=$lat, lon=$lon, richtg=$richtg, ansagetxt='$ansagetxt'")

                // Vorphase (Pre-Buffer) holen:
                val preList = geoRingBuffer.getPoints().toMutableList()
                // Den Ansage-Punkt an die Pre-Liste anhängen:
                val markerPt = GeoPoint(pendingLat, pendingLon, pendingRichtg, accuracy = 5f, speed = 0f)
                // The marker goes after the pre points, so the saved mini track reads approach,
                // marker, post points in order of travel. A pre buffer holding 5 points gives a
                // preTrack of 6.
                preList.add(markerPt)
                preTrack = preList

                // The post distance is measured from the clicked marker, not from the last
                // pre-buffer fix.
                lastPostPoint = markerPt
                // Nachhalt-Puffer (65 m) zurücksetzen:
                postRingBuffer       = GeoRingBuffer(POST_BUFFER_DISTANCE_METERS, MIN_POINT_DISTANCE_METERS)
                // A new START_NEW_* discards any unfinished post phase, even one already
                // confirmed.
                postCumulativeDistance = 0.0
                postBufferFull         = false

                // Nun warten wir auf Bestätigung („CONFIRM_ANSAGEPUNKT“)
                isAufnahmePending   = true
                isAufnahmeConfirmed = false
                confirmTime         = 0L
                Config.log(Log.DEBUG,"GPSForegroundService","Ansage gestartet: pre=${preTrack.size}pts, postBuffer(30m) aktiv")
            }

            "CONFIRM_ANSAGEPUNKT" -> {
                val bezeichTxt = intent?.getStringExtra("ansagetxt") ?: ""
                // A confirmation with nothing pending is dropped, and its text with it.
                if (!isAufnahmePending) return START_STICKY

                pendingText = bezeichTxt
                // Markieren, dass Benutzer bestätigt hat:
                isAufnahmeConfirmed = true
                // The timeout counts from this confirmation, not from the start action.
                confirmTime = SystemClock.elapsedRealtime()
            }

            "CANCEL_ANSAGEPUNKT" -> {
                //Aufnahme abbrechen:
                isAufnahmePending = false
                // Clearing the flags is enough: the callback stops feeding the post buffer and
                // later CONFIRM_* actions are dropped. The buffers stay until the next start
                // replaces them.
                isAufnahmeConfirmed = false
            }


            // Aufgabepunkt-Aktionen:
            "START_NEW_AUFGABEPUNKT" -> {
                val lat = intent?.getDoubleExtra("klickLat", 0.0) ?: 0.0
                val lon = intent?.getDoubleExtra("klickLon", 0.0) ?: 0.0
                val aufgabentxt = intent?.getStringExtra("aufgabentxt") ?: ""
                pendingArt = AufnahmeArt.AUFGABE

                pendingLat = lat
                pendingLon = lon
                // A task marker has no direction, so its marker point and the saved record carry
                // 0.
                pendingRichtg = 0.0
                pendingText = aufgabentxt

                Config.log(Log.DEBUG,"GPSForegroundService","→ START_NEW_AUFGABEPUNKT received: lat=$lat, lon=$lon, aufgabentxt='$aufgabentxt'")

                // Vorphase (Pre-Buffer) holen:
                val preList = geoRingBuffer.getPoints().toMutableList()
                // Den Aufgabe-Punkt an die Pre-Liste anhängen:
                val markerPt = GeoPoint(pendingLat, pendingLon, pendingRichtg, accuracy = 5f, speed = 0f)
                // Same order as for an announcement: pre points first, then the marker.
                preList.add(markerPt)
                preTrack = preList

                // The post distance of the task is measured from its marker as well.
                lastPostPoint = markerPt
                // Nachhalt-Puffer (65 m) zurücksetzen:
                postRingBuffer         = GeoRingBuffer(POST_BUFFER_DISTANCE_METERS, MIN_POINT_DISTANCE_METERS)
                postCumulativeDistance = 0.0
                postBufferFull         = false

                isAufnahmePending      = true
                isAufnahmeConfirmed    = false
                confirmTime            = 0L
                Config.log(Log.DEBUG,"GPSForegroundService","Aufgabe gestartet: pre=${preTrack.size}pts, postBuffer(30m) aktiv")
            }

            "CONFIRM_AUFGABEPUNKT" -> {
                val aufgabentxt = intent?.getStringExtra("aufgabentxt") ?: ""
                if (!isAufnahmePending) return START_STICKY
                pendingText = aufgabentxt
                isAufnahmeConfirmed = true
                confirmTime = SystemClock.elapsedRealtime()
            }

            "CANCEL_NEW_AUFGABEPUNKT" -> {
                //Aufnahme abbrechen:
                isAufnahmePending = false
                isAufnahmeConfirmed = false
            }


            "BEGIN_RECORDING" -> {
                // Stopping first makes the following start issue a fresh request even when another
                // mode already had updates running, because startLocationUpdates returns early
                // while its flag is set.
                stopLocationUpdates()
                if (!isGPSSimulating) {
                    startLocationUpdates()
                    Config.log(Log.DEBUG,"GPSForegroundService","Echte GPS\u2011Updates gestartet")
                } else {
                    mockCount = 0
                    mockHandler.postDelayed(mockRunnable, 1_000L)
                    Config.log(Log.DEBUG,"GPSForegroundService","Simulation läuft")
                }
                isRecording = true
                // A new track id replaces the previous one, so later fixes go only to the new
                // track.
                currentTrackId = createNewTrackInfo()
            }
            "STOP_RECORDING" -> {
                // All three stop actions clear trigger locks even if another mode such as a lesson
                // still uses the service; this one and STOP_FAHRSTUNDE stop location updates only
                // when no other mode still needs them.
                if (!isFahrStdRunning && !isGPSAnsageAufgabeRecordRunning) {
                    // Updates keep running while a lesson or the service mode still needs them.
                    // The trigger locks are cleared in either case.
                    if (isGPSSimulating) mockHandler.removeCallbacks(mockRunnable)
                    stopLocationUpdates()
                }
                lastTriggeredPoints.clear()
                aufgabenFirstPointStack.clear()
                lastTriggeredAufgaben.clear()
                Config.log(Log.DEBUG,"GPSForegroundService","Trigger-Sperren geleert (Ansagen + Aufgaben).")
                isRecording = false
            }
            "BEGIN_FAHRSTUNDE" -> {
                // Same restart of updates as BEGIN_RECORDING, without creating a track.
                stopLocationUpdates()
                if (!isGPSSimulating) {
                    startLocationUpdates()
                    Config.log(Log.DEBUG,"GPSForegroundService","Echte GPS\u2011Updates gestartet")
                } else {
                    mockCount = 0
                    mockHandler.postDelayed(mockRunnable, 1_000L)
                    Config.log(Log.DEBUG,"GPSForegroundService","Simulation läuft")
                }
                isFahrStdRunning = true
            }
            "STOP_FAHRSTUNDE" -> {
                // Updates keep running while recording or service mode still needs them.
                if (!isRecording && !isGPSAnsageAufgabeRecordRunning) {
                    if (isGPSSimulating) mockHandler.removeCallbacks(mockRunnable)
                    stopLocationUpdates()
                }
                lastTriggeredPoints.clear()
                // Aufgaben-bezogene Trigger-Sperren löschen
                aufgabenFirstPointStack.clear()
                lastTriggeredAufgaben.clear()
                Config.log(Log.DEBUG,"GPSForegroundService","Trigger-Sperren geleert (Ansagen + Aufgaben).")
                isFahrStdRunning = false
            }
            "START_SERVICE" -> {
                // Same restart of updates. Service mode additionally enables the location
                // broadcasts.
                stopLocationUpdates()
                if (!isGPSSimulating) {
                    startLocationUpdates()
                    Config.log(Log.DEBUG,"GPSForegroundService","Echte GPS\u2011Updates gestartet")
                } else {
                    mockCount = 0
                    mockHandler.postDelayed(mockRunnable, 1_000L)
                    Config.log(Log.DEBUG,"GPSForegroundService","Simulation läuft")
                }
                isGPSAnsageAufgabeRecordRunning = true
            }
            "STOP_SERVICE" -> {
                // Unlike the other stop actions, this one halts updates without asking the other
                // modes.
                if (isGPSSimulating) mockHandler.removeCallbacks(mockRunnable)
                stopLocationUpdates()
                lastTriggeredPoints.clear()
                aufgabenFirstPointStack.clear()
                lastTriggeredAufgaben.clear()
                Config.log(Log.DEBUG,"GPSForegroundService","Trigger-Sperren geleert (Ansagen + Aufgaben).")
                // stopSelf leads to onDestroy, which clears all mode flags again.
                stopSelf()
                isGPSAnsageAufgabeRecordRunning = false
                Config.log(Log.DEBUG,"GPSForegroundService","isGPSAnsageAufgabeRecordRunning wurde auf false gesetzt")
            }
        }
        return START_STICKY
    }


    /**
     * Diese Methode wird aufgerufen, wenn der Nachhalt-Puffer gefüllt oder der Zwangs-Timeout erreicht ist.
     * Sie fügt die Pre-Buffer- und Post-Buffer-Punkte zusammen, serialisiert sie in JSON und speichert die Daten.
     */
    private fun finishPostBufferRecording() {
        // The pre points with the marker come first, then the post buffer's contents. preTrack
        // still holds the list from the last START_NEW_*.
        val fullPoints = preTrack + postRingBuffer.getPoints()
        val arr = JSONArray()
        for (pt in fullPoints) {
            val obj = JSONObject().apply {
                put("lat", pt.lat)
                put("lon", pt.lon)
                put("richtg", pt.richtg)
                put("accuracy", pt.accuracy)
                put("speed", pt.speed)
            }
            arr.put(obj)
        }
        val miniTrackJson = arr.toString()
        // The list is empty only if preTrack is empty and the post buffer holds no points. In that
        // case nothing is saved and the pending flags stay as they are.
        val lastPoint = fullPoints.lastOrNull()
        if (lastPoint == null) {
            Log.w("GPSForegroundService", "finishPostBufferRecording: kein Ansage\u2011Punkt vorhanden!")
            return
        }
        Config.log(Log.DEBUG,"Aufnahme finishPostBufferRecording","pendingLat: $pendingLat, pendingLon: $pendingLon ")


        // Je nachdem, ob Ansage oder Aufgabe, speichere entsprechend
        if (pendingArt == AufnahmeArt.ANSAGE) {
            // Both save methods read the pending fields, so those fields must still hold this
            // recording's values here.
            speichereAnsageAufnahme(miniTrackJson)
        } else {
            speichereAufgabeAufnahme(miniTrackJson)
        }

        isAufnahmePending = false
        isAufnahmeConfirmed = false
        // A fresh post buffer, so the saved points cannot leak into the next recording.
        postRingBuffer = GeoRingBuffer(POST_BUFFER_DISTANCE_METERS, MIN_POINT_DISTANCE_METERS)

        // After saving, the complete list of the matching kind is reloaded and broadcast, so the
        // receiver also gets the record just stored.
        if (pendingArt == AufnahmeArt.ANSAGE) {
            val dbHelper = DatabaseHelper.getInstance(this)
            val neueListe = dbHelper.getAllLocalAnsagepunkte()
            sendAnsageToWebview(neueListe)
        }
        else {
            //aufgaben:
            val dbHelper = DatabaseHelper.getInstance(this)
            val neueListe = dbHelper.getLocalAufgaben()
            sendAufgabeToWebview(neueListe)
        }

        // Ende der Aufnahme per Broadcast melden
        val finishIntent = Intent("com.example.ACTION_FINISH_POST_BUFFER")
        // Carries no extras. Which kind finished can only be told from the refresh broadcast sent
        // just before it.
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(finishIntent)

    }

    /**
     * Sendet die Liste der Ansagepunkte als JSON per Broadcast.
     */
    private fun sendAnsageToWebview(allAnsagepunkte: List<Map<String, String>>) {
        // A JSONArray built from a list of maps becomes an array of objects, one per row, with all
        // values as strings.
        val jsonResponse = JSONObject()
        jsonResponse.put("ansagepunkte", JSONArray(allAnsagepunkte))
        val data = jsonResponse.toString()

        val intent = Intent("com.example.ACTION_REFRESH_ANSAGEPUNKTE")
        intent.putExtra("data", data)
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(intent)
    }


    /**
     * Sendet die Liste der Aufgaben als JSON per Broadcast.
     */
    private fun sendAufgabeToWebview(allAufgaben: List<Map<String, String>>) {
        val jsonResponse = JSONObject()
        jsonResponse.put("aufgaben", JSONArray(allAufgaben))
        val data = jsonResponse.toString()

        // handleAufgabenTrigger uses the same action with an "ortnr" extra instead of "data", so
        // receivers must tell the two apart by their extras.
        val intent = Intent("com.example.ACTION_UPDATE_AUFGABEN")
        intent.putExtra("data", data)
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(intent)
    }

    /**
     * Speichert die aufgenommene Aufgabe samt Mini-Track in der lokalen Datenbank.
     */
    private fun speichereAufgabeAufnahme(miniTrackJson: String): Boolean {
        // Creation and change time are the same local timestamp.
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            .format(Date())

        // Letzten Punkt des Mini‐Tracks bestimmen (lat2/lon2)
        val punkte = JSONArray(miniTrackJson)
        // The last point of the mini track becomes the second trigger point lat2/lon2 of the
        // task, while lat/lon keep the clicked marker.
        val lastPoint = if (punkte.length() > 0) punkte.getJSONObject(punkte.length() - 1) else null
        // With a mini track of 20 points, lat2/lon2 come from index 19. A missing key or an empty
        // track falls back to the marker position.
        val lat2 = lastPoint?.optDouble("lat", pendingLat) ?: pendingLat
        val lon2 = lastPoint?.optDouble("lon", pendingLon) ?: pendingLon

        // Every value is a string. lfdnr "0" and the fixed numbers are passed to updateAufgabeData
        // unchanged.
        val dataMap = mapOf<String, String>(
            "lfdnr"         to "0",
            "fahrschulid"   to "",
            "schuelernr"    to "0",
            "lat"           to pendingLat.toString(),
            "lon"           to pendingLon.toString(),
            "lat2"          to lat2.toString(),
            "lon2"          to lon2.toString(),
            "bezeich"       to pendingText,
            "entfern"       to "999999",
            "count"         to "0",
            "sortierung"    to "0",
            "kategorie"     to "",
            "bestanden"     to "2000-01-01 00:00:00",
            "engstelle"     to "",
            "diagramm_nums" to "",
            "minitrack"     to miniTrackJson,
            "synced"        to "0",
            "erfuser"       to "",
            "erfdat"        to now,
            "erfip"         to "",
            "changeuser"    to "",
            "changedat"     to now,
            "changeip"      to ""
        )

        val dbHelper = DatabaseHelper.getInstance(this)
        // The result only selects the toast text and the return value; finishPostBufferRecording
        // goes on regardless.
        val success = dbHelper.updateAufgabeData(dataMap)

        // Posting defers the toast to a later pass of the main looper.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(
                this,
                if (success) "Aufgabe gespeichert" else "Speichern fehlgeschlagen",
                Toast.LENGTH_SHORT
            ).show()
        }
        return success
    }

    /**
     * Baut eine Map für DatabaseHelper.updateAnsagepunktData(...)
     * und speichert den Ansagepunkt samt Mini-Track.
     */
    private fun speichereAnsageAufnahme(miniTrackJson: String): Boolean {
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            .format(Date())

        // The direction comes from the start action, and the category is fixed to "global". The
        // descriptive field stays empty, while the confirmed text goes to ansagetxt.
        val dataMap = mapOf(
            "lfdnr"         to "0",
            "fahrschulid"   to "",
            "richtg"        to pendingRichtg.toString(),
            "ignore_winkel" to "n",
            "hoechst_kmh"   to "0",
            "min_kmh"       to "0",
            "lat"           to pendingLat.toString(),
            "lon"           to pendingLon.toString(),
            "bezeich"       to "",
            "ansagetxt"     to pendingText,
            "entfern"       to "999999",
            "count"         to "0",
            "sortierung"    to "0",
            "kategorie"     to "global",
            "minitrack"     to miniTrackJson,      // das vorher gebaute JSON-Array von GeoPoints
            "synced"        to "0",
            "erfuser"       to "",
            "erfdat"        to now,
            "erfip"         to "",
            "changeuser"    to "",
            "changedat"     to now,
            "changeip"      to ""
        )

        // The result only selects the toast text.
        val success = DatabaseHelper.getInstance(this).updateAnsagepunktData(dataMap)

        // Toast anzeigen
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(
                this,
                if (success) "Ansagepunkt gespeichert" else "Speichern fehlgeschlagen",
                Toast.LENGTH_SHORT
            ).show()
        }
        return success
    }


    /**
     * Startet LocationUpdates (falls nicht schon aktiv).
     */
    private fun startLocationUpdates() {
        // High accuracy, a 1 s interval and no faster than 500 ms. Fixes are delivered on the main
        // looper, so they share the thread with onStartCommand.
        if (locationUpdatesActive) return
        locationUpdatesActive = true

        val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1_000L)
            .setMinUpdateIntervalMillis(500L)
            .build()
        // Without fine location permission, no request is made and no real fixes arrive.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
        ) {
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper()
            )
            Config.log(Log.DEBUG,"GPSForegroundService","LocationUpdates gestartet")
        }
    }

    /**
     * Stoppt LocationUpdates (falls aktiv).
     */
    private fun stopLocationUpdates() {
        if (!locationUpdatesActive) return
        locationUpdatesActive = false
        // Needs the same callback instance that was registered.
        fusedLocationClient.removeLocationUpdates(locationCallback)
        Config.log(Log.DEBUG,"GPSForegroundService","LocationUpdates gestoppt")
    }

    /**
     * A pending marker recording is not saved here; its pre and post points are dropped with the
     * instance.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 1) Alle LocationUpdates stoppen
        stopLocationUpdates()
        // 2) Simulations-Runner entfernen
        mockHandler.removeCallbacks(mockRunnable)
        // 3) TTS-Ressourcen freigeben
        try {
          // Stops speech that is in progress before releasing the engine. Any error from either
          // call is only logged.
          myTTS.stop()       // stoppt alle evtl. laufenden TTS-Ausgaben
          myTTS.shutdown()   // gibt alle TTS-Ressourcen frei
        } catch (e: Throwable) {
          Config.log(Log.DEBUG,"GPSForegroundService", "TTS shutdown error: ${e.message}")
        }
        // 4) Flags zurücksetzen
        isGPSAnsageAufgabeRecordRunning = false
        isFahrStdRunning    = false
        isRecording              = false

        Config.log(Log.DEBUG,"GPSForegroundService","Service zerstört (vollständig aufgeräumt)")
    }

    /**
     * Binding is not supported. Clients talk to the service only through start intents and local
     * broadcasts.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    // In der Klasse, außerhalb der Methoden deklarieren:
    private val lastTriggeredPoints = mutableListOf<Pair<String, Long>>()

    /**
     * Für alle lokalen Ansagepunkte wird geprüft, ob sie auf dem Weg zwischen
     * previousGeo und currentGeo liegen.
     *
     * Dabei werden die Prüfungen über GeoUtils.getOrtAufWeg(...) durchgeführt.
     * Der Wert von ignore_winkel wird an die Prüfung übergeben.
     */
    private fun checkGPSLocalTriggerpunkte(
        currentGeo: GeoPoint,
        previousGeo: GeoPoint,
        punktradius: Double = 6.0
    ){
        // Lade die aktuelle Liste der Triggerpunkte
        val context = this@GPSForegroundService
        // Loads every local announcement point on each call, so database edits take effect with
        // the next fix.
        val dbHelper = DatabaseHelper.getInstance(context)
        val listOfPoints = dbHelper.getAllLocalAnsagepunkte()

        trigger_count++

        val currentTimeMillis = System.currentTimeMillis()

        // A lock ends ANSAGE_MIN_REPEAT_TIME_SEK seconds after its trigger. If that were 60, a
        // point fired at t would be skipped until more than 60 s have passed.
        lastTriggeredPoints.removeAll { (_, timestamp) ->
            (currentTimeMillis - timestamp) > Config.ANSAGE_MIN_REPEAT_TIME_SEK * 1000
        }

        for (punkt in listOfPoints) {
            // Points without a parsable position, direction or lfdnr are skipped silently.
            val lat = punkt["lat"]?.toDoubleOrNull() ?: continue
            val lon = punkt["lon"]?.toDoubleOrNull() ?: continue
            val targetRichtg = punkt["richtg"]?.toDoubleOrNull() ?: continue
            val ansageTxt = punkt["ansagetxt"] ?: ""
            // When ignore_winkel is missing, 'j' is used. Only the first character is passed to
            // the path check.
            val ignoreWinkel = (punkt["ignore_winkel"] ?: "j").first()

            // ID von Triggerpunkt:
            val punktLfdnr = punkt["lfdnr"] ?: continue

            // Triggerpunkt als GeoPoint
            val targetGeoPoint = GeoPoint(lat, lon, targetRichtg)

            // Sperre prüfen
            val IsPunktLocked = lastTriggeredPoints.any { it.first == punktLfdnr }
            // A locked point is not even checked against the path, so it cannot fire again before
            // its lock expires.
            if (IsPunktLocked) {
                Config.log(Log.DEBUG, "ansagen:trigger", "Triggerpunkt $punktLfdnr ignoriert (innerhalb der letzten ${Config.ANSAGE_MIN_REPEAT_TIME_SEK} Sek.).")
                continue // Zum nächsten Triggerpunkt gehen
            }

            // Prüfen, ob der Triggerpunkt auf dem Weg zwischen previousGeo und currentGeo liegt.
            // GetOrtAufWeg liefert null, wenn der Punkt nicht getroffen wurde.
            val ortAufWeg =
                if (WebAppInterface.glAnsagenActiv != "off") {
                    //Wenn keine Ansagen aktiv sind, soll keine Prüfung erfolgen.
                    GeoUtils.getOrtAufWeg(targetGeoPoint, previousGeo, currentGeo, ignoreWinkel, punktradius)
                } else {
                    // In "off" mode no point is tested, so nothing fires and no lock is set.
                    null //keine Prüfung, da keine Ansagen aktiv
                }

            // getOrtAufWeg returns non-null only when the target lies within punktradius of the
            // segment, which defaults to 6 m here.
            if (ortAufWeg != null) {
                // Triggerpunkt erzeugen:
                handleTriggerpunkt(punkt, ansageTxt, currentTimeMillis)

            }
        }
    }

    /**
     * Wird aufgerufen, wenn der Punkt mit der ID punktLfdnr getriggert wurde.
     */
    private fun handleTriggerpunkt(
        punkt: Map<String, String>,
        ansageTxt: String,
        currentTimeMillis: Long,
    ) {
        // lfdnr must parse as a Long. Otherwise nothing is logged, counted or spoken, and no lock
        // is set.
        val punktLfdnr = punkt["lfdnr"] ?: return
        val punktLfdnrLong = punktLfdnr.toLongOrNull() ?: return

        //die Parameter aus den Shared Preferences
        val sharedPreferences = getSharedPreferences("TorleliaToolPrefs", Context.MODE_PRIVATE)
        // Teacher number and student number come from preferences and default to 0.
        val fahrlNr = sharedPreferences.getInt("fahrl_nr", 0).toLong()
        val schuelerNr = sharedPreferences.getLong("schuelernr", 0)
        Config.log(Log.DEBUG,"protokoll",
            "Triggerpunkt $punktLfdnrLong erreicht. " +
                    "Schueler: $schuelerNr , Ansage: $ansageTxt"
        )

        val context: Context = this@GPSForegroundService
        // 1. Neuen Protokolleintrag erzeugen
        ProtokollStapel.addEntry(
            context,
            aufgabenr = punktLfdnrLong,
            fahrlehrernr = fahrlNr,
            schuelernr = schuelerNr,
            was = "ansage_auto_count"
        )

        //postStapel für upload zum server...
        val torleliaId = sharedPreferences.getString("fahrschulid", "") ?: ""
        // Queues a record for upload, tagged with the same kind as the protocol entry.
        DatabaseHelper.getInstance(context)
            .insertPostStapelLocalRecord(
                fahrschulid = torleliaId,
                fahrlehrernr = fahrlNr,
                schuelernr = schuelerNr,
                ortnr = punktLfdnrLong,
                was = "ansage_auto_count",
                erfuser = fahrlNr.toString(),
            )


        // 2. Je nach Ansage-Modus
        if (WebAppInterface.glAnsagenActiv == "auto") {
            // The record is inserted above before the count is taken. If the count includes it and
            // the maximum were 3, the first three triggers speak and the fourth stays silent.
            val currentCount = DatabaseHelper.getInstance(context)
                .countPoststapelRecords(
                    schuelernr = schuelerNr,
                    ortnr = punktLfdnrLong,
                    was = "ansage_auto_count"
                )
            if (currentCount <= WebAppInterface.glAnsagenMaxCount) {
                myTTS.speak(ansageTxt)
            } else {
                // Limit erreicht: keine Ansage
                Config.log(Log.DEBUG,"protokoll",
                    "Ansagen-Limit erreicht: currentCount=$currentCount"
                )
            }
        } else if (WebAppInterface.glAnsagenActiv == "on") {
            // "on" speaks on every trigger, without a limit.
            myTTS.speak(ansageTxt)
        }

        // The lock is set in every mode, including a trigger silenced by the limit.
        lastTriggeredPoints.add(Pair(punktLfdnrLong.toString(), currentTimeMillis))

    }

    // Stapel für den ersten Punkt jeder Aufgabe
    private val aufgabenFirstPointStack = mutableSetOf<String>()

    // Map für die Aufgaben-Beschränkung
    private val lastTriggeredAufgaben = mutableMapOf<String, Long>()

    /**
     * Tasks fire in two stages: first a crossing of point 1 arms the task, and a later crossing of
     * point 2 fires it. The radius defaults to 7 m here, against 6 m for announcements.
     */
    private fun checkGPSLocalAufgabenTriggerpunkte(
        currentGeo: GeoPoint,
        previousGeo: GeoPoint,
        punktradius: Double = 7.0
    ) {
        trigger_count++

        val context: Context = this@GPSForegroundService
        // Lade Aufgaben aus der lokalen Datenbank
        val localAufgaben = DatabaseHelper.getInstance(context).getLocalAufgaben()
        val currentTimeMillis = System.currentTimeMillis()


        // Prüfe jede Aufgabe
        var triggeredAufgabe: Map<String, String>? = null
        // Reloaded on every fix, like the announcement points.
        for (aufg in localAufgaben) {
            val lfdnr = aufg["lfdnr"] ?: continue


            // Prüfe Zeitsperre
            val last = lastTriggeredAufgaben[lfdnr]
            // The 180 s lock is checked before either point. A task that fired at t is not even
            // armed again before t+180 s.
            if (last != null && (currentTimeMillis - last) < (180 * 1000)) {
                Config.log(Log.DEBUG, "aufgaben:trigger", "Aufgabe $lfdnr ignoriert (innerhalb der letzten 180 Sek.).")
                continue
            }

            // A task lacking any of the four coordinates can neither be armed nor fired.
            val lat = aufg["lat"]?.toDoubleOrNull() ?: continue
            val lon = aufg["lon"]?.toDoubleOrNull() ?: continue
            val lat2 = aufg["lat2"]?.toDoubleOrNull() ?: continue
            val lon2 = aufg["lon2"]?.toDoubleOrNull() ?: continue

            val triggerPoint1 = GeoPoint(lat, lon, 0.0)
            val triggerPoint2 = GeoPoint(lat2, lon2, 0.0)


            // Prüfwinkel
            val ignoreWinkel = 'j'

            // An armed task tests only point 2, so crossing point 1 again has no further effect.
            if (!aufgabenFirstPointStack.contains(lfdnr)) {
                // Prüfe, ob der erste Punkt (punkt1) getriggert wird:
                val ortAufWeg = GeoUtils.getOrtAufWeg(
                    triggerPoint1, previousGeo, currentGeo, ignoreWinkel, punktradius
                )
                if (ortAufWeg != null) {
                    // Punkt1 wurde getriggert; lfdnr in den Stapel
                    aufgabenFirstPointStack.add(lfdnr)
                    Config.log(Log.DEBUG, "aufgaben:check", "Aufgabe $lfdnr: Punkt1 getriggert, in Stapel gelegt.")
                    // Toast-Ausgabe für den ersten Punkt
                    Toast.makeText(context, "PUNKT1 $lfdnr getriggert", Toast.LENGTH_SHORT).show()
                }
            } else {
                // Prüfe, ob der zweite Punkt (punkt2) getriggert wird:
                val ortAufWeg2 = GeoUtils.getOrtAufWeg(
                    triggerPoint2, previousGeo, currentGeo, ignoreWinkel, punktradius
                )
                if (ortAufWeg2 != null) {
                    Config.log(Log.DEBUG, "aufgaben:check", "Aufgabe $lfdnr: Punkt2 getriggert, Aufgabe wird ausgelöst.")
                    // Toast-Ausgabe für den zweiten Punkt
                    Toast.makeText(context, "Aufgabe $lfdnr getriggert", Toast.LENGTH_SHORT).show()

                    // Wenn der Punkt2 getriggert wird, lösen wir die Aufgabe aus:
                    triggeredAufgabe = aufg
                    // Only the first task in list order whose point 2 is crossed fires on this
                    // fix.
                    break
                }
            }
        }

        // Aufgabe auslösen und Sperre setzen
        if (triggeredAufgabe != null) {
            // Called before the lock is set, so a task whose lfdnr does not parse as a Long
            // returns early in the handler but is still locked here.
            handleAufgabenTrigger(triggeredAufgabe, currentTimeMillis)
            // Setze Sperre
            val triggeredLfdnr = triggeredAufgabe["lfdnr"]
            if (!triggeredLfdnr.isNullOrBlank()) {
                lastTriggeredAufgaben[triggeredLfdnr] = currentTimeMillis
            }
            // Lösche den ersten Punkt aus dem Stapel, da Punkt2 getriggert wurde:
            Config.log(Log.DEBUG, "aufgaben:check", "Leere den Punkt1-Stapel, da ein Punkt2 getriggert wurde.")
            // Disarms every task, not only the one that fired, so other tasks must cross their
            // point 1 again.
            aufgabenFirstPointStack.clear()

        }


    }

    private fun handleAufgabenTrigger(
        aufgabe: Map<String, String>,
        currentTimeMillis: Long
    ) {
        val engstelle= aufgabe["engstelle"]
        // A task with engstelle "j" leaves no protocol entry, upload record or broadcast, though
        // the caller has already locked it and cleared the armed set.
        if (engstelle == "j") {
            // Engstellen werden nicht ausgelöst
            return
        }
        var aufgabeLfdnrStr = aufgabe["lfdnr"] ?: return
        val aufgabeLfdnrLong = aufgabeLfdnrStr.toLongOrNull() ?: return

        val sharedPreferences = getSharedPreferences("TorleliaToolPrefs", Context.MODE_PRIVATE)
        val fahrlNrInt = sharedPreferences.getInt("fahrl_nr", 0)
        val fahrlNr = fahrlNrInt.toLong()
        val schuelerNr = sharedPreferences.getLong("schuelernr", 0)
        // Teacher and student numbers are read the same way as for announcements and default to 0.
        Config.log(Log.DEBUG, "Aufgaben:handle", "Aufgaben Trigger: Aufgabe $aufgabeLfdnrLong wurde getriggert (aufg_auto_count).")

        val context: Context = this@GPSForegroundService
        // 1. Neuen Protokolleintrag erzeugen
        ProtokollStapel.addEntry(
            context,
            aufgabenr = aufgabeLfdnrLong,
            fahrlehrernr = fahrlNr,
            schuelernr = schuelerNr,
            was = "aufg_auto_count"
        )

        //postStapel für upload zum server...
        val torleliaId = sharedPreferences.getString("fahrschulid", "") ?: ""
        // Queues the upload record with kind "aufg_auto_count" and the task number as ortnr.
        DatabaseHelper.getInstance(context)
            .insertPostStapelLocalRecord(
                fahrschulid = torleliaId,
                fahrlehrernr = fahrlNr,
                schuelernr = schuelerNr,
                ortnr = aufgabeLfdnrLong,
                was = "aufg_auto_count",
                erfuser = fahrlNr.toString(),
            )


        //Diagramme dazu suchen und hinzufügen
        ProtokollStapel.addDiagrammEntriesToPostStapel(context, aufgabe, "ausb_diagr_check")

        // Broadcast mit der Nummer der ausgelösten Aufgabe
        val intent = Intent("com.example.ACTION_UPDATE_AUFGABEN").apply {
            // The task number travels as a Long extra, whereas the refresh broadcast on this
            // action carries "data".
            putExtra("ortnr", aufgabeLfdnrLong)
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

    }


}
