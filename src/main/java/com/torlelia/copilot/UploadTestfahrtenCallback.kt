/*
 * Handles the server reply to a test-drive upload by reading its JSON "results" array. GUIDs the
 * server accepted are deleted from the local database, and the number accepted goes to the lambda.
 * Network errors, non-success HTTP codes and parse errors report false with zero.
 */
package com.torlelia.copilot

import android.content.Context
import android.util.Log

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

/**
 * The context is used only to get the DatabaseHelper instance.
 */
class UploadTestfahrtenCallback(
    private val callback: (ok: Boolean, inserted: Int) -> Unit,
    private val context: Context
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Config.log(Log.DEBUG, "testfahrten", "HTTP onFailure: ${e.message}")
        callback(false, 0)
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response even on the early return or an exception.
        response.use {
            val code = it.code
            // A missing body becomes empty text, which fails parsing below and reports false.
            val json = it.body?.string().orEmpty()
            Config.log(Log.DEBUG, "testfahrten", "HTTP $code, bodyPreview=${json.take(300)}")

            if (!it.isSuccessful) { callback(false, 0); return }

            try {
                val obj = JSONObject(json)
                // A reply without "results" counts as success with zero accepted.
                val results = obj.optJSONArray("results") ?: JSONArray()

                // Collect the GUIDs the server accepted so their local copies can be removed
                val okGuids = mutableListOf<String>()
                for (i in 0 until results.length()) {
                    val r = results.getJSONObject(i)
                    val guid = r.optString("guid", "")
                    val status = r.optString("status", "")
                    // Entries with other statuses, such as "error", stay in the local database.
                    if (guid.isNotEmpty() && (status == "inserted" || status == "updated" || status == "ok")) {
                        okGuids.add(guid)
                    }
                }

                if (okGuids.isNotEmpty()) {
                    val deleted = DatabaseHelper.getInstance(context).deleteTestfahrtenByGuids(okGuids)
                    Config.log(Log.DEBUG, "testfahrten", "Lokal gelöscht: $deleted / erwartet=${okGuids.size}")
                }

                // Counts only the accepted rows: a response of
                // {"results":[{"guid":"a","status":"ok"},{"status":"error"}]} reports 1.
                val inserted = okGuids.size
                callback(true, inserted)
            } catch (ex: Exception) {
                Config.log(Log.DEBUG, "testfahrten", "Parse-Fehler: ${ex.message}")
                callback(false, 0)
            }
        }
    }
}
