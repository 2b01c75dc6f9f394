/*
 * Builds the app-wide objects once per process: MapLibre, a device location provider and a pin
 * repository. Whether initializeApp returns a FirebaseApp decides the branch. With one, pins come
 * from Firestore and an auth handle is kept. Without one, pins come from in-memory demo data,
 * usingDemoData stays true and firebaseAuth stays null.
 */
package com.norratra

import android.app.Application

import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.norratra.data.DemoPinRepository
import com.norratra.data.FirestorePinRepository
import com.norratra.data.PinRepository
import com.norratra.location.DeviceLocationProvider
import com.norratra.location.LocationProvider

import org.maplibre.android.MapLibre

class NorraTraApp : Application() {

    lateinit var pinRepository: PinRepository
        private set

    /** True when running on local demo data (Firebase not configured). */
    var usingDemoData: Boolean = true
        private set

    lateinit var locationProvider: LocationProvider
        private set

    /** Non-null only when Firebase is configured. */
    var firebaseAuth: FirebaseAuth? = null
        private set

    override fun onCreate() {
        super.onCreate()
        MapLibre.getInstance(this)
        locationProvider = DeviceLocationProvider(this)

        // initializeApp returns null when no default Firebase options are found in the app's
        // resources.
        val firebaseApp = FirebaseApp.initializeApp(this)
        if (firebaseApp == null) {
            // Firebase could not be initialized → run on demo data.
            pinRepository = DemoPinRepository()
        } else {
            usingDemoData = false
            pinRepository = FirestorePinRepository(FirebaseFirestore.getInstance(firebaseApp))
            firebaseAuth = FirebaseAuth.getInstance(firebaseApp)
        }
    }
}
