/*
 * Parses the reply to the training-diagram download. When the reply holds an "ausb_diagramm"
 * array, that array is passed to the DatabaseHelper singleton before true is reported. The caller
 * learns only success or failure, not a count. No "success" flag is read here; transport errors,
 * non-2xx statuses, a missing body, bad JSON and a missing or non-array field all yield false.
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

class AusbDiagrammCallback(
    private val callback: (Boolean) -> Unit,
    private val context: Context
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Log.e("ausbDiagramm", "Fehler beim Laden der Ausb-Diagramme: ${e.message}")
        callback(false)
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            if (!response.isSuccessful) {
                Log.e("ausbDiagramm", "HTTP-Fehler ${response.code}")
                callback(false)
                return
            }

            response.body?.let { body ->
                val responseText = body.string()
                Log.d("ausbDiagramm", "Serverantwort: $responseText")

                // Malformed JSON, or an "ausb_diagramm" that is not an array, is reported as failure.
                val jsonResponse = try { JSONObject(responseText) } catch (ex: JSONException) { callback(false); return }

                // optJSONArray returns null for a missing key and for a non-array value, so
                // getJSONArray on the next line cannot throw.
                if (jsonResponse.optJSONArray("ausb_diagramm") != null) {
                    val ausb_diagramm = jsonResponse.getJSONArray("ausb_diagramm")

                    // Daten speichern
                    val dbHelper = DatabaseHelper.getInstance(context)
                    dbHelper.insertOrUpdateTableAusbDiagramm(ausb_diagramm)

                    callback(true)
                } else {
                    Log.e("ausbDiagramm", "Ungültige API-Antwort: Feld 'ausb_diagramm' fehlt")
                    callback(false)
                }
            } ?: callback(false)
        }
    }
}
