/*
 * Shows a password-only login screen and exchanges the password for tokens. The username and
 * fahrschulid come from TorleliaToolPrefs and are sent with the password as a form POST via
 * OkHttp. A JSON reply with success true yields a JWT and a refresh token. These go back to the
 * calling activity as the EXTRA_JWT and EXTRA_REFRESH result extras with RESULT_OK, and
 * refresh_expires_at is stored in preferences. The header shows the instructor's first name, taken
 * from the local database or else derived from the stored username.
 */
package com.torlelia.copilot

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import java.io.IOException
import java.net.URLEncoder

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    companion object {
        /**
         * Keys the caller uses to read both tokens from the result Intent.
         */
        const val EXTRA_JWT = "EXTRA_JWT"
        const val EXTRA_REFRESH = "EXTRA_REFRESH"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Benutzername-Feld ausblenden
        findViewById<EditText>(R.id.etUsername).visibility = View.GONE

        // Same preferences file that performLogin reads fahrschulid and selected_user from.
        val prefs = getSharedPreferences("TorleliaToolPrefs", Context.MODE_PRIVATE)

        // Fahrlehrer-Name anzeigen
        showFahrlehrerName(prefs)

        // Copyright dynamisch setzen
        val year = java.time.Year.now().value
        // Shows the current year and the next one as a range.
        findViewById<android.widget.TextView>(R.id.tvCopyright).text =
            "© $year - ${year + 1}"

        val etPassword = findViewById<EditText>(R.id.etPassword)
        findViewById<Button>(R.id.btnLogin).setOnClickListener {
            // Only the password is checked; surrounding whitespace is trimmed before both the
            // empty check and the request.
            val pw = etPassword.text.toString().trim()
            if (pw.isEmpty()) {
                Toast.makeText(this, "Bitte Benutzernamen und Passwort eingeben", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            } else {
                performLogin(pw)
            }
        }
    }

    /**
     * Startet den Login: 'fahrschulid' kommt aus Shared Preferences,
     * der Benutzername (fdun) ebenfalls aus Shared Preferences.
     */
    private fun performLogin(pw: String) {
        // A new OkHttpClient is created for each login attempt.
        val client = OkHttpClient()

        // Prefs holen
        val prefs = getSharedPreferences("TorleliaToolPrefs", Context.MODE_PRIVATE)
        // Missing preference values become empty strings, so the request is still sent with empty
        // fields rather than failing locally.
        val torleliaId = prefs.getString("fahrschulid", "") ?: ""

        // Username kommt ausschließlich aus den Shared Preferences (key: "selected_user")
        val storedUsername = prefs.getString("selected_user", "") ?: ""

        // URL-encoded form body: fdun, fdpw, fahrschulid
        val formBody = "fdun=" + URLEncoder.encode(storedUsername, "UTF-8") +
                "&fdpw=" + URLEncoder.encode(pw, "UTF-8") +
                "&fahrschulid=" + URLEncoder.encode(torleliaId, "UTF-8")

        // Each form value is URL-encoded in UTF-8, so characters such as & or = in the password
        // cannot split the body into extra fields.
        val request = Request.Builder()
            .url(Config.MAIN_DOMAIN_PATH + "backend_api/fahrlehrer_login.php")
            .post(formBody.toRequestBody("application/x-www-form-urlencoded".toMediaType()))
            .build()

        Config.log(Log.DEBUG, "LoginActivity", "performLogin: $torleliaId")

        // OkHttp runs the callbacks on a worker thread, which is why every Toast inside them is
        // wrapped in runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(this@LoginActivity, "Netzwerkfehler: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every exit, including the early return for a non-2xx
                // status.
                response.use {
                    if (!it.isSuccessful) {
                        runOnUiThread {
                            Config.log(Log.DEBUG, "LoginActivity", "Server-Fehler ${response.code}: ${response.message}")
                            Toast.makeText(this@LoginActivity, "Server-Fehler ${response.code}: ${response.message}", Toast.LENGTH_LONG).show()
                        }
                        return
                    }
                    // Response Body als Text auslesen
                    val bodyText = response.body?.string() ?: ""
                    try {
                        // Body enthält Tokens, daher nur die Länge protokollieren
                        Config.log(Log.DEBUG, "LoginActivity", "Login-Response-Body: ${bodyText.length} Zeichen")
                        // Any exception from here on, such as a non-JSON body, a missing jwt or
                        // refresh_token, or a malformed token, ends in the generic
                        // invalid-response toast.
                        val json = JSONObject(bodyText)
                        if (json.optBoolean("success", false)) {

                            // JWT & Refresh-Token extrahieren
                            val accessToken   = json.getString("jwt")
                            val refreshToken  = json.getString("refresh_token")

                            // 1) Zeitstempel aus dem JWT-Payload (base64) auslesen
                            val payloadPart = accessToken.split(".")[1]   // 2. Teil des JWT
                            // A JWT is header.payload.signature; the payload is base64url without
                            // padding, hence URL_SAFE with NO_PADDING, and a token without a dot
                            // already throws on the split.
                            val decodedJson = android.util.Base64.decode(
                                payloadPart,
                                android.util.Base64.URL_SAFE or android.util.Base64.NO_PADDING
                            ).toString(Charsets.UTF_8)

                            // exp is in seconds since the epoch; times 1000 gives the milliseconds
                            // Date expects. It is only logged, never stored.
                            val jwtExp = JSONObject(decodedJson).getLong("exp")        // UNIX-Sekunden
                            Config.log(Log.DEBUG, "LoginActivity", "Access-Token exp: ${java.util.Date(jwtExp * 1000)}")

                            // Stored as the raw server string without parsing.
                            val refreshExpiresAt = json.getString("refresh_expires_at")
                            Config.log(Log.DEBUG, "LoginActivity", "Refresh-Token exp: $refreshExpiresAt")
                            getSharedPreferences("TorleliaToolPrefs", Context.MODE_PRIVATE)
                                .edit()
                                .putString("refresh_expires_at", refreshExpiresAt)
                                .apply()

                            val resultIntent = Intent().apply {
                                putExtra(EXTRA_JWT, accessToken)
                                putExtra(EXTRA_REFRESH, refreshToken)
                            }
                            // setResult comes before finish so the caller receives the tokens.
                            setResult(Activity.RESULT_OK, resultIntent)
                            finish()
                        } else {
                            // Fehler-Message aus JSON
                            val msg = json.optString("message", "Login fehlgeschlagen")
                            runOnUiThread {
                                Toast.makeText(this@LoginActivity, msg, Toast.LENGTH_LONG).show()
                            }
                        }
                    } catch (e: Exception) {
                        // JSON-Parsing-Fehler
                        runOnUiThread {
                            Toast.makeText(this@LoginActivity, "Ungültige Server-Antwort", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        })
    }

    /**
     * Zeigt den Vornamen des Fahrlehrers (aus der Datenbank oder aus Shared Preferences)
     * im tvFahrlehrerName-TextView an.
     */
    private fun showFahrlehrerName(prefs: android.content.SharedPreferences) {
        val tv = findViewById<TextView>(R.id.tvFahrlehrerName)
        // Defaults to -1 when fahrl_nr is absent; only positive ids trigger a database lookup.
        val fahrlRecordId = prefs.getInt("fahrl_nr", -1)
        try {
            var vorname: String? = null

            // 1) Versuche Vorname aus Datenbank zu holen
            if (fahrlRecordId > 0) {
                val user = DatabaseHelper.getInstance(this).getFahrlehrerLocalById(fahrlRecordId)
                // A missing record or a blank first name leaves vorname null, so the preferences
                // fallback runs.
                vorname = user?.vorname?.takeIf { it.isNotBlank() }
            }

            // 2) Fallback: Ableiten aus selected_user (erstes Wort bis Leerzeichen)
            if (vorname.isNullOrBlank()) {
                val stored = prefs.getString("selected_user", "") ?: ""
                val sanitized = stored.trim()
                // Takes the text before the first space, e.g. "first last" gives "first"; with no
                // space the whole trimmed string is used.
                val first = sanitized.substringBefore(" ").takeIf { it.isNotBlank() }
                vorname = first ?: sanitized.takeIf { it.isNotBlank() }
            }

            if (!vorname.isNullOrBlank()) {
                tv.text = "Fahrlehrer: $vorname"
                tv.visibility = View.VISIBLE
            } else {
                // Nichts anzeigen, wenn weder DB noch Shared Preferences einen Namen liefern
                tv.visibility = View.GONE
            }
        } catch (e: Exception) {
            // Defensive: Bei Fehlern einfach ausblenden
            Config.log(Log.DEBUG, "LoginActivity", "Name-Anzeige fehlgeschlagen: ${e.message}")
            // Any failure, for example from the database call, hides the label instead of crashing
            // the login screen.
            tv.visibility = View.GONE
        }
    }
}
