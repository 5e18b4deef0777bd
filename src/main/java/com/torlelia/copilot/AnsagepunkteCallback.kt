/*
 * Handles the reply to the announcement-point download. A network error, a non-2xx status, a blank
 * body, unparseable JSON or a missing or false "success" flag each end in callback(false, 0) with
 * an early return. Otherwise the "ansagepunkte" array goes to the DatabaseHelper singleton, and
 * the caller gets true with the number of elements in that array.
 */
package com.torlelia.copilot

import android.content.Context
import android.util.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The callback receives (success, record count). The context is used only to obtain the
 * DatabaseHelper instance.
 */
class AnsagepunkteCallback(
    private val callback: (Boolean, Int) -> Unit,
    private val context: Context
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Log.e("ansagepunkte", "Fehler beim Laden der Ansagepunkte: ${e.message}")
        // A transport error reports zero records, the same shape as every other failure path.
        callback(false, 0)
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            if (!response.isSuccessful) {
                Log.e("ansagepunkte", "Fehlerhafte API-Antwort: ${response.code}")
                callback(false, 0)
                return
            }

            // The body can be read only once, so it is buffered into a string here. A null body
            // becomes "" and is caught by the blank check below.
            val bodyString = response.body?.string().orEmpty()
            Log.d("ansagepunkte-raw", "<<<$bodyString>>>")

            if (bodyString.isBlank()) {
                Log.e("ansagepunkte", "Leerer Response-Body bei downloadAnsagepunkteData")
                callback(false, 0)
                return
            }

            val jsonResponse = try {
                JSONObject(bodyString)
            } catch (ex: JSONException) {
                Log.e("ansagepunkte", "Ungültiges JSON:\n$bodyString", ex)
                callback(false, 0)
                return
            }

            // 1) Erfolg auswerten
            if (!jsonResponse.optBoolean("success", false)) {
                Log.e("ansagepunkte", "API returned success=false:$bodyString")
                callback(false, 0)
                return
            }

            // 2) Array holen, Standard: leeres Array
            val dataArray = jsonResponse.optJSONArray("ansagepunkte") ?: JSONArray()
            // Example: a reply {"success":true} with no array stores an empty array and reports
            // (true, 0), while [a,b,c] reports (true, 3).
            val count = dataArray.length()

            // 3) In DB einfügen + Zähler
            val db = DatabaseHelper.getInstance(context)
            // The insert is called before the callback, so an exception thrown in it means the
            // caller is never notified.
            db.insertOrUpdateTableAnsagepunkte(dataArray)

            Log.d("ansagepunkte", "insertOrUpdateTableAnsagepunkte: $count Datensätze")
            callback(true, count)
        }
    }
}
