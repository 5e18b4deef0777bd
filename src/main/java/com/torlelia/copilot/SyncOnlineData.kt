/*
 * Synchronizes local app data with a backend reached under MAIN_DOMAIN_PATH, using asynchronous
 * OkHttp calls. Each download method first checks that it was given a MainActivity and reads the
 * fahrschulid from the TorleliaToolPrefs shared preferences. It then POSTs that id as a form field
 * to a backend_api script, with the access token in the query string, and passes the response and
 * the caller's lambda to a dedicated Callback class. The Ansagepunkte and Aufgaben uploads gather
 * rows flagged as unsynced from DatabaseHelper, and the Protokoll upload takes ProtokollStapel
 * entries; each wraps its data with the fahrschulid as JSON, POSTs it, and on a successful answer
 * marks or removes the sent records locally. The two sync methods chain an upload before a
 * download, and callers learn results only through callbacks, which run on an OkHttp worker thread
 * once a request was sent.
 */
package com.torlelia.copilot

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.torlelia.copilot.Config.MAIN_DOMAIN_PATH
import com.torlelia.copilot.Config.isInternetAvailable
import com.torlelia.copilot.Config.log
import java.io.IOException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import unnamed.ProtokollStapel

/**
 * Singleton whose only state is the shared client below. Every method reads the fahrschulid from
 * preferences again on each call, so a changed id takes effect on the next request without any
 * reset.
 */
