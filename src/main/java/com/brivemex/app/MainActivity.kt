/*
 * Entry activity that hands the application context to UIHolder, turns on edge-to-edge drawing,
 * and renders BriveMexApp as its Compose content.
 */
package com.brivemex.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.brivemex.app.ui.UIHolder

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The application context is passed rather than the activity, because it lives as long as
        // the process.
        UIHolder.setContext(applicationContext)
        enableEdgeToEdge()
        setContent {
            BriveMexApp()
        }
    }
}
