package unnamed

import android.content.Context
import android.util.Log

import com.torlelia.copilot.DatabaseHelper

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * In-memory queue of log entries, mirrored to SharedPreferences after every change so it survives
 * process death once loadStapel is called.
 */
object ProtokollStapel {
    /**
     * Window for duplicate suppression: an equal counting entry less than 20000 ms old is
     * rejected.
     */
    private const val DUPLICATE_TIME_LIMIT_MS = 20_000L
    const val MAX_UPLOAD_RECORDS = 200
    private const val PERSISTENCE_KEY = "protokoll_stapel"
    private val stapel = mutableListOf<ProtokollEintrag>()
    /**
     * Entries store time as this text and isDuplicateEntry parses it back, so the pattern must
     * stay identical for both directions.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    /**
     * Returns true only if the entry was added and saved; false for pupil number 0 or below, or
     * for a suppressed duplicate.
     */
    fun addEntry(context: Context,aufgabenr: Long, fahrlehrernr: Long, schuelernr: Long, was: String):Boolean {
        // Prüfung, ob schuelernr größer als null ist
        if (schuelernr <= 0) {
            return false
        }

        val zeitTimeMs = System.currentTimeMillis()
        val zeitStr = dateFormat.format(Date(zeitTimeMs))

        // Duplizitätskontrolle für "aufg_auto_count", "aufg_manuell_count" UND "ansage_auto_count"
        if (isDuplicateEntry(aufgabenr, schuelernr, was, zeitTimeMs)) {
            val logMsg = "Eintrag wurde in den letzten 20 Sekunden bereits hinzugefügt: $was"
            Log.d("ProtokollStapel", logMsg)
            return false
        }

        val eintrag = ProtokollEintrag(
            aufgabenr = aufgabenr,
            fahrlehrernr = fahrlehrernr,
            schuelernr = schuelernr,
            was = was,
            zeit = zeitStr,
            sync = false
        )

        // Added with sync = false; the pending state is kept in the saved JSON.
        stapel.add(eintrag)
        saveStapel(context) // Speichern nach dem Hinzufügen

        // PROTOKOLL-LOG
        val logMsg = "Eintrag wurde hinzugefügt: $schuelernr, $was"
        Log.d("ProtokollStapel", logMsg)
        return true
    }

    /**
     * Prüft, ob für dieselben Parameter (aufgabenr, schuelernr, was)
     * innerhalb von 20 Sekunden bereits ein Eintrag vorhanden ist –
     * für "aufg_auto_count" und "aufg_manuell_count" und "ansage_auto_count".
     */
    private fun isDuplicateEntry(
        aufgabenr: Long,
        schuelernr: Long,
        was: String,
        currentTime: Long
    ): Boolean {
        // Erfassen jedoch NUR, wenn was in (aufg_auto_count, aufg_manuell_count, ansage_auto_count).
        if (was == "aufg_auto_count" || was == "aufg_manuell_count" || was == "ansage_auto_count") {
            // Compares against every queued entry, e.g. one stored at 10:00:00 blocks a repeat at
            // 10:00:15 (15000 < 20000) but not at 10:00:25.
            return stapel.any {
                it.aufgabenr == aufgabenr &&
                        it.schuelernr == schuelernr &&
                        it.was == was &&
                        (currentTime - dateFormat.parse(it.zeit)!!.time) < DUPLICATE_TIME_LIMIT_MS
            }
        }
        // All other event types are never treated as duplicates, however often they repeat.
        return false
    }

    /**
     * Removal uses data class equality, so all field values must match, including sync.
     */
    fun removeEntries(entriesToRemove: List<ProtokollEintrag>, context: Context) {
        stapel.removeAll(entriesToRemove)
        saveStapel(context) // Speichern nach dem Löschen
    }

    fun getAllEntries(): List<ProtokollEintrag> {
        // Returns a copy, so callers can iterate while entries are removed.
        return stapel.toList()
    }

    fun clearStapel(context: Context) {
        stapel.clear()
        saveStapel(context)
    }

