/*
 * Starts the app. If neither fine nor coarse location is granted, it asks for both once. It hands
 * MapScreen a Compose state flag that turns true as soon as either one is granted, so the screen
 * can centre on a fix. The view model is built from the application's pin repository and location
 * provider.
 */
package com.norratra

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.norratra.ui.map.MapScreen
import com.norratra.ui.map.MapViewModel
import com.norratra.ui.theme.NorraTraTheme

/** The launcher: asks for location once and shows the map screen. */
class MainActivity : ComponentActivity() {
    private val app get() = application as NorraTraApp

    /**
     * The factory runs only when the view model is first created. Since viewModels keeps that
     * instance across configuration changes, the application's repository and provider are read
     * once per view model.
     */
    private val viewModel: MapViewModel by viewModels {
        MapViewModel.Factory(app.pinRepository, app.locationProvider)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Held as Compose state, so a grant that arrives after setContent recomposes MapScreen
        // with located true. Either permission counts as located.
        var located by mutableStateOf(
            permissions.any { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED },
        )
        if (!located) {
            // Registered inside onCreate, before the activity starts, as the activity result API
            // requires. The callback sets located when any of the requested permissions came back
            // granted.
            registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
                located = granted.values.any { it }
            }.launch(permissions)
        }
        setContent {
            NorraTraTheme {
                MapScreen(viewModel, app.usingDemoData, app.locationProvider, located)
            }
        }
    }
}
