/*
 * Keeps the app's local SQLite store: one shared helper, obtained through getInstance, creates and
 * migrates tables for instructors, students, tasks, announcement points, training diagrams, a post
 * queue, test drives and GPS tracks. Data arriving as JSON is written by bulk loaders that empty a
 * table and refill it inside one transaction, while single edits go through the update, insert and
 * mark methods; readers hand rows back as string maps, a JSONArray or a small data class. Rows
 * edited locally carry a 0/1 synced flag that the mark methods set to 1. GPS recording needs
 * insertTrackInfo first, because its returned id is the trackId that insertGPSData and
 * getLastTrackPoint use for every fix. onOpen switches on write-ahead logging and a busy timeout
 * on every open.
 */
package com.torlelia.copilot

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * The database file name and schema version 25 go to SQLiteOpenHelper. Raising the version makes
 * the framework call onUpgrade with the stored version on the next open. Every schema change
 * therefore needs two things: a new "oldVersion < N" block in onUpgrade, and the same columns in
 * the create method that onCreate uses, so that fresh installs and upgraded ones end with the same
 * tables.
 */
class DatabaseHelper(context: Context) :
    	SQLiteOpenHelper(context, "fahrlehrer_tool.db", null, 25) {

	/**
	 * Holds one helper for the whole process, so all callers share one SQLiteOpenHelper and its
	 * connections instead of opening the same file through several helpers.
	 */
	companion object {
	    @Volatile private var INSTANCE: DatabaseHelper? = null

	    /**
	     * Double-checked locking: the fast path returns a stored helper without locking, and only
	     * while it is still null does a thread enter synchronized and test again. Two threads
	     * racing on first use therefore end up with the same instance. The application context is
	     * stored instead of the passed one, so an Activity passed in is not kept alive by the
	     * singleton.
	     */
	    fun getInstance(context: Context): DatabaseHelper {
        return INSTANCE ?: synchronized(this) {
            val instance = INSTANCE ?: DatabaseHelper(context.applicationContext)
            INSTANCE = instance
            instance
        }
    }
	}

	/**
	 * Runs only when the file has no schema yet and builds every table directly in its newest
	 * form, so a fresh install never passes through onUpgrade. All statements use IF NOT EXISTS,
	 * which is why the same create helpers can be reused from onUpgrade without failing on tables
	 * that already exist.
	 */
	override fun onCreate(db: SQLiteDatabase) {



		// locale Trackpunkte dauerhaft im Smartphone speichern
		db.execSQL("""CREATE TABLE IF NOT EXISTS track_info_local (
		    id INTEGER PRIMARY KEY AUTOINCREMENT,
		    trackid INTEGER,
		    bezeich TEXT,
		    erfuser TEXT,
		    von TEXT,
		    bis TEXT,
		    synced INTEGER DEFAULT 0
		)""")

		// Each row is one stored GPS fix. Its trackid holds the id of the track_info_local row
		// returned by insertTrackInfo, not that table's own trackid column; insertGPSData and
		// getLastTrackPoint both rely on this link.
		db.execSQL("""CREATE TABLE IF NOT EXISTS tracks_local (
		    id INTEGER PRIMARY KEY AUTOINCREMENT,
		    trackid INTEGER,
		    lat DOUBLE, 
		    lon DOUBLE,
		    speed FLOAT,
		    richtg FLOAT,
		    genau FLOAT,
		    zeit TEXT,
		    fahrl_nr INTEGER,
		    ansagetxt TEXT,
		    ansage_winkel FLOAT,
		    synced INTEGER DEFAULT 0
		)""")
    	// Tabellen registrieren
    		createFahrlehrerTable(db)
    		createSchuelerTable(db)
    		createAnsagepunkteTable(db)
    		createAufgabenTable(db)
    		createPostStapelTable(db)
		createAusbDiagrammTable(db)
    		createTestfahrtenTable(db)
	}

	override fun onOpen(db: SQLiteDatabase) {
    		super.onOpen(db)

    		// Enable Write-Ahead Logging
    		db.enableWriteAheadLogging()

    		// Setze Busy-Timeout auf 3 Sekunden

    		db.rawQuery("PRAGMA busy_timeout = 3000;", null).use { it.moveToFirst() }
	}


	/**
	 * The blocks are not exclusive: each block whose threshold is above oldVersion runs, in file
	 * order. For example, a database at version 20 runs the <21, <22, <23, <24 and <25 blocks,
	 * while one at 24 runs only the <25 block. A new version should therefore be added as a
	 * further block at the end, leaving the earlier ones as they are.
	 */
	override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
		// When a table already exists, CREATE TABLE IF NOT EXISTS leaves it and its old columns
		// untouched. Only missing tables appear here, and they appear in their current full form.
		if (oldVersion < 17) {
    			Log.d("database",  "onUpgrade ausgeführt")
    			createFahrlehrerTable(db)
    			createSchuelerTable(db)
    			createAufgabenTable(db)
    			createPostStapelTable(db)
    		}
		if (oldVersion < 19) {
			Log.d("database",  "Upgrade auf Version 18: synced und minitrack hinzufügen")
			// ALTER TABLE ... ADD COLUMN fails if the column already exists. The steps for tables
			// that the step below 17 creates with all their columns check for the column first.
			db.execSQL("ALTER TABLE ansagepunkte_local\nADD COLUMN synced INTEGER DEFAULT 0")
			// SQLite accepts ADD COLUMN with NOT NULL only when a non-null default is given. The
			// default '[]' also fills every existing row, so later readers never get NULL from
			// minitrack.
			db.execSQL("ALTER TABLE ansagepunkte_local\nADD COLUMN minitrack TEXT NOT NULL DEFAULT '[]'")
		}
		if (oldVersion < 20) {
			Log.d("database",  "Upgrade auf Version 20: ansage_confirmed hinzufügen")
			// The default 'n' fills all existing rows and matches the value
			// createAnsagepunkteTable gives new databases.
			db.execSQL("ALTER TABLE ansagepunkte_local\nADD COLUMN ansage_confirmed TEXT NOT NULL DEFAULT 'n'")
		}
		// The three flag columns are always added together, so checking add_aufgabe alone stands
		// for all three. createFahrlehrerTable already contains them, so on a table built by
		// onCreate or by the step below 17 the check skips these ALTERs.
		if (oldVersion < 21 && !hasColumn(db, "fahrlehrer_local", "add_aufgabe")) {
			Log.d("database", "Upgrade auf Version 21: neue Permission-Felder in fahrlehrer hinzufügen")
			db.execSQL("ALTER TABLE fahrlehrer_local\nADD COLUMN edit_fahrschueler INTEGER NOT NULL DEFAULT 0")
			db.execSQL("ALTER TABLE fahrlehrer_local\nADD COLUMN add_ansage INTEGER NOT NULL DEFAULT 0")
			db.execSQL("ALTER TABLE fahrlehrer_local\nADD COLUMN add_aufgabe INTEGER NOT NULL DEFAULT 0")
		}
    		// Same pattern as version 21. createAufgabenTable already defines minitrack and
    		// synced, so a table built by it skips both ALTERs, and minitrack is checked on behalf
    		// of both columns.
    		if (oldVersion < 22 && !hasColumn(db, "aufgaben_local", "minitrack")) {
        		Log.d("database", "Upgrade auf Version 22: minitrack und synced für Aufgaben hinzufügen")
        		db.execSQL("ALTER TABLE aufgaben_local\nADD COLUMN synced INTEGER DEFAULT 0")
        		db.execSQL("ALTER TABLE aufgaben_local\nADD COLUMN minitrack TEXT NOT NULL DEFAULT '[]'")
    		}
		// createAusbDiagrammTable uses IF NOT EXISTS, so running it for every version below 23
		// leaves an existing table and its rows alone.
		if (oldVersion < 23) {
			Log.d("database", "Upgrade auf Version 23: ausb_diagramm_local hinzufügen")
			createAusbDiagrammTable(db)
		}
		if (oldVersion < 24) {
			// Adds testfahrten_local together with its unique guid index and its synced index.
			createTestfahrtenTable(db)
		}
    		// Checked on its own because the current createAufgabenTable already includes
    		// kommentar. A table created through the step below 17 must not get the column a
    		// second time.
    		if (oldVersion < 25 && !hasColumn(db, "aufgaben_local", "kommentar")) {
        		Log.d("database", "Upgrade auf Version 25: kommentar für Aufgaben hinzufügen")

        		// The NOT NULL DEFAULT '' fills existing rows with empty comments.
        		// getLocalAufgaben and getLocalAufgabenForSchueler read kommentar by name through
        		// getColumnIndexOrThrow, so the column has to exist before they run.
        		db.execSQL("""
            			ALTER TABLE aufgaben_local
            			ADD COLUMN kommentar TEXT NOT NULL DEFAULT ''
        		""")
    		}
	}

	private fun hasColumn(db: SQLiteDatabase, table: String, column: String) =
		DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM pragma_table_info(?) WHERE name = ?", arrayOf(table, column)) > 0

	// =================== Tabelle testfahrten_local ===========================

	private fun createTestfahrtenTable(db: SQLiteDatabase) {
	    // Holds test-drive protocols until they are synced. guid is the key that
	    // markTestfahrtenSynced and deleteTestfahrtenByGuids address rows by. remote_id stays NULL
	    // until markTestfahrtenSynced stores the value it is given. synced is the 0/1 flag that
	    // getUnsyncedTestfahrten filters on.
	    db.execSQL("""
	        CREATE TABLE IF NOT EXISTS testfahrten_local (
		id INTEGER PRIMARY KEY AUTOINCREMENT,
		guid TEXT NOT NULL,
		fahrschulid TEXT NOT NULL DEFAULT '',
		fahrlehrernr INTEGER NOT NULL,
		schuelernr  INTEGER NOT NULL,
		protokoll   TEXT NOT NULL,          -- JSON aus glBewertungen
		erfdat      TEXT NOT NULL,          -- "yyyy-MM-dd HH:mm:ss" (lokale Erfassung)
		synced      INTEGER NOT NULL DEFAULT 0,
		remote_id   INTEGER
	    )
	""".trimIndent())
	    // The unique index is what makes a second insert with the same guid conflict;
	    // insertTestfahrtLocal depends on that conflict together with CONFLICT_IGNORE.
	    db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_testfahrten_guid   ON testfahrten_local(guid)")
	    // Lets the synced=0 filter in getUnsyncedTestfahrten use an index instead of scanning
	    // every row.
	    db.execSQL("CREATE INDEX        IF NOT EXISTS idx_testfahrten_synced ON testfahrten_local(synced)")
	}

	/** Lokal speichern. Rückgabe: rowId oder -1 (bei Duplikat-GUID). */
	fun insertTestfahrtLocal(
	    guid: String,
	    fahrschulid: String,
	    fahrlehrernr: Int,
	    schuelernr: Int,
	    protokollJson: String,
	    erfdat: String
	): Long {
	    // remote_id is left out, so it starts as NULL. Only guid, fahrschulid, fahrlehrernr,
	    // schuelernr, protokoll and erfdat come from the caller.
	    val values = ContentValues().apply {
	        put("guid", guid)
	        put("fahrschulid", fahrschulid)
	        put("fahrlehrernr", fahrlehrernr)
	        put("schuelernr", schuelernr)
	        put("protokoll", protokollJson)
	        put("erfdat", erfdat)
	        put("synced", 0)
	    }
	    	val db = writableDatabase
    		// CONFLICT_IGNORE turns a duplicate guid into a no-op that returns -1. The stored row
    		// stays unchanged, including its protokoll, so saving the same guid twice never
    		// overwrites the first version. Example: the first call with guid G returns a row id
    		// such as 5; a second call with G returns -1, and row 5 still holds the first JSON.
    		val rowId = db.insertWithOnConflict(
        		"testfahrten_local", null, values, SQLiteDatabase.CONFLICT_IGNORE
    	)
	    Config.log(Log.DEBUG, "DB", "insertTestfahrtLocal guid=$guid rowId=$rowId")
	    return rowId
	}

	/** Alle noch nicht synchronisierten Testfahrten. */
	fun getUnsyncedTestfahrten(): JSONArray {
	    val arr = JSONArray()
	    val db = readableDatabase
	    // Only synced=0 rows are read, oldest erfdat first. Because the stored format is
	    // zero-padded "yyyy-MM-dd HH:mm:ss" text, sorting the text gives the same order as sorting
	    // by time. Each row becomes one JSONObject with the six selected columns; id, synced and
	    // remote_id are not exported. protokoll is put as a string, so it stays JSON text inside
	    // the object rather than a nested object.
	    db.query(
	        "testfahrten_local",
	        arrayOf("guid", "fahrschulid", "fahrlehrernr", "schuelernr", "protokoll", "erfdat"),
	        "synced=0", null, null, null, "erfdat ASC"
	    ).use { c ->
	        while (c.moveToNext()) {
	            arr.put(JSONObject().apply {
	                put("guid",         c.getString(0))
	                put("fahrschulid",  c.getString(1))
	                put("fahrlehrernr", c.getInt(2))
	                put("schuelernr",   c.getInt(3))
	                put("protokoll",    c.getString(4))
	                put("erfdat",       c.getString(5))
	            })
	        }
	    }
	    return arr
	}

	/**
	 * Setzt synced=1 + remote_id für die per guid adressierten Zeilen.
	 * $results: guid → remote_id (null wird als NULL gespeichert).
	 * Rückgabe: Anzahl tatsächlich aktualisierter Zeilen.
	 */
	fun markTestfahrtenSynced(results: Map<String, Long?>): Int {
	    // An empty map returns 0 before the writable database or a transaction is opened.
	    if (results.isEmpty()) return 0
	    val db = writableDatabase
	    var updated = 0
	    // The transaction commits all updates together. If a bind or an execute throws,
	    // endTransaction runs without setTransactionSuccessful and rolls back every row changed so
	    // far, and the exception still reaches the caller.
	    db.beginTransaction()
	    try {
	        // One compiled statement is reused for every entry, and clearBindings resets its
	        // parameters after each run. executeUpdateDelete returns the number of rows changed,
	        // so a guid missing from the table adds 0. Example: {A→17, B→null} with both guids
	        // stored returns 2; A gets remote_id 17, B gets NULL, and both get synced=1. If B is
	        // not stored, the result is 1.
	        val stmt = db.compileStatement(
	            "UPDATE testfahrten_local SET synced=1, remote_id=? WHERE guid=?"
	        )
	        for ((guid, remoteId) in results) {
	            if (remoteId != null) stmt.bindLong(1, remoteId) else stmt.bindNull(1)
	            stmt.bindString(2, guid)
	            updated += stmt.executeUpdateDelete()
	            stmt.clearBindings()
	        }
	        db.setTransactionSuccessful()
	    } finally {
	        db.endTransaction()
	    }
	    return updated
	}

	/**
	 * Löscht Testfahrten anhand ihrer GUIDs (gezielt, kein Blind-Delete).
	 */
	fun deleteTestfahrtenByGuids(guids: List<String>): Int {
	    if (guids.isEmpty()) return 0
	    val db = writableDatabase
	    var deleted = 0
	    db.beginTransaction()
	    try {
	        // One "?" is generated per guid, and the guids are bound as arguments rather than
	        // pasted into the SQL. Example: ["a","b","c"] gives "guid IN (?,?,?)" with the
	        // arguments a, b and c. Guids that are not stored simply do not add to the returned
	        // count, and a guid listed twice still removes only its one row.
	        deleted = db.delete(
	            "testfahrten_local",
	            "guid IN (" + guids.joinToString(",") { "?" } + ")",
	            guids.toTypedArray()
	        )
	        db.setTransactionSuccessful()
	        Config.log(Log.DEBUG, "DB",
	            "deleteTestfahrtenByGuids size=${guids.size} deleted=$deleted")
	    } finally {
	        db.endTransaction()
	    }
	    return deleted
	}

	/**
	 * Löscht ALLE lokalen Testfahrten.
	 */
	fun deleteAllTestfahrtenLocal(): Int {
	    // A null where clause removes every row in a single statement. The return value is the
	    // number of rows deleted.
	    val deleted = writableDatabase.delete("testfahrten_local", null, null)
	    Config.log(Log.DEBUG, "DB", "deleteAllTestfahrtenLocal deleted=$deleted")
	    return deleted
	}

	// =================== Tabelle post_stapel_local ===========================
	private fun createPostStapelTable(db: SQLiteDatabase) {
	    // Every column has a NOT NULL default, so an insert that omits a column still succeeds.
	    // insertPostStapelLocalRecord and insertOrUpdateTablePostStapel still set all nine
	    // columns. lfdnr is the key that both of them write and replace on.
	    db.execSQL("""
		CREATE TABLE IF NOT EXISTS post_stapel_local (
		    lfdnr INTEGER NOT NULL DEFAULT 0,
		    fahrschulid TEXT NOT NULL DEFAULT '',
		    fahrlehrernr INTEGER NOT NULL DEFAULT 0,
		    schuelernr INTEGER NOT NULL DEFAULT 0,
		    ortnr INTEGER NOT NULL DEFAULT 0,
		    was TEXT NOT NULL DEFAULT '-',
		    erfuser TEXT NOT NULL DEFAULT '',
		    erfdat TEXT NOT NULL DEFAULT '2000-01-01 00:00:00', 
		    erfip TEXT NOT NULL DEFAULT '',
		    PRIMARY KEY (lfdnr)
		)
	    """.trimIndent())
	    
	    // countPoststapelRecords filters on schuelernr and ortnr, and these single-column indexes
	    // can narrow that lookup.
	    db.execSQL("CREATE INDEX IF NOT EXISTS idx_post_stapel_ortnr ON post_stapel_local(ortnr)")
	    db.execSQL("CREATE INDEX IF NOT EXISTS idx_post_stapel_fahrlehrernr ON post_stapel_local(fahrlehrernr)")
	    db.execSQL("CREATE INDEX IF NOT EXISTS idx_post_stapel_schuelernr ON post_stapel_local(schuelernr)")
	    db.execSQL("CREATE INDEX IF NOT EXISTS idx_post_stapel_fahrschulid ON post_stapel_local(fahrschulid)")
	    Log.d("createDB","createPostStapelTable")
	}   

	// =================== Tabelle aufgaben_local ===========================
	private fun createAufgabenTable(db: SQLiteDatabase) {
	    // lfdnr as INTEGER PRIMARY KEY aliases the rowid, so an insert without lfdnr, as in
	    // updateAufgabeData's insert branch, gets the next free rowid. diagramm_nums is the only
	    // NOT NULL column without a default, so every insert must supply it. The query in
	    // getLocalAufgabenForSchueler expects it to hold ausb_diagramm_local lfdnr values
	    // separated by commas.
	    db.execSQL("""
		CREATE TABLE IF NOT EXISTS aufgaben_local (
		    lfdnr INTEGER PRIMARY KEY,
		    orig_nr INTEGER NOT NULL DEFAULT 0,
		    fahrschulid TEXT NOT NULL,
		    schuelernr INTEGER NOT NULL DEFAULT 0,
		    lat REAL NOT NULL DEFAULT 0,
		    lon REAL NOT NULL DEFAULT 0,
		    lat2 REAL NOT NULL DEFAULT 0,
		    lon2 REAL NOT NULL DEFAULT 0,
		    bezeich TEXT NOT NULL DEFAULT '',
		    kommentar TEXT NOT NULL DEFAULT '',
		    entfern REAL NOT NULL DEFAULT 999999,
		    count INTEGER NOT NULL DEFAULT 0,
		    sortierung INTEGER NOT NULL DEFAULT 0,
		    kategorie TEXT NOT NULL DEFAULT '',
		    bestanden TEXT NOT NULL DEFAULT '2000-01-01 00:00:00',
		    engstelle TEXT NOT NULL DEFAULT 'n',
		    diagramm_nums TEXT NOT NULL,
		    erfuser TEXT NOT NULL DEFAULT '',
		    erfdat TEXT NOT NULL DEFAULT '2000-01-01 00:00:00',
		    erfip TEXT NOT NULL DEFAULT '',
		    changeuser TEXT NOT NULL DEFAULT '',
		    changedat TEXT NOT NULL DEFAULT '2000-01-01 00:00:00',
		    anz_tag INTEGER NOT NULL DEFAULT 0,
		    changeip TEXT NOT NULL DEFAULT '',
        	    minitrack TEXT NOT NULL DEFAULT '[]',
        	    synced    INTEGER          DEFAULT 0
		)
	    """.trimIndent())
	    
	    // getLocalAufgabenForSchueler orders by sortierung and does not filter on these columns;
	    // the indexes serve lookups by student, original number and school.
	    db.execSQL("CREATE INDEX IF NOT EXISTS idx_aufgaben_schuelernr ON aufgaben_local(schuelernr)")
	    db.execSQL("CREATE INDEX IF NOT EXISTS idx_aufgaben_orig_nr ON aufgaben_local(orig_nr)")
	    db.execSQL("CREATE INDEX IF NOT EXISTS idx_aufgaben_fahrschulid ON aufgaben_local(fahrschulid)")
	    Log.d("createDB","createAufgabenTable")
	}
	
	// =================== Tabelle ansagepunkte_local ===========================
	private fun createAnsagepunkteTable(db: SQLiteDatabase) {
	    // Created here already with the minitrack, synced and ansage_confirmed columns that
	    // onUpgrade adds for versions 19 and 20. lfdnr aliases the rowid, so
	    // updateAnsagepunktData's insert branch gets an id assigned by SQLite.
	    db.execSQL("""
		CREATE TABLE IF NOT EXISTS ansagepunkte_local (
		    lfdnr INTEGER PRIMARY KEY,
		    fahrschulid TEXT NOT NULL,
		    richtg REAL NOT NULL DEFAULT 0,
		    ignore_winkel TEXT NOT NULL DEFAULT 'n',
		    hoechst_kmh REAL NOT NULL DEFAULT 0,
		    min_kmh REAL NOT NULL DEFAULT 0,
		    lat REAL NOT NULL DEFAULT 0,
		    lon REAL NOT NULL DEFAULT 0,
		    bezeich TEXT NOT NULL DEFAULT '',
		    ansagetxt TEXT NOT NULL DEFAULT '',
		    entfern REAL NOT NULL DEFAULT 999999,
		    count INTEGER NOT NULL DEFAULT 0,
		    sortierung INTEGER NOT NULL DEFAULT 0,
		    kategorie TEXT NOT NULL DEFAULT '',
		    erfuser TEXT NOT NULL DEFAULT '',
		    erfdat TEXT NOT NULL DEFAULT '2000-01-01 00:00:00',
		    erfip TEXT NOT NULL DEFAULT '',
		    changeuser TEXT NOT NULL DEFAULT '',
		    changedat TEXT NOT NULL DEFAULT '2000-01-01 00:00:00',
		    changeip TEXT NOT NULL DEFAULT '',
		    minitrack TEXT NOT NULL DEFAULT '[]',
		    synced INTEGER DEFAULT 0,
		    ansage_confirmed TEXT NOT NULL DEFAULT 'n'
		)
	    """.trimIndent())
	    
	    db.execSQL("CREATE INDEX IF NOT EXISTS idx_ansagepunkte_fahrschulid ON ansagepunkte_local(fahrschulid)")
	}

	// =================== Tabelle ausb_diagramm_local ===========================
	private fun createAusbDiagrammTable(db: SQLiteDatabase) {
    		// Most text columns are NOT NULL without a default, so a row has to carry every one of
    		// them; insertOrUpdateTableAusbDiagramm fills any missing key with "". The query in
    		// getLocalAufgabenForSchueler searches fklasse for '|' + class + '|', so it expects
    		// class lists enclosed in pipes, such as "|B|BE|".
    		db.execSQL("""
        		CREATE TABLE IF NOT EXISTS ausb_diagramm_local (
         			lfdnr       INTEGER NOT NULL PRIMARY KEY,
          			fahrschulid TEXT    NOT NULL DEFAULT '',
          			orig_nr     INTEGER NOT NULL DEFAULT 0,
          			schuelernr  INTEGER NOT NULL DEFAULT 0,
          			gecheckt    CHAR(1)  NOT NULL DEFAULT 'n',
          			templatenr  INTEGER NOT NULL DEFAULT 3,
          			fahrzg      VARCHAR(20)  NOT NULL,
          			fklasse     VARCHAR(50)  NOT NULL,
          			astufe      VARCHAR(60)  NOT NULL,
          			substufe    VARCHAR(60)  NOT NULL,
          			kategorie   VARCHAR(60)  NOT NULL,
          			bezeich     VARCHAR(200) NOT NULL,
          			titelzusatz VARCHAR(120) NOT NULL,
          			erfuser     VARCHAR(30)  NOT NULL,
          			erfdat      DATETIME     NOT NULL,
          			erfip       CHAR(50)     NOT NULL,
          			changeuser  VARCHAR(30)  NOT NULL,
          			changedat   DATETIME     NOT NULL,
          			changeip    CHAR(50)     NOT NULL
        		)
    		""".trimIndent())

    		db.execSQL("""
        		CREATE INDEX IF NOT EXISTS idx_ausb_diagramm_fklasse
          		ON ausb_diagramm_local(fklasse)
    		""".trimIndent())

    		Log.d("createDB", "createAusbDiagrammTable")
	}

	// =================== Tabelle fahrlehrer_local ======================
	private fun createFahrlehrerTable(db: SQLiteDatabase) {
	    // Holds the rows written by insertOrUpdateFahrlehrerLocal. The three INTEGER permission
	    // flags default to 0, and getFahrlehrerLocalById reads them together with the name fields.
	    db.execSQL("""
		CREATE TABLE IF NOT EXISTS fahrlehrer_local (
		    lfdnr INTEGER PRIMARY KEY,
		    fahrschulid TEXT NOT NULL,
		    kategorie TEXT NOT NULL,
		    anrede TEXT,
		    vorname TEXT,
		    nachname TEXT,
		    strasse TEXT,
		    plz TEXT,
		    ort TEXT,
		    user TEXT,
		    p1email TEXT,
		    p1mobil TEXT,
		    stunden REAL,
		    edit_fahrschueler INTEGER NOT NULL DEFAULT 0,
		    add_ansage        INTEGER NOT NULL DEFAULT 0,
		    add_aufgabe       INTEGER NOT NULL DEFAULT 0,
		    sichtbar TEXT,
		    schriftgroesze REAL,
		    logintime TEXT,
		    sprach_geschw REAL,
		    sprach_ton REAL
		    )
	    """.trimIndent())
	}

	// =================== Tabelle schueler_local ======================
	private fun createSchuelerTable(db: SQLiteDatabase) {
	    // vorname and nachname are NOT NULL without a default, and insertOrUpdateSchueler reads
	    // them with getString, which throws when a key is missing. fklasse is the value that
	    // getLocalAufgabenForSchueler encloses in '|' to match diagram classes.
	    db.execSQL("""
		CREATE TABLE IF NOT EXISTS schueler_local (
		    lfdnr INTEGER PRIMARY KEY,
		    fahrschulid TEXT NOT NULL,
		    anrede TEXT,
		    vorname TEXT NOT NULL,
		    nachname TEXT NOT NULL,
		    strasse TEXT,
		    plz TEXT,
		    ort TEXT,
		    fklasse TEXT,
		    telefon TEXT,
		    p1email TEXT,
		    stunden REAL DEFAULT 0,
		    geburtstag TEXT
		)
	    """.trimIndent())
	}

	/**
	 * Empties fahrlehrer_local and inserts this one object, so afterwards the table holds only
	 * this instructor. lfdnr, fahrschulid and kategorie are read with getInt and getString and
	 * throw JSONException when absent; every other field falls back to the default given.
	 * SQLiteDatabase.insert reports SQL errors by returning -1 instead of throwing, and that value
	 * is not returned to the caller.
	 */
	fun insertOrUpdateFahrlehrerLocal(fahrlehrer: JSONObject) {
	    val db = writableDatabase

	    db.delete("fahrlehrer_local", null, null)

	    val values = ContentValues().apply {
		put("lfdnr",      fahrlehrer.getInt("lfdnr"))
		put("fahrschulid",        fahrlehrer.getString("fahrschulid"))
		put("kategorie",          fahrlehrer.getString("kategorie"))
		put("anrede",             fahrlehrer.optString("anrede", ""))
		put("vorname",            fahrlehrer.optString("vorname", ""))
		put("nachname",           fahrlehrer.optString("nachname", ""))
		put("strasse",            fahrlehrer.optString("strasse", ""))
		put("plz",                fahrlehrer.optString("plz", ""))
		put("ort",                fahrlehrer.optString("ort", ""))
		put("user",               fahrlehrer.optString("user", ""))
		put("p1email",            fahrlehrer.optString("p1email", ""))
		put("p1mobil",            fahrlehrer.optString("p1mobil", ""))
		put("stunden",            fahrlehrer.optDouble("stunden", 0.0))
		put("sichtbar",           fahrlehrer.optString("sichtbar", "j"))
		put("schriftgroesze",     fahrlehrer.optDouble("schriftgroesze", 1.1))
		put("logintime",          fahrlehrer.optString("logintime", "2000-01-01 00:00:00"))
		put("sprach_geschw",      fahrlehrer.optDouble("sprach_geschw", 1.0))
		put("sprach_ton",         fahrlehrer.optDouble("sprach_ton", 1.0))
        	// Flags hier mit zurückschreiben
        	put("edit_fahrschueler", fahrlehrer.optInt("edit_fahrschueler", 0))
        	put("add_ansage",        fahrlehrer.optInt("add_ansage", 0))
        	put("add_aufgabe",       fahrlehrer.optInt("add_aufgabe", 0))
	    }

	    db.insert("fahrlehrer_local", null, values)
	}


	/**
	 * The DELETE and all inserts share one transaction. Any exception, such as a JSONException for
	 * an entry without lfdnr or an SQL error, is caught and logged, setTransactionSuccessful is
	 * skipped, and endTransaction rolls back the DELETE as well, so the previous rows survive. The
	 * caller gets no signal of the failure. Records added by insertPostStapelLocalRecord are
	 * removed by a successful refill like every other row.
	 */
	fun insertOrUpdateTablePostStapel(postStapelList: JSONArray) {
	    val db = writableDatabase
	    db.beginTransaction()

	    try {
	        db.execSQL("DELETE FROM post_stapel_local") 

	        for (i in 0 until postStapelList.length()) {
	            val ps = postStapelList.getJSONObject(i)

	            val values = ContentValues().apply {
	                put("lfdnr",        ps.getLong("lfdnr"))
	                put("fahrschulid",   ps.optString("fahrschulid", ""))
	                put("fahrlehrernr", 	ps.optLong("fahrlehrernr", 0L))
	                put("schuelernr",    ps.optLong("schuelernr", 0L))
	                put("ortnr",        ps.optLong("ortnr", 0L))
	                put("was",          ps.optString("was", "-"))
	                put("erfuser",      ps.optString("erfuser", ""))
	                put("erfdat",       ps.optString("erfdat", "2000-01-01 00:00:00"))
	                put("erfip",        ps.optString("erfip", ""))
	            }

	            // CONFLICT_REPLACE means that two array entries with the same lfdnr leave only the
	            // later one. Example: entries with lfdnr 4, 7 and 4 leave two rows, and row 4
	            // holds the third entry.
	            db.insertWithOnConflict("post_stapel_local", null, values, SQLiteDatabase.CONFLICT_REPLACE)
	        }

	        db.setTransactionSuccessful()
	    } catch (e: Exception) {
	        Log.e("DB_ERROR", "Fehler beim Speichern des Post-Stapels: ${e.message}")
	    } finally {
	        db.endTransaction()
	    }
	}



	/**
	 * Follows the same pattern as insertOrUpdateTablePostStapel: the DELETE and the refill run in
	 * one transaction, and a failure is only logged and restores the old tasks. synced comes from
	 * the JSON with a default of 0, so refilled rows count as unsynced unless the data says
	 * otherwise. A missing diagramm_nums becomes "", which satisfies NOT NULL and lets
	 * getLocalAufgabenForSchueler show the task to every existing student.
	 */
	fun insertOrUpdateTableSchuelerAufgaben(schuelerAufgabenList: JSONArray) {
	    val db = writableDatabase
	    db.beginTransaction()

	    try {
	        // Löscht alte Aufgaben.
	        db.execSQL("DELETE FROM aufgaben_local") 

	        for (i in 0 until schuelerAufgabenList.length()) {
	            val aufgabe = schuelerAufgabenList.getJSONObject(i)

	            val values = ContentValues().apply {
	                put("lfdnr",         		aufgabe.getLong("lfdnr"))
	                put("orig_nr",       		aufgabe.optInt("orig_nr", 0))
	                put("fahrschulid",    		aufgabe.optString("fahrschulid", ""))
	                put("schuelernr",      	aufgabe.optInt("schuelernr", 0))
	                put("lat",           		aufgabe.optDouble("lat", 0.0))
	                put("lon",           		aufgabe.optDouble("lon", 0.0))
	                put("lat2",          		aufgabe.optDouble("lat2", 0.0))
	                put("lon2",          		aufgabe.optDouble("lon2", 0.0))
	                put("bezeich",    			aufgabe.optString("bezeich", ""))
	                put("kommentar",  			aufgabe.optString("kommentar", ""))
	                put("entfern",      		aufgabe.optDouble("entfern", 999999.0))
	                put("count",        		aufgabe.optInt("count", 0))
	                put("anz_tag",       		aufgabe.optInt("anz_tag", 0))
	                put("sortierung",   		aufgabe.optInt("sortierung", 0))
	                put("kategorie",      		aufgabe.optString("kategorie", ""))
	                put("bestanden",     		aufgabe.optString("bestanden", "2000-01-01 00:00:00"))
	                put("engstelle",     		aufgabe.optString("engstelle", "n"))
	                put("diagramm_nums", 		aufgabe.optString("diagramm_nums", ""))
	                put("erfuser",        		aufgabe.optString("erfuser", ""))
	                put("erfdat",         		aufgabe.optString("erfdat", "2000-01-01 00:00:00"))
	                put("erfip",          		aufgabe.optString("erfip", ""))
	                put("changeuser",     		aufgabe.optString("changeuser", ""))
	                put("changedat",      		aufgabe.optString("changedat", "2000-01-01 00:00:00"))
	                put("changeip",       		aufgabe.optString("changeip", ""))
	                put("minitrack",       	aufgabe.optString("minitrack", "[]"))
	                put("synced",  			aufgabe.optInt("synced", 0))
	            }

	            // With CONFLICT_REPLACE, a later entry with an lfdnr already written in this loop
	            // replaces the earlier one.
	            db.insertWithOnConflict("aufgaben_local", null, values, SQLiteDatabase.CONFLICT_REPLACE)
	        }

	        db.setTransactionSuccessful()
	    } catch (e: Exception) {
	        Log.e("DB_ERROR", "Fehler beim Speichern der Schüleraufgaben: ${e.message}")
	    } finally {
	        db.endTransaction()
	    }
	}

	/**
	 * Uses the same transaction-wrapped delete-and-refill as the other bulk loaders, with a logged
	 * failure that restores the previous rows. Because the key is always put, a missing
	 * ansage_confirmed is stored as an empty string, not as the column default 'n'.
	 */
	fun insertOrUpdateTableAnsagepunkte(ansagepunkteList: JSONArray) {
	    val db = writableDatabase
	    db.beginTransaction()

	    try {
	        // Löscht alte Ansagepunkte.
	        db.execSQL("DELETE FROM ansagepunkte_local") 

	        for (i in 0 until ansagepunkteList.length()) {
	            val ansagepunkt = ansagepunkteList.getJSONObject(i)

	            val values = ContentValues().apply {
	                put("lfdnr",         ansagepunkt.getLong("lfdnr"))
	                put("fahrschulid",    ansagepunkt.optString("fahrschulid", ""))
	                put("richtg",        ansagepunkt.optDouble("richtg", 0.0))
	                put("ignore_winkel", ansagepunkt.optString("ignore_winkel", "n"))
	                put("hoechst_kmh",   ansagepunkt.optDouble("hoechst_kmh", 0.0))
	                put("min_kmh",       ansagepunkt.optDouble("min_kmh", 0.0))
	                put("lat",           ansagepunkt.optDouble("lat", 0.0))
	                put("lon",           ansagepunkt.optDouble("lon", 0.0))
	                put("bezeich",    	ansagepunkt.optString("bezeich", ""))
	                put("ansagetxt",     	ansagepunkt.optString("ansagetxt", ""))
			put("ansage_confirmed",   ansagepunkt.optString("ansage_confirmed", ""))
	                put("entfern",       	ansagepunkt.optDouble("entfern", 999999.0))
	                put("count",         	ansagepunkt.optInt("count", 0))
	                put("sortierung",    	ansagepunkt.optInt("sortierung", 0))
	                put("kategorie",     	ansagepunkt.optString("kategorie", ""))
			put("minitrack",       	ansagepunkt.optString("minitrack", "[]"))
			put("synced",  			ansagepunkt.optInt("synced", 0))
	                put("erfuser",        	ansagepunkt.optString("erfuser", ""))
	                put("erfdat",         	ansagepunkt.optString("erfdat", "2000-01-01 00:00:00"))
	                put("erfip",          	ansagepunkt.optString("erfip", ""))
	                put("changeuser",     	ansagepunkt.optString("changeuser", ""))
	                put("changedat",      	ansagepunkt.optString("changedat", "2000-01-01 00:00:00"))
	                put("changeip",       	ansagepunkt.optString("changeip", ""))
	            }

	            db.insertWithOnConflict("ansagepunkte_local", null, values, SQLiteDatabase.CONFLICT_REPLACE)
	        }

	        db.setTransactionSuccessful()
	    } catch (e: Exception) {
	        Log.e("DB_ERROR", "Fehler beim Speichern der Ansagepunkte: ${e.message}")
	    } finally {
	        db.endTransaction()
	    }
	}
	
	/**
	 * Parses each string in the map with a toXOrNull fallback, builds one ContentValues, then
	 * either updates or inserts. For lfdnr > 0 it runs an UPDATE on that lfdnr and returns true
	 * only if a row matched; an unknown lfdnr is not inserted. Otherwise it inserts without lfdnr
	 * and lets SQLite assign the rowid. orig_nr and anz_tag are never written, so an update keeps
	 * their values and an insert gets the column defaults of 0.
	 */
	fun updateAufgabeData(aufgabe: Map<String, String>): Boolean {
	    val db = writableDatabase

	    // Sicherer Zugriff auf LFDNR und andere Felder
	    val lfdnr = aufgabe["lfdnr"]?.toLongOrNull() ?: 0L
	    val fahrschulid = aufgabe["fahrschulid"] ?: ""
	    val schuelernr = aufgabe["schuelernr"]?.toIntOrNull() ?: 0
	    val lat = aufgabe["lat"]?.toDoubleOrNull() ?: 0.0
	    val lon = aufgabe["lon"]?.toDoubleOrNull() ?: 0.0
	    val lat2 = aufgabe["lat2"]?.toDoubleOrNull() ?: 0.0
	    val lon2 = aufgabe["lon2"]?.toDoubleOrNull() ?: 0.0
	    val bezeich = aufgabe["bezeich"] ?: ""
	    val kommentar = aufgabe["kommentar"] ?: ""
	    val entfern = aufgabe["entfern"]?.toDoubleOrNull() ?: 999999.0
	    val count = aufgabe["count"]?.toIntOrNull() ?: 0
	    val sortierung = aufgabe["sortierung"]?.toIntOrNull() ?: 0
	    val kategorie = aufgabe["kategorie"] ?: ""
	    val bestanden = aufgabe["bestanden"] ?: "2000-01-01 00:00:00"
	    val engstelle = aufgabe["engstelle"] ?: ""
	    val diagrammNums = aufgabe["diagramm_nums"] ?: ""
	    val minitrack = aufgabe["minitrack"] ?: "[]"
	    val synced  = aufgabe["synced"]?.toIntOrNull() ?: 0
	    val erfuser = aufgabe["erfuser"] ?: ""
	    val erfdat = aufgabe["erfdat"] ?: "2000-01-01 00:00:00"
	    val erfip = aufgabe["erfip"] ?: ""
	    val changeuser = aufgabe["changeuser"] ?: ""
	    val changedat = aufgabe["changedat"] ?: "2000-01-01 00:00:00"
	    val changeip = aufgabe["changeip"] ?: ""

	    val values = ContentValues().apply {
	        put("fahrschulid", fahrschulid)
	        put("schuelernr", schuelernr)
	        put("lat", lat)
	        put("lon", lon)
	        put("lat2", lat2)
	        put("lon2", lon2)
	        put("bezeich", bezeich)
	        put("kommentar", kommentar)
	        put("entfern", entfern)
	        put("count", count)
		put("sortierung", sortierung)
		put("kategorie", kategorie)
		put("bestanden", bestanden)
		put("engstelle", engstelle)
		put("diagramm_nums", diagrammNums)
	        put("minitrack", minitrack)
		put("synced", synced)
		put("erfuser", erfuser)
		put("erfdat", erfdat)
		put("erfip", erfip)
		put("changeuser", changeuser)
		put("changedat", changedat)
		put("changeip", changeip)
	    }

	    // Example: {"lfdnr":"12", ...} updates row 12 and returns false if row 12 does not exist,
	    // while {"lfdnr":"0", ...} inserts a new row.
	    return if (lfdnr > 0) {
	        // Update, wenn LFDNR > 0 (existierende Aufgabe)
	        val rowsAffected = db.update(
	            "aufgaben_local",
	            values,
	            "lfdnr = ?",
	            arrayOf(lfdnr.toString())
	        )
	        rowsAffected > 0
	    } else {
	        // Insert, wenn LFDNR <= 0 (neue Aufgabe)
	        val newRowId = db.insert("aufgaben_local", null, values)
	        Config.log(Log.DEBUG, "updateAufgabeData", "Aufgabe-Ort-Koordinaten: $lat, $lon")
	        // insert returns -1 on failure and otherwise the new rowid, which starts at 1, so a
	        // result above 0 means the row was stored.
	        newRowId > 0
	    }
	}

	/**
	 * Works like updateAufgabeData: strings are parsed with fallbacks, lfdnr > 0 updates a
	 * matching row, and anything else inserts with a rowid assigned by SQLite. kategorie falls
	 * back to "global" here. ansage_confirmed is not part of the values, so an update keeps its
	 * stored value and an insert gets the column default 'n'.
	 */
	fun updateAnsagepunktData(ansagepunkt: Map<String, String>): Boolean {
	    val db = writableDatabase

	    // Sicherer Zugriff auf LFDNR
	    val lfdnr = ansagepunkt["lfdnr"]?.toLongOrNull() ?: 0L
	    val fahrschulid = ansagepunkt["fahrschulid"] ?: ""
	    val richtg = ansagepunkt["richtg"]?.toDoubleOrNull() ?: 0.0
	    val ignoreWinkel = ansagepunkt["ignore_winkel"] ?: "n"
	    val hoechstKmh = ansagepunkt["hoechst_kmh"]?.toDoubleOrNull() ?: 0.0
	    val minKmh = ansagepunkt["min_kmh"]?.toDoubleOrNull() ?: 0.0
	    val lat = ansagepunkt["lat"]?.toDoubleOrNull() ?: 0.0
	    val lon = ansagepunkt["lon"]?.toDoubleOrNull() ?: 0.0
	    val bezeich = ansagepunkt["bezeich"] ?: ""
	    val ansagetxt = ansagepunkt["ansagetxt"] ?: ""
	    val entfern = ansagepunkt["entfern"]?.toDoubleOrNull() ?: 999999.0
	    val count = ansagepunkt["count"]?.toIntOrNull() ?: 0
	    val sortierung = ansagepunkt["sortierung"]?.toIntOrNull() ?: 0
	    val kategorie = ansagepunkt["kategorie"] ?: "global"
	    val minitrack = ansagepunkt["minitrack"] ?: "[]"
	    val synced  = ansagepunkt["synced"]?.toIntOrNull() ?: 0
	    val erfuser = ansagepunkt["erfuser"] ?: ""
	    val erfdat = ansagepunkt["erfdat"] ?: "2000-01-01 00:00:00"
	    val erfip = ansagepunkt["erfip"] ?: ""
	    val changeuser = ansagepunkt["changeuser"] ?: ""
	    val changedat = ansagepunkt["changedat"] ?: "2000-01-01 00:00:00"
	    val changeip = ansagepunkt["changeip"] ?: ""


	    val values = ContentValues().apply {
	        put("fahrschulid", fahrschulid)
	        put("richtg", richtg)
	        put("ignore_winkel", ignoreWinkel)
	        put("hoechst_kmh", hoechstKmh)
	        put("min_kmh", minKmh)
	        put("lat", lat)
	        put("lon", lon)
	        put("bezeich", bezeich)
	        put("ansagetxt", ansagetxt)
	        put("entfern", entfern)
	        put("count", count)
		put("sortierung", sortierung)
		put("kategorie", kategorie)
	        put("minitrack", minitrack)
		put("synced", synced)

		put("erfuser", erfuser)
		put("erfdat", erfdat)
		put("erfip", erfip)
		put("changeuser", changeuser)
		put("changedat", changedat)
		put("changeip", changeip)
	    }

	    // The update branch returns true only when a row with this lfdnr exists; the insert branch
	    // returns true unless insert reported -1.
	    return if (lfdnr > 0) {
	        // Update, wenn LFDNR > 0 (existierender Ansagepunkt)
	        val rowsAffected = db.update(
	            "ansagepunkte_local",
	            values,
	            "lfdnr = ?",
	            arrayOf(lfdnr.toString())
	        )
	        rowsAffected > 0
	    } else {
	        // Insert, wenn LFDNR <= 0 (neuer Ansagepunkt)
	        db.insert("ansagepunkte_local", null, values) != -1L
	    }
	}

	/**
	 * Replaces ausb_diagramm_local in one transaction, in the same way as the other bulk loaders.
	 * Every NOT NULL text column gets "" or a fixed timestamp when its key is missing, so only a
	 * missing lfdnr (getLong) aborts the whole load and leaves the old rows in place.
	 */
	fun insertOrUpdateTableAusbDiagramm(ausbDiagrammList: JSONArray) {
	    val db = writableDatabase
	    db.beginTransaction()

	    try {
		// Löscht alte Records.
	        db.execSQL("DELETE FROM ausb_diagramm_local") 

	        for (i in 0 until ausbDiagrammList.length()) {
	            val ausbDiagramm = ausbDiagrammList.getJSONObject(i)

	            val values = ContentValues().apply {
	                put("lfdnr",         	ausbDiagramm.getLong("lfdnr"))
			put("fahrschulid", 		ausbDiagramm.optString("fahrschulid", ""))
			put("orig_nr",     		ausbDiagramm.optInt("orig_nr", 0))
			put("schuelernr", 		ausbDiagramm.optInt("schuelernr", 0))
			put("gecheckt",  			ausbDiagramm.optString("gecheckt", "n"))
			put("templatenr",  		ausbDiagramm.optInt("templatenr", 3))
			put("fahrzg",     			ausbDiagramm.optString("fahrzg", ""))
			put("fklasse", 			ausbDiagramm.optString("fklasse", ""))
			put("astufe", 			ausbDiagramm.optString("astufe", ""))
			put("substufe", 			ausbDiagramm.optString("substufe", ""))
			put("kategorie", 			ausbDiagramm.optString("kategorie", ""))
			put("bezeich", 			ausbDiagramm.optString("bezeich", ""))
			put("titelzusatz",  		ausbDiagramm.optString("titelzusatz", ""))
			put("erfuser", 			ausbDiagramm.optString("erfuser", ""))
			put("erfdat", 			ausbDiagramm.optString("erfdat", "2000-01-01 00:00:00"))
			put("erfip",        		ausbDiagramm.optString("erfip", ""))
			put("changeuser", 			ausbDiagramm.optString("changeuser", ""))
			put("changedat", 			ausbDiagramm.optString("changedat", "2000-01-01 00:00:00"))
			put("changeip", 			ausbDiagramm.optString("changeip", ""))
	            }

	            db.insertWithOnConflict("ausb_diagramm_local", null, values, SQLiteDatabase.CONFLICT_REPLACE)
	        }

	        db.setTransactionSuccessful()
	    } catch (e: Exception) {
	        Log.e("DB_ERROR", "Fehler beim Speichern der Ausb-Diagramme: ${e.message}")
	    } finally {
	        db.endTransaction()
	    }
	}

	/**
	 * Replaces schueler_local in one transaction. lfdnr, fahrschulid, vorname and nachname are
	 * required keys, so one student without them throws, the refill is rolled back, and the
	 * previous list stays unchanged; the error is only logged.
	 */
	fun insertOrUpdateSchueler(schuelerList: JSONArray) {
	    val db = writableDatabase
	    db.beginTransaction()

	    try {
	        db.execSQL("DELETE FROM schueler_local")
	        for (i in 0 until schuelerList.length()) {
	            val s = schuelerList.getJSONObject(i)

	            val values = ContentValues().apply {
	                put("lfdnr",         	s.getInt("lfdnr"))
	                put("fahrschulid",    	s.getString("fahrschulid"))
	                put("anrede",        	s.optString("anrede", ""))
	                put("vorname",       	s.getString("vorname"))
	                put("nachname",      	s.getString("nachname"))
	                put("strasse",       	s.optString("strasse", ""))
	                put("plz",           	s.optString("plz", ""))
	                put("ort",           	s.optString("ort", ""))
	                put("fklasse",       	s.optString("fklasse", ""))
	                put("telefon",       	s.optString("telefon", ""))
	                put("p1email",       	s.optString("p1email", ""))
	                put("stunden",       	s.optDouble("stunden", 0.0))
	                put("geburtstag",    	s.optString("geburtstag", ""))
	            }

	            db.insertWithOnConflict("schueler_local", null, values, SQLiteDatabase.CONFLICT_REPLACE)

	        }

	        db.setTransactionSuccessful()
	    } catch (e: Exception) {
	        Log.e("DB_ERROR", "Fehler beim Speichern der Schülerdaten: ${e.message}")
	    } finally {
	        db.endTransaction()
	    }

	}

	/**
	 * Returns every column of one task as text through getString. SQLite converts numbers to their
	 * text form, so a REAL 0 becomes "0.0", and NULL becomes "". The result is null when no row
	 * has this lfdnr.
	 */
	fun getAufgabeLocalByLfdnr(lfdnr: Long): Map<String, String>? {
	    val db = readableDatabase
	    val cursor = db.rawQuery(
	        "SELECT * FROM aufgaben_local WHERE lfdnr = ? LIMIT 1",
	        arrayOf(lfdnr.toString())
	    )
	    val result = if (cursor.moveToFirst()) {
	        val map = mutableMapOf<String, String>()
	        for (col in cursor.columnNames) {
	            map[col] = cursor.getString(cursor.getColumnIndexOrThrow(col)) ?: ""
	        }
	        map
	    } else null
	    cursor.close()

	    return result
	}

	/**
	 * lfdnr is bound as text, but the INTEGER column's affinity turns "5" into 5 for the
	 * comparison, so numeric ids match. Only lfdnr and fklasse are returned, and the result is
	 * null when no student matches.
	 */
	fun getLocalSchueler(schuelernr: String): Map<String, String>? {
	    val db = readableDatabase
	    val cursor = db.rawQuery(
	        "SELECT * FROM schueler_local WHERE lfdnr = ? LIMIT 1",
	        arrayOf(schuelernr)
	    )
	    val result = if (cursor.moveToFirst()) {
	        mapOf(
	            "lfdnr" to cursor.getInt(cursor.getColumnIndexOrThrow("lfdnr")).toString(),
	            "fklasse" to cursor.getString(cursor.getColumnIndexOrThrow("fklasse"))
	        )
	    } else null
	    cursor.close()
	    return result
	}

	/**
	 * The join condition ties every task to the one student with this lfdnr. If no such student
	 * exists, the join yields no rows and the list is empty, even for tasks without diagrams. A
	 * task is kept if its diagramm_nums is NULL or blank, or if one listed diagram's pipe-enclosed
	 * fklasse contains the student's class. Example: diagramm_nums "3,7,12" becomes ",3,7,12,",
	 * which contains ",7,"; if diagram 7 has fklasse "|B|BE|" and the student has "B", then "|B|"
	 * matches. The list must be written without spaces, since "3, 7" yields ", 7," and misses. A
	 * NULL student fklasse makes the instr test NULL, so only diagram-free tasks remain. The
	 * task's own schuelernr is not part of the filter.
	 */
	fun getLocalAufgabenForSchueler(schuelernr: String): List<Map<String, String>> {
		val db = readableDatabase

		// SQL-Join mit schueler_local, Abgleich mit ausb_diagramm_local via diagramm_nums
		val cursor = db.rawQuery(
		    """SELECT a.*
		FROM aufgaben_local a
		JOIN schueler_local s ON s.lfdnr = ?
		WHERE (
		  -- Mindestens ein Diagramm mit passender Klasse
		  EXISTS (
		    SELECT 1 FROM ausb_diagramm_local d
		    WHERE instr(',' || a.diagramm_nums || ',', ',' || d.lfdnr || ',') > 0
		      AND instr(d.fklasse, '|' || s.fklasse || '|') > 0
		  )
		  OR a.diagramm_nums IS NULL
		  OR TRIM(a.diagramm_nums) = ''
		)
		ORDER BY a.sortierung
			""",
		    arrayOf(schuelernr)
		)

		val result = mutableListOf<Map<String, String>>()

		// Each row becomes a string map; numeric columns are read typed and converted with
		// toString, so lat 0 appears as "0.0" and count as "0".
		while (cursor.moveToNext()) {
	        result.add(mapOf(
		"lfdnr" to cursor.getInt(cursor.getColumnIndexOrThrow("lfdnr")).toString(),
	            "orig_nr" to cursor.getInt(cursor.getColumnIndexOrThrow("orig_nr")).toString(),
	            "fahrschulid" to cursor.getString(cursor.getColumnIndexOrThrow("fahrschulid")),
	            "schuelernr" to cursor.getInt(cursor.getColumnIndexOrThrow("schuelernr")).toString(),
	            "lat" to cursor.getDouble(cursor.getColumnIndexOrThrow("lat")).toString(),
	            "lon" to cursor.getDouble(cursor.getColumnIndexOrThrow("lon")).toString(),
	            "lat2" to cursor.getDouble(cursor.getColumnIndexOrThrow("lat2")).toString(),
	            "lon2" to cursor.getDouble(cursor.getColumnIndexOrThrow("lon2")).toString(),
	            "bezeich" to cursor.getString(cursor.getColumnIndexOrThrow("bezeich")),
	            "entfern" to cursor.getDouble(cursor.getColumnIndexOrThrow("entfern")).toString(),
	            "count" to cursor.getInt(cursor.getColumnIndexOrThrow("count")).toString(),
	            "anz_tag" to cursor.getInt(cursor.getColumnIndexOrThrow("anz_tag")).toString(),
	            "sortierung" to cursor.getInt(cursor.getColumnIndexOrThrow("sortierung")).toString(),
	            "kategorie" to cursor.getString(cursor.getColumnIndexOrThrow("kategorie")),
	            "bestanden" to cursor.getString(cursor.getColumnIndexOrThrow("bestanden")),
	            "engstelle" to cursor.getString(cursor.getColumnIndexOrThrow("engstelle")),
	            "diagramm_nums" to cursor.getString(cursor.getColumnIndexOrThrow("diagramm_nums")),
	            "erfuser" to cursor.getString(cursor.getColumnIndexOrThrow("erfuser")),
	            "erfdat" to cursor.getString(cursor.getColumnIndexOrThrow("erfdat")),
	            "erfip" to cursor.getString(cursor.getColumnIndexOrThrow("erfip")),
	            "changeuser" to cursor.getString(cursor.getColumnIndexOrThrow("changeuser")),
	            "changedat" to cursor.getString(cursor.getColumnIndexOrThrow("changedat")),
	            "changeip" to cursor.getString(cursor.getColumnIndexOrThrow("changeip")),
			"kommentar" to cursor.getString(cursor.getColumnIndexOrThrow("kommentar")),
	            "minitrack"      to cursor.getString(cursor.getColumnIndexOrThrow("minitrack")),
	            "synced"      to cursor.getInt(cursor.getColumnIndexOrThrow("synced")).toString(),
	        ))
		}

		cursor.close()
		return result
	}

	/**
	 * Returns every task without a filter, ordered by sortierung, with the same map keys as
	 * getLocalAufgabenForSchueler.
	 */
	fun getLocalAufgaben(): List<Map<String, String>> {
        val db = readableDatabase
        val cursor = db.rawQuery(
            """
            SELECT * FROM aufgaben_local
            ORDER BY sortierung
            """.trimIndent(),
            null
        )

        val result = mutableListOf<Map<String, String>>()
        while (cursor.moveToNext()) {
            result.add(mapOf(
                "lfdnr" to cursor.getInt(cursor.getColumnIndexOrThrow("lfdnr")).toString(),
                "orig_nr" to cursor.getInt(cursor.getColumnIndexOrThrow("orig_nr")).toString(),
                "fahrschulid" to cursor.getString(cursor.getColumnIndexOrThrow("fahrschulid")),
                "schuelernr" to cursor.getInt(cursor.getColumnIndexOrThrow("schuelernr")).toString(),
                "lat" to cursor.getDouble(cursor.getColumnIndexOrThrow("lat")).toString(),
                "lon" to cursor.getDouble(cursor.getColumnIndexOrThrow("lon")).toString(),
                "lat2" to cursor.getDouble(cursor.getColumnIndexOrThrow("lat2")).toString(),
                "lon2" to cursor.getDouble(cursor.getColumnIndexOrThrow("lon2")).toString(),
                "bezeich" to cursor.getString(cursor.getColumnIndexOrThrow("bezeich")),
		"kommentar" to cursor.getString(cursor.getColumnIndexOrThrow("kommentar")),
                "entfern" to cursor.getDouble(cursor.getColumnIndexOrThrow("entfern")).toString(),
                "count" to cursor.getInt(cursor.getColumnIndexOrThrow("count")).toString(),
                "anz_tag" to cursor.getInt(cursor.getColumnIndexOrThrow("anz_tag")).toString(),
                "sortierung" to cursor.getInt(cursor.getColumnIndexOrThrow("sortierung")).toString(),
                "kategorie" to cursor.getString(cursor.getColumnIndexOrThrow("kategorie")),
                "bestanden" to cursor.getString(cursor.getColumnIndexOrThrow("bestanden")),
                "engstelle" to cursor.getString(cursor.getColumnIndexOrThrow("engstelle")),
                "diagramm_nums" to cursor.getString(cursor.getColumnIndexOrThrow("diagramm_nums")),
                "erfuser" to cursor.getString(cursor.getColumnIndexOrThrow("erfuser")),
                "erfdat" to cursor.getString(cursor.getColumnIndexOrThrow("erfdat")),
                "erfip" to cursor.getString(cursor.getColumnIndexOrThrow("erfip")),
                "changeuser" to cursor.getString(cursor.getColumnIndexOrThrow("changeuser")),
                "changedat" to cursor.getString(cursor.getColumnIndexOrThrow("changedat")),
                "changeip" to cursor.getString(cursor.getColumnIndexOrThrow("changeip")),
		"minitrack"      to cursor.getString(cursor.getColumnIndexOrThrow("minitrack")),
	        "synced"      to cursor.getInt(cursor.getColumnIndexOrThrow("synced")).toString(),
        ))
		}
		cursor.close()
		return result
	}

	/**
	 * Returns all announcement points ordered by sortierung. Numeric columns are read typed and
	 * converted with toString, and every other column comes back as stored text.
	 */
	fun getAllLocalAnsagepunkte(): List<Map<String, String>> {
	    val db = readableDatabase
	    val cursor = db.rawQuery("SELECT * FROM ansagepunkte_local ORDER BY sortierung", null)

	    val result = mutableListOf<Map<String, String>>()
	    while (cursor.moveToNext()) {

	        result.add(mapOf(
	            "lfdnr" to cursor.getInt(cursor.getColumnIndexOrThrow("lfdnr")).toString(),
	            "fahrschulid" to cursor.getString(cursor.getColumnIndexOrThrow("fahrschulid")),
	            "richtg" to cursor.getDouble(cursor.getColumnIndexOrThrow("richtg")).toString(),
	            "ignore_winkel" to cursor.getString(cursor.getColumnIndexOrThrow("ignore_winkel")),
	            "hoechst_kmh" to cursor.getDouble(cursor.getColumnIndexOrThrow("hoechst_kmh")).toString(),
	            "min_kmh" to cursor.getDouble(cursor.getColumnIndexOrThrow("min_kmh")).toString(),
	            "lat" to cursor.getDouble(cursor.getColumnIndexOrThrow("lat")).toString(),
	            "lon" to cursor.getDouble(cursor.getColumnIndexOrThrow("lon")).toString(),
	            "bezeich" to cursor.getString(cursor.getColumnIndexOrThrow("bezeich")),
	            "ansagetxt" to cursor.getString(cursor.getColumnIndexOrThrow("ansagetxt")),

		    "ansage_confirmed" to cursor.getString(cursor.getColumnIndexOrThrow("ansage_confirmed")),

	            "entfern" to cursor.getDouble(cursor.getColumnIndexOrThrow("entfern")).toString(),
	            "count" to cursor.getInt(cursor.getColumnIndexOrThrow("count")).toString(),
	            "sortierung" to cursor.getInt(cursor.getColumnIndexOrThrow("sortierung")).toString(),
	            "kategorie" to cursor.getString(cursor.getColumnIndexOrThrow("kategorie")),

		    "minitrack"      to cursor.getString(cursor.getColumnIndexOrThrow("minitrack")),
	            "synced"      to cursor.getInt(cursor.getColumnIndexOrThrow("synced")).toString(),

	            "erfuser" to cursor.getString(cursor.getColumnIndexOrThrow("erfuser")),
	            "erfdat" to cursor.getString(cursor.getColumnIndexOrThrow("erfdat")),
	            "erfip" to cursor.getString(cursor.getColumnIndexOrThrow("erfip")),
	            "changeuser" to cursor.getString(cursor.getColumnIndexOrThrow("changeuser")),
	            "changedat" to cursor.getString(cursor.getColumnIndexOrThrow("changedat")),
	            "changeip" to cursor.getString(cursor.getColumnIndexOrThrow("changeip"))
	        ))
	    }
	    cursor.close()
	    return result

	}

	/**
	 * Sets synced for one lfdnr only; an unknown lfdnr changes nothing and is not reported.
	 */
	fun markAnsagepunktSynced(lfdnr: Long) {
	    writableDatabase.execSQL("UPDATE ansagepunkte_local SET synced = 1 WHERE lfdnr = ?", arrayOf(lfdnr.toString()))
	}

	fun markAufgabeSynced(lfdnr: Long) {
	    writableDatabase.execSQL("UPDATE aufgaben_local SET synced = 1 WHERE lfdnr = ?", arrayOf(lfdnr.toString()))
	}

	/**
	 * Sets synced = 1 on every task at once, without a filter.
	 */
	fun markAllAufgabenSynced() {
	    writableDatabase.execSQL("UPDATE aufgaben_local SET synced = 1")
	}

	/**
	 * Sorted by nachname first and vorname second, so students with the same surname appear in
	 * first-name order.
	 */
	fun getAllSchueler(): List<Map<String, String>> {
	    val db = readableDatabase
	    val cursor = db.rawQuery("SELECT * FROM schueler_local ORDER BY nachname, vorname", null)
	    val result = mutableListOf<Map<String, String>>()

	    while (cursor.moveToNext()) {
	        result.add(
	            mapOf(
	                "lfdnr"       to cursor.getInt(cursor.getColumnIndexOrThrow("lfdnr")).toString(),
	                "fahrschulid"  to cursor.getString(cursor.getColumnIndexOrThrow("fahrschulid")),
	                "anrede"      to cursor.getString(cursor.getColumnIndexOrThrow("anrede")),
	                "vorname"     to cursor.getString(cursor.getColumnIndexOrThrow("vorname")),
	                "nachname"    to cursor.getString(cursor.getColumnIndexOrThrow("nachname")),
	                "strasse"     to cursor.getString(cursor.getColumnIndexOrThrow("strasse")),
	                "plz"         to cursor.getString(cursor.getColumnIndexOrThrow("plz")),
	                "ort"         to cursor.getString(cursor.getColumnIndexOrThrow("ort")),
	                "fklasse"     to cursor.getString(cursor.getColumnIndexOrThrow("fklasse")),
	                "telefon"     to cursor.getString(cursor.getColumnIndexOrThrow("telefon")),
	                "p1email"     to cursor.getString(cursor.getColumnIndexOrThrow("p1email")),
	                "stunden"     to cursor.getDouble(cursor.getColumnIndexOrThrow("stunden")).toString(),
	                "geburtstag"  to cursor.getString(cursor.getColumnIndexOrThrow("geburtstag"))
	            )
	        )
	    }

	    cursor.close()
	    return result
	}

	// -------------------------------------
	// Funktion: Einfügen in track_info_local
	// Gibt die neue localID zurück
	// -------------------------------------
	fun insertTrackInfo(bezeich: String, erfuser: String, startTime: String): Long {
	    // The returned value is the AUTOINCREMENT id of the new row, or -1 on failure. Callers
	    // pass it to insertGPSData as trackId.
	    val db = writableDatabase
	    // trackid starts at 0, and bis holds a fixed placeholder until insertGPSData overwrites it
	    // with the time of each stored point.
	    val values = ContentValues().apply {
		put("trackid", 0)
	        put("bezeich", bezeich)
	        put("erfuser", erfuser)
	        put("von", startTime)
	        put("bis", "2000-01-01 00:00:00")
	        put("synced", 0)
	    }
	    val localID = db.insert("track_info_local", null, values)
	    Log.d("DatabaseHelper", "Neuer Trackinfo-Datensatz: localID=$localID")
	    return localID
	}

	// -----------------------------------------------------
	// Funktion: Einfügen in tracks_local (GPS-Daten)
	// Wird beim Gerätestillstand NICHT gespeichert, da Distanz < 4,4 m
	// -----------------------------------------------------
	fun insertGPSData(
	    trackId: Long,
	    lat: Double, lon: Double,
	    speed: Float, richtg: Float, genau: Float,
	    zeit: String, fahrlNr: Int
	): Boolean {
	    // 1) Letzte gespeicherte Position holen
	    val lastPoint = getLastTrackPoint(trackId)

	    // 2) Wenn ein vorheriger Punkt existiert, Distanz berechnen
	    if (lastPoint != null) {
	        // The distance is measured to the last stored point, not the last received fix, so
	        // slow movement adds up and is still recorded. Example with threshold d: fixes
	        // arriving 0.4·d apart lie 0.4·d and 0.8·d from the stored point, so both are skipped,
	        // and the next one, at 1.2·d, is stored. The first fix of a track has no previous
	        // point and is always stored.
	        val (prevLat, prevLon) = lastPoint
	        val distanceM = GeoUtils.distanceInMeters(prevLat, prevLon, lat, lon)
	        // Wenn die Distanz kleiner als 4,4 m ist, als Stillstand betrachten und nicht speichern:
	        if (distanceM < Config.GPS_RECORD_MIN_DIST) {
	            Log.d("DatabaseHelper", "Punkt NICHT gespeichert (Distanz=$distanceM < 4.4 m)")
	            return false
	        }
	    }

	    // 3) Ansonsten Punkt speichern
	    val db = writableDatabase
	    // This method always stores "-" and -999.0 for the announcement fields and never writes a
	    // real announcement.
	    val values = ContentValues().apply {
	        put("trackid", trackId)
	        put("lat", lat)
	        put("lon", lon)
	        put("speed", speed)
	        put("richtg", richtg)
	        put("genau", genau)
	        put("zeit", zeit)
	        put("fahrl_nr", fahrlNr)
		put("ansagetxt", "-")
		put("ansage_winkel", -999.0f)
		put("synced", 0)

	    }
	    db.insert("tracks_local", null, values)

	    // track_info_local updaten: bis = Zeit des neuesten Punkts
	    val updateVals = ContentValues().apply {
		    put("bis", zeit)
	    }
	    // bis changes only when a point is actually stored, so it always holds the time of the
	    // newest kept fix. The update addresses track_info_local by its id, which is the trackId
	    // passed in.
	    db.update("track_info_local", updateVals, "id=?", arrayOf(trackId.toString()))

	    Log.d("DatabaseHelper", "Punkt gespeichert (Distanz > 4.4 m). lat=$lat, lon=$lon")
	    return true
	}
	    
	/**
	 * erfdat's default is evaluated on each call, so every record gets the current local time as
	 * "yyyy-MM-dd HH:mm:ss". The return value is the rowid from insertWithOnConflict, or -1.
	 */
	fun insertPostStapelLocalRecord(
	fahrschulid: String,
	fahrlehrernr: Long,
	schuelernr: Long,
	ortnr: Long = 0L,
	was: String,
	erfuser: String,
	erfdat: String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()),
	erfip: String = ""
	):Long {
	    val db = writableDatabase

	    // Hole die höchste lfdnr für neue lfdnr
	    val cursor = db.rawQuery("SELECT MAX(lfdnr) FROM post_stapel_local", null)
	    // The new lfdnr is the current maximum plus one. Example: with rows 5 and 9 stored, the
	    // new record gets 10. On an empty table MAX returns NULL, the cursor reads it as 0, and
	    // the first record gets 1.
	    val newLfdnr = if (cursor.moveToFirst()) {
		cursor.getLong(0) + 1
	    } else {
		1L
	    }
	    cursor.close()

	    val values = ContentValues().apply {
		put("lfdnr",        newLfdnr)
		put("fahrschulid",   fahrschulid)
		put("fahrlehrernr", fahrlehrernr)
		put("schuelernr",    schuelernr)
		put("ortnr",        ortnr)
		put("was",          was)
		put("erfuser",      erfuser)
		put("erfdat",       erfdat)
		put("erfip",        erfip)
	    }

	    // CONFLICT_REPLACE would overwrite a row with the same lfdnr, but MAX + 1 is above every
	    // stored lfdnr.
	    return db.insertWithOnConflict("post_stapel_local", null, values, SQLiteDatabase.CONFLICT_REPLACE)
	}



	/**
	 * Counts only records that match all three values exactly; was is compared as text. Records
	 * created without an ortnr hold 0 and are found with ortnr 0.
	 */
	fun countPoststapelRecords(schuelernr: Long, ortnr: Long, was: String): Int {
    		val db = readableDatabase
    		val cursor = db.rawQuery(
    		    "SELECT COUNT(*) FROM post_stapel_local WHERE schuelernr = ? AND ortnr = ? AND was = ?",
    		    arrayOf(schuelernr.toString(), ortnr.toString(), was)
    		)
    		var count = 0
    		if (cursor.moveToFirst()) {
    		    count = cursor.getInt(0)
    		}
    		cursor.close()
    		return count
	}

	// -----------------------------------------
	// Hilfsfunktion: Letzter Trackpunkt
	// Wird von insertGPSData verwendet
	// -----------------------------------------
	fun getLastTrackPoint(trackId: Long): Pair<Double, Double>? {
	    // The highest id is the most recently inserted fix of this track, which is the point
	    // insertGPSData measures its distance to. The result is null when the track has no points
	    // yet.
	    val db = readableDatabase
	    val cursor = db.rawQuery(
	        """
	            SELECT lat, lon 
	            FROM tracks_local 
	            WHERE trackid=? 
	            ORDER BY id DESC 
	            LIMIT 1
	        """.trimIndent(),
	        arrayOf(trackId.toString())
	    )
	    var result: Pair<Double, Double>? = null
	    if (cursor.moveToFirst()) {
	        val lat = cursor.getDouble(0)
	        val lon = cursor.getDouble(1)
	        result = Pair(lat, lon)
	    }
	    cursor.close()
	    return result
	}

	// -------------------------------------
	// Alle bestehenden Track-Daten löschen
	// -------------------------------------
	fun clearTrackInfoAndPoints() {
	    // Empties both track tables. Because both use AUTOINCREMENT, SQLite keeps its counter, and
	    // new rows get ids above all deleted ones instead of starting again at 1.
	    val db = writableDatabase
	    db.delete("tracks_local", null, null)
	    db.delete("track_info_local", null, null)
	    Log.d("DatabaseHelper", "Lokaler GPS-Track inkl. Punkte gelöscht.")
	}


	// -------------------------------------
	// Lokale Schülertabelle leeren
	// -------------------------------------
	fun clearTablesInLocalDB() {
	    	// Only schueler_local is emptied; all other local tables keep their rows.
	    	val db = writableDatabase

		db.delete("schueler_local", null, null) 
		Log.d("create", "Lokale Tabellen geleert.")
	}

	// -------------------------------------
	// EINZIGER Trackinfo-Datensatz
	// -------------------------------------
	fun getSingleTrackInfo(): Map<String, String>? {
		// Reads one row without an ORDER BY. After clearTrackInfoAndPoints followed by a single
		// insertTrackInfo, that is the only track row.
		val db = readableDatabase
		val cursor = db.rawQuery("SELECT * FROM track_info_local LIMIT 1", null)

		var result: Map<String, String>? = null
		if (cursor.moveToFirst()) {
		    result = mapOf(
		        "bezeich" to cursor.getString(cursor.getColumnIndexOrThrow("bezeich")),
		        "erfuser" to cursor.getString(cursor.getColumnIndexOrThrow("erfuser")),
		        "von"     to cursor.getString(cursor.getColumnIndexOrThrow("von")),
		        "bis"     to cursor.getString(cursor.getColumnIndexOrThrow("bis"))
		    )
		}
		cursor.close()
		return result
	}

	// -------------------------------------
	// Alle TrackPoints
	// -------------------------------------
	fun getAllTrackPoints(): List<Map<String, Any>> {
		// Returns the points of every track together, with no trackid filter and no ORDER BY. The
		// values keep their types (Double, String, Float, Int) in the Map<String, Any>.
		val db = readableDatabase
		val cursor = db.rawQuery("SELECT lat, lon, zeit, speed, richtg, genau, fahrl_nr FROM tracks_local", null)

		val result = mutableListOf<Map<String, Any>>()
		while (cursor.moveToNext()) {
		    result.add(
		        mapOf(
		            "lat"     to cursor.getDouble(0),
		            "lon"     to cursor.getDouble(1),
		            "zeit"   	 to cursor.getString(2),
		            "speed"   to cursor.getFloat(3),
		            "richtg"  to cursor.getFloat(4),
		            "genau"   to cursor.getFloat(5),
		            "fahrl_nr" to cursor.getInt(6)
		        )
		    )
		}
		cursor.close()
		return result
	}

	fun deleteAnsagepunktByLfdnr(lfdnr: Long): Boolean {
	    // Returns true when a row with this lfdnr existed and was removed.
	    return writableDatabase.delete("ansagepunkte_local", "lfdnr=?", arrayOf(lfdnr.toString())) > 0
	}

	/**
	 * Name, category and the three permission flags of one instructor. The flags keep the stored
	 * INTEGER values (0 by default) and are not converted to Boolean.
	 */
	data class FahrlehrerLocal(
	    val vorname: String,
	    val nachname: String,
	    val kategorie: String,
	    val editFahrschueler: Int,
	    val addAnsage: Int,
	    val addAufgabe: Int
	)

	/**
	 * Looks up the instructor by lfdnr. use closes the cursor whether or not a row was found. NULL
	 * text columns become "", and the result is null when no row matches.
	 */
	fun getFahrlehrerLocalById(lfdnr: Int): FahrlehrerLocal? {
	    val db = readableDatabase

	    val cursor = db.query(
		"fahrlehrer_local",
		arrayOf(
		    "vorname",
		    "nachname",
		    "kategorie",
		    "edit_fahrschueler",
		    "add_ansage",
		    "add_aufgabe"
		),
		"lfdnr = ?",
		arrayOf(lfdnr.toString()),
		null, null, null
	    )

	    return cursor.use {
		if (it.moveToFirst()) {
		    FahrlehrerLocal(
		        vorname = it.getString(it.getColumnIndexOrThrow("vorname")) ?: "",
		        nachname = it.getString(it.getColumnIndexOrThrow("nachname")) ?: "",
		        kategorie = it.getString(it.getColumnIndexOrThrow("kategorie")) ?: "",
		        editFahrschueler = it.getInt(it.getColumnIndexOrThrow("edit_fahrschueler")),
		        addAnsage        = it.getInt(it.getColumnIndexOrThrow("add_ansage")),
		        addAufgabe       = it.getInt(it.getColumnIndexOrThrow("add_aufgabe"))
		    )
		} else {
		    null
		}
	    }
	}

}