    // Speichert den Stapel in SharedPreferences
    fun saveStapel(context: Context) {
        val sharedPreferences = context.getSharedPreferences(PERSISTENCE_KEY, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()

        val jsonArray = JSONArray()
        stapel.forEach {
            val jsonObject = JSONObject().apply {
                put("aufgabenr", it.aufgabenr)
                put("fahrlehrernr", it.fahrlehrernr)
                put("schuelernr", it.schuelernr)
                put("was", it.was)
                put("zeit", it.zeit)
                put("sync", it.sync)
            }
            jsonArray.put(jsonObject)
        }

        editor.putString(PERSISTENCE_KEY, jsonArray.toString())
        editor.apply()
    }

    // Lädt den Stapel aus SharedPreferences
    fun loadStapel(context: Context) {
        val sharedPreferences = context.getSharedPreferences(PERSISTENCE_KEY, Context.MODE_PRIVATE)
        val jsonString = sharedPreferences.getString(PERSISTENCE_KEY, "[]") ?: "[]"

        val jsonArray = JSONArray(jsonString)
        // Cleared only after the JSON string has parsed, so unreadable stored text throws before
        // the current queue is emptied.
        stapel.clear()

        for (i in 0 until jsonArray.length()) {
            val jsonObject = jsonArray.getJSONObject(i)
            val eintrag = ProtokollEintrag(
                aufgabenr = jsonObject.getLong("aufgabenr"),
                fahrlehrernr = jsonObject.getLong("fahrlehrernr"),
                schuelernr = jsonObject.getLong("schuelernr"),
                was = jsonObject.getString("was"),
                zeit = jsonObject.getString("zeit"),
                sync = jsonObject.getBoolean("sync")
            )
            stapel.add(eintrag)

            // LOG
            val msg = "schuelernr: ${jsonObject.getLong("schuelernr")}, was: ${jsonObject.getString("was")}"
            Log.d("ProtokollStapel Load", msg)
        }
    }

    // --- Eintrag in beide Speicher (Postspeicher) ---
    /**
     * Legt für jede Nummer in der CSV (diagramm_nums) einen Eintrag in den Post‑Speicher an,
     * sofern für diese Nummer noch kein Eintrag vorhanden ist.
     */
    fun addDiagrammEntriesToPostStapel(context: Context,aufgabe:Map<String, String>,was:String ="ausb_diagr_check") {
        // Hole die diagramm_nums aus der aufgabe-Map
        val diagrammNums = (aufgabe["diagramm_nums"] ?: "").takeIf { it.isNotBlank() } ?: return

        // Zerlege den CSV-String mit Komma (und optionalen Leerzeichen)
        val numsList: List<Long> = diagrammNums.split(',').mapNotNull { it.trim().toLongOrNull() }

        // Lese aus SharedPreferences die aktuellen Werte,
        // z. B. aktuelle Fahrlehrernummer (fahrl_nr) und Schülernummer (schuelernr)
        val bundesAppPrefs = context.getSharedPreferences("TorleliaToolPrefs", Context.MODE_PRIVATE)
        val aktuelleFahrlehrernr = bundesAppPrefs.getInt("fahrl_nr", 0).toLong()
        val aktuelleSchuelernr = bundesAppPrefs.getLong("schuelernr", 0L)
        val fahrschulid = bundesAppPrefs.getString("fahrschulid", "") ?: ""

        // Datenbankverbindung öffnen
        val db = DatabaseHelper.getInstance(context)

        // Für jede Nummer in der CSV: Prüfen, ob bereits ein Eintrag für diese Ortsnummer existiert.
        for (ortnr in numsList) {
            // Prüfung: gibt es bereits einen Eintrag im Post-Speicher (Speicher B)
            // mit demselben schuelernr, ortnr und was?
            val bereitsVorhanden = db.countPoststapelRecords(aktuelleSchuelernr,ortnr,was) > 0

            if (bereitsVorhanden) {
                // Eintrag existiert bereits – in diesem Fall überspringen
                Log.d("ProtokollStapel", "Post-Stapel Eintrag existiert bereits für ortnr=$ortnr, was=$was")
                continue
            }

            // Wenn kein Eintrag vorhanden, erstelle den Eintrag im ursprünglichen schnellen Speicher;
            // lehnt addEntry ihn ab (z. B. Schülernummer 0), entsteht auch kein Post-Eintrag
            if (!addEntry(context,ortnr, aktuelleFahrlehrernr, aktuelleSchuelernr, was)) continue

            // Dann erstelle den Eintrag auch im Post-Speicher (Speicher B)
            db.insertPostStapelLocalRecord(
                fahrschulid,
                aktuelleFahrlehrernr,
                aktuelleSchuelernr,
                ortnr,
                was = was,
                erfuser = aktuelleFahrlehrernr.toString()
            )

            Log.d("ProtokollStapel", "addDiagrammEntriesToPostStapel: angelegt ortnr=$ortnr, was=$was")
        }
    }
}
