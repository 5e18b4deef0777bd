/*
 * Wraps Android TextToSpeech for German speech output. The engine is created in the constructor
 * and is usable only after onInit reports success. Until then, speak only logs an error and stop
 * does nothing. shutdown releases the engine.
 */
package com.torlelia.copilot

import android.content.Context
import android.media.AudioManager
import android.speech.tts.TextToSpeech
import android.util.Log
import android.widget.Toast

import java.util.Locale

class MyTTS(private val context: Context) : TextToSpeech.OnInitListener {
    /**
     * Passing this as the listener makes the engine call onInit asynchronously; speak calls made
     * before then are dropped.
     */
    private var tts: TextToSpeech = TextToSpeech(context, this)
    private var isInitialized = false

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            tts.language = Locale.GERMAN // Deutsch als Standardsprache
            // Set only on success; after a failure isInitialized stays false for the life of the
            // object.
            isInitialized = true
        } else {
            Log.e("TTS", "Initialisierung fehlgeschlagen")
        }
    }

    fun speak(text: String, speed: Float = 1.0f, tonhoehe: Float = 1.0f) {
        if (isInitialized) {
            checkVolume() // Warnung bei niedriger Lautstärke

            tts.setSpeechRate(speed) // Geschwindigkeit setzen
            tts.setPitch(tonhoehe)        // Tonhöhe setzen

            // QUEUE_FLUSH drops whatever is still queued or playing, so each call replaces the
            // previous utterance.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null)
        } else {
            Log.e("TTS", "TTS nicht initialisiert")
        }
    }

    // Function: stop()
    // Beschreibung: Stoppt die aktuelle TTS-Ausgabe
    fun stop() {
        if (isInitialized) {
            tts.stop()
            Config.log(Log.DEBUG, "TTS", "stop() aufgerufen")

        }
    }

    // Function: checkVolume() -> Überprüft die Lautstärke und zeigt eine Warnung an, falls notwendig.
    private fun checkVolume() {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        // Float division avoids integer truncation; e.g. 2 of 15 steps is about 13.3%, below 15,
        // so the toast shows.
        val volumePercent = (currentVolume.toFloat() / maxVolume) * 100

        if (volumePercent < 15) {
            Toast.makeText(context, "⚠️ Achtung: Die Medienlautstärke ist niedrig!", Toast.LENGTH_LONG).show()
        }
    }

    fun shutdown() {
        // Unlike stop, this runs even when initialization failed.
        tts.stop()
        tts.shutdown()
    }
}
