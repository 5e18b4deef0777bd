/*
 * Runs the app's main screen, which holds a native tile menu and a WebView that shows the server's
 * pages. The WebView is linked to Android through a JavaScript interface, local broadcasts and a
 * GPS foreground service. On a normal launch it checks or refreshes the stored JWT, or falls back
 * to a native instructor picker followed by LoginActivity. It then registers the device and starts
 * six parallel start-up downloads, and the tile grid is built once they complete. Most state
 * passes through the "TorleliaToolPrefs" SharedPreferences (myJWT, myREF, fahrl_nr, fahrschulid),
 * so those keys must be written before startAppFlow reads them. Receivers registered in onResume
 * and removed in onPause push GPS and task updates into the loaded page as JavaScript.
 */
package com.torlelia.copilot

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.provider.Settings
import android.speech.RecognizerIntent
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager

import com.torlelia.copilot.databinding.ActivityMainBinding
import com.torlelia.copilot.service.TaskRemovalService
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.material.appbar.MaterialToolbar

import java.io.IOException
import java.time.Duration
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

import unnamed.ProtokollStapel

/**
 * A single activity switches between three visible states: the tile grid with toolbar, the WebView
 * container, and the progress or error overlays. It does this by toggling the visibility of views
 * in one layout rather than starting other activities.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        private const val SPEECH_REQUEST_CODE = 100
    }

    /**
     * This is a public lateinit field. Both onCreate paths assign it before onResume runs. Every
     * receiver and launcher in this class uses it for evaluateJavascript, so it must never be
     * touched before setContentView.
     */
    lateinit var myWebView: WebView

    private lateinit var progressOverlay: FrameLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var progressText: TextView
    private lateinit var errorContainer: LinearLayout

    private lateinit var binding: ActivityMainBinding
    private lateinit var toolbar: MaterialToolbar
    private lateinit var gridContainer: FrameLayout
    private lateinit var webviewContainer: FrameLayout
    private lateinit var footer: LinearLayout

    /**
     * The value is written only in onPageFinished, and is true while the loaded URL contains
     * app_fahrstunde.php. The back handler reads it to show the stronger "lesson still running"
     * warning.
     */
    private var isInFahrstundePage: Boolean = false

    private var locationCallback: LocationCallback? = null

    private var fusedLocationClient: FusedLocationProviderClient? = null
    private val LOCATION_PERMISSION_REQUEST_CODE = 1

    /**
     * This client is created lazily on first use and shared by loadUrlWithCheck and
     * showNativeLoginForm. refreshJwt builds its own client with explicit timeouts instead.
     */
    private val httpClient by lazy { OkHttpClient() }

    /**
     * The launcher is registered as a property initializer, so registration happens during
     * construction. The Activity Result API requires registration before the activity reaches
     * STARTED. It receives the result of the LoginActivity launched from the instructor picker.
     */
    private val loginLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                val jwt = result.data?.getStringExtra("EXTRA_JWT")
                val refresh = result.data?.getStringExtra("EXTRA_REFRESH")

                // Both the access token and the refresh token must be non-empty. If either is
                // missing, the user only sees an error dialog, and no preferences are written.
                if (!jwt.isNullOrEmpty() && !refresh.isNullOrEmpty()) {
                    binding.progressOverlay.visibility = View.VISIBLE
                    Config.log(Log.DEBUG, "showWelcomePermissionDialog", "LoginLauncher")
                    // The welcome dialog is shown only when audio, fine or coarse location is
                    // missing. onLoginSuccess does not wait for it and runs right away. The
                    // permission requests happen later, when the user taps the dialog's button.
                    if (!arePermissionsGranted()) {
                        showWelcomePermissionDialog(this) {
                            checkLocationPermissions()
                            checkAudioPermissions()
                        }
                    }

                    onLoginSuccess(jwt, refresh)
                } else {
                    // ❌ Fehlerfall, z. B. JWT fehlt
                    AlertDialog.Builder(this)
                        .setTitle("Login-Fehler")
                        .setMessage("Beim Einloggen ist ein unerwarteter Fehler aufgetreten.")
                        .setPositiveButton("OK", null)
                        .show()
                }
            } else {
                // ❌ Fehlerfall
                showNativeLoginForm()
            }
        }

    /**
     * Turns each "GPS_LOCATION_UPDATE" local broadcast into a call to the page's updateLocation
     * function. It is active only between onResume and onPause.
     */
    private val locationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "GPS_LOCATION_UPDATE") {
                // Missing extras fall back to fixed defaults: 0 for latitude, longitude, heading,
                // speed and altitude, and 9999 for accuracy. The values are interpolated as plain
                // numbers, not strings.
                val js = """
                    javascript: updateLocation({
                        latitude: ${intent.getDoubleExtra("lat", 0.0)},
                        longitude: ${intent.getDoubleExtra("lon", 0.0)},
                        accuracy: ${intent.getFloatExtra("accuracy", 9999f)},
                        heading: ${intent.getFloatExtra("heading", 0f)},
                        speed: ${intent.getFloatExtra("speed", 0f)},
                        altitude: ${intent.getDoubleExtra("altitude", 0.0)}
                    });
                """.trimIndent()
                myWebView.evaluateJavascript(js, null)
            }
        }
    }

    // Konstanten für die Berechtigungsanfragen
    private val FOREGROUND_LOCATION_PERMISSION_REQUEST_CODE = 1001
    private val BACKGROUND_LOCATION_PERMISSION_REQUEST_CODE = 1002
    private val RECORD_AUDIO_PERMISSION_REQUEST_CODE = 2001

    /**
     * Receives the result of the speech recognizer started in startVoiceRecognition. It writes the
     * first recognition candidate into the page and resets the record button.
     */
    private val speechLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val results = result
                    .data
                    ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                // A missing or empty result list becomes an empty string, so the text element is
                // cleared rather than left unchanged.
                val recognized = results?.firstOrNull() ?: ""

                // JS-Funktion aufrufen, um den erkannten Text in das HTML-Element einzufügen
                myWebView.evaluateJavascript(
                    "document.getElementById('txt_sprachtext').innerHTML = '${recognized.replace("'", "\\'")}';",
                    null
                )
                // The button label is reset only when the recognizer returns RESULT_OK. On cancel,
                // nothing is sent to the page.
                myWebView.evaluateJavascript(
                    "document.getElementById('start_record').innerHTML = 'Diktat starten';",
                    null
                )
            }
        }

    /**
     * Forwards a data string from a local broadcast into the page's refresh_ansagepunkte function.
     */
    private val refreshAnsagepunkteReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Without a "data" extra, the broadcast is ignored and no script runs.
            val data = intent.getStringExtra("data") ?: return
            // JSONObject.quote turns the payload into a double-quoted, escaped literal. For
            // example, {"a":1} becomes "{\"a\":1}", so the page receives a string and not an
            // object.
            val js = "refresh_ansagepunkte(${JSONObject.quote(data)});"
            // Posting to the WebView queues the script on the view's thread, whatever thread
            // delivered the broadcast.
            myWebView.post {
                myWebView.evaluateJavascript(js, null)
            }
        }
    }

    /**
     * Reacts to a finished task point by raising that task's counter in the page's global array
     * and redrawing the list.
     */
    private val updateAufgabenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val ortnr = intent.getLongExtra("ortnr", -1L)
            // -1 is the fallback when the extra is missing. For example, ortnr 17 bumps the entry
            // whose lfdnr parses to 17 and sets its anz_tag to 0. Only the first match is changed,
            // because of the break.
            if (ortnr != -1L) {
                // Zähler der betroffenen Aufgabe im Web-UI erhöhen und Liste neu aufbauen
                val js = """
                (function() {
                    for (var i = 0; i < gl_SchuelerAufg_ar.length; i++) {
                        if (parseInt(gl_SchuelerAufg_ar[i].lfdnr) === $ortnr) {
                            gl_SchuelerAufg_ar[i].count = Number(gl_SchuelerAufg_ar[i].count) + 1;
                            gl_SchuelerAufg_ar[i].anz_tag = 0;
                            break;
                        }
                    }
                    make_liste_aufgaben_orte();
                })();
                """.trimIndent()
                myWebView.evaluateJavascript(js, null)
            }
        }
    }

    /**
     * Notifies the page through onFinishPostBufferRecording when the post-buffer recording has
     * ended. The broadcast's extras are not read.
     */
    private val finishPostBufferReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            myWebView.post {
                myWebView.evaluateJavascript("onFinishPostBufferRecording()", null)
            }
        }
    }

    /**
     * Shows a modal, non-cancelable dialog. By default, OK finishes the activity; callers that
     * want to stay on screen pass an empty lambda, as the student-edit tile does.
     */
    fun showNoNetworkDialog(
        onOk: () -> Unit = { finish() }
    ) {
        // Network callbacks can arrive after the activity is closing. Showing a dialog on a dead
        // window would fail, so the call is skipped then.
        if (isFinishing || isDestroyed) return
        AlertDialog.Builder(this)
            .setTitle("Keine Internetverbindung")
            .setMessage("Bitte überprüfe deine WLAN- oder Mobilfunkverbindung und versuche es erneut.")
            .setPositiveButton("OK") { _, _ -> onOk() }
            .setCancelable(false)
            .show()
    }

    /**
     * Works like showNoNetworkDialog but shows a caller-supplied message. It too finishes the
     * activity on OK unless another action is given.
     */
    fun showServerErrorDialog(
        message: String,
        onOk: () -> Unit = { finish() }
    ) {
        if (isFinishing || isDestroyed) return
        AlertDialog.Builder(this)
            .setTitle("Server-Fehler")
            .setMessage(message)
            .setPositiveButton("OK") { _, _ -> onOk() }
            .setCancelable(false)
            .show()
    }

    /**
     * On a normal start, onCreate runs in this order: permission prompts, protocol-stack upload, a
     * local DB reset, WebView setup, then either session validation or the login form. It ends by
     * starting TaskRemovalService and installing the back handler.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Translucent bars are turned off and bar backgrounds enabled so the solid colours set
        // below take effect.
        window.clearFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        val black = ContextCompat.getColor(this, android.R.color.black)

        // Definiere die Farben für die Status- und Navigationsleiste

        window.statusBarColor = black
        // Both system bars are set to black. With setDecorFitsSystemWindows(true) on the next
        // step, content is laid out between the bars, not behind them.
        window.navigationBarColor = black

        WindowCompat.setDecorFitsSystemWindows(window, true)
        Config.log(
            android.util.Log.DEBUG,
            "UI",
            "Flags cleared, Bars colored, decorFitsSystemWindows=true"
        )

        // An "INIT_URL" extra selects a reduced mode that shows only that page.
        val initialUrl = intent.getStringExtra("INIT_URL")

        // This path only inflates the layout, sets up the WebView and loads the URL, then returns.
        // It skips login, permission prompts, syncing, the DB reset, the service start and the
        // back handler.
        if (initialUrl != null) {
            binding = ActivityMainBinding.inflate(layoutInflater)
            setContentView(binding.root)
            setSupportActionBar(binding.toolbar)

            progressOverlay = binding.progressOverlay
            progressBar = binding.progressBar
            progressText = binding.progressText
            errorContainer = binding.errorContainer
            myWebView = binding.contentMain.webView
            setupWebView()

            Config.log(android.util.Log.DEBUG, "Initial-Dialog", "Url: $initialUrl")
            // The URL still goes through the host check and the HEAD probe, like any tile link.
            loadUrlWithCheck(initialUrl)
            return
        }

        // Prüfe, ob eine Begründung für die Mikrofonberechtigung angezeigt werden soll
        if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                android.Manifest.permission.RECORD_AUDIO
            )
        ) {
            // Shown whenever the platform reports that a rationale for RECORD_AUDIO should be
            // displayed. The positive button opens this app's system settings page so the
            // permission can be changed there.
            androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Mikrofonberechtigung erforderlich")
                .setMessage(
                    "Um Audioaufnahmen zu ermöglichen, benötigt diese App Zugriff auf das Mikrofon. " +
                            "Es sieht so aus, als hätten Sie 'Nicht nochmal fragen' gewählt, weshalb der Systemdialog nicht angezeigt wird. " +
                            "Bitte aktivieren Sie die Berechtigung in den App-Einstellungen."
                )
                .setPositiveButton("Einstellungen") { dialog, _ ->
                    // Öffne App-Einstellungen direkt
                    val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    // A "package" URI with this app's package name is the form the
                    // application-details settings action expects.
                    val uri = android.net.Uri.fromParts("package", packageName, null)
                    intent.data = uri
                    startActivity(intent)
                    dialog.dismiss()
                }
                .setNegativeButton("Abbrechen") { dialog, _ ->
                    dialog.dismiss()
                }
                .show()
        }


        // The welcome dialog is shown once per onCreate while audio or location permissions are
        // missing. Its button requests location first; audio follows through the callback chain in
        // onRequestPermissionsResult.
        if (!arePermissionsGranted()) {
            Config.log(Log.DEBUG, "showWelcomePermissionDialog", "!arePermissionsGranted()")
            showWelcomePermissionDialog(this) {
                checkLocationPermissions()
                checkAudioPermissions()
            }
        }


        Config.log(Log.DEBUG, "MainActivity:onCreate", "Domain: ${Config.MAIN_DOMAIN_PATH}")

        // ViewBinding initialisieren
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // ToolBar einsetzen
        setSupportActionBar(binding.toolbar)

        // Adds the bottom system-bar inset as footer padding, keeping the other padding. For
        // example, a 48-pixel navigation bar gives the footer 48 pixels of bottom padding. The
        // insets are returned unconsumed, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.footer) { v: View, insets: WindowInsetsCompat ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, systemBars.bottom)
            Config.log(android.util.Log.DEBUG, "UI", "FooterInset bottom=${systemBars.bottom}")
            insets
        }

        // Holen des globalen Stapels
        ProtokollStapel.loadStapel(this)
        // The locally stored protocol stack is loaded first and then uploaded only when online.
        // The stored JWT may be an empty string here, and the result is only logged.
        if (!Config.isInternetAvailable(this)) {
            showNoNetworkDialog()
        } else {
            val prefs = getSharedPreferences("TorleliaToolPrefs", MODE_PRIVATE)
            val jwt = prefs.getString("myJWT", "") ?: ""
            SyncOnlineData.uploadProtokollStapel(
                this,
                jwt
            ) { success, summary ->
                if (success) {
                    Config.log(android.util.Log.DEBUG, "ProtokollStapelUpload", summary)
                } else {
                    Config.log(android.util.Log.DEBUG, "ProtokollStapelUpload", summary)
                }
            }
        }

        // Each normal start clears track data and the local tables, so the start-up downloads
        // repopulate them from scratch.
        DatabaseHelper.getInstance(this).apply {
            // Löscht die Tabellen, bevor neue Daten heruntergeladen werden (falls DB schon da war).
            clearTrackInfoAndPoints()
            clearTablesInLocalDB()
        }

        // initialisieren der Views
        progressOverlay = binding.progressOverlay
        progressBar = binding.progressBar
        progressText = binding.progressText

        myWebView = binding.contentMain.webView
        errorContainer = binding.errorContainer

        // Must run after binding is inflated, because setupWebView reads all its views from
        // binding.
        setupWebView()

        // Login prüfen…
        val prefs = getSharedPreferences("TorleliaToolPrefs", Context.MODE_PRIVATE)
        val isLoggedIn = prefs.getBoolean("loggedIn", false)
        val jwt = prefs.getString("myJWT", "")

        Config.log(
            Log.DEBUG,
            "RefreshInfo",
            "Aktueller JWT: ${if (jwt.isNullOrEmpty()) "nicht vorhanden" else "vorhanden"}"
        )
        Config.log(
            Log.DEBUG,
            "RefreshInfo",
            "Refresh-Token läuft ab am: ${
                prefs.getString(
                    "refresh_expires_at",
                    "nicht bekannt"
                )
            }"
        )

        // A stored JWT together with the loggedIn flag leads to session validation. Anything else
        // goes straight to the native login form.
        if (isLoggedIn && !jwt.isNullOrEmpty()) {
            binding.progressOverlay.visibility = View.VISIBLE
            // lifecycleScope cancels this coroutine when the activity is destroyed, and it runs on
            // the main thread apart from refreshJwt's IO switch.
            lifecycleScope.launch {
                // prüft das JWT und verlängert es bei Bedarf; bei gültigem Token App-Flow starten
                if (ensureValidSession(jwt) && !isTokenExpired(jwt)) {
                    startAppFlow(jwt)
                }
            }
        } else {
            // kein gültiger JWT → Login
            binding.progressOverlay.visibility = View.GONE
            // The overlay is hidden first so the picker dialog is not covered by the loading
            // indicator.
            showNativeLoginForm()
        }

        // TaskRemovalService starten
        val intentTrackService = Intent(this, TaskRemovalService::class.java)
        // Started on every normal onCreate. The INIT_URL path returns before this line.
        startService(intentTrackService)

        toolbar = binding.toolbar
        gridContainer = binding.gridContainer
        webviewContainer = binding.webviewContainer
        footer = binding.footer

        // While the WebView is visible, Back asks for confirmation and returns to the tile grid
        // instead of leaving the activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The confirmation text depends on isInFahrstundePage, which is kept current by
                // onPageFinished.
                if (binding.webviewContainer.visibility == View.VISIBLE) {
                    val message = if (isInFahrstundePage) {
                        "Die Fahrstunde läuft noch.\nMöchtest du sie wirklich beenden?"
                    } else {
                        "Möchtest du diesen Bildschirm wirklich verlassen?"
                    }

                    // Confirming only swaps visibility back to toolbar and grid. The page stays
                    // loaded in the hidden WebView.
                    AlertDialog.Builder(this@MainActivity)
                        .setTitle("Bestätigen")
                        .setMessage(message)
                        .setPositiveButton("Ja, verlassen") { _, _ ->
                            binding.webviewContainer.visibility = View.GONE
                            binding.toolbar.visibility = View.VISIBLE
                            binding.gridContainer.visibility = View.VISIBLE
                            Config.log(
                                android.util.Log.DEBUG,
                                "BackDispatcher",
                                "WebView verlassen bestätigt"
                            )
                        }
                        .setNegativeButton("Abbrechen", null)
                        .show()

                } else {
                    // Standardverhalten: Activity beenden
                    isEnabled = false
                    // The callback disables itself before re-dispatching, so the dispatcher falls
                    // through to the default action, finishing the activity, instead of calling
                    // this handler again. It is re-enabled afterwards for the next time the
                    // activity is used.
                    this@MainActivity.onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        })
    }


    /**
     * Each time the activity becomes visible with a stored JWT and network access, pending test
     * drives are uploaded. The result is only logged.
     */
    override fun onStart() {
        super.onStart()
        val prefs = getSharedPreferences("TorleliaToolPrefs", MODE_PRIVATE)
        val jwt = prefs.getString("myJWT", "").orEmpty()
        if (jwt.length > 0) {
            val context = this
            if (Config.isInternetAvailable(context)) {
                SyncOnlineData.uploadTestfahrten(context, jwt) { success, summary ->
                    if (success) {
                        Config.log(android.util.Log.DEBUG, "TestfahrtUpload", summary.toString())
                    } else {
                        Config.log(android.util.Log.DEBUG, "TestfahrtUpload", summary.toString())
                    }
                }
            }
        }
    }

    /**
     * The avatar item uses a custom action view. Making it clickable and attaching a listener to
     * it is what opens the profile popup, because menu item clicks do not reach custom action
     * views.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        val avatarItem = menu.findItem(R.id.action_avatar)
        avatarItem?.actionView?.apply {
            // Macht deinen FrameLayout klickbar
            isClickable = true
            // Listener für dein DropDown
            setOnClickListener {
                openProfile()
            }
        }
        return true
    }

    /**
     * Decides whether a URL belongs to the app's own servers. This check protects both
     * loadUrlWithCheck and in-page navigation.
     */
    private fun isAppServerUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        val host = uri.host ?: return false
        val main = Uri.parse(Config.MAIN_DOMAIN_PATH)
        // The scheme passes if it is https, or if it matches the scheme of MAIN_DOMAIN_PATH.
        val schemeOk = uri.scheme.equals("https", ignoreCase = true) ||
                uri.scheme.equals(main.scheme, ignoreCase = true)
        val hosts = listOfNotNull(main.host, Uri.parse("https://www.school-portal.example/").host)
        return schemeOk && hosts.any { it.equals(host, ignoreCase = true) }
    }

    /**
     * Loads a server page into the WebView after a HEAD probe, adding the school id and the
     * current JWT as query parameters.
     */
    private fun loadUrlWithCheck(path: String) {
        // A rejected URL still shows the WebView container, but with the error view instead of
        // content, and nothing is requested.
        if (!isAppServerUrl(path)) {
            Config.log(android.util.Log.DEBUG, "loadUrlWithCheck", "URL abgelehnt: ${path.substringBefore("?")}")
            binding.webviewContainer.visibility = View.VISIBLE
            showErrorView()
            return
        }
        // While the probe runs, only the progress overlay is visible: the old content and any
        // previous error are hidden.
        binding.errorContainer.visibility = View.GONE
        binding.webviewContainer.visibility = View.VISIBLE
        binding.progressOverlay.visibility = View.VISIBLE
        binding.contentMain.root.visibility = View.GONE

        val prefs = getSharedPreferences("TorleliaToolPrefs", MODE_PRIVATE)
        val schoolId = prefs.getString("fahrschulid", "") ?: ""
        val jwt = prefs.getString("myJWT", "") ?: ""

        // buildUpon keeps existing parameters and appends the new ones. For example,
        // "…app_schueler_auswahl.php?mode=testfahrt" becomes
        // "…?mode=testfahrt&fahrschulid=<id>&access_token=<jwt>". Missing preferences are sent as
        // empty values.
        val fullUrl = Uri.parse(path).buildUpon()
            .appendQueryParameter("fahrschulid", schoolId)
            .appendQueryParameter("access_token", jwt)
            .build()
            .toString()
        // Only the part before "?" is logged, so the token parameter does not reach the log.
        Config.log(android.util.Log.DEBUG, "onLoginSuccess", "url: ${fullUrl.substringBefore("?")}")

        // A HEAD request checks that the page answers with a 2xx status before the WebView is
        // pointed at it, without downloading the body.
        val request = Request.Builder()
            .url(fullUrl)
            .head()
            .build()

        // OkHttp runs enqueue callbacks on a background thread, so every view change is wrapped in
        // runOnUiThread.
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { showErrorView() }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path, including the error branch.
                response.use {
                    if (it.isSuccessful) {
                        runOnUiThread {
                            binding.contentMain.root.visibility = View.VISIBLE
                            binding.progressOverlay.visibility = View.GONE
                            // The WebView loads the same fullUrl that was probed, query parameters
                            // included.
                            myWebView.loadUrl(fullUrl)
                        }
                    } else {
                        runOnUiThread { showErrorView() }
                    }
                }
            }
        })
    }

    /**
     * Shared error state for a rejected URL, a failed probe and non-2xx answers: content hidden,
     * error box visible, overlay hidden.
     */
    private fun showErrorView() {
        binding.contentMain.root.visibility = View.GONE
        binding.errorContainer.visibility = View.VISIBLE
        binding.progressOverlay.visibility = View.GONE
    }

    /**
     * Hides the WebView container and shows toolbar and grid, without reloading anything.
     */
    fun showHomeMenu() {
        // Web-UI raus, Grid + Toolbar rein
        binding.webviewContainer.visibility = View.GONE
        binding.toolbar.visibility = View.VISIBLE
        binding.gridContainer.visibility = View.VISIBLE
    }

    /**
     * This overload takes a View so it matches the signature of a click handler, and it simply
     * delegates.
     */
    fun showHomeMenu(@Suppress("UNUSED_PARAMETER") view: View) {
        showHomeMenu()
    }


    /**
     * Builds the home screen: action bar title, avatar initials, the instructor subtitle and the
     * tile grid. The tiles depend on the instructor's rights from the local DB.
     */
    private fun initHomeMenu() {
        // Home Menü anzeigen
        binding.footer.visibility = View.GONE

        // ActionBar + Titel setzen
        setSupportActionBar(binding.toolbar)
        supportActionBar?.title = "TORLELIA COPILOT"
        if ("https://www.school-portal.example/".equals(
                "https://web.school-portal.example/",
                ignoreCase = true
            )
        ) {
            supportActionBar?.title = "TESTSERVER"
        }
        // Avatar mit Initialen
        binding.toolbar.post { updateAvatarInitials() }

        // Daten holen
        // Prüfen, ob wir die ID bereits in den Preferences haben
        val prefsNew = getSharedPreferences(
            "TorleliaToolPrefs",
            Context.MODE_PRIVATE
        )
        // -1 means no instructor is known. No DB lookup is done then, and the subtitle and rights
        // checks fall back to their defaults.
        val savedFahrlehrerId = prefsNew.getInt("fahrl_nr", -1)
        val dbNew = DatabaseHelper.getInstance(this)
        val fahrlehrerNew: DatabaseHelper.FahrlehrerLocal? =
            if (savedFahrlehrerId >= 0) dbNew.getFahrlehrerLocalById(savedFahrlehrerId)
            else null

        // The version string is split into characters joined with dots. For example, "154" becomes
        // "1.5.4".
        fahrlehrerNew?.let {
            val version =
                Config.APP_VERSION_NR.toCharArray().joinToString(".")
            supportActionBar?.subtitle = "V$version, angemeldet ${it.vorname} ${it.nachname}"
        }

        // Rechte prüfen
        val RightsAdmin =
            listOf("inhaber", "admin").contains(fahrlehrerNew?.kategorie)
        // Editing students is allowed only when editFahrschueler is non-zero. A missing instructor
        // counts as 0, so the tile is created but disabled.
        val editSchuelerRight =
            (fahrlehrerNew?.editFahrschueler ?: 0) != 0

        // TorleliaId ermittlen
        val fahrschulid = prefsNew.getString("fahrschulid", "") ?: ""

        Config.log(android.util.Log.DEBUG, "canEditSchueler:", editSchuelerRight.toString())
        // Kachel-Liste
        if (fahrschulid.isEmpty()) {
            // Without a school id, no tiles are built at all, and the grid keeps whatever adapter
            // it had before.
            Log.e("Init", "Torlelia-ID konnte nicht aus den Preferences abgerufen werden.")
            return
        }

        // Each tile opens a server page through loadUrlWithCheck, so the host check, token
        // parameter and HEAD probe apply to all of them.
        val tiles = mutableListOf<HomeTile>().apply {
            add(
                HomeTile(
                    iconResId = R.drawable.icon_fahrt_tacho,
                    title = "Fahrstunde\nbeginnen",
                    onClick = { loadUrlWithCheck(Config.MAIN_DOMAIN_PATH + "app_schueler_auswahl.php") })
            )
            // This tile checks connectivity first. Its dialog gets an empty OK action, so the
            // activity stays open.
            add(
                HomeTile(
                    iconResId = R.drawable.icon_fahrschueler,
                    title = "Fahrschüler\nbearbeiten",
                    enabled = editSchuelerRight,
                    onClick = {
                        if (!Config.isInternetAvailable(this@MainActivity)) {
                            showNoNetworkDialog {}
                        } else {
                            loadUrlWithCheck(Config.MAIN_DOMAIN_PATH + "edit_schueler_tab.php")
                        }
                    }))

            // The instructor-admin tile is added only for the categories "inhaber" and "admin".
            // For any other or missing category, the list is one tile shorter.
            if (RightsAdmin) {
                add(
                    HomeTile(
                        iconResId = R.drawable.icon_fahrlehrer,
                        title = "Fahrlehrer\nbearbeiten",
                        onClick = { loadUrlWithCheck(Config.MAIN_ADMIN_PATH + "adm_fahrlehrer_tab.php") })
                )
            }
            add(
                HomeTile(
                    iconResId = R.drawable.icon_track_record,
                    title = "Ansagen, Aufgaben\naufnehmen",
                    onClick = { loadUrlWithCheck(Config.MAIN_DOMAIN_PATH + "app_record_ansage_aufgabe.php") })
            )
            add(
                HomeTile(
                    iconResId = R.drawable.icon_tracks,
                    title = "Ansagen, Aufgaben\nbearbeiten",
                    onClick = {
                        loadUrlWithCheck(Config.MAIN_ADMIN_PATH + "adm_show_alle_punkte_karte.php")
                    })
            )
            add(
                HomeTile(
                    iconResId = R.drawable.icon_testfahrt,
                    title = "Testfahrt\nbeginnen",
                    onClick = {
                        loadUrlWithCheck(Config.MAIN_DOMAIN_PATH + "app_schueler_auswahl.php?mode=testfahrt")
                    })
            )
        }

        // The grid has two columns, so six tiles form three rows and five tiles leave the last
        // cell empty.
        binding.rvHomeTiles.apply {
            layoutManager = GridLayoutManager(this@MainActivity, 2)
            adapter = HomeTileAdapter(tiles)
        }
    }

    private fun resetOnboarding() {
        // 1️⃣  Speicher löschen
        val prefs = getSharedPreferences("TorleliaToolPrefs", MODE_PRIVATE)
        prefs.edit().remove("fahrschulid").remove("myJWT").apply()

        // 2️⃣  InitActivity starten und Backstack löschen
        val intent = Intent(this, InitActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)

        // 3️⃣  kurz Feedback geben
        Toast.makeText(this, "Onboarding zurückgesetzt", Toast.LENGTH_SHORT).show()
    }

    /**
     * Looks up the avatar action view in the toolbar and writes the initials into it. The lookups
     * are typed non-null, so the options menu must already be inflated; initHomeMenu therefore
     * posts this call.
     */
    private fun updateAvatarInitials() {
        val action_view = binding.toolbar.findViewById<FrameLayout>(R.id.action_avatar)
        val tv = action_view.findViewById<TextView>(R.id.tvAvatar)
        val initialen = loadInitialenFromDb()
        tv.text = initialen
    }

    /** Liest die Initialen des angemeldeten Fahrlehrers aus der lokalen DB */
    private fun loadInitialenFromDb(): String {
        val prefs = getSharedPreferences("TorleliaToolPrefs", MODE_PRIVATE)
        // Without a stored instructor number, or without a matching DB row, the avatar text
        // becomes an empty string.
        val fahrlehrerId = prefs.getInt("fahrl_nr", -1)
        if (fahrlehrerId < 0) return ""               // Noch kein Login → keine Initialen

        val db = DatabaseHelper.getInstance(this)
        val f = db.getFahrlehrerLocalById(fahrlehrerId) ?: return ""

        val ini1 = f.vorname.firstOrNull()?.toString() ?: ""
        val ini2 = f.nachname.firstOrNull()?.toString() ?: ""
        // Each initial is the first character of the name, or empty if the name is empty. For
        // example, "anna" and "berg" give "AB", and Locale.ROOT keeps the uppercasing independent
        // of the device language.
        return (ini1 + ini2).uppercase(Locale.ROOT)
    }

    /**
     * The popup menu is anchored to the avatar view and offers only a logout entry. Any other item
     * id is reported as not handled.
     */
    private fun openProfile() {
        // 1) View, an dem der PopupMenu hängen soll
        val av = binding.toolbar.findViewById<View>(R.id.action_avatar)
        // 2) PopupMenu erzeugen
        val popup = PopupMenu(this, av)
        popup.inflate(R.menu.menu_avatar_dropdown)
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_logout -> {
                    performLogout(); true
                }
                else -> false
            }
        }
        popup.show()
    }

    /**
     * Only myJWT and loggedIn are removed. The refresh token, instructor number and school id stay
     * stored, and the login form reuses fahrschulid to fetch the instructor list.
     */
    private fun performLogout() {
        val prefs = getSharedPreferences("TorleliaToolPrefs", MODE_PRIVATE)
        prefs.edit()
            .remove("myJWT")
            .remove("loggedIn")
            .apply()
        showNativeLoginForm()
    }

    // ------------------------------------------------------------
