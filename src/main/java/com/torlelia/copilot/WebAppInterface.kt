/*
 * Connects the JavaScript in the WebView to the native app. JavaScript calls the annotated methods
 * on the WebView's background bridge thread. Each method stores a value in the "TorleliaToolPrefs"
 * preferences, reads or writes the local SQLite tables through the DatabaseHelper singleton, adds
 * entries to ProtokollStapel, or passes the call on to MainActivity. Results go back to the page
 * by calling named JS functions (setSchuelerData, setAusbDiagrammData, setSchuelerAufgData,
 * setAnsagepunkteData) through evaluateJavascript, which is always posted to the UI thread.
 * Preference keys such as fahrschulid, myJWT and schuelernr are shared between methods, and the
 * announcement settings live in the companion object. A lesson runs from beginFahrstunde to
 * stopFahrstunde, and stopFahrstunde then starts the ordered online upload chain.
 */
package com.torlelia.copilot

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.MediaRecorder
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

import unnamed.ProtokollStapel

/**
 * Holds one MainActivity and its WebView for its whole life, so every callback into the page goes
 * to that WebView and every delegated action goes to that activity.
 */
class WebAppInterface(private val activity: MainActivity, private val webView: WebView) {
    private var audioFilePath: String? = null
    private var mediaRecorder: MediaRecorder? = null
    /**
     * Opens the same preferences file that several methods also open again by name, so writes
     * through either handle are seen by both.
     */
    private val prefs: SharedPreferences = activity.getSharedPreferences("TorleliaToolPrefs", Context.MODE_PRIVATE)
    /**
     * Created once per interface and used only by sprich, so every spoken text goes through this
     * one MyTTS instance.
     */
    private val myTTS = MyTTS(activity)

    /**
     * Companion values are shared by every WebAppInterface instance in the process. The setters
     * below overwrite them, and beginFahrstunde sends the current mode back to the page.
     */
    companion object {
        // @JvmStatic applies only to glAnsagenActiv, giving it static accessors for Java callers;
        // glAnsagenMaxCount is reached through the Companion.
        @JvmStatic
        var glAnsagenActiv = "auto"
        // Starts at 3 until the page calls setAnsagenMaxAnzahl.
        var glAnsagenMaxCount = 3
    }

