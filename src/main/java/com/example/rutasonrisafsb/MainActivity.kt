/*
 * Hosts the whole app as Compose content inside a MaterialTheme, handing the entry screen both the
 * route's view model and the student-profile view model.
 */
package com.example.rutasonrisafsb

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import com.example.rutasonrisafsb.ui.AdventureEntry
import com.example.rutasonrisafsb.ui.AdventureViewModel
import com.example.rutasonrisafsb.ui.StudentProfileViewModel

class MainActivity : ComponentActivity() {
    /**
     * Both come from viewModels(), so they survive configuration changes and stay tied to this
     * activity.
     */
    private val model: AdventureViewModel by viewModels()
    private val profiles: StudentProfileViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { AdventureEntry(model, profiles) } }
    }
}