// 2) Login‑Formular + Callback für fahrlehrerId
// ------------------------------------------------------------
    private fun isTokenExpired(token: String): Boolean {
        // Reads the exp claim from the JWT's middle part without checking the signature.
        return try {
            val parts = token.split(".")
            val payload =
                android.util.Base64.decode(parts[1], android.util.Base64.URL_SAFE or android.util.Base64.NO_PADDING)
            val json = JSONObject(String(payload, Charsets.UTF_8))
            val exp = json.getLong("exp")
            val now = System.currentTimeMillis() / 1000
            // The token counts as expired two hours before its real expiry. For example, with exp
            // = 100000, any now ≥ 92800 returns true.
            now >= exp - 3600 * 2  // Token gilt als abgelaufen, wenn weniger als 2 Std gültig
        } catch (e: Exception) {
            // A malformed token, a missing exp claim or undecodable Base64 all count as expired,
            // which sends the caller to the refresh or login path.
            true
        }
    }

    /**
     * Fetches the instructor list for the stored school, lets the user pick one, stores that
     * choice, and then starts LoginActivity through loginLauncher.
     */
    fun showNativeLoginForm() {
        if (!Config.isInternetAvailable(this)) {
            showNoNetworkDialog()
        } else {
            val url =
                Config.MAIN_DOMAIN_PATH + "backend_api/load_fahrlehrer_liste.php"

            val prefs = getSharedPreferences("TorleliaToolPrefs", MODE_PRIVATE)
            val jwt = prefs.getString("myJWT", "") ?: ""
            val fahrschulid = prefs.getString("fahrschulid", "") ?: ""
            // The current JWT and school id are sent as query parameters. After a logout, the JWT
            // part is empty.
            val urlWithParams = "$url?access_token=$jwt&fahrschulid=$fahrschulid"

            val request = Request.Builder()
                .url(urlWithParams)
                .get()
                .build()

            // A transport failure shows the no-network dialog with its default action, which
            // finishes the activity.
            httpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    runOnUiThread {
                        showNoNetworkDialog()
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        // A non-2xx status shows the status code and stops. The response is still
                        // closed by use.
                        if (!it.isSuccessful) {
                            runOnUiThread {
                                showServerErrorDialog("Server-Fehler ${it.code}")
                            }
                            return
                        }

                        // The body is read once as a string, and the whole response is logged.
                        val json = it.body!!.string()
                        Config.log(android.util.Log.DEBUG, "MainActivity", "Fahrlehrer-Response: $json")

                        try {
                            val obj = JSONObject(json)
                            // A JSON object with an "error" key is treated as a server message and
                            // shown to the user instead of the list.
                            if (obj.has("error")) {
                                val msg = obj.getString("error")
                                runOnUiThread { showServerErrorDialog(msg) }
                                return
                            }
                            val array = obj.getJSONArray("fahrlehrer")
                            val names = mutableListOf<String>()
                            // names and ids are filled in the same loop, so a dialog index maps
                            // directly to the matching id triple.
                            val ids = mutableListOf<Triple<Int, String, String>>() // Id, fahrschulid, user

                            for (i in 0 until array.length()) {
                                val fahrlehrer = array.getJSONObject(i)
                                val id = fahrlehrer.getInt("lfdnr")
                                val fSid = fahrlehrer.getString("fahrschulid")
                                val user = fahrlehrer.getString("user")
                                ids.add(Triple(id, fSid, user))
                                names.add(user)
                            }

                            runOnUiThread {
                                val adapter = ArrayAdapter(
                                    this@MainActivity,
                                    R.layout.dialog_fahrlehrer_item_simple,
                                    R.id.tvFahrlehrerName,
                                    names
                                )
                                // The picker cannot be dismissed without choosing. Each choice
                                // writes the instructor number, school id and user name before
                                // LoginActivity starts.
                                AlertDialog.Builder(this@MainActivity)
                                    .setTitle("Fahrlehrer wählen")
                                    .setAdapter(adapter) { _, which ->
                                        val (selectedId, fahrschulid, selectedUser) = ids[which]
                                        // These writes happen before the launch, because the login
                                        // result handler and startAppFlow read fahrl_nr and
                                        // fahrschulid from the same preferences.
                                        prefs.edit()
                                            .putInt("fahrl_nr", selectedId)
                                            .putString("fahrschulid", fahrschulid)
                                            .putString("selected_user", selectedUser)
                                            .apply()

                                        // Starte LoginActivity
                                        val intent = Intent(this@MainActivity, LoginActivity::class.java)
                                        // The result comes back in loginLauncher, which either
                                        // calls onLoginSuccess or reopens this form.
                                        loginLauncher.launch(intent)
                                    }
                                    .setCancelable(false)
                                    .show()
                            }
                        } catch (e: JSONException) {
                            // Parsing errors, such as a missing "fahrlehrer" array or missing
                            // fields, end in a generic invalid-response dialog.
                            Log.e("MainActivity", "JSON-Parsing-Fehler", e)
                            runOnUiThread { showServerErrorDialog("Ungültige Server-Antwort") }
                        }
                    }
                }
            })
        }
    }

    // ------------------------------------------------------------
