/*
 * Decides what happens at app launch. Unless the update flag is set or the device is offline, it
 * posts the app version to the startup endpoint and either offers an update or continues. Every
 * path that does not stop at the update dialog ends in continueStartupFlow. That method opens
 * WelcomeActivity when no fahrschulid is stored and MainActivity otherwise. The update path either
 * downloads the APK through DownloadManager or sends the user to the install-permission settings,
 * and both then finish this activity. All state read here lives in the TorleliaToolPrefs shared
 * preferences.
 */
package com.torlelia.copilot

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.text.Html
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Sets no layout of its own; it only routes to another screen or shows dialogs.
 */
class InitActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The check is asynchronous, so onCreate returns before any result arrives and navigation
        // happens later from the Retrofit callback.
        checkForStartupTodo()
    }

    private fun checkForStartupTodo() {
        // Während eines Updates Startup-Check überspringen
        val sp = getSharedPreferences("TorleliaToolPrefs", Context.MODE_PRIVATE)
        // While update_in_progress is true the network check is skipped, so no update dialog can
        // appear; the flag is only read here, never cleared.
        if (sp.getBoolean("update_in_progress", false)) {
            continueStartupFlow()
            return;
        }
        // Offline devices get a toast and go straight to the normal flow instead of waiting for a
        // request that would fail.
        if (!Config.isInternetAvailable(this)) {
            Toast.makeText(this, "Keine Internetverbindung – Update‐Check übersprungen", Toast.LENGTH_SHORT).show()
            continueStartupFlow()
        }
        else {
            val baseUrl = Config.OBERGURU_PATH
            // Gson turns StartupRequest into the JSON body and the reply into StartupResponse.
            val retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()

            val api = retrofit.create(StartupApi::class.java)
            // On Android, Retrofit delivers enqueue callbacks on the main thread, which allows the
            // dialogs and activity starts inside them.
            api.getStartupTodo(StartupRequest(Config.APP_VERSION_NR))
                .enqueue(object : Callback<StartupResponse> {
                    override fun onResponse(
                        call: Call<StartupResponse>,
                        response: Response<StartupResponse>
                    ) {
                        if (response.isSuccessful) {
                            val body = response.body()
                            // A missing body is handled like needsUpdate being false: startup
                            // simply continues.
                            if (body != null && body.needsUpdate) {
                                showUpdateDialog(body.message, body.downloadUrl)
                            } else {
                                continueStartupFlow()
                            }
                        } else {
                            // Non-2xx codes here and transport errors in onFailure are both
                            // non-fatal: they are logged and the app starts normally.
                            Log.e("InitActivity", "Update‐Check fehlgeschlagen: ${response.code()}")
                            continueStartupFlow()
                        }
                    }

                    override fun onFailure(call: Call<StartupResponse>, t: Throwable) {
                        Log.e("InitActivity", "Update‐Check fehlgeschlagen", t)
                        continueStartupFlow()
                    }
                })
        }
    }

    private fun continueStartupFlow() {
        val torleliaIdSP = getSharedPreferences("TorleliaToolPrefs", Context.MODE_PRIVATE)
        // Null and empty string both count as no ID stored.
        val savedTorleliaID = torleliaIdSP.getString("fahrschulid", null)

        if (savedTorleliaID.isNullOrEmpty()) {
            // Torlelia ID eingeben
            val intent = Intent(this, WelcomeActivity::class.java)
            startActivity(intent)
            // finish removes this activity so Back from WelcomeActivity cannot return to it.
            finish()
            return
        }
        proceedToMain()
    }

    private fun showUpdateDialog(msg: String?, url: String) {
        // msg is rendered as HTML, and the dialog is not cancelable, so the user must choose
        // Download or Later; Later resumes the normal startup flow.
        AlertDialog.Builder(this)
            .setTitle("App‐Update verfügbar")
            .setMessage(Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY))
            .setPositiveButton("Herunterladen") { _, _ ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && !packageManager.canRequestPackageInstalls()) {
                    AlertDialog.Builder(this)
                        .setTitle("Berechtigung benötigt")
                        .setMessage("Bitte erlauben Sie in den Einstellungen die Installation unbekannter Apps.")
                        .setPositiveButton("Einstellungen öffnen") { _, _ ->
                            startActivity(
                                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                                    .setData(Uri.parse("package:$packageName"))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                            finish()
                        }
                        .setNegativeButton("Abbrechen") { _, _ ->
                            Toast.makeText(this, "Update abgebrochen", Toast.LENGTH_SHORT).show()
                            finish()
                        }
                        .setCancelable(false)
                        .show()
                } else {
                    startDownload(url)
                }
            }
            .setNegativeButton("Später") { _, _ ->
                continueStartupFlow()
            }
            .setCancelable(false)
            .show()
    }

    private fun startDownload(url: String) {
        // DownloadManager runs the transfer in the system, so it continues after this activity
        // finishes at the end of the method.
        val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val req = DownloadManager.Request(Uri.parse(url)).apply {
            setTitle("Torlelia‐Copilot Update")
            setDescription("Lade neue Version herunter…")
            setAllowedOverMetered(true)
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // The APK is saved in the app-specific external Downloads folder under a fixed name;
            // completion is signalled only by the notification set above.
            setDestinationInExternalFilesDir(
                this@InitActivity,
                Environment.DIRECTORY_DOWNLOADS,
                "fahrschulcopilot.apk"
            )
        }
        val id = dm.enqueue(req)
        Log.d("InitActivity", "Download gestartet, ID = $id")
        Toast.makeText(this, "Download gestartet…", Toast.LENGTH_SHORT).show()
        finish()
    }

    private fun proceedToMain() {
        val intent = Intent(this, MainActivity::class.java).apply {
            // NEW_TASK with CLEAR_TASK starts MainActivity in a fresh task and removes this
            // activity, so Back cannot return here.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        startActivity(intent)
    }

}
