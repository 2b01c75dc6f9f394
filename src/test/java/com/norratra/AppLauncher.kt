/*
 * Runs the whole app under Robolectric with native graphics. It starts the app through the
 * package's launch intent, as a launcher would. After the first frame settles, it prints the
 * Compose semantics tree and renders the activity window into a PNG.
 */
package com.norratra

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in Robolectric as Android would (`mvn test -Dtest=AppLauncher`): prints the
 * screen's text and writes a picture of it to target/screen.png. It checks nothing.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        // The launch intent is resolved from the manifest's launcher entry, so this starts
        // whichever activity that entry names.
        val scenario = ActivityScenario.launch<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName))
        // Waits for composition and layout to settle, so the printed tree and the picture show a
        // drawn frame.
        compose.waitForIdle()
        println(compose.onRoot().printToString())
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // Sized from the decor view after layout. Native graphics mode makes draw fill the
            // bitmap with real pixels.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The quality of 100 is ignored for lossless PNG. The target directory must already
            // exist, or opening the stream throws.
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