    @JavascriptInterface
    fun goto_welcome() {
        // Bridge calls arrive off the main thread. Showing the Toast needs a Looper thread, so the
        // whole navigation runs on the UI thread.
        activity.runOnUiThread {
            try {
                val intent = Intent(activity, WelcomeActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) // Entfernt alle anderen Activities
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP) // Bringt vorhandene Activity nach vorn
                activity.startActivity(intent)
                activity.finish() // Aktuelle Activity beenden
            } catch (e: Exception) {
                // If starting WelcomeActivity or finishing fails, the user stays on the current
                // screen and only sees the short Toast.
                Config.log(Log.ERROR, "goto_welcome", "Fehler: ${e.message}")
                Toast.makeText(activity, "Zurück zur Startseite nicht möglich.", Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    /**
     * Save Torlelia-ID to SharedPreferences
     */
    @JavascriptInterface
    fun saveTorleliaId(id: String) {
        // Stores under "fahrschulid", the key that addProtokollUnPostStapelLocal later reads as
        // the Torlelia ID. apply() updates the in-memory value at once and writes to disk
        // asynchronously.
        activity.getSharedPreferences("TorleliaToolPrefs", Context.MODE_PRIVATE)
            .edit()
            .putString("fahrschulid", id)
            .apply()
    }

    /**
     * Called when registration is complete - shows native login form
     */
    @JavascriptInterface
    fun onRegistrationComplete() {
        Config.log(Log.DEBUG, "WebAppInterface", "Registration complete received from JS")
        // showNativeLoginForm is posted to the UI thread so that it can change views.
        activity.runOnUiThread {
            activity.showNativeLoginForm()
        }
    }

    // ##########################################################

    /**
     * Called from JS after completing a Testfahrt.
     * Saves the protokoll JSON to SQLite.
     */
    @JavascriptInterface
    fun saveTestfahrtJSON(protokollJson: String, fahrschulid: String, fahrlehrernr: Int, schuelernr: Int): Boolean {
        // Returns a boolean straight to JS: true only when the insert reports a positive row id. A
        // zero or negative id, or any exception, yields false.
        return try {
            // A new UUID is made on every call, so sending the same protocol twice creates two
            // separate rows.
            val guid = java.util.UUID.randomUUID().toString()
            // Uses the same "yyyy-MM-dd HH:mm:ss" layout, in the device's default time zone, that
            // getAufgabenData parses back into days.
            val erfdat = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
                .format(java.util.Date())
            val dbHelper = DatabaseHelper.getInstance(activity)
            val rowId = dbHelper.insertTestfahrtLocal(guid, fahrschulid, fahrlehrernr, schuelernr, protokollJson, erfdat)
            val ok = rowId > 0

            Config.log(Log.DEBUG, "WebAppInterface", "saveTestfahrtJSON ok=" + ok + " guid=" + guid + " rowId=" + rowId + " len=" + protokollJson.length)
            ok

        } catch (e: Exception) {
            Config.log(Log.DEBUG, "WebAppInterface", "saveTestfahrtJSON error=" + e.message)
            false
        }
    }

    // ##########################################################

    @JavascriptInterface
    fun startSpracherkennung() {
        Config.log(Log.DEBUG, "Spracherkennung","Start")
        // Passed straight to the activity from the bridge thread, without runOnUiThread.
        activity.startVoiceRecognition()
    }

    @JavascriptInterface
    fun stopSpracherkennung() {
        Config.log(Log.DEBUG, "Spracherkennung","Stop")
        // Hier kannst du später auch die Erkennung unterbrechen, falls nötig.
    }
    
    // ##########################################################

    @JavascriptInterface
    fun addProtokollUnPostStapelLocal(aufgabenrStr: String, fahrlehrernrStr: String, schuelernrStr: String, was : String) {
        // Text that is not a number becomes 0 instead of being rejected. For example, "12a" is
        // stored with aufgabenr 0.
        val aufgabenr = aufgabenrStr.toLongOrNull() ?: 0L
        val fahrlehrernr = fahrlehrernrStr.toLongOrNull() ?: 0L
        val schuelernr = schuelernrStr.toLongOrNull() ?: 0L

        Config.log(Log.DEBUG,"addProtokoll: ", was)
        // Two records are written per call. One goes to ProtokollStapel first, then one goes to
        // post_stapel_local below.
        ProtokollStapel.addEntry(activity,aufgabenr, fahrlehrernr, schuelernr, was)

        // "Strich" direkt lokal an post_stapel_local anhängen
        val torleliaId = prefs.getString("fahrschulid", "") ?: ""
        // The teacher number is passed twice: once as a Long and once in its string form as the
        // last argument.
        DatabaseHelper.getInstance(activity).insertPostStapelLocalRecord(
            torleliaId, fahrlehrernr, schuelernr, aufgabenr, was, fahrlehrernr.toString()
        )

        // Nach erfolgreichem Hinzufügen: Ausbildungsdiagramm-Einträge direkt zum Stapel anhängen
        val aufgabe = DatabaseHelper.getInstance(activity).getAufgabeLocalByLfdnr(aufgabenr)
        aufgabe?.let {
            // "ausb_diagr_check" is the same was value that getAusbDiagrammData counts in
            // post_stapel_local to mark diagram entries as checked ("j").
            ProtokollStapel.addDiagrammEntriesToPostStapel(activity, it, "ausb_diagr_check")
        }
    }


    // ##########################################################

    @JavascriptInterface
    fun setAnsagenZustand(wert: String) {
        // from JS: stores the current announcement mode
        glAnsagenActiv = wert
        // Any string is accepted as it stands. It is sent back into the page as
        // init_ansage_zustand('…') on the next beginFahrstunde.
        Config.log(Log.DEBUG,"ansage-zustand: ",wert)
    }

    /**
     * Integer.parseInt throws NumberFormatException for text such as "" or "3.5". Nothing here
     * catches it, so glAnsagenMaxCount keeps its previous value.
     */
    @JavascriptInterface
    fun setAnsagenMaxAnzahl(anzahl: String) {
        // from JS: stores the maximum number of announcements
        glAnsagenMaxCount = Integer.parseInt(anzahl)
        Config.log(Log.DEBUG,"ansage-ansage: ",anzahl)
    }

    // ##########################################################

    @JavascriptInterface
    fun gotoHome(){
        // showHomeMenu changes views, so it is posted to the UI thread.
        activity.runOnUiThread {
            activity.showHomeMenu()
        }
    }


    /**
     * Order at the start of a lesson: save the student number to preferences, read the student's
     * name, post the two page initialisations, call the activity, and finally record
     * "beginn_fahrstd" in ProtokollStapel.
     */
    @JavascriptInterface
    fun beginFahrstunde(aufgabenr: Long, fahrlehrernr: Long, schuelernr: Long) {
        Config.log(Log.DEBUG, "ProtokollStapel", "beginFahrstunde aufgerufen mit $aufgabenr, $fahrlehrernr, $schuelernr")

        // Speichere den aktiven Schüler in SharedPreferences
        activity.getSharedPreferences("TorleliaToolPrefs", Context.MODE_PRIVATE)
            .edit()
            .putLong("schuelernr", schuelernr)
            .apply()
        Config.log(Log.DEBUG, "ProtokollStapel", "Javascript Schueler: " + schuelernr)

        // Queries schueler_local on the bridge thread. An unknown number gives an empty name.
        val schuelerName = getSchuelerName(schuelernr, activity)

        // JSONObject.quote turns the name into a quoted, escaped JS string literal. The mode is
        // placed between single quotes exactly as stored.
        activity.runOnUiThread {
            // init MODE
            webView.evaluateJavascript("init_ansage_zustand('$glAnsagenActiv')", null)
            // init student name
            webView.evaluateJavascript("init_schueler_name(${JSONObject.quote(schuelerName)})", null)
        }

        // Runs on the bridge thread right after the UI work is posted, so it does not wait for the
        // two evaluateJavascript calls to finish.
        activity.beginFahrstunde()
        // add new entity to ProtokollStapel
        ProtokollStapel.addEntry(activity,aufgabenr, fahrlehrernr, schuelernr, "beginn_fahrstd")
    }

    /**
     * Ends the lesson locally in every case: stop, record "ende_fahrstd", and reset the subtitle.
     * Only after that does it try the online upload.
     */
    @JavascriptInterface
    fun stopFahrstunde(aufgabenr: Long, fahrlehrernr: Long, schuelernr: Long) {
        Config.log(Log.DEBUG, "ProtokollStapel", "stopFahrstunde aufgerufen mit $aufgabenr, $fahrlehrernr, $schuelernr")

        // Stop der Fahrstunde
        activity.stopFahrstunde()

        // add new entity to ProtokollStapel
        ProtokollStapel.addEntry(activity,aufgabenr, fahrlehrernr, schuelernr, "ende_fahrstd")

        // Subtitle auf Fahrlehrer setzen
        activity.restoreSubtitleToFahrlehrer()

        // ============================
        // Prüfen, ob Internet verfügbar ist
        if (!Config.isInternetAvailable(activity)) {
            // Without a connection, the method returns once the local steps are done, and no
            // upload is started from here.
            Config.log(Log.DEBUG,"ProtokollUpload", "Kein Internet verfügbar. Upload des ProtokollStapels wird übersprungen.")
            return
        }

        // ============================
        // Abrufen des JWT-Tokens aus SharedPreferences
        val prefs = activity.getSharedPreferences("TorleliaToolPrefs", Context.MODE_PRIVATE)
        // Falls back to an empty token when none is saved; that empty token is still passed to the
        // uploads.
        val myJWT = prefs.getString("myJWT", "") ?: ""

        // ============================
        // SyncOnlineData starten: erst Protokoll, dann Ansagepunkte, dann Aufgaben und Testfahrten
        SyncOnlineData.uploadProtokollStapel(activity, myJWT) { ok, message ->
            if (ok) {
                // Ansagepunkte are uploaded only after the protocol upload reports success. Their
                // own result (ok2) does not decide whether the next two uploads start.
                SyncOnlineData.uploadAnsagepunkte(activity, myJWT) { ok2, cnt ->
                    Config.log(Log.DEBUG,"FullSync", "Protokoll OK=$ok; Ansagepunkte OK=$ok2, count=$cnt")
                    // The Aufgaben and Testfahrten uploads are both started from the same callback
                    // without waiting for each other, so their completion order is not set here.
                    SyncOnlineData.uploadAufgaben(activity, myJWT) { ok3, cnt1 ->
                        Config.log(Log.DEBUG,"FullSync", "AufgabenUpload OK=$ok3; uploadedCount=$cnt1")
                    }

                    SyncOnlineData.uploadTestfahrten(activity, myJWT) { ok4, cnt2 ->
                        Config.log(Log.DEBUG,"FullSync", "TestfahrtenUpload OK=$ok4; uploadedCount=$cnt2")
                    }
                }

            } else {
                // When the protocol upload fails, none of the three later uploads is started.
                Config.log(Log.ERROR,"FullSync", "ProtokollUpload fehlgeschlagen – keine weiteren Uploads")
            }
        }
    }

    // ##########################################################

    @JavascriptInterface
    fun beginFahrstundePause(aufgabenr: Long, fahrlehrernr: Long, schuelernr: Long) {
        // add new entity to ProtokollStapel
        ProtokollStapel.addEntry(activity,aufgabenr, fahrlehrernr, schuelernr, "beginn_fstd_pause")
    }

    /**
     * Like beginFahrstundePause, this only adds a ProtokollStapel entry ("ende_fstd_pause").
     * Unlike the lesson start and stop, it does not call the activity.
     */
    @JavascriptInterface
    fun stopFahrstundePause(aufgabenr: Long, fahrlehrernr: Long, schuelernr: Long) {
        // add new entity to ProtokollStapel
        ProtokollStapel.addEntry(activity,aufgabenr, fahrlehrernr, schuelernr, "ende_fstd_pause")
    }

    // ##########################################################
    // GPS Command-Actions from JS:
    // ##########################################################

    @JavascriptInterface
    fun startGPSService() {
        // The GPS and recording calls below are passed to the activity directly on the bridge
        // thread; this class keeps no GPS state.
        activity.startGPSService()
    }

    @JavascriptInterface
    fun stopGPSService() {
        activity.stopGPSService()
    }

    @JavascriptInterface
    fun beginRecording() {
        activity.beginRecording()
    }

    @JavascriptInterface
    fun stopRecording(saveTrack:Boolean) {
        Config.log(Log.DEBUG,"GPS-WebAppInterface", "stopRecording")
        // saveTrack is handed through unchanged; how it is used is decided by the activity.
        activity.stopRecording(saveTrack)
    }    

    // ##########################################################
    
    @JavascriptInterface
    fun getLoginData(): String {
        // JSON mit Username und JWT-Token erstellen
        val username = prefs.getString("selected_user", "") ?: ""
        val jwt = prefs.getString("myJWT", "") ?: ""
        // Returned synchronously to JS as a JSON string. A missing username or token becomes ""
        // rather than null, and JSONObject takes care of escaping.
        return JSONObject().apply {
            put("username", username)
            put("jwt", jwt)
        }.toString()
    }

    @JavascriptInterface
    fun downloadSchuelerData() {
        // Although named download, this reads only local SQLite data, and only when a JWT is
        // stored.
        Config.log(Log.DEBUG, "schueler", "downloadSchuelerData() wurde aufgerufen.")

        // 1. JWT aus SharedPreferences holen
        val myJWT = prefs.getString("myJWT", "") ?: ""
        // Without a token the database is not read at all, and the page gets an empty student
        // list.
        if (myJWT.isEmpty()) {
            Log.e("schueler WebAppInterface", "Kein JWT vorhanden.")
            // Callback direkt mit leerem Result
            activity.runOnUiThread {
                // On this path setSchuelerData receives a JS object literal. The success path
                // below passes the same structure as a quoted JSON string.
                webView.evaluateJavascript("setSchuelerData({\"schueler\": []})", null)
            }
            return
        }

        // 2. Lokale Daten aus der SQLite-Datenbank auslesen
        val dbHelper = DatabaseHelper.getInstance(activity)
        val sList = dbHelper.getAllSchueler()

        // Verpacke es traditionell in ein JSON
        val resultObj = JSONObject()
        // JSONArray(collection) wraps each element, so map elements become nested JSONObjects.
        resultObj.put("schueler", JSONArray(sList))

        // jsonData = resultObj.toString() => z.B. {"schueler": [ {...}, {...}, ... ]}
        val jsonData = resultObj.toString()

        // An WebView zurückgeben via JS-Callback
        activity.runOnUiThread {
            // JSONObject.quote() bettet den JSON-String sicher als JS-String ein
            webView.evaluateJavascript("setSchuelerData(${JSONObject.quote(jsonData)})", null)
        }
    }

    /**
     * Works in two stages. First it reads the student's fklasse. Then it lists every diagram row
     * for that class, marking each one "j" or "n" depending on whether this student has an
     * ausb_diagr_check entry for it.
     */
    @JavascriptInterface
    fun getAusbDiagrammData(schuelernr: String) {
        val dbHelper = DatabaseHelper.getInstance(activity)
        val db = dbHelper.readableDatabase
        // hole fklasse als word-bounded String
        val fklasse_string_cursor = db.rawQuery(
            "SELECT fklasse FROM schueler_local WHERE lfdnr = ? LIMIT 1",
            arrayOf(schuelernr)
        )
        // Stays null when no student has this lfdnr, which leads to the empty-list branch at the
        // end.
        var fklasseWB: String? = null
        if (fklasse_string_cursor.moveToFirst()) {
            fklasseWB = fklasse_string_cursor.getString(0)
        }
        fklasse_string_cursor.close()

        // hole alle ausb_diagramm-Einträge für fklasseWB
        if (fklasseWB != null && fklasseWB.isNotEmpty()) {
            // The student's class is wrapped in pipes and searched for inside the diagram's
            // fklasse column. For example, student class "B" searches "|B|", which matches
            // "|B|BE|", while class "E" does not. A column value without surrounding pipes, like
            // plain "B", never matches.
            val cursor = db.rawQuery(
                "SELECT * FROM ausb_diagramm_local\n" +
                 "WHERE instr(fklasse, '|' || ? || '|') > 0\n" +
                 "ORDER BY lfdnr",
                arrayOf(fklasseWB)
            )
            val diagramm_eintrag_list = JSONArray()
            // Runs one extra COUNT query for each diagram row.
            while (cursor.moveToNext()) {
                // get gecheckt status: j = gecheckt | n = nicht-gecheckt
                val ortnrOfDiagramm = cursor.getInt(cursor.getColumnIndexOrThrow("lfdnr"))

                var gecheckt = "n"

                // hole post_stapel_local, ob für den Diagramm-Eintrag schon ein Check hinterlegt ist:
                // 1.a: ortnr (lfdnr des Diagramm-Eintrags),
                // 1.b: was: ausb_diagr_check
                // 1.c: schuelernr
                val cursor2 = db.rawQuery(
                    "SELECT COUNT(*) FROM post_stapel_local\n" +
                     "WHERE ortnr = ? AND schuelernr = ? AND was = 'ausb_diagr_check'",
                    arrayOf(ortnrOfDiagramm.toString(), schuelernr)
                )
                // Any count of one or more gives "j", so duplicate checks still show as a single
                // checked entry.
                if(cursor2.moveToFirst() && cursor2.getInt(0) > 0) {
                    gecheckt = "j"
                }
                // Closed on every iteration, so only the outer cursor stays open across the loop.
                cursor2.close()

                // hinzufügen in list
                val obj = JSONObject().apply {
                    // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing
                    // from ausb_diagramm_local, and that exception leaves the method.
                    put("lfdnr", cursor.getInt(cursor.getColumnIndexOrThrow("lfdnr")))
                    put("fahrschulid", cursor.getString(cursor.getColumnIndexOrThrow("fahrschulid")))
                    put("orig_nr", cursor.getInt(cursor.getColumnIndexOrThrow("orig_nr")))
                    // This is the schuelernr column of the diagram row, not the student number the
                    // page asked for.
                    put("schuelernr", cursor.getInt(cursor.getColumnIndexOrThrow("schuelernr")))
                    put("gecheckt", gecheckt)
                    put("templatenr", cursor.getInt(cursor.getColumnIndexOrThrow("templatenr")))
                    put("fahrzg", cursor.getString(cursor.getColumnIndexOrThrow("fahrzg")))
                    put("fklasse", cursor.getString(cursor.getColumnIndexOrThrow("fklasse")))
                    put("astufe", cursor.getString(cursor.getColumnIndexOrThrow("astufe")))
                    put("substufe", cursor.getString(cursor.getColumnIndexOrThrow("substufe")))
                    put("kategorie", cursor.getString(cursor.getColumnIndexOrThrow("kategorie")))
                    put("bezeich", cursor.getString(cursor.getColumnIndexOrThrow("bezeich")))
                    put("titelzusatz", cursor.getString(cursor.getColumnIndexOrThrow("titelzusatz")))
                    put("erfuser", cursor.getString(cursor.getColumnIndexOrThrow("erfuser")))
                    put("erfdat", cursor.getString(cursor.getColumnIndexOrThrow("erfdat")))
                    put("erfip", cursor.getString(cursor.getColumnIndexOrThrow("erfip")))
                    put("changeuser", cursor.getString(cursor.getColumnIndexOrThrow("changeuser")))
                    put("changedat", cursor.getString(cursor.getColumnIndexOrThrow("changedat")))
                    put("changeip", cursor.getString(cursor.getColumnIndexOrThrow("changeip")))
                }
                diagramm_eintrag_list.put(obj)
            }
            cursor.close()

            val resultObj = JSONObject()
            resultObj.put("ausbDiagramm", diagramm_eintrag_list)

            activity.runOnUiThread {
                // The full result is passed to the page as one quoted JSON string.
                webView.evaluateJavascript("setAusbDiagrammData(${JSONObject.quote(resultObj.toString())})", null)
            }
        } else {
            // und glei schließen, falls gar kein fklasseWB bekannt ist
            activity.runOnUiThread {
                // Also reached when the student's fklasse is an empty string, not only when the
                // student is unknown.
                webView.evaluateJavascript("setAusbDiagrammData({\"ausbDiagramm\":[]})", null)
            }
        }
    }


    /**
     * Builds one JSON object per Aufgabe of the student. It copies the stored fields and adds
     * three derived values from post_stapel_local: count, anz_tag, and a bestanden value that can
     * replace the stored one.
     */
    @JavascriptInterface
    fun getAufgabenData(schuelernr: String) {
        // Lokale Daten aus der Datenbank auslesen
        val dbHelper = DatabaseHelper.getInstance(activity)
        // Each item is a string map, so every numeric field below is parsed with a fallback value.
        val aufgabenList = dbHelper.getLocalAufgabenForSchueler(schuelernr)
        Config.log(Log.DEBUG,"getAufgabenData1", "aufgabenList enthält ${aufgabenList.size} Datensätze")

        val db = dbHelper.readableDatabase

        // Read once, so every anz_tag in this call is measured against the same moment.
        val now = System.currentTimeMillis()
        // Must match the layout of the stored erfdat strings. That zero-padded layout also lets
        // ORDER BY erfdat DESC sort as text in time order.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

        // Neues JSONArray mit den gewünschten Aufgaben-Feldern plus count und anz_tag aufbauen
        val result = ArrayList<JSONObject>()

        for (aufgabe in aufgabenList) {
            val obj = JSONObject()
            // The raw string is kept for the SQL parameters while the JSON gets an integer. For
            // example, "abc" is sent as 0 but still queried as "abc".
            val ortnrStr = aufgabe["lfdnr"] ?: "0"
            // Korrekte Konvertierung mit Fallback auf 0 bei Fehler
            obj.put("lfdnr", ortnrStr.toIntOrNull() ?: 0)
            obj.put("orig_nr", aufgabe["orig_nr"]?.toIntOrNull() ?: 0)
            obj.put("fahrschulid", aufgabe["fahrschulid"] ?: "")
            obj.put("schuelernr", aufgabe["schuelernr"]?.toIntOrNull() ?: 0)
            obj.put("lat", aufgabe["lat"]?.toDoubleOrNull() ?: 0.0)
            obj.put("lon", aufgabe["lon"]?.toDoubleOrNull() ?: 0.0)
            obj.put("lat2", aufgabe["lat2"]?.toDoubleOrNull() ?: 0.0)
            obj.put("lon2", aufgabe["lon2"]?.toDoubleOrNull() ?: 0.0)
            obj.put("bezeich", aufgabe["bezeich"] ?: "")
            obj.put("kommentar", aufgabe["kommentar"] ?: "")
            // A missing or unparseable distance becomes 999999.0.
            obj.put("entfern", aufgabe["entfern"]?.toDoubleOrNull() ?: 999999.0)

            // Berechne count: Anzahl der Stapel-Einträge (post_stapel_local) für diese Aufgabe und den Schüler
            val cursorCount = db.rawQuery(
                "SELECT COUNT(*)\n" +
                        "FROM post_stapel_local\n" +
                        "WHERE ortnr = ?\n" +
                        "  AND schuelernr = ?\n" +
                        "  AND was IN ('aufg_auto_count', 'aufg_manuell_count')",
                arrayOf(ortnrStr, schuelernr)
            )
            // Counts automatic and manual count entries together, and stays 0 when there are none.
            var countVal = 0
            if (cursorCount.moveToFirst()) {
                countVal = cursorCount.getInt(0)
            }
            cursorCount.close()
            obj.put("count", countVal)

            // Ermittle das Datum des letzten Zähl-Eintrags (auto/manuell) und berechne anz_tag in Tagen
            val cursorLast = db.rawQuery(
                "SELECT erfdat\n" +
                        "FROM post_stapel_local\n" +
                        "WHERE ortnr = ?\n" +
                        "  AND schuelernr = ?\n" +
                        "  AND was IN ('aufg_auto_count', 'aufg_manuell_count')\n" +
                        "ORDER BY erfdat DESC\n" +
                        "LIMIT 1",
                arrayOf(ortnrStr, schuelernr)
            )
            // -1 means no count entry exists or its date could not be parsed.
            var anzTag = -1
            if (cursorLast.moveToFirst()) {
                val erfdat = cursorLast.getString(0)
                if (erfdat != null) {
                    try {
                        val erfdatTime = dateFormat.parse(erfdat)
                        if (erfdatTime != null) {
                            // toDays truncates toward zero. For example, 53 hours ago gives 2. A
                            // time 30 hours in the future gives -1, the same value as "no entry".
                            val diffMillis = now - erfdatTime.time
                            anzTag = TimeUnit.MILLISECONDS.toDays(diffMillis).toInt()
                        }
                    } catch (e: Exception) {
                        // Bei Fehler bleibt anzTag = -1
                    }
                }
            }
            cursorLast.close()
            obj.put("anz_tag", anzTag)

            // bestanden (with FALLBACK)
            // Hole das Datum des letzten 'aufg_bestanden' Stapel-Eintrags für die Aufgabe und den Schüler
            val cursorBestanden = db.rawQuery(
                "SELECT erfdat\n" +
                        "FROM post_stapel_local\n" +
                        "WHERE ortnr = ?\n" +
                        "  AND schuelernr = ?\n" +
                        "  AND was = 'aufg_bestanden'\n" +
                        "ORDER BY erfdat DESC\n" +
                        "LIMIT 1",
                arrayOf(ortnrStr, schuelernr)
            )
            // als FALLBACK dient der Wert, der direkt bei der Aufgabe gesetzt ist
            var bestandenVal:String? = null
            // The most recent 'aufg_bestanden' entry's erfdat takes priority. Only when there is
            // no such row is the Aufgabe's own bestanden field used, or "" if that is missing.
            if (cursorBestanden.moveToFirst()) {
                // If that row's erfdat is SQL NULL, getString returns null, and put with a null
                // value leaves no "bestanden" key in the object.
                bestandenVal = cursorBestanden.getString(0)
            }
            else {
                bestandenVal = aufgabe["bestanden"] ?: ""
            }
            cursorBestanden.close()

            obj.put("sortierung", aufgabe["sortierung"]?.toIntOrNull() ?: 0)
            obj.put("kategorie", aufgabe["kategorie"] ?: "")
            obj.put("bestanden", bestandenVal)
            obj.put("engstelle", aufgabe["engstelle"] ?: "")
            obj.put("diagramm_nums", aufgabe["diagramm_nums"] ?: "")
            obj.put("erfuser", aufgabe["erfuser"] ?: "")
            obj.put("erfdat", aufgabe["erfdat"] ?: "")
            obj.put("erfip", aufgabe["erfip"] ?: "")
            obj.put("changeuser", aufgabe["changeuser"] ?: "")
            obj.put("changedat", aufgabe["changedat"] ?: "")
            obj.put("changeip", aufgabe["changeip"] ?: "")
            result.add(obj)
        }

        // Wraps the JSONObjects in order, one for each item in aufgabenList.
        val jsonArray = JSONArray(result)
        val resultObj = JSONObject()
        resultObj.put("schuelerAufg", jsonArray)

        val jsonData = resultObj.toString()
        Config.log(Log.DEBUG,"getAufgabenData", "Anzahl Aufgaben: ${jsonArray.length()}")

        // An die WebView zurückgeben via JS-Callback
        activity.runOnUiThread {
            webView.evaluateJavascript("setSchuelerAufgData(${JSONObject.quote(jsonData)})", null)
        }
    }

    // ##########################################################

    @JavascriptInterface
    fun getAnsagepunkteData() {
        // Lokale Daten aus der SQLite-Datenbank auslesen
        val dbHelper = DatabaseHelper.getInstance(activity)
        // Loads every local Ansagepunkt without filtering by student or location.
        val ansagepunkteList = dbHelper.getAllLocalAnsagepunkte()
        
        // JSON-Objekt erstellen
        val jsonObject = JSONObject()
        jsonObject.put("ansagepunkte", JSONArray(ansagepunkteList))
        
        val jsonData = jsonObject.toString()
        
        // An WebView zurückgeben via JS-Callback
        activity.runOnUiThread {
            // Sent to the page as a quoted JSON string, like the other result callbacks.
            webView.evaluateJavascript("setAnsagepunkteData(${JSONObject.quote(jsonData)})", null)
        }
    }

    // ##########################################################

    @JavascriptInterface
    fun startNewAnsagepunkt(klickLat: Double, klickLon: Double, richtg: Double, ansagetxt: String ) {
        // Start, confirm and cancel of a new Ansagepunkt are all forwarded to the activity. This
        // class keeps no state between the three calls.
        activity.startNewAnsagepunkt(klickLat, klickLon, richtg, ansagetxt)
    }

    @JavascriptInterface
    fun confirmNewAnsagepunkt( ansagetxt: String ) {
        Config.log(Log.DEBUG,"ansage webinterface", "confirmNewAnsagepunkt: " + ansagetxt )
        // Only the text is passed on confirm; the position and direction come from
        // startNewAnsagepunkt.
        activity.confirmNewAnsagepunkt( ansagetxt )
    }

    @JavascriptInterface
    fun cancelNewAnsagepunkt() {
        activity.cancelNewAnsagepunkt()
    }
    // #######################
    // Aufgabenpunkte Erstellen
    // #######################
    @JavascriptInterface
    fun startNewAufgabepunkt(klickLat: Double, klickLon: Double, aufgabentext: String ) {
        // The Aufgabepunkt flow follows the same start, confirm and cancel pattern as
        // Ansagepunkte, without a direction.
        activity.startNewAufgabepunkt(klickLat, klickLon, aufgabentext)
    }

    @JavascriptInterface
    fun confirmNewAufgabepunkt(aufgabentext: String) {
        Config.log(Log.DEBUG,"aufgabe webinterface", "confirmNewAufgabepunkt: " + aufgabentext )
        activity.confirmNewAufgabepunkt(aufgabentext)
    }

    @JavascriptInterface
    fun cancelNewAufgabepunkt() {
        activity.cancelNewAufgabepunkt()
    }

    // ##########################################################

    @JavascriptInterface
    fun updateAnsagepunktData(ansagepunktJson: String) {
        // Malformed JSON throws JSONException, which is caught below and shown as an error Toast.
        try {
            val json = JSONObject(ansagepunktJson)
            val map = mutableMapOf<String, String>()

            // Every value is converted to text with getString, so a number like 5 arrives in the
            // map as "5".
            for (key in json.keys()) {
                val value = json.getString(key)
                map[key] = value
            }
            val dbHelper = DatabaseHelper.getInstance(activity)
            // The whole key/value map is handed to the database; which keys it uses is decided by
            // updateAnsagepunktData.
            val success = dbHelper.updateAnsagepunktData(map)

            if(!success) {
                // TOAST auf UI-Thread anzeigen
                activity.runOnUiThread {
                    Toast.makeText(activity, "Speichern z. Zt. nicht möglich. - Versuchen Sie es später nochmal.", Toast.LENGTH_SHORT).show()
                }
            }
            else {
                // A successful update shows a Toast and a debug log entry.
                Toast.makeText(activity, "Speichern erfolgreich LOKAL.", Toast.LENGTH_SHORT).show()
                Config.log(Log.DEBUG,"ansage", "Speichern erfolgreich")
            }

        } catch (e: Exception) {
            Log.e("ansage", "Fehler beim Aktualisieren des Ansagepunkts: ${e.message}")
            // TOAST auf UI-Thread anzeigen
            activity.runOnUiThread {
                Toast.makeText(activity, "Fehler beim Update: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }


    /**
     * Löscht einen Ansagepunkt lokal.
     * Erwartet JSON mit mindestens { "lfdnr": <long> }
     */
    @JavascriptInterface
    fun deleteAnsagepunktData(ansagepunktJson: String) {
        // Only lfdnr is read from the object; any other keys are ignored.
        try {
            val json = JSONObject(ansagepunktJson)
            // A missing or non-numeric lfdnr becomes 0, and that 0 is passed on to the delete.
            val lfdnr = json.optLong("lfdnr", 0L)

            val dbHelper = DatabaseHelper.getInstance(activity)
            val success = dbHelper.deleteAnsagepunktByLfdnr(lfdnr)

            if (!success) {
                activity.runOnUiThread {
                    Toast.makeText(activity, "Löschen nicht möglich. - Versuchen Sie es später nochmal.", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(activity, "Ansagepunkt lokal gelöscht.", Toast.LENGTH_SHORT).show()
                Config.log(Log.DEBUG,"ansage", "Löschen erfolgreich (lfdnr=$lfdnr)")
            }

        } catch (e: Exception) {
            Log.e("ansage", "Fehler beim Löschen des Ansagepunkts: ${e.message}")
            activity.runOnUiThread {
                Toast.makeText(activity, "Fehler beim Löschen: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // ##########################################################
    // TTS = Text-To-Speech
    // ##########################################################

    @JavascriptInterface
    fun sprich(text: String,speedStr: String ,tonhoeheStr: String) {
        // Any exception from parsing or speaking is only logged, so the page receives no error.
        try {
            // Text that does not parse falls back to 1.0. For example, "1,5" gives 1.0, because
            // only a dot is read as the decimal separator.
            val speed = speedStr.toFloatOrNull() ?: 1.0f
            val tonhoehe = tonhoeheStr.toFloatOrNull() ?: 1.0f
            myTTS.speak(text,speed,tonhoehe)
        } catch (e: Exception) {
            Log.e("WebAppInterface", "Fehler beim Sprechen: ${e.message}")
        }
    }


    @JavascriptInterface
    fun setSchuelerNameInToolbar(schuelernr: String) {

        // An unparseable number becomes 0, which normally finds no student and gives an empty
        // subtitle.
        val schuelernrLong = schuelernr.toLongOrNull() ?: 0L
        val schuelerName = getSchuelerName(schuelernrLong, activity)
        // Subtitle mit Schülername setzen
        activity.setSubtitleToSchueler(schuelerName)
    }
    
    @JavascriptInterface
    fun restoreFahrlehrerSubtitle() {
        Config.log(Log.DEBUG, "Toolbar", "Restore via JS angefordert")
        activity.restoreSubtitleToFahrlehrer()
    }
    

    /**
     * Not exposed to JS. It is used by beginFahrstunde and setSchuelerNameInToolbar to build
     * "vorname nachname" from the first matching row.
     */
    fun getSchuelerName(schuelernr: Long, context: Context): String {
        val dbHelper = DatabaseHelper.getInstance(context)
        val db = dbHelper.readableDatabase

        // Abfrage vorbereiten
        val cursor = db.query(
            "schueler_local",
            arrayOf("vorname", "nachname"),
            "lfdnr = ?",
            arrayOf(schuelernr.toString()),
            null,
            null,
            null
        )

        // Stays "" when no row matches.
        var schuelerName = ""

        if (cursor.moveToFirst()) {
            val vornameIndex = cursor.getColumnIndex("vorname")
            val nachnameIndex = cursor.getColumnIndex("nachname")

            // A NULL column gives null here, and the string template then inserts the text "null".
            val vorname = if (vornameIndex != -1) cursor.getString(vornameIndex) else ""
            val nachname = if (nachnameIndex != -1) cursor.getString(nachnameIndex) else ""

            // trim removes the gap when one name part is empty. For example, "" and "B" give "B".
            schuelerName = "$vorname $nachname".trim()
        }

        cursor.close()
        return schuelerName
    }

    @JavascriptInterface
    fun downloadAllSchuelerFromOnline() {
        // The connection check and progress display run on the UI thread; the download call below
        // is made from the bridge thread.
        activity.runOnUiThread {
            if (!Config.isInternetAvailable(activity)) {
                activity.showNoNetworkDialog {}
                return@runOnUiThread
            }
            activity.showProgressBar()
            // Shows a fixed value of 90 right away; no later progress step is set here.
            activity.updateProgressBar(90)

        }

        // JWT aus SharedPreferences holen
        val prefs = activity.getSharedPreferences("TorleliaToolPrefs", Context.MODE_PRIVATE)
        val myJWT = prefs.getString("myJWT", "") ?: ""

        // The callback hides the progress bar first, whatever the result.
        SyncOnlineData.downloadSchuelerData(
            context = activity,
            accessToken = myJWT,
            callback = { success ->
                activity.runOnUiThread {
                    activity.hideProgressBar()
                    if (success) {
                        Config.log(Log.DEBUG, "WebAppInterface", "Schülerdaten erfolgreich synchronisiert.")
                        // Already inside a runOnUiThread block, so this nested call runs the Toast
                        // immediately.
                        activity.runOnUiThread {
                            Toast.makeText(activity, "Schülerdaten erfolgreich synchronisiert.", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        // Prüfen, ob das Problem netzwerkbezogen ist
                        if (!Config.isInternetAvailable(activity)) {
                            activity.showNoNetworkDialog {}
                        } else {
                            activity.showServerErrorDialog("Schülerdaten konnten nicht geladen werden.") {}
                        }
                    }
                }
            }
        )
    }
    
    // ##########################################################
    // GPS Quality Hinweis (show/hide) persistieren
    // ##########################################################

    /**
     * Speichert den Toggle-Zustand für den GPS-Qualitätshinweis dauerhaft.
     *
     * @param value "1" = anzeigen, "0" = nicht anzeigen
     */
    @JavascriptInterface
    fun saveGPSQualiHinweisShow(value: String?) {
        // Errors are only logged, so the page gets no feedback if saving fails.
        try {
            // Input is trimmed and lower-cased before matching. For example, " Yes " gives "1",
            // "OFF" gives "0", and null, "" or "maybe" give "1".
            val v = (value ?: "").trim().lowercase().let {
                when (it) {
                    "1", "true", "yes", "y", "on" -> "1"
                    "0", "false", "no", "n", "off" -> "0"
                    else -> "1"
                }
            }
            // Stored as the string "1" or "0", the same form that getGPSQualiHinweisShow returns.
            prefs.edit().putString("GPSQualiHinweisShow", v).apply()
            Config.log(Log.DEBUG, "WebAppInterface", "saveGPSQualiHinweisShow=$v")
        } catch (e: Exception) {
            Config.log(Log.DEBUG, "WebAppInterface", "saveGPSQualiHinweisShow error=${e.message}")
        }
    }

    /**
     * Ruft den zuletzt gespeicherten Toggle-Zustand des GPS-Qualitätshinweises ab.
     *
     * @return "1" = anzeigen, "0" = nicht anzeigen (Default: "1")
     */
    @JavascriptInterface
    fun getGPSQualiHinweisShow(): String {
        // "1" is returned when nothing has been saved yet and also when reading throws.
        return try {
            prefs.getString("GPSQualiHinweisShow", "1") ?: "1"
        } catch (e: Exception) {
            Config.log(Log.DEBUG, "WebAppInterface", "getGPSQualiHinweisShow error=${e.message}")
            "1"
        }
    }
}
