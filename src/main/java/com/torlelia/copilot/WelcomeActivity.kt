/*
 * Shows a full-screen layout with two buttons; each starts MainActivity with an INIT_URL extra,
 * taken from Config.MAIN_FIRST_LOGIN for the yes button or Config.MAIN_FIRST_REGISTER for the no
 * button.
 */
package com.torlelia.copilot

import android.content.Intent
import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

class WelcomeActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome_fullscreen)
        // Listeners are attached only after setContentView, because findViewById searches the
        // inflated layout.
        wireClicks()
    }

    private fun wireClicks() {
        findViewById<Button>(R.id.btnYes).setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            val url= Config.MAIN_FIRST_LOGIN
            intent.putExtra("INIT_URL", url)
            startActivity(intent)
        }
        findViewById<Button>(R.id.btnNo).setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            val url= "${Config.MAIN_FIRST_REGISTER}"
            intent.putExtra("INIT_URL", url)
            startActivity(intent)
        }
    }

}
