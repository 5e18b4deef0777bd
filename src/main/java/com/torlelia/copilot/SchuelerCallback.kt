/*
 * Handles the student-list reply by writing the "schueler" array to the local database through
 * DatabaseHelper and then reporting true. The callback carries only a success flag, so the number
 * of students is not reported. Any network, status, body, parse or field problem yields false.
 */
package com.torlelia.copilot

import android.content.Context
import android.util.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class SchuelerCallback(
    private val callback: (Boolean) -> Unit,
    private val context: Context
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Log.e("schueler", "Fehler beim Laden der Schülerdaten: ${e.message}")
        callback(false)
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            if (!response.isSuccessful) {
                Log.e("schueler", "Fehlerhafte API-Antwort: ${response.code}")
                callback(false)
                return
            }

            response.body?.let { body ->
                val responseText = body.string()
                // The full reply, including every student record, is written to the debug log
                // before parsing.
                Log.d("schueler", "Serverantwort: $responseText")

                // Invalid JSON, or a "schueler" that is not an array, is reported as failure.
                val jsonResponse = try { JSONObject(responseText) } catch (ex: JSONException) { callback(false); return }

                // optJSONArray is null for a missing key and for a non-array value, which keeps
                // the getJSONArray call below from throwing.
                if (jsonResponse.optJSONArray("schueler") != null) {
                    val data = jsonResponse.getJSONArray("schueler")

                    // Lokal speichern
                    val dbHelper = DatabaseHelper.getInstance(context)
                    dbHelper.insertOrUpdateSchueler(data)
                    callback(true)
                } else {
                    Log.e("schueler", "Ungültige API-Antwort: Kein 'schueler'-Feld gefunden")
                    callback(false)
                }
            } ?: callback(false)
        }
    }
}
