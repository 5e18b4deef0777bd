/*
 * Reads the reply to the student-task download, stores its "aufgaben" array through DatabaseHelper
 * and reports success with the number of tasks. The caller gets (false, 0) for a network error, a
 * non-2xx status, a missing body, invalid JSON, or a missing or non-array field. There is no
 * separate success flag, so a well-formed array is the only condition for (true, count).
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

class SchuelerAufgabenCallback(
    private val callback: (Boolean, Int) -> Unit,
    private val context: Context
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        // Log tags differ between paths in this class ("Aufgaben", "schuelerAufgaben",
        // "aufgaben"), so filtering logcat by one tag hides the others.
        Log.e("Aufgaben", "Fehler beim Laden der Schüleraufgaben: ${e.message}")
        callback(false, 0)
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            if (!response.isSuccessful) {
                Log.e("schuelerAufgaben", "Fehlerhafte API-Antwort: ${response.code}")
                callback(false, 0)
                return
            }

            response.body?.let { body ->
                val responseText = body.string()
                // Invalid JSON, or an "aufgaben" that is not an array, is reported as failure.
                val jsonResponse = try { JSONObject(responseText) } catch (ex: JSONException) { callback(false, 0); return }

                if (jsonResponse.optJSONArray("aufgaben") != null) {
                    // Unlike success-flag loaders, an "aufgaben" array alone decides success;
                    // an empty array gives (true, 0).
                    val aufgaben = jsonResponse.getJSONArray("aufgaben")

                    // Anzahl der Datensätze zählen
                    val count = aufgaben.length()

                    // Daten speichern
                    val dbHelper = DatabaseHelper.getInstance(context)
                    dbHelper.insertOrUpdateTableSchuelerAufgaben(aufgaben)
                    Log.d("aufgaben", "insertOrUpdateTableSchuelerAufgaben ausgeführt: $count Datensätze")
                    callback(true, count)
                } else {
                    Log.e("aufgaben", "Ungültige API-Antwort: Kein 'schuelerAufgaben'-Feld gefunden")
                    callback(false, 0)
                }
            } ?: callback(false, 0)
        }
    }
}