// 3) Nach JWT: Folge‑Flow starten
// ------------------------------------------------------------
    private fun onLoginSuccess(jwt: String, refresh: String) {
        // Stores the session and starts the app flow. The instructor number comes from the token's
        // payload, not from the picker.
        getSharedPreferences("TorleliaToolPrefs", MODE_PRIVATE).apply {
            // 1) Token direkt extrahieren
            val fahrlehrerId = extractFahrlNrFromToken(jwt)

            // 2) Erst sichtbar loggedIn + Token speichern
            getSharedPreferences("TorleliaToolPrefs", MODE_PRIVATE)
                .edit()
                .putBoolean("loggedIn", true)
                .putString("myJWT", jwt)
                .putString("myREF", refresh)
                .putInt("fahrl_nr", fahrlehrerId)
                .apply()

            Config.log(android.util.Log.DEBUG, "Anmeldedaten", "FahrlNr gespeichert: $fahrlehrerId")

            // apply updates the in-memory preferences immediately. That is why startAppFlow,
            // registerDeviceAndSync and downloadStartUpTables already see the new myJWT and
            // fahrl_nr here.
            startAppFlow(jwt)
            // The home menu is built right away. downloadStartUpTables builds it again once all
            // six downloads have reported.
            runOnUiThread {
                initHomeMenu()   // baut die Kacheln & das restliche UI
                showHomeMenu()   // zeigt Grid, blendet WebView aus
            }
        }
    }

    /**
     * Start des App‑Flows nach erfolgreichem Login bzw. token‑refresh.
     * Zuerst Device‑Registrierung, anschließend Downloads.
     */
    internal fun startAppFlow(token: String) {
        // The overlay stays visible until checkDownloadsDone hides it.
        binding.progressOverlay.visibility = View.VISIBLE

        // Device registration and the downloads both start asynchronously and run in parallel.
        // Neither waits for the other.
        registerDeviceAndSync(token)

        // Nun Start‑Downloads
        downloadStartUpTables(token)

        // Tabellen jetzt erstmals initialisieren
        getSharedPreferences("TorleliaToolPrefs", MODE_PRIVATE).edit()
            .putBoolean("tablesInitialized", true).apply()
    }


    // ------------------------------------------------------------
    // Speichertest – gesamtes Prozess-Memory (PSS) anzeigen
    // ------------------------------------------------------------
    private fun logMemoryUsage(label: String) {
        // Reads the process's total PSS in kilobytes and shows it in MB, both in the log and in
        // the progress text.
        val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val pid = intArrayOf(Process.myPid())
        val mi = am.getProcessMemoryInfo(pid)[0]
        // Integer division truncates. For example, 153700 KB gives 150 MB.
        val pssMb = mi.totalPss / 1024                     // PSS aus Kilobyte → MB
        Config.log(android.util.Log.DEBUG, "MemoryUsage", "$label → $pssMb MB (PSS)")
        // This overwrites the percentage that updateProgressBar put into the same TextView.
        binding.progressText.text = "Speicher: $pssMb MB"
    }

    // ------------------------------------------------------------
