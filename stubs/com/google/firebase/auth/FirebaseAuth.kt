/*
 * Stand-in for Firebase Authentication, a sign-in service that is not rebuilt here: the app only
 * gets an instance for its FirebaseApp.
 */
package com.google.firebase.auth

import com.google.firebase.FirebaseApp

class FirebaseAuth private constructor() {
    companion object {
        /**
         * Builds a new object on every call; Firebase returns one instance per app.
         */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun getInstance(app: FirebaseApp) = FirebaseAuth()
    }
}
