// Stand-in that replaces the driving school's server for running and testing (the real one can't
// be had here). A small HTTP server on 127.0.0.1 at a free port: it does that server's work for every
// URL the app calls, starting from stubs/seed.json and keeping its state in memory while it runs.
// start() points the app at it through the "torlelia.server" system property that Config reads.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

object SchoolServerStub {
    /** Newest app version the update check offers; the app's own by default. */
    @Volatile var latestVersion: String = System.getProperty("stub.latestVersion", "14")
    /** Lifetime of the access tokens it signs; under 2 h the app treats a token as expiring. */
    @Volatile var tokenLifetimeSeconds: Long = 24 * 3600L
    /** While true, requests wait unanswered, as on a slow network, until it is set back. */
    @Volatile var held = false
    /** Names of backend_api scripts that answer with a server error, as a broken server would. */
    val failing = mutableSetOf<String>()
    /** Names of backend_api scripts that answer 200 with an HTML error page, as behind a broken proxy. */
    val garbled = mutableSetOf<String>()

    private var server: HttpServer? = null
    lateinit var baseUrl: String
        private set
    private val secret = UUID.randomUUID().toString().toByteArray()
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY)

    private lateinit var school: String
    private lateinit var fahrlehrer: List<JSONObject>
    private lateinit var schueler: List<JSONObject>
    private lateinit var diagramme: List<JSONObject>
    private lateinit var geraete: JSONObject
    val ansagepunkte = sortedMapOf<Long, JSONObject>()
    val aufgaben = sortedMapOf<Long, JSONObject>()
    val postStapel = mutableListOf<JSONObject>()
    val tracks = mutableListOf<JSONObject>()
    val testfahrten = linkedMapOf<String, JSONObject>()
    val devices = linkedMapOf<String, JSONObject>()
    private val refreshTokens = mutableMapOf<String, Pair<Int, Long>>()
    private var nextId = 1000L

    private class Refused(val status: Int, val body: JSONObject) : Exception()

    /** Starts the server once and points the app's Config at it; returns its base URL. */
    @Synchronized
    fun start(): String {
        if (server == null) {
            reset()
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            http.executor = Executors.newSingleThreadExecutor { Thread(it, "school-server-stub").apply { isDaemon = true } }
            http.createContext("/") { handle(it) }
            http.start()
            server = http
            baseUrl = "http://127.0.0.1:${http.address.port}/"
        }
        System.setProperty("torlelia.server", baseUrl)
        return baseUrl
    }

    /** Back to the seed data, with no tokens, devices, tracks or test drives. */
    @Synchronized
    fun reset() {
        val seed = JSONObject(File("stubs/seed.json").readText())
        school = seed.getString("fahrschulid")
        fun list(key: String) = seed.getJSONArray(key).let { a -> (0 until a.length()).map { a.getJSONObject(it).put("fahrschulid", school) } }
        fahrlehrer = list("fahrlehrer")
        schueler = list("schueler")
        diagramme = list("ausb_diagramm")
        geraete = seed.getJSONObject("geraete")
        ansagepunkte.clear(); list("ansagepunkte").forEach { ansagepunkte[it.getLong("lfdnr")] = it }
        aufgaben.clear(); list("aufgaben").forEach { aufgaben[it.getLong("lfdnr")] = it }
        postStapel.clear(); list("post_stapel").forEachIndexed { i, it -> postStapel.add(it.put("lfdnr", i + 1L)) }
        tracks.clear(); testfahrten.clear(); devices.clear(); refreshTokens.clear(); failing.clear(); garbled.clear()
        held = false
        latestVersion = System.getProperty("stub.latestVersion", "14")
        tokenLifetimeSeconds = 24 * 3600L
    }

    val fahrschulid: String get() = school

    fun password(user: String): String = fahrlehrer.first { it.getString("user") == user }.getString("password")

    private fun handle(ex: HttpExchange) {
        while (held) Thread.sleep(5)
        synchronized(this) { answer(ex) }
    }

    private fun answer(ex: HttpExchange) {
        try {
            val query = parseForm(ex.requestURI.rawQuery)
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
            val form = if (type.startsWith("application/x-www-form-urlencoded")) parseForm(body) else emptyMap()
            val json = if (type.startsWith("application/json")) JSONObject(body) else null
            val params = query + form
            val path = ex.requestURI.path
            if (path.substringAfterLast('/') in failing) {
                send(ex, 500, JSONObject().put("success", false).put("message", "Interner Serverfehler"))
            } else if (path.substringAfterLast('/') in garbled) {
                val page = "<html><body><h1>502 Bad Gateway</h1></body></html>".toByteArray()
                ex.sendResponseHeaders(200, page.size.toLong())
                ex.responseBody.write(page)
                ex.close()
            } else if (path.contains("/backend_api/")) {
                send(ex, 200, api(path.substringAfterLast('/'), params, json))
            } else {
                page(ex, path, params)
            }
        } catch (r: Refused) {
            send(ex, r.status, r.body)
        } catch (e: Exception) {
            send(ex, 500, JSONObject().put("success", false).put("message", e.toString()))
        }
    }

    private fun api(name: String, p: Map<String, String>, json: JSONObject?): JSONObject {
        val token = p["access_token"] ?: json?.optString("access_token")
        val schoolId = p["fahrschulid"] ?: json?.optString("fahrschulid")
        when (name) {
            "og_app_update_todo.php" -> {
                val current = json?.optString("currentVersion")?.toIntOrNull() ?: 0
                val latest = latestVersion.toInt()
                return JSONObject().put("needsUpdate", latest > current)
                    .put("message", if (latest > current) "Version <b>$latest</b> ist verfügbar." else "")
                    .put("downloadUrl", if (latest > current) "${baseUrl}FahrlehrerOberguru/downloads/copilot-$latest.apk" else "")
                    .put("versionNr", latest.toString()).put("createdAt", System.currentTimeMillis() / 1000)
            }
            "load_fahrlehrer_liste.php" -> {
                if (!token.isNullOrEmpty()) fahrlehrerOf(token)
                if (schoolId != school) return JSONObject().put("error", "Unbekannte Fahrschule")
                return JSONObject().put("fahrlehrer", JSONArray(fahrlehrer.map {
                    JSONObject().put("lfdnr", it.getInt("lfdnr")).put("fahrschulid", school).put("user", it.getString("user"))
                }))
            }
            "fahrlehrer_login.php" -> {
                val f = fahrlehrer.firstOrNull { it.getString("user") == p["fdun"] && school == schoolId }
                if (f == null || f.getString("password") != p["fdpw"]) {
                    return JSONObject().put("success", false).put("message", "Benutzername oder Passwort falsch")
                }
                return tokens(f.getInt("lfdnr"))
            }
            "fahrlehrer_login_refresh.php" -> {
                val stored = refreshTokens.remove(p["refresh_token"])
                if (stored == null || stored.second < now() || schoolId != school) {
                    return JSONObject().put("success", false).put("message", "Refresh-Token ungültig oder abgelaufen")
                }
                return tokens(stored.first)
            }
        }
        val lfdnr = fahrlehrerOf(token)
        if (schoolId != school) throw Refused(403, JSONObject().put("success", false).put("status", "error").put("message", "Unbekannte Fahrschule"))
        return when (name) {
            "load_fahrlehrer_record.php" -> {
                val f = fahrlehrer.firstOrNull { it.getInt("lfdnr") == p["lfdnr"]?.toIntOrNull() }
                    ?: throw Refused(404, JSONObject().put("success", false).put("message", "Fahrlehrer nicht gefunden"))
                JSONObject().put("fahrlehrer", JSONObject(f.toString()).apply { remove("password") })
            }
            "register_device.php" -> {
                devices[p.getValue("device_id")] = JSONObject().put("fahrlehrernr", lfdnr).put("bezeich", p["bezeich"]).put("erfdat", p["erfdat"])
                JSONObject().put("success", true)
            }
            "get_geraet_handelsname.php" -> JSONObject().apply { geraete.optString(p["model"] ?: "").takeIf { it.isNotEmpty() }?.let { put("handelsname", it) } }
            "load_ansagepunkte.php" -> JSONObject().put("success", true).put("ansagepunkte", JSONArray(ansagepunkte.values.map { JSONObject(it.toString()).put("synced", 1) }))
            "load_aufgaben.php" -> JSONObject().put("aufgaben", JSONArray(aufgaben.values.map { JSONObject(it.toString()).put("synced", 1) }))
            "load_alle_schueler.php" -> JSONObject().put("schueler", JSONArray(schueler))
            "load_alle_ausb_diagramm.php" -> JSONObject().put("ausb_diagramm", JSONArray(diagramme))
            "load_post_stapel.php" -> JSONObject().put("success", true).put("post_stapel", JSONArray(postStapel))
            "sync_ansage_punkte.php" -> upsertPoints(json!!.getJSONArray("points"), ansagepunkte, listOf("lat", "lon", "richtg", "ansagetxt", "minitrack"),
                JSONObject().put("ignore_winkel", "n").put("kategorie", "global"))
            "sync_aufgaben.php" -> upsertPoints(json!!.getJSONArray("points"), aufgaben, listOf("lat", "lon", "lat2", "lon2", "bezeich", "minitrack"),
                JSONObject().put("engstelle", "n").put("diagramm_nums", ""))
            "upload_protokoll_stapel.php" -> {
                val entries = json!!.getJSONArray("protokoll_entries")
                for (i in 0 until entries.length()) {
                    val e = entries.getJSONObject(i)
                    postStapel.add(JSONObject().put("lfdnr", postStapel.size + 1L).put("fahrschulid", school)
                        .put("fahrlehrernr", e.getLong("fahrlehrernr")).put("schuelernr", e.getLong("schuelernr"))
                        .put("ortnr", e.getLong("aufgabenr")).put("was", e.getString("was"))
                        .put("erfuser", e.getLong("fahrlehrernr").toString()).put("erfdat", e.getString("erfdat")))
                }
                JSONObject().put("status", "success").put("message", "${entries.length()} Einträge gespeichert")
            }
            "upload_new_track.php" -> {
                val points = json!!.getJSONArray("track_points")
                if (points.length() == 0) return JSONObject().put("status", "error").put("message", "Keine Trackpunkte")
                val id = nextId++
                tracks.add(JSONObject().put("id", id).put("fahrlehrernr", lfdnr).put("track_info", json.getJSONObject("track_info")).put("track_points", points))
                JSONObject().put("status", "success").put("newid", id.toString())
            }
            "sync_testfahrten.php" -> {
                val rows = json!!.getJSONArray("rows")
                val results = JSONArray()
                for (i in 0 until rows.length()) {
                    val row = rows.getJSONObject(i)
                    val guid = row.optString("guid")
                    val status = when {
                        guid.isEmpty() || row.optString("protokoll").isEmpty() -> "error"
                        testfahrten.put(guid, row) == null -> "inserted"
                        else -> "updated"
                    }
                    results.put(JSONObject().put("guid", guid).put("status", status))
                }
                JSONObject().put("success", true).put("results", results)
            }
            else -> throw Refused(404, JSONObject().put("success", false).put("message", "Unbekannte Schnittstelle $name"))
        }
    }

    /** Updates the points whose lfdnr the server knows and adds the others under new numbers. */
    private fun upsertPoints(points: JSONArray, store: MutableMap<Long, JSONObject>, fields: List<String>, defaults: JSONObject): JSONObject {
        val ids = JSONArray()
        for (i in 0 until points.length()) {
            val pt = points.getJSONObject(i)
            val sent = pt.getLong("lfdnr")
            val target = store[sent] ?: JSONObject(defaults.toString()).put("fahrschulid", school).also { store[nextId] = it.put("lfdnr", nextId++) }
            fields.forEach { target.put(it, pt.get(it)) }
            ids.put(sent)
        }
        return JSONObject().put("success", true).put("synced_ids", ids).put("synced_count", ids.length())
    }

    private fun page(ex: HttpExchange, path: String, p: Map<String, String>) {
        val name = path.substringAfterLast('/')
        if (!name.endsWith(".php") && !name.endsWith(".html")) throw Refused(404, JSONObject().put("message", "Nicht gefunden"))
        if (name != "_anmelde_form.html" && name != "login_reg_forms.php") fahrlehrerOf(p["access_token"])
        val html = "<html><head><title>$name</title></head><body><h1>$name</h1></body></html>".toByteArray()
        ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        if (ex.requestMethod == "HEAD") {
            ex.sendResponseHeaders(200, -1)
        } else {
            ex.sendResponseHeaders(200, html.size.toLong())
            ex.responseBody.write(html)
        }
        ex.close()
    }

    /** What a successful login answers: a signed access token and a stored refresh token. */
    @Synchronized
    fun tokens(lfdnr: Int): JSONObject {
        val refresh = UUID.randomUUID().toString()
        val refreshExpires = now() + 30 * 24 * 3600L
        refreshTokens[refresh] = lfdnr to refreshExpires
        return JSONObject().put("success", true).put("jwt", sign(lfdnr, tokenLifetimeSeconds))
            .put("refresh_token", refresh).put("refresh_expires_at", dateFormat.format(Date(refreshExpires * 1000)))
    }

    /** A JWT (HS256) signed by this server: {"iat", "exp", "data": {"lfdnr", "fahrschulid"}}. */
    fun sign(lfdnr: Int, lifetimeSeconds: Long): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        val header = enc.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = enc.encodeToString(JSONObject().put("iat", now()).put("exp", now() + lifetimeSeconds)
            .put("data", JSONObject().put("lfdnr", lfdnr).put("fahrschulid", school)).toString().toByteArray())
        return "$header.$payload.${enc.encodeToString(hmac("$header.$payload"))}"
    }

    /** The instructor number of a valid token; a missing, foreign or expired token is refused. */
    private fun fahrlehrerOf(token: String?): Int {
        val parts = token.orEmpty().split(".")
        val refused = Refused(401, JSONObject().put("success", false).put("status", "error").put("message", "Token ungültig oder abgelaufen"))
        if (parts.size != 3 || !hmac("${parts[0]}.${parts[1]}").contentEquals(runCatching { Base64.getUrlDecoder().decode(parts[2]) }.getOrNull())) throw refused
        val payload = JSONObject(String(Base64.getUrlDecoder().decode(parts[1])))
        if (payload.getLong("exp") <= now()) throw refused
        return payload.getJSONObject("data").getInt("lfdnr")
    }

    private fun hmac(text: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(text.toByteArray())

    private fun now() = System.currentTimeMillis() / 1000

    private fun parseForm(text: String?): Map<String, String> =
        text.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    private fun send(ex: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        if (ex.requestMethod == "HEAD") {
            ex.sendResponseHeaders(status, -1)
        } else {
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.write(bytes)
        }
        ex.close()
    }
}
