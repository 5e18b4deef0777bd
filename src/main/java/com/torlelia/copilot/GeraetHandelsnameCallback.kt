/*
 * Fetches a device's trade name from a JSON reply and hands it to the caller as a plain string,
 * without any database write. Every failure path delivers an empty string: network error, non-2xx
 * status, blank body, parse error or missing key. As a result the caller cannot tell a failure
 * from a genuinely empty name.
 */
package com.torlelia.copilot

import android.util.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

class GeraetHandelsnameCallback(
    private val callback: (String) -> Unit
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Log.e("GeraetHandelsname", "Fehler beim Abrufen: ${e.message}")
        callback("")
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            if (!response.isSuccessful) {
                // Unlike the other error paths in this class, a bad HTTP status is not logged.
                callback("")
                return
            }

            val bodyString = response.body?.string().orEmpty()
            if (bodyString.isBlank()) {
                Log.e("geraete", "Leerer Response-Body bei getGeraetHandelsname")
                callback("")
                return
            }
            try {
                val jsonResponse = JSONObject(bodyString)
                // A reply without the key is not an error here; it simply yields "".
                if (jsonResponse.has("handelsname")) {
                    val handelsname = jsonResponse.getString("handelsname")
                    callback(handelsname)
                } else {
                    callback("")
                }
            } catch (e: Exception) {
                Log.e("GeraetHandelsname", "Parsing error: ${e.message}")
                callback("")
            }
        }
    }
}