object SyncOnlineData {
    /**
     * Shared by uploadAnsagepunkte, uploadAufgaben, uploadProtokollStapel and uploadNewTrack. The
     * download methods, registerDeviceOnline, getGeraetHandelsname and uploadTestfahrten each
     * build a fresh OkHttpClient per call instead.
     */
    private val client = OkHttpClient()
    // Hinweisdialog bei fehlender Hauptdomain, beendet danach die App
    private fun showBoxFehlendeDom(context: Context) {
        AlertDialog.Builder(context)
            .setTitle("Fehlendes Element")
            .setMessage("Es fehlt die Hauptdomain zur Synchronisation. Die App wird beendet.")
            .setPositiveButton("OK") { dialog, _ ->
                dialog.dismiss()
                // finishAffinity needs an Activity; for any other context, pressing OK only closes
                // the dialog.
                if (context is Activity) {
                    context.finishAffinity()
                }
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Asks load_fahrlehrer_record.php for one record by fahrlehrerId. Any result reaches the
     * caller only through FahrlehrerSingleCallback, which gets both the lambda and the context.
     */
    fun downloadFahrlehrerSingleData(
        context: Context,
        accessToken: String,
        fahrlehrerId: Int,
        callback: (Boolean, JSONObject?) -> Unit
    ) {
        // Any context that is not a MainActivity ends here. The dialog is shown and the method
        // returns with no request and no callback call, so a caller waiting on the callback never
        // hears back. The other download methods use the same guard.
        if (context !is MainActivity ) {
            showBoxFehlendeDom(context)
            return
        }

        // accessToken is inserted without URL encoding, so it must already be URL-safe as passed;
        // the uploads encode it instead.
        val url = "${MAIN_DOMAIN_PATH}backend_api/load_fahrlehrer_record.php?access_token=$accessToken&lfdnr=$fahrlehrerId"

        // Masks the token before logging, e.g. "...?access_token=abc123&lfdnr=5" is logged as
        // "...?access_token=***&lfdnr=5"; the pattern stops at the next & so later parameters stay
        // visible.
        Log.d("fahrlehrer", "Download-URL: ${url.replace(Regex("access_token=[^&]+"), "access_token=***")}")

        val sharedPrefs = context.getSharedPreferences("TorleliaToolPrefs", android.content.Context.MODE_PRIVATE)
        // A missing fahrschulid becomes an empty string and is still sent. Unlike the
        // Ansagepunkte, Aufgaben, track and Testfahrten uploads, the downloads do not stop on an
        // empty id.
        val torleliaId = sharedPrefs.getString("fahrschulid", "") ?: ""

        val client = OkHttpClient()
        val requestBody = FormBody.Builder()
            .add("fahrschulid", torleliaId)
            .build()

        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .build()

        // enqueue returns at once; the HTTP response is processed later on an OkHttp worker thread
        // by FahrlehrerSingleCallback.
        client.newCall(request).enqueue(FahrlehrerSingleCallback(callback, context))
    }

    /**
     * Reports this device to register_device.php as fire-and-forget: there is no callback, so the
     * caller never learns whether registration succeeded.
     */
    fun registerDeviceOnline(
        context: Context,
        accessToken: String,
        deviceId: String,
        bezeich: String
    ) {
        if (context !is MainActivity) {
            showBoxFehlendeDom(context)
            return
        }
        // Hier die Fahrschulid aus SharedPreferences holen
        val sharedPrefs = context.getSharedPreferences("TorleliaToolPrefs", Context.MODE_PRIVATE)
        val fahrschulid = sharedPrefs.getString("fahrschulid", "") ?: ""
        // The timestamp uses the device's default time zone and the pattern yyyy-MM-dd HH:mm:ss,
        // taken at the moment of the call rather than when the request is sent.
        val erfdat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        val formBody = FormBody.Builder()
            .add("fahrschulid", fahrschulid)
            .add("device_id", deviceId)
            .add("bezeich", bezeich)
            .add("erfdat", erfdat)
            .build()
        Log.i("DeviceRegister", "registerDeviceOnline Aufgerufen.....")
        // access_token als Parameter in der URL
        val url = "${MAIN_DOMAIN_PATH}backend_api/register_device.php?access_token=$accessToken"
        val request = Request.Builder()
            .url(url)
            .post(formBody)
            .build()
        val client = OkHttpClient()
        // Both outcomes are dropped. Closing the response in onResponse releases the connection
        // back to OkHttp, which it requires for every response that is not read to the end.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Fehler werden nicht ausgewertet
            }
            override fun onResponse(call: Call, response: Response) {
                // Antwort wird nicht ausgewertet
                response.close()
            }
        })
    }

    /**
     * Fetches the Aufgaben for the stored fahrlehrer number and reports success plus an Int
     * through SchuelerAufgabenCallback. syncAufgabenData calls this after its upload step.
     */
    fun downloadSchuelerAufgabenData(
        context: Context,
        accessToken: String,
        callback: (Boolean, Int) -> Unit
    ) {
        if (context !is MainActivity) {
            showBoxFehlendeDom(context)
            return
        }

        val sharedPrefs = context.getSharedPreferences("TorleliaToolPrefs", Context.MODE_PRIVATE)
        // fahrl_nr defaults to 0 when it was never stored, so the request then asks for lfdnr=0.
        val fahrlehrerNr = sharedPrefs.getInt("fahrl_nr", 0)
        val torleliaId = sharedPrefs.getString("fahrschulid", "") ?: ""
        val url = "${MAIN_DOMAIN_PATH}backend_api/load_aufgaben.php?access_token=$accessToken&lfdnr=$fahrlehrerNr"
        Log.d("Aufgaben", "Download-URL: ${url.replace(Regex("access_token=[^&]+"), "access_token=***")}")

        val client = OkHttpClient()
        val requestBody = FormBody.Builder()
            .add("fahrschulid", torleliaId)
            .build()

        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .build()

        client.newCall(request).enqueue(SchuelerAufgabenCallback(callback, context))
    }

    /**
     * Fetches all Ausb-Diagramm data for the school. Here the fahrschulid is sent twice, in the
     * query string and in the form body.
     */
    fun downloadAusbDiagrammData(
        context: Context,
        accessToken: String,
        callback: (Boolean) -> Unit
    ) {
        if (context !is MainActivity) {
            showBoxFehlendeDom(context)
            return
        }

        val sharedPrefs = context.getSharedPreferences("TorleliaToolPrefs", Context.MODE_PRIVATE)
        val torleliaId = sharedPrefs.getString("fahrschulid", "") ?: ""
        // Encoding keeps characters such as & or spaces in the id from splitting the query string;
        // the form body below gets the raw value, since FormBody encodes its own fields.
        val encodedTorleliaId = URLEncoder.encode(torleliaId, "UTF-8")
        val url = "${MAIN_DOMAIN_PATH}backend_api/load_alle_ausb_diagramm.php?fahrschulid=$encodedTorleliaId&access_token=$accessToken"

        Log.d("ausbDiagramm", "Download-URL: ${url.replace(Regex("access_token=[^&]+"), "access_token=***")}")

        val client = OkHttpClient()
        val requestBody = FormBody.Builder()
            .add("fahrschulid", torleliaId)
            .build()

        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .build()

        client.newCall(request).enqueue(AusbDiagrammCallback(callback, context))
    }

    /**
     * Fetches all Schueler records for the school; only the fahrschulid form field and the token
     * select the data.
     */
    fun downloadSchuelerData(
        context: Context,
        accessToken: String,
        callback: (Boolean) -> Unit
    ) {
        if (context !is MainActivity) {
            showBoxFehlendeDom(context)
            return
        }
        val url = "${MAIN_DOMAIN_PATH}backend_api/load_alle_schueler.php?access_token=$accessToken"
        Log.d("schueler", "Download-URL: ${url.replace(Regex("access_token=[^&]+"), "access_token=***")}")
        val sharedPrefs = context.getSharedPreferences("TorleliaToolPrefs", android.content.Context.MODE_PRIVATE)
        val torleliaId = sharedPrefs.getString("fahrschulid", "") ?: ""
        val client = OkHttpClient()
        val requestBody = okhttp3.FormBody.Builder()
            .add("fahrschulid", torleliaId)
            .build()
        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .build()
        client.newCall(request).enqueue(SchuelerCallback(callback, context))
    }

    /**
     * Fetches the Ansagepunkte; syncAnsagepunkteData calls this after uploadAnsagepunkte, so local
     * points reach the server before fresh ones are loaded.
     */
    fun downloadAnsagepunkteData(
        context: Context,
        accessToken: String,
        callback: (Boolean, Int) -> Unit
    ) {
        // Sichergehen, dass der Kontext von der richtigen Klassenstruktur ist
        if (context !is MainActivity) {
            showBoxFehlendeDom(context)
            return
        }

        val url = "${MAIN_DOMAIN_PATH}backend_api/load_ansagepunkte.php?access_token=$accessToken"
        Log.d("ansagepunkte", "Download-URL: ${url.replace(Regex("access_token=[^&]+"), "access_token=***")}")

        val sharedPrefs = context.getSharedPreferences("TorleliaToolPrefs", android.content.Context.MODE_PRIVATE)
        val torleliaId = sharedPrefs.getString("fahrschulid", "") ?: ""

        val client = OkHttpClient()
        val requestBody = FormBody.Builder()
            .add("fahrschulid", torleliaId)
            .build()

        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .build()

        client.newCall(request).enqueue(AnsagepunkteCallback(callback, context))
    }

    /**
     * Lädt alle lokalen, noch nicht synchronisierten Ansagepunkte in die Onlinedatenbank hoch.
     * @param context Der Kontext für Datenbankzugriffe und SharedPreferences
     * @param accessToken Der Zugriffstoken für die API-Anfrage
     * @param callback Eine Callback-Funktion, die mit dem Erfolg der Operation (Boolean)
     *                 und der Anzahl der hochgeladenen Datensätze (Int) aufgerufen wird
     */
    fun uploadAnsagepunkte(context: Context, accessToken: String, callback: (Boolean, Int) -> Unit) {
        // 1. Lokale Ansagepunkte abrufen, deren "synced"-Wert 0 ist
        val localAnsagepunkte = DatabaseHelper.getInstance(context).getAllLocalAnsagepunkte().filter { it["synced"] == "0" }

        // This check runs before the fahrschulid check, so with nothing to send the method reports
        // (true, 0) synchronously on the caller's thread, even if no id is stored.
        if (localAnsagepunkte.isEmpty()) {
            // Wenn keine zu synchronisierenden Daten da sind, sofort mit Erfolg melden
            callback(true, 0)
            return
        }
        // 2. JSON-Array und JSON-Objekte manuell mit put() füllen
        val jsonArray = JSONArray()

        // Each database row is a map of strings. Values are converted to the server's types, and
        // missing or unparsable numbers become 0.
        localAnsagepunkte.forEach { ansagepunkt ->
            val obj = JSONObject()

            // For example, "17" becomes 17L, while a missing value or "x" becomes 0L.
            val lfdnrLong = ansagepunkt["lfdnr"]?.toLongOrNull() ?: 0L
            obj.put("lfdnr", lfdnrLong)

            // minitrack is sent as the stored string, not as a nested JSON array, so the server
            // receives text such as "[]" for a missing value.
            val minitrackStr = ansagepunkt["minitrack"] ?: "[]"
            obj.put("minitrack", minitrackStr)

            val richtgDouble = ansagepunkt["richtg"]?.toDoubleOrNull() ?: 0.0
            obj.put("richtg", richtgDouble)

            val latDouble = ansagepunkt["lat"]?.toDoubleOrNull() ?: 0.0
            obj.put("lat", latDouble)

            val lonDouble = ansagepunkt["lon"]?.toDoubleOrNull() ?: 0.0
            obj.put("lon", lonDouble)

            val ansagetxtStr = ansagepunkt["ansagetxt"] ?: ""
            obj.put("ansagetxt", ansagetxtStr)

            jsonArray.put(obj)
        }

        // Torlelia-ID aus den SharedPreferences lesen
        val sharedPrefs = context.getSharedPreferences("TorleliaToolPrefs", Context.MODE_PRIVATE)
        val torleliaId = sharedPrefs.getString("fahrschulid", "") ?: ""

        // Sicherstellen, dass die ID nicht leer ist, bevor der Request gebaut wird
        if (torleliaId.isEmpty()) {
            // Only an empty id aborts; the id's content is not validated.
            Log.e("Sync", "Keine Torlelia-ID in den Preferences gefunden")
            callback(false, 0) // Abbruch, wenn keine ID vorhanden ist
            return
        }

        // Resulting body: {"fahrschulid": id, "points": [{lfdnr, minitrack, richtg, lat, lon,
        // ansagetxt}, ...]}.
        val jsonRoot = JSONObject()
        jsonRoot.put("fahrschulid", torleliaId)
        jsonRoot.put("points", jsonArray)
        // 3. JSON in einen String umwandeln und Request-Body erstellen
        val jsonString = jsonRoot.toString()
        val mediaType = "application/json; charset=utf-8".toMediaType()
        val requestBody = jsonString.toRequestBody(mediaType)

        // 4. URL für den Upload-Endpunkt erstellen
        val url = "${MAIN_DOMAIN_PATH}backend_api/sync_ansage_punkte.php?access_token=${URLEncoder.encode(accessToken, "utf-8")}"

        // 5. Request erstellen und ausführen
        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .build()

        // From here on, callback runs on an OkHttp worker thread, not on the thread that called
        // uploadAnsagepunkte.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("Sync", "Upload fehlgeschlagen: ${e.message}")
                callback(false, 0)
            }

            override fun onResponse(call: Call, response: Response) {
                // On a non-2xx status nothing is marked synced, so the same rows are sent again on
                // the next upload. The body is read only for the log line.
                if (!response.isSuccessful) {
                    Log.e("Sync", "Serverfehler: ${response.code} - ${response.body?.string()}")
                    callback(false, 0)
                    return
                }

                try {
                    val responseBody = response.body?.string() ?: ""
                    // An empty or non-JSON body throws here and is handled by the catch below.
                    val responseJson = JSONObject(responseBody)

                    // 6. Erfolgreich gesyncte Punkte als "synced" markieren
                    val syncedIds = responseJson.optJSONArray("synced_ids")
                    // If the server names ids, only those rows are marked. An absent or empty
                    // synced_ids array instead marks every row that was sent.
                    if (syncedIds != null && syncedIds.length() > 0) {
                        val ids = mutableListOf<Long>()
                        for (i in 0 until syncedIds.length()) {
                            ids.add(syncedIds.getLong(i))
                        }
                        // Each id is marked with its own DatabaseHelper call; ids the server
                        // returns that are not in the sent list are passed on unchanged.
                        ids.forEach { DatabaseHelper.getInstance(context).markAnsagepunktSynced(it) }
                    } else {
                        // Fallback: Alle als synchronisiert markieren
                        val allIds = localAnsagepunkte.mapNotNull { it["lfdnr"]?.toLongOrNull() }
                        allIds.forEach { DatabaseHelper.getInstance(context).markAnsagepunktSynced(it) }
                    }

                    // The server's synced_count wins. Without it, the number of rows sent is used:
                    // with 3 rows sent, synced_ids [4, 7] and no synced_count, the result is
                    // (true, 3) while 2 rows were marked.
                    val serverSyncedCount = responseJson.optInt("synced_count", localAnsagepunkte.size)
                    callback(true, serverSyncedCount)
                } catch (e: Exception) {
                    Log.e("Sync", "Fehler beim Parsen der Antwort: ${e.message}")
                    // Here the count is the number of rows sent even though success is false, so
                    // callers should not read the count as rows uploaded.
                    callback(false, localAnsagepunkte.size)
                }
            }
        })
    }

    /**
     * Lädt alle lokalen Aufgaben-Daten in die Onlinedatenbank hoch
     * Überträgt nur Datensätze, deren synced = 0 ist
     * @param context Der Kontext für die Datenbankzugriffe und Netzwerkanfragen
     * @param accessToken Der Zugriffstoken für die API-Anfrage
     * @param callback Eine Callback-Funktion, die mit dem Erfolg der Operation (Boolean)
     *                 und der Anzahl der hochgeladenen Datensätze (Int) aufgerufen wird
     */
    fun uploadAufgaben(context: Context, accessToken: String, callback: (Boolean, Int) -> Unit) {
        // Kept in a local so the response handler below reuses the same instance for marking rows.
        val dbHelper = DatabaseHelper.getInstance(context)

        // 1. Lokale Aufgaben mit synced = 0 abrufen
        val localAufgaben = dbHelper.getLocalAufgaben().filter { it["synced"] == "0" }

        // As in uploadAnsagepunkte, nothing to send reports (true, 0) synchronously, before the
        // fahrschulid is checked.
        if (localAufgaben.isEmpty()) {
            // Wenn keine zu synchronisierenden Daten da sind, sofort mit Erfolg melden
            callback(true, 0)
            return
        }

        // 2. JSON-Array erstellen
        val jsonArray = JSONArray()

        localAufgaben.forEach { aufgabe ->
            val obj = JSONObject()

            // Same conversion rules as in uploadAnsagepunkte: missing or unparsable numbers become
            // 0, and minitrack stays a string.
            obj.put("lfdnr", aufgabe["lfdnr"]?.toLongOrNull() ?: 0L)
            obj.put("minitrack", aufgabe["minitrack"] ?: "[]")
            obj.put("lat", aufgabe["lat"]?.toDoubleOrNull() ?: 0.0)
            obj.put("lon", aufgabe["lon"]?.toDoubleOrNull() ?: 0.0)
            // Aufgaben carry a second coordinate pair, lat2/lon2, converted with the same 0.0
            // fallback.
            obj.put("lat2", aufgabe["lat2"]?.toDoubleOrNull() ?: 0.0)
            obj.put("lon2", aufgabe["lon2"]?.toDoubleOrNull() ?: 0.0)
            obj.put("bezeich", aufgabe["bezeich"] ?: "")

            jsonArray.put(obj)
        }

        // Fahrschulid aus Shared Preferences abrufen
        val sharedPrefs = context.getSharedPreferences("TorleliaToolPrefs", Context.MODE_PRIVATE)
        val torleliaId = sharedPrefs.getString("fahrschulid", "") ?: ""

        // An empty id reports (false, 0) synchronously and sends nothing, leaving every row
        // unsynced.
        if (torleliaId.isEmpty()) {
            Log.e("SyncAufgaben", "Keine Torlelia-ID in den Preferences gefunden")
            callback(false, 0)
            return
        }

        // The body uses the same points key as the Ansagepunkte upload; only the endpoint and the
        // fields per row differ.
        val jsonRoot = JSONObject()
        jsonRoot.put("fahrschulid", torleliaId)
        jsonRoot.put("points", jsonArray)

        // 3. JSON in String umwandeln
        val jsonString = jsonRoot.toString()
        val mediaType = "application/json; charset=utf-8".toMediaType()
        val requestBody = jsonString.toRequestBody(mediaType)

        // 4. URL für den Upload-Endpunkt erstellen
        val url = "${MAIN_DOMAIN_PATH}backend_api/sync_aufgaben.php?access_token=${URLEncoder.encode(accessToken, "utf-8")}"

        // 5. Request erstellen und ausführen
        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("SyncAufgaben", "Upload fehlgeschlagen: ${e.message}")
                callback(false, 0)
            }

            override fun onResponse(call: Call, response: Response) {
                // A non-2xx status marks nothing and reports (false, 0).
                if (!response.isSuccessful) {
                    Log.e("SyncAufgaben", "Serverfehler: ${response.code} - ${response.body?.string()}")
                    callback(false, 0)
                    return
                }

                try {
                    val responseBody = response.body?.string() ?: ""
                    val responseJson = JSONObject(responseBody)

                    // 6. Erfolgreich gesyncte Aufgaben als "synced" markieren
                    val syncedIds = responseJson.optJSONArray("synced_ids")
                    // Same rule as in uploadAnsagepunkte: marks only the named ids, or every sent
                    // row with a numeric lfdnr when synced_ids is missing or empty.
                    if (syncedIds != null && syncedIds.length() > 0) {
                        val ids = mutableListOf<Long>()
                        for (i in 0 until syncedIds.length()) {
                            ids.add(syncedIds.getLong(i))
                        }
                        ids.forEach { dbHelper.markAufgabeSynced(it) }
                    } else {
                        // Fallback: Alle als synchronisiert markieren
                        val allIds = localAufgaben.mapNotNull { it["lfdnr"]?.toLongOrNull() }
                        allIds.forEach { dbHelper.markAufgabeSynced(it) }
                    }

                    // Falls back to the number of rows sent when the server omits synced_count.
                    val serverSyncedCount = responseJson.optInt("synced_count", localAufgaben.size)
                    callback(true, serverSyncedCount)

                } catch (e: Exception) {
                    Log.e("SyncAufgaben", "Fehler beim Parsen der Antwort: ${e.message}")
                    // Reports the number of rows sent together with false, which syncAufgabenData
                    // turns into (false, 0).
                    callback(false, localAufgaben.size)
                }
            }
        })
    }

    /**
     * Fetches the Post-Stapel for the stored fahrlehrer number; like the Aufgaben download, an
     * unset fahrl_nr sends lfdnr=0.
     */
    fun downloadPostStapelData(
        context: Context,
        accessToken: String,
        callback: (Boolean, Int) -> Unit
    ) {
        if (context !is MainActivity) {
            showBoxFehlendeDom(context)
            return
        }

        val sharedPrefs = context.getSharedPreferences("TorleliaToolPrefs", Context.MODE_PRIVATE)
        val fahrlehrerNr = sharedPrefs.getInt("fahrl_nr", 0)
        val torleliaId = sharedPrefs.getString("fahrschulid", "") ?: ""
        val url = "${MAIN_DOMAIN_PATH}backend_api/load_post_stapel.php?access_token=$accessToken&lfdnr=$fahrlehrerNr"
        Log.d("load_post_stapel", "Download-URL: ${url.replace(Regex("access_token=[^&]+"), "access_token=***")}")

        val client = OkHttpClient()
        val requestBody = FormBody.Builder()
            .add("fahrschulid", torleliaId)
            .build()

        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .build()

        // Result handling and the Int passed to the caller come from PostStapelCallback.
        client.newCall(request).enqueue(PostStapelCallback(callback, context))
    }

    fun uploadProtokollStapel(
        context: Context,
        accessToken: String,
        callback: (Boolean, String) -> Unit
    ) {
        // Unlike the download methods, a wrong context is only logged: no dialog is shown and
        // callback is never called.
        if (context !is MainActivity ) {
            Log.d("typcheck", "context ungueltig.")
            return
        }

        // Erfasse alle Einträge aus dem Protokollstapel
        val entries = ProtokollStapel.getAllEntries()

        // In every path the String gives a readable status; here success comes with a note that
        // the queue was empty.
        if (entries.isEmpty()) {
            callback(true, "Keine Einträge im Protokollstapel")
            return
        }

        // Begrenze die Anzahl der Einträge auf 200
        val limitedEntries = entries.take(ProtokollStapel.MAX_UPLOAD_RECORDS)

        // Serialisiere die Einträge in ein JSON-Array
        val jsonArray = JSONArray()
        // Only the limited slice is serialized; later entries stay in ProtokollStapel for the next
        // call.
        for (entry in limitedEntries) {
            val jsonObj = JSONObject()
            jsonObj.put("aufgabenr", entry.aufgabenr)
            jsonObj.put("fahrlehrernr", entry.fahrlehrernr)
            jsonObj.put("schuelernr", entry.schuelernr)
            jsonObj.put("was", entry.was)
            // The server field erfdat is filled from the entry's zeit.
            jsonObj.put("erfdat", entry.zeit)
            jsonArray.put(jsonObj)
        }

        // Hole die Torlelia-ID aus den SharedPreferences
        val torleliaId = context.getSharedPreferences("TorleliaToolPrefs", Context.MODE_PRIVATE)
            .getString("fahrschulid", "") ?: ""

        // Erstelle das JSON-Request-Objekt
        val jsonRequestObj = JSONObject()
        jsonRequestObj.put("fahrschulid", torleliaId)
        // The token travels both inside the JSON body and, URL-encoded, in the query string of
        // url.
        jsonRequestObj.put("access_token", accessToken)
        jsonRequestObj.put("protokoll_entries", jsonArray)

        // Erstelle RequestBody
        val requestBody = jsonRequestObj.toString().toRequestBody(
            "application/json; charset=utf-8".toMediaTypeOrNull()
        )

        // Erzeuge die URL mit den Parametern
        val url = "${MAIN_DOMAIN_PATH}backend_api/upload_protokoll_stapel.php?access_token=${URLEncoder.encode(accessToken, "UTF-8")}"
        // fullUrl exists only for the log line below; the request is sent to url with the JSON
        // body.
        val fullUrl = "$url?access_token=${URLEncoder.encode(accessToken, "UTF-8")}&protokoll_entries=${URLEncoder.encode(jsonArray.toString(), "UTF-8")}"
        Log.d("protokoll upload", "Complete debug URL: ${fullUrl.replace(Regex("access_token=[^&]+"), "access_token=***")}")

        // Post-Request
        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(false, "Verbindungsfehler: ${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                // The HTTP status is not checked. Any body is parsed as JSON and judged by its
                // status field, so a missing status or message key, or a non-JSON body, throws and
                // ends in the catch.
                try {
                    val responseBody = response.body?.string()
                    val jsonResponse = JSONObject(responseBody)

                    val status = jsonResponse.getString("status")

                    // Only the exact string "success" counts; any other value is reported as a
                    // server error, and no entries are removed.
                    if (status == "success") {
                        // Only the entries sent are removed. With 250 entries, entries 201 to 250
                        // stay queued for the next upload.
                        ProtokollStapel.removeEntries(limitedEntries, context)
                        callback(true, "Protokoll-Einträge erfolgreich übertragen")
                    } else {
                        val message = jsonResponse.getString("message")
                        callback(false, "Serverfehler: $message")
                    }
                } catch (e: Exception) {
                    callback(false, "Antwort verarbeiten: ${e.message}")
                }
            }
        })
    }

    // Baut das JSON für den Track-Upload aus den lokalen Trackdaten
    @Throws(JSONException::class)
    fun buildTrackJson(context: Context, accessToken: String): String? {
        // Returns null when there is no track info or no track points; uploadNewTrack expects the
        // non-null string this produces.
        val dbHelper = DatabaseHelper.getInstance(context)

        // Track-Info direkt als Map abrufen
        val trackInfo = dbHelper.getSingleTrackInfo() ?: return null

        // Track-Punkte direkt als Liste von Maps abrufen
        val trackPoints = dbHelper.getAllTrackPoints()
        if (trackPoints.isEmpty()) return null

        // JSON-Objekt erstellen
        val jsonMainObj = JSONObject()
        // Shape: {"access_token", "track_info": {bezeich, erfuser, von, bis}, "track_points":
        // [...]}; uploadNewTrack later adds fahrschulid at the top level.
        jsonMainObj.put("access_token", accessToken)

        // TrackInfo-Objekt erstellen
        val trackInfoObj = JSONObject()
        // Missing text fields become "-", and missing von or bis become a fixed placeholder
        // timestamp, so every key is always present.
        trackInfoObj.put("bezeich", trackInfo["bezeich"] ?: "-")
        trackInfoObj.put("erfuser", trackInfo["erfuser"] ?: "-")
        trackInfoObj.put("von", trackInfo["von"] ?: "2000-01-01 00:00:00")
        trackInfoObj.put("bis", trackInfo["bis"] ?: "2000-01-01 00:00:00")

        jsonMainObj.put("track_info", trackInfoObj)

        val pointsArray = JSONArray()

        // Point values are put as stored; only missing keys get the defaults, and each point keeps
        // its own fahrl_nr.
        trackPoints.forEach { point ->
            val pointObj = JSONObject()
            pointObj.put("lat", point["lat"] ?: 0.0)
            pointObj.put("lon", point["lon"] ?: 0.0)
            pointObj.put("zeit", point["zeit"] ?: "2000-01-01 00:00:00")
            pointObj.put("speed", point["speed"] ?: 0.0f)
            pointObj.put("richtg", point["richtg"] ?: 0.0f)
            pointObj.put("genau", point["genau"] ?: 99999.0f)
            pointObj.put("fahrl_nr", point["fahrl_nr"] ?: 0)
            pointsArray.put(pointObj)
        }

        jsonMainObj.put("track_points", pointsArray)

        return jsonMainObj.toString()
    }

    // Upload an den Server
    @Throws(JSONException::class)
    fun uploadNewTrack(context: Context, accessToken: String, jsonData: String, callback: (Boolean, String) -> Unit) {
        // The token is used unencoded here, while the JSON built by buildTrackJson carries it as
        // well.
        val url = "${MAIN_DOMAIN_PATH}backend_api/upload_new_track.php?access_token=$accessToken"

        Log.d("track sync", "Upload URL: ${url.replace(Regex("access_token=[^&]+"), "access_token=***")}")

        // Fahrschulid aus den SharedPreferences abrufen
        val prefs = context.getSharedPreferences("TorleliaToolPrefs", Context.MODE_PRIVATE)
        val torleliaId = prefs.getString("fahrschulid", "") ?: ""

        // Sicherstellen, dass die torleliaId nicht leer ist, sonst kann kein Upload erfolgen
        if (torleliaId.isEmpty()) {
            // An empty id calls back synchronously with (false, message) and sends nothing.
            Log.e("track sync", "Keine Torlelia-ID in den Preferences gefunden")
            callback(false, "Keine Torlelia-ID gesetzt")
            return
        }

        val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
        // JSON-Daten erweitern
        val newJsonObj = JSONObject(jsonData)
        // put overwrites an existing fahrschulid key, so the id from preferences always wins.
        newJsonObj.put("fahrschulid", torleliaId)
        val requestBody = newJsonObj.toString().toRequestBody(mediaType)

        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(false, "Verbindungsfehler: ${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val responseBody = response.body?.string()
                    val jsonResponse = JSONObject(responseBody)
                    // Same contract as the Protokoll upload: the HTTP status is ignored and the
                    // body's status field decides.
                    val status = jsonResponse.getString("status")

                    if (status == "success") {
                        // On success newid must be present; if it is missing, the exception leads
                        // to a failure message even though the server reported success.
                        val newId = jsonResponse.getString("newid")
                        callback(true, "Track erfolgreich hochgeladen. Neue ID: $newId")
                    } else {
                        val message = jsonResponse.getString("message")
                        callback(false, "Serverfehler: $message")
                    }
                } catch (e: Exception) {
                    callback(false, "Antwortverarbeitung: ${e.message}")
                }
            }
        })
    }

    /**
     * Looks up a name for the given model string. Here callback takes only a String, and
     * GeraetHandelsnameCallback decides what that String holds.
     */
    fun getGeraetHandelsname(
        context: Context,
        accessToken: String,
        model: String,
        callback: (String) -> Unit
    ) {
        if (context !is MainActivity) {
            showBoxFehlendeDom(context)
            return
        }

        val torleliaId = context.getSharedPreferences("TorleliaToolPrefs", Context.MODE_PRIVATE)
            .getString("fahrschulid", "") ?: ""
        val url = "${MAIN_DOMAIN_PATH}backend_api/get_geraet_handelsname.php?access_token=$accessToken"

        // model is sent as a form field next to fahrschulid; the token stays in the query string
        // unencoded.
        val requestBody = FormBody.Builder()
            .add("fahrschulid", torleliaId)
            .add("model", model)
            .build()

        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .build()

        // The callback runs on the OkHttp thread, not the UI thread.
        OkHttpClient().newCall(request).enqueue(GeraetHandelsnameCallback(callback))
    }

    /**
     * Uploads first, then downloads, so local changes reach the server before fresh data replaces
     * the local view.
     */
    fun syncAufgabenData(
        context: Context,
        accessToken: String,
        callback: (Boolean, Int) -> Unit
    ) {
        // The download runs only if the upload reported success. Any upload failure ends as
        // (false, 0) and drops the upload count.
        uploadAufgaben(context, accessToken) { uploadSuccess, uploadCount ->
            if (uploadSuccess) {
                // The reported count adds both steps, e.g. 2 rows uploaded and a download count of
                // 5 give 7. If the download guard rejects the context, callback is never called.
                downloadSchuelerAufgabenData(context, accessToken) { downloadSuccess, downloadCount ->
                    callback(downloadSuccess, uploadCount + downloadCount)
                }
            } else {
                callback(false, 0)
            }
        }
    }

    // Synchronisiert die Ansagepunkte (Upload + Download)
    fun syncAnsagepunkteData(
        context: Context,
        accessToken: String,
        callback: (Boolean, Int) -> Unit
    ) {
        // Same chaining as syncAufgabenData: the Ansagepunkte download only starts after a
        // successful upload.
        uploadAnsagepunkte(context, accessToken) { uploadSuccess, uploadCount ->
            if (uploadSuccess) {
                downloadAnsagepunkteData(context, accessToken) { downloadSuccess, downloadCount ->
                    callback(downloadSuccess, uploadCount + downloadCount)
                }
            } else {
                // An upload failure skips the download, so no fresh points are fetched in this
                // round.
                callback(false, 0)
            }
        }
    }

    /** Upload von Fahrkompetenz-Messungen (testfahrten).
     * Hochgeladen werden nur die lokalen Datensätze, die noch nicht synchronisiert sind.
     */
    fun uploadTestfahrten(
        context: Context,
        accessToken: String,
        callback: (Boolean, Int) -> Unit
    ) {
        // Checked before the database is read; without a connection the method reports (false, 0)
        // synchronously.
        if (!isInternetAvailable(context)) {
            log(Log.DEBUG, "testfahrten","Kein Internet – Upload abgebrochen.")
            callback(false, 0)
            return
        }

        // Lies alle nicht synchronisierten Datensätze aus Tabelle 'testfahrten'
        val dbHelper = DatabaseHelper.getInstance(context)
        // Typed as Any so both return shapes handled below are accepted.
        val unsyncedTestfahrtenRaw: Any = dbHelper.getUnsyncedTestfahrten()
        val jsonArray = JSONArray()

        // Normalisiere auf JSONArray, egal ob Collection<Map<String,Any>> oder JSONArray
        if (unsyncedTestfahrtenRaw is Collection<*>) {
            // The cast is unchecked: element types are verified only by the casts inside the loop.
            val unsyncedTestfahrten = unsyncedTestfahrtenRaw as Collection<Map<String, Any?>>
            if (unsyncedTestfahrten.isEmpty()) {
                callback(true, 0)
                return
            }
            unsyncedTestfahrten.forEach { t ->
                val obj = JSONObject().apply {
                    // Hard casts: a missing key or a value of another type throws an exception out
                    // of this method, and no request is sent.
                    put("guid", t["guid"] as String)
                    put("fahrschulid", t["fahrschulid"] as String)
                    // Both numbers must be boxed Int values; a Long from the database would fail
                    // this cast.
                    put("fahrlehrernr", t["fahrlehrernr"] as Int)
                    put("schuelernr", t["schuelernr"] as Int)
                    put("protokoll", t["protokoll"] as String)
                    put("erfdat", t["erfdat"] as String)
                }
                jsonArray.put(obj)
            }
            log(Log.DEBUG, "testfahrten","unsynced(count)=${unsyncedTestfahrten.size}")
        } else if (unsyncedTestfahrtenRaw is JSONArray) {
            // An empty array means nothing to send, reported as (true, 0) like an empty
            // collection.
            if (unsyncedTestfahrtenRaw.length() == 0) {
                callback(true, 0)
                return
            }
            for (i in 0 until unsyncedTestfahrtenRaw.length()) {
                // getJSONObject throws if an element is not an object; the opt reads below fall
                // back to "" or 0 for missing keys instead of failing.
                val t = unsyncedTestfahrtenRaw.getJSONObject(i)
                val obj = JSONObject().apply {
                    put("guid", t.optString("guid"))
                    put("fahrschulid", t.optString("fahrschulid"))
                    put("fahrlehrernr", t.optInt("fahrlehrernr"))
                    put("schuelernr", t.optInt("schuelernr"))
                    put("protokoll", t.optString("protokoll"))
                    put("erfdat", t.optString("erfdat"))
                }
                jsonArray.put(obj)
            }
            log(Log.DEBUG, "testfahrten","unsynced(count)=${unsyncedTestfahrtenRaw.length()}")
        } else {
            // Any other type ends with (false, 0); the type name is logged to help spot the
            // unexpected shape.
            log(Log.DEBUG, "testfahrten","Unsupported type from getUnsyncedTestfahrten(): ${unsyncedTestfahrtenRaw?.javaClass}")
            callback(false, 0)
            return
        }

        // Payload zusammenstellen
        val prefs = context.getSharedPreferences("TorleliaToolPrefs", Context.MODE_PRIVATE)
        val torleliaId = prefs.getString("fahrschulid", "") ?: ""
        // This check runs after the rows are built, but an empty id still aborts with (false, 0)
        // before any network use.
        if (torleliaId.isEmpty()) {
            log(Log.DEBUG, "testfahrten","Torlelia-ID leer → Abbruch")
            callback(false, 0)
            return
        }
        // The same array is attached under both rows and testfahrten. Each row also carries its
        // own fahrschulid next to the top-level one taken from preferences.
        val payload = JSONObject().apply {
            put("fahrschulid", torleliaId)
            put("rows", jsonArray)
            put("testfahrten", jsonArray)
        }.toString()

        val mediaType = "application/json; charset=utf-8".toMediaType()
        val requestBody = payload.toRequestBody(mediaType)
        // Unlike most download URLs, the token is URL-encoded here.
        val url = "${MAIN_DOMAIN_PATH}backend_api/sync_testfahrten.php?access_token=${URLEncoder.encode(accessToken, "UTF-8")}"
        log(Log.DEBUG, "testfahrten","POST ${url.replace(Regex("access_token=[^&]+"), "access_token=***")}, payloadLen=${payload.length}")

        val request = Request.Builder().url(url).post(requestBody).build()

        // Sende mit OkHttp
        val client = OkHttpClient()
        // The caller's lambda and the context go to UploadTestfahrtenCallback, which handles the
        // response on an OkHttp worker thread.
        client.newCall(request).enqueue(UploadTestfahrtenCallback(callback, context))
    }
}
