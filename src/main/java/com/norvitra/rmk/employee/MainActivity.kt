/*
 * Entry activity that hands its whole window to the RMKEmployeeApp composable.
 */
package com.norvitra.rmk.employee

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the composed content is laid out edge to edge.
        enableEdgeToEdge()
        setContent {
            RMKEmployeeApp()
        }
    }
}
