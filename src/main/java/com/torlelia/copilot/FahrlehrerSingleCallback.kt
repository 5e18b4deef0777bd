/*
 * Handles the reply for a single driving-instructor record. The "fahrlehrer" object is stored
 * through DatabaseHelper and the same object is then passed back to the caller. Any failure gives
 * (false, null): network error, HTTP status, no body, invalid JSON, or no object under that key.
 * The caller must check the flag before using the object.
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

class FahrlehrerSingleCallback(
    private val callback: (Boolean, JSONObject?) -> Unit,
    private val context: Context
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Log.e("fahrlehrer", "Fehler beim Laden der Fahrlehrer-Daten: ${e.message}")
        callback(false,null)
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            if (!response.isSuccessful) {
                Log.e("fahrlehrer", "Fehlerhafte API-Antwort: ${response.code}")
                callback(false,null)
                return
            }

            response.body?.let { body ->
                val responseText = body.string()
                // Logs the raw reply through Config.log at DEBUG level, where the sibling
                // callbacks call Log.d directly.
                Config.log(Log.DEBUG, "fahrlehrer", "Serverantwort: $responseText")

                // Invalid JSON, or a "fahrlehrer" value that is not an object, passes (false, null).
                val jsonResponse = try { JSONObject(responseText) } catch (ex: JSONException) { callback(false, null); return }
                // Prüfen auf "fahrlehrer"-Key
                if (jsonResponse.optJSONObject("fahrlehrer") != null) {
                    // getJSONObject cannot throw here, because the check above already proved the
                    // key holds an object.
                    val data = jsonResponse.getJSONObject("fahrlehrer")
                    // Lokal speichern
                    val dbHelper = DatabaseHelper.getInstance(context)
                    dbHelper.insertOrUpdateFahrlehrerLocal(data)
                    // Callback mit dem JSON-Objekt
                    callback(true,data)
                } else {
                    Log.e("fahrlehrer", "Ungültige API-Antwort: Kein 'fahrlehrer'-Feld gefunden")
                    callback(false,null)
                }
            } ?: callback(false,null)
        }
    }
}
