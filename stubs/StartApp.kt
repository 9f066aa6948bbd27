// The start: plays the phone's user under Robolectric. Grants the Bluetooth permissions, turns the adapter on with
// the devices nearby (Nearby), launches MainActivity, taps each label of -Dtaps in turn, letting the app's clock run
// two seconds after each, then prints every text on the screen and saves it as target/screen.png:
//   mvn -B test -Dtest=StartApp -Dtaps="SCAN BLE,EvvaTag-4F2A"
package stubs

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import org.evvaza.evvaza.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val activity = Phone.launch().get()
        for (label in System.getProperty("taps", "").split(",").map { it.trim() }.filter { it.isNotEmpty() }) {
            Phone.tap(compose, label)
        }
        println(texts(compose.onRoot().fetchSemanticsNode()).joinToString("\n"))
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
}

/** The phone's user: what StartApp and the tests do on the app. */
object Phone {
    fun launch(): ActivityController<MainActivity> {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The permissions are granted outright, with no runtime prompt as a device would show the
        // user.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
        Nearby.start(app)
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Taps the first node showing [label], then lets the app's clock run two seconds. */
    fun tap(compose: ComposeTestRule, label: String) {
        compose.onAllNodesWithText(label).onFirst().performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        compose.mainClock.advanceTimeBy(2000)
    }
}
