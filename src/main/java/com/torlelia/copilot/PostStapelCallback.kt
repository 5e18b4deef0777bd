/*
 * Processes the reply to the post-stack download. The checks run in order: HTTP status, blank
 * body, JSON parse, then the "success" flag. Only when success is true is the "post_stapel" array
 * stored via DatabaseHelper; an absent array is stored as an empty one. The caller then receives
 * true with the element count, and every earlier exit reports (false, 0).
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

class PostStapelCallback(
    private val callback: (Boolean, Int) -> Unit,
    private val context: Context
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Log.e("load_post_stapel", "Fehler beim Laden des Post-Stapels: ${e.message}")
        callback(false, 0)
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            if (!response.isSuccessful) {
                Log.e("load_post_stapel", "Fehlerhafte API-Antwort: ${response.code}")
                callback(false, 0)
                return
            }

            val bodyString = response.body?.string().orEmpty()
            if (bodyString.isBlank()) {
                Log.e("load_post_stapel", "Leerer Response-Body bei downloadPostStapelData")
                callback(false, 0)
                return
            }

            // A parse error returns without a log line, unlike the other early exits here.
            val jsonResponse = try { JSONObject(bodyString) } catch (ex: JSONException) { callback(false, 0); return }
            // optBoolean defaults to false, so a reply without a "success" key counts as failure
            // even if it carries a "post_stapel" array.
            if (!jsonResponse.optBoolean("success", false)) {
                Log.e("load_post_stapel", "API returned success=false")
                callback(false, 0)
                return
            }

            // Example: {"success":true,"post_stapel":[{},{}]} gives count 2, while
            // {"success":true} stores an empty array and reports (true, 0).
            val dataArray = jsonResponse.optJSONArray("post_stapel") ?: JSONArray()
            val count = dataArray.length()

            // The store is called before the callback, so an exception from it leaves the caller
            // without any notification.
            DatabaseHelper.getInstance(context)
                .insertOrUpdateTablePostStapel(dataArray)

            Log.d("load_post_stapel", "insertOrUpdateTablePostStapel: $count Datensätze")
            callback(true, count)
        }
    }
}