// Willkommensdialog bei Erststart
// ------------------------------------------------------------
    fun showWelcomePermissionDialog(context: Context, onConfirmed: () -> Unit) {
        // Shows a non-cancelable dialog from a custom layout. The user must press its continue
        // button, which dismisses the dialog and then runs onConfirmed.
        val dialogView =
            LayoutInflater.from(context).inflate(R.layout.dialog_permission_welcome, null)

        val dialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .setCancelable(false)
            .create()

        // The dialog is dismissed before the callback runs, so system permission prompts started
        // by the callback are not covered by it.
        dialogView.findViewById<Button>(R.id.btn_continue).setOnClickListener {
            dialog.dismiss()
            onConfirmed()
        }

        dialog.show()
    }

    /**
     * Meldet dieses GERÄT beim Server an.
     * Erwartet, dass die Fahrlehrer‑ID bereits im SharedPreferences‑Store bekannt ist.
     */
    private fun registerDeviceAndSync(token: String) {
        /* 1) Fahrlehrer‑ID sicher aus den Preferences lesen */
        val prefs = getSharedPreferences("TorleliaToolPrefs", MODE_PRIVATE)
        // Registers this device with the server, using values that login has already stored. Zero
        // is the fallback, and the next check treats it as not logged in.
        val fahrlehrerId = prefs.getInt(
            "fahrl_nr",
            0
        ) // Fehlt dieser Wert, wurde das Login‑Script nicht ausgeführt
        if (fahrlehrerId == 0) {
            Log.e("Fahrlehrer", "Fahrlehrernr konnte nicht aus den Preferences abgerufen werden.")
            return
        }

        /* 2) Torlelia‑ID sicher aus den Preferences lesen (wird NICHT für Register benötigt) */
        val fid = prefs.getString("fahrschulid", "") ?: ""
        // Registration is skipped when the school id is missing, even though the registration call
        // itself does not use it.
        if (fid.isEmpty()) {
            Log.e("Init", "Torlelia-ID konnte nicht aus den Preferences abgerufen werden.")
            return
        }

        // The stored device_id is reused; it is created only on first use.
        val deviceId = getOrCreateDeviceId(this)

        /* 3) Sync‑Routine: Geräte‑Daten downloaden + danach registrieren */
        generateBezeich(
            this,
            token                      // << Access statt Refresh
        ) { bezeichnung ->

            Config.log(android.util.Log.DEBUG, "DeviceRegister", "SyncOnlineData.downloadFahrlehrerSingleData aufgerufen...")

            // Registration is chained after the device description and a fresh instructor
            // download. It is sent whether or not that download succeeded.
            SyncOnlineData.downloadFahrlehrerSingleData(
                this,
                token,                 // << Access statt Refresh
                fahrlehrerId
            ) { success, _ ->
                Config.log(
                    android.util.Log.DEBUG,
                    "DeviceRegister",
                    "Fahrlehrer-Daten geladen: $success, Gerät: $deviceId ($bezeichnung)"
                )
                SyncOnlineData.registerDeviceOnline(this, token, deviceId, bezeichnung)
            }
        }
    }

    /**
     * Returns the cached "device_id" preference. On first call it stores ANDROID_ID under that
     * key, so later calls never query Settings again.
     */
    private fun getOrCreateDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences("TorleliaToolPrefs", Context.MODE_PRIVATE)
        return prefs.getString("device_id", null) ?: getDeviceId(context).also {
            prefs.edit().putString("device_id", it).apply()
        }
    }

    /**
     * Liefert eine eindeutige Geräte‑ID ohne READ_PHONE_STATE‑Berechtigung.
     * Verwendet `ANDROID_ID` (Hex‑String) als stabile Kennung pro Gerät/Signatur‑Key.
     */

    private fun getDeviceId(context: Context): String =
        Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )

    /**
     * Screens in the LARGE or XLARGE size bucket count as tablets. Everything smaller is reported
     * as "Handy".
     */
    private fun isTablet(context: Context): Boolean =
        (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_LARGE

    /**
     * Ermittelt (asynchron) Hersteller, Typ, Modell & Betriebssystem-Version
     * und reicht das Ergebnis als menschenlesbare Bezeichnung an [callback] weiter.
     */
    private fun generateBezeich(
        context: Context,
        accessToken: String,
        callback: (String) -> Unit
    ) {
        // Only the first letter of the manufacturer is capitalised. For example, "maker" with a
        // trade name "X1" on a phone gives "Maker X1 (Handy) Android <release>". If no trade name
        // is found, the raw model id is used instead.
        val manufacturer = Build.MANUFACTURER.replaceFirstChar { it.uppercaseChar() }
        val modelId = Build.MODEL
        val androidVer = Build.VERSION.RELEASE
        val deviceType = if (isTablet(context)) "Tablet" else "Handy"

        SyncOnlineData.getGeraetHandelsname(
            context, accessToken, modelId
        ) { handelsname ->
            callback("$manufacturer ${handelsname ?: modelId} ($deviceType) Android $androidVer")
        }
    }


    /**
     * progressOverlay is assigned in onCreate and again in setupWebView, so these helpers work in
     * both start paths.
     */
    fun showProgressBar() {
        progressOverlay.visibility = View.VISIBLE
    }

    fun hideProgressBar() {
        progressOverlay.visibility = View.GONE
    }

    /**
     * Aktualisiert den Fortschrittsbalken und die Prozentanzeige des Ladeindikators.
     * @param progress 0‑100
     */
    fun updateProgressBar(progress: Int) {
        // Sets the bar and the "NN%" text together. Callers pass values from 0 to 100.
        progressBar.progress = progress
        progressText.text = "$progress%"
    }

    // ------------------------------------------------------------
    // Startup‑Download Haupttabellen + PostStapel
    // ------------------------------------------------------------
    private fun downloadStartUpTables(token: String) {
        // Starts six independent downloads and counts their completions. The grid is built only
        // when all six have reported, and a restart dialog is shown if any failed.
        val context = this
        // Netzwerkcheck
        if (!Config.isInternetAvailable(context)) {
            showNoNetworkDialog()
            return
        }
        showProgressBar();
        updateProgressBar(2)

        // The device description is computed again here only to be stored as "geraete_bezeich". No
        // download waits for it.
        generateBezeich(context, token) { bezeichnung ->
            getSharedPreferences("TorleliaToolPrefs", MODE_PRIVATE)
                .edit()
                .putString("geraete_bezeich", bezeichnung)
                .apply()
        }


        //
        // Gesamt: 6 Downloads (inkl. AusbDiagramm)
        //
        var pending = 6
        // pending starts at the number of callbacks below that call checkDownloadsDone. Adding or
        // removing a download means changing this count.
        var anyFailed = false

        // Every call comes from inside runOnUiThread, so pending and anyFailed are only changed on
        // the main thread. For example, if five downloads succeed and one fails, the last call
        // sees pending 0 with anyFailed true and shows the restart dialog.
        fun checkDownloadsDone() {
            pending--
            if (pending <= 0) {
                hideProgressBar()
                if (anyFailed) {
                    Config.log(
                        android.util.Log.DEBUG,
                        "StartUp",
                        "Mindestens ein Start-Download ist fehlgeschlagen – App wird neu gestartet."
                    )
                    // Restart clears the task and starts InitActivity again. Quit removes the
                    // task.
                    AlertDialog.Builder(this)
                        .setTitle("Startdaten unvollständig")
                        .setMessage("Einige Startdaten konnten nicht geladen werden. Die App wird neu gestartet.")
                        .setCancelable(false)
                        .setPositiveButton("Neu starten") { _, _ -> restartAppNow() }
                        .setNegativeButton("App beenden") { _, _ -> closeAppNow() }
                        .show()
                } else {
                    initHomeMenu()
                    showHomeMenu()
                }
            }
        }

        val prefs = getSharedPreferences("TorleliaToolPrefs", MODE_PRIVATE)
        // Lade Fahrlehrer-Daten
        val fid = prefs.getInt("fahrl_nr", 0)
        // Prüfen, ob wir die ID bereits in den Preferences haben
        val savedTorleliaId = prefs.getString("fahrschulid", "")
        // A missing school id returns before any download starts. checkDownloadsDone is then never
        // reached.
        if (savedTorleliaId.isNullOrEmpty()) {
            Log.e("Init", "Torlelia-ID konnte nicht aus den Preferences abgerufen werden.")
            return
        }
        // When fahrl_nr is 0 or less, this branch still calls checkDownloadsDone, so the count can
        // reach zero. It shows a dialog but does not set anyFailed.
        if (fid > 0) {
            SyncOnlineData.downloadFahrlehrerSingleData(context, token, fid) { success, obj ->
                runOnUiThread {
                    updateProgressBar(5)
                    if (success && obj != null) {
                        // 1) Torlelia‑ID extrahieren und in Preferences speichern
                        val newFid = obj.optString("fahrschulid", "")
                        // The school id from the server overwrites the stored one, even when it is
                        // empty.
                        prefs.edit()
                            .putString("fahrschulid", newFid)
                            .apply()
                        updateAvatarInitials()
                        Config.log(android.util.Log.DEBUG, "synch", "Fahrlehrer-Daten synchronisiert. Fahrschulid: $newFid")
                    } else {
                        anyFailed = true
                        Config.log(
                            android.util.Log.DEBUG,
                            "StartUp",
                            "Fahrlehrer-Daten konnten nicht geladen werden."
                        )
                        Toast.makeText(
                            this,
                            "Fahrlehrer-Daten konnten nicht geladen werden.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    checkDownloadsDone()
                }
            }
        } else {
            runOnUiThread {
                if (!Config.isInternetAvailable(this@MainActivity)) {
                    showNoNetworkDialog()
                } else {
                    showServerErrorDialog("Fahrlehrer-Id konnte nicht ermittelt werden.")
                }
                checkDownloadsDone()
            }
        }


        // Ansagepunkte
        SyncOnlineData.syncAnsagepunkteData(context, token) { ok, cnt ->
            runOnUiThread {
                // Each callback sets its own fixed step value, so the bar shows whichever download
                // finished last. For example, it can move from 90 back to 80.
                updateProgressBar(20)
                if (ok) Config.log(android.util.Log.DEBUG, "Tabellen Init", "Ansagepunkte ok: $cnt Datensätze")
                else {
                    anyFailed = true
                    Config.log(
                        android.util.Log.DEBUG,
                        "StartUp",
                        "Ansagepunkte konnten nicht geladen werden."
                    )
                    Toast.makeText(
                        this,
                        "Ansagepunkte konnten nicht geladen werden.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                checkDownloadsDone()
            }
        }

        // Aufgaben
        SyncOnlineData.syncAufgabenData(context, token) { ok, cnt ->
            runOnUiThread {
                updateProgressBar(40)
                if (ok) Config.log(android.util.Log.DEBUG, "Tabellen Init", "Aufgaben ok: $cnt Datensätze")
                else {
                    anyFailed = true
                    Config.log(
                        android.util.Log.DEBUG,
                        "StartUp",
                        "Aufgaben konnten nicht geladen werden."
                    )
                    Toast.makeText(
                        this,
                        "Aufgaben konnten nicht geladen werden.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                checkDownloadsDone()
            }
        }

        // -------------------------------------------------
        // 3) Schüler-Daten  🡒 jetzt 90 %
        SyncOnlineData.downloadSchuelerData(context, token) { ok ->
            runOnUiThread {
                updateProgressBar(90)
                if (ok) Config.log(android.util.Log.DEBUG, "Tabellen Init", "Schülerdaten ok.")
                else {
                    anyFailed = true
                    Config.log(
                        android.util.Log.DEBUG,
                        "StartUp",
                        "Schülerdaten konnten nicht geladen werden."
                    )
                    Toast.makeText(
                        this,
                        "Schülerdaten konnten nicht geladen werden.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                checkDownloadsDone()
            }
        }

        // 4) PostStapel nachziehen →   80 %
        SyncOnlineData.downloadPostStapelData(context, token) { ok, cnt ->
            runOnUiThread {
                updateProgressBar(80)
                if (ok) Config.log(android.util.Log.DEBUG, "Tabellen Init", "PostStapel ok: $cnt Datensätze")
                else {
                    anyFailed = true
                    Config.log(
                        android.util.Log.DEBUG,
                        "StartUp",
                        "PostStapelData konnten nicht synchronisiert werden."
                    )
                    Toast.makeText(
                        this,
                        "PostStapel konnten nicht synchronisiert werden.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                checkDownloadsDone()
            }
        }

        // 5) AusbDiagramm ziehen    100 %
        SyncOnlineData.downloadAusbDiagrammData(context, token) { ok ->
            runOnUiThread {
                updateProgressBar(100)
                if (ok) Config.log(android.util.Log.DEBUG, "Tabellen Init", "AusbDiagramm ok.")
                else {
                    anyFailed = true
                    Config.log(
                        android.util.Log.DEBUG,
                        "StartUp",
                        "AusbDiagramm konnten nicht geladen werden."
                    )
                    Toast.makeText(
                        this,
                        "AusbDiagramm konnten nicht geladen werden.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                checkDownloadsDone()
            }
        }
    }

    // ------------------------------------------------------------------
    // Session validieren → ggf. refreshen, sonst Login
    // ------------------------------------------------------------------
    /**
     * Prüft die Ablaufzeit des JWT.
     * • Noch gültig → true
     * • Abgelaufen → Refresh versuchen; bei Erfolg App‑Flow starten und true
     * • Refresh fehlgeschlagen → zurück zum Login, false
     */
    internal suspend fun ensureValidSession(token: String): Boolean {
        // Returns true if the token is still valid. Otherwise it tries a refresh, and on success
        // starts the app flow with the new token. If that fails too, it clears the session and
        // shows the login form.
        Config.log(android.util.Log.DEBUG, "RefreshDebug", "ensureValidSession() start")

        val shared = getSharedPreferences("TorleliaToolPrefs", MODE_PRIVATE)

        // JWT dekodieren und Ablaufzeit loggen
        try {
            // This block only logs exp and the current time. Parsing errors are logged and do not
            // change the result.
            val parts = token.split(".")
            val payload =
                android.util.Base64.decode(parts[1], android.util.Base64.URL_SAFE or android.util.Base64.NO_PADDING)
            val json = org.json.JSONObject(String(payload, Charsets.UTF_8))
            val exp = json.getLong("exp")
            val now = System.currentTimeMillis() / 1000
            Config.log(
                android.util.Log.DEBUG,
                "RefreshDebug",
                "JWT Ablaufzeit (exp): $exp (${Date(exp * 1000)}) | now: $now (${
                    Date(now * 1000)
                })"
            )
        } catch (e: Exception) {
            Config.log(android.util.Log.DEBUG, "RefreshDebug", "Fehler beim Parsing des Tokens: ${e.message}")
        }

        val expired = isTokenExpired(token)
        Config.log(android.util.Log.DEBUG, "RefreshDebug", "isTokenExpired returned: $expired")

        // isTokenExpired includes the two-hour margin, so a token with less than two hours left is
        // refreshed early.
        if (!expired) {
            return true
        }

        // refreshJwt has stored the new access token in myJWT before returning true, so it can be
        // read back here.
        if (refreshJwt()) {
            val newToken = shared.getString("myJWT", "")!!
            startAppFlow(newToken)
            return true
        }

        // The session keys are removed and the UI changes are made on the main thread. The refresh
        // token stays stored.
        withContext(Dispatchers.Main) {
            shared.edit().remove("myJWT").remove("loggedIn").apply()
            binding.progressOverlay.visibility = View.GONE
            showNativeLoginForm()
        }
        return false
    }

    // --------------------------------------------------------------
    // 3) GPS‑Hilfen
    // --------------------------------------------------------------

    private fun hasLocationPermissions(): Boolean {
        // Standortberechtigungen (ab Q inkl. Hintergrund)
        val fgGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Q and later, only fine plus background location counts as granted. Foreground
            // permission alone returns false, which blocks all recording starts.
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        }

        return fgGranted
    }

    /**
     * Each GPS method sends an "action" extra to GPSForegroundService. Starting actions use
     * startForegroundService, which needs API 26, hence the annotation.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun startGPSService() {
        // Standort‑Zugriff prüfen (ACCESS_FINE_LOCATION + ACCESS_BACKGROUND_LOCATION)
        if (!hasLocationPermissions()) {
            Toast.makeText(
                this,
                "Bitte erteile die Standort-Berechtigung (\"immer zulassen\"), bevor du die Aufzeichnung startest!",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        // Start the service in foreground mode to insure it remains alive
        val intent = Intent(this, GPSForegroundService::class.java).apply {
            putExtra("action", "START_SERVICE")
        }
        // The service is started in the foreground, so it must call startForeground itself within
        // the platform's time limit.
        startForegroundService(intent)
    }



    /**
     * Stopping uses a plain startService carrying the STOP_SERVICE action. The service is expected
     * to end itself.
     */
    fun stopGPSService() {
        val intent = Intent(this, GPSForegroundService::class.java).apply {
            putExtra("action", "STOP_SERVICE")
        }
        startService(intent)
    }

    /**
     * Uses the same permission gate as startGPSService but sends BEGIN_FAHRSTUNDE.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun beginFahrstunde() {
        // Standort‑Zugriff prüfen (ACCESS_FINE_LOCATION + ACCESS_BACKGROUND_LOCATION)
        if (!hasLocationPermissions()) {
            Toast.makeText(
                this,
                "Bitte erteile die Standort-Berechtigung (\"immer zulassen\"), bevor du die Aufzeichnung startest!",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        // Start the service in foreground mode to insure it remains alive
        val intent = Intent(this, GPSForegroundService::class.java).apply {
            putExtra("action", "BEGIN_FAHRSTUNDE")
        }
        startForegroundService(intent)

    }

    /**
     * The toast is shown right after the intent is sent, without waiting for the service.
     */
    fun stopFahrstunde() {
        val ctx = this
        val intent = Intent(ctx, GPSForegroundService::class.java).apply {
            putExtra("action", "STOP_FAHRSTUNDE")
        }
        ctx.startService(intent)

        Toast.makeText(ctx, "Fahrstunde beendet", Toast.LENGTH_SHORT).show()

    }

    /**
     * Sends the clicked coordinates and task text to the service. Without location permission,
     * only a toast is shown.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun startNewAufgabepunkt(
        klickLat: Double,
        klickLon: Double,
        aufgabentext: String,
    ) {
        if (!hasLocationPermissions()) {
            Toast.makeText(this, "Standort-Berechtigung fehlt", Toast.LENGTH_LONG).show()
            return
        }
        val intent = Intent(this, GPSForegroundService::class.java).apply {
            putExtra("action", "START_NEW_AUFGABEPUNKT")
            putExtra("klickLat", klickLat)
            putExtra("klickLon", klickLon)
            putExtra("aufgabentxt", aufgabentext)
        }
        startForegroundService(intent)
    }

    /**
     * Confirm and cancel carry only the action and the text. The service pairs them with the point
     * started by startNewAufgabepunkt.
     */
    fun confirmNewAufgabepunkt(aufgabentext: String) {
        val intent = Intent(this, GPSForegroundService::class.java).apply {
            putExtra("action", "CONFIRM_AUFGABEPUNKT")
            putExtra("aufgabentxt", aufgabentext)
        }
        Config.log(android.util.Log.DEBUG, "aufgabe activity", "confirmNewAufgabepunkt: $aufgabentext")
        startForegroundService(intent)
    }

    fun cancelNewAufgabepunkt() {
        val intent = Intent(this, GPSForegroundService::class.java).apply {
            putExtra("action", "CANCEL_NEW_AUFGABEPUNKT")
        }
        startForegroundService(intent)
    }


    /**
     * Like startNewAufgabepunkt, but also passes the direction value "richtg" along with the
     * announcement text.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun startNewAnsagepunkt(
        klickLat: Double,
        klickLon: Double,
        richtg: Double,
        ansagetxt: String,
    ) {
        if (!hasLocationPermissions()) {
            Toast.makeText(this, "Standort‑Berechtigung fehlt", Toast.LENGTH_LONG).show()
            return
        }
        val intent = Intent(this, GPSForegroundService::class.java).apply {
            putExtra("action", "START_NEW_ANSAGEPUNKT")
            putExtra("klickLat", klickLat)
            putExtra("klickLon", klickLon)
            putExtra("richtg", richtg)
            putExtra("ansagetxt", ansagetxt)
        }
        startForegroundService(intent)
    }

    fun confirmNewAnsagepunkt(ansagetxt: String) {
        val intent = Intent(this, GPSForegroundService::class.java).apply {
            putExtra("action", "CONFIRM_ANSAGEPUNKT")
            putExtra("ansagetxt", ansagetxt)
        }
        Config.log(android.util.Log.DEBUG, "ansage activity", "confirmNewAnsagepunkt: $ansagetxt")
        startForegroundService(intent)
    }

    fun cancelNewAnsagepunkt() {
        val intent = Intent(this, GPSForegroundService::class.java).apply {
            putExtra("action", "CANCEL_ANSAGEPUNKT")
        }
        startForegroundService(intent)
    }

    /**
     * Starts a track recording after the same permission gate as the lesson start.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun beginRecording() {
        // Standort‑Zugriff prüfen
        if (!hasLocationPermissions()) {
            Toast.makeText(
                this,
                "Bitte erteile die Standort-Berechtigung (\"immer zulassen\"), bevor du die Aufzeichnung startest!",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        val ctx = this
        val intent = Intent(ctx, GPSForegroundService::class.java).apply {
            putExtra("action", "BEGIN_RECORDING")
        }

        // Track tables are cleared before the service starts, so a new recording never mixes with
        // earlier points.
        DatabaseHelper.getInstance(ctx).clearTrackInfoAndPoints()
        ctx.startForegroundService(intent)
    }

    /**
     * Stops the recording, then either uploads the track or discards it.
     */
    fun stopRecording(saveTrack: Boolean) {
        val ctx = this
        val intent = Intent(ctx, GPSForegroundService::class.java).apply {
            putExtra("action", "STOP_RECORDING")
        }
        ctx.startService(intent)

        if (saveTrack) {
            // JSON aus DB ziehen
            val prefs = getSharedPreferences("TorleliaToolPrefs", MODE_PRIVATE)
            val jwt = prefs.getString("myJWT", "") ?: ""

            // The JSON is built from the local track tables. null means no track data was found,
            // and the tables are left as they are.
            val trackJson = SyncOnlineData.buildTrackJson(ctx, jwt)
            if (trackJson == null) {
                Toast.makeText(ctx, "Keine Track-Daten gefunden!", Toast.LENGTH_SHORT).show()
                return
            }

            Toast.makeText(ctx, "Track hochladen...", Toast.LENGTH_SHORT).show()
            SyncOnlineData.uploadNewTrack(ctx, jwt, trackJson) { success, msg ->
                runOnUiThread {
                    if (success) {
                        Toast.makeText(this, "Track erfolgreich hochgeladen!", Toast.LENGTH_SHORT)
                            .show()
                        // Track data is deleted only after a successful upload. On failure, it
                        // stays for another attempt.
                        DatabaseHelper.getInstance(this).clearTrackInfoAndPoints()
                    } else {
                        Config.log(android.util.Log.DEBUG, "synconlinedata-MainActivity", "fehler beim upload: $msg")
                        Toast.makeText(this, "Fehler beim Upload: $msg", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        } else {
            // Keine JSON, keine Upload => verwerfen
            DatabaseHelper.getInstance(ctx).clearTrackInfoAndPoints()
            Toast.makeText(ctx, "Track-Daten verworfen", Toast.LENGTH_SHORT).show()
        }
    }

    // --------------------------------------------------------------
    // 2) Token-Extraktion
    // --------------------------------------------------------------

    private fun extractFahrlNrFromToken(token: String): Int {
        // The token must have exactly three dot-separated parts. Otherwise this throws
        // IllegalArgumentException; a missing "data" object or "lfdnr" field throws JSONException.
        val parts = token.split(".")
        if (parts.size != 3) throw IllegalArgumentException("Ungültiges Tokenformat")
        val payloadJson = String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP), Charsets.UTF_8)
        val payloadObj = JSONObject(payloadJson)
        // Element 'data' enthält u.a. lfdnr
        val data = payloadObj.getJSONObject("data")
        // The instructor number is the data.lfdnr claim of the JWT payload.
        return data.getInt("lfdnr")
    }

    /**
     * Checks audio, fine location and coarse location. Background location is not included, so
     * this can return true while hasLocationPermissions returns false.
     */
    private fun arePermissionsGranted(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Überprüft die RECORD_AUDIO-Berechtigung und fordert diese bei Bedarf an.
     */
    internal fun checkAudioPermissions() {
        // Requests RECORD_AUDIO if missing. Otherwise it shows a toast, because this is the last
        // step of the permission chain.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {

            // Fordert die RECORD_AUDIO-Berechtigung an
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.RECORD_AUDIO),
                RECORD_AUDIO_PERMISSION_REQUEST_CODE
            )
        } else {
            Toast.makeText(this, "Audio-Berechtigung bereits erteilt", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Überprüft die ACCESS_FINE_LOCATION- und ACCESS_BACKGROUND_LOCATION-Berechtigungen
     * und fordert diese bei Bedarf an.
     */
    internal fun checkLocationPermissions() {
        // 1. Überprüfung der Berechtigung für den Vordergrund (FINE_LOCATION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Q and later, foreground and background location are asked in separate requests.
            // Background location is requested only once fine location is granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ),
                    FOREGROUND_LOCATION_PERMISSION_REQUEST_CODE
                )
            } else if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Diese Anfrage erfolgt nach der FINE_LOCATION-Berechtigung
                // Dies ist notwendig, um im Hintergrund auf den Standort zugreifen zu können.
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                    BACKGROUND_LOCATION_PERMISSION_REQUEST_CODE
                )
            } else {
                // Once both location permissions are present, the chain moves on to audio.
                checkAudioPermissions()
            }
        } else {
// Für Android-Versionen kleiner als Q (29) ist ACCESS_FINE_LOCATION ausreichend,
// da ACCESS_BACKGROUND_LOCATION erst ab Q eingeführt wurde.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ),
                    FOREGROUND_LOCATION_PERMISSION_REQUEST_CODE
                )
            } else {
                checkAudioPermissions()
            }
        }
    }

    /**
     * Continues the chain: a foreground grant leads to the background request or the audio check,
     * and the background result leads to the audio check.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // 1. Ergebnis der Vordergrund-Berechtigungsanfrage (FINE_LOCATION)
        if (requestCode == FOREGROUND_LOCATION_PERMISSION_REQUEST_CODE) {
            // Only the first result is checked, which is ACCESS_FINE_LOCATION in the foreground
            // request array.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Fordere jetzt die Hintergrundberechtigung an (nur für Android Q+)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                        BACKGROUND_LOCATION_PERMISSION_REQUEST_CODE
                    )
                } else {
                    checkAudioPermissions()
                }
            } else {
                Toast.makeText(
                    this,
                    "Die App benötigt Standortzugriff, um zu funktionieren.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        // 2. Ergebnis der Hintergrund-Berechtigungsanfrage (ACCESS_BACKGROUND_LOCATION)
        else if (requestCode == BACKGROUND_LOCATION_PERMISSION_REQUEST_CODE) {
            // An empty result array, such as from a cancelled prompt, falls into the else branch
            // and continues with the audio check.
            if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(
                    this,
                    "Die Hintergrundstandort-Berechtigung wurde nicht erteilt. Die Protokollfunktion kann beeinträchtigt sein.",
                    Toast.LENGTH_LONG
                ).show()
            } else {
                checkAudioPermissions()
            }
        } else if (requestCode == RECORD_AUDIO_PERMISSION_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Audio-Berechtigung erteilt", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(
                    this,
                    "Die Audioaufnahme benötigt die Berechtigung.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }


    //Erzeugt einen SpeechRecognizer-Intent und startet ihn
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    fun startVoiceRecognition() {
        // Free-form model with a prompt. The result comes back in speechLauncher.
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
            )
            putExtra(RecognizerIntent.EXTRA_PROMPT, "Sprich jetzt…")
        }
        speechLauncher.launch(intent)
    }


    /**
     * Registers the four local receivers and asks the page, through the AndroidInterface bridge,
     * to reload announcement data and, if known, task data.
     */
    override fun onResume() {
        super.onResume()

        Config.log(android.util.Log.DEBUG, "onResume:", isInFahrstundePage.toString())

        val ctx = this
        LocalBroadcastManager.getInstance(ctx).registerReceiver(
            locationReceiver,
            IntentFilter("GPS_LOCATION_UPDATE")
        )

        LocalBroadcastManager.getInstance(ctx).registerReceiver(
            updateAufgabenReceiver,
            IntentFilter("com.example.ACTION_UPDATE_AUFGABEN")
        )

        LocalBroadcastManager.getInstance(ctx).registerReceiver(
            refreshAnsagepunkteReceiver,
            IntentFilter("com.example.ACTION_REFRESH_ANSAGEPUNKTE")
        )

        LocalBroadcastManager.getInstance(this).registerReceiver(
            finishPostBufferReceiver,
            IntentFilter("com.example.ACTION_FINISH_POST_BUFFER")
        )

        // The call is posted so it runs after the view's pending work on its thread. The page
        // calls the bridge itself, so the data flows through WebAppInterface.
        myWebView.post {
            myWebView.evaluateJavascript(
                "AndroidInterface.getAnsagepunkteData()",
                null
            )
        }

        // Task data is requested only for a stored student number greater than 0. -1 is the
        // fallback when none is stored.
        val maybeNr = getSharedPreferences("TorleliaToolPrefs", MODE_PRIVATE)
            .getLong("schuelernr", -1L)

        if (maybeNr > 0) {
            myWebView.post {
                myWebView.evaluateJavascript(
                    "AndroidInterface.getAufgabenData('$maybeNr')",
                    null
                )
            }
        }

    }

    /**
     * Every receiver registered in onResume is unregistered here, so broadcasts are not delivered
     * while the activity is paused.
     */
    override fun onPause() {
        val ctx = this
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(locationReceiver)
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(updateAufgabenReceiver)
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(refreshAnsagepunkteReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishPostBufferReceiver)

        super.onPause()
    }

    /**
     * Runs on the IO dispatcher and posts the refresh token and school id as a form. On success,
     * it stores the new tokens and returns true.
     */
    private suspend fun refreshJwt(): Boolean = withContext(Dispatchers.IO) {
        // Logge sofort, dass die Methode aufgerufen wurde
        Config.log(android.util.Log.DEBUG, "RefreshDebug", "refreshJwt() wurde aufgerufen!")

        val prefs = getSharedPreferences("TorleliaToolPrefs", MODE_PRIVATE)

        // A blank refresh token ends the refresh at once, without a network call.
        val refresh = prefs.getString("myREF", "") ?: return@withContext false
        if (refresh.isBlank()) {
            Config.log(android.util.Log.DEBUG, "RefreshDebug", "Abbruch: refresh_token fehlt.")
            return@withContext false
        }
        val fid = prefs.getString("fahrschulid", "") ?: ""

        val formBody = FormBody.Builder()
            .add("refresh_token", refresh)
            .add("fahrschulid", fid)
            .build()

        val req = Request.Builder()
            .url(Config.MAIN_DOMAIN_PATH + "backend_api/fahrlehrer_login_refresh.php")
            .addHeader("Accept", "application/json")
            .addHeader("Content-Type", "application/x-www-form-urlencoded")
            .post(formBody)
            .build()

        // A dedicated client caps the whole call at 20 seconds, so the coroutine in onCreate
        // cannot hang without limit.
        val client = OkHttpClient.Builder()
            .callTimeout(Duration.ofSeconds(20))
            .connectTimeout(Duration.ofSeconds(15))
            .readTimeout(Duration.ofSeconds(20))
            .writeTimeout(Duration.ofSeconds(20))
            .build()

        try {
            // The call runs synchronously, which is allowed because this block runs on
            // Dispatchers.IO. use closes the response on every return.
            client.newCall(req).execute().use { resp ->
                val code = resp.code
                val txt = resp.body?.string()?.trim().orEmpty()
                if (!resp.isSuccessful) {
                    Config.log(android.util.Log.DEBUG, "RefreshDebug", "HTTP-Fehler beim Refresh: $code, Body: ${txt.take(200)}")
                    return@use false
                }
                // Any body that does not start with "{" is treated as a failure. This catches HTML
                // error pages without attempting to parse them.
                if (!txt.startsWith("{")) {
                    Config.log(android.util.Log.DEBUG, "RefreshDebug", "Kein JSON vom Server. Erste 200 Zeichen: ${txt.take(200)}")
                    return@use false
                }
                val json = try {
                    JSONObject(txt)
                } catch (e: JSONException) {
                    Config.log(android.util.Log.DEBUG, "RefreshDebug", "JSON-Parsing-Fehler: ${e.message}. Raw(200): ${txt.take(200)}")
                    return@use false
                }
                Config.log(
                    android.util.Log.DEBUG,
                    "RefreshRawJson",
                    "Antwort vom Server erhalten (success=${json.optBoolean("success", false)})"
                )
                // The body must contain success:true and a non-blank "jwt". Any other outcome
                // returns false.
                if (!json.optBoolean("success", false)) {
                    val msg = json.optString("message", "Unbekannter Fehler")
                    Config.log(android.util.Log.DEBUG, "RefreshDebug", "Refresh fehlgeschlagen (Server): $msg")
                    return@use false
                }
                val newAccess = json.optString("jwt", "")
                if (newAccess.isBlank()) {
                    Config.log(android.util.Log.DEBUG, "RefreshDebug", "Antwort ohne jwt erhalten.")
                    return@use false
                }
                // ggf. neuer refresh_token + Ablaufzeit
                val newRefresh = json.optString("refresh_token", "")
                val refreshExpires = json.optString("refresh_expires_at", "")
                // The refresh token and its expiry are replaced only when the server sends them.
                // Otherwise the old values stay.
                prefs.edit().apply {
                    putString("myJWT", newAccess)
                    if (newRefresh.isNotEmpty()) putString("myREF", newRefresh)
                    if (refreshExpires.isNotEmpty()) putString("refresh_expires_at", refreshExpires)
                }.apply()
                Config.log(android.util.Log.DEBUG, "RefreshDebug", "Refresh erfolgreich. Neues JWT gespeichert.")
                true
            }
        } catch (e: IOException) {
            // Network errors and unexpected exceptions both make the refresh return false, which
            // leads to the login form.
            Config.log(android.util.Log.DEBUG, "RefreshDebug", "IO-Exception beim Refresh: ${e.message}")
            false
        } catch (e: Exception) {
            Config.log(android.util.Log.DEBUG, "RefreshDebug", "Unerwartete Exception beim Refresh: ${e.message}")
            false
        }
    }


    /**
     * Setzt den Text der Toolbar‑Subtitle.
     */
    fun setToolbarSubtitle(text: String?) {
        // Wrapped in runOnUiThread, so bridge or background callers can set the subtitle directly.
        runOnUiThread {
            supportActionBar?.subtitle = text
        }
    }

    fun setSubtitleToSchueler(name: String) {
        setToolbarSubtitle("Schüler:in: $name")
    }

    // ------------------------------------------------------------
// Fahrlehrer‑Daten erneut aus DB & Preferences holen und Subtitle setzen
// ------------------------------------------------------------
    fun restoreSubtitleToFahrlehrer() {
        // Rebuilds the default subtitle, with version and instructor name, after a student's name
        // was shown.
        val prefs = getSharedPreferences("TorleliaToolPrefs", MODE_PRIVATE)
        val savedId = prefs.getInt("fahrl_nr", -1)
        val db = DatabaseHelper.getInstance(this)
        val f = if (savedId >= 0) db.getFahrlehrerLocalById(savedId) else null

        val version = Config.APP_VERSION_NR.toCharArray()
            .joinToString(".")  // Gibt „1.5.4“ für “154”

        val vorname = f?.vorname?.takeIf { it.isNotBlank() }
        val nachname = f?.nachname?.takeIf { it.isNotBlank() }
        // Blank name parts are dropped. If nothing is left, the name chosen in the picker
        // ("selected_user") is used instead.
        var userLabel = listOfNotNull(vorname, nachname).joinToString(" ")

        if (userLabel.isBlank()) {
            userLabel = prefs.getString("selected_user", "") ?: ""
        }

        setToolbarSubtitle("V$version, angemeldet $userLabel")

        Config.log(android.util.Log.DEBUG, "Toolbar", "Subtitle auf Fahrlehrer zurückgesetzt")
    }

    // ------------------------------------------------------------
// Erzeuge/konfiguriere WebView
// ------------------------------------------------------------
    private fun setupWebView() {
        // Assigns the view fields again from binding, so the INIT_URL path, which calls only this
        // method, has them too.
        progressOverlay = binding.progressOverlay
        progressBar = binding.progressBar
        progressText = binding.progressText
        errorContainer = binding.errorContainer
        myWebView = binding.contentMain.webView
        // Cache and history are cleared at each setup. With LOAD_NO_CACHE, every page is fetched
        // from the network.
        myWebView.clearCache(true)
        myWebView.clearHistory()

        WebView.setWebContentsDebuggingEnabled(false)

        myWebView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null)

        val ws = myWebView.settings
        ws.javaScriptEnabled = true
        ws.cacheMode = android.webkit.WebSettings.LOAD_NO_CACHE
        ws.domStorageEnabled = true
        ws.databaseEnabled = true
        ws.allowFileAccess = true
        ws.allowContentAccess = true
        ws.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
        ws.allowUniversalAccessFromFileURLs = true

        // The bridge is exposed under "AndroidInterface", the name that onResume and the pages
        // call.
        myWebView.addJavascriptInterface(
            WebAppInterface(this, myWebView), "AndroidInterface"
        )

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(myWebView, true)

        // Links to foreign hosts open outside the app. Own-host links stay in the WebView, and the
        // overlay and error view follow the main-frame load state.
        myWebView.webViewClient = object : WebViewClient() {
            @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val url = request.url.toString()
                Config.log(android.util.Log.DEBUG, "Webview shouldOverrideUrlLoading:", url.substringBefore("?"))

                // Links off the app's server open outside the app, away from the bridge and the app's cookies
                if (!isAppServerUrl(url)) {
                    // Foreign links go to an external app via ACTION_VIEW, so they never reach the
                    // bridge or this WebView's cookies.
                    startActivity(Intent(Intent.ACTION_VIEW, request.url))
                    return true
                }

                // App-Einstieg mit JWT → erlauben
                if (url.contains("app_start.php") && url.contains("access_token=")) {
                    // Start URLs that carry a token are loaded explicitly and the default handling
                    // is skipped.
                    view.loadUrl(url)
                    return true
                }

                // Alles andere auf dem eigenen Host lädt die WebView selbst
                return false
            }

            // Each new page hides the WebView behind the overlay until its first frame is
            // committed.
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                progressOverlay.visibility = View.VISIBLE
                myWebView.visibility = View.GONE
                errorContainer.visibility = View.GONE
            }

            // onPageCommitVisible fires once the new page can be drawn, before onPageFinished, so
            // content appears as early as possible.
            override fun onPageCommitVisible(view: WebView, url: String) {
                super.onPageCommitVisible(view, url)
                progressOverlay.visibility = View.GONE
                myWebView.visibility = View.VISIBLE
            }

            @RequiresApi(Build.VERSION_CODES.M)
            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                errorResponse: WebResourceResponse
            ) {
                // Only main-frame failures replace the page with the error box. Failing
                // subresources are passed to the default handling.
                if (request.isForMainFrame) {
                    view.stopLoading()
                    progressOverlay.visibility = View.GONE
                    errorContainer.visibility = View.VISIBLE
                } else {
                    super.onReceivedHttpError(view, request, errorResponse)
                }
            }

            @RequiresApi(Build.VERSION_CODES.M)
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                if (request.isForMainFrame) {
                    view.stopLoading()
                    progressOverlay.visibility = View.GONE
                    errorContainer.visibility = View.VISIBLE
                } else {
                    super.onReceivedError(view, request, error)
                }
            }

            override fun onReceivedError(
                view: WebView,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                // This is the older overload. It applies only to this WebView and shows the same
                // error state.
                if (view == myWebView) {
                    view.stopLoading()
                    progressOverlay.visibility = View.GONE
                    errorContainer.visibility = View.VISIBLE
                } else {
                    super.onReceivedError(view, errorCode, description, failingUrl)
                }
            }

            override fun onReceivedSslError(
                view: WebView,
                handler: SslErrorHandler,
                error: SslError
            ) {
                // Certificate errors always cancel the load and show the error box. The error type
                // is logged.
                handler.cancel()
                runOnUiThread {
                    progressOverlay.visibility = View.GONE
                    errorContainer.visibility = View.VISIBLE
                }
                Config.log(android.util.Log.DEBUG, "WebViewSSL", "SSL-Fehler: ${error.primaryError}")
            }

            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                // The last finished URL is stored as "lastWebViewUrl", and memory use is logged.
                // The memory figure also replaces the progress text.
                if (url != null) {
                    getSharedPreferences("TorleliaToolPrefs", MODE_PRIVATE).edit()
                        .putString("lastWebViewUrl", url).apply()
                    logMemoryUsage("Nach Laden von ${url.substringBefore("?")}")
                }
                // The lesson-page flag is refreshed on every finished page, so the back handler
                // always reflects the current page.
                val isFahrstunde = url?.contains("app_fahrstunde.php") == true
                isInFahrstundePage = isFahrstunde

                val onDesignerPage = url?.contains("adm_show_alle_punkte_karte.php") == true
                val onEditPage = url?.contains("app_edit_ansage.php") == true
                val onAudioRecordPage = url?.contains("app_record_track_karte.php") == true
                val onRecordPage = url?.contains("app_record_ansage_aufgabe.php") == true
                val onSchuelerWahlPage = url?.contains("app_schueler_auswahl.php") == true

                // Outside the lesson page, the subtitle goes back to the instructor, replacing any
                // student name set through setSubtitleToSchueler.
                if (!isFahrstunde) restoreSubtitleToFahrlehrer()
            }
        }

        myWebView.webChromeClient = object : WebChromeClient() {}
    }

    /**
     * Starts InitActivity in a fresh task and finishes every activity of this task.
     */
    private fun restartAppNow() {
        Config.log(android.util.Log.DEBUG, "StartUp", "restartAppNow()")
        // Startet InitActivity neu und beendet die MainActivity/Läuferinstanzen
        val i = Intent(this, InitActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        startActivity(i)
        finishAffinity()
    }

    /** App-Beenden. */
    private fun closeAppNow() {
        // Removes the task, and sends it to the background in case it is still visible. Exceptions
        // are only logged.
        Config.log(android.util.Log.DEBUG, "StartUp", "closeAppNow()")
        try {
            finishAndRemoveTask()
            moveTaskToBack(true)
        } catch (e: Exception) {
            Config.log(android.util.Log.DEBUG, "StartUp", "closeAppNow() Fehler: ${e.message}")
        }
    }

    private fun openSettings() {
    }
}
